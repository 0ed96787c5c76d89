/*
 * Presents the local BLE GATT server as a WileDirectConnection, for the case where the device
 * connects to this side. connect only registers bleServerCallback and reports ready at once if the
 * platform provides a server handler, and reports failure otherwise. Incoming messages are write
 * requests on the server, and outgoing ones are notifications sent to the stored device MAC.
 */
package rogo.iot.share.directcore.wile.connection.ble;

import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.directcore.wile.connection.WileDirectConnection;
import rogo.iot.share.directcore.wile.connection.WileDirectConnectionCallback;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;

public class WileDirectBleServerConnection implements WileDirectConnection {
    private final String TAG="WileDirectBleServerConnection";
    IoTContext platformContext;
    IoTBleServerHandler bleServerHandler;
    WileDirectConnectionCallback wileDirectConnectionCallback;
    IoTDirectDeviceInfo wileDirectDevice;

    public WileDirectBleServerConnection(IoTContext platformContext){
        this.platformContext=platformContext;
        // Fetched once; null means no server support, which makes connect fail and isReady false.
        bleServerHandler= IoTPlatform.getBleServerHandler();
    }
    @Override
    public void connect(IoTDirectDeviceInfo wileDirectDevice, WileDirectConnectionCallback wileDirectConnectionCallback) {
        if(bleServerHandler!=null){
            this.wileDirectDevice=wileDirectDevice;
            bleServerHandler.addCallback(bleServerCallback);
            this.wileDirectConnectionCallback=wileDirectConnectionCallback;
            wileDirectConnectionCallback.onConnectionReady();
        }else{
            wileDirectConnectionCallback.onConnectionFailure();
        }
    }

    @Override
    public void sendMsg(byte[] datas) {
        ILogR.D(TAG,"sendMsg",ByteUtil.bytesToHex(datas));
        // Requires a prior successful connect, which stores wileDirectDevice; its MAC addresses
        // the notification.
        bleServerHandler.notifyToCharacteristic(wileDirectDevice.getMac(), WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY,datas);
    }

    @Override
    public boolean isReady() {
        return bleServerHandler!=null;
    }

    @Override
    public void close() {
        if(bleServerHandler!=null){
            // Only unregisters the callback; the server itself is not stopped here.
            bleServerHandler.removeCallback(bleServerCallback);
        }
    }

    @Override
    public int payloadSize() {
        // Fixed payload size, independent of any negotiated MTU.
        return 128;
    }
    private IoTBleServerCallback bleServerCallback=new IoTBleServerCallback() {
        @Override
        public void onConnecting(String mac) {

        }

        @Override
        public void onConnected(String mac) {

        }

        @Override
        public void onDisconnecting(String mac) {

        }

        @Override
        public void onDisconnected(String mac) {

        }

        @Override
        public byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] value) {
            // Read requests are answered with an empty value.
            return new byte[0];
        }

        @Override
        public boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] value) {
            // Writes shorter than three bytes are rejected; otherwise the first three bytes become
            // message type, section and extra. No device address is passed, so writes are
            // forwarded whichever device sent them.
            if (value == null || value.length < 3) {
                return false;
            }
            wileDirectConnectionCallback.onWileDirectMsg(value[0],value[1],value[2],IoTMsgSenderType.WILEDIRECT,
                    null,value,-1,5);
            return true;
        }

        @Override
        public void onNotificationSent() {

        }

        @Override
        public void onNotificationEnableStatus(String mac, UUID characteristic, boolean enabled) {

        }


    };
}
