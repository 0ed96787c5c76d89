/*
 * A bean the DAO stores once per attribute number; every field has a plain getter and setter that
 * does no checks.
 */
package rogo.iot.module.rogocore.sdk.descibe;

import java.util.ArrayList;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.rogocoreimpl.impl.impldao.IoTDescValueInputArrayConverter;

/**
 * Description of an attribute type, keyed by attribute: its text label and its value inputs.
 */
public class IoTDescAttribute {
    @DaoPrimary
    private int attribute;
    private String labelId;
    /**
     * The DAO reads and writes this list through IoTDescValueInputArrayConverter rather than
     * storing it directly.
     */
    @DaoFieldConverter(IoTDescValueInputArrayConverter.class)
    private ArrayList<IoTDescValueInput> valueInputs;

    public IoTDescAttribute() {
    }

    public int getAttribute() {
        return attribute;
    }

    public void setAttribute(final int attribute) {
        this.attribute = attribute;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(final String labelId) {
        this.labelId = labelId;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this record; null until set.
     */
    public ArrayList<IoTDescValueInput> getValueInputs() {
        return valueInputs;
    }

    public void setValueInputs(final ArrayList<IoTDescValueInput> valueInputs) {
        this.valueInputs = valueInputs;
    }
}
