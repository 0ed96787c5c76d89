/*
 * Holds no state; its only member is an empty public constructor.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTSmartAirConditioner {

    public IoTSmartAirConditioner() {
    }
}
