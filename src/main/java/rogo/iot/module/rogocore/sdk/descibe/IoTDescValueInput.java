/*
 * Describes one input of a device: its position, a label id, a value kind from ValueType, a raw
 * value array with a float divisor, per-value descriptions and condition trigger ids.
 * getValueLabelId resolves a single value to the label id of its description in desc.
 */
package rogo.iot.module.rogocore.sdk.descibe;

import java.util.HashMap;

public class IoTDescValueInput {
    public enum ValueType {
        none,
        mode,
        action,
        selection,
        range,
        map,
        keyvalue,
        input,
        data
    }

    private int index;
    private String labelId;
    private ValueType type;
    private int[] value;
    private int floatDivision;
    /**
     * Keyed by the raw value each entry describes; stays null until setDesc is called.
     */
    private HashMap<Integer, IoTDescValue> desc;
    private int[] conditionTriggers;

    public int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(final String labelId) {
        this.labelId = labelId;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(final ValueType type) {
        this.type = type;
    }

    public int[] getValue() {
        return value;
    }

    /**
     * Keeps the caller's array, so later changes to that array show through getValue.
     */
    public void setValue(final int[] value) {
        this.value = value;
    }

    public int getFloatDivision() {
        return floatDivision;
    }

    public void setFloatDivision(final int floatDivision) {
        this.floatDivision = floatDivision;
    }

    public HashMap<Integer, IoTDescValue> getDesc() {
        return desc;
    }

    public void setDesc(final HashMap<Integer, IoTDescValue> desc) {
        this.desc = desc;
    }

    public int[] getConditionTriggers() {
        return conditionTriggers;
    }

    public void setConditionTriggers(final int[] conditionTriggers) {
        this.conditionTriggers = conditionTriggers;
    }

    /**
     * The int is boxed to an Integer key for both map calls. A null desc or a value with no entry
     * yields null, e.g. with desc {1 -> entry labelled "a"}, 1 gives "a" and 2 gives null.
     */
    public String getValueLabelId(final int value) {
        if (null != desc && desc.containsKey(value)) {
            return desc.get(value).getLabelId();
        }
        return null;
    }
}
