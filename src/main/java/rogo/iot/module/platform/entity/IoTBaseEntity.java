package rogo.iot.module.platform.entity;

/**
 * Common base of the cloud entities: creation and last-update times as ISO-8601 UTC strings, as
 * the cloud sends them. Both fields are stored by the DAO as columns "createdAt" and "updatedAt"
 * and use the same names as JSON keys, so subclasses must not declare fields with these names.
 */
public class IoTBaseEntity {
    private String createdAt;
    private String updatedAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
