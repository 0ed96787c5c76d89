package rogo.iot.module.platform.entity;

import java.util.HashMap;

/**
 * Extra part of a product model, as the cloud sends it (JSON keys are the field names):
 * the model's attributes and event attributes, the setting attributes per element, the switch
 * layout and the element infos per element (key 0 is a template for every element).
 */
public class IoTModelExtraInfo {
    private int[] attrs;
    private int[] eventAttrs;
    private HashMap<Integer, int[]> settings;
    private int[][] switchLayout;
    private HashMap<Integer, IoTElementInfo> elmInfos;

    public int[] getAttrs() {
        return attrs;
    }

    public int[] getEventAttrs() {
        return eventAttrs;
    }

    /**
     * Setting attributes of the element; an empty array when it has none.
     */
    public int[] getSettings(int elm) {
        int[] elmSettings = settings != null ? settings.get(elm) : null;
        return elmSettings != null ? elmSettings : new int[0];
    }

    public int[][] getSwitchLayout() {
        return switchLayout;
    }

    public HashMap<Integer, IoTElementInfo> getElmInfos() {
        return elmInfos;
    }
}
