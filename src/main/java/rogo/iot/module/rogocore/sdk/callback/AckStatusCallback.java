/*
 * Abstract callback for an acknowledged request that holds a timestamp, a retry budget, the ack
 * id, an optional payload and a clear flag, and reports events through the subclass's onStatus.
 * setAckId reports AckIdAssigned once the id is stored, and each isNeedToRetry call spends one
 * retry and reports Retry while any remain.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

public abstract class AckStatusCallback {
    private int ackId;
    private long time;
    private int retryCount;
    private boolean isClear = false;
    private byte[] payload;

    /**
     * Starts with no retries, so the first isNeedToRetry call returns false.
     */
    public AckStatusCallback(long time) {
        this.time = time;
        this.retryCount = 0;
    }

    public AckStatusCallback(long time, int retryCount) {
        this.time = time;
        this.retryCount = retryCount;
    }

    public AckStatusCallback(long time, int retryCount, boolean isClear) {
        this.time = time;
        this.retryCount = retryCount;
        this.isClear = isClear;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Same as setPayload but returns this for chaining; the array is kept by reference.
     */
    public AckStatusCallback addPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public abstract void onStatus(int ackId, IoTAckStatus status, int detail);

    /**
     * Decrements first, then tests. With retryCount 2, calls one and two report Retry and return
     * true, and the third returns false. The count keeps falling below -1 on later calls.
     */
    public boolean isNeedToRetry(final int ackId) {
        retryCount--;
        if (retryCount > -1) {
            onStatus(ackId, IoTAckStatus.Retry, 0);
            return true;
        } else {
            return false;
        }
    }

    public long getTime() {
        return time;
    }

    public int getAckId() {
        return ackId;
    }

    public void setAckId(final int ackId) {
        this.ackId = ackId;
        onStatus(ackId, IoTAckStatus.AckIdAssigned, 0);
    }

    public boolean isClear() {
        return isClear;
    }

    public void setClear(final boolean clear) {
        isClear = clear;
    }
}
