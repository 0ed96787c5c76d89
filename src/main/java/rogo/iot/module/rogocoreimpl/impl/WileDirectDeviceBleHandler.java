/*
 * Adapts the Wile direct handler to one BLE device, identified by a device id and an eid. Only
 * active BLE connection options reach the base connect. The connection-ready and
 * connection-failure callbacks set a ready flag and pass the result to the subclass through
 * onDeviceWileDirectReady. isAvailable reads that flag, so a handler matches lookups only after a
 * ready report. Most other notifications are ignored or only logged.
 */
package rogo.iot.module.rogocoreimpl.impl;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.directcore.wile.WileDirectHandler;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

public abstract class WileDirectDeviceBleHandler extends WileDirectHandler {

    private final String TAG = "WileDirectDeviceHandler";
    private  String mDeviceId;
    private  int mEid;

    /**
     * Starts false. It becomes true only after a ready report with a positive device model, and
     * goes back to false on failure or on a model of zero or less.
     */
    private boolean isReady = false;

    public WileDirectDeviceBleHandler(String deviceId, int eid) {
        super();
        mDeviceId = deviceId;
        mEid = eid;
    }

    /**
     * Matches by device id first and falls back to eid. An eid of 0 never matches, so a call with
     * a null id and eid 0 returns false even when the handler is ready.
     */
    public boolean isAvailable(String deviceId, int eid){
        if (!isReady)
            return false;

        if(deviceId!= null){
            return    deviceId.equals(mDeviceId)
                      || (eid != 0 && eid == mEid);
        }

        return (eid != 0 && eid == mEid);
    }


    @Override
    public void connect(IoTDirectDeviceInfo wileDirectConnectOption) {
        // Only active BLE connections are handled here
        if (wileDirectConnectOption.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE) {
            super.connect(wileDirectConnectOption);
        }
    }

    @Override
    protected void onStatusNotify(byte section, byte sectionExtra, boolean isStar, byte status, byte percentage) {
    }

    @Override
    protected void onNotifyMsg(byte section, byte sectionExtra, IoTMsgBlockReader msgBlockReader) {
    }

    @Override
    protected void onNetworkInterfaceStatus(int infNo, int connectedInf, int ipAdr) {
        //Ignore
    }

    @Override
    protected void onDeviceVersionStatus(int deviceModel, byte[] versionCode) {
        ILogR.D("WileDirectDeviceHandler", "onDeviceVersionStatus", deviceModel, ByteUtil.bytesToHex(versionCode));
    }

    @Override
    protected void onTimeDate(long timeStamp) {
    }

    @Override
    protected void onWileConnectionReady(String deviceName, int deviceModel, int deviceColor) {
        ILogR.D("WileDirectDeviceHandler", "onWileConnectionReady", deviceName, deviceModel, deviceColor);
        if (deviceModel > 0) {
            isReady = true;
            onDeviceWileDirectReady(true);
        }else {
            isReady = false;
            onDeviceWileDirectReady(false);
        }
    }

    @Override
    public void onWileConnectionFailure() {
        ILogR.D("WileDirectDeviceHandler", "onWileConnectionFailure");
        isReady = false;
        onDeviceWileDirectReady(false);
    }

    protected abstract void onDeviceWileDirectReady(boolean isReady);
}
