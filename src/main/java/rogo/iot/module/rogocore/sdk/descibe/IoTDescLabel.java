/*
 * A bean whose DAO key is the pair of labelId and locate, so one labelId can hold many texts, one
 * for each locate value.
 */
package rogo.iot.module.rogocore.sdk.descibe;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * One text of a label in one language, keyed by label id and language.
 */
public class IoTDescLabel {
    @DaoPrimary
    private String labelId;
    @DaoPrimary
    private String locate;
    private String text;

    public IoTDescLabel() {
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(final String labelId) {
        this.labelId = labelId;
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(final String locate) {
        this.locate = locate;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
