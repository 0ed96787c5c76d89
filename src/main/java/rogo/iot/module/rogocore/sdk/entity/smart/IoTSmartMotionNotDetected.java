/*
 * Flat, mutable view of one motion-not-detected automation. It holds the owning smartId, the
 * device id and element, a condition with its value array, a timeJob array and minTime, each
 * passed through plain accessors with no checks.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * Motion-not-detected automation (subtype 67) seen as one feature.
 */
public class IoTSmartMotionNotDetected {
    private String smartId;
    private String devId;
    private int elm;
    private int condition;
    private int[] value;
    private int[] timeJob;
    /**
     * Stored as given; no unit or range is enforced here, and it is 0 until set.
     */
    private int minTime;

    public IoTSmartMotionNotDetected() {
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

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }
}
