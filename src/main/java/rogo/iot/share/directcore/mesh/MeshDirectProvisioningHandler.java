/*
 * Takes a SIG Mesh node from unprovisioned to fully configured for one gateway. The steps are
 * provisioning, a scan-or-timeout check that the node now advertises as provisioned followed by a
 * reconnect, and then a chain of configuration steps. Each step is started by the status callback
 * of the one before it. Every step goes through processMeshConfig, which records it in
 * mCurrentMeshCfg and arms the one shared runnableCfg timeout; that timeout either retries the
 * step or reports an error and resets the node. After composition data arrives, the chain reads or
 * sets TTL, sets network transmit and binds one or two app keys. It then works through the bind
 * and subscribe queue in modelCfgs and ends with a vendor hub-address and confirm-secure exchange
 * before onProvisionDeviceCompleted. Callers call provisionNode and then startSetupSettingNode
 * once provisioning has completed.
 */
package rogo.iot.share.directcore.mesh;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.sigmesh.MeshNwkApiCallback;
import rogo.iot.module.sigmesh.MeshNwkApiHandler;
import rogo.iot.module.sigmesh.MeshNwkStatusCallback;
import rogo.iot.module.sigmesh.MeshNwkVendorCallback;
import rogo.iot.module.sigmesh.MeshProvisionCallback;
import rogo.iot.module.sigmesh.MeshProvisionElement;
import rogo.iot.module.sigmesh.MeshProxyConnectionHandler;
import rogo.iot.module.sigmesh.SigMeshFactory;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.directcore.mesh.config.IMeshCfg;
import rogo.iot.share.directcore.mesh.config.MeshCfgAppKeyToModel;
import rogo.iot.share.directcore.mesh.config.MeshCfgAppKeyToNode;
import rogo.iot.share.directcore.mesh.config.MeshCfgCfmSecure;
import rogo.iot.share.directcore.mesh.config.MeshCfgNwkTransmittion;
import rogo.iot.share.directcore.mesh.config.MeshCfgSetHubAddr;
import rogo.iot.share.directcore.mesh.config.MeshCfgSubcribe;
import rogo.iot.share.directcore.mesh.config.MeshCfgTtl;
import rogo.iot.share.directcore.mesh.config.MeshCfgUnSubcribe;
import rogo.iot.share.directcore.mesh.config.MeshCfgVendor;
import rogo.iot.share.directcore.mesh.utils.BrandProductBleFilter;
import rogo.iot.share.directcore.mesh.utils.MeshRogoUtils;

public class MeshDirectProvisioningHandler {
    /**
     * Values passed to onProvisionStatus; the Error_ entries are failures. Not all are emitted by
     * this class, and success is reported through onProvisionDeviceCompleted rather than a status.
     */
    public enum MeshProvisionningStatus {
        None,
        TestNode,
        ConnectingToNode,
        IdentifiedNode,
        Provisioning,
        FirstProvisioningCompleted,
        ConfirmingProvisionning,
        GettingDeviceInfo,
        ConfigBaseMeshSetting,
        StartVendorConfig,
        ConfigHubAddress,
        ConfirmSercure,

        CompletedConfigMeshNode,

        Error_Try_BaseConfig_Failure,
        Error_Identify,
        Error_NodeAlreadyProvisioned,
        Error_Connecting_Failure,
        Error_Node_Config_Failure,
        Error_Node_Not_Confirm,
        Error_SetHub_Address,
        Error_Reconnect_Too_Long,
        Error_Disconnected_Too_Much,
        Error_ConfirmSecureFailure,
        Error_NoConfirmSecureResponse,

        Error_Provisionning
    }


    /**
     * Every method of this callback is invoked without a null check, so an instance must be set
     * before provisionNode or startSetupSettingNode is called.
     */
    public interface MeshProvisioningApiCallback {
        void onProvisionStatus(MeshProvisionningStatus status);

        /**
         * Called once per composition status with its version, just before the base configuration
         * starts.
         */
        void onDeviceFwVersion(int fwVersion);

        /**
         * deviceVndId is the UUID stored at provisioning and elementAddrs holds the element
         * addresses in composition order. devkey is the device key from provisioning, fwVersion
         * the composition version, and seq the network handler's sequence number when the call is
         * made.
         */
        void onProvisionDeviceCompleted(String deviceVndId, int[] elementAddrs, byte[] devkey, int fwVersion, int seq);
    }


    /**
     * Arms the fallback for the confirmation phase: if the scan has not matched the node within 3
     * s, runnableWaitingConfirm stops waiting and reconnects anyway.
     */
    public void waitingConfirmProvisionnedNode() {
        handler.postDelayed(runnableWaitingConfirm, 3000);
    }


    private final String TAG = "MeshProvisioningAndroidApiNewHandler";

    /**
     * How long each configuration step waits for its status before runnableCfg fires. A step with
     * retry 1 is sent twice and fails after about 10 s; a step with retry 0 fails after about 5 s.
     */
    private final long TIME_CFG_DEFAULT = 5000;//ms

    private MeshProvisioningApiCallback mMeshProvisioningApiCallback;

    private IoTBleScanHandler scanMeshNodeCallback;

    /**
     * Stored by onProvisioningCompleted; mNodeAddress is the target of vendor messages,
     * confirm-secure and node resets.
     */
    private String mNodeUuid;
    private int mNodeAddress;
    /**
     * Set from the last composition status; completeConfig, startModelConfig and
     * setupSubcriptionAddress all iterate it, so a composition status must have arrived first.
     */
    private MeshProvisionElement[] mMeshProvisionElements;
    private int mNodeVersion;
    private byte[] mNodeDevKey;

    /**
     * Vendor model found by startModelConfig; it selects the branch taken in configOther,
     * confirmSecure and the confirm-secure timeout.
     */
    private int mVendorModelId;

    /**
     * Device type passed to startSetupSettingNode. Types 0x02, 0x03 and 0x04 get a second app key
     * at that index, and configOther branches on it.
     */
    private int mDeviceType;
    /**
     * Extra group subscribed per model only when it is at least 0xC15C.
     */
    private int mGroupAddr;
    /**
     * Hub address sent to vendor models. For the listed Telink types, 0 skips the hub step and
     * goes straight to confirm-secure.
     */
    private int mHubAddresse;
    /**
     * Second app key index: 0 when only key 0 is bound, otherwise equal to mDeviceType. Vendor
     * models are bound with it, and the hub and confirm-secure messages are sent with it.
     */
    private int mAppKeyIdxSecond = 0;

    /**
     * When true, a successful hub-address reply leads to confirm-secure; when false it completes
     * at once.
     */
    private boolean confirmSecureRequire;
    /**
     * This and meshKeyInfo choose the confirm-secure key source; only the six-argument
     * provisionNode assigns them.
     */
    private boolean isRogoProduct = false;
    private MeshKeyInfo meshKeyInfo = null;

    /**
     * All timeouts and delayed reconnects are posted here, so removeCallbacks can cancel them.
     */
    private IoTRunnableHandler handler;
    /**
     * The one timeout shared by all configuration steps: processMeshConfig reposts it, and
     * completion and failure paths cancel it.
     */
    private Runnable runnableCfg;
    private Runnable runnableWaitingConfirm;
    /**
     * Step awaiting a status; runnableCfg retries it, and the TTL and transmit callbacks read
     * their target values from it.
     */
    private IMeshCfg mCurrentMeshCfg;

    /**
     * True from onProvisioningCompleted until the node is confirmed by scan or timeout; scan
     * results are ignored at other times.
     */
    private boolean mWaitingConfirmNode = false;

    private String mGatewayId;

    /**
     * Carries all provisioning and configuration commands; its callbacks drive the step chain in
     * this class.
     */
    private MeshNwkApiHandler meshNwkApiHandler;

    public void setMeshProvisioningCallback(MeshProvisioningApiCallback meshProvisioningApiCallback) {
        this.mMeshProvisioningApiCallback = meshProvisioningApiCallback;
    }


    /**
     * Leaves the progress callback unset, so setMeshProvisioningCallback must be called before any
     * provisioning step.
     */
    public MeshDirectProvisioningHandler(String gatewayId, MeshNwkStatusCallback meshNwkStatusCallback, MeshProxyConnectionHandler meshProxyConnection) {
        this(gatewayId, meshNwkStatusCallback, meshProxyConnection, null);
    }


    public MeshDirectProvisioningHandler(String gatewayId, MeshNwkStatusCallback meshNwkStatusCallback, MeshProxyConnectionHandler meshProxyConnection, MeshProvisioningApiCallback meshProvisioningApiCallback) {
        this.mGatewayId = gatewayId;
        meshNwkApiHandler = SigMeshFactory.facMeshNetworkApi(meshNwkStatusCallback, meshProxyConnection, false);
        this.mMeshProvisioningApiCallback = meshProvisioningApiCallback;
        // Routes configuration status and vendor replies into the step chain defined below.
        meshNwkApiHandler.setMeshNwkApiCallback(meshNwkApiCallback);
        meshNwkApiHandler.setMeshNwkVendorCallback(meshNwkVendorCallback);

        handler = IoTPlatform.facRunnableHandler();

        // Timeout for the current step. For example, a MeshCfgTtl built with addRetry(1) times out
        // once, its retry drops to 0 and it is resent. The next timeout reaches the error switch,
        // reports Error_Try_BaseConfig_Failure and resets the node.
        runnableCfg = () -> {
            ILogR.D(TAG, "runableCfg ", mCurrentMeshCfg.getClass().getSimpleName());
            // Resending through processMeshConfig reposts this runnable, so each retry gets a full
            // TIME_CFG_DEFAULT wait.
            if (mCurrentMeshCfg.getRetry() > 0) {
                mCurrentMeshCfg.decreaseRetry();
                processMeshConfig(mCurrentMeshCfg);
            } else {
                ILogR.D(TAG, "runableCfg ", mCurrentMeshCfg.getClass().getSimpleName());
                // Picks the failure to report; a type with no case here, such as CfgUnsubcribe,
                // reports nothing but still reaches the reset below.
                switch (mCurrentMeshCfg.getType()) {
                    case CfgSetHubAddr:
                        this.mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_SetHub_Address);
                        break;
                    case CfgNwkTransmittion:
                    case CfgNwkTTl:
                    case CfgAppKeyToNode:
                        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Try_BaseConfig_Failure);
                        break;
                    // A non-null subcribeGroupStatus means the step came from
                    // setupSubcriptionAddress, so that caller gets the failure instead of the
                    // provisioning callback.
                    case CfgAppKeyToModel:
                    case CfgSubcribe:
                        if (subcribeGroupStatus != null) {
                            subcribeGroupStatus.onStatus(false);
                        } else {
                            mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Node_Config_Failure);
                        }
                        break;
                    case CfgCfmSercure:
                        // For device type 0x02 or a Telink vendor model, a missing confirm-secure
                        // reply is accepted; the return skips the node reset so the node keeps its
                        // configuration.
                        if (mDeviceType == 0x02 || mVendorModelId == RogoMeshId.VENDOR_TELINK_MODEL_ID || mVendorModelId == RogoMeshId.VENDOR_TELINK_MODEL_ID_2) {
                            completeConfig();
                            return;
                        } else {
                            this.mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_NoConfirmSecureResponse);
                        }
                        break;
                }

                // Reached by every exhausted step except an accepted confirm-secure timeout; the
                // reset always targets mNodeAddress.
                meshNwkApiHandler.resetNode(mNodeAddress);
            }
        };

        // Used only in the confirmation phase, to see the just-provisioned node advertise as
        // provisioned.
        scanMeshNodeCallback = IoTPlatform.facBleScanHandler();
        scanMeshNodeCallback.addCallback(new IoTBleScanCallback() {
            @Override
            public void onBleDeviceFound(String bleMacAddress, String bleName, int rssi, List<UUID> uuids, Map<String, byte[]> serviceDatas, Map<Integer, byte[]> manufacturerDatas) {

            }

            @Override
            public void onBleDeviceFound(String bleMacAddress, String bleName, int rssi, byte[] advertisementData) {
                if (mWaitingConfirmNode) {

                    IoTBleDevice.IoTBleType type = BrandProductBleFilter.getNodeType(advertisementData);

                    // Only the node at the proxy MAC counts; other provisioned nodes in range are
                    // ignored.
                    if (type == IoTBleDevice.IoTBleType.ProvisionnedNode && bleMacAddress.equals(meshNwkApiHandler.getMacProxy())) {
                        ILogR.D(TAG, "Confirm provisionned node by scanning");
                        // Cancelling the fallback and clearing the flag first keeps the fallback
                        // from scheduling a second reconnect.
                        handler.removeCallbacks(runnableWaitingConfirm);
                        mWaitingConfirmNode = false;
                        scanMeshNodeCallback.stop();
                        // Reconnects 2 s after the scan stops, the same delay the fallback uses.
                        handler.postDelayed(() -> {
                            meshNwkApiHandler.reconnect(2);
                        }, 2000);
                    }
                }
            }

            @Override
            public void onError(int error, String errorMessage) {

            }

            @Override
            public void onScanStop() {

            }
        });


        // Fallback armed by waitingConfirmProvisionnedNode. It takes the same exit as a successful
        // scan match, so the flow goes on even if the node's advertisement is never seen.
        runnableWaitingConfirm = () -> {
            ILogR.D(TAG, "Confirm provisionned node by timeout in 15 seconds");
            mWaitingConfirmNode = false;
            scanMeshNodeCallback.stop();
            handler.postDelayed(() -> {
                meshNwkApiHandler.reconnect(2);
            }, 2000);
        };

        // Maps provisioning events to statuses; the completion handler opens the confirmation
        // phase.
        meshNwkApiHandler.setMeshProvisionCallback(new MeshProvisionCallback() {
            @Override
            public void onProvisioningStateCapabilities() {
                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.IdentifiedNode);
            }

            @Override
            public void onProvisioningFailure() {
                ILogR.D(TAG, "onProvisioningFailed");
                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Provisionning);
            }

            @Override
            public void onProvisioningCompleted(String deviceUuid, int elementAddr, int verison, byte[] devKey) {
                // Stored before any status goes out, so a caller reacting to the status already
                // sees these values.
                mNodeUuid = deviceUuid;
                mNodeAddress = elementAddr;
                mNodeVersion = verison;
                mNodeDevKey = devKey;

                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.FirstProvisioningCompleted);
                // Drops the provisioning link; the node is reached again through the reconnect
                // that follows confirmation.
                meshNwkApiHandler.disconnect();
                mWaitingConfirmNode = true;
                // The 3 s wait runs on its own thread so this callback returns at once.
                new Thread(()-> {
                    try {
                        Thread.sleep(3000);
                        ILogR.D(TAG, "starting confirm provisionning");
                        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.ConfirmingProvisionning);
                        // The fallback is armed before scanning starts, so it is already in place
                        // to be cancelled when the first matching result arrives.
                        waitingConfirmProvisionnedNode();
                        scanMeshNodeCallback.scan();
                    }catch (Exception e){

                    }

                }).start();


            }
        });

    }

    public String getGatewayId() {
        return mGatewayId;
    }

    /**
     * Returns the UUID the network handler derives from the advertisement data.
     */
    public UUID identifyNode(byte[] advertisementDatas) {
        return meshNwkApiHandler.identifyNode(advertisementDatas);
    }

    /**
     * Stores the group, hub and confirm-secure inputs for the later configuration chain, reports
     * Provisioning and starts provisioning at the given address.
     */
    public void provisionNode(int assignNwkAddr, int groupAddr, int hubAddrBinding, boolean confirmSecureRequire) {
        mGroupAddr = groupAddr;
        mHubAddresse = hubAddrBinding;
        this.confirmSecureRequire = confirmSecureRequire;
        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Provisioning);
        meshNwkApiHandler.provision(assignNwkAddr, 500);
    }

    /**
     * Same as the four-argument form, and also sets the key inputs that confirmSecure reads.
     */
    public void provisionNode(int assignNwkAddr, int groupAddr, int hubAddrBinding, boolean confirmSecureRequire, boolean isRogoProduct, MeshKeyInfo meshKeyInfo) {
        mGroupAddr = groupAddr;
        mHubAddresse = hubAddrBinding;
        this.confirmSecureRequire = confirmSecureRequire;
        this.isRogoProduct = isRogoProduct;
        this.meshKeyInfo = meshKeyInfo;
        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Provisioning);
        meshNwkApiHandler.provision(assignNwkAddr, 500);
    }


    /**
     * mNodeAddress must already be set by onProvisioningCompleted. This call arms no timeout; the
     * composition status reply starts the configuration chain.
     */
    public void startSetupSettingNode(int deviceType) {
        mDeviceType = deviceType;
        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.GettingDeviceInfo);
        meshNwkApiHandler.getComposition(mNodeAddress);
    }


    /**
     * Handles replies to hub-address and confirm-secure messages. Byte 0 is matched to an opcode,
     * byte 1 compared with 0x11, byte 2 with 0x02, and byte 3 read as a success flag. For example,
     * {SET_HUB_ADDRESS_B, 0x11, 0x02} with confirmSecureRequire true leads to confirmSecure.
     */
    private MeshNwkVendorCallback meshNwkVendorCallback = new MeshNwkVendorCallback() {
        @Override
        public void onVendorMsg(int nwkAddr, byte[] payload) {
            ILogR.D(TAG, nwkAddr, "onVendorMsg", ByteUtil.bytesToHex(payload));
            // Short payloads are ignored, so the step's timeout stays armed and later retries or
            // fails.
            if (payload == null || payload.length < 3) {
                return;
            }
            // Only messages with 0x11 at byte 1 and 0x02 at byte 2 are examined further; every
            // other vendor message completes the configuration.
            if (payload[1] == 0x11) {
                if (payload[2] != 0x02) {
                    completeConfig();
                } else {
                    if (payload[0] == RogoMeshId.TELINK_OPCODE_V2_SET_HUB_ADDRESS_B) {
                        if (confirmSecureRequire) {
                            confirmSecure();
                        } else {
                            completeConfig();
                        }
                    } else if (payload[0] == RogoMeshId.TELINK_OPCODE_CONFIRM_SECURE_SETUP_B && payload.length > 3) {
                        // Read unsigned, so any nonzero byte counts as success; 0x80 gives 128,
                        // for example. A 3-byte confirm reply or an unmatched opcode does nothing
                        // and leaves the timeout armed.
                        int valueSuccess = ByteUtil.getUByte(payload[3]);
                        if (valueSuccess > 0) {
                            completeConfig();
                        } else {
                            //Confirm Secure Failed
                            handler.removeCallbacks(runnableCfg);
                            // Unlike the timeout path, this failure does not reset the node.
                            mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_ConfirmSecureFailure);
                        }
                    }
                }
            } else {
                completeConfig();
            }
        }

        @Override
        public void onUnknownPdu(int element, byte[] msg) {

        }
    };

    /**
     * Status callbacks chaining the base steps: composition, TTL read, optional TTL set, network
     * transmit, app key 0, optional second key, model queue, then configOther.
     */
    private MeshNwkApiCallback meshNwkApiCallback = new MeshNwkApiCallback() {
        @Override
        public void onCompositionStatus(int nwkAddr, int companyId, int productId, int version, boolean supportFriend, boolean supportLowPower, boolean supportProxy, boolean supportRelay) {
            mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.ConfigBaseMeshSetting);
            mMeshProvisioningApiCallback.onDeviceFwVersion(version);
            // These elements are what completeConfig and the model queue iterate later.
            mMeshProvisionElements = meshNwkApiHandler.getProvisionElements();
            mNodeVersion = version;

            // The first step reads the default TTL; 6 is the value written if the node reports
            // more than 10.
            processMeshConfig(new MeshCfgTtl()
                    .addTtl(6)
                    .addNwkAddr(nwkAddr)
                    .addRetry(1));
        }

        @Override
        public void onIvSeqUpdate(int iv, int seq) {

        }

        @Override
        public void onOnOffStatus(int element, boolean onOff) {

        }

        @Override
        public void onNwkTransmitCfgStatus(int nwkAddr, int config, int interval) {
            ILogR.D(TAG, "onNwkTransmitCfgStatus", nwkAddr, config, interval);
            // Acted on only while a transmit step is current; otherwise the status is ignored.
            if (mCurrentMeshCfg instanceof MeshCfgNwkTransmittion) {
                MeshCfgNwkTransmittion nwkTransmittionCfg = (MeshCfgNwkTransmittion) mCurrentMeshCfg;
                // Example: the step asks for count 2 and interval step 1. A reply of (2, 1) moves
                // on to binding key 0. Any other reply resends the set without reposting the
                // timeout, so the original timeout still bounds the step.
                if (config == nwkTransmittionCfg.getTransmitCount() && interval == nwkTransmittionCfg.getIntervalStep()) {
                    // Cleared here and assigned again once key 0 is bound.
                    mAppKeyIdxSecond = 0;
                    processMeshConfig(new MeshCfgAppKeyToNode()
                            .addNwkAddr(nwkAddr)
                            .addAppKeyIndex(0)
                            .addRetry(1));
                } else {
                    meshNwkApiHandler.setNodeTransmit(nwkAddr, nwkTransmittionCfg.getTransmitCount(), nwkTransmittionCfg.getIntervalStep());
                }
            }
        }

        @Override
        public void onDefaultTtlCfgStatus(int nwkAddr, int ttl) {
            ILogR.D(TAG, "onDefaultTtlCfgStatus", nwkAddr, ttl);

            // Example: a reply of 127 writes 6 from the current MeshCfgTtl, and a later status of
            // 6 takes the else branch. A reply of 5 keeps 5 and moves on. The cast assumes the
            // current step is the TTL step.
            if (ttl > 10) {
                MeshCfgTtl ttlCfg = (MeshCfgTtl) mCurrentMeshCfg;
                meshNwkApiHandler.setNodeTtl(nwkAddr, ttlCfg.getTtl());
            } else {
                // Next step is network transmit with count 2 and interval step 1.
                processMeshConfig(new MeshCfgNwkTransmittion()
                        .addTransmitCount(2)
                        .addIntervalStep(1)
                        .addNwkAddr(nwkAddr)
                        .addAppKeyIndex(0)
                        .addRetry(1));
            }
        }

        @Override
        public void onAppKeyToNodeCfgStatus(int nwkAddr, int nwkIdx, int appIdx, boolean success) {
            ILogR.D(TAG, "onAppKeyToNodeCfgStatus", nwkAddr, nwkIdx, appIdx, success);

            if (success) {
                // Once key 0 is bound, device types 0x02 to 0x04 bind a second key whose index is
                // the type; type 3, for example, binds index 3, and vendor models later use index
                // 3.
                if (appIdx == 0) {
                    switch (mDeviceType) {
                        case 0x02:
                        case 0x03:
                        case 0x04:
                            mAppKeyIdxSecond = mDeviceType;
                            // No addRetry here, so this step keeps MeshCfgAppKeyToNode's default
                            // retry count.
                            processMeshConfig(new MeshCfgAppKeyToNode()
                                    .addNwkAddr(nwkAddr)
                                    .addAppKeyIndex(mAppKeyIdxSecond));
                            break;
                        default:
                            mAppKeyIdxSecond = 0;
                            startModelConfig(nwkAddr);
                            break;
                    }
                } else if (appIdx == mAppKeyIdxSecond) {
                    startModelConfig(nwkAddr);
                } else {
                    // Any other index, such as a reply for 4 while the second key is 3, counts as
                    // a mismatch: the timeout is cancelled, the node reset and a failure reported.
                    ILogR.E(TAG, "wrong config appkey to node with devicetype", mDeviceType, "at appIdx", appIdx);
                    handler.removeCallbacks(runnableCfg);
                    meshNwkApiHandler.resetNode(nwkAddr);
                    mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Try_BaseConfig_Failure);
                }
            } else {
                ILogR.E(TAG, "config appkey to node with devicetype", mDeviceType, "at appIdx", appIdx, "failure");
                meshNwkApiHandler.resetNode(nwkAddr);
                handler.removeCallbacks(runnableCfg);
                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Try_BaseConfig_Failure);
            }
        }

        @Override
        public void onAppKeyToModelCfgStatus(int nwkAddr, int element, int model, int appIndex, boolean success) {
            ILogR.D(TAG, "onAppKeyToModelCfgStatus", nwkAddr, element, model, appIndex, success);

            // Each success pops the next queued step whatever its type, so bindings and
            // subscriptions run one at a time in insertion order.
            if (success) {
                if (modelCfgs.size() > 0) {
                    processMeshConfig(modelCfgs.removeFirst());
                } else {
                    // The queue is empty, so the vendor stage starts.
                    configOther();
                }
            } else {
                ILogR.E(TAG, "config appkey to model with devicetype", mDeviceType, "at appIdx", appIndex, "failure");
                meshNwkApiHandler.resetNode(nwkAddr);
                handler.removeCallbacks(runnableCfg);
                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Try_BaseConfig_Failure);

            }
        }

        @Override
        public void onSubcribeCfgStatus(int nwkAddr, int element, int model, int subcriptionAddress, boolean success, int statusCode) {
            ILogR.D(TAG, "onSubcribeCfgStatus", nwkAddr, element, model, subcriptionAddress, success);

            if (success) {
                if (modelCfgs.size() > 0) {
                    processMeshConfig(modelCfgs.removeFirst());
                } else {
                    // The queue came from setupSubcriptionAddress. No further step follows, so the
                    // timeout is cancelled here and the caller gets success.
                    if(subcribeGroupStatus != null){
                        handler.removeCallbacks(runnableCfg);
                        subcribeGroupStatus.onStatus(true);
                    }else {
                        configOther();
                    }
                }
            } else {
                ILogR.E(TAG, "config subscription to model with model", model, "at subcriptionAddress", subcriptionAddress, "failure");
                meshNwkApiHandler.resetNode(nwkAddr);
                handler.removeCallbacks(runnableCfg);
                mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_Try_BaseConfig_Failure);

            }
        }

        @Override
        public void onSubcribeListStatus(int nwkAddr, int element, int model, List<Integer> subcriptionAddresses) {

        }

        @Override
        public void onReseted(int nwkAddr) {

        }
    };

    /**
     * Final step; cancelling the timeout first keeps it from resetting a node that is now
     * configured.
     */
    private void completeConfig() {
        handler.removeCallbacks(runnableCfg);

        // Element addresses are reported in the order of the composition elements.
        int[] elementIds = new int[mMeshProvisionElements.length];
        int count = 0;
        for (MeshProvisionElement provisionElement : mMeshProvisionElements) {
            elementIds[count] = provisionElement.getElement();
            count++;
        }
        mMeshProvisioningApiCallback.onProvisionDeviceCompleted(mNodeUuid, elementIds, mNodeDevKey, mNodeVersion, meshNwkApiHandler.getSeqNumber());
    }

    /**
     * Closes the network handler and stops any scan still running from the confirmation phase.
     */
    public void close() {
        meshNwkApiHandler.close();
        scanMeshNodeCallback.stop();
    }

    /**
     * FIFO of pending bind and subscribe steps, filled by startModelConfig or
     * setupSubcriptionAddress; each successful status removes the head.
     */
    private LinkedList<IMeshCfg> modelCfgs = new LinkedList<>();
    /**
     * Set only by setupSubcriptionAddress and cleared by startModelConfig; the subscribe status
     * and timeout paths report to it when non-null.
     */
    SuccessStatus subcribeGroupStatus;


    /**
     * Vendor stage, chosen by vendor model and then device type. A Telink model with type 0x13
     * sets the hub address, or goes straight to confirm-secure when the hub is 0; other Telink
     * types go to confirm-secure. A Nordic model with type 0x03 sets the hub address, and other
     * Nordic types complete. ESP completes only for type 0x10.
     */
    private void configOther() {

        ILogR.D(TAG, "configOther:mVendorModelId", mVendorModelId);
        switch (mVendorModelId) {
            case RogoMeshId.ESP_VENDOR_MODEL:
                switch (mDeviceType) {
                    case 0x10:

                        completeConfig();
                        break;
                }
                break;
            case RogoMeshId.VENDOR_TELINK_MODEL_ID://Telink
            case RogoMeshId.VENDOR_TELINK_MODEL_ID_2://Telink
                switch (mDeviceType) {
                    case 0x03:
                    case 0x1F:
                    case 0x25:
                    case 0x13:
                    case 0x20:
                    case 0x21:
                    case 0x15:
                        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.ConfigHubAddress);
                        ILogR.D(TAG, "ConfigHubAddress Telink", "mAppKeyIdxVendor", mAppKeyIdxSecond, mHubAddresse);

                        if (mHubAddresse == 0) {
                            confirmSecure();
                        } else {
                            // Retry 0 means one send; with no reply, the timeout reports
                            // Error_SetHub_Address 5 s later and resets the node. The hub bytes go
                            // in B1, B0 order here, the reverse of the Nordic branch.
                            processMeshConfig(new MeshCfgSetHubAddr()
                                    .addCompanyId(RogoMeshId.VENDOR_TELINK_COMPANY_ID)
                                    .addOpcode(RogoMeshId.TELINK_OPCODE_V2_SET_HUB_ADDRESS_I)
                                    .addPayload(new byte[]{ByteUtil.getUShortB1(mHubAddresse), ByteUtil.getUShortB0(mHubAddresse)})
                                    .addNwkAddr(mNodeAddress)
                                    .addAppKeyIndex(mAppKeyIdxSecond)
                                    .addModelId(mVendorModelId)
                                    .addRetry(0));
                        }
                        break;

                    default:
                        confirmSecure();
                        break;
                }
                break;
            case RogoMeshId.VENDOR_NORDIC_MODEL_ID://Nordic
                switch (mDeviceType) {
                    case 0x03:
                        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.ConfigHubAddress);
                        ILogR.D(TAG, "ConfigHubAddress Nordic", "mAppKeyIdxSecond", mAppKeyIdxSecond);
                        // Same hub step for Nordic, with the two hub bytes in B0, B1 order.
                        processMeshConfig(new MeshCfgSetHubAddr()
                                .addCompanyId(RogoMeshId.VENDOR_NORDIC_COMPANY_ID)
                                .addOpcode(RogoMeshId.OPCODE_V1_SET_HUB_ADDRESS)
                                .addPayload(new byte[]{ByteUtil.getUShortB0(mHubAddresse), ByteUtil.getUShortB1(mHubAddresse)})
                                .addNwkAddr(mNodeAddress)
                                .addAppKeyIndex(mAppKeyIdxSecond)
                                .addModelId(mVendorModelId)
                                .addRetry(0));
                        break;

                    default:
                        completeConfig();
                        break;
                }

                break;
        }
    }

    /**
     * Subscribes every OnOff, CTL and HSL model of the last composed node to groupAddress, sending
     * to serverAddress. successStatus gets true after the last subscription and false on a failed
     * or timed-out one.
     */
    public void setupSubcriptionAddress(int serverAddress, int groupAddress, SuccessStatus successStatus){
        modelCfgs.clear();
        for (MeshProvisionElement provisionElement : mMeshProvisionElements) {
            int elementAddress = provisionElement.getElement();
            for (int meshModelId : provisionElement.getModelIds()) {
                switch (meshModelId) {
                    case MeshModelId.GENERIC_ON_OFF_SERVER://Generic OnOff Server
                    case MeshModelId.LIGHT_CTL://Light CTL Server
                    case MeshModelId.LIGHT_HSL://Light HSL Server
                        modelCfgs.add(new MeshCfgSubcribe()
                                .addSubcribeAddress(groupAddress)
                                .addNwkAddr(serverAddress)
                                .addElement(elementAddress)
                                .addModelId(meshModelId)
                                .addRetry(1));
                        break;
                    default:
                        ILogR.D(TAG, "startModelConfig:modelId not support", meshModelId);
                        break;
                }
            }
        }

        if (modelCfgs.size() > 0) {
            this.subcribeGroupStatus = successStatus;
            ILogR.D(TAG, "startModelConfig");
            processMeshConfig(modelCfgs.removeFirst());
        } else {
            // With no supported model, false is reported at once, and no step or timeout is
            // started.
            successStatus.onStatus(false);
        }
    }


    /**
     * Builds the model queue. Example: one element with OnOff, second key 3 and group 0xC200 gives
     * four steps: bind key 0, bind key 3, subscribe 0xC000, subscribe 0xC200. Each vendor model
     * gets a single binding at mAppKeyIdxSecond.
     */
    private void startModelConfig(int nwkAddr) {
        mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.StartVendorConfig);
        // Clearing this sends later subscribe results down the provisioning path rather than to a
        // setupSubcriptionAddress caller.
        subcribeGroupStatus = null;
        modelCfgs.clear();
        for (MeshProvisionElement provisionElement : mMeshProvisionElements) {
            int elementAddress = provisionElement.getElement();
            for (int meshModelId : provisionElement.getModelIds()) {
                switch (meshModelId) {
                    case MeshModelId.GENERIC_ON_OFF_SERVER://Generic OnOff Server
                    case MeshModelId.LIGHT_CTL://Light CTL Server
                    case MeshModelId.LIGHT_HSL://Light HSL Server
                        modelCfgs.add(new MeshCfgAppKeyToModel()
                                .addNwkAddr(nwkAddr)
                                .addElement(elementAddress)
                                .addAppKeyIndex(0)
                                .addModelId(meshModelId)
                                .addRetry(1));

                        if (mAppKeyIdxSecond > 0) {
                            modelCfgs.add(new MeshCfgAppKeyToModel()
                                    .addNwkAddr(nwkAddr)
                                    .addElement(elementAddress)
                                    .addAppKeyIndex(mAppKeyIdxSecond)
                                    .addModelId(meshModelId)
                                    .addRetry(1));
                        }

                        modelCfgs.add(new MeshCfgSubcribe()
                                .addSubcribeAddress(0xC000)
                                .addNwkAddr(nwkAddr)
                                .addElement(elementAddress)
                                .addModelId(meshModelId)
                                .addRetry(1));

                        // Numeric threshold: a group of 0xC15B or less, including 0, gets no extra
                        // subscription.
                        if (mGroupAddr >= 0xC15C) {
                            modelCfgs.add(new MeshCfgSubcribe()
                                    .addSubcribeAddress(mGroupAddr)
                                    .addNwkAddr(nwkAddr)
                                    .addElement(elementAddress)
                                    .addModelId(meshModelId)
                                    .addRetry(1));
                        }
                        break;

                    case RogoMeshId.ESP_VENDOR_MODEL:
                    case RogoMeshId.VENDOR_TELINK_MODEL_ID://Telink
                    case RogoMeshId.VENDOR_TELINK_MODEL_ID_2://Telink
                    case RogoMeshId.VENDOR_NORDIC_MODEL_ID://Nordic
                        // When several vendor models are present, the last one iterated decides
                        // the vendor stage.
                        mVendorModelId = meshModelId;
                        modelCfgs.add(new MeshCfgAppKeyToModel()
                                .addNwkAddr(nwkAddr)
                                .addElement(elementAddress)
                                .addAppKeyIndex(mAppKeyIdxSecond)
                                .addModelId(meshModelId)
                                .addRetry(1));
                        break;
                    default:
                        ILogR.D(TAG, "startModelConfig:modelId not support", meshModelId);
                        break;
                }
            }
        }

        if (modelCfgs.size() > 0) {
            processMeshConfig(modelCfgs.removeFirst());
        } else {
            // Nothing is sent and no timeout is armed in this case.
            ILogR.D(TAG, "startModelConfig: but modelCfgs size == 0");
        }
    }


    /**
     * Sends confirm-secure only for Telink vendor models; any other model gets
     * Error_ConfirmSecureFailure without a node reset.
     */
    protected void confirmSecure() {
        if (mVendorModelId == RogoMeshId.VENDOR_TELINK_MODEL_ID_2 || mVendorModelId == RogoMeshId.VENDOR_TELINK_MODEL_ID)//Telink
        {
            mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.ConfirmSercure);
            byte[] payloadConfirmSercure;
            // The address-only key is used only for non-Rogo products that have no key info or at
            // least one network key. Otherwise the first network key, parsed as a UUID string, is
            // mixed with the node address.
            if (!isRogoProduct && (meshKeyInfo == null || meshKeyInfo.getNetworkKeys().length > 0)) {
                payloadConfirmSercure = MeshRogoUtils.generalSecureKey(mNodeAddress);
            } else {
                // The first network key string is parsed as a UUID and its bytes are mixed with
                // the node address.
                payloadConfirmSercure = MeshRogoUtils.generateRogoSecureKey(ByteUtil.asBytes(UUID.fromString(meshKeyInfo.getNetworkKeys()[0])), mNodeAddress);
            }
            ILogR.D(TAG, "confirmSecure", mNodeAddress, ByteUtil.bytesToHex(payloadConfirmSercure));
            // Retry 0 gives one attempt; a missing reply is handled by the CfgCfmSercure branch of
            // runnableCfg.
            processMeshConfig(new MeshCfgCfmSecure()
                    .addCompanyId(RogoMeshId.VENDOR_TELINK_COMPANY_ID)
                    .addOpcode(RogoMeshId.TELINK_OPCODE_CONFIRM_SERCUE_SETUP_I)
                    .addPayload(payloadConfirmSercure)
                    .addNwkAddr(mNodeAddress)
                    .addAppKeyIndex(mAppKeyIdxSecond)
                    .addModelId(mVendorModelId)
                    .addDelay(250)
                    .addRetry(0));
        } else {
            mMeshProvisioningApiCallback.onProvisionStatus(MeshProvisionningStatus.Error_ConfirmSecureFailure);
        }
    }

    /**
     * Order matters: remember the step, cancel any pending timeout so it cannot act on the new
     * step, send, then arm a fresh TIME_CFG_DEFAULT timeout.
     */
    protected void processMeshConfig(IMeshCfg meshCfg) {
        ILogR.D(TAG, "processMeshConfig", meshCfg.getType());
        this.mCurrentMeshCfg = meshCfg;
        handler.removeCallbacks(runnableCfg);
        configNode(meshCfg, null);
        handler.postDelayed(runnableCfg, TIME_CFG_DEFAULT);
    }


    /**
     * Also callable from outside, where no timeout is armed. A non-null devKey is installed for
     * the node before the message is sent.
     */
    public void configNode(IMeshCfg meshCfg, byte[] devKey) {
        if (devKey != null) {
            meshNwkApiHandler.updateNodeKey(meshCfg.getNwkAddr(), devKey);
        }

        ILogR.D(TAG, "configNode: ", meshCfg.getNwkAddr(), meshCfg.getClass().getSimpleName(), meshCfg.getType());
        // An address of 0 or less is only logged and nothing is sent.
        if (meshCfg.getNwkAddr() > 0) {
            switch (meshCfg.getType()) {
                case CfgSetHubAddr:
                case CfgCfmSercure:
                    MeshCfgVendor meshCfgVendor = (MeshCfgVendor) meshCfg;
                    meshNwkApiHandler.sendVendorMessage(meshCfg.getNwkAddr(), meshCfg.getAppKeyIndex(), false, meshCfg.getModelId(), meshCfgVendor.getCompanyId(), meshCfgVendor.getOpcode(), meshCfgVendor.getPayload(), meshCfgVendor.getDelay());
                    break;
                case CfgNwkTransmittion:
                    MeshCfgNwkTransmittion cfgTransmit = (MeshCfgNwkTransmittion) meshCfg;
                    meshNwkApiHandler.setNodeTransmit(meshCfg.getNwkAddr(), cfgTransmit.getTransmitCount(), cfgTransmit.getIntervalStep());
                    break;
                // The TTL step only reads the value; onDefaultTtlCfgStatus decides whether to
                // write it.
                case CfgNwkTTl:
                    meshNwkApiHandler.getNodeTtl(meshCfg.getNwkAddr());
                    break;
                case CfgAppKeyToNode:
                    meshNwkApiHandler.bindAppKeyToNode(meshCfg.getNwkAddr(), meshCfg.getAppKeyIndex());
                    break;
                case CfgAppKeyToModel:
                    meshNwkApiHandler.bindAppKeyToModel(meshCfg.getNwkAddr(), meshCfg.getElement(), meshCfg.getModelId(), meshCfg.getAppKeyIndex());
                    break;
                case CfgSubcribe:
                    meshNwkApiHandler.setSubcribe(meshCfg.getNwkAddr(), meshCfg.getElement(), meshCfg.getModelId(), ((MeshCfgSubcribe) meshCfg).getAddress(), meshCfg.getDelay());
                    break;
                case CfgUnsubcribe:
                    meshNwkApiHandler.setUnsubcribe(meshCfg.getNwkAddr(), meshCfg.getElement(), meshCfg.getModelId(), ((MeshCfgUnSubcribe) meshCfg).getAddress(), meshCfg.getDelay());
                    break;
            }
        } else {
            ILogR.D(TAG, "nwkAddr", meshCfg.getNwkAddr(), "is not valid");
        }
    }

    public void loadNetwork(MeshKeyInfo meshKeyInfo) {
        meshNwkApiHandler.loadNetwork(meshKeyInfo);
    }

    /**
     * Resets the node at the address stored when provisioning completed.
     */
    public void resetNode() {
        meshNwkApiHandler.resetNode(mNodeAddress);
    }

    public void reconnect() {
        meshNwkApiHandler.reconnect(0);
    }

    /**
     * Delegates the BLE connection to the network handler with the given retry count.
     */
    public void connect(IoTBleDevice bleDevice, int retryCount) {
        meshNwkApiHandler.connect(bleDevice, retryCount);
    }

}
