/*
 * Holds no fields; only a public no-argument constructor is declared.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTIcon {

    public IoTIcon() {
    }
}
