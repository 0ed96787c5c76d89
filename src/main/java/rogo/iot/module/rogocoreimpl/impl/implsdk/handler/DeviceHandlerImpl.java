/*
 * Serves device queries from the local store through RogoApp.dao() and hands device changes
 * (label, delete, group, firmware, OTA, element removal) to RogoSmartAppService or its cloud sync
 * API, adapting each result to the caller's RequestCallback. Queries scoped by location use the
 * service's current app location, and several write paths re-read the device through get before
 * answering. It also runs a WileDirect session: startWileDirectDevice records a target id, element
 * id and location checksum in fields, then starts a BLE scan. scanCallback decodes each
 * provisioning advertisement with those fields and asks the service to connect on a match, while
 * stopWileDirectDevice clears the target and stops the scan.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.directcore.mesh.utils.BrandProductBleFilter;

/**
 * Implement DeviceHandler
 */
public class DeviceHandlerImpl implements DeviceHandler {
    private final String TAG = "DeviceHandler";


    /**
     * Every asynchronous operation in this class goes through this service, either directly or
     * through its cloud sync API.
     */
    private RogoSmartAppService rogoSmartAppService;

    public DeviceHandlerImpl(RogoSmartAppService rogoSmartAppService) {
        this.rogoSmartAppService = rogoSmartAppService;

    }


    @Override
    public void updateDeviceLabel(String devId, String label, HashMap<Integer, String> ellabel, RequestCallback<IoTDevice> requestCallback) {
        // On success the device is looked up again through get by its uuid, so the caller receives
        // the stored IoTDevice view rather than the object the cloud call returned.
        rogoSmartAppService.getCloudSyncApi().updateDeviceInfo(devId, label, ellabel, new RequestHttpCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice rogoDevice) {
                requestCallback.onSuccess(get(rogoDevice.getUuid()));
            }

            @Override
            public void onFailure(int status, String msg) {
                requestCallback.onFailure(status, msg);
            }
        });
    }


    @Override
    public IoTDevice get(String id) {
        // Matches the stored RogoDevice whose "uuid" field equals id and returns it as an
        // IoTDevice.
        return RogoApp.dao().getItem(RogoDevice.class, IoTDevice.class, "uuid", id);
    }

    @Override
    public Collection<IoTDevice> getAll() {
        ILogR.D(TAG, "getAll", rogoSmartAppService.getAppLocationIdInternal());
        // Only devices whose locationId equals the service's current app location are returned,
        // unlike getUserDevices, which applies no location filter.
        return RogoApp.dao().getItems(RogoDevice.class, IoTDevice.class, "locationId", rogoSmartAppService.getAppLocationIdInternal());
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        return RogoApp.dao().getAll(RogoDevice.class, IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupId) {
        ILogR.D(TAG, "getByGroup", groupId);
        return RogoApp.dao().getItems(RogoDevice.class, IoTDevice.class, "groupId", groupId);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        // Filters getAll, so the result is also limited to the current app location.
        ArrayList<IoTDevice> ioTDevices = new ArrayList<IoTDevice>();
        for (IoTDevice ioTDevice : getAll()) {
            if (ioTDevice.isControlable()) {
                ioTDevices.add(ioTDevice);
            }
        }
        return ioTDevices;
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        ArrayList<IoTDevice> ioTDevices = new ArrayList<IoTDevice>();
        for (IoTDevice ioTDevice : getAll()) {
            // A device whose type code is in this list is added, and continue skips the feature
            // check so it is not added a second time; for example devType 21 is added here, while
            // devType 7 with features {37} is added only by isSupportAutomation below.
            switch (ioTDevice.getDevType()) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    ioTDevices.add(ioTDevice);
                    continue;
            }


            if (isSupportAutomation(ioTDevice.getFeatures())) {
                ioTDevices.add(ioTDevice);
            }

        }
        return ioTDevices;
    }

    /**
     * Returns true at the first feature code in the list, which has 37 in addition to the device
     * type codes above; a null or empty array gives false.
     */
    private boolean isSupportAutomation(int[] features) {
        if (features == null) {
            return false;
        }
        //check support
        for (int feature : features) {
            switch (feature) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                    return true;
            }
        }
        return false;

    }

    @Override
    public void delete(String id, RequestCallback<Boolean> successCallback) {
        // Any successful deletion is reported as true, and failures pass through with their status
        // and message.
        rogoSmartAppService.deleteDevice(id, false, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice deviceItem) {
                successCallback.onSuccess(true);
            }

            @Override
            public void onFailure(int status, String msg) {
                successCallback.onFailure(status, msg);
            }
        });
    }

    @Override
    public void forceDelete(String devId, RequestCallback<IoTDevice> requestCallback) {
        // Makes the same service call as delete but reports success with a null device.
        rogoSmartAppService.deleteDevice(devId, false, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice deviceItem) {
                requestCallback.onSuccess(null);
            }

            @Override
            public void onFailure(int status, String msg) {
                requestCallback.onFailure(status, msg);
            }
        });
    }

    @Override
    public void checkNewFirmVersion(String devId, RequestCallback<Boolean> requestCallback) {
        // The service dereferences the stored device, so an unknown id is answered here.
        if (RogoApp.dao().getItem(RogoDevice.class, "uuid", devId) == null) {
            requestCallback.onFailure(-1, "not found this device");
            return;
        }
        // The caller's callback is passed through unchanged, so the service's result reaches it
        // directly.
        rogoSmartAppService.getFirmwareVersion(devId, 0, requestCallback);
    }

    @Override
    public void requestOta(String devId, RequestCallback<Boolean> requestCallback) {
        // The service reads the revision from the stored device's firmware version.
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (rogoDevice == null || rogoDevice.getFirmVer() == null) {
            requestCallback.onFailure(-1, "not found this device or its firmware version");
            return;
        }
        rogoSmartAppService.requestOta(devId, requestCallback);
    }

    @Override
    public void deleteElementDevice(String devId, int eid, RequestCallback<IoTDevice> requestCallback) {
        // If the device is unknown, the caller gets failure -1 without any call to the service; on
        // success the device returned by the service is handed on as is, without a re-read through
        // get.
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (rogoDevice != null) {
            rogoSmartAppService.removeElementDevice(rogoDevice, eid, new RequestCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    requestCallback.onSuccess(rogoDevice);
                }

                @Override
                public void onFailure(int status, String msg) {
                    requestCallback.onFailure(status, msg);
                }
            });
        } else {
            requestCallback.onFailure(-1, "not found this device");
        }

    }

    @Override
    public void setDeviceGroup(String devId, String grpId, RequestCallback<IoTDevice> requestCallback) {
        // Both the device and the group must exist locally; if either is missing, the caller gets
        // failure -1 and no request is made.
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", grpId);
        if (rogoDevice != null && rogoGroup != null) {
            // Devices whose protocolCtl is one of these codes change group through the cloud sync
            // API; any other code goes through bindGroup, which reports only a boolean.
            switch (rogoDevice.getProtocolCtl()) {
                case 4:
                case 5:
                case 33:
                case 239:
                case 240:
                case 241:
                    rogoSmartAppService.getCloudSyncApi().updateDeviceGroup(rogoDevice.getUuid(), rogoGroup.getUuid(), new RequestHttpCallback<RogoDevice>() {
                        @Override
                        public void onSuccess(RogoDevice rogoDevice) {
                            requestCallback.onSuccess(get(rogoDevice.getUuid()));
                        }

                        @Override
                        public void onFailure(int status, String msg) {
                            requestCallback.onFailure(status, msg);
                        }
                    });
                    break;
                default:
                    // A false status carries no code or message, so it is reported as failure -1
                    // "failure"; on true the device is re-read through get.
                    rogoSmartAppService.bindGroup(rogoDevice, rogoGroup, (status) -> {
                        if (status) {
                            requestCallback.onSuccess(get(rogoDevice.getUuid()));
                        } else {
                            requestCallback.onFailure(-1, "failure");
                        }
                    });
                    break;

            }
        } else {
            requestCallback.onFailure(-1, "not found thid device");
        }

    }

    @Override
    public Collection<IoTDevice> getSubDevices(String uuid) {
        // Sub-devices are the stored devices whose rootUuid equals the given uuid, the same link
        // startWileDirectDevice follows upward.
        return RogoApp.dao().getItems(RogoDevice.class, IoTDevice.class, "rootUuid", uuid);
    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String uuid) {
        return null;
    }

    @Override
    public void setLinkedDevices(String uuid, String[] uuids, SuccessStatus successStatus) {

    }

    /**
     * These fields hold the single WileDirect session shared by startWileDirectDevice,
     * stopWileDirectDevice and scanCallback; a new start overwrites the previous target and
     * callback.
     */
    private WileDirectDeviceCallback wileDirectDeviceCallback;
    private int eidWileDirect;
    private byte mCheckSumlocation;
    private String deviceIdWileDirect;
    private IoTBleScanHandler bleScanHandler;

    @Override
    public void startWileDirectDevice(String devId, WileDirectDeviceCallback wileDirectDeviceCallback) {
        // An unknown devId does nothing and the callback is never invoked; a sub-device is
        // replaced by its root, and if the root is not stored the element id falls back to 0.
        IoTDevice dev = get(devId);
        if (dev != null) {
            if (dev.getRootUuid() != null) {
                deviceIdWileDirect = dev.getRootUuid();
                dev = get(dev.getRootUuid());

                if (dev != null) {
                    eidWileDirect = dev.getEid();
                } else {
                    eidWileDirect = 0;
                }
            } else {
                deviceIdWileDirect = dev.getUuid();
                eidWileDirect = dev.getEid();
            }

            // The app location hex string is converted to bytes and reduced to a one-byte
            // checksum, which must be set before scanning because scanCallback uses it to decode
            // device ids.
            mCheckSumlocation = ByteUtil.getCheckSum(ByteUtil.hexToBytes(rogoSmartAppService.getAppLocation()));
            ILogR.D(TAG, "startWileDirectConnect", devId, deviceIdWileDirect, String.format("%02x", mCheckSumlocation), rogoSmartAppService.getAppLocation());
            this.wileDirectDeviceCallback = wileDirectDeviceCallback;
            // The scan handler is created lazily and reused until stopWileDirectDevice sets it to
            // null, so the next start creates a new one.
            if (bleScanHandler == null) {
                bleScanHandler = IoTPlatform.facBleScanHandler();
            }
            bleScanHandler.addCallback(scanCallback);
            bleScanHandler.scan();
        }
    }

    @Override
    public void stopWileDirectDevice() {
        ILogR.D(TAG, "stopWileDirectConnect", deviceIdWileDirect);
        // With the target cleared, a later scan result cannot match, because deviceId.equals(null)
        // is false.
        deviceIdWileDirect = null;
        if (bleScanHandler != null) {
            bleScanHandler.stop();
        }
        bleScanHandler = null;
        rogoSmartAppService.closeWileDirectDevice();
    }

    private IoTBleScanCallback scanCallback = new IoTBleScanCallback() {
        // Only advertisements that list the WileDirect provisioning service UUID are decoded; all
        // others are ignored.
        public void onBleDeviceFound(String mac, String name, int rssi, byte[] serviceData) {

            ArrayList<UUID> listUuid = BrandProductBleFilter.getServiceUuids(serviceData);
            if (listUuid.contains(WileDirectUuid.UUID_WILEDIRECT_SERVICE_PROV)) {

                byte data[] = BrandProductBleFilter.getWileDirectProvData(serviceData);
                ILogR.D(TAG, "onBleDeviceFound:UUID_WILEDIRECT_SERVICE_PROV", ByteUtil.bytesToHex(data));
                // Byte 0 is the device checksum and bytes 1 to 12 carry the id, so at least 13
                // bytes are required.
                if (data != null && data.length > 12) {
                    ILogR.D(TAG, "advertisementData :", ByteUtil.bytesToHex(serviceData));

                    // the 12 id bytes are shifted by the device checksum plus the location checksum
                    byte checkSumDevice = data[0];
                    // The sum wraps in byte arithmetic; for example data[0] = 0x10 with a location
                    // checksum of 0x05 gives 0x15, and an encoded byte 0x20 then decodes to 0x0b.
                    byte checkSum = (byte) (checkSumDevice + mCheckSumlocation);

                    // The decoded id is 24 lowercase hex characters, so it matches only if
                    // deviceIdWileDirect is stored in the same form.
                    String deviceId = "";
                    for (int i = 1; i < 12 + 1; i++) {

                        byte b = (byte) (data[i] - checkSum);
                        deviceId += String.format("%02x", b);

                    }

                    // Bytes 13 and 14 are read as an unsigned short only when the payload is
                    // exactly 15 bytes; otherwise eid stays 0.
                    int eid = 0;
                    if (data.length == 15) {
                        eid = ByteUtil.getUShort(data[13], data[14]);
                    }
                    // A match needs both the target id and cached info from RogoApp; the scan is
                    // stopped before connecting so later advertisements from the same device do
                    // not start a second connection.
                    if (deviceId.equals(deviceIdWileDirect) && RogoApp.getCachingInfo(deviceId) != null) {
                        bleScanHandler.stop();
                        ILogR.D(TAG, "found UUID_WILEDIRECT_SERVICE_PROV FOUND DEVICE", deviceId);
                        // The connection uses the element id chosen in startWileDirectDevice, and
                        // the status reaches the caller only while a callback is registered.
                        rogoSmartAppService.connectWileDirectDevice(deviceIdWileDirect, eidWileDirect, mac, status -> {
                            if (wileDirectDeviceCallback != null) {
                                wileDirectDeviceCallback.onStatus(status);
                            }
                        });

                    }

                }


            }
        }

        // Only the raw service-data overload above drives the WileDirect flow; this overload,
        // onScanStop and onError do nothing, so a scan that ends or fails without a match gives
        // the WileDirectDeviceCallback no status.
        public void onBleDeviceFound(String mac, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerSpecificDataList) {
        }

        public void onScanStop() {

        }

        public void onError(int errCode, String errMsg) {

        }
    };


}
