package rogo.iot.module.rogocoreimpl.app.ack;

import java.util.HashMap;
import java.util.LinkedList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.utils.sparse.SparseArray;

/**
 * Tracks pending acks, keyed by queue id, and runs a timer task for each ack id to handle retry or
 * timeout.
 */
public class AckMsgHandler {
	private final String TAG = "AckMsgHandler";
	
	/**
	 * Timer task id for each ack id, so the task can be cancelled by ack id alone.
	 */
	private String formatTaskId = "AckMsg_%d";
	private HashMap<String, AckStatusCallback> ackCallbacks;
	private SparseArray<String> mapAckIdToQueueId;
	private int ackId = 0;
	
	public AckMsgHandler() {
		ackCallbacks = new HashMap<String, AckStatusCallback>();
		mapAckIdToQueueId = new SparseArray<String>();
	}
	
	/**
	 * Get Ack status object and optionally remove it
	 * @param tid number used as queue id
	 * @param tClass class
	 * @param clear remove the status and cancel its timeout task
	 * @return ack status
	 */
	public <T extends AckStatusCallback> T getAckStatus(int tid, Class<T> tClass, boolean clear) {
		// The numeric id becomes its decimal string, so tid 5 and queue id "5" refer to the same
		// entry.
		String queueId = String.valueOf(tid);
		return getAckStatus(queueId, tClass, clear);
	}
	
	/**
	 * Get Ack status object and optionally remove it
	 * @param queueId queue id
	 * @param tClass class
	 * @param clear remove the status and cancel its timeout task
	 * @return ack status
	 */
	@SuppressWarnings("unchecked")
	public <T extends AckStatusCallback> T getAckStatus(String queueId, Class<T> tClass, boolean clear) {
		AckStatusCallback ackStatusCallback = ackCallbacks.get(queueId);
		// Returns null when nothing is pending for this queue.
		if(ackStatusCallback == null){
			return null;
		}
		if(clear){
			ackCallbacks.remove(queueId);
			mapAckIdToQueueId.remove(ackStatusCallback.getAckId());
			// With clear set, the pending timer is cancelled so no Timeout fires for an ack that
			// was already handled.
			IoTTimerMgmt.removeRunnable(String.format(formatTaskId, ackStatusCallback.getAckId()));
		}
		// Throws ClassCastException if the stored callback is not of the requested type.
		return tClass.cast(ackStatusCallback);
	}
	
	/**
	 * Enqueue ack callback into a queue and wait for ack or timeout.
	 * @param tid number used as queue id
	 * @param ackCallback ack status
	 */
	public void enqueueAckStatus(int tid, AckStatusCallback ackCallback) {
		String queueId = String.valueOf(tid);
		enqueueAckStatus(queueId, ackCallback);
	}
	/**
	 * Enqueue ack callback into a queue and wait for ack or timeout.
	 * @param queueId queue id
	 * @param ackCallback ack status
	 */
	public void enqueueAckStatus(String queueId, AckStatusCallback ackCallback) {
		// A null queue id is ignored: no ack id is assigned and no timer is scheduled.
		if(queueId == null){
			return;
		}
		AckStatusCallback previous = ackCallbacks.get(queueId);
		if(previous != null){
			mapAckIdToQueueId.remove(previous.getAckId());
			IoTTimerMgmt.removeRunnable(String.format(formatTaskId, previous.getAckId()));
		}
		int ackId = getAckId();
		ackCallback.setAckId(ackId);
		mapAckIdToQueueId.put(ackId, queueId);
		// Keyed by queue id, so a queue holds one pending callback and a later enqueue replaces
		// the map entry.
		ackCallbacks.put(queueId, ackCallback);
		String taskId = String.format(formatTaskId, ackId);
		// The timer task id comes from the ack id, which lets removeAckReplyStatus and
		// getAckStatus cancel it without the runnable.
		IoTTimerMgmt.scheduleRunnable(ackCallback.getTime(), taskId, getMsgRunnable(ackId));
		ILogR.D(TAG, "enqueueAckStatus:ackId", ackId, ackCallback.getTime());
	}
	
	/**
	 * Remove ack status and cancel its timeout task.
	 * @param ackId Ack ID
	 */
	public void removeAckReplyStatus(int ackId) {
		// The timer is cancelled first, so the timeout path can no longer run for this ack id.
		IoTTimerMgmt.removeRunnable(String.format(formatTaskId, ackId));
		String queueId = mapAckIdToQueueId.get(ackId);
		if(queueId != null){
			ackCallbacks.remove(queueId);
		}
		mapAckIdToQueueId.remove(ackId);
	}
	
	/**
	 * Get Ack ID
	 * @return next ack id, wrapping at 65000
	 */
	private synchronized int getAckId(){
		ackId++;
		// Ids run 1..64999 and then wrap to 0; for example 64999 + 1 = 65000, and 65000 % 65000 =
		// 0.
		ackId = ackId % 65000;
		return ackId;
	}
	
	/**
	 * Timer task for one ack id; instances are pooled and reused through setAckId.
	 */
	private class MsgRunnable implements Runnable {
		private int ackId;
		
		public MsgRunnable(int ackId) {
			this.ackId = ackId;
		}
		
		public void setAckId(int ackId) {
			this.ackId = ackId;
		}
		
		@Override
		public void run() {
			String queueId = mapAckIdToQueueId.get(ackId);
			// Returns without action if the ack was already resolved and its mapping removed.
			if(queueId == null){
				ILogR.D(TAG, "handleMessage:ackId", this.ackId, "notfound queue");
				return;
			}
			AckStatusCallback ackStatusCallback = ackCallbacks.get(queueId);
			if(ackStatusCallback == null){
				ILogR.D(TAG, "handleMessage:ackId", this.ackId, "notfound ackId");
				return;
			}
			if(ackStatusCallback.isNeedToRetry(this.ackId)){
				// Reschedules itself under the same task id, so cancelling by ack id still works
				// during retries.
				IoTTimerMgmt.scheduleRunnable(String.format(formatTaskId, this.ackId), this);
			}else{
				ILogR.D(TAG, "handleMessage:ackId", this.ackId, "timeout");
				// Both maps are cleared before onStatus, so the callback no longer finds the entry
				// while it handles the Timeout.
				ackCallbacks.remove(queueId);
				mapAckIdToQueueId.remove(ackId);
				ackStatusCallback.onStatus(this.ackId, IoTAckStatus.Timeout, 0);
				// Only the timeout path returns runnables to the pool.
				recycleMsgRunnable(this);
			}
		}
	};
	
	private LinkedList<MsgRunnable> msgRunnables = new LinkedList<MsgRunnable>();

	private MsgRunnable getMsgRunnable(int ackId){
		if(msgRunnables.size() > 0){
			MsgRunnable msgRunnable = msgRunnables.removeFirst();
			msgRunnable.setAckId(ackId);
			return msgRunnable;
		}
		return new MsgRunnable(ackId);
	}

	private void recycleMsgRunnable(MsgRunnable msgRunnable){
		// The pool keeps at most 10 runnables; any further ones are dropped.
		if(msgRunnables.size() < 10){
			msgRunnables.add(msgRunnable);
		}
	}
}
