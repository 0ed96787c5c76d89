/*
 * Reports how a Wile direct device can be reached right now.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

public interface WileDirectDeviceCallback {
    void onStatus(IoTWileDirectDeviceStatus status);
}
