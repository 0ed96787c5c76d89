/*
 * Extends the smart trigger with one persisted int, mix, which invalidateMix rebuilds from an
 * element id and a running counter.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoSmartTrigger", version = 2)
public class RogoSmartTrigger extends IoTSmartTrigger {
    @SerializedName("mix")
    @DaoField("mix")
    private int mix;

    public int getMix() {
        return mix;
    }

    public void setMix(int mix) {
        this.mix = mix;
    }

    /**
     * Reads the counter from bytes 2 and 3 of mix, adds one and recombines it with eid, so calls
     * for the same eid bump the counter instead of rebuilding the same mix.
     */
    public void invalidateMix(int eid) {
        int count = getCount();
        count++;
        this.mix = ByteUtil.combineShortToInt(eid, count);
    }

    private int getCount() {
        byte[] bytes = ByteUtil.intToBytes(mix);
        return ByteUtil.getUShort(bytes[2], bytes[3]);
    }
}
