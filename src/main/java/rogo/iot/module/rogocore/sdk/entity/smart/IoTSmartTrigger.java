/*
 * Persistent automation trigger record. It ties a smartId and a device to one of the two slots
 * through type. It keeps a main element, condition and value, a second group of element, condition
 * and value, two time arrays, and a cfm counter that increaseCfm raises.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * Trigger of an automation smart. A smart has two trigger slots, type 0 and type 1.
 * uuid is the DAO primary key.
 */
public class IoTSmartTrigger extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String smartId;
    private String devId;
    private String locId;
    /**
     * Expected to be 0 or 1 to name a slot, but any int is stored as given.
     */
    private int type;
    private int elm;
    private int condition;
    private int[] value;
    /**
     * The second group, elmExt with conditionExt and valueExt, is kept apart from the main one;
     * this class never compares or merges them.
     */
    private int elmExt;
    private int conditionExt;
    private int[] valueExt;
    private int[] timeCfg;
    private int[] timeJob;
    /**
     * Starts at 0 on a new object and counts up through increaseCfm; setCfm can overwrite it
     * directly.
     */
    private int cfm;
    private int[] zone;

    public IoTSmartTrigger() {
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

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int getElmExt() {
        return elmExt;
    }

    public void setElmExt(int elmExt) {
        this.elmExt = elmExt;
    }

    public int getConditionExt() {
        return conditionExt;
    }

    public void setConditionExt(int conditionExt) {
        this.conditionExt = conditionExt;
    }

    public int[] getValueExt() {
        return valueExt;
    }

    public void setValueExt(int[] valueExt) {
        this.valueExt = valueExt;
    }

    public int[] getTimeCfg() {
        return timeCfg;
    }

    public void setTimeCfg(int[] timeCfg) {
        this.timeCfg = timeCfg;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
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
     * The type of the other trigger slot of the same smart.
     */
    public int getOtherType() {
        // Any type other than 0 maps to 0: type 0 gives 1, type 1 gives 0, and an out-of-range
        // type such as 5 also gives 0.
        return type == 0 ? 1 : 0;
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
