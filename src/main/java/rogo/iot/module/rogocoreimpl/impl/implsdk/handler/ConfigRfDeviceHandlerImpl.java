/*
 * Drives RF device setup through the RogoSmartAppService: it pings the RF network to find
 * available gateways, runs a pairing session on a gateway, and records a paired device either as a
 * new sub-device or as an element of its gateway. Each asynchronous request is an ack callback
 * handed to the service, and the handler keeps the live gateway-check and pairing callbacks in
 * fields so that a new request, a cancel or a stop can remove them from the service first. The
 * pairing fields are shared by startPairingRf, stopPairingRf and cancelSetupDevice, so a handler
 * runs one pairing session at a time. quickPairRfDevice chains startPairingRf into
 * syncDeviceToCloud.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyDeviceAvailableAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairRfDeviceAck;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.implsdk.helper.CheckGatewayAvailableAckCallback;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.define.IoTDevProtocol;

public class ConfigRfDeviceHandlerImpl implements ConfigRfDeviceHandler {
    private final String TAG = "ConfigRfHandlerImpl";
    RogoSmartAppService service;

    public ConfigRfDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    @Override
    public void checkRfGatewayAvailable(final CheckDeviceAvailableCallback checkDeviceAvailableCallback) {
        // The ack callback waits 5000 ms and is not stored, so nothing here can cancel it; every
        // reply in that window is forwarded to the caller.
        service.pingRFNetworkStatus(new AckMsgCallback<ReplyDeviceAvailableAck>(5 * 1000L, 0) {
            @Override
            public void onAckReplied(ReplyDeviceAvailableAck ackRFDeviceAvailable) {
                ILogR.D(TAG, "checkNetworkAvailable", ackRFDeviceAvailable.getDevId());
                checkDeviceAvailableCallback.onDeviceAvailable(ackRFDeviceAvailable.getDevId());
            }

            // Status updates, timeout included, are ignored, so the caller hears nothing when no
            // gateway answers.
            @Override
            public void onStatus(int tid, IoTAckStatus ioTAckStatus, int errorCode) {

            }
        });
    }
    /**
     * Both fields hold state for the pending gateway check; they are cleared when it reports or is
     * cancelled.
     */
    private CheckListDeviceAvailableCallback mCheckListDeviceAvailableCallback;
    private CheckGatewayAvailableAckCallback ackCheckGatewayCallback;
    @Override
    public void checkGatewayAvailable(int second, CheckListDeviceAvailableCallback checkListDeviceAvailableCallback) {
        // A new check replaces the caller's callback and unregisters the previous ack callback, so
        // an earlier check never reports.
        mCheckListDeviceAvailableCallback = checkListDeviceAvailableCallback;
        if (ackCheckGatewayCallback != null){
            service.removeAckCallback(ackCheckGatewayCallback);
        }
        // The timeout is given in milliseconds, for example second = 10 gives 10000.
        ackCheckGatewayCallback = new CheckGatewayAvailableAckCallback(second * 1000, 0) {
            @Override
            protected void onResult(Collection<IoTDevice> devices) {
                // Both fields are cleared before the caller is called, so a new check started from
                // inside onDeviceAvailable keeps its own state.
                CheckListDeviceAvailableCallback tmp = mCheckListDeviceAvailableCallback;
                mCheckListDeviceAvailableCallback = null;
                ackCheckGatewayCallback = null;
                tmp.onDeviceAvailable(devices);
            }
        };
        service.pingRFNetworkStatus(ackCheckGatewayCallback);

    }

    @Override
    public void cancelCheckRfGatewayAvailable() {
        // Unregisters the pending check so its result is dropped;
        // mCheckListDeviceAvailableCallback is left set until the next check replaces it.
        if (ackCheckGatewayCallback != null){
            service.removeAckCallback(ackCheckGatewayCallback);
            ackCheckGatewayCallback = null;
        }
    }
    /**
     * Pairing session state: the caller's callback, the transaction id from the latest status
     * update, and the ack callback registered with the service.
     */
    PairRfDeviceCallback mPairIoTDeviceCallback;
    int mTid;
    AckMsgCallback ackPairingCallback;
    @Override
    public void startPairingRf(String gatewayId, int second, int numberElement, final PairRfDeviceCallback pairRfDeviceCallback) {
        mPairIoTDeviceCallback = pairRfDeviceCallback;
        // Starting a new session unregisters the previous session's ack callback, so only the
        // newest session reports.
        if (ackPairingCallback != null){
            service.removeAckCallback(ackPairingCallback);
        }
        // The ack timeout is second * 1000 in long arithmetic, matching the pairing window passed
        // to the service in seconds.
        if (service.startPairingMode(gatewayId, 4, second, numberElement, ackPairingCallback = new AckMsgCallback<ReplyPairRfDeviceAck>( second * 1000L, 0) {
            @Override
            public void onAckReplied(ReplyPairRfDeviceAck pairRfDeviceAck) {
                // The caller's callback is cleared before it is called, so a later Timeout status
                // cannot also report onNoDevicePaired for this session.
                PairRfDeviceCallback tmp = mPairIoTDeviceCallback;
                mPairIoTDeviceCallback =null;
                tmp.onPairedDevice(pairRfDeviceAck.getIoTPairedRfDevice());
            }

            @Override
            public void onStatus(int tid, IoTAckStatus ioTAckStatus, int errorCode) {
                ILogR.D(TAG, "onStatus", ioTAckStatus);
                // The transaction id is kept so stopPairingRf can name this session when it stops
                // pairing on the gateway.
                mTid = tid;
                if (ioTAckStatus == IoTAckStatus.Timeout) {
                    PairRfDeviceCallback tmp = mPairIoTDeviceCallback;
                    mPairIoTDeviceCallback = null;
                    // The callback is null if a device was already reported or pairing was
                    // stopped, so the caller hears at most one outcome.
                    if (tmp != null) {
                        tmp.onNoDevicePaired();
                    }
                }
            }
        })) {

        }
    }

    @Override
    public void unpairRfDevice(String gatewayId, final int elementId, final RequestCallback<IoTDevice> requestCallback) {
        // Undoes syncDeviceToCloud for a device without a known model, which became an element of
        // the given gateway at its RF address. An unknown gateway gets a failure.
        RogoDevice rogoDeviceGateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayId);
        if (rogoDeviceGateway != null) {
            // The service's result and failure are passed to the caller unchanged.
            service.removeElementDevice(rogoDeviceGateway, elementId, new RequestCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    requestCallback.onSuccess(rogoDevice);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    requestCallback.onFailure(statusCode, message);
                }
            });
        } else {
            requestCallback.onFailure(-1, "gateway not found");
        }
    }

    @Override
    public void stopPairingRf(String gatewayId) {
        // Clearing the callback first keeps a late status or reply from reaching the caller after
        // the stop.
        mPairIoTDeviceCallback = null;
        if (ackPairingCallback != null){
            service.removeAckCallback(ackPairingCallback);
            ackPairingCallback = null;
        }
        // mTid is whatever the latest onStatus recorded; if no status has arrived yet it is still
        // 0 or the id of an earlier session.
        service.stopZigbeePairing(mTid, gatewayId);
    }

    @Override
    public void quickPairRfDevice(String gatewayId, int second, int numberElement, RequestCallback<IoTElementInfo> requestCallback) {
        // Pairs on the given gateway for the given seconds, then syncs the paired device under its own name and in no
        // room. The result is its element: element 1 of the new sub-device, or, for a device without
        // a known model, the gateway's element at its RF address.
        startPairingRf(gatewayId, second, numberElement, new PairRfDeviceCallback() {
            @Override
            public void onPairedDevice(IoTPairedRfDevice pairedRfDevice) {
                // The paired device is stored under the name it reported, and a null roomId places
                // it in no room.
                syncDeviceToCloud(gatewayId, pairedRfDevice.getName(), null, pairedRfDevice, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice ioTDevice) {
                        // When the returned device is the gateway itself, the element is looked up
                        // by RF address, for example address 5 gives element 5; a new sub-device
                        // always has element 1.
                        requestCallback.onSuccess(ioTDevice.getElementInfos().get(gatewayId.equals(ioTDevice.getUuid()) ? pairedRfDevice.getAddress() : 1));
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        requestCallback.onFailure(statusCode, message);
                    }
                });
            }

            @Override
            public void onNoDevicePaired() {
                requestCallback.onFailure(-1, "no device paired");
            }
        });
    }

    @Override
    public void syncDeviceToCloud(final String rootDeviceId, final String label, String roomId, final IoTPairedRfDevice ioTPairedRfDevice, final RequestCallback<IoTDevice> requestCallback) {
        ILogR.D(TAG, "addRfDevice", rootDeviceId, new JsonUtils().toJson(ioTPairedRfDevice));
        RogoDevice rogoDeviceGateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", rootDeviceId);
        // If rootDeviceId is not in the local store, requestCallback gets a failure.
        if (rogoDeviceGateway != null) {
            // The same element info serves both outcomes: as a gateway element, or as element 1 of
            // a new sub-device.
            final IoTElementInfo ioTElementInfo = new IoTElementInfo();
            ioTElementInfo.setLabel(label);
            ioTElementInfo.setAttrs(ioTPairedRfDevice.getAttrs());
            ioTElementInfo.setDevType(ioTPairedRfDevice.getDeviceType());
            // A product id with no model in the local store sends the device down the
            // gateway-element path below.
            RogoProductModel productModel =   RogoApp.dao().getItem(RogoProductModel.class, "modelId", ioTPairedRfDevice.getProductId());
            if (productModel == null) {
                // Marks the element as a device in its own right, though it is stored on the
                // gateway.
                ioTElementInfo.setDevice(true);
                service.addElementDevice(rogoDeviceGateway, ioTPairedRfDevice.getAddress(), ioTElementInfo, new RequestCallback<RogoDevice>() {
                    @Override
                    public void onSuccess(RogoDevice rogoDevice) {
                        requestCallback.onSuccess(rogoDevice);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        requestCallback.onFailure(statusCode, message);
                    }
                });
                // Returning here keeps the sub-device path below from reading the null
                // productModel.
                return;
            }
            // Builds the sub-device record linked to the gateway by root uuid and to the RF
            // network by source address.
            RogoDevice rogoDevice = new RogoDevice(null, label, null , roomId);
            rogoDevice.setRootUuid(rogoDeviceGateway.getUuid());
            // The sub-device mac is the gateway mac followed by the short hex of the gateway eid
            // and then of the device's RF address, so two devices at different addresses on one
            // gateway get different macs.
            StringBuilder mac = new StringBuilder();
            mac.append(rogoDeviceGateway.getMac());
            mac.append(ByteUtil.getShortHex(rogoDeviceGateway.getEid()));
            mac.append(ByteUtil.getShortHex(ioTPairedRfDevice.getAddress()));
            rogoDevice.setMac(mac.toString());
            rogoDevice.setSrcAddr(ioTPairedRfDevice.getAddress());

            rogoDevice.setProtocolCtl(IoTDevProtocol.RfDevice);
            rogoDevice.setFirmCode(0);
            rogoDevice.setFirmVer("");
            // The sub-device has exactly one element, id 1, which quickPairRfDevice relies on when
            // it picks the element to return.
            rogoDevice.setElementIds(new int[]{1});
            rogoDevice.addElementInfo(1, ioTElementInfo);
            // Product infos are taken from the local model in the order manufacturer, device type,
            // device subtype.
            rogoDevice.setProductInfos(new int[]{productModel.getManufacturer(), productModel.getDevType(), productModel.getDevSubType()});
            rogoDevice.setExtraInfo(new DeviceExtraInfo());
            rogoDevice.setFeatures(ioTPairedRfDevice.getAttrs());
            rogoDevice.setCdev(RogoCdev.RF_DEVICE);
            rogoDevice.setProductId(ioTPairedRfDevice.getProductId());
            // The service's result and failure are passed to the caller unchanged.
            service.addSubDevice(rogoDevice, new RequestCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    requestCallback.onSuccess(rogoDevice);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    requestCallback.onFailure(statusCode, message);
                }
            });
        } else {
            requestCallback.onFailure(-1, "gateway not found");
        }
    }

    @Override
    public void cancelSetupDevice() {
        // Cancels the pending gateway check and unregisters the pairing ack callback; unlike
        // stopPairingRf it does not tell the gateway to stop pairing or clear the pairing
        // callback.
        cancelCheckRfGatewayAvailable();
        if (ackPairingCallback != null){
            this.service.removeAckCallback(ackPairingCallback);
            ackPairingCallback = null;
        }
    }

}
