/*
 * Flat, mutable view of one reverse on/off automation. It holds the owning smartId, the device id
 * and element watched, a condition with its value array, a timeJob array and waitingTime, each
 * passed through plain accessors with no checks.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * Reverse on/off automation (subtype 70) seen as one feature.
 */
public class IoTReverseOnOff {
    private String smartId;
    private String devId;
    private int elm;
    private int condition;
    private int[] value;
    private int[] timeJob;
    private int waitingTime;

    /**
     * Leaves the strings and arrays null and the ints 0 until set.
     */
    public IoTReverseOnOff() {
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

    /**
     * Returns the held array, not a copy, so edits show in this object.
     */
    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }
}
