/*
 * Drives the configuration exchange with a Wile direct device over the inherited message
 * transport: it pushes cloud endpoints, certificates and mesh keys, registers the joined device,
 * and sends a cloud auth code. Requests are built in the single shared msgBuilder and sent with
 * write(). Replies come back through onStatusNotify, which either sends the next part of a
 * multi-part exchange or completes the pending statusCallback. syncCloudInfo instead chains the
 * inherited setter calls, starting each step only after the previous one reports success. Each new
 * request overwrites the stored callback, so an earlier request still waiting is never answered.
 */
package rogo.iot.share.directcore.wile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

public abstract class WileDirectConfigHandler extends WileDirectHandler {

    private final String TAG="WileConfigHandler";

    /**
     * Progress listener for syncCloudInfo. Each onSync method fires after its step succeeds, in
     * the order cloud info, HTTP cert, MQTT info, MQTT cert. onCompleted follows the mesh key
     * step, and onFailure ends the chain at the first failed step with code -1.
     */
    public interface SyncWileDirectCloudDataCallback{

        void onSyncCloudInfoCompleted();
        void onSyncHttpCertCompleted();
        void onSyncMqttInfoCompleted();
        void onSyncMqttCertCompleted();

        void onCompleted();

        void onFailure(int code,String message);
    }

    /**
     * Part numbers written into the sync-device command data; the part number in a reply's
     * msgData2 decides what onStatusNotify sends next.
     */
    private final int SYNC_FIRST_PART=2;
    private final int SYNC_SECOND_PART=3;

    /**
     * Final part number, chosen by requireConnectWifi; a reply carrying either value completes the
     * sync.
     */
    private final int SYNC_LAST_PART_WITHOUT_CONNECT_WIFI=8;
    private final int SYNC_LAST_PART_WITH_CONNECT_WIFI=9;


    /**
     * Reused for every outgoing message; each send begins with initMsg, so messages are built one
     * at a time.
     */
    private IoTMsgBlockBuilder msgBuilder = new IoTMsgBlockBuilder();
    /**
     * Pending result listener, replaced by syncDeviceInfo and syncDeviceCloudConfigCode; cleared
     * only in the extra-4 reply branch.
     */
    private SuccessRequestCallback statusCallback;

    private byte[] certs;


    /**
     * Saved by syncDeviceInfo for the multi-part BLE sync: requireConnectWifi picks the last part
     * number and elementInfos is sent in the second part, so it must be non-null.
     */
    private boolean requireConnectWifi;
    private ArrayList<int[]> elementInfos;
    @Override
    protected void onStatusNotify(byte section, byte sectionExtra, boolean success, byte msgData1, byte msgData2) {
        ILogR.D("ConfigWileHandlerImpl", "onStatusNotify",
                "section", String.format("%02x", section), "sectionExtra", String.format("%02x", sectionExtra),
                "sucesss", success, "msgData1", String.format("%02x", msgData1), "msgData2", String.format("%02x", msgData2));
        // Only section 4 is handled. Within it, extra 5 advances or completes the device sync,
        // extra 4 completes a one-shot reply, and extra 3 or any other value is ignored.
        switch (section) {
            case 4:
                switch (sectionExtra) {
                    case 5:
                        ILogR.D(TAG,"onStatusNotify","DEVICE___SYNC_DEV_JOINED");
                        if (success) {
                            if(isWileDirectBle){
                                // over BLE the device info is sent in several parts, each acknowledged by the device
                                int syncPart = ByteUtil.getUByte2Int(msgData2);
                                ILogR.D(TAG,"device dev join syncPart", syncPart);
                                // Example: syncDeviceInfo sends part 2, and the reply with
                                // msgData2 = 2 sends part 3 with the element attributes. The reply
                                // 3 sends the last part (9 if Wi-Fi is required, else 8) with the
                                // current time, and the reply 8 or 9 reaches onSuccess. Any other
                                // value returns without reporting anything.
                                switch (syncPart) {
                                    case SYNC_FIRST_PART:

                                        msgBuilder.initMsg(IoTMsgCmdType.SET_ACK,
                                                IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, getTid());
                                        // Command data carries the app UTC time and the number of
                                        // the part being sent; reply values in msgData2 are
                                        // matched against these numbers.
                                        msgBuilder.writeMsgCmdData(TimeUtil.getAppUtc(),SYNC_SECOND_PART);
                                        for(int[] elementInfo:elementInfos){
                                            ILogR.D(TAG,"elementInfo", Arrays.toString(elementInfo));
                                            msgBuilder.addBlockElmTypeAttrs(elementInfo);
                                        }
                                        ILogR.D(TAG,"ConfigWileHandlerImpl build part 2 ", syncPart);
                                        write(msgBuilder.build());
                                        return;
                                    case SYNC_SECOND_PART:
                                        msgBuilder.initMsg(IoTMsgCmdType.SET_ACK,
                                                IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, getTid());
                                        msgBuilder.writeMsgCmdData(TimeUtil.getAppUtc(),requireConnectWifi?SYNC_LAST_PART_WITH_CONNECT_WIFI:SYNC_LAST_PART_WITHOUT_CONNECT_WIFI);
                                        msgBuilder.addBlockTimeDate((new Date()).getTime());
                                        write(msgBuilder.build());
                                        return;
                                    case SYNC_LAST_PART_WITHOUT_CONNECT_WIFI:
                                    case SYNC_LAST_PART_WITH_CONNECT_WIFI:
                                        ILogR.D("ConfigWileHandlerImpl device dev join success 1");
                                        break;
                                    default:
                                        return;
                                }
                                // The device-sync callback is not cleared here, so a repeated
                                // final acknowledgement calls onSuccess again.
                                if (statusCallback != null) {
                                    statusCallback.onSuccess();
                                    break;
                                }

                            }else{
                                // Off BLE the whole record went out in one message, so any
                                // successful notify completes it.
                                ILogR.D(TAG,"device dev join success");
                                if (statusCallback != null) {
                                    statusCallback.onSuccess();
                                }
                            }

                        } else {
                            ILogR.D(TAG,"device dev join failure");
                            if (statusCallback != null) {
                                statusCallback.onFailure(-1, "sync device information failure");
                            }
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        // The callback is cleared before it is called, so it fires once, and a new
                        // request started from inside it keeps its own callback.
                        SuccessRequestCallback tmp = statusCallback;
                        if (tmp != null) {
                            statusCallback = null;
                            if (success) {
                                tmp.onSuccess();
                            } else {
                                tmp.onFailure(-1, "reply failure");
                            }
                        }
                        break;

                }
                break;
        }
    }

    /**
     * Time reports, generic notifications and version reports are accepted but not acted on by
     * this handler.
     */
    @Override
    protected void onTimeDate(long timeDate) {

    }

    @Override
    protected void onNotifyMsg(byte section, byte sectionExtra, IoTMsgBlockReader msgBlockReader) {

    }

    @Override
    protected void onDeviceVersionStatus(int versionType, byte[] versionCode) {

    }




    public void syncCloudInfo(String apiUrl, String userId, String locationId, String partnerId, String httpCert,
                              int sercureType, String mqttUrl,String endpointSrv, int port, String mqttCert,
                              MeshKeyInfo meshKeyInfo, SyncWileDirectCloudDataCallback syncWileDirectCloudDataCallback){
        // Each step starts only from the success branch of the previous one. A failure reports
        // that step's message through onFailure and skips every later step. The string,
        // certificate and mesh key arguments must be non-null, because they are dereferenced
        // inside the callbacks.
        setCloudInfo(apiUrl, userId, locationId, partnerId, isSetCloudSuccess -> {
            if(isSetCloudSuccess){
                syncWileDirectCloudDataCallback.onSyncCloudInfoCompleted();
                // Only the PEM marker lines are removed and the ends trimmed. For example,
                // "-----BEGIN CERTIFICATE-----\nAAAA\nBBBB\n-----END CERTIFICATE-----" becomes
                // "AAAA\nBBBB", keeping the inner line break, and is then encoded with the
                // platform default charset.
                String httpCertStr = httpCert.replace("-----BEGIN CERTIFICATE-----","").replace("-----END CERTIFICATE-----","");

                setHttpCert(httpCertStr.trim().getBytes(), isSetHttpCertSuccess -> {
                    if(isSetHttpCertSuccess){
                        syncWileDirectCloudDataCallback.onSyncHttpCertCompleted();
                        // The endpoint name is lowercased before sending; the URL and port are
                        // passed unchanged.
                        setMqttUrl(sercureType, mqttUrl, endpointSrv.toLowerCase(), port, isSetMqttInfoSuccess -> {
                            if(isSetMqttInfoSuccess){
                                syncWileDirectCloudDataCallback.onSyncMqttInfoCompleted();
                                // Same marker stripping and trimming as for the HTTP certificate.
                                String  mqttCertStr = mqttCert.replace("-----BEGIN CERTIFICATE-----","").replace("-----END CERTIFICATE-----","");
                                setMqttCert(mqttCertStr.trim().getBytes(), isSetMqttCertSuccess -> {
                                    if(isSetMqttCertSuccess){
                                        syncWileDirectCloudDataCallback.onSyncMqttCertCompleted();
                                        setMeshKeyInfo(meshKeyInfo.getUuid(),
                                                meshKeyInfo.getNetworkKeys(), meshKeyInfo.getAppKeys(),
                                                isSetMeshKeyInfoSuccess -> {
                                                    if(isSetMeshKeyInfoSuccess){
                                                        ILogR.D(TAG, "sync mesh key success full");
                                                        syncWileDirectCloudDataCallback.onCompleted();
                                                    }else{
                                                        syncWileDirectCloudDataCallback.onFailure(-1, "sync mesh key info failure");
                                                    }
                                                });
                                    }else{
                                        syncWileDirectCloudDataCallback.onFailure(-1, "sync mqtt cert failure");
                                    }
                                });
                            }else{
                                syncWileDirectCloudDataCallback.onFailure(-1, "sync mqtt info failure");
                            }
                        });
                    }else{
                        syncWileDirectCloudDataCallback.onFailure(-1, "sync http cert failure");
                    }
                });
            }else{
                syncWileDirectCloudDataCallback.onFailure(-1, "sync cloud info failure");
            }
        });
    }

    /**
     * Starts the device sync and stores the values the reply handler needs. Over BLE only the
     * first part (id, MAC, eid info) is sent here, and onStatusNotify sends the rest. Otherwise
     * the element attributes and current time are added, so one message carries everything. The
     * result arrives later through statusCallback.
     */
    public void syncDeviceInfo(String deviceUuid, String deviceMac, int eid,
                               int prtc, int nwkAddr, int manufacturer,
                               int devType, int groupEid,
                               ArrayList<int[]> elementInfos, boolean requireConnectWifi,SuccessRequestCallback statusCallback) {
        this.statusCallback = statusCallback;
        this.requireConnectWifi=requireConnectWifi;
        this.elementInfos=elementInfos;
        msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED,getTid());
        msgBuilder.writeMsgCmdData(TimeUtil.getAppUtc(),SYNC_FIRST_PART);
        msgBuilder.addBlockIDHex(deviceUuid);
        if(deviceMac.contains("-")){//uuid_v4
            msgBuilder.addBlockMacUuidV4(deviceMac);
        }else{
            // A colon-separated MAC is sent as plain hex; for example, "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF".
            msgBuilder.addBlockMacHex(deviceMac.replace(":",""));
        }
        // The element count comes from elementInfos.size(), so the eid block announces as many
        // elements as are sent as attribute blocks.
        msgBuilder.addBlockEidInfo(eid, eid, prtc, nwkAddr, manufacturer, devType, elementInfos.size(), groupEid);
        if(!isWileDirectBle){
            for(int[] elementInfo:elementInfos){
                ILogR.D(TAG,"add elementInfo", Arrays.toString(elementInfo));
                msgBuilder.addBlockElmTypeAttrs(elementInfo);
            }
            msgBuilder.addBlockTimeDate((new Date()).getTime());
        }

        write(msgBuilder.build());
    }

    /**
     * Sends hexCode and a combined verify id in one auth message; the reply reaches statusCallback
     * through onStatusNotify. hexCode must be at least as long as hexVerifyId, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void syncDeviceCloudConfigCode(byte[] hexVerifyId, byte[] hexCode, final SuccessRequestCallback statusCallback) {
        this.statusCallback = statusCallback;
        byte[] verifyIdEncryption = new byte[hexVerifyId.length];
        for (int i = 0; i < hexVerifyId.length; i++) {
            // Bytes are added and cast back, so sums wrap modulo 256: 0xF0 + 0x20 = 0x110 gives
            // 0x10.
            verifyIdEncryption[i] = (byte) (hexVerifyId[i] + hexCode[i]);
        }
        msgBuilder.initMsg(IoTMsgCmdType.SET_ACK,
                IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___AUTH_CLOUD_CODE, getTid());
        msgBuilder.addBlockBytesArray(IoTMsgBlockBase.BLOCK_ID_HEX, true, hexCode);
        msgBuilder.addBlockBytesArray(IoTMsgBlockBase.BLOCK_ID_HEX, true, verifyIdEncryption);
        write(msgBuilder.build());
    }

}
