package rogo.iot.module.rogocoreimpl.app.ack.reply;

/**
 * Base of the typed replies handed to AckMsgCallback.onAckReplied.
 */
public abstract class IReplyAck {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
