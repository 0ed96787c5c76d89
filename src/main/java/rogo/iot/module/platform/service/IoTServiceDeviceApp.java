package rogo.iot.module.platform.service;

import java.util.Collection;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.deprecated.IDevIoTSyncDataHandler;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.ZbPaired;

/**
 * The app side of a host device: what the host module asks of the app and reports to it.
 */
public interface IoTServiceDeviceApp {

    void setDevIoTSyncDataHandler(IDevIoTSyncDataHandler devIoTSyncDataHandler);

    void onDevIoTStarted(String localDevId, int localEid);

    void onLocalDeviceStopped(String localDevId, int localEid);

    int getEidDevice(String mac);

    String getDevId(String mac);

    String getDevLabel(String devId);

    /**
     * @return null when the hub has none
     */
    Collection<ZbPaired> getZbPaired(int eidHub);

    void updateZbPairedToCloud(int eidHub, ZbPaired zbPaired, SuccessStatus successStatus);

    void requestAuthenBySharingCode(String sharingCode, String locationId, SuccessStatus successStatus);

    /**
     * @param status 1 = ready
     */
    void onRadioNwkStatus(boolean enable, int nwkType, int status);

    void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice accessoryUsbDevice);

    /**
     * @param uid combineShortToInt(eid, elm)
     */
    void onStateChange(int uid, int[] attrValue, boolean notify, boolean event);
}
