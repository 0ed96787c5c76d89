/*
 * Mutable holder for the values of one detected IR protocol, built by the empty constructor and
 * filled through setters; nothing here checks the values or links attrs to attrInfos.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;

/**
 * IR protocol detected while learning; irp is the protocol id.
 */
public class IoTIrProtocolInfo {
    private int irp;
    private int manufacturer;
    private int deviceType;
    private int[] attrs;
    private ArrayList<int[]> attrInfos;

    public IoTIrProtocolInfo() {
    }

    public int getIrp() {
        return irp;
    }

    public void setIrp(int irp) {
        this.irp = irp;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Returns the held array itself, not a copy, so edits by the caller change this object.
     */
    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    /**
     * Returns the held list, so adding or removing entries changes this object; it is null until
     * set.
     */
    public ArrayList<int[]> getAttrInfos() {
        return attrInfos;
    }

    public void setAttrInfos(ArrayList<int[]> attrInfos) {
        this.attrInfos = attrInfos;
    }
}
