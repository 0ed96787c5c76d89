/*
 * Mutable record of one IR remote model built on IoTBaseEntity: three int fields plus several int
 * arrays for the keys and the AC capabilities. Every array is set and read whole through plain
 * accessors, with no checks on its length or contents.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * IR remote model of the IR library: manufacturer, type and the capabilities of an AC remote.
 * uuid, userId and ircs are declared by RogoIrRemote, so they are not declared here.
 */
public class IoTIrRemote extends IoTBaseEntity {
    private int rid;
    private int mfr;
    private int type;
    private int[] keys;
    private int[] tempRange;
    private int[] modes;
    private int[] fans;
    private int[] tempAllowIn;
    private int[] fanAllowIn;

    /**
     * Every array stays null and every int stays 0 until set, so readers must handle null arrays.
     */
    public IoTIrRemote() {
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getMfr() {
        return mfr;
    }

    public void setMfr(int mfr) {
        this.mfr = mfr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Like the other array getters here, this returns the held array, not a copy, so editing it
     * changes this remote.
     */
    public int[] getKeys() {
        return keys;
    }

    public void setKeys(int[] keys) {
        this.keys = keys;
    }

    /**
     * The class does not enforce any length or order for this array; it is stored exactly as
     * given.
     */
    public int[] getTempRange() {
        return tempRange;
    }

    public void setTempRange(int[] tempRange) {
        this.tempRange = tempRange;
    }

    public int[] getModes() {
        return modes;
    }

    public void setModes(int[] modes) {
        this.modes = modes;
    }

    public int[] getFans() {
        return fans;
    }

    public void setFans(int[] fans) {
        this.fans = fans;
    }

    public int[] getTempAllowIn() {
        return tempAllowIn;
    }

    public void setTempAllowIn(int[] tempAllowIn) {
        this.tempAllowIn = tempAllowIn;
    }

    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    public void setFanAllowIn(int[] fanAllowIn) {
        this.fanAllowIn = fanAllowIn;
    }
}
