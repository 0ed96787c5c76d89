/*
 * Runs the app-side flow that adds a Bluetooth mesh device to an existing gateway's network, from
 * finding candidates to saving the device. checkMeshGatewayAvailable fills meshAvailables with
 * each replying gateway's next address, and prepareMeshNetworkConfig refuses any gateway missing
 * from that map, so the check has to come first. discoveryMeshDevice caches scanned devices by
 * MAC. connectAndIdentifyDevice loads the gateway's network, picks an address and connects.
 * setupDeviceIntoMeshNetwork then provisions the node, and syncDeviceInfoToCloud finishes by
 * adding it as a sub-device. One setup runs at a time, because setupDevice,
 * meshDirectProvisioningHandler and mMeshProvisionningStatus are shared fields that each stage
 * reads and replaces; quickSetupAndSyncDeviceToCloud chains all stages.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.scan.ScanRecordFilter;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.LoadMeshNwkCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocoreimpl.api.location.ApiGetLocationMeshAddr;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.reply.IReplyAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyMeshNwkAck;
import rogo.iot.module.rogocoreimpl.app.utils.RogoDeviceUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.implsdk.helper.CheckGatewayAvailableAckCallback;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.sigmesh.MeshNwkStatusCallback;
import rogo.iot.module.sigmesh.SigMeshFactory;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;
import rogo.iot.share.directcore.mesh.MeshDirectProvisioningHandler;
import rogo.iot.share.directcore.mesh.utils.BrandProductBleFilter;

@SuppressWarnings("unchecked")
public class ConfigMeshDeviceHandlerImpl implements ConfigMeshDeviceHandler {
    private final String TAG = "ConfigMeshV2Handler";
    private final RogoSmartAppService service;
    /**
     * Scan results keyed by MAC address. Repeated adverts from one MAC update the same entry, so
     * listeners get back one object per device.
     */
    private final HashMap<String, IoTBleScanned> ioTBles;
    /**
     * Provisioning session for the current setup. It is replaced on each prepareMeshNetworkConfig
     * and closed on failure, success or cancel.
     */
    private MeshDirectProvisioningHandler meshDirectProvisioningHandler;
    /**
     * Closes the session before reporting, so a caller that retries from the failure callback
     * starts without a live connection. The report is skipped when setupDeviceIntoMeshNetwork has
     * not registered a callback.
     */
    private void notifySetupFailure(int errorCode, String msg) {
        if (meshDirectProvisioningHandler != null) {
            meshDirectProvisioningHandler.close();
        }
        if (mSetupDeviceCallback != null) {
            mSetupDeviceCallback.onSetupFailure(errorCode, msg);
        }
    }

    /**
     * Like notifySetupFailure, but for failures before setup starts. It reports to the connect
     * callback stored by connectAndIdentifyDeviceInternal.
     */
    private void notifyConnectFailure(int errorCode, String msg) {
        if (meshDirectProvisioningHandler != null) {
            meshDirectProvisioningHandler.close();
        }
        if (mConnectMeshDeviceCallback != null) {
            mConnectMeshDeviceCallback.onConnectionFailure(errorCode, msg);
        }
    }


    public ConfigMeshDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
        ioTBles = new HashMap<>();
    }


    /**
     * Maps gateway id to the next mesh address that gateway suggests. It is filled by gateway
     * replies and raised after each provisioning, and any gateway missing from it is refused by
     * prepareMeshNetworkConfig.
     */
    HashMap<String, Integer> meshAvailables = new HashMap<>();
    /**
     * The active gateway check, if any. It is reset to null once the result is delivered.
     */
    CheckGatewayAvailableAckCallback ackMsgCallback;
    private CheckListDeviceAvailableCallback mCheckListDeviceAvailableCallback;

    /**
     * Pings every gateway for its mesh network status and gathers the replies. Only one check
     * stays registered, because an earlier ack callback is removed before the new one is added.
     * The seconds argument is multiplied by 1000 for the callback, so 5 becomes 5000.
     */
    @Override
    public void checkMeshGatewayAvailable(int seconds, CheckListDeviceAvailableCallback checkListDeviceAvailableCallback) {
        // Starts from an empty map so gateways that do not answer this round are treated as
        // unavailable later.
        meshAvailables.clear();
        mCheckListDeviceAvailableCallback = checkListDeviceAvailableCallback;
        if (ackMsgCallback != null) {
            service.removeAckCallback(ackMsgCallback);
        }
        ackMsgCallback = new CheckGatewayAvailableAckCallback(seconds * 1000, 0) {
            @Override
            public void onAckReplied(IReplyAck iReplyAck) {
                super.onAckReplied(iReplyAck);
                ReplyMeshNwkAck ackMeshNwkReply = (ReplyMeshNwkAck) iReplyAck;
                // Each reply records the replying gateway with its suggested next address, which
                // getNwkAddress later uses as a lower bound.
                meshAvailables.put(ackMeshNwkReply.getDevId(), ackMeshNwkReply.getNextMeshAddr());
            }

            @Override
            protected void onResult(Collection<IoTDevice> devices) {
                // Both fields are cleared before the listener runs, so the listener can start a
                // new check from inside onDeviceAvailable without it being wiped.
                CheckListDeviceAvailableCallback tmp = mCheckListDeviceAvailableCallback;
                mCheckListDeviceAvailableCallback = null;
                ackMsgCallback = null;
                // the check may have been cancelled in the meantime
                if (tmp != null) {
                    tmp.onDeviceAvailable(devices);
                }
            }
        };
        // Replies arrive later through onAckReplied, and the final list through onResult.
        service.pingGetAllMeshNetworkStatus(ackMsgCallback);
    }


    /**
     * Drops the listener so a pending onResult delivers nothing. The ack callback itself stays
     * registered until its result arrives.
     */
    @Override
    public void cancelCheckMeshGatewayAvailable() {
        mCheckListDeviceAvailableCallback = null;
        meshAvailables.clear();
    }

    /**
     * Scanner for the current discovery. A new one is created each time and the previous one is
     * stopped first.
     */
    private IoTBleScanHandler bleScanHandler;
    /**
     * Starts a fresh BLE scan and reports each device whose advert maps to a known mesh product.
     * Earlier cached results are discarded.
     */
    @Override
    public void discoveryMeshDevice(DiscoveryIoTBleCallback discoveryIoTBleCallback) {
        stopDiscovery();
        ioTBles.clear();
        bleScanHandler = IoTPlatform.facBleScanHandler();
        bleScanHandler.addCallback(new IoTBleScanCallback() {
            @Override
            public void onBleDeviceFound(String mac, String bleName, int rssi, List<UUID> uuids,
                    Map<String, byte[]> serviceDatas, Map<Integer, byte[]> manufacturerDatas) {

            }

            @Override
            public void onBleDeviceFound(String mac, String bluetoothName, int rssiLevel, byte[] advertisementData) {
                // A null product code means the advert is not a device this app can add, so it is
                // ignored.
                String ioTProductId = BrandProductBleFilter.getProductCodeForNewDevice(bluetoothName, advertisementData);
                if (ioTProductId == null) {
                    return;
                }
                IoTProductModel productModel = RogoApp.getProductModel(ioTProductId);
                if (productModel == null) {
                    return;
                }
                // Only product models with protocol 30 to 33 are kept. These are the same values
                // that setupDeviceIntoMeshNetwork and getNextAddressFromGateway branch on.
                switch (productModel.getProtocol()) {
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        // The first sighting stores the raw advert bytes, which getDeviceUUID
                        // later parses. Later sightings only refresh the RSSI, so the advert kept
                        // is the first one.
                        if (!ioTBles.containsKey(mac)) {
                            ioTBles.put(mac, new IoTBleScanned(mac, advertisementData, rssiLevel, productModel));
                        } else {
                            ioTBles.get(mac).setRssi(rssiLevel);
                        }
                        // Reported on every advert, not just the first, so a listener sees RSSI
                        // updates for the same object.
                        discoveryIoTBleCallback.onMeshDeviceFound(ioTBles.get(mac));
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }

            @Override
            public void onScanStop() {

            }
        });
        bleScanHandler.scan();
    }

    /**
     * Stops the scanner from the last discovery. It is a no-op before any discovery has run.
     */
    @Override
    public void stopDiscovery() {
        if (bleScanHandler != null) {
            bleScanHandler.stop();
        }
    }

    /**
     * Final stage after provisioning. It applies the user's label, sub type and group to
     * setupDevice and then saves it through completeAddDeviceInternal. It needs setupDevice and
     * the session left by the earlier stages.
     */
    @Override
    public void syncDeviceInfoToCloud(String deviceLabel, String groupId, int deviceSubType, RequestCallback<IoTDevice> requestCallback) {
        setupDevice.setLabel(deviceLabel);
        // Index 2 of productInfos holds the sub type, set from the product model in
        // connectAndIdentifyDeviceInternal. A value of 0 or less keeps the model's default.
        if (deviceSubType > 0) {
            setupDevice.getProductInfos()[2] = deviceSubType;
        }
        if (groupId != null) {
            RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", groupId);
            setupDevice.setGroupId(rogoGroup.getUuid());
            // Index 1 holds the device type. For types 2, 3 and 4 the node is first subscribed to
            // the group's element address at its own source address, and it is saved only if that
            // succeeds.
            switch (setupDevice.getProductInfos()[1]) {
                case 2:
                case 3:
                case 4:
                    meshDirectProvisioningHandler.setupSubcriptionAddress(setupDevice.getSrcAddr(), rogoGroup.getElementId(), (success) -> {
                        if (success) {
                            completeAddDeviceInternal(requestCallback);
                        } else {
                            // A failed subscription factory-resets the node, so it is not left in
                            // the network unsaved. The failure is reported 2000 ms later.
                            meshDirectProvisioningHandler.resetNode();
                            IoTPlatform
                                    .facRunnableHandler()
                                    .postDelayed(() -> requestCallback.onFailure(-999, "T.T"), 2000);
                        }
                    });
                    break;
                default:
                    completeAddDeviceInternal(requestCallback);
                    break;
            }
        } else {
            completeAddDeviceInternal(requestCallback);
        }
    }

    /**
     * Set by the network-ready callback. It tells the next prepareMeshNetworkConfig that a
     * previous session's node must be reset.
     */
    private boolean isNwkLoaded = false;
    /**
     * Checks the gateway and then loads its mesh network into a new provisioning session. The
     * gateway must exist in the database, appear in meshAvailables and carry mesh key info. Each
     * failed check reports code -1 and stops before any session is created.
     */
    private void prepareMeshNetworkConfig(String gatewayId, LoadMeshNwkCallback loadMeshNwkCallback) {
        ILogR.D(TAG, "prepareMeshNetworkConfig:mMeshProvisionningStatus", mMeshProvisionningStatus);

        RogoDevice gatewayDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayId);
        if (gatewayDevice == null) {
            loadMeshNwkCallback.onLoadMeshNwkFailure(-1, "Not found gateway in database");
            return;
        }
        // A gateway that did not reply to the last checkMeshGatewayAvailable, or was cleared by
        // cancel, is refused here.
        if(!meshAvailables.containsKey(gatewayId)){
            loadMeshNwkCallback.onLoadMeshNwkFailure(-1, "Gateway is not available");
            return;
        }
        if (gatewayDevice.getExtraInfo() == null || gatewayDevice.getExtraInfo().getBleMesh() == null) {
            loadMeshNwkCallback.onLoadMeshNwkFailure(-1, "gateway device not found extra or mesh key or not availabl");
            return;
        }
        // Resets the node held by the previous session before that session is replaced.
        if (isNwkLoaded || meshDirectProvisioningHandler != null) {
            isNwkLoaded = false;
            meshDirectProvisioningHandler.resetNode();
            ILogR.D(TAG, "load gateway mesh network ");
        }
        // The status is reset before the new session exists, so a disconnect during connection is
        // handled as the None case.
        mMeshProvisionningStatus = MeshDirectProvisioningHandler.MeshProvisionningStatus.None;
        // The callback drives connection: it reports network readiness, retries on disconnects
        // during provisioning, and moves from node settings to identify as states arrive.
        meshDirectProvisioningHandler = new MeshDirectProvisioningHandler(gatewayId, new MeshNwkStatusCallback() {

            @Override
            public void onNetworkReady(boolean isReady) {
                isNwkLoaded = isReady;
                ILogR.D(TAG, "onNetworkReady: isReady ", isReady);
                if (isReady) {
                    loadMeshNwkCallback.onLoadMeshNwkSuccess();
                } else {
                    loadMeshNwkCallback.onLoadMeshNwkFailure(-1, "init gateway network failure");
                }
            }

            @Override
            public void onMeshConnectionStateChange(int state) {
                ILogR.D(TAG, "onMeshConnectionStateChange", state,
                        mMeshProvisionningStatus);
                // States 4, 5, 20 and 21 are handled as disconnects. What happens depends on the
                // provisioning stage recorded from onProvisionStatus.
                switch (state) {
                    case 4:
                    case 5:
                    case 20:
                    case 21:
                        ILogR.D(TAG, "disconnect in provision status ",
                                mMeshProvisionningStatus);
                        // A drop before any stage fails the connection. A drop in a mid-setup
                        // stage reconnects instead, so provisioning can resume. Any other stage
                        // ignores the drop.
                        switch (mMeshProvisionningStatus) {
                            case None:
                                notifyConnectFailure(-1, "connecting to device failure");
                                break;
                            case ConfigBaseMeshSetting:
                            case ConfigHubAddress:
                            case ConfirmSercure:
                            case GettingDeviceInfo:
                            case ConfirmingProvisionning:
                                meshDirectProvisioningHandler.reconnect();
                                break;
                        }
                        break;
                    // State 30 starts node settings for the device type of setupDevice. This means
                    // setupDevice must already be built by connectAndIdentifyDeviceInternal.
                    case 30:
                        ILogR.D(TAG, "startSetupSettingNode",
                                mMeshProvisionningStatus);
                        meshDirectProvisioningHandler.startSetupSettingNode(setupDevice.getDevType());
                        break;
                    // State 31 reports the connection and asks the node to identify itself. The
                    // bytes passed back are the raw advert, because setupDevice's uuid was set to
                    // its hex form.
                    case 31:
                        mConnectMeshDeviceCallback.onConnected();
                        meshDirectProvisioningHandler.identifyNode(ByteUtil.hexToBytes(setupDevice.getUuid()));
                        break;
                }
            }
        }, SigMeshFactory.facMeshProxyConnectionHandler());

        ILogR.D(TAG, "start load mesh network: ", gatewayId);
        // Loading is posted instead of run inline, so it starts after this method returns. The
        // result comes back through onNetworkReady.
        IoTPlatform.facRunnableHandler().post(
                () -> meshDirectProvisioningHandler.loadNetwork(gatewayDevice.getExtraInfo().getBleMesh()));
    }

    /**
     * Returns true only when the given mesh key info matches the app's current location mesh. The
     * uuid, the network keys and the app keys must all be equal, in the same order and of the same
     * count. A null key info, location or location key gives false.
     */
    private boolean isLocationAddress(MeshKeyInfo meshKeyInfo) {
        RogoLocation rogoLocation = RogoApp.dao().getItem(RogoLocation.class, "uuid", service.getAppLocationIdInternal());
        if(meshKeyInfo==null || rogoLocation==null){
            return false;
        }
        MeshKeyInfo locationKey = rogoLocation.getExtraInfo().getBleMesh();
        ILogR.D(TAG, "locationMesh ", locationKey != null ? locationKey.getUuid() : null);
        if (locationKey == null) {
            return false;
        }
        if (!locationKey.getUuid().equals(meshKeyInfo.getUuid())) {
            return false;
        }
        // Keys are compared by position, so the same keys in another order count as a mismatch.
        String[] locKeys = locationKey.getNetworkKeys();
        String[] devKeys = meshKeyInfo.getNetworkKeys();
        if (locKeys.length != devKeys.length) {
            return false;
        }
        int i;
        for (i = 0; i < locKeys.length; i++) {
            if (!locKeys[i].equals(devKeys[i])) {
                return false;
            }
        }
        locKeys = locationKey.getAppKeys();
        devKeys = meshKeyInfo.getAppKeys();
        if (locKeys.length != devKeys.length) {
            return false;
        }
        for (i = 0; i < locKeys.length; i++) {
            if (!locKeys[i].equals(devKeys[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Option passed to addSubDevice when the address came from the cloud. It is 1 for protocol 33
     * and 2 for other protocols, and it is ignored otherwise.
     */
    private int mOptionAddDevice = 0;
    /**
     * Records where the current address came from. completeAddDeviceInternal reads it to pick the
     * addSubDevice option.
     */
    private boolean isLocationMeshAddress = false;
    /**
     * Chooses the new node's unicast address. If the gateway shares the location's mesh, the cloud
     * API assigns it. Otherwise it is computed locally from the gateway's saved sub-devices and
     * its suggestion in meshAvailables.
     */
    private void getNwkAddress(RequestCallback<Integer> requestCallback) {
        String mGatewayId = meshDirectProvisioningHandler.getGatewayId();
        RogoDevice gatewayDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", mGatewayId);
        // This also sets isLocationMeshAddress for the later save step, so it must run before
        // completeAddDeviceInternal.
        isLocationMeshAddress = isLocationAddress(gatewayDevice.getExtraInfo().getBleMesh());
        if (isLocationMeshAddress) {
            ILogR.D(TAG, "getNwkAddress from Cloud");
            service.callApi(new ApiGetLocationMeshAddr(service.getAppLocationIdInternal()) {
                @Override
                protected void onMeshAddress(int meshAddr) {
                    requestCallback.onSuccess(meshAddr);
                }

                @Override
                protected void onError(int code, String errorMsg) {
                    requestCallback.onFailure(code, errorMsg);
                }
            });
        } else {
            ILogR.D(TAG, "getNwkAddress from Gateway", mGatewayId);
            // The local path answers at once, inside this call. The cloud path answers when the
            // API returns.
            requestCallback.onSuccess(getNextAddressFromGateway(mGatewayId, meshAvailables.get(mGatewayId)));
        }
    }

    /**
     * Loads the gateway's network first and only then connects. Any load failure becomes a generic
     * -1 connection failure, so the detailed reason is not passed on.
     */
    @Override
    public void connectAndIdentifyDevice(String gatewayId, IoTBleScanned bleScanned, ConnectMeshDeviceCallback connectMeshDeviceCallback) {
        prepareMeshNetworkConfig(gatewayId, new LoadMeshNwkCallback() {
            @Override
            public void onLoadMeshNwkSuccess() {
                connectAndIdentifyDeviceInternal(bleScanned, connectMeshDeviceCallback);
            }

            @Override
            public void onLoadMeshNwkFailure(int code, String msg) {
                connectMeshDeviceCallback.onConnectionFailure(-1, "prepare mesh network failure");
            }
        });
    }

    /**
     * The device being added. It is built here, filled in by each later stage, and cleared by
     * cancelSetupDevice.
     */
    private RogoDevice setupDevice;
    private ConnectMeshDeviceCallback mConnectMeshDeviceCallback;
    /**
     * Builds setupDevice from the scanned advert and the chosen address, registers the
     * provisioning status handler, then connects. The setup callback is cleared, so progress from
     * an older setup cannot reach a new caller.
     */
    private void connectAndIdentifyDeviceInternal(IoTBleScanned bleScanned, ConnectMeshDeviceCallback connectMeshDeviceCallback) {
        mConnectMeshDeviceCallback = connectMeshDeviceCallback;
        mSetupDeviceCallback = null;
        IoTProductModel productModel = bleScanned.getIoTProductModel();
        switch (productModel.getProtocol()) {
            case 33:
                mOptionAddDevice = 1;
                break;
            default:
                mOptionAddDevice = 2;
                break;
        }
        getNwkAddress(new RequestCallback<Integer>() {
            @Override
            public void onSuccess(final Integer nwkAddr) {
                // The mesh UUID comes from the provisioning service data in the advert. Without it
                // the device cannot be set up and the session is closed.
                UUID meshUuid = getDeviceUUID(bleScanned.getDatas());
                if (meshUuid == null) {
                    notifyConnectFailure(-1, "mesh provisioning service data not found");
                    return;
                }
                String uuidMesh = meshUuid.toString();
                setupDevice = new RogoDevice(uuidMesh);
                // The uuid holds the whole advert in hex, not the mesh UUID. Identify (state 31)
                // converts it back to bytes.
                setupDevice.setUuid(ByteUtil.bytesToHex(bleScanned.getDatas()));
                setupDevice.setRootUuid(meshDirectProvisioningHandler.getGatewayId());
                mConnectMeshDeviceCallback.onConnecting();
                setupDevice.setSrcAddr(nwkAddr);
                // The same address is kept twice: as an int source address and as a short hex
                // string.
                setupDevice.setNwkAddr(ByteUtil.getShortHex(nwkAddr));
                // The layout of this array is relied on later: index 1 is the device type and
                // index 2 the sub type, both read by syncDeviceInfoToCloud.
                setupDevice.setProductInfos(new int[]{bleScanned.getIoTProductModel().getManufacturer(), bleScanned.getIoTProductModel().getDevType(), bleScanned.getIoTProductModel().getDevSubType()});
                setupDevice.setFeatures(bleScanned.getIoTProductModel().getAttrs());
                setupDevice.setProductId(bleScanned.getIoTProductModel().getModelId());
                setupDevice.setProtocolCtl(bleScanned.getIoTProductModel().getProtocol());
                setupDevice.setExtraInfo(new DeviceExtraInfo());
                setupDevice.setElementInfos(new HashMap<>());

                setupDevice.getExtraInfo().setEventSupport(bleScanned.getIoTProductModel().getEventAttrs());

                setupDevice.setLocationId(service.getAppLocationIdInternal());
                setupDevice.setPartnerId(AppPref.getPartnerId());
                ILogR.D(TAG, "setMeshProvisioningCallback");
                // Each status is saved in mMeshProvisionningStatus before handling, because the
                // connection-state callback uses it to decide between failing and reconnecting.
                meshDirectProvisioningHandler.setMeshProvisioningCallback(new MeshDirectProvisioningHandler.MeshProvisioningApiCallback() {
                    @Override
                    public void onProvisionStatus(MeshDirectProvisioningHandler.MeshProvisionningStatus meshProvisionningStatus) {
                        ILogR.D(TAG, "MeshProvisioningCallback:status", meshProvisionningStatus);
                        mMeshProvisionningStatus = meshProvisionningStatus;
                        // The progress stages map to fixed percentages from 20 to 90 and go
                        // through the setup callback, which setupDeviceIntoMeshNetwork registers.
                        // Error stages close the session and report a numbered code.
                        switch (meshProvisionningStatus) {
                            case Provisioning:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 20,
                                        meshProvisionningStatus.name());
                                break;
                            case FirstProvisioningCompleted:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 30,
                                        meshProvisionningStatus.name());
                                break;
                            case ConfirmingProvisionning:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 50,
                                        meshProvisionningStatus.name());
                                break;
                            case GettingDeviceInfo:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 60,
                                        meshProvisionningStatus.name());
                                break;
                            case ConfigBaseMeshSetting:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 70,
                                        meshProvisionningStatus.name());
                                break;
                            case ConfigHubAddress:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 80,
                                        meshProvisionningStatus.name());
                                break;
                            case ConfirmSercure:
                                mSetupDeviceCallback.onSetupMeshProgressStatus(setupDevice.getMac(), 90,
                                        meshProvisionningStatus.name());
                                break;
                            // Identify succeeded. The caller can now call
                            // setupDeviceIntoMeshNetwork.
                            case IdentifiedNode:
                                mConnectMeshDeviceCallback.onDeviceIdentifiedAndReadyForSetup();
                                break;
                            // Errors during provisioning go to the setup callback. Errors during
                            // connect or identify go to the connect callback.
                            case Error_Provisionning:
                                notifySetupFailure(8, "Cho thiết bị vào mạng lỗi");
                                break;
                            case Error_Disconnected_Too_Much:
                                notifyConnectFailure(6, "Thiết bị ngắt kết nối quá nhiều");
                                break;
                            case Error_NodeAlreadyProvisioned:
                                notifyConnectFailure(5, "Thiết bị đã được vào mạng");
                                break;
                            case Error_Identify:
                                notifyConnectFailure(9, "Nhận diện thiết bị lỗi");
                                break;
                            case Error_Node_Not_Confirm:
                                notifySetupFailure(2, "Không xác nhận định vị thiết bị");
                                break;
                            case Error_Try_BaseConfig_Failure:
                                notifySetupFailure(3, "Cấu hình cơ bản thất bại");
                                break;
                            case Error_Node_Config_Failure:
                                notifySetupFailure(4, "Cấu hình thiết bị thất bại");
                                break;
                            case Error_ConfirmSecureFailure:
                                notifySetupFailure(10, "Xác nhận bảo mật sai");
                                break;
                            case Error_Reconnect_Too_Long:
                                notifyConnectFailure(7, "Đợi kết nối lại thiết bị quá lâu");
                                break;
                        }
                    }

                    // Stores the firmware code and its string form on the device being saved.
                    @Override
                    public void onDeviceFwVersion(int code) {
                        setupDevice.setFirmCode(code);
                        setupDevice.setFirmVer(StringUtil.getStringFirmVer(code));
                    }

                    // Records the device key and the element layout. These come from the server
                    // addresses the node reports, for example [20, 21, 22] for a node with three
                    // elements.
                    @Override
                    public void onProvisionDeviceCompleted(String uuidAdv, int[] resServerAddress, byte[] dMeshKey, int ivIndex, int timeProvisioning) {
                        // Skipped once the setup callback is cleared, for example after
                        // cancelSetupDevice or a new connect, so a late completion does not alter
                        // a discarded device.
                        if (mSetupDeviceCallback != null) {
                            ILogR.D(TAG, "onProvisionDeviceCompleted: ", uuidAdv, Arrays.toString(resServerAddress));
                            setupDevice.getExtraInfo().setMdkey(ByteUtil.bytesToHex(dMeshKey));
                            // Stores the address after this node's last server address as the
                            // gateway's suggestion.
                            // The next getNextAddressFromGateway for this gateway then takes it
                            // into account before the device is in the database.
                            meshAvailables.put(meshDirectProvisioningHandler.getGatewayId(), resServerAddress[resServerAddress.length - 1] + 1);
                            // Element ids and infos are rebuilt from the reported addresses and
                            // the saved product model. They replace the empty map set earlier.
                            RogoProductModel rogoProductModel = RogoApp.dao().getItem(RogoProductModel.class, "modelId", setupDevice.getProductId());
                            RogoDevice baseDevice = RogoDeviceUtils.getBaseRogoDevice(resServerAddress, rogoProductModel);
                            setupDevice.setElementIds(baseDevice.getElementIds());
                            setupDevice.setElementInfos(baseDevice.getElementInfos());
                            mSetupDeviceCallback.onSetupMeshConfigurationCompleted();
                        }
                    }
                });

                // Connection progress comes back through onMeshConnectionStateChange on the
                // session's status callback.
                meshDirectProvisioningHandler.connect(new IoTBleDevice(bleScanned.getMac(), bleScanned.getRssi()),
                        2);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                connectMeshDeviceCallback.onConnectionFailure(errorCode, msg);
            }
        });
    }


    /**
     * Listener for provisioning progress and failures. It is set by setupDeviceIntoMeshNetwork and
     * cleared by a new connect or a cancel.
     */
    private SetupDeviceMeshCallback mSetupDeviceCallback;
    /**
     * Provisions the identified node at its chosen address. Hub binding and the secure step depend
     * on the protocol. It needs setupDevice from a completed connectAndIdentifyDevice.
     */
    @Override
    public void setupDeviceIntoMeshNetwork(SetupDeviceMeshCallback setupDeviceCallback) {
        mSetupDeviceCallback = setupDeviceCallback;
        RogoDevice gatewayDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", setupDevice.getRootUuid());
        int hubAddrBinding = 0;
        boolean secureRequire = false;
        // Protocol 30 binds no hub and is secure only for manufacturer 101. Protocol 31 binds the
        // gateway's address without the secure step. Protocols 32 and 33 bind the gateway's
        // address, with one product id excluded each: the first from binding, the second from the
        // secure step. Any other protocol keeps 0 and false.
        switch (setupDevice.getProtocolCtl()) {
            case 30:
                if (setupDevice.getManufacturer() == 101) {
                    secureRequire = true;
                }
                break;
            case 31:
                hubAddrBinding = gatewayDevice.getSrcAddr();
                break;
            case 32:
                if (!"RDSWBM0301030001".equals(setupDevice.getProductId())) {
                    hubAddrBinding = gatewayDevice.getSrcAddr();
                }
                secureRequire = true;
                break;
            case 33:
                hubAddrBinding = gatewayDevice.getSrcAddr();
                secureRequire = !"RDMLBM2102010001".equals(setupDevice.getProductId());
                break;
        }
        ILogR.D(TAG, "setupDevice", setupDevice.getSrcAddr());
        // Progress comes back through onProvisionStatus, and completion through
        // onProvisionDeviceCompleted.
        meshDirectProvisioningHandler.provisionNode(setupDevice.getSrcAddr(), 0, hubAddrBinding, secureRequire, isRogoProduct(setupDevice.getProductId()), gatewayDevice.getExtraInfo().getBleMesh());
    }

    /**
     * Runs connect, identify, provision and cloud sync in order with one callback. Each stage's
     * failure ends the flow with that stage's code, and progress percentages are passed through.
     */
    @Override
    public void quickSetupAndSyncDeviceToCloud(String gatewayId, IoTBleScanned bleScanned, String deviceLabel, String groupId, int deviceSubType, QuickSetupDeviceCallback quickSetupDeviceCallback) {
        connectAndIdentifyDevice(gatewayId, bleScanned, new ConnectMeshDeviceCallback() {
            @Override
            public void onConnectionFailure(int errorCode, String msg) {
                quickSetupDeviceCallback.onFailure(errorCode, msg);
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDeviceIdentifiedAndReadyForSetup() {
                // Setup can start only here, once the node is identified, because it needs the
                // setupDevice built during connect.
                setupDeviceIntoMeshNetwork(new SetupDeviceMeshCallback() {
                    @Override
                    public void onSetupMeshProgressStatus(String mac, int progress, String status) {
                        quickSetupDeviceCallback.onSetupProgress(progress, status);
                    }

                    @Override
                    public void onSetupMeshConfigurationCompleted() {
                        // Saving starts after the device key and element layout are recorded, so
                        // the saved device includes them.
                        syncDeviceInfoToCloud(deviceLabel, groupId, deviceSubType, new RequestCallback<IoTDevice>() {
                            @Override
                            public void onSuccess(IoTDevice ioTDevice) {
                                quickSetupDeviceCallback.onSuccess(ioTDevice);
                            }

                            @Override
                            public void onFailure(int errorCode, String msg) {
                                quickSetupDeviceCallback.onFailure(errorCode, msg);
                            }
                        });
                    }

                    @Override
                    public void onSetupFailure(int errorCode, String msg) {
                        quickSetupDeviceCallback.onFailure(errorCode, msg);
                    }
                });
            }
        });
    }

    /**
     * Saves setupDevice as a sub-device through the service. On success the session is closed. On
     * failure the node is reset through cancelSetupDevice, so it does not stay in the network
     * unsaved.
     */
    private void completeAddDeviceInternal(final RequestCallback<IoTDevice> requestCallback) {
        // The protocol-based option is sent only when the address came from the cloud. A locally
        // computed address sends 0.
        service.addSubDevice(setupDevice, isLocationMeshAddress ? mOptionAddDevice : 0, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice deviceItem) {
                meshDirectProvisioningHandler.close();
                requestCallback.onSuccess(deviceItem);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                ILogR.D(TAG, "addSubDevice ", errorCode, msg);
                // Runs before the failure is reported, so setupDevice is already null when the
                // caller hears of it.
                cancelSetupDevice();
                requestCallback.onFailure(errorCode, msg);
            }
        });
    }

    /**
     * Last provisioning stage reported for the current session. It is reset to None on each new
     * session and on cancel.
     */
    private MeshDirectProvisioningHandler.MeshProvisionningStatus mMeshProvisionningStatus = MeshDirectProvisioningHandler.MeshProvisionningStatus.None;
    /**
     * Returns one past the highest address used by the gateway's saved sub-devices, or the
     * gateway's suggestion if that is higher. For example, elements 5, 6 and 7 and a protocol 33
     * device at 10 give 11. With a suggestion of 9 the result is 11, and with a suggestion of 14
     * it is 14.
     */
    private int getNextAddressFromGateway(String gatewayId, int nextAddressSuggess) {
        int nextAddress = 0;
        ILogR.D(TAG, "getNextAddress by gatewayId");
        // With no saved sub-devices the scan leaves 0, so the suggestion is returned.
        for (RogoDevice rogoDevice : RogoApp.dao().getItems(RogoDevice.class, "rootUuid", gatewayId)) {
            switch (rogoDevice.getProtocolCtl()) {
                case 30:
                case 31:
                case 32:
                    // Protocols 30 to 32 are counted by every element address. Protocol 33 uses
                    // only its source address, and other protocols are not counted.
                    for (int addr : rogoDevice.getElementIds()) {
                        if (nextAddress <= addr) {
                            nextAddress = addr + 1;
                        }
                    }
                    break;
                case 33:
                    if (nextAddress <= rogoDevice.getSrcAddr()) {
                        nextAddress = rogoDevice.getSrcAddr() + 1;
                    }
                    break;
            }
        }
        // Taking the larger value avoids reusing an address that was just provisioned but not yet
        // saved. onProvisionDeviceCompleted raises the suggestion for that reason.
        return nextAddress > nextAddressSuggess ? nextAddress : nextAddressSuggess;
    }

    /**
     * Abandons the current setup and returns the handler to a clean state. A node is reset only if
     * setupDevice exists. The status and the scan cache are always reset, even when no session
     * exists.
     */
    @Override
    public void cancelSetupDevice() {
        ILogR.D(TAG, "cancelSetupMeshDevice::");
        if (meshDirectProvisioningHandler != null) {
            // Resetting requires a built setupDevice, so a cancel before an address was chosen
            // only closes the session.
            if (setupDevice != null) {
                meshDirectProvisioningHandler.resetNode();
                setupDevice = null;
            }
            meshDirectProvisioningHandler.close();
            mSetupDeviceCallback = null;
        }
        mMeshProvisionningStatus = MeshDirectProvisioningHandler.MeshProvisionningStatus.None;
        ioTBles.clear();
    }

    /**
     * Service UUID whose service data in the advert holds the mesh device UUID.
     */
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    /**
     * Reads the mesh UUID from the provisioning service data. The data must be at least 18 bytes.
     * The first 16 are read big-endian, 8 for the high half and 8 for the low half, and any
     * remaining bytes are ignored.
     */
    private UUID getDeviceUUID(byte[] advertiseData) {
        byte[] serviceData = getServiceData(advertiseData, MESH_PROVISIONING_UUID);
        if (serviceData == null || serviceData.length < 18) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(serviceData);
        long msb = buffer.getLong();
        long lsb = buffer.getLong();
        return new UUID(msb, lsb);
    }

    /**
     * Returns true only when the product id equals the single listed product name. A null id gives
     * false.
     */
    private boolean isRogoProduct(String productId) {
        if (productId == null) {
            return false;
        }
        List<String> rogoProducts = Collections.singletonList(IoTProductId.RGBMSD25010001.name());
        for (String product : rogoProducts) {
            if (productId.equals(product)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses raw advert bytes into records and returns the service data for the given UUID. If
     * parsing gives no result, it returns null.
     */
    public static byte[] getServiceData(byte[] avertiseData, UUID serviceUuid) {
        ScanRecordFilter scanRecordFilter = ScanRecordFilter.parseFromBytes(avertiseData);
        if (scanRecordFilter != null) {
            return scanRecordFilter.getServiceData(serviceUuid);
        }
        return null;
    }
}
