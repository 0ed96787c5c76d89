/*
 * Parses notify messages from devices into reply objects, cached device state, DAO rows and
 * service callbacks. It builds on the inherited block reader. Every method pulls blocks one after
 * another from that reader's shared read position, so a caller must pick the method that matches
 * the message and must not interleave reads from two threads. Readers that meet a device with no
 * cached state still consume its attribute blocks, so the next eid block lines up. The last four
 * methods lock the instance monitor, while readSmartCheckSyncNotify locks a separate private
 * object instead.
 */
package rogo.iot.module.rogocoreimpl.app;

import java.util.Arrays;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyBindingGrpAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyLearnIrAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplySelfTestResult;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyWifiDeviceWaitingCfgAck;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.ElmStateUtil;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoLogSensor;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.service.RogoAppServiceCallback;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

/*
msgblock维护规则：多线程访问，各接口请按顺序调用块解析接口。
 */
public class IoTMsgBlockNotifyReader extends IoTMsgBlockReader {
    private final String TAG = "MsgBlockNotifyReader";

    /**
     * Reads the IR protocol value from the command data short, then turns the next raw block into
     * unsigned 16-bit values. Each value comes from ByteUtil.getUShort on a pair of bytes. Returns
     * null when the raw block is missing or shorter than 2 bytes.
     */
    public ReplyLearnIrAck readNotifyIrDataLearned() {

        int irp = this.getMsgCmdDataShort();

        ILogR.D(TAG, "readNotifyIrDataLearned", String.format("%02x", this.getBlockType()));
        byte[] irBytes = readCheckBlockDataRawToBytes();

        if (irBytes != null && irBytes.length >= 2) {
            ILogR.D(TAG, "readNotifyIrDataLearned : irp", irp,"ird",Arrays.toString(irBytes) );
            int[] ird ;
            // Array size is the byte count divided by 2, rounded up. For example, 5 bytes give 3
            // values and 6 bytes give 3 values.
            if(irBytes.length % 2 == 0){
                ird = new int[irBytes.length/2];
            }
            else{
                ird = new int[irBytes.length/2 + 1];
            }

            int i = 0;
            int j = 0;

            // an odd leading byte forms a value on its own
            if (irBytes.length % 2 != 0) {
                // With 5 bytes b0..b4, b0 alone becomes ird[0], and then (b1,b2) and (b3,b4) fill
                // ird[1] and ird[2]. This keeps the remaining pairs aligned to the end of the
                // data.
                ird[j++] = ByteUtil.getUShort((byte) 0, irBytes[i++]);
            }
            while (i < irBytes.length) {
                ILogR.D(TAG, "readNotifyIrDataLearned : i= ", i);
                if (i + 1 >= irBytes.length) {
                    ird[j++] = ByteUtil.getUShort((byte) 0, irBytes[i]);
                    ILogR.D(TAG, "readNotifyIrDataLearned 1: i= ", irBytes[i]);
                } else {
                    ird[j++] = ByteUtil.getUShort(irBytes[i], irBytes[i + 1]);
                    ILogR.D(TAG, "readNotifyIrDataLearned : i= ", irBytes[i], " i+1= ", irBytes[i + 1]);
                }
                ILogR.D(TAG, "readNotifyIrDataLearned : ird", ird[j - 1]);
                i = i + 2;
            }
            ILogR.D(TAG, "readNotifyIrDataLearned : ReplyLearnIrAck: ", Arrays.toString(ird));
            return new ReplyLearnIrAck(irp, ird);
        }
        return null;
    }


    /**
     * 获取绑定分组信息
     */
    public ReplyBindingGrpAck getReplyBindingGrpAck(){
        // Returns null when the eid has no cached object state. In that case the group blocks that
        // follow are left unread.
        int eid = this.readCheckEid();
        IoTObjState objState;
        ILogR.D(TAG, "");
        objState = RogoApp.getObjState(eid);
        if (objState != null) {

            HashMap<Integer, int[]> grpElms = new HashMap<>();
            byte msgType = this.getBlockType();
            // group / element binding block
            while (msgType == BLOCK_GRP_ELMS) {
                this.skipByte();

                int byteLen = this.readValueByteInt();
                // A length below 2 cannot hold a group id, so parsing stops and the groups read so
                // far are still returned.
                if (byteLen < 2) {
                    break;
                }
                // The length counts the group id plus the element shorts. For example, byteLen 6
                // gives a group id and (6-2)/2 = 2 elements.
                int lenGrp = (byteLen - 2) / 2;
                int groupId = this.readValueShort();

                int[] elms = new int[lenGrp];
                for (int i = 0; i < lenGrp; i++) {
                    elms[i] = this.readValueShort();
                }
                grpElms.put(groupId, elms);
                msgType = this.getBlockType();
            }

            return new ReplyBindingGrpAck(grpElms);
        } else {
            ILogR.D(TAG, "not foud objstate of ", eid);
        }


        return null;
    }

    public ReplyWifiDeviceWaitingCfgAck getReplyDeviceWifiWaitingCfg(){

        ReplyWifiDeviceWaitingCfgAck replyDeviceWifiWaitingCfgAck
                = new ReplyWifiDeviceWaitingCfgAck();
        // The reads must follow the message layout: hex code, MAC, string product id, then the
        // version from the command data short. The code is lowercased before it is stored.
        String code = this.readCheckHexId();
        String mac = this.readCheckMac();
        String prodid = this.readCheckStringId();
        int version = this.getMsgCmdDataShort();

        replyDeviceWifiWaitingCfgAck.setCode(code.toLowerCase());
        replyDeviceWifiWaitingCfgAck.setMac(mac);
        replyDeviceWifiWaitingCfgAck.setProductId(prodid);
        replyDeviceWifiWaitingCfgAck.setVersion(version);

        return replyDeviceWifiWaitingCfgAck;
    }

    public ReplySelfTestResult getReplySelfTestResult(){

        // Success is set to true without condition. The result map may be empty when the message
        // has no eid/element blocks.
        ReplySelfTestResult replySelfTestResult = new ReplySelfTestResult();
        replySelfTestResult.setSuccess(true);
        IoTSelfTestResult selfTestResult = null;
        HashMap<String, IoTSelfTestResult> results = new HashMap<>();
        int[] eidElm = this.readCheckEidElm();

        while (eidElm != null) {

            // Results are keyed by device uuid, so several element blocks of the same device add
            // to one IoTSelfTestResult. Each attribute is stored under its element number.
            String id = RogoApp.getUuid(eidElm[0]);

            selfTestResult = results.get(id);
            if (selfTestResult == null && id != null) {
                selfTestResult = new IoTSelfTestResult();
                results.put(id, selfTestResult);
            }
            int elm = eidElm[1];

            int[] attrValue = this.readCheckBlockAttrValue();
            while (attrValue != null) {
                // When the eid has no uuid, its attribute blocks are still read so the next
                // eid/element block lines up, but the values are dropped.
                if (selfTestResult != null) {
                    selfTestResult.addAttrValue(elm, attrValue);
                }
                attrValue = this.readCheckBlockAttrValue();
            }

            eidElm = this.readCheckEidElm();
        }

        replySelfTestResult.setResults(results);
        return replySelfTestResult;
    }



    /**
     * read smart check sync notify.
     */


    public interface SmartCheckSyncCallback {
        /**
         * changeMsk is 0 when there is no local record for the smart/target pair, and the cmd or
         * trigger argument is then null. It is 1 when the local cfm value differs from the
         * reported one.
         */
        void onSmartCmdStatus(RogoSmartCmd cmd, int smid, int[] syncDataInfo, int changeMsk);

        void onSmartTriggerStatus(RogoSmartTrigger rogoSmartTrigger, int smid, int[] syncDataInfo, int changeMsk);
    }

    /**
     * This lock serializes only calls to readSmartCheckSyncNotify. It is not the instance monitor
     * held by the synchronized methods, so it does not exclude them.
     */
    private Object object = new Object();

    /**
     * The smart id comes from the command data short. If it maps to no smart uuid, no block is
     * read at all. Otherwise the method reads block type bytes until one is neither a command nor
     * a trigger block, and returns at that point.
     */
    public void readSmartCheckSyncNotify(SmartCheckSyncCallback smartCheckSyncCallback) {
        int smid = this.getMsgCmdDataShort();
        String smartId = RogoApp.getSmartUuid(smid);
        byte blockType;
        if (smartId != null) {
            synchronized (object) {
                while (true) {
                    {
                        blockType = this.readValueByte();

                        switch (blockType) {
                            // 71: smart command block, 72: smart trigger block
                            case BLOCK_EID_CFMCMD:
                            case BLOCK_EID_MODE_TIME_CFMTRIGGER: {

                                boolean isCmd = blockType == BLOCK_EID_CFMCMD;

                                // For a command block, syncDataInfo[0] is the target eid and [1]
                                // is the reported cfm. For a trigger block, the reported cfm is in
                                // [3].
                                int[] syncDataInfo = this.readShortArray();
                                String targetId = RogoApp.getUuid(syncDataInfo[0]);
                                if (smartId != null && targetId != null) {
                                    if (isCmd) {
                                        int cmfout = syncDataInfo[1];
                                        RogoSmartCmd rogoSmartCmd
                                                = RogoApp.dao().getItem(RogoSmartCmd.class, DaoConst.DAO_SMARTID_TARGETID, smartId, targetId);
                                        // A report for a target with no stored command is still
                                        // passed on, with a null command and mask 0. An existing
                                        // command with a matching cfm gets no callback.
                                        if (rogoSmartCmd == null) {
                                            smartCheckSyncCallback.onSmartCmdStatus(rogoSmartCmd, smid, syncDataInfo, 0);
                                        } else {
                                            int curCmf = rogoSmartCmd.getCfm();
                                            if (curCmf != cmfout) {
                                                smartCheckSyncCallback.onSmartCmdStatus(rogoSmartCmd, smid, syncDataInfo, 1);
                                            }
                                        }
                                    } else {
                                        int cmfout = syncDataInfo[3];
                                        RogoSmartTrigger rogoSmartTrigger =
                                                RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_DEVID, smartId, targetId);
                                        if (rogoSmartTrigger == null) {
                                            smartCheckSyncCallback.onSmartTriggerStatus(rogoSmartTrigger, smid, syncDataInfo, 0);
                                        } else {
                                            int curCfm = rogoSmartTrigger.getCfm();
                                            if (curCfm != cmfout) {
                                                smartCheckSyncCallback.onSmartTriggerStatus(rogoSmartTrigger, smid, syncDataInfo, 1);
                                            }
                                        }
                                    }
                                } else {
                                    // The unknown target's array is already consumed, so the loop
                                    // just reads the next block type.
                                    continue;
                                }
                                // This break leaves only the switch. The while(true) loop goes on
                                // until a non-matching block type reaches default and returns.
                                break;

                            }
                            default: {
                                return;

                            }
                        }

                    }

                }

            }

        }
    }

    JsonUtils jsonUtils = new JsonUtils();

    public void readNotifyStateEventValue2(RogoAppServiceCallback serviceCallback) {
        // When the message does not start with an eid/element block, a hex id, a MAC and a second
        // hex id are read first to move past that header.
        String id = null;

        int[] eidElm = this.readCheckEidElm();
        if (eidElm == null) {
            id = this.readCheckHexId();
            String mac = this.readCheckMac();

            id = this.readCheckHexId();
            eidElm = this.readCheckEidElm();
        }
        ILogR.D(TAG, "readNotifyStateEventValue2:eidElm", Arrays.toString(eidElm));
        IoTObjState objState;
        while (eidElm != null) {
            objState = RogoApp.getObjState(eidElm[0]);
            if (objState == null) {
                // For an eid with no cached state, each attribute block (type byte plus short
                // array) is consumed and ignored, so the next readCheckEidElm lands on the
                // following eid block.
                while (this.getBlockType() == BLOCK_ATTR_VALUE) {
                    this.skipByte();
                    this.readShortArray();
                }
                eidElm = this.readCheckEidElm();
                continue;
            }

            byte blockType = this.getBlockType();
            ILogR.D(TAG, "readNotifyStateEventValue2:blockType: ",ByteUtil.byteToHex(blockType),ByteUtil.byteToHex(BLOCK_ATTR_VALUE),new JsonUtils().toJson(objState));
            // attribute state update block
            while (blockType == BLOCK_ATTR_VALUE) {
                this.skipByte();
                int[] attrState = this.readShortArray();
                ILogR.D(TAG, "readNotifyStateEventValue2: attrState",Arrays.toString(attrState));
                if (attrState != null) {
                    IoTElmStateBlock objElmStateEvent = objState.getElementState(eidElm[1]);
                    // The attribute array is stored under its own first value, the attribute id.
                    // This replaces any earlier value for that attribute on the element.
                    objElmStateEvent.getStatesNotNull().put(attrState[0], attrState);
                    serviceCallback.onEventAttrStateChange(objState.getId(), eidElm[1], attrState);
                }
                blockType = this.getBlockType();

                ILogR.D(TAG, Arrays.toString(eidElm), "stateEvt", Arrays.toString(attrState));
            }

            ILogR.D(TAG, "readNotifyStateEventValue2updated", new JsonUtils().toJson(objState));
            // The cached state is written back and onDeviceStateUpdated fires once per eid, after
            // all its attribute events.
            RogoApp.updateState(eidElm[0],objState);
            serviceCallback.onDeviceStateUpdated(objState.getId());
            eidElm = this.readCheckEidElm();
        }


    }


    public synchronized void readStateReportDeprecated(){
        ILogR.D(TAG, "readStateReportDeprecated");
    }

    /**
     * state report new methods.
     */

    public synchronized void readStateReport(RogoAppServiceCallback serviceCallback) {
        ILogR.D(TAG, "readStateReport");
        // A missing leading hex id skips the whole report. The id, MAC and product id read here
        // are positioning reads only.
        String id = this.readCheckHexId();
        if (id != null) {
            String mac = this.readCheckMac();
            String productId = this.readCheckHexId();

            int[] eidElm = this.readCheckEidElm();
            while (eidElm != null) {
                IoTObjState objState = RogoApp.getObjState(eidElm[0]);
                IoTElmStateBlock elmState = null;

                if (objState != null) {
                    elmState = objState.getElementState(eidElm[1]);
                }

                // Attribute values are applied through ElmStateUtil.updateBlock even when elmState
                // is null because the eid has no cached state. This keeps the block stream
                // consumed.
                int[] attrValue = this.readCheckBlockAttrValue();
                while (attrValue != null) {
                    ILogR.D(TAG, Arrays.toString(eidElm), "readStateReport:attrValue", Arrays.toString(attrValue));
                    ElmStateUtil.updateBlock(elmState, attrValue, false);
                    attrValue = this.readCheckBlockAttrValue();
                }

                if (objState != null) {
                    RogoApp.updateState(eidElm[0], objState);
                }

                // An optional MAC and product id may follow each eid group. They are read only to
                // advance past them.
                mac = this.readCheckMac();
                productId = this.readCheckHexId();

                eidElm = this.readCheckEidElm();
            }

            // Second phase: each report-option block lists which cached attribute values are
            // pushed to the service as events.
            byte[] attrReportOption = this.readCheckAttrReportOption();

            while (attrReportOption != null) {

                ILogR.D(TAG, "readStateReport:attrReportOption", Arrays.toString(attrReportOption));

                // Bytes from index 3 onward are option codes. For example, [a,b,c,32] means a
                // third-party linking id and a string id follow, and both are read once.
                for (int i = 3; i < attrReportOption.length; i++) {
                    switch (attrReportOption[i]) {
                        // report to a third-party service
                        case 32: {
                            ILogR.D(TAG, "readStateReport:hasReportGoogle");
                            this.readCheckLinkingId3rdService();
                            this.readCheckStringId();
                        }
                        break;
                        default:
                            break;
                    }
                }

                int ide = this.readCheckEid();
                int[] elmReport;
                IoTElmStateBlock iotElm;
                // The eid list ends when readCheckEid yields 0. Each eid is followed by
                // element-type-attribute blocks until none remain.
                while (ide != 0) {
                    IoTObjState objState = RogoApp.getObjState(ide);
                    elmReport = this.readCheckElmTypeAttrs();
                    while (elmReport != null) {

                        int elm = elmReport[0];
                        if (objState != null) {
                            iotElm = objState.getElementState(elm);
                            if (iotElm != null) {
                                // elmReport[0] is the element and attribute ids start at index 2.
                                // For each id, the value now in the cached state (already updated
                                // in the first phase) is sent through onEventAttrStateChange. Ids
                                // with no cached value are skipped.
                                for (int j = 2; j < elmReport.length; j++) {
                                    int attrId = elmReport[j];
                                    int[] attrVal = iotElm.getStatesNotNull().get(attrId);
                                    if (attrVal != null) {
                                        ILogR.D(TAG, "readStateReport:IdelmReport", objState.getId(), elm, Arrays.toString(attrVal));
                                        serviceCallback.onEventAttrStateChange(objState.getId(), elmReport[0], attrVal);
                                    }
                                }
                            }
                        }
                        elmReport = this.readCheckElmTypeAttrs();
                    }

                    ide = this.readCheckEid();
                }

                attrReportOption = this.readCheckAttrReportOption();
            }

        }
    }


    public synchronized void syncNotifyStateDeviceEid(RogoAppServiceCallback serviceCallback, AckStatusCallback ackStatusCallback) {

        // The first hex id is discarded. The second, and the one read after each eid group, is
        // kept only for logging unknown eids.
        this.readCheckHexId();
        String devId = this.readCheckHexId();
        int[] eidElm = this.readCheckEidElm();
        IoTObjState objState;
        IoTElmStateBlock state;
        // This flag spans the whole message. Only the first accessory/USB info attribute of the
        // message clears the stored accessory USB info, and only on that element. Later such
        // attributes add to it instead of wiping it again.
        boolean firstUsbInfo = true;
        while (eidElm != null) {

            objState = RogoApp.getObjState(eidElm[0]);
            if (objState != null) {
                state = objState.getElementState(eidElm[1]);

                int[] attrState = this.readCheckBlockAttrValue();
                while (attrState != null) {
                    int attr = attrState[0];
                    // The listed attribute ids trigger the one-time clear. All attributes, these
                    // included, are then applied by updateBlock.
                    switch (attr) {
                        // detected accessory / USB device info attributes
                        case 46080:
                        case 46081:
                        case 46082:
                        case 46083:
                        case 46095: {
                            if (firstUsbInfo) {
                                firstUsbInfo = false;
                                ILogR.D(TAG, "clearInfoAccessoryUsbDevice");
                                state.clearInfoAccessoryUsbDevice();
                            }
                        }
                        break;
                    }
                    ElmStateUtil.updateBlock(state, attrState, false);
                    attrState = this.readCheckBlockAttrValue();
                }

                ILogR.D(TAG, "syncNotifyStateDeviceEid:broadcast", new JsonUtils().toJson(objState));
                RogoApp.updateState(eidElm[0], objState);

                // The callback fires only for eids with cached state. For unknown eids the
                // attribute blocks are drained and logged.
                serviceCallback.onDeviceStateUpdated(objState.getId());

            } else {
                int[] attrState;
                ILogR.D(TAG, "devId", devId, Arrays.toString(eidElm));
                attrState = this.readCheckBlockAttrValue();
                while (attrState != null) {
                    ILogR.D(TAG, "attrState", Arrays.toString(attrState));
                    attrState = this.readCheckBlockAttrValue();
                }
            }

            devId = this.readCheckHexId();
            eidElm = this.readCheckEidElm();
        }

        // A success status with ack id and 0 is reported after the whole message is consumed, even
        // if no eid matched.
        if (ackStatusCallback != null) {
            ackStatusCallback.onStatus(
                    ackStatusCallback.getAckId(),
                    IoTAckStatus.RepliedStatusSuccess,
                    0);

        }
    }


    /**
     * 收到数据块里面的传感器数据。
     */
    public synchronized void syncSensorData(RogoAppServiceCallback serviceCallback) {
        // The info array holds eid [0], element [1], attribute [2], year [3], day [4], cp [5] and
        // pp [6]. Any other length, or an eid with no stored device, leaves the log blocks unread.
        int[] stateSensorInfo = this.readCheckStateSensorInfo();

        if (stateSensorInfo != null) {
            if (stateSensorInfo.length == 7) {
                RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "eid", stateSensorInfo[0]);
                if (rogoDevice != null) {
                    // The summary row is keyed by [1] and [2] combined through
                    // ByteUtil.combineShortToInt. It is looked up by device uuid plus that key,
                    // and created with its element when it is missing.
                    long sortId = ByteUtil.combineShortToInt(stateSensorInfo[1],stateSensorInfo[2]);

                    RogoLogSensor sensor = RogoApp.dao().getItem(RogoLogSensor.class, DaoConst.DAO_DEVID_SORTID, rogoDevice.getUuid(), sortId);
                    if(sensor == null){
                        sensor = new RogoLogSensor(rogoDevice.getUuid(),sortId);
                        sensor.setElm(stateSensorInfo[1]);
                    }
                    // The summary row keeps attr 0 and always takes the latest cp and pp before it
                    // is saved.
                    sensor.setAttr(0);
                    sensor.setCp(stateSensorInfo[5]);
                    sensor.setPp(stateSensorInfo[6]);

                    RogoApp.dao().insertOrReplace(sensor);

                    // The command data short gives how many sort-id/data block pairs follow.
                    int msgLinkLength = this.getMsgCmdDataShort();


                    for (int i = 0; i < msgLinkLength; i++) {
                        byte[] sortIds = this.readCheckStateSensorLogSortId();

                        int[] sensorData = this.readCheckStateSensorLogData();
                        // When either block of a pair is missing, that entry is skipped but the
                        // count still goes on. Each entry stores a new row keyed by the sort id
                        // bytes as an unsigned long, with cp and pp taken from bytes 4-5 and 6-7.
                        if (sensorData != null && sortIds != null) {
                            long sort = ByteUtil.bytesToULong(sortIds);
                            int cp = ByteUtil.getUShort(sortIds[4],sortIds[5]);
                            int pp = ByteUtil.getUShort(sortIds[6],sortIds[7]);

                            RogoLogSensor rogoSensor = new RogoLogSensor(rogoDevice.getUuid(),sort);
                            rogoSensor.setElm(stateSensorInfo[1]);
                            rogoSensor.setAttr(stateSensorInfo[2]);
                            rogoSensor.setCp(cp);
                            rogoSensor.setPp(pp);
                            rogoSensor.setYear(stateSensorInfo[3]);
                            rogoSensor.setDay(stateSensorInfo[4]);
                            rogoSensor.setData(sensorData);
                            ILogR.D(TAG,"rogoSensorData",Arrays.toString(rogoSensor.getData()));

                            RogoApp.dao().insertOrReplace(rogoSensor);

                        }
                    }
                    // One callback covers the whole batch and is sent after all rows are saved.
                    serviceCallback.onDeviceLogSensorUpdated(rogoDevice.getUuid(), stateSensorInfo[1], stateSensorInfo[2]);

                }

            }
        }

    }

}
