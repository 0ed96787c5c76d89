/*
 * Receives an app topic in init, broadcast events with an IoTElmStateBlock in onReceive, and a
 * start signal.
 */
package rogo.iot.module.rogocoreimpl.app.callback;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

public interface OnDeviceStateUpdateListener {
    void init(String appTopic);

    void onReceive(int broadcastEvent, IoTElmStateBlock objectTag);

    void startUpdate();
}
