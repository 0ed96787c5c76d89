package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleServerCallback {

    void onConnecting(String mac);

    void onConnected(String mac);

    void onDisconnecting(String mac);

    void onDisconnected(String mac);

    /**
     * A central turned notifications of a characteristic on or off.
     */
    void onNotificationEnableStatus(String mac, UUID characteristic, boolean enabled);

    void onNotificationSent();

    /**
     * @return the bytes of the read response
     */
    byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] value);

    /**
     * @return true to answer the write with success
     */
    boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] value);
}
