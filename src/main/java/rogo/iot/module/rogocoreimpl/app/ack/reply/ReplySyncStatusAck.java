package rogo.iot.module.rogocoreimpl.app.ack.reply;

/**
 * Sync status of the entity with that id, as the device reported it.
 */
public class ReplySyncStatusAck extends IReplyAck {
    private String id;

    public ReplySyncStatusAck(String id, boolean success) {
        this.id = id;
        setSuccess(success);
    }

    public String getId() {
        return id;
    }
}
