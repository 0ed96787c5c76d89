package rogo.iot.share.iotmsg.builder;

import java.util.Collection;
import java.util.stream.IntStream;

import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;

public abstract class IoTMsgBlockBuilderBase extends IoTMsgBlockBase {
    private final String TAG = "MsgBlockBuilderBase";
    protected int index;

    /**
     * No room is reserved here. The payload must already have bytes.length free bytes at the
     * cursor, or the write throws ArrayIndexOutOfBoundsException. Use addBytesAndExtendData when
     * room has not been reserved.
     */
    public IoTMsgBlockBuilderBase addBytes(byte[] bytes) {
        writeBytes(index, bytes);
        index += bytes.length;
        return this;
    }

    /**
     * Like addBytes, this needs two bytes already reserved at the cursor.
     */
    public IoTMsgBlockBuilderBase addShort(int shortData) {
        writeShort(index, shortData);
        index += 2;
        return this;
    }

    /**
     * Needs one byte already reserved at the cursor.
     */
    public IoTMsgBlockBuilderBase addByte(byte b) {
        writeByte(index, b);
        index += 1;
        return this;
    }

    public IoTMsgBlockBuilderBase addBytesAndExtendData(byte[] data) {
        // Room must be reserved before writing, because addBytes only writes and advances.
        extendData(data.length);
        addBytes(data);
        return this;
    }

    public IoTMsgBlockBuilderBase addByteAndExtendData(byte b) {
        // Reserves one byte, then writes and advances the cursor.
        extendData(1);
        writeByte(index, b);
        index += 1;
        return this;
    }

    /**
     * Add device ID block with hex string.
     *
     * @param hexData Device ID.
     */
    public IoTMsgBlockBuilderBase addBlockIDHex(String hexData) {
        // A null id adds nothing, unlike addBlockIDString, where a null string throws.
        if (hexData == null) return this;
        return addBlockBytesArray(BLOCK_ID_HEX, true, ByteUtil.hexToBytes(hexData));
    }

    public IoTMsgBlockBuilderBase addBlockIDString(String idString) {
        // String.getBytes() uses the platform default charset, so the bytes may differ between
        // platforms for non-ASCII ids.
        return addBlockBytesArray(BLOCK_ID_STRING, true, idString.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockUuidV4(String uuidV4) {
        // Hyphens are removed so that only the hex digits reach hexToBytes. A 36-character UUID
        // leaves 32 digits.
        return addBlockBytesArray(BLOCK_ID_UUIDV4, true, ByteUtil.hexToBytes(uuidV4.replace("-", "")));
    }

    /**
     * Add mac address block with raw bytes.
     *
     * @param mac Mac address as bytes.
     */
    public IoTMsgBlockBuilderBase addBlockMacHex(byte[] mac) {
        return addBlockBytesArray(BLOCK_MAC_HEX, true, mac);
    }

    /**
     * Add mac address block with hex string.
     *
     * @param macHex Mac address as hex string.
     */
    public IoTMsgBlockBuilderBase addBlockMacHex(String macHex) {
        return addBlockBytesArray(BLOCK_MAC_HEX, true, ByteUtil.hexToBytes(macHex));
    }

    /**
     *
     * @param macUuidV4 MAC UUID v4
     */
    public IoTMsgBlockBuilderBase addBlockMacUuidV4(String macUuidV4) {
        // Hyphens are removed before hex parsing, as in addBlockUuidV4.
        return addBlockBytesArray(BLOCK_MAC_UUIDV4, true, ByteUtil.hexToBytes(macUuidV4.replace("-", "")));
    }

    /**
     * Add 3rd service linking ID block with hex string.
     *
     * @param linkingId 3rd service linking ID.
     */
    public IoTMsgBlockBuilderBase addBlockLinkingId3rdService(String linkingId) {
        return addBlockBytesArray(BLOCK_LINKING_ID_3RD_SERVICE, true, ByteUtil.hexToBytes(linkingId));
    }

    /**
     * Add data block with integer array.
     *
     * @param datas Data block as integer array.
     */
    public IoTMsgBlockBuilderBase addBlockData(int... datas) {
        // Unlike addBlockShortArray, an empty array here still writes a header with size 0, and a
        // null array throws.
        writeBlockHeader(BLOCK_DATA_RAW, true, datas.length * 2);
        for (int data : datas) {
            writeShort(index, data);
            index += 2;
        }
        return this;
    }

    public IoTMsgBlockBuilderBase addBlockData(byte[] datas) {
        return addBlockBytesArray(BLOCK_DATA_RAW, true, datas);
    }

    public IoTMsgBlockBuilderBase addBlockLargeData(byte[] datas) {
        // Large blocks carry a two-byte size, so the header is 3 bytes.
        return addBlockBytesArray(BLOCK_LARGE_DATA_RAW, false, datas);
    }

    public IoTMsgBlockBuilderBase addBlockString(String stringData) {
        if (stringData == null) return this;
        // A null string adds nothing.
        return addBlockBytesArray(BLOCK_DATA_STRING, true, stringData.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockUri(String uri) {
        return addBlockBytesArray(BLOCK_URI, false, uri.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockUrl(String url) {
        return addBlockBytesArray(BLOCK_URL, false, url.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockLargeString(String largeString) {
        return addBlockBytesArray(BLOCK_LARGE_STRING, false, largeString.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockShort(int number) {
        return addBlockBytesArray(BLOCK_DATA_SHORT, true, ByteUtil.shortToBytes(number));
    }

    public IoTMsgBlockBuilderBase addBlockInteger(int number) {
        return addBlockBytesArray(BLOCK_DATA_INTEGER, true, ByteUtil.intToBytes(number));
    }

    public IoTMsgBlockBuilderBase addBlockLong(long number) {
        return addBlockBytesArray(BLOCK_DATA_LONG, true, ByteUtil.longToBytes(number));
    }

    public IoTMsgBlockBuilderBase addBlockStringKeyOffBlockData(byte[] key) {
        return addBlockBytesArray(BLOCK_KEY_STRING_OF_BLOCKDATA, true, key);
    }

    public IoTMsgBlockBuilderBase addBlockHexKeyOfBlockData(byte[] key) {
        return addBlockBytesArray(BLOCK_KEY_HEX_OF_BLOCKDATA, true, key);
    }

    public IoTMsgBlockBuilderBase addBlockHexKeyOfBlockData(String hexKey) {
        return addBlockBytesArray(BLOCK_KEY_HEX_OF_BLOCKDATA, true, ByteUtil.hexToBytes(hexKey));
    }

    public IoTMsgBlockBuilderBase addBlockAttrInfo(int... attrInfo) {
        return addBlockShortArray(BLOCK_ATTR_INFO, true, attrInfo);
    }

    public IoTMsgBlockBuilderBase addBlockAttrValue(int... attrValue) {
        return addBlockShortArray(BLOCK_ATTR_VALUE, true, attrValue);
    }

    /**
     * Raw bytes with no block header. A null array adds nothing.
     */
    public IoTMsgBlockBuilderBase addBlock(byte... block) {
        if (block != null) {
            // Room is reserved for all bytes before the first write.
            extendData(block.length);
            for (byte b : block) {
                writeByte(index, b);
                index++;
            }
        }

        return this;
    }

    /**
     * Raw shorts with no block header, two bytes per value. A null array adds nothing.
     */
    public IoTMsgBlockBuilderBase addBlock(int... block) {
        if (block != null) {
            // Two bytes are reserved per value.
            extendData(block.length * 2);
            for (int shortData : block) {
                writeShort(index, shortData);
                index += 2;
            }
        }

        return this;
    }

    /**
     * Add EID mesh block
     */
    public IoTMsgBlockBuilderBase addBlockEid(int eid) {
        return addBlockBytesArray(BLOCK_EID, true, ByteUtil.shortToBytes(eid));
    }

    /**
     * Add EID:element info block
     */
    public IoTMsgBlockBuilderBase addBlockEidElm(int eid, int elm) {
        return addBlockShortArray(BLOCK_EID_ELM, true, eid, elm);
    }

    public IoTMsgBlockBuilderBase addBlockEidElm(int uid) {
        // Same block type as the two-short overload. Here the value comes from a single int.
        return addBlockBytesArray(BLOCK_EID_ELM, true, ByteUtil.intToBytes(uid));
    }

    /**
     * Add EID:element:sizeSetting info block
     */
    public IoTMsgBlockBuilderBase addBlockEidElmSizeSetting(int eid, int elm, int sizeSetting) {
        return addBlockShortArray(BLOCK_EID_ELM_SIZESETTING, true, eid, elm, sizeSetting);
    }

    /**
     * Add EID:element:virtual group info block
     */
    public IoTMsgBlockBuilderBase addBlockEidGrp(int eid, int grp) {
        return addBlockShortArray(BLOCK_EID_GRP, true, eid, grp);
    }

    /**
     * Add EID, development ID, type, API version block.
     *
     * @param eidDevInfo Values of EID, development ID, type, API version.
     */
    public IoTMsgBlockBuilderBase addBlockEidInfo(int... eidDevInfo) {
        return addBlockShortArray(BLOCK_EID_INFO, true, eidDevInfo);
    }

    /**
     * Add state sensor info block
     *
     * @param stateSensorInfo sid, address, protocol, eid
     */
    public IoTMsgBlockBuilderBase addBlockStateSensorInfo(int... stateSensorInfo) {
        return addBlockShortArray(BLOCK_STATE_SENSOR_INFO, true, stateSensorInfo);
    }

    /**
     * Add supported Elm:Element object: with support attributes
     *
     * @param elementInfo An array of {@code elmType:attr0:attr1:...attrN}
     */
    public IoTMsgBlockBuilderBase addBlockElmTypeAttrs(int[] elementInfo) {
        return addBlockShortArray(BLOCK_ELM_TYPE_ATTRS, true, elementInfo);
    }

    /**
     * Add supported Elm:Element object: with support attributes
     *
     * @param element An element type
     * @param devType An element device type
     * @param attrs   An array of attribute type
     */
    public IoTMsgBlockBuilderBase addBlockElmTypeAttrs(int element, int devType, int[] attrs) {
        // element and devType are always written, so a null attrs still yields a 4-byte block.
        // Example: 3 attrs make 5 shorts, which is 10 data bytes.
        int sizeArray = attrs != null ? attrs.length + 2 : 2;
        writeBlockHeader(BLOCK_ELM_TYPE_ATTRS, true, sizeArray * 2);
        writeShort(index, element);
        index += 2;
        writeShort(index, devType);
        index += 2;
        if (attrs != null) {
            for (int shortData : attrs) {
                writeShort(index, shortData);
                index += 2;
            }
        }
        return this;
    }

    /**
     * Add supported Elm:Element object: with support group
     *
     * @param element An element type
     * @param devType An element device type
     * @param vgrps   An array of virtual group
     */
    public IoTMsgBlockBuilderBase addBlockElmTypeGrps(int element, int devType, int[] vgrps) {
        // Same layout as addBlockElmTypeAttrs with the group list in place of attributes. A null
        // vgrps gives a 4-byte block.
        int sizeArray = vgrps != null ? vgrps.length + 2 : 2;
        writeBlockHeader(BLOCK_ELM_TYPE_GRPS, true, sizeArray * 2);
        writeShort(index, element);
        index += 2;
        writeShort(index, devType);
        index += 2;
        if (vgrps != null) {
            for (int shortData : vgrps) {
                writeShort(index, shortData);
                index += 2;
            }
        }
        return this;
    }

    /**
     * Add supported GRP:Group object: with support elements
     *
     * @param grp  virtual group
     * @param elms An array of element type
     */
    public IoTMsgBlockBuilderBase addBlockGrpElms(int grp, int[] elms) {
        // grp is always written, so a null elms still yields a 2-byte block.
        int sizeArray = elms != null ? elms.length + 1 : 1;
        writeBlockHeader(BLOCK_GRP_ELMS, true, sizeArray * 2);
        writeShort(index, grp);
        index += 2;
        if (elms != null) {
            for (int shortData : elms) {
                writeShort(index, shortData);
                index += 2;
            }
        }
        return this;
    }

    /**
     * Add EID:communication Protocol:Elements block
     *
     * @param eid  eid
     * @param prtc Protocol Type
     * @param elms Elements; all of them are written
     */
    public IoTMsgBlockBuilderBase addBlockEidPrtcElms(int eid, int prtc, int[] elms) {
        // Every element follows eid and prtc, as readCheckEidPrtcElmsToEidPrtcUids reads the
        // block. A null elms throws before anything is written.
        return addBlockShortArray(BLOCK_EID_PRTC_ELMS, true, IntStream.concat(IntStream.of(eid, prtc), IntStream.of(elms)).toArray());
    }

    /**
     * Add Smart id block
     */
    public IoTMsgBlockBuilderBase addBlockSmid(int smid) {
        return addBlockBytesArray(BLOCK_SMID, true, ByteUtil.shortToBytes(smid));
    }

    /**
     * Add Smart:EID:root_eid:comm_protocol:filter:cmdSize Info block
     *
     * @param smartCmdInfo smartId, eid, rootEid, prtc, filterEid, cmdSize
     */
    public IoTMsgBlockBuilderBase addBlockSmidEidRooteidPrtcFilterCmdsize(int... smartCmdInfo) {
        return addBlockShortArray(BLOCK_SMID_EID_ROOTEID_PRTC_FILTER_CMDSIZE, true, smartCmdInfo);
    }

    /**
     * Add CMD:Smart:Delay_time block
     *
     * @param smidCmdCfm comdId, cmdStatus, timeDelay
     */
    public IoTMsgBlockBuilderBase addBlockEidCfmCmd(int... smidCmdCfm) {
        return addBlockShortArray(BLOCK_EID_CFMCMD, true, smidCmdCfm);
    }

    /**
     * Add Mode(auto/manual):Smart_id:Trigger block
     *
     * @param smidTriggerCfm smid,mode,cfmCmd
     */
    public IoTMsgBlockBuilderBase addBlockEidModeCfmTrigger(int... smidTriggerCfm) {
        return addBlockShortArray(BLOCK_EID_MODE_TIME_CFMTRIGGER, true, smidTriggerCfm);
    }

    /**
     * Add Trigger information announcement block
     *
     * @param smidEidRooteidType smid, eid, rootEid, type
     */
    public IoTMsgBlockBuilderBase addBlockTriggerAnnounceInfo(int... smidEidRooteidType) {
        return addBlockShortArray(BLOCK_TRIGGER_ANNOUNCE_INFO,
                true,
                smidEidRooteidType);
    }

    /**
     * Add Trigger information as the validation key
     *
     * @param mixOwner owner token
     * @param mixExt   ext token
     */
    public IoTMsgBlockBuilderBase addBlockTriggerKey(int mixOwner, int mixExt) {
        // The array holds four shorts, two from each token, which assumes intToShort yields two
        // values per int. More than two from either call would overflow the array.
        final int mixSize = 4;
        // This local index only walks triggerKey. It hides the write cursor field, which is
        // advanced later by addBlockShortArray.
        int index = 0;
        int[] triggerKey = new int[mixSize];
        int[] oUids = ByteUtil.intToShort(mixOwner);
        for (int val : oUids) {
            triggerKey[index] = val;
            index++;
        }
        int[] eUids = ByteUtil.intToShort(mixExt);
        for (int val : eUids) {
            triggerKey[index] = val;
            index++;
        }

        return addBlockShortArray(BLOCK_TRIGGER_KEY, true,
                triggerKey);
    }

    /**
     * Add Trigger mix information
     *
     * @param triggerMix mix + tid
     */
    public IoTMsgBlockBuilderBase addBlockTriggerMix(int... triggerMix) {
        return addBlockShortArray(BLOCK_TRIGGER_MIX, true,
                triggerMix);
    }

    /**
     * Add Trigger information as the validation key
     *
     * @param triggerKey ownerToken, extToken
     */
    public IoTMsgBlockBuilderBase addBlockTriggerKey(int[] triggerKey) {
        return addBlockShortArray(BLOCK_TRIGGER_KEY, true,
                triggerKey);
    }

    /**
     * Add Report Option number
     *
     * @param blockReportOption reportType, reportNoElement
     */
    public IoTMsgBlockBuilderBase addBlockReportOption(byte... blockReportOption) {
        return addBlockBytesArray(BLOCK_ATTR_REPORT_OPTION,
                true,
                blockReportOption);
    }

    /**
     * Add Element with the event reverse action
     *
     * @param smidElmCmd smid, eid, elm, cmd
     */
    public IoTMsgBlockBuilderBase addBlockAttrValueReverseDelayElm(int... smidElmCmd) {
        return addBlockShortArray(BLOCK_ATTR_VALUE_REVERSE_DELAY_ELM,
                true,
                smidElmCmd);
    }

    /**
     * Add Smart id:eid:rootEid
     */
    public IoTMsgBlockBuilderBase addBlockSmidEidRooteid(int smartId, int eidOwner, int eidTarget) {
        return addBlockShortArray(BLOCK_SMID_EID_ROOTEID, true,
                smartId, eidOwner, eidTarget);
    }

    /**
     * Add Smart id:eid
     */
    public IoTMsgBlockBuilderBase addBlockSmidEid(int smartId, int eid) {
        return addBlockShortArray(BLOCK_SMID_EID, true, smartId, eid);
    }

    /**
     * Add Smart id:TriggerType
     */
    public IoTMsgBlockBuilderBase addBlockSmidTriggertype(int smartId, int triggerType) {
        return addBlockShortArray(BLOCK_SMID_TRIGGERTYPE, true, smartId, triggerType);
    }

    /**
     * Add zone control info
     */
    public IoTMsgBlockBuilderBase addBlockZoneControlInfo(int... zoneControlInfo) {
        return addBlockShortArray(BLOCK_TRIGGER_ZONE_CONTROL_INFO, true, zoneControlInfo);
    }

    /**
     * Add Wifi info: auth type + rssi
     *
     * @param wifiInfo IoTWifiInfo
     * @return a wifi info that includes {@code auth_type:rssi}, rssi written with its sign inverted
     */
    public IoTMsgBlockBuilderBase addBlockWifiAuthTypeRssi(IoTWifiInfo wifiInfo) {
        if (wifiInfo != null) {
            // RSSI is negated, so -65 is written as 65 and the short holds a positive value. A
            // null wifiInfo adds nothing.
            return addBlockShortArray(BLOCK_WIFI_AUTHTYPE_RSSI, true,
                    wifiInfo.getAuthType(),
                    wifiInfo.getRssi() * -1);
        }
        return this;
    }

    /**
     * Add Wifi softAP option info: interface number + auth type
     *
     * @return a softAP opt info that includes {@code inf_no:auth_type}
     */
    public IoTMsgBlockBuilderBase addBlockWifiSoftApOption(int infNo, int authType) {
        return addBlockShortArray(BLOCK_WIFI_SOFTAP_OPTION, true,
                infNo, authType);
    }

    /**
     * Add Network interface info
     *
     * @param networkInfo a network interface info
     * @return a network interface info block includes {@code inf_no:native:dhcp:address}
     */
    public IoTMsgBlockBuilderBase addBlockNetworkInterfaceInfo(int... networkInfo) {
        // A null array adds nothing. An empty one is dropped in addBlockShortArray.
        if (networkInfo != null) {
            return addBlockShortArray(BLOCK_NETWORK_INTERFACE_INFO, true,
                    networkInfo);
        }
        return this;
    }

    /**
     * Add Network interface connect status
     *
     * @param networkConnectStatus a network interface connect status
     * @return a network interface status block includes {@code inf_no:connect_status}
     */
    public IoTMsgBlockBuilderBase addBlockNetworkInterfaceStatus(int... networkConnectStatus) {
        if (networkConnectStatus != null) {
            return addBlockShortArray(BLOCK_NETWORK_INTERFACE_STATUS, true,
                    networkConnectStatus);
        }
        return this;
    }

    /**
     * Add Device version info
     *
     * @param version a version info
     * @return a version block includes {@code major:minor:release:build}
     */
    public IoTMsgBlockBuilderBase addBlockVersion(byte... version) {
        if (version != null) {
            return addBlockBytesArray(BLOCK_VERSION, true, version);
        }
        return this;
    }

    /**
     * Add Device protocol info
     *
     * @param protocolInfo a protocol info
     * @return a protocol info block includes {@code signature:protocol:version}
     */
    public IoTMsgBlockBuilderBase addBlockProtocolInfo(int... protocolInfo) {
        if (protocolInfo != null) {
            return addBlockShortArray(BLOCK_PROTOCOL_INFO, true, protocolInfo);
        }
        return this;
    }

    /**
     * Add Device time job info
     *
     * @param timeJob a time job info
     * @return a time job block includes {@code timezone:dnd:ntp}
     */
    public IoTMsgBlockBuilderBase addBlockTimeJob(int... timeJob) {
        if (timeJob != null) {
            return addBlockShortArray(BLOCK_TIMEJOB, true, timeJob);
        }
        return this;
    }

    /**
     * Add Device time config info
     *
     * @param timeCfg a time config info
     * @return a time config block includes {@code second offset:min offset:hour offset}
     */
    public IoTMsgBlockBuilderBase addBlockTimeCfg(int... timeCfg) {
        if (timeCfg != null) {
            return addBlockShortArray(BLOCK_TIMECFG, true, timeCfg);
        }
        return this;
    }

    /**
     * Add Unix time block
     *
     * @param unixTime unix time
     */
    public IoTMsgBlockBuilderBase addBlockTimeDate(long unixTime) {
        // Zero or negative times add no block.
        if (unixTime > 0) {
            return addBlockBytesArray(BLOCK_TIMEDATE, true, ByteUtil.longToBytes(unixTime));
        }
        return this;
    }

    /**
     * Add state sensor log sort id block
     *
     * @param sensorTid sensor's Linkup time
     */
    public IoTMsgBlockBuilderBase addBlockStateSensorLogSortId(long sensorTid) {
        // Zero or negative ids add no block.
        if (sensorTid > 0) {
            return addBlockBytesArray(BLOCK_STATE_SENSOR_LOG_SORTID, true, ByteUtil.longToBytes(sensorTid));
        }
        return this;
    }

    public IoTMsgBlockBuilderBase addBlockTimeScheduleDayWeek(int time, int[] dayWeeks) {
        int[] timeDayWeeks = new int[dayWeeks.length];
        for (int i = 0; i < dayWeeks.length; i++) {
            // Each entry combines a minute of the day with a day offset in one short. Example:
            // time 480 on day 2 gives 480 + 2 * 1440 = 3360. An empty dayWeeks adds no block, and
            // a null one throws.
            timeDayWeeks[i] = time + dayWeeks[i] * 1440; //Number of minutes of a day
        }
        return addBlockShortArray(BLOCK_TIMESCHEDULE_DAYWEEKS, true, timeDayWeeks);
    }

    public IoTMsgBlockBuilderBase addBlockTimeScheduleDayWeekUtc0(int time, int[] dayWeeks) {
        int[] timeDayWeeks = new int[dayWeeks.length];
        for (int i = 0; i < dayWeeks.length; i++) {
            // Same encoding as addBlockTimeScheduleDayWeek, with a different block type. Example:
            // time 60 on day 0 stays 60.
            timeDayWeeks[i] = time + dayWeeks[i] * 1440; //Number of minutes of a day
        }
        return addBlockShortArray(BLOCK_TIMESCHEDULE_DAYWEEKS_UTC0, true, timeDayWeeks);
    }

    /**
     * Add Trigger element info
     *
     * @param triggerInf trigger element info values
     */
    public IoTMsgBlockBuilderBase addBlockTriggerElmInfo(int... triggerInf) {
        return addBlockShortArray(BLOCK_TRIGGER_ELM_INFO, true,
                triggerInf);
    }

    /**
     * Add Trigger element extra info
     */
    public IoTMsgBlockBuilderBase addBlockTriggerElmExtInfo(int... triggerInfExt) {
        return addBlockShortArray(BLOCK_TRIGGER_ELM_EXT_INFO, true,
                triggerInfExt);
    }

    /**
     * Add Pairing option for RF 3rd party bind
     *
     * @param info3rd RF info block
     * @return a 3rd party pairing info block includes {@code key:data}
     */
    public IoTMsgBlockBuilderBase addBlockInfo3rd(int... info3rd) {
        return addBlockShortArray(BLOCK_INFO_3RD, true, info3rd);
    }

    /**
     * Add pairing specific vendor info: manufacture id and vendor version
     *
     * @param vendorInfo block
     * @return a pairing vendor info block includes {@code mid:ver}
     */
    public IoTMsgBlockBuilderBase addBlockVendorInfo(int... vendorInfo) {
        return addBlockShortArray(BLOCK_VENDOR_INFO, true, vendorInfo);
    }

    /**
     * Add mesh device keying material
     *
     * @param devKeyHex block
     * @return a mesh device key block includes mesh device pair key info
     */
    public IoTMsgBlockBuilderBase addBlockMeshDevKey(String devKeyHex) {
        // A null key adds nothing.
        if (devKeyHex != null) {
            return addBlockBytesArray(BLOCK_MESH_DEVKEY, true,
                    ByteUtil.hexToBytes(devKeyHex));
        }

        return this;
    }

    /**
     * Add IR command header
     *
     * @param irCmdHeader block
     * @return an IR command header block includes IR command header info
     */
    public IoTMsgBlockBuilderBase addBlockIrCmdHeader(String irCmdHeader) {
        // IR header and data are large blocks, with a two-byte size.
        if (irCmdHeader != null) {
            return addBlockBytesArray(BLOCK_IR_ZIP_CMD_HEADER, false,
                    ByteUtil.hexToBytes(irCmdHeader));
        }
        return this;
    }

    /**
     * Add IR command data
     *
     * @param irCmdData block
     * @return an IR command data block includes IR command body info
     */
    public IoTMsgBlockBuilderBase addBlockIrCmdData(String irCmdData) {
        if (irCmdData != null) {
            return addBlockBytesArray(BLOCK_IR_ZIP_CMD_DATA, false,
                    ByteUtil.hexToBytes(irCmdData));
        }
        return this;
    }

    /**
     * Add mesh device keying material
     *
     * @param devKey block
     * @return a mesh device key block includes mesh device pair key info
     */
    public IoTMsgBlockBuilderBase addBlockMeshDevKey(byte[] devKey) {
        // A null key adds nothing.
        if (devKey != null) {
            return addBlockBytesArray(BLOCK_MESH_DEVKEY, true, devKey);
        }

        return this;
    }

    /**
     * Add Element with the attribute value info
     */
    public IoTMsgBlockBuilderBase addBlockElementAttrValue(int... elmsAttrValue) {
        return addBlockShortArray(BLOCK_ELM_ATTR_VALUE,
                true,
                elmsAttrValue);
    }

    /**
     * Add Cinf block
     */
    public IoTMsgBlockBuilderBase addBlockCinf(int cinfInt) {
        return addBlockBytesArray(BLOCK_CINF, true,
                ByteUtil.intToBytes(cinfInt));
    }

    /**
     * Add Cinf block
     */
    public IoTMsgBlockBuilderBase addBlockCinf(String cinfHex) {
        return addBlockBytesArray(BLOCK_CINF, true,
                ByteUtil.hexToBytes(cinfHex));
    }

    public IoTMsgBlockBuilderBase addBlockCinf(byte[] cinf) {
        return addBlockBytesArray(BLOCK_CINF, true, cinf);
    }

    /**
     * Add Cinf block: a short address info
     */
    public IoTMsgBlockBuilderBase addBlockCinf(int protocol, int nwkAddr) {
        // Same block type as the other addBlockCinf overloads, written as two shorts.
        return addBlockShortArray(BLOCK_CINF, true,
                protocol, nwkAddr);
    }

    public IoTMsgBlockBuilderBase addBlockElms(int... elements) {
        return addBlockShortArray(BLOCK_ELMS, true, elements);
    }

    public IoTMsgBlockBuilderBase addBlockAttribute(int... attributes) {
        return addBlockShortArray(BLOCK_ATTRS, true, attributes);
    }

    /**
     * Add state log cid block
     *
     * @param stateCid sensor cluster identifier.
     */
    public IoTMsgBlockBuilderBase addBlockStateLogCid(int stateCid) {
        return addBlockShortArray(BLOCK_STATE_AND_LOG_CID_DEPRECATED, true, stateCid);
    }

    /**
     * Add state sensor log data block
     *
     * @param data sensor type, moa, logic evt, op tp, validity, len sensor name
     */
    public IoTMsgBlockBuilderBase addBlockStateSensorLogData(int... data) {
        return addBlockShortArray(BLOCK_STATE_SENSOR_LOG_DATA, true, data);
    }

    public IoTMsgBlockBuilderBase addBlockPairingDeviceName(String devName) {
        return addBlockBytesArray(BLOCK_PAIRING_DEV_NAME, true, devName.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockPairingDeviceManufacturerName(String deviceManufacturerName) {
        return addBlockBytesArray(BLOCK_PAIRING_DEV_MANUFACTURER_NAME, true, deviceManufacturerName.getBytes());
    }

    public IoTMsgBlockBuilderBase addBlockPairingRfDeviceInfo(int... devRfInfo) {
        return addBlockShortArray(BLOCK_PAIRING_RF_DEVICE_INFO, true, devRfInfo);
    }

    public IoTMsgBlockBuilderBase addBlockPairingZigbeeDeviceInfo(int... devZigbeeInfo) {
        return addBlockShortArray(BLOCK_PAIRING_ZIGBEE_DEVICE_INFO, true, devZigbeeInfo);
    }

    public IoTMsgBlockBuilderBase addBlockPairingZigbeeEndpointInfo(int endpointId, int status, int[] inCluster, int[] outCluster) {
        // A null cluster list is written as a count of 0 rather than being skipped, so the block
        // layout stays fixed.
        if (inCluster == null) {
            inCluster = new int[0];
        }

        if (outCluster == null) {
            outCluster = new int[0];
        }

        // Counted in shorts: endpointId and status (2), the in-cluster count (1), the in-clusters,
        // the out-cluster count (1) and the out-clusters. Example: 2 in and 1 out give 2+1+2+1+1 =
        // 7 shorts, so 14 data bytes.
        int size = 2 + 1 + inCluster.length + 1 + outCluster.length;
        writeBlockHeader(BLOCK_PAIRING_ZIGBEE_ENDPOINT_INFO, true, size * 2);
        writeShort(index, endpointId);
        index += 2;
        writeShort(index, status);
        index += 2;
        writeShort(index, inCluster.length);
        index += 2;
        for (int shortData : inCluster) {
            writeShort(index, shortData);
            index += 2;
        }
        writeShort(index, outCluster.length);
        index += 2;
        for (int shortData : outCluster) {
            writeShort(index, shortData);
            index += 2;
        }
        return this;
    }

    /*************Low Level methods**************/
    private void writeBlockHeader(byte blockType, boolean isSmallData, int dataSizeToWrite) {
        // Grows the payload by the data size plus the header, then writes the header at the
        // cursor. Every caller must then write exactly dataSizeToWrite bytes, or the next block
        // lands on unwritten or out-of-range space. Example: three shorts in a small block take 6
        // data bytes plus 2 header bytes, so the payload grows by 8.
        extendData(dataSizeToWrite + (isSmallData ? 2 : 3)); //2 or 3 bytes for block header: blockType + blockSize

        //Write block header
        writeByte(index, blockType);
        index += 1;
        // A small block stores its size in one byte, so it only suits data that fits in that byte.
        // A large block stores the size as a short, which is why its header is 3 bytes instead of
        // 2.
        if (isSmallData) {
            writeByte(index, ByteUtil.getUByte(dataSizeToWrite));
            index += 1;
        } else {
            writeShort(index, dataSizeToWrite);
            index += 2;
        }
    }

    public void extendData(int extendSize) {
        // The array grows by exactly extendSize and the old bytes are copied over, so nothing
        // already written is lost and the cursor stays where it was. Each call allocates and
        // copies the whole payload.
        byte[] largerArray = new byte[payload.length + extendSize];
        System.arraycopy(payload, 0, largerArray, 0, payload.length);
        payload = largerArray;
    }

    protected void writeShort(int index, int data) {
        payload[index] = ByteUtil.getUShortB0(data);
        payload[index + 1] = ByteUtil.getUShortB1(data);
    }

    protected void writeByte(int index, byte data) {
        payload[index] = data;
    }

    /**
     * The index parameter hides the cursor field. These low-level writes never advance the cursor
     * and never reserve room; the caller must do both.
     */
    protected void writeLong(int index, long data) {
        byte[] longData = ByteUtil.longToBytes(data);
        for (byte b : longData) {
            payload[index] = b;
            index++;
        }
    }

    protected void writeString(int index, String data) {
        byte[] stringData = data.getBytes();
        for (byte b : stringData) {
            payload[index] = b;
            index++;
        }
    }

    protected void writeBytes(int index, byte[] bytes) {
        for (byte b : bytes) {
            payload[index] = b;
            index++;
        }
    }

    protected void writeBytes(int index, Collection<Byte> bytes) {
        for (byte b : bytes) {
            payload[index] = b;
            index++;
        }
    }

    /**************Utility methods***************/

    /**
     * Add a block with blockType and bytes array as dataValues
     *
     * @param blockType   Block type.
     * @param isSmallData if TRUE, then sizeOfDataValues is a byte
     *                    if FALSE, then sizeOfDataValues is a short
     * @param bytes       Data values.
     *                    SHORT_TYPE | BLOCK_TYPE_1B | sizeOfDataIn1B | dataVals[]
     *                    SHORT_TYPE | BLOCK_TYPE_2B | sizeOfDataIn2B | dataVals[]
     */
    public IoTMsgBlockBuilderBase addBlockBytesArray(byte blockType, boolean isSmallData, byte... bytes) {
        // A null or empty array adds nothing, so no block is ever written with a zero length.
        if (bytes == null) return this;
        int sizeArray = bytes.length;
        if (sizeArray <= 0) return this;

        writeBlockHeader(blockType, isSmallData, sizeArray); //Write Block header: blockType + blockSize

        //Write Block data
        for (byte b : bytes) {
            writeByte(index, b);
            index++;
        }

        return this;
    }

    /**
     * Add a block with blockType and integer array as dataValues, one byte per value
     *
     * @param blockType    Block type.
     * @param isSmallData, 1: data short type, 0: data large type
     * @param byteIntArray Data values.
     *                     SHORT_TYPE | BLOCK_TYPE_1B | sizeOfDataIn1B | dataVals[]
     *                     SHORT_TYPE | BLOCK_TYPE_2B | sizeOfDataIn2B | dataVals[]
     */
    public IoTMsgBlockBuilderBase addBlockIntBytesArray(byte blockType, boolean isSmallData, int... byteIntArray) {
        // Each int keeps only the byte that getUByte returns, so the data size is one byte per
        // value, not two.
        if (byteIntArray == null) return this;
        int sizeArray = byteIntArray.length;
        if (sizeArray <= 0) return this;

        writeBlockHeader(blockType, isSmallData, sizeArray); //Write Block header: blockType + blockSize

        //Write Block data
        for (int shortData : byteIntArray) {
            writeByte(index, ByteUtil.getUByte(shortData));
            index++;
        }

        return this;
    }

    /**
     * Add a block with blockType and integer array as dataValues
     *
     * @param blockType    Block type.
     * @param isSmallData, 1: data short type, 0: data large type
     * @param shortArray   Data values.
     *                     SHORT_TYPE | BLOCK_TYPE_1B | sizeOfDataIn1B | dataVals[]
     *                     SHORT_TYPE | BLOCK_TYPE_2B | sizeOfDataIn2B | dataVals[]
     */
    public IoTMsgBlockBuilderBase addBlockShortArray(byte blockType, boolean isSmallData, int... shortArray) {
        // The size is given in bytes, twice the value count. Example: (65, true, 3, 7) writes type
        // 65, size 4, then the two shorts, growing the payload by 6.
        if (shortArray == null) return this;
        int sizeArray = shortArray.length;
        if (sizeArray <= 0) return this;

        writeBlockHeader(blockType, isSmallData, sizeArray * 2); //Write Block header: blockType + blockSize

        //Write Block data
        for (int shortData : shortArray) {
            writeShort(index, shortData);
            index += 2;
        }

        return this;
    }

    public abstract byte[] build();
}
