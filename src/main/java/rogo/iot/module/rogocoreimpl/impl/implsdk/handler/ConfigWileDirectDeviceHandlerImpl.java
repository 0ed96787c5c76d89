/*
 * Sets up one directly connected device: it opens a WileDirectConfigHandler connection, waits
 * until both the network connectivity list and the firmware version are known, then provisions the
 * device along one of two paths chosen by the provision status the device reported. For statuses 0
 * and 16 it pushes cloud, MQTT and mesh settings, fetches a network address, registers the device
 * with the service and writes the resulting element table back to the device. For 26 and 27 it
 * creates a cloud config code, hands it to the device and waits up to 60 seconds for an
 * acknowledgement carrying the device id. The handler, setup callback, provision status and
 * pending acknowledgement are fields shared across calls, so connectAndIdentifyDevice must run
 * first; the quick methods chain the Wi-Fi join and the setup onto it. Most failures go through
 * returnErrorSetup, which closes the connection and reports once through the setup callback.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocoreimpl.api.location.ApiGetLocationMeshAddr;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.utils.RogoDeviceUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.directcore.wile.WileDirectConfigHandler;

/**
 * Holds the state of a single setup at a time: starting a new connection or cancelling replaces or
 * clears what the previous run left in the fields.
 */
public class ConfigWileDirectDeviceHandlerImpl implements ConfigWileDirectDeviceHandler {
    private final String TAG = "ConfigWileDirectDeviceHandlerImpl";
    RogoSmartAppService service;
    /**
     * The pending 60-second acknowledgement wait from the config-code path, kept so clearLastSetup
     * can remove it from the service.
     */
    AckStatusCallback ackStatusCallback;
    /**
     * The live connection to the device. Null means not connected; the public methods that talk to
     * the device check it first and fail, or do nothing, when it is null.
     */
    private WileDirectConfigHandler wileDirectConfigHandler;
    /**
     * Set by connectAndIdentifyDevice; its product id selects the product model during setup.
     */
    private IoTDirectDeviceInfo directDeviceInfo;
    /**
     * Receives progress and failures for the whole setup. returnErrorSetup sets it to null after
     * reporting, so asynchronous replies that check it stop early.
     */
    SetupWileDirectDeviceCallback mSetupWileDirectDeviceCallback;

    public ConfigWileDirectDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }
    /**
     * Records the SSID most recently passed to requestConnectWifiNetwork while connected.
     */
    private String ssidConnect;

    @Override
    public void connectAndIdentifyDevice(IoTDirectDeviceInfo directDevice, final SetupWileDirectDeviceCallback
            setupWileDirectDeviceCallback) {
        // Drops any acknowledgement wait and device id left by an earlier run before the new
        // device's state is stored.
        clearLastSetup();
        this.directDeviceInfo = directDevice;
        this.mSetupWileDirectDeviceCallback = setupWileDirectDeviceCallback;
        // Closes an earlier connection so that only one handler's callbacks feed the shared
        // fields.
        if (wileDirectConfigHandler != null) {
            wileDirectConfigHandler.close();
        }
        // Progress starts at 10 here; the provisioning paths later report values from 30 up to 90.
        mSetupWileDirectDeviceCallback.onProgress(10, "connecting device");
        wileDirectConfigHandler = new WileDirectConfigHandler() {
            @Override
            protected void onWileConnectionReady(String mac, int provisionStatus, int eid) {
                ILogR.D(TAG, "onWileConnectionReady:", provisionStatus,
                        eid);
                mProvisionStatus = provisionStatus;
                switch (provisionStatus) {
                    case 0:
                    case 16:
                    case 26:
                    case 27:
                        // Connectivity is read before the device is reported ready. The firmware
                        // version is passed as hex; its answer can come after the connectivity's
                        // (over the LAN frames can arrive in either order), so the device is
                        // reported once both are in.
                        wileDirectConfigHandler.getNetworkConnectivityInfos(new RequestCallback<Collection<IoTNetworkConnectivity>>() {
                            @Override
                            public void onSuccess(Collection<IoTNetworkConnectivity> networkConnectivities) {
                                connectivities = networkConnectivities;
                                reportIdentified();
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                if (mSetupWileDirectDeviceCallback != null) {
                                    ArrayList<IoTNetworkConnectivity> networkConnectivityArrayList=new ArrayList<>(  );
                                    IoTNetworkConnectivity networkConnectivity=new IoTNetworkConnectivity();
                                    networkConnectivity.setInfNo(0);
                                    networkConnectivity.setInfType(2);
                                    networkConnectivity.setStatus(4);
                                    networkConnectivityArrayList.add(networkConnectivity);

                                    connectivities = networkConnectivityArrayList;
                                    reportIdentified();

                                }
                            }
                        });
                        break;
                    default:
                        returnErrorSetup(-1, "Device is not reseted");
                        break;
                }
            }

            /** The connectivity read, kept until the firmware version is in too. */
            private Collection<IoTNetworkConnectivity> connectivities;

            @Override
            protected void onDeviceVersionStatus(int versionType, byte[] versionCode) {
                reportIdentified();
            }

            // Called from both arrivals, so whichever of the two comes second fires the report.
            // Clearing connectivities afterwards keeps a repeated version event from reporting a
            // second time.
            private void reportIdentified() {
                if (connectivities != null && getFwVersion() != null && mSetupWileDirectDeviceCallback != null) {
                    mSetupWileDirectDeviceCallback.onDeviceIdentifiedAndReadySetup(ByteUtil.bytesToHex(getFwVersion()), connectivities);
                    connectivities = null;
                }
            }

            @Override
            protected void onNetworkInterfaceStatus(int infNo, int infType, int status) {
                ILogR.D(TAG, "onNetworkInterfaceStatus", infNo, infType, status);
            }

            @Override
            public void onWileConnectionFailure() {
                returnErrorSetup(-1, "Connection failure");
            }
        };
        wileDirectConfigHandler.connect(directDevice);
    }

    @Override
    public void getNetworkConnectivityInfo(final RequestCallback<Collection<IoTNetworkConnectivity>>
                                                   networkConnectivityCallback) {
        ILogR.D(TAG, "checkNetworkConnectivityInfo");
        if (wileDirectConfigHandler != null) {
            wileDirectConfigHandler.getNetworkConnectivityInfos(networkConnectivityCallback);
        } else {
            networkConnectivityCallback.onFailure(-1, "device is not connect yet");
        }
    }

    /**
     * The device id taken from a successful acknowledgement payload; clearLastSetup resets it to
     * null.
     */
    private String finalDeviceId;

    @Override
    public void setupAndSyncDeviceToCloud(final String deviceLabel, final String groupId, final int deviceSubType, final RequestCallback<IoTDevice> requestCallback) {
        ILogR.D(TAG, "completeSetupDevice", deviceLabel, groupId, deviceSubType, wileDirectConfigHandler != null);
        if (wileDirectConfigHandler != null) {
            final String productModelId = directDeviceInfo.getProductId();
            switch (mProvisionStatus) {
                case 0:
                case 16:
                    // The app's current location must be in the local store with extra info,
                    // because its mesh data is sent to the device and copied onto the new device
                    // record.
                    final RogoLocation rogoLocation = RogoApp.dao().getItem(RogoLocation.class, "uuid", service.getAppLocationIdInternal());
                    if (rogoLocation != null && rogoLocation.getExtraInfo() != null) {
                       String httpUrl = "device.iot-cloud.example";
                        // Pushes the user, location and partner ids, the HTTP certificate and the
                        // MQTT endpoint settings to the device; each completed stage reports
                        // progress from 30 up to 70.
                        wileDirectConfigHandler.syncCloudInfo(httpUrl,
                                service.getUserId(), service.getAppLocationIdInternal(), service.getParnerId(),AppPref.getHttpCert(),
                                2, AppPref.getMqttUrl(), AppPref.getMqttEndpoint(), AppPref.getMqttPort(), AppPref.getMqttEndpointCert(), rogoLocation.getExtraInfo().getBleMesh(),
                                new WileDirectConfigHandler.SyncWileDirectCloudDataCallback() {
                                    @Override
                                    public void onSyncCloudInfoCompleted() {
                                        mSetupWileDirectDeviceCallback.onProgress(30, "sync cloud information success");
                                    }

                                    @Override
                                    public void onSyncHttpCertCompleted() {
                                        mSetupWileDirectDeviceCallback.onProgress(40, "sync http cert success");
                                    }

                                    @Override
                                    public void onSyncMqttInfoCompleted() {
                                        mSetupWileDirectDeviceCallback.onProgress(50, "sync mqtt information success");
                                    }

                                    @Override
                                    public void onSyncMqttCertCompleted() {
                                        mSetupWileDirectDeviceCallback.onProgress(60, "sync mqtt cert success");
                                    }

                                    @Override
                                    public void onCompleted() {
                                        mSetupWileDirectDeviceCallback.onProgress(70, "sync mesh information success");
                                        // Once the mesh data is synced, the location's mesh
                                        // address is fetched from the cloud; it becomes the
                                        // device's source address and the base for its elements.
                                        service.callApi(new ApiGetLocationMeshAddr(service.getAppLocationIdInternal()) {
                                            @Override
                                            protected void onMeshAddress(int iotNwkAddr) {
                                                // Drops the reply when setup was cancelled or has
                                                // already failed while the request was in flight.
                                                if (wileDirectConfigHandler == null || mSetupWileDirectDeviceCallback == null) {
                                                    return;
                                                }
                                                mSetupWileDirectDeviceCallback.onProgress(80, "sync iot network address success");
                                                // The product model must already be stored locally;
                                                // without it no features, protocol or elements can
                                                // be filled in.
                                                RogoProductModel model = RogoApp.dao().getItem(RogoProductModel.class, "modelId", productModelId);
                                                if (model == null) {
                                                    returnErrorSetup(-1, "product model not found");
                                                    return;
                                                }
                                                // Builds the device record from the model, the
                                                // label, the group and the device's MAC. The record
                                                // starts without an id.
                                                RogoDevice rogoDevSetup = new RogoDevice(null, deviceLabel, null, new DeviceExtraInfo());
                                                rogoDevSetup.getExtraInfo().setEventSupport(model.getExtraInfo().getEventAttrs());
                                                rogoDevSetup.getExtraInfo().setBleMesh(rogoLocation.getExtraInfo().getBleMesh());
                                                rogoDevSetup.setGroupId(groupId);
                                                rogoDevSetup.setProductId(model.getModelId());
                                                rogoDevSetup.setMac(wileDirectConfigHandler.getMac());
                                                rogoDevSetup.setSrcAddr(iotNwkAddr);
                                                rogoDevSetup.setFeatures(model.getAttrs());
                                                rogoDevSetup.setProtocolCtl(model.getProtocol());
                                                // The product triple is manufacturer, type and
                                                // subtype. A non-zero deviceSubType overrides the
                                                // model's subtype: 0 keeps the model value, 5 sends
                                                // 5.
                                                rogoDevSetup.setProductInfos(new int[]{model.getManufacturer(), model.getDevType(), (deviceSubType != 0 ? deviceSubType : model
                                                        .getDevSubType())});
                                                rogoDevSetup.setCdev(RogoCdev.ONLINE);
                                                // Element ids and per-element infos are copied from
                                                // a base device built from the model at the fetched
                                                // address.
                                                RogoDevice baseDevice = RogoDeviceUtils.getBaseRogoDevice(new int[]{iotNwkAddr}, model);
                                                rogoDevSetup.setElementIds(baseDevice.getElementIds());
                                                rogoDevSetup.setElementInfos(baseDevice.getElementInfos());
                                                // Registers the record with the service. On success,
                                                // the record it returns is the one written to the
                                                // device and handed back to the caller.
                                                service.addDevice(rogoDevSetup, 1, new RequestCallback<RogoDevice>() {
                                                    @Override
                                                    public void onSuccess(final RogoDevice rogoDevice) {
                                                        if (wileDirectConfigHandler == null || mSetupWileDirectDeviceCallback == null) {
                                                            return;
                                                        }
                                                        mSetupWileDirectDeviceCallback.onProgress(90, "sync device information to cloud success");
                                                        // The group may be missing from the local store;
                                                        // element id 0 is then sent in its place.
                                                        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
                                                        ArrayList<int[]> arrayList = new ArrayList<>();
                                                        // Each row is [elementId, devType, attrs...], and
                                                        // the device type stands in when the element's own
                                                        // type is 0. Element 3 with type 0, device type 7
                                                        // and attrs {1,2} gives {3,7,1,2}. Elements without
                                                        // info are skipped.
                                                        for (int eleId : rogoDevice.getElementIds()) {
                                                            IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(eleId);
                                                            if (elementInfo != null) {
                                                                int devType = (elementInfo.getDevType() != 0 ? elementInfo.getDevType() : rogoDevice.getDevType());
                                                                int[] attrs = elementInfo.getAttrs();
                                                                int[] data = new int[attrs.length + 2];
                                                                data[0] = eleId;
                                                                data[1] = devType;
                                                                int idx = 2;
                                                                for (int attr : attrs) {
                                                                    data[idx] = attr;
                                                                    idx++;
                                                                }
                                                                arrayList.add(data);
                                                            }
                                                        }
                                                        // Writes the registered identity and element table
                                                        // to the device. Only once the device accepts it
                                                        // does the caller receive the device.
                                                        wileDirectConfigHandler.syncDeviceInfo(rogoDevice.getUuid(), rogoDevice.getMac(), rogoDevice.getEid(), rogoDevice.getProtocolCtl(), rogoDevice.getNwkAddrInt(), rogoDevice.getManufacturer(), rogoDevice.getDevType(), (rogoGroup != null ? rogoGroup.getElementId() : 0), arrayList, true, new SuccessRequestCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                requestCallback.onSuccess(rogoDevice);
                                                            }

                                                            @Override
                                                            public void onFailure(int errorCode, String message) {
                                                                returnErrorSetup(errorCode, message);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFailure(int errorCode, String msg) {
                                                        returnErrorSetup(errorCode, msg);
                                                    }
                                                });
                                            }

                                            @Override
                                            protected void onError(int errorCode, String message) {
                                                ILogR.D(TAG, "onError", errorCode, message);
                                                returnErrorSetup(errorCode, message);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onFailure(int errorCode, String message) {
                                        returnErrorSetup(errorCode, message);
                                    }
                                });
                    } else {
                        // Without the location record this path cannot start, so the setup fails
                        // at once.
                        returnErrorSetup(-1, "location not found");
                    }
                    break;
                case 26:
                case 27:
                    // Three random bytes become a six-character hex config id; the same bytes are
                    // sent to the device, so both sides share the id.
                    byte[] createConfigId = ByteUtil.randomBytes(3);
                    final String strCreateConfigId = ByteUtil.bytesToHex(createConfigId);
                    // Asks the service to create a cloud config for this label and group; it
                    // answers with a hex code.
                    service.createSharingUserCodeConfigDevice(strCreateConfigId, deviceLabel, groupId, new RequestCallback<String>() {


                        @Override
                        public void onSuccess(final String code) {
                            // Ignores the answer if the setup was cancelled or failed meanwhile.
                            if (wileDirectConfigHandler == null || mSetupWileDirectDeviceCallback == null) {
                                return;
                            }
                            // The lower-cased code is the key the acknowledgement wait is enqueued
                            // under, further down.
                            codeSetup=code.toLowerCase();
                        mSetupWileDirectDeviceCallback.onProgress(50, "create cloud config success");
                        codeSetup=code.toLowerCase();
                        // The code is sent as bytes decoded from its hex form, together with the
                        // config id bytes.
                        wileDirectConfigHandler.syncDeviceCloudConfigCode(createConfigId, ByteUtil.hexToBytes(code), new SuccessRequestCallback() {
                            @Override
                            public void onSuccess() {
                                ILogR.D(TAG, "startSyncCloudConfigToDevice", code);
                                mSetupWileDirectDeviceCallback.onProgress(60, "device accept request cloud config");
                                // timeout 60s
                                service.enqueueAckStatus(  codeSetup, ackStatusCallback = new AckStatusCallback(60000L) {

                                    @Override
                                    public void onStatus(int packetId, IoTAckStatus status, int errorCode) {
                                        if (status == IoTAckStatus.RepliedStatusSuccess) {
                                            // new String uses the platform default charset to turn
                                            // the payload bytes into the id.
                                            finalDeviceId=new String(getPayload());
                                            if (wileDirectConfigHandler != null) {
                                                wileDirectConfigHandler.close();
                                                wileDirectConfigHandler = null;
                                            }
                                            requestCallback.onSuccess(RogoApp.dao().getItem(RogoDevice.class, IoTDevice.class,"uuid",finalDeviceId));
                                        } else if (status == IoTAckStatus.Timeout) {
                                            if(finalDeviceId!=null) {
                                                requestCallback.onSuccess(RogoApp.dao().getItem(RogoDevice.class, IoTDevice.class,"uuid",finalDeviceId));
                                            }
                                            else{
                                                if (wileDirectConfigHandler != null) {
                                                    wileDirectConfigHandler.close();
                                                    wileDirectConfigHandler = null;
                                                }
                                                requestCallback.onFailure(-1, "Sync CloudConfig To Device timeout");

                                            }
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                returnErrorSetup(errorCode, message);
                            }
                        });
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            // Reported straight to the setup callback: the connection stays open
                            // and the callback field is kept.
                            mSetupWileDirectDeviceCallback.onSetupFailure(errorCode, message);
                        }
                    });
                    break;

            }

        }

    }
/**
 * The lower-cased config code from the most recent code-path setup.
 */
String codeSetup;
    @Override
    public void quickSetupAndSyncDeviceToCloud(final String ssidName, final String pwd, final String deviceLabel, final String groupId, final int deviceSubType, final RequestCallback<IoTDevice> requestCallback) {
        requestConnectWifiNetwork(0, ssidName, pwd, true, new SuccessRequestCallback() {
            @Override
            public void onSuccess() {
                setupAndSyncDeviceToCloud(deviceLabel, groupId, deviceSubType, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice iotDevice) {
                        requestCallback.onSuccess(iotDevice);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        requestCallback.onFailure(errorCode, message);
                    }
                });

            }

            @Override
            public void onFailure(int errorCode, String message) {
                requestCallback.onFailure(errorCode, message);
            }
        });
    }
    /**
     * Written when the device reports ready and read by setupAndSyncDeviceToCloud. Until a new
     * device reports, it holds 0 or the previous device's value.
     */
    int mProvisionStatus;
    @Override
    public void quickConnectAndSetupAndSyncDeviceToCloud(IoTDirectDeviceInfo directDeviceInfo, final String ssidName, final String pwd, final String deviceLabel, final String groupId, final int deviceSubType, final QuickSetupDeviceCallback quickSetupDeviceCallback) {
        connectAndIdentifyDevice(directDeviceInfo, new SetupWileDirectDeviceCallback() {
            @Override
            public void onDeviceIdentifiedAndReadySetup(String fwVersion, Collection<IoTNetworkConnectivity> networkConnectivities) {
                quickSetupAndSyncDeviceToCloud(ssidName, pwd, deviceLabel,groupId, deviceSubType, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice iotDevice) {
                        quickSetupDeviceCallback.onSuccess(iotDevice);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        quickSetupDeviceCallback.onFailure(errorCode, message);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String msg) {
                quickSetupDeviceCallback.onSetupProgress(progress, msg);
            }

            @Override
            public void onSetupFailure(int errorCode, String msg) {
                quickSetupDeviceCallback.onFailure(errorCode, msg);
            }
        });
    }

    @Override
    public void requestConnectWifiNetwork(int infNo, final String ssidName, final String pwd, boolean responseWifiConnectStatus, final SuccessRequestCallback successStatus) {
        ILogR.D(TAG, "setNetworkConnectWifi");
        if (wileDirectConfigHandler != null) {
            ssidConnect = ssidName;
            if (responseWifiConnectStatus) {
                wileDirectConfigHandler.setWifiConnect(infNo, ssidName, pwd, successStatus);
            } else {
                wileDirectConfigHandler.setWifiConnect(infNo, ssidName, pwd, null);
                successStatus.onSuccess();
            }
        } else {
            successStatus.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void scanWifi(int timeout, RequestCallback<Collection<IoTWifiInfo>> requestCallback) {
        scanWifi(0, timeout, requestCallback);
    }

    @Override
    public void scanWifi(int infNo, int timeout, RequestCallback<Collection<IoTWifiInfo>> requestCallback) {
        ILogR.D(TAG, "scanWifi");
        if (wileDirectConfigHandler != null) {
            wileDirectConfigHandler.scanWifi(infNo, timeout, requestCallback);
        } else {
            requestCallback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void cancel() {
        clearLastSetup();
        if(wileDirectConfigHandler!= null){
            wileDirectConfigHandler.close();
            wileDirectConfigHandler = null;
        }
    }

    /**
     * Leaves the connection and the callbacks in place; only the acknowledgement wait and the
     * received device id are reset.
     */
    private void clearLastSetup() {
        if (ackStatusCallback != null) {
            service.removeAckCallback(ackStatusCallback);
            ackStatusCallback = null;
        }
        finalDeviceId = null;
    }

    /**
     * Closes the connection, then clears the callback field before invoking it, so any later or
     * nested failure finds it null and reports nothing more.
     */
    private void returnErrorSetup(int errorCode, String msg) {
        if (wileDirectConfigHandler != null) {
            wileDirectConfigHandler.close();
            wileDirectConfigHandler = null;
        }

        if (mSetupWileDirectDeviceCallback != null) {
            SetupWileDirectDeviceCallback tmp = mSetupWileDirectDeviceCallback;
            mSetupWileDirectDeviceCallback = null;
            tmp.onSetupFailure(errorCode, msg);
        }

    }
}
