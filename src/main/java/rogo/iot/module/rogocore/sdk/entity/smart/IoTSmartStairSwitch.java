/*
 * Holds only identifiers: smartId, plus one device id and one element for each of the two sides.
 * It has no conditions or values, so each side is described only by which element it points to.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * Stair switch automation (subtype 64): the owner element (trigger type 0) and the extra element
 * (trigger type 1) switch each other.
 */
public class IoTSmartStairSwitch {
    private String smartId;
    private String devIdOwner;
    private int elmOwner;
    private String devIdExt;
    private int elmExt;

    /**
     * Both device ids and smartId stay null, and both elements stay 0, until set.
     */
    public IoTSmartStairSwitch() {
    }

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getDevIdOwner() {
        return devIdOwner;
    }

    public void setDevIdOwner(String devIdOwner) {
        this.devIdOwner = devIdOwner;
    }

    public int getElmOwner() {
        return elmOwner;
    }

    public void setElmOwner(int elmOwner) {
        this.elmOwner = elmOwner;
    }

    public String getDevIdExt() {
        return devIdExt;
    }

    public void setDevIdExt(String devIdExt) {
        this.devIdExt = devIdExt;
    }

    public int getElmExt() {
        return elmExt;
    }

    public void setElmExt(int elmExt) {
        this.elmExt = elmExt;
    }
}
