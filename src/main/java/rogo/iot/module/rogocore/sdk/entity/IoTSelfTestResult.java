/*
 * Holds the outcome of a device self-test: a success flag plus attribute arrays grouped by element
 * and then by attribute type. addAttrValue creates the maps on first use and files each array
 * under its own first entry, and getAttValue reads one back, giving null when anything is missing.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

public class IoTSelfTestResult {

    private boolean isSuccess;
    private HashMap<Integer, HashMap<Integer, int[]>> result;

    public IoTSelfTestResult() {
    }

    public IoTSelfTestResult(boolean isSuccess, HashMap<Integer, HashMap<Integer, int[]>> result) {
        this.isSuccess = isSuccess;
        this.result = result;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public HashMap<Integer, HashMap<Integer, int[]>> getResult() {
        return result;
    }

    public void setResult(HashMap<Integer, HashMap<Integer, int[]>> result) {
        this.result = result;
    }

    /**
     * Null arrays are ignored; an array is filed under attrValue[0], so it must be non-empty, and
     * a second array with the same first entry replaces the first.
     */
    public void addAttrValue(int element, int[] attrValue) {
        if (null != attrValue) {
            if(null==result){
                result = new HashMap<>();
            }
            if (result.containsKey(element)) {
                result.get(element).put(attrValue[0], attrValue);
            } else {
                HashMap<Integer, int[]> attrValues = new HashMap<>();
                attrValues.put(attrValue[0], attrValue);
                result.put(element, attrValues);
            }
        }
    }

    /**
     * Null when no results exist, when the element is absent, or when the element has no array for
     * that type.
     */
    public int[] getAttValue(int element, int attrType) {
        if (null!=result && result.containsKey(element)) {
            return result.get(element).get(attrType);
        }
        return null;
    }
}
