package rogo.iot.module.rogocore.sdk.descibe;

/**
 * Description of one raw value of a value input: the id of its text label.
 */
public class IoTDescValue {
    private String labelId;

    public IoTDescValue() {
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(final String labelId) {
        this.labelId = labelId;
    }
}
