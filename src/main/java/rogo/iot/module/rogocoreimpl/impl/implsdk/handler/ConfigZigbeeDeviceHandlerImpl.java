/*
 * Drives Zigbee setup through a gateway: it pings the gateway's Zigbee network, opens a pairing
 * window, turns the gateway's replies into callbacks, and registers a paired device as a
 * sub-device of that gateway. Each asynchronous operation keeps its ack callback in a field and
 * unregisters the previous one from the service before sending, so this class tracks at most one
 * gateway check and one pairing session at a time. Pairing results go from the service's ack
 * callback to the stored PairZigbeeDeviceCallback, which is cleared after the first device reply
 * or a timeout. quickPairZigbeeAndSyncDeviceToCloud chains that result into syncDeviceToCloud, and
 * stopPairZigbeeDevice relies on the ack id captured from the latest pairing status.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.IReplyAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyDeviceAvailableAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairUnknownZigbeeDeviceAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairZigbeeRfDeviceAck;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.app.utils.RogoDeviceUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.implsdk.helper.CheckGatewayAvailableAckCallback;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;

public class ConfigZigbeeDeviceHandlerImpl implements ConfigZigbeeDeviceHandler {
    private final String TAG__ = "ConfigZigbeeHandlerImpl";
    RogoSmartAppService service;
    /**
     * Ack id from the most recent pairing status. stopPairZigbeeDevice sends it to the gateway to
     * name the session to stop, and it stays 0 until a status arrives.
     */
    int mTid;
    /**
     * Listener of the current pairing session. It is set by startPairZigbeeDevice and nulled after
     * a device reply, a timeout or stopPairZigbeeDevice, after which later replies of that session
     * are dropped.
     */
    PairZigbeeDeviceCallback mDiscoveryIoTZigbeeCallback;
    /**
     * Listener of the pending gateway check, held in a field so onResult delivers to the latest
     * caller and releases it after one delivery.
     */
    private CheckListDeviceAvailableCallback mCheckListDeviceAvailableCallback;
    /**
     * Pending gateway check, or null when none is registered with the service.
     */
    private CheckGatewayAvailableAckCallback ackCheckGatewayCallback;
    /**
     * Pending pairing ack callback, kept so it can be unregistered on a restart, on
     * stopPairZigbeeDevice or on cancelSetupDevice.
     */
    AckMsgCallback ackPairingCallback;

    public ConfigZigbeeDeviceHandlerImpl(RogoSmartAppService addNewService) {
        service = addNewService;
    }

    @Override
    public void checkZigbeeGatewayAvailable(final CheckDeviceAvailableCallback checkDeviceAvailableCallback) {
        // Waits up to 5000 ms for the network reply. Only the reply is forwarded; status updates,
        // including a timeout, are only logged, so the caller gets no call when the gateway does
        // not answer.
        service.pingZigbeeNetworkStatus(new AckMsgCallback<ReplyDeviceAvailableAck>(5000L, 0) {
            @Override
            public void onAckReplied(ReplyDeviceAvailableAck ackZigbeeNwkReply) {
                ILogR.D(TAG__, "checkNetworkAvailable", ackZigbeeNwkReply.getDevId());
                checkDeviceAvailableCallback.onDeviceAvailable(ackZigbeeNwkReply.getDevId());
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                ILogR.D(TAG__, "pingZigbeeNetworkStatus:onStatus", status, "statusCode", statusCode);
            }
        });
    }

    @Override
    public void checkGatewayAvailable(int timeOut_s, final CheckListDeviceAvailableCallback checkListDeviceAvailableCallback) {
        // The listener is stored before the request goes out, so onResult always delivers to the
        // caller of the latest check.
        mCheckListDeviceAvailableCallback = checkListDeviceAvailableCallback;

        // A repeated call unregisters the earlier pending check so its result cannot reach the new
        // listener.
        if (ackCheckGatewayCallback != null) {
            service.removeAckCallback(ackCheckGatewayCallback);
        }
        // Seconds become milliseconds: timeOut_s 10 gives 10000. The product is int arithmetic, so
        // values above 2147483 seconds overflow.
        ackCheckGatewayCallback = new CheckGatewayAvailableAckCallback(timeOut_s * 1000, 0) {
            @Override
            protected void onResult(Collection<IoTDevice> ioTDevices) {
                // Both fields are cleared before calling out, so a listener that starts a new
                // check from inside onDeviceAvailable keeps that new check.
                CheckListDeviceAvailableCallback tmp = mCheckListDeviceAvailableCallback;
                mCheckListDeviceAvailableCallback = null;
                ackCheckGatewayCallback = null;
                tmp.onDeviceAvailable(ioTDevices);
            }
        };
        service.pingZigbeeNetworkStatus(ackCheckGatewayCallback);
    }

    @Override
    public void cancelCheckZigbeeGatewayAvailable() {
        // Unregisters only on this side; no message goes to the gateway, and the stored listener
        // is no longer reached.
        if (ackCheckGatewayCallback != null) {
            service.removeAckCallback(ackCheckGatewayCallback);
            ackCheckGatewayCallback = null;
        }
    }

    @Override
    public Collection<Integer> getListIotProductSupport(String gatewayId) {
        // Returns an empty list when the gateway is not in the local store or its product code has
        // no case below.
        ArrayList<Integer> ioTProducts = new ArrayList<>();
        IoTDevice ioTDevice = (IoTDevice) RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayId);
        if (ioTDevice != null) {
            switch (ioTDevice.getProductCode()) {
                // Only this product code yields entries, and they are returned in the order
                // listed.
                case DQASUB01000101:
                    ioTProducts.add(21);
                    ioTProducts.add(31);
                    ioTProducts.add(33);
                    ioTProducts.add(3);
                    ioTProducts.add(4);
                    ioTProducts.add(19);
                    ioTProducts.add(6);
                    break;
            }
        }
        return ioTProducts;
    }

    @Override
    public void startPairZigbeeDevice(String gatewayId, int second, int deviceType, final PairZigbeeDeviceCallback pairingIoTDeviceCallback) {
        // Replaces the listener of any earlier session.
        mDiscoveryIoTZigbeeCallback = pairingIoTDeviceCallback;

        // The earlier pairing ack callback is unregistered so two sessions never report into the
        // same listener.
        if (ackPairingCallback != null) {
            service.removeAckCallback(ackPairingCallback);
        }

        // The pairing window also sets the ack timeout, computed in long: second 60 gives 60000
        // ms.
        ackPairingCallback = new AckMsgCallback<IReplyAck>(second * 1000L, 0) {
            @Override
            public void onAckReplied(IReplyAck ackReply) {
                // Replies that arrive after the session ended, when the listener is null, are
                // dropped.
                if (mDiscoveryIoTZigbeeCallback == null) return;
                if (ackReply instanceof ReplyPairZigbeeRfDeviceAck) {
                    ReplyPairZigbeeRfDeviceAck replyPairZigbeeRfDeviceAck =
                            (ReplyPairZigbeeRfDeviceAck) ackReply;
                    // The product model is read from the local store by the reply's product id. It
                    // is null when the model is not stored and is passed on as is, so a later
                    // syncDeviceToCloud fails with not found model.
                    RogoProductModel rogoProduct = RogoApp.dao()
                            .getItem(RogoProductModel.class, "modelId", replyPairZigbeeRfDeviceAck.getProductId());
                    ILogR.D(TAG__, "ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED: ", replyPairZigbeeRfDeviceAck.getProductId(),
                            replyPairZigbeeRfDeviceAck.getNwkAddr(), new JsonUtils().toJson(rogoProduct));
                    mDiscoveryIoTZigbeeCallback.onPairedDevice(new IoTPairedZigbeeDevice(replyPairZigbeeRfDeviceAck.getIeee(),
                            rogoProduct,
                            replyPairZigbeeRfDeviceAck.getNwkAddr()));
                } else if (ackReply instanceof ReplyPairUnknownZigbeeDeviceAck) {
                    ReplyPairUnknownZigbeeDeviceAck pairUnknownZigbeeDeviceAck = (ReplyPairUnknownZigbeeDeviceAck) ackReply;
                    IoTZigbeeDevice zigbeeDevice = pairUnknownZigbeeDeviceAck.getZigbeeDevice();
                    // The IEEE address is reported as a hex string, together with the device's
                    // name and manufacturer.
                    pairingIoTDeviceCallback.onPairedUnknownDevice(ByteUtil.bytesToHex(zigbeeDevice.getIeeeAddr()),
                            zigbeeDevice.getName(),
                            zigbeeDevice.getManufacturer());
                }
                // Clearing the listener here ends the session after the first reply of either
                // kind, so one start call reports at most one device.
                mDiscoveryIoTZigbeeCallback = null;
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                ILogR.D(TAG__, "startPairingMode:onStatus", status, "statusCode", statusCode);
                // Stored for stopPairZigbeeDevice.
                mTid = ackId;
                // A timeout means the window closed with no device reply. The listener hears
                // onNotDevicePaired only if no device was reported before.
                if (status == IoTAckStatus.Timeout) {
                    if (mDiscoveryIoTZigbeeCallback != null) mDiscoveryIoTZigbeeCallback.onNotDevicePaired();
                    mDiscoveryIoTZigbeeCallback = null;
                } else if (status == IoTAckStatus.RepliedStatusSuccess) {
                    // pairing status codes reported by the gateway
                    switch (statusCode) {
                        // Only codes 1 to 3 are forwarded as progress; any other success code is
                        // ignored.
                        case 1:
                        case 2:
                        case 3:
                            mDiscoveryIoTZigbeeCallback.onPairingStatus(statusCode);
                            break;
                    }
                }
            }

        };

        // 3 is the pairing mode
        if (service.startPairingMode(gatewayId, 3, second, deviceType, ackPairingCallback)) {

        }
    }

    @Override
    public void quickPairZigbeeAndSyncDeviceToCloud(String gatewayId, int second, int deviceType, String label,
                                                    String groupId, int deviceSubType, QuickSetupDeviceCallback quickSetupDeviceCallback) {
        // Chains pairing and the cloud sync of the paired device. No device, or one of an unknown
        // model, ends in onFailure.
        startPairZigbeeDevice(gatewayId, second, deviceType, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
                // Pairing codes pass through as setup progress with a fixed message.
                quickSetupDeviceCallback.onSetupProgress(status, "pairing status");
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice pairedZigbeeDevice) {
                // The label, group and sub type given to the quick setup are used only here, after
                // a device has paired.
                syncDeviceToCloud(gatewayId, pairedZigbeeDevice, label, groupId, deviceSubType, new RequestCallback<IoTDevice>() {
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
            public void onNotDevicePaired() {
                // -1 is the code this class uses for failures it raises itself.
                quickSetupDeviceCallback.onFailure(-1, "no device paired");
            }

            @Override
            public void onPairedUnknownDevice(String ieeeAddrHex, String name, String manufacturer) {
                quickSetupDeviceCallback.onFailure(-1, "unknown device model");
            }
        });
    }

    @Override
    public void stopPairZigbeeDevice(String gatewayId) {
        // Clearing the listener first keeps any reply still in flight from reaching the caller.
        mDiscoveryIoTZigbeeCallback = null;
        {
            if (ackPairingCallback != null) {
                service.removeAckCallback(ackPairingCallback);
                ackPairingCallback = null;
            }
            // Uses mTid from the last onStatus. If no status has arrived yet, it is still 0 or
            // holds the id of an earlier session.
            service.stopZigbeePairing(mTid, gatewayId);
        }

    }

    @Override
    public void syncDeviceToCloud(String gatewayId, IoTPairedZigbeeDevice pairedZigbeeDevice, String productLabel, String groupId, int productCodeSubType, final RequestCallback<IoTDevice> requestCallback) {
        ILogR.D(TAG__, "addZigbeeDevice", gatewayId);
        // The model is read again from the local store by model id. A paired device with no model,
        // or with a model that is not stored, fails with -1 before anything is sent.
        RogoProductModel rogoProductModel = pairedZigbeeDevice.getIoTProductModel() == null ? null : RogoApp.dao().
                getItem(RogoProductModel.class, "modelId", pairedZigbeeDevice.getIoTProductModel().getModelId());
        if (rogoProductModel == null) {
            requestCallback.onFailure(-1, "not found model");
            return;
        }
        // The device id is the paired device's MAC, and the root uuid is the gateway, which files
        // it as a sub-device.
        RogoDevice rogoDevice = new RogoDevice(pairedZigbeeDevice.getMac());
        rogoDevice.setRootUuid(gatewayId);
        rogoDevice.setProductId(rogoProductModel.getModelId());
        rogoDevice.setGroupId(groupId);
        rogoDevice.setLabel(productLabel);
        rogoDevice.setFeatures(rogoProductModel.getAttrs());
        rogoDevice.setLocationId(service.getAppLocationIdInternal());
        // The partner id falls back to RG when the preference is unset.
        rogoDevice.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
        rogoDevice.setProtocolCtl(rogoProductModel.getProtocol());
        // Product infos hold manufacturer, device type and sub type. For the two product codes
        // tested, the caller's productCodeSubType replaces the model's sub type.
        rogoDevice.setProductInfos(new int[]{
                rogoProductModel.getManufacturer(),
                rogoProductModel.getDevType(),
                rogoDevice.getProductCode() == IoTProductId.DQMTZB01000101 || rogoDevice.getProductCode() == IoTProductId.DQMTZB01000102
                        ? productCodeSubType : rogoProductModel.getDevSubType()
        });
        DeviceExtraInfo deviceExtraInfo = new DeviceExtraInfo();
        deviceExtraInfo.setEventSupport(rogoProductModel.getEventAttrs());
        // The source address keeps the raw network address, while nwkAddr stores its short hex
        // form.
        rogoDevice.setSrcAddr(pairedZigbeeDevice.getNwkAddr());
        rogoDevice.setNwkAddr(ByteUtil.getShortHex(pairedZigbeeDevice.getNwkAddr()));
        // The new device starts out marked online.
        rogoDevice.setCdev(RogoCdev.ONLINE);
        // Element ids and infos come from a base device built from the model alone, so the element
        // layout follows the product model.
        RogoDevice baseDevice = RogoDeviceUtils.getBaseRogoDevice(null, rogoProductModel);
        rogoDevice.setElementIds(baseDevice.getElementIds());
        rogoDevice.setElementInfos(baseDevice.getElementInfos());
        rogoDevice.setExtraInfo(deviceExtraInfo);
        // The service result is passed to the caller unchanged.
        service.addSubDevice(rogoDevice, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice deviceItem) {
                requestCallback.onSuccess(deviceItem);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                requestCallback.onFailure(errorCode, msg);
            }
        });
    }

    @Override
    public void cancelSetupDevice() {
        // Everything here is cancelled on this side only. Unlike stopPairZigbeeDevice, no stop
        // request goes to the gateway and the pairing listener stays set.
        cancelCheckZigbeeGatewayAvailable();
        if (ackPairingCallback != null) {
            service.removeAckCallback(ackPairingCallback);
            ackPairingCallback = null;
        }
    }

    @Override
    public void addUsbDongleZigbeeDevice(String hostDeviceId, IoTAccessoryUsbDevice usbDongle, final RequestCallback<IoTDevice> requestCallback) {
        // The host device is looked up by uuid and the dongle's model by product id. If either is
        // missing, the caller gets onFailure with -1.
        RogoDevice hostDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", hostDeviceId);
        RogoProductModel rogoProductModel = RogoApp.dao().
                getItem(RogoProductModel.class, "modelId", usbDongle.getProductId());
        if (hostDevice == null || rogoProductModel == null)
            requestCallback.onFailure(-1, "not found model or host device");

    }
}
