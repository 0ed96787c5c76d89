/*
 * Connects to a Wile direct device as a BLE client and exposes it as a WileDirectConnection.
 * connect takes a fresh handler from the platform factory, and the callback then walks a fixed
 * sequence kept in mWileConnectionStatus: connected (2), MTU received (10), services discovered
 * (11). Once notifications are enabled, onConnectionReady is reported. Incoming notifications are
 * forwarded to the connection callback, and outgoing data is written to the write characteristic.
 * Connection errors are retried up to a limit before onConnectionFailure.
 */
package rogo.iot.share.directcore.wile.connection.ble;

import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.directcore.wile.connection.WileDirectConnection;
import rogo.iot.share.directcore.wile.connection.WileDirectConnectionCallback;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;

public class WileDirectBleConnection implements WileDirectConnection {
    private final String TAG = "WileDirectBleConnection";
    private WileDirectConnectionCallback wileDirectConnectionCallback;
    private IoTBleDevice mBleDevice;

    protected IoTBleConnectionHandler mBleConnectionHandler;
    private IoTBleGattCharacteristic characteristicWrite;

    /**
     * Status values: 0 idle or closed, 1 connecting, 2 connected, 10 MTU known, 11 services found,
     * 4 disconnected. isReady is true only at 11, and the connect and MTU steps act only in their
     * expected prior state.
     */
    private int mWileConnectionStatus = 0;
    /**
     * Errors seen in the current connect attempt; reset by connect.
     */
    private int count133 = 0;
    /**
     * Negotiated MTU, 0 until onMtuSize arrives in state 2; payloadSize derives from it.
     */
    private int mtuSize = 0;
    private IoTContext ioTPlatformContext;

    public WileDirectBleConnection(IoTContext ioTPlatformContext) {
        this.ioTPlatformContext = ioTPlatformContext;
    }

    @Override
    public void connect(IoTDirectDeviceInfo wileDirectDevice, WileDirectConnectionCallback wileDirectConnectionCallback) {
        mBleDevice = new IoTBleDevice(wileDirectDevice.getMac(), wileDirectDevice.getRssi());
        this.wileDirectConnectionCallback = wileDirectConnectionCallback;
        mWileConnectionStatus = 1;
        count133 = 0;
        mBleConnectionHandler=IoTPlatform.facBleConnectionHandler();
        mBleConnectionHandler.connect(mBleDevice, bleConnectionCallback);
    }

    private IoTBleConnectionCallback bleConnectionCallback = new IoTBleConnectionCallback() {

        @Override
        public void onMtuSize(int mtu) {
            ILogR.D(TAG, "onMtuSize", mtu);
            // MTU reports outside state 2 are ignored, so service discovery starts once per
            // connection, after the MTU is known.
            if (mWileConnectionStatus == 2) {
                mtuSize = mtu;
                updateBleConnectionStatusInternal(10);
                mBleConnectionHandler.discoveryService();
            }
        }

        @Override
        public void onConnectionStateChange(int status) {
            ILogR.D(TAG, "onConnectionStatus:1", status);
            switch (status) {
                case 2:
                    // connected after our own connect request: ask for a larger MTU next
                    if (mWileConnectionStatus == 1) {
                        updateBleConnectionStatusInternal(2);
                        // 517 is requested; the value actually granted arrives in onMtuSize.
                        mBleConnectionHandler.requestMtu(517);
                    }
                    break;
                case 4:
                    updateBleConnectionStatusInternal(4);
                    // The status ends as 0, so isReady turns false, and later connect or MTU
                    // events are ignored until connect is called again.
                    mWileConnectionStatus = 0;
                    break;
                case 11:
                    // services discovered: resolve the write characteristic and enable notifications
                    updateBleConnectionStatusInternal(11);
                    // sendMsg writes to this characteristic, so it is resolved here, before ready
                    // is reported.
                    characteristicWrite = mBleConnectionHandler.getBleCharacteristics(WileDirectUuid.UUID_WILEDIRECT_SERVICE, WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE);
                    mBleConnectionHandler.enableDescriptor(WileDirectUuid.UUID_WILEDIRECT_SERVICE, WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY, WileDirectUuid.UUID_WILEDIRECT_DATA_DESCRIPTOR, true);
                    break;

                case 20:
                case 21:
                    // connection error: retry a few times before reporting failure
                    count133++;
                    mBleConnectionHandler.close();
                    // Example: errors one to four each close and reconnect the same device; the
                    // fifth reports onConnectionFailure, so there are at most five attempts.
                    if (count133 < 5) {
                        updateBleConnectionStatusInternal(1);
                        mBleConnectionHandler.connect(mBleDevice, bleConnectionCallback);
                    } else {
                        updateBleConnectionStatusInternal(4);
                        mWileConnectionStatus = 0;
                        wileDirectConnectionCallback.onConnectionFailure();

                    }

                    break;
            }
        }

        @Override
        public void onDataReceived(UUID characteristicUuid, int status, byte[] datas) {
            // Frames shorter than three bytes are dropped, since the first three bytes are read as
            // message type, section and extra; the whole frame is still passed as datas.
            if (datas == null || datas.length < 3) {
                return;
            }
            ILogR.D(TAG, "onDataReceived: ", characteristicUuid.toString(), ByteUtil.bytesToHex(datas));
            wileDirectConnectionCallback.onWileDirectMsg(datas[0], datas[1], datas[2], IoTMsgSenderType.WILEDIRECT, null, datas, -1, 5);
        }

        @Override
        public void onDataSent(UUID characteristicUuid, int status, byte[] datas) {
        }

        @Override
        public void onDescriptorWritten(UUID descriptorUuid, byte[] desc) {
            // Ready is reported only when the written descriptor holds 01 00, the standard client
            // configuration value for enabling notifications; the status stays 11.
            if (desc != null && desc.length == 2 && desc[0] == 0x01 && desc[1] == 0x00) {
                mBleConnectionHandler.enableCharacteristicNotify(WileDirectUuid.UUID_WILEDIRECT_SERVICE, WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY, true);
                wileDirectConnectionCallback.onConnectionReady();

            }
        }

        @Override
        public void onCharacteristicChanged(UUID characteristicUuid, int status) {

        }
    };

    private void updateBleConnectionStatusInternal(int status) {
        mWileConnectionStatus = status;
    }

    @Override
    public void sendMsg(byte[] datas) {
        // Sends to the characteristic resolved in the services-discovered step.
        mBleConnectionHandler.write(characteristicWrite, datas);
    }

    @Override
    public boolean isReady() {
        return mWileConnectionStatus == 11;
    }

    @Override
    public void close() {
        // Status is reset first, so isReady is already false while the handler closes.
        mWileConnectionStatus = 0;
        mBleConnectionHandler.close();
    }

    @Override
    public int payloadSize() {
        // Payload is the MTU minus 11 bytes; if the requested 517 is granted, this gives 506.
        return mtuSize - 11;
    }
}
