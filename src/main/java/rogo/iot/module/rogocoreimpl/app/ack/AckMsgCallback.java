/*
 * Ack status callback tied to one reply type: subclasses receive the typed IReplyAck through
 * onAckReplied, and both constructors pass the time and retry count up unchanged.
 */
package rogo.iot.module.rogocoreimpl.app.ack;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.IReplyAck;

public abstract class AckMsgCallback<T extends IReplyAck> extends AckStatusCallback {
	public AckMsgCallback(long time) {
		super(time);
	}

	public AckMsgCallback(long time, int retryCount) {
		super(time, retryCount);
	}
	
	/**
	 * On reply
	 * @param reply reply data
	 */
	public abstract void onAckReplied(T reply);
}
