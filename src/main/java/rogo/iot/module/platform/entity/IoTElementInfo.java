package rogo.iot.module.platform.entity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Description of one element of a device: its attributes, its own device type (0 = same as the
 * device), its label, and per-attribute info.
 * Each attrInfos entry is {attrId, values...}, e.g. {20, min, max} for the settable temperature
 * range, {17, modes...} for AC modes and {19, fan speeds...} for AC fan speeds.
 * Field names are the JSON keys in the cloud and in the DAO column.
 */
public class IoTElementInfo {
    private static final int ATTR_MODE = 17;
    private static final int ATTR_FAN_SPEED = 19;
    private static final int ATTR_TEMP_SET = 20;

    private int[] attrs;
    private ArrayList<int[]> attrInfos;
    private int devType;
    private String label;
    /**
     * True when this element is a device in its own right (e.g. an RF device added as an element
     * of its gateway).
     */
    private boolean device;
    private int[] fanAllowIn;
    private int[] tempAllowIn;

    public IoTElementInfo() {
    }

    public IoTElementInfo(int[] attrs) {
        this.attrs = attrs;
    }

    public IoTElementInfo(int[] attrs, ArrayList<int[]> attrInfos) {
        this.attrs = attrs;
        this.attrInfos = attrInfos;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDevice(boolean device) {
        this.device = device;
    }

    /**
     * {min, max} of the settable temperature, or null when the element has no such info.
     */
    public int[] getTempRange() {
        return getAttrInfoValues(ATTR_TEMP_SET);
    }

    public int[] getModes() {
        return getAttrInfoValues(ATTR_MODE);
    }

    public int[] getFans() {
        return getAttrInfoValues(ATTR_FAN_SPEED);
    }

    /**
     * Modes in which the fan speed can be set; null when not given.
     */
    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    /**
     * Modes in which the temperature can be set; null when not given.
     */
    public int[] getTempAllowIn() {
        return tempAllowIn;
    }

    /**
     * Values of the first attrInfos entry for attrId (the entry without its leading id), or null.
     */
    private int[] getAttrInfoValues(int attrId) {
        if (attrInfos == null) {
            return null;
        }
        for (int[] attrInfo : attrInfos) {
            if (attrInfo != null && attrInfo.length > 0 && attrInfo[0] == attrId) {
                return Arrays.copyOfRange(attrInfo, 1, attrInfo.length);
            }
        }
        return null;
    }
}
