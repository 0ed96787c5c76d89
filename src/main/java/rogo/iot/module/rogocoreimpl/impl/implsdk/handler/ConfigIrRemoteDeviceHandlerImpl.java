/*
 * Sets up infrared remotes under an IR hub device and learns or tests their key codes. Remote
 * libraries and key data are read from the local DAO and fetched through the cloud sync API when
 * missing. Test commands send the remote's header entry (key 65534) together with one key's data
 * to the hub. Keys learned through learnIr build up in two shared collections that
 * addIrRemoteLearned reads, and stopLearnIr clears. The three add paths each build a RogoDevice
 * rooted at the hub and pass it to the service, differing in product id, features and protocolCtl
 * value.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.basesdk.define.IoTIrCode;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckIrHubAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.define.ir.IoTIrPrtc;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyDeviceAvailableAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyLearnIrAck;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.app.utils.RogoDeviceUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ArrayUtil;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;

public class ConfigIrRemoteDeviceHandlerImpl implements ConfigIrRemoteDeviceHandler {
    /**
     * Log tag used by every debug line in this handler.
     */
    private final String TAG = "LearnIrDeviceHandler";
    /**
     * Service that every hub request, sync call and sub-device registration goes through.
     */
    private RogoSmartAppService service;
    /**
     * Key code to raw IR data from learnIr replies. A second reply for the same code overwrites
     * the first, and stopLearnIr empties the map.
     */
    HashMap<Integer, int[]> mListIrCodeLearned = new HashMap<>();
    /**
     * Distinct values seen across all learned raw data, kept in first-seen order; filled only by
     * learnIr and cleared by stopLearnIr.
     */
    ArrayList<Integer> mListDataNumber = new ArrayList<>();
    /**
     * Callback of the latest availability check. The ack handler reads this field rather than its
     * own argument, so a newer check or stopCheckIrHubAvailable redirects or silences replies to
     * earlier checks.
     */
    private CheckIrHubAvailableCallback mCheckIrHubAvailableCallback;

    public ConfigIrRemoteDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    /**
     * Returns the key set of the learned-code map, so it reflects codes learned by any learnIr
     * call on this handler and changes as learning continues or is stopped.
     */
    @Override
    public Collection<Integer> getIrCodeLearned(String irDevId) {
        return mListIrCodeLearned.keySet();
    }

    /**
     * Builds a new array on each call, so callers may keep or change it. Any type other than 16,
     * 17 or 18 gives null, which callers must handle.
     */
    @Override
    public int[] getSupportManufacturers(int irDeviceType) {
        switch (irDeviceType){
            case 16:
                return new int[]{
                        1010, 1005, 1007, 1016, 1006,
                        1000, 1011, 1012, 1002, 1003,
                        1009, 1021, 1030, 1022, 1014,
                        1031,
                };
            case 17:
                return new int[]{
                        1000, 1001, 1002, 1004, 1006,
                };
            case 18:
                return new int[]{
                        1006, 1011,
                };
            default:
                return null;
        }
    }

    /**
     * Storing the callback before sending means a reply can only reach the most recent caller. A
     * reply to an older, still-pending check is delivered to the newer callback.
     */
    @Override
    public void checkIrHubAvailable(final CheckIrHubAvailableCallback checkIrHubAvailableCallback) {
        this.mCheckIrHubAvailableCallback = checkIrHubAvailableCallback;
        // Waits 5000 ms for the ack; after that the Timeout branch below drops the callback.
        service.checkIrHubAvailable(new AckMsgCallback<ReplyDeviceAvailableAck>(5000L, 0) {

            @Override
            public void onAckReplied(ReplyDeviceAvailableAck rrMsg) {
                // The null check covers a stopped check or a timed-out one, so late replies do
                // nothing.
                if (mCheckIrHubAvailableCallback != null) {
                    mCheckIrHubAvailableCallback
                            .onIrDeviceInfo(rrMsg.getDevId(), rrMsg.getData1(), rrMsg.getData2());
                }
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int errCode) {
                switch (status) {
                    // After this check's timeout the field is null unless a newer check replaced
                    // it, so replies that arrive later are dropped.
                    case Timeout:
                        if (mCheckIrHubAvailableCallback == checkIrHubAvailableCallback) {
                            mCheckIrHubAvailableCallback = null;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Replies still in flight after this call are ignored, since onAckReplied finds the field
     * null.
     */
    @Override
    public void stopCheckIrHubAvailable() {
        this.mCheckIrHubAvailableCallback = null;
    }

    /**
     * Reads cached remotes for the manufacturer and type first, and goes to the cloud only when
     * the cache gives null or an empty collection.
     */
    @Override
    public void getIrRemotes(final int manufacture, final int deviceType,
            final RequestCallback<Collection<IoTIrRemote>> requestCallback) {
        Collection<IoTIrRemote> listRemote = RogoApp.dao()
                .getItems(RogoIrRemote.class, IoTIrRemote.class, DaoConst.DAO_MFR_TYPE, 
                        manufacture, deviceType);
        if (listRemote != null && listRemote.size() > 0) {
            requestCallback.onSuccess(listRemote);
        } else {
            service.getCloudSyncApi()
                    .syncIrRemoteLib(manufacture, deviceType, new SuccessStatusCallback() {
                        @Override
                        public void onSuccess() {
                            // Re-queries the DAO after the sync instead of using sync output. If
                            // the cloud had nothing for this pair, the caller still gets onSuccess
                            // with whatever the query returns, possibly empty or null.
                            requestCallback.onSuccess(
                                    RogoApp.dao().getItems(RogoIrRemote.class, IoTIrRemote.class,
                                            DaoConst.DAO_MFR_TYPE, manufacture, deviceType));
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            requestCallback.onFailure(code, msg);
                        }
                    });
        }
    }

    /**
     * Makes sure a library remote's header data is stored locally before it is tested. It answers
     * true at once when the header is cached, and otherwise syncs that remote's data and reports
     * whether the sync succeeded.
     */
    @Override
    public void preloadTestIrRemote(final int manufacture, final int deviceType, final int rid,
            final SuccessStatus successStatus) {
        // Remotes are looked up by rid alone; the manufacture and deviceType arguments are used
        // only for the cloud sync.
        RogoIrRemote ioTIrRemote =
                RogoApp.dao().getItem(RogoIrRemote.class, "rid", rid);
        if (ioTIrRemote != null) {
            // 65534 is the key of the remote's header data
            RogoIrData irData = RogoApp.dao()
                    .getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                            ioTIrRemote.getUuid(), 65534);
            if (irData != null) {
                successStatus.onStatus(true);
            } else {
                service.getCloudSyncApi()
                        .syncIrRemoteData(manufacture, deviceType, rid,
                                new SuccessStatusCallback() {
                                    @Override
                                    public void onSuccess() {
                                        successStatus.onStatus(true);
                                    }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        successStatus.onStatus(false);
                                    }
                                });
            }
        }
    }

    /**
     * Turns an AC state into a key code, then sends that key's stored data with the remote's
     * header through the hub. successStatus gets true once the command is handed to the service,
     * not once the hub confirms, since the service receives a null callback.
     */
    @Override
    public void testAcIrRemote(String irDevId, final int rid, final boolean powerOn, int mode,
            int temp, int fanSpeed, SuccessStatus successStatus) {
        RogoIrRemote ioTIrRemote =
                RogoApp.dao().getItem(RogoIrRemote.class, "rid", rid);

        ILogR.D(
                TAG,
                "testAcIrRemote: ",
                new JsonUtils().toJson(ioTIrRemote));
        if (ioTIrRemote != null) {
            // Key code 0 is used when powerOn is false, so the off command is the entry stored
            // under key 0.
            int irc = 0;
            if (powerOn) {
                ILogR.D(
                        TAG,
                        "testAcIrRemote",
                        "isOn",
                        powerOn,
                        "mode",
                        mode,
                        "temp",
                        temp,
                        "fan",
                        fanSpeed,
                        Arrays.toString(ioTIrRemote.getFanAllowIn()));
                // When the mode allows temperature, the value is sent as an offset from 15.
                // Otherwise the field is filled with 15, which is all ones in 4 bits. Example:
                // mode 1 allowed, temp 25 gives 10.
                temp = ArrayUtil.hasIntValue(ioTIrRemote.getTempAllowIn(), mode) ? temp - 15 : 15;
                // Modes that don't allow fan control get 0b111, all ones in the 3-bit fan field.
                fanSpeed =
                        ArrayUtil.hasIntValue(ioTIrRemote.getFanAllowIn(), mode) ? fanSpeed : 0b111;
                // key code bits: power, 3-bit mode, 4-bit temperature, 3-bit fan, 5 fill bits
                String binary = "1" + ByteUtil.getBinary(mode, 3);
                binary += ByteUtil.getBinary(temp, 4);
                binary += ByteUtil.getBinary(fanSpeed, 3);
                binary += "11111";
                ILogR.D(TAG, "testAcIrRemote", "binary", binary);
                // Example: mode 1, temp offset 10 and fan 2 give the bit string 1 001 1010 010
                // 11111. Read as a 16-bit number that is 0x9A5F, which is then the DAO key of the
                // stored command.
                irc = ByteUtil.getUShort(binary);
            }

            // Key data and the header are both looked up by the remote's uuid, so key codes only
            // mean something within one remote.
            RogoIrData irData = RogoApp.dao()
                    .getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                            ioTIrRemote.getUuid(), irc);

            ILogR.D(TAG, "testAcIrRemote", "keyCode", irc, irData, ioTIrRemote.getUuid());
            if (irData != null) {
                // The header at key 65534 is expected to exist whenever a key entry exists;
                // preloadTestIrRemote is the call that fetches it.
                RogoIrData irHead = RogoApp.dao()
                        .getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                                ioTIrRemote.getUuid(), 65534);
                service.testIrRemote(irDevId, irHead.getIrd(), irData.getIrd(), null);
                successStatus.onStatus(true);
            } else {
                ILogR.D(TAG, "testAcIrRemote failure by not found irdata");
                successStatus.onStatus(false);
            }
        } else {
            ILogR.D(TAG, "testAcIrRemote failure by not found irremote");
            successStatus.onStatus(false);
        }
    }

    /**
     * Sends AC state as protocol parameters, with no stored key data, so no DAO lookup is
     * involved. vSwing is inverted here: true sends 0 and false sends 255. The leading 257 is sent
     * as is.
     */
    @Override
    public void testAcIrPrtc(String irDevId, int irp, boolean powerOn, int mode, int temp,
            int fanSpeed, boolean vSwing) {
        service.testIrPrtcAc(irDevId, irp,
                new int[]{257, powerOn ? 1 : 0, mode, temp, fanSpeed, vSwing ? 0 : 255});
    }

    /**
     * Plays any stored key of a library remote on the given hub. A missing remote, or no data
     * under irc for it, both end in onStatus(false). Success again means only that the command was
     * passed to the service.
     */
    @Override
    public void testIrRemote(final String irDevId, final int rid, final int irc,
            final SuccessStatus successStatus) {
        RogoIrRemote ioTIrRemote =
                RogoApp.dao().getItem(RogoIrRemote.class, "rid", rid);
        if (ioTIrRemote != null) {
            RogoIrData irData = RogoApp.dao()
                    .getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                            ioTIrRemote.getUuid(), irc);
            if (irData != null) {
                RogoIrData irHead = RogoApp.dao()
                        .getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                                ioTIrRemote.getUuid(), 65534);
                service.testIrRemote(irDevId, irHead.getIrd(), irData.getIrd(), null);
                successStatus.onStatus(true);
                return;
            }
        }
        successStatus.onStatus(false);
    }

    /**
     * Registers a library remote as a sub-device of the hub in irDevId. The remote's type picks
     * the product id and feature list, and its rid is used as both source address and network
     * address.
     */
    @Override
    public void addIrRemote(final String irDevId, IoTIrRemote ioTIrRemote,
            final String deviceLabel, final String groupId,
            final RequestCallback<IoTDevice> callback) {
        final RogoDevice irDevice =
                RogoApp.dao().getItem(RogoDevice.class, "uuid", irDevId);
        if (irDevice != null && ioTIrRemote != null) {
            RogoDevice device = new RogoDevice();
            device.setRootUuid(irDevId);
            device.setLabel(deviceLabel);
            device.setGroupId(groupId);
            // A single element, id 1, matching the element-info key set below.
            device.setElementIds(new int[]{1});

            device.setFirmCode(0);
            device.setFirmVer(StringUtil.getStringFirmVer(0));
            device.setCdev(RogoCdev.IR_DEVICE);
            device.setSrcAddr(ioTIrRemote.getRid());
            // The network address is the rid written as short hex, so the rid must fit 16 bits to
            // match srcAddr.
            device.setNwkAddr(ByteUtil.getShortHex(ioTIrRemote.getRid()));

            int[] features;
            switch (ioTIrRemote.getType()) {
                case 16:
                    device.setProductId(IoTProductId.RGIR00100001.name());
                    features = new int[]{1, 17, 20, 19};
                    break;
                case 17:
                    device.setProductId(IoTProductId.RGIR00110001.name());
                    features = new int[]{1};
                    break;
                case 18:
                    device.setProductId(IoTProductId.RGIR00120001.name());
                    features =
                            new int[]{1, 19, 18};
                    break;
                default:
                    // Failure code 21 for an unknown type, returned before any device fields that
                    // depend on the type are set.
                    callback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
                    return;
            }
            device.setFeatures(features);
            device.setProductInfos(
                    new int[]{ioTIrRemote.getMfr(), ioTIrRemote.getType(), 255});

            // The millisecond clock in hex is appended to the hub's MAC to make a distinct MAC per
            // added remote. Odd-length hex gets a leading zero to keep whole bytes, e.g. 1a2b3
            // becomes 01a2b3.
            String hex = Long.toHexString(new Date().getTime());
            if (hex.length() % 2 == 1) {
                hex = "0" + hex;
            }
            device.setMac(irDevice.getMac() + hex);
            device.setLocationId(service.getAppLocationIdInternal());
            device.setPartnerId(
                    AppPref.instance().getString("app_partner_id", "RG"));
            device.setUserId(service.getUserId());
            // protocolCtl 10 marks a library remote; the AC path below uses 9 and the learned path
            // uses 8.
            device.setProtocolCtl(10);

            HashMap<Integer, IoTElementInfo> elementInfos = new HashMap<>();
            elementInfos.put(1, new IoTElementInfo(features));
            device.setElementInfos(elementInfos);
            DeviceExtraInfo extraInfo = new DeviceExtraInfo();

            device.setExtraInfo(extraInfo);
            // The service result is passed to the caller unchanged, in both the success and
            // failure case.
            service.addSubDevice(device, new RequestCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice info) {
                    callback.onSuccess(info);
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    callback.onFailure(errCode, errMsg);
                }
            });
        }
    }

    /**
     * Registers a remote whose keys were captured with learnIr, using whatever the learned-code
     * map holds at call time. Every learned key must be one of IoTIrCode's constants, otherwise
     * nothing is added.
     */
    @Override
    public void addIrRemoteLearned(String irDevId, final String deviceLabel,
            final int manufacturer, final int deviceType, final String groupId,
            IoTIrProtocolInfo protocolInfo, final RequestCallback<IoTDevice> requestCallback) {
        final RogoDevice irDevice =
                RogoApp.dao().getItem(RogoDevice.class, "uuid", irDevId);
        if (irDevice != null) {
            // Reflection gathers the values of all static fields of IoTIrCode as the allowed key
            // codes. A static field that isn't an int throws from getInt; it is caught, printed
            // and skipped.
            Field[] fields = IoTIrCode.class.getDeclaredFields();
            List<Integer> listValueIrCodeSys = new ArrayList<>();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    try {
                        listValueIrCodeSys.add(field.getInt(null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            List<RogoIrData> irData = new ArrayList<>();
            String userId = service.getUserId();
            ILogR.D(TAG,
                    "IR_DATA1 ",
                    mListIrCodeLearned.size());
            for (int ircLearned : mListIrCodeLearned.keySet()) {
                ILogR.D(TAG, "IR_DATA2 ", ircLearned);
                // One unknown key fails the whole call with code 21, even if other keys were
                // valid. The learned map is left as is, so the caller can stop learning or retry.
                if (!listValueIrCodeSys.contains(ircLearned)) {
                    ILogR.D(
                            TAG,
                            "IR_DATA4 ",
                            String.format("Not support this ir key code (%d)", ircLearned));
                    requestCallback.onFailure(21,
                            String.format("Not support this ir key code (%d)", ircLearned));
                    return;
                }
                ILogR.D(TAG, "IR_DATA3 ", ircLearned);
                RogoIrData irData1 = new RogoIrData();
                irData1.setKey(ircLearned);
                int[] data = mListIrCodeLearned.get(ircLearned);
                ILogR.D(TAG, "IR_DATA3 ", Arrays.toString(data));
                // Codes that were stored with no data are skipped rather than failing the call.
                if (data == null || data.length == 0) {
                    continue;
                }
                StringBuilder irDataStr = new StringBuilder();
                for (int b : data) {
                    // Each raw value is written as short hex and concatenated, so the stored
                    // string has a fixed width per value.
                    irDataStr.append(ByteUtil.getShortHex(b));
                }
                ILogR.D(TAG, "IR_DATA ", irDataStr);
                irData1.setIrd(irDataStr.toString());
                irData1.setUserId(userId);
                irData.add(irData1);
            }
            ILogR.D(TAG, "IR_PROTOCOL_DETECTED: addIrRemoteLearned ", irData.size());
            // Failure -1 when every learned entry was empty or nothing was learned.
            if (irData.isEmpty()) {
                requestCallback.onFailure(-1, "Ir code hasn't learned yet");
                return;
            }

            // protocolInfo must not be null here; its irp becomes the new device's address in
            // addIrRemoteOther.
            addIrRemoteOther(irDevice, deviceLabel, groupId, manufacturer, deviceType, irData,
                    protocolInfo.getIrp(), requestCallback);
        }
    }

    /**
     * Registers an AC remote set up from a protocol. Only device type 16 is accepted; any other
     * type fails with code 21.
     */
    @Override
    public void addAcIrRemote(String irGtwId, String deviceLabel, String groupId,
            IoTIrProtocolInfo ioTIrProtocolInfo, IoTIrRemote ioTIrRemote,
            RequestCallback<IoTDevice> requestCallback) {
        final RogoDevice irDevice =
                RogoApp.dao().getItem(RogoDevice.class, "uuid", irGtwId);
        if (irDevice != null) {
            int deviceType = ioTIrProtocolInfo.getDeviceType();
            switch (deviceType) {
                case 16:
                    addIrRemoteAc(irDevice, deviceLabel, groupId, ioTIrProtocolInfo, ioTIrRemote,
                            requestCallback);
                    break;
                default:
                    requestCallback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
                    break;
            }
        }
    }

    /**
     * Builds the sub-device for the AC protocol path. The protocol's attributes become the feature
     * list, and the remote's modes, fans and temperature range, when a remote is given, become
     * attribute rows.
     */
    private void addIrRemoteAc(final RogoDevice irDevice, final String deviceLabel,
            final String groupId, IoTIrProtocolInfo ioTIrProtocolInfo, IoTIrRemote remote,
            final RequestCallback<IoTDevice> callback) {
        RogoDevice device = new RogoDevice();
        device.setRootUuid(irDevice.getUuid());
        device.setLabel(deviceLabel);
        device.setGroupId(groupId);
        device.setElementIds(new int[]{1});

        device.setFirmCode(0);
        device.setFirmVer(StringUtil.getStringFirmVer(0));
        device.setCdev(RogoCdev.IR_DEVICE);
        // The protocol id is used as both source address and network address, in the same way as
        // rid in addIrRemote.
        device.setSrcAddr(ioTIrProtocolInfo.getIrp());
        device.setNwkAddr(ByteUtil.getShortHex(ioTIrProtocolInfo.getIrp()));

        int[] features = ioTIrProtocolInfo.getAttrs();
        device.setProductId(IoTProductId.RGIR00100001.name());
        // Protocols without attributes fall back to the same feature list addIrRemote uses for
        // type 16.
        if (features == null) {
            features = new int[]{1, 17, 20, 19};
        }
        device.setFeatures(features);
        device.setProductInfos(new int[]{ioTIrProtocolInfo.getManufacturer(),
                ioTIrProtocolInfo.getDeviceType(), 255});

        String hex = Long.toHexString(new Date().getTime());
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        device.setMac(irDevice.getMac() + hex);
        device.setLocationId(service.getAppLocationIdInternal());
        device.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
        device.setUserId(service.getUserId());
        device.setProtocolCtl(9);

        HashMap<Integer, IoTElementInfo> elementInfos = new HashMap<>();

        ArrayList<int[]> attInfos = new ArrayList();
        // Without a remote the element gets features but no attribute rows.
        if (remote != null) {
            attInfos.add(new int[]{1, 1, 0});
            // Row for attribute 20 with the remote's temperature range, first two entries as
            // minimum and maximum. getTempRange must have at least two entries.
            attInfos.add(new int[]{
                    20, remote.getTempRange()[0], remote.getTempRange()[1]
            });
            // first slot holds the attribute id, the values follow
            int[] modes = new int[remote.getModes().length + 1];
            modes[0] = 17;
            for (int i = 0; i < remote.getModes().length; i++) {
                modes[i + 1] = remote.getModes()[i];
            }
            attInfos.add(modes);

            int[] fans = new int[remote.getFans().length + 1];
            fans[0] = 19;
            for (int i = 0; i < remote.getFans().length; i++) {
                fans[i + 1] = remote.getFans()[i];
            }
            attInfos.add(fans);
        }

        elementInfos.put(RogoDeviceUtils.DEFAULT_ELEMENT_ID, new IoTElementInfo(features, attInfos));
        device.setElementInfos(elementInfos);
        DeviceExtraInfo extraInfo = new DeviceExtraInfo();
        // The remote itself is kept in the extra info, so the AC settings travel with the device.
        extraInfo.setIoTRemote(remote);
        device.setExtraInfo(extraInfo);
        service.addSubDevice(device, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice info) {
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Builds and registers a learned remote together with its key data in one service call. Only
     * types 17 and 18 are handled, so a learned remote of type 16 fails with code 21 here.
     */
    private void addIrRemoteOther(final RogoDevice irDevice, final String deviceLabel,
            final String groupId, final int manufacturer, final int deviceType,
            Collection<RogoIrData> listIrData, int ird,
            final RequestCallback<IoTDevice> requestCallback) {
        RogoDevice device = new RogoDevice();
        device.setRootUuid(irDevice.getUuid());
        device.setLabel(deviceLabel);
        device.setGroupId(groupId);
        device.setElementIds(new int[]{1});

        device.setFirmCode(0);
        device.setFirmVer(StringUtil.getStringFirmVer(0));
        device.setCdev(RogoCdev.IR_DEVICE);
        // The ird argument is the detected protocol id passed in by addIrRemoteLearned.
        device.setSrcAddr(ird);
        device.setNwkAddr(ByteUtil.getShortHex(ird));

        int[] features;
        switch (deviceType) {
            case 17:
                device.setProductId(IoTProductId.RGIR00110001.name());
                features = new int[]{1};
                break;
            case 18:
                device.setProductId(IoTProductId.RGIR00120001.name());
                features = new int[]{1, 19, 18};
                break;
            default:
                requestCallback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
                return;
        }
        device.setFeatures(features);
        device.setProductInfos(new int[]{manufacturer, deviceType, 255});

        String hex = Long.toHexString(new Date().getTime());
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        device.setMac(irDevice.getMac() + hex);
        device.setLocationId(service.getAppLocationIdInternal());
        device.setPartnerId(AppPref.instance().getString("app_partner_id", "RG"));
        device.setUserId(service.getUserId());
        device.setProtocolCtl(8);

        HashMap<Integer, IoTElementInfo> elementInfos = new HashMap<>();
        // Learned remotes carry an empty attribute list, unlike the AC path.
        elementInfos.put(RogoDeviceUtils.DEFAULT_ELEMENT_ID, new IoTElementInfo(features, new ArrayList()));

        device.setElementInfos(elementInfos);
        DeviceExtraInfo extraInfo = new DeviceExtraInfo();
        device.setExtraInfo(extraInfo);
        ILogR.D(TAG,
                "LEARN_IR_TEST1 ",
                device.getLabel(),
                new JsonUtils().toJson(listIrData));
        // Wraps device and key data only so both appear in one JSON log line.
        ILogR.D(TAG,
                "LEARN_IR_TEST",
                new JsonUtils().toJson(new AddIrDevice(device, listIrData)));
        // Unlike addSubDevice, addIrDevice sends the learned key data along with the device.
        service.addIrDevice(device, listIrData, new RequestCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice info) {
                requestCallback.onSuccess(info);
                // Learned data is cleared only after a successful add. On failure it is kept, so
                // the same keys can be retried without learning them again.
                stopLearnIr();
            }

            @Override
            public void onFailure(int code, String msg) {
                requestCallback.onFailure(code, msg);
            }
        });
    }

    /**
     * Holder serialized in the debug log above; it isn't passed to the service.
     */
    private class AddIrDevice {
        private RogoDevice device;
        private Collection<RogoIrData> irDatas;

        public AddIrDevice(RogoDevice device, Collection<RogoIrData> irDatas) {
            this.device = device;
            this.irDatas = irDatas;

        }

        public RogoDevice getDevice() {
            return device;
        }

        public void setDevice(RogoDevice device) {
            this.device = device;
        }

        public Collection<RogoIrData> getIrDatas() {
            return irDatas;
        }

        public void setIrDatas(Collection<RogoIrData> irDatas) {
            this.irDatas = irDatas;
        }
    }

    /**
     * Asks the hub to capture one raw IR signal and files it under code. A reply either names a
     * detected protocol or carries raw data; only raw data goes into the learned collections.
     */
    @Override
    public void learnIr(final String irDevId, final int code, final LearnIrCallback learnIrCallback) {
        // Waits 8000 ms for the capture before reporting a Timeout failure.
        service.startLearnIrRawData(irDevId, new AckMsgCallback<ReplyLearnIrAck>(8000L) {
            @Override
            public void onAckReplied(ReplyLearnIrAck irRawLearned) {
                // A reply without raw data reports only the protocol, and nothing is stored.
                if (irRawLearned.getIrdata() == null) {
                    learnIrCallback.onIrProtocolDetected(irRawLearned.getIrProtocol());
                } else {
                    ILogR.D(
                            TAG,
                            "learnIr ",
                            code,
                            Arrays.toString(irRawLearned.getIrdata()));
                    // Later captures for the same code replace earlier ones.
                    mListIrCodeLearned.put(code, irRawLearned.getIrdata());
                    for (int data : irRawLearned.getIrdata()) {
                        if (!mListDataNumber.contains(data)) {
                            mListDataNumber.add(data);
                        }
                    }
                    IoTIrProtocolInfo protocolInfo = new IoTIrProtocolInfo();
                    protocolInfo.setIrp(irRawLearned.getProtocol());
                    // The first manufacturer listed for the protocol is taken, so
                    // getManufacturerByPtc must return a non-empty array for every protocol the
                    // hub reports.
                    protocolInfo.setManufacturer(
                            IoTIrPrtc.getManufacturerByPtc(protocolInfo.getIrp())[0]);

                    learnIrCallback.onIrRawLearned(code, protocolInfo);
                }
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int iotErrCode) {
                ILogR.D(TAG, "learnIrCode ackId", ackId, status);
                // Request acceptance and rejection arrive as status, separate from the data reply.
                // A timeout reports error 20 with the status name for the code being learned.
                switch (status) {
                    case RepliedStatusFailure:
                        learnIrCallback.onRequestLearnIrStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        learnIrCallback.onRequestLearnIrStatus(true);
                        break;
                    case Timeout:
                        learnIrCallback.onFailure(code, 20, status.name());
                        break;
                }
            }
        });
    }

    /**
     * Packs AC state into a key code with the same bit layout as testAcIrRemote, but it doesn't
     * subtract 15 from temp or check allowed modes, so callers must pass values that fit 3, 4 and
     * 3 bits. Nothing is sent to the hub; with powerOn false the result is 0.
     */
    @Override
    public int learnIrAcCode(String irDevId, boolean powerOn, int mode, int temp, int fanSpeed,
            SuccessStatus successStatus) {
        int irc = 0;
        if (powerOn) {
            String binary = "1" + ByteUtil.getBinary(mode, 3);
            binary += ByteUtil.getBinary(temp, 4);
            binary += ByteUtil.getBinary(fanSpeed, 3);
            binary += "11111";
            irc = ByteUtil.getUShort(binary);
        }
        return irc;
    }

    /**
     * Empties both learned collections, so any later addIrRemoteLearned fails with -1 until
     * learning starts again.
     */
    @Override
    public void stopLearnIr() {
        mListIrCodeLearned.clear();
        mListDataNumber.clear();
    }

    /**
     * Returns the live learned-code map itself, so changes made by the caller affect what
     * addIrRemoteLearned uploads.
     */
    @Override
    public Map<Integer, int[]> getIrData() {
        return mListIrCodeLearned;
    }
}
