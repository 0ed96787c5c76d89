/*
 * Persistent record of what one smart does to one target. It holds identifying strings, int
 * settings such as target, type and filter, a zone array, and a map from element id to
 * IoTTargetCmd. cfm is a counter that increaseCfm raises and setCfm can overwrite.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import java.util.HashMap;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.rogocoreimpl.impl.impldao.SmartElmCmdConverter;

/**
 * Commands of a smart for one target, keyed by element id. uuid is the DAO primary key; cmds is
 * stored as JSON through SmartElmCmdConverter.
 */
public class IoTSmartCmd extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String smartId;
    private String targetId;
    private int target;
    private int type;
    private int filter;
    /**
     * Starts at 0 on a new object; each increaseCfm call adds 1, so the first add takes it from 0
     * to 1.
     */
    private int cfm;
    private int[] zone;
    @DaoFieldConverter(SmartElmCmdConverter.class)
    private HashMap<Integer, IoTTargetCmd> cmds;

    public IoTSmartCmd() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(int cfm) {
        this.cfm = cfm;
    }

    public int[] getZone() {
        return zone;
    }

    public void setZone(int[] zone) {
        this.zone = zone;
    }

    /**
     * Returns the live map, so entries the caller adds or removes change this object.
     */
    public HashMap<Integer, IoTTargetCmd> getCmds() {
        return cmds;
    }

    public void setCmds(HashMap<Integer, IoTTargetCmd> cmds) {
        this.cmds = cmds;
    }

    /**
     * Raised before each add or update, so the device reply can be matched with this version.
     */
    public void increaseCfm() {
        // A plain int increment with no guard: past Integer.MAX_VALUE it wraps to
        // Integer.MIN_VALUE.
        cfm++;
    }
}
