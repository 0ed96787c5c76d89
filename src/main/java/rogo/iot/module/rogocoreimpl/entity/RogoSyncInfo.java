/*
 * Records when a synced entity was last updated, keyed by the pair of entity id and numeric entity
 * type, both marked primary in table SyncInfo. isDiff parses the stored updatedAt and another
 * timestamp through TimeUtil.getUnixTime and compares them. getClassEntity turns the type code
 * into the matching entity class.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.utils.TimeUtil;

@DaoEntity(tableName = "SyncInfo", version = 4)
public class RogoSyncInfo {
    @SerializedName("entityId")
    @DaoField("entityId")
    @DaoPrimary
    private String entityId;
    @SerializedName("entity")
    @DaoField("entity")
    @DaoPrimary
    private int entity;
    @SerializedName("updatedAt")
    @DaoField("updatedAt")
    private String updatedAt;
    @SerializedName("timeSync")
    @DaoField("timeSync")
    private long timeSync;

    public RogoSyncInfo() {

    }

    /**
     * Leaves updatedAt null and timeSync 0; the three-argument form also sets updatedAt.
     */
    public RogoSyncInfo(String entityId, int entity) {
        this.entityId = entityId;
        this.entity = entity;
    }

    public RogoSyncInfo(String entityId, int entity, String updateAt) {
        this.entityId = entityId;
        this.entity = entity;
        this.updatedAt = updateAt;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getEntity() {
        return entity;
    }

    public void setEntity(int entity) {
        this.entity = entity;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getTimeSync() {
        return timeSync;
    }

    public void setTimeSync(long timeSync) {
        this.timeSync = timeSync;
    }

    /**
     * True only when the two parsed times are more than 2000 apart in either direction. For
     * example, parsed values 1000 and 3500 differ by 2500 and count as changed, while a gap of
     * exactly 2000 does not.
     */
    public boolean isDiff(RogoSyncInfo rogoSyncInfo) {
        return Math.abs(TimeUtil.getUnixTime(updatedAt) - TimeUtil.getUnixTime(rogoSyncInfo.getUpdatedAt())) > 2000;
    }

    public boolean isDiff(String timeUpdatedAt) {
        return Math.abs(TimeUtil.getUnixTime(updatedAt) - TimeUtil.getUnixTime(timeUpdatedAt)) > 2000;
    }

    /**
     * Codes that are not listed, such as 4, 6, 7, 10 or 14, fall to default and return null, so
     * callers must check the result before using the class.
     */
    public Class getClassEntity() {
        switch (entity) {
            case 1:
                return RogoDevice.class;
            case 2:
                return RogoGroup.class;
            case 3:
                return RogoLocation.class;
            case 5:
                return RogoSmartSchedule.class;
            case 8:
                return RogoIrRemote.class;
            case 9:
                return RogoGroupMember.class;
            case 11:
                return RogoSmart.class;
            case 12:
                return RogoSmartTrigger.class;
            case 13:
                return RogoSmartCmd.class;
            case 20:
                return RogoLinking.class;
            default:
                return null;
        }
    }
}
