/*
 * getText ignores resIdStr and returns an empty string for every id.
 */
package rogo.iot.module.rogocore.sdk;

public class StringAttributeResource {
    public String getText(String resIdStr) {
        return "";
    }
}
