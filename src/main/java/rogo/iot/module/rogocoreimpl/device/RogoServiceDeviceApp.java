/*
 * Pushes locally stored devices, group memberships, smart commands, triggers and schedules into
 * the platform device service, flattening each into int arrays and maps for an
 * IDevIoTSyncDataHandler. onDevIoTStarted does a full sync for one hub between syncDataStart and
 * syncDataFinish, while the load and unload methods forward single changes, several of them after
 * a delay on the platform runnable handler. Nothing is pushed until setDevIoTSyncDataHandler
 * supplies a handler. Zigbee pairing records are kept in the hub device's extra info and written
 * to the cloud through CloudSyncApi, and lookup methods map a MAC or id to an eid, uuid or label.
 */
package rogo.iot.module.rogocoreimpl.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.deprecated.IDevIoTSyncDataHandler;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.entity.ZbPaired;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.service.IoTServiceDeviceApp;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.CloudSyncApi;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;

/**
 * Declared abstract, so only a subclass can be instantiated.
 */
public abstract class RogoServiceDeviceApp implements IoTServiceDeviceApp {

    /**
     * Stays null until setDevIoTSyncDataHandler is called; every path that pushes data checks it
     * first and returns without logging an error, so changes made before it is set are simply not
     * forwarded.
     */
    private IDevIoTSyncDataHandler devSyncDataHandler;
    private final String TAG = "RogoDevIoTCallback";

    private CloudSyncApi cloudSyncApi;
    private Object object = new Object();

    private IoTMsgBlockBuilder msgBlockBuilder;
    /**
     * Captured once in the constructor and never reassigned, so if getDevIoT returned null then
     * every device, group and schedule load or unload below is a no-op for the life of this
     * object.
     */
    private IoTServiceDevice moduleDevIoT;
    /**
     * Runs the delayed posts used by the load and unload paths; the lambdas read
     * devSyncDataHandler when they run, not when they are posted.
     */
    private IoTRunnableHandler handler;

    public RogoServiceDeviceApp(byte[] appId, CloudSyncApi cloudSyncApi) {
        this.cloudSyncApi = cloudSyncApi;
        this.msgBlockBuilder = new IoTMsgBlockBuilder();
        this.msgBlockBuilder.setSender(appId);
        this.msgBlockBuilder.setSenderFrom((byte) 16);
        this.moduleDevIoT = IoTServiceDevice.getDevIoT();
        this.handler = IoTPlatform.facRunnableHandler();
    }

    @Override
    public void setDevIoTSyncDataHandler(IDevIoTSyncDataHandler devIoTSyncDataHandler) {
        devSyncDataHandler = devIoTSyncDataHandler;
    }

    /**
     * Returns before syncDataStart when no handler is set, so start and finish always come as a
     * pair; if the hub eid has no stored device, the pair is still sent with nothing in between.
     */
    @Override
    public void onDevIoTStarted(String localDevId, int localEid) {
        if(devSyncDataHandler == null) {
            ILogR.D(TAG, "onDevIoTStarted devSyncDataHandler is null");
            return;
        }
        devSyncDataHandler.syncDataStart(localEid);
        ILogR.D(TAG, "onDevIoTStarted", localDevId, localEid);
        RogoDevice localDeviceHub = RogoApp.dao().getItem(RogoDevice.class, "eid", localEid);
        if(localDeviceHub != null) {
            ILogR.D(TAG, "requestLoadLocalDevData: localDeviceHub!=null", localDeviceHub.getLabel(), localEid);
            // Caches each smart by uuid so one shared by several commands or triggers is fetched
            // once, and doubles as the set of smarts whose schedules are pushed after the device
            // loop; a smart that is not found is not cached and is queried again on its next
            // reference.
            HashMap<String, RogoSmart> rogoSmarts = new HashMap<>();
            // Children are found by rootUuid equal to the hub's uuid; each is sent with event
            // false to mark it as part of the bulk load rather than a live change.
            for(RogoDevice rogoDevice : RogoApp.dao().getItems(RogoDevice.class, "rootUuid", localDeviceHub.getUuid())) {
                syncDeviceInternal(localEid, rogoDevice, false);

                for(RogoSmartCmd smartCmd : RogoApp.dao().getItems(RogoSmartCmd.class, "targetId", rogoDevice.getUuid())) {
                    RogoSmart rogoSmart = rogoSmarts.get(smartCmd.getSmartId());
                    if(rogoSmart == null) {
                        rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartCmd.getSmartId());
                        if(rogoSmart != null) {
                            rogoSmarts.put(rogoSmart.getUuid(), rogoSmart);
                        }
                    }
                    if(rogoSmart != null) {
                        // The hub's eid is passed as root eid directly, since every device in this
                        // loop hangs off that hub.
                        syncSmartCmdInternal(localEid, rogoDevice.getEid(), rogoSmart, smartCmd, true);
                    }
                    else {
                        ILogR.D(TAG, "syncSmartCmdInternal failure by rogoSmart == null");
                    }
                }

                for(RogoSmartTrigger smartTrigger : RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", rogoDevice.getUuid())) {
                    RogoSmart rogoSmart = rogoSmarts.get(smartTrigger.getSmartId());
                    if(rogoSmart == null) {
                        rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartTrigger.getSmartId());
                        if(rogoSmart != null) {
                            rogoSmarts.put(rogoSmart.getUuid(), rogoSmart);
                        }
                    }
                    if(rogoSmart != null) {
                        syncSmartTriggerInternal(localEid, rogoDevice.getEid(), rogoSmart, smartTrigger, true);
                    }
                    else {
                        ILogR.D(TAG, "syncSmartTriggerInternal failure by rogoSmart == null");
                    }
                }
            }

            // Runs only after all devices, so it covers just the smarts reached through a command
            // or trigger of this hub's devices, and among those only the ones whose type is 1.
            for(RogoSmart rogoSmart : rogoSmarts.values()) {
                if(rogoSmart.getType() == 1) {

                    for (RogoSmartSchedule rogoSmartSchedule : RogoApp.dao().getItems(RogoSmartSchedule.class, "ownerId", rogoSmart.getUuid())) {
                        syncSmartSchedule(rogoSmart, rogoSmartSchedule);
                    }
                }
             }
        }

        devSyncDataHandler.syncDataFinish(localEid);
    }

    /**
     * The smart is captured in the lambda and removed by its smid 2000 ms later; if no handler is
     * set at call time nothing is posted.
     */
    public void removeSmart(RogoSmart rogoSmart) {
        ILogR.D(TAG, "removeSmart", rogoSmart.getSmid());
        if(devSyncDataHandler != null) {
            handler.postDelayed(() -> devSyncDataHandler.syncSmartDataRemoved(rogoSmart.getSmid()), 2000L);
        }
    }

    /**
     * Waits 5000 ms, then re-reads the smart by smartId, so the command is dropped with only a log
     * line if its smart is not stored by then; the root device is resolved by the overload below.
     */
    public void loadSmartCmd(RogoSmartCmd rogoSmartCmd) {
        ILogR.D(TAG, "loadSmartCmd", rogoSmartCmd.getUuid(), "smartId", rogoSmartCmd.getSmartId());

        handler.postDelayed(() -> {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartCmd.getSmartId());
            if (rogoSmart == null) {
                ILogR.D(TAG, "rogoSmart null");
                return;
            }
            ILogR.D(TAG, "loadSmartCmd", rogoSmartCmd.getUuid());
            syncSmartCmdInternal(rogoSmart, rogoSmartCmd, true);
        }, 5000L);
    }

    /**
     * Same 5000 ms wait and smart lookup as loadSmartCmd; the removal is sent only if the smart
     * can still be found when the post runs.
     */
    public void unloadSmartCmd(RogoSmartCmd rogoSmartCmd) {
        ILogR.D(TAG, "unloadSmartCmd", rogoSmartCmd.getUuid(), "smartId", rogoSmartCmd.getSmartId());
        handler.postDelayed(() -> {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartCmd.getSmartId());
            if(rogoSmart == null) {
                ILogR.D(TAG, "rogoSmart null");
                return;
            }
            ILogR.D(TAG, "unloadSmartCmd", rogoSmartCmd.getUuid());
            syncSmartCmdInternal(rogoSmart, rogoSmartCmd, false);
        }, 5000L);
    }

    /**
     * Resolves the target device and its root; a device whose rootUuid finds no record is treated
     * as its own root. If the target device is not stored, nothing is sent.
     */
    private void syncSmartCmdInternal(RogoSmart rogoSmart, RogoSmartCmd rogoSmartCmd, boolean isload) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoSmartCmd.getTargetId());
        if(rogoDevice != null) {
            RogoDevice rootDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
            if(rootDevice == null) {
                rootDevice = rogoDevice;
            }
            syncSmartCmdInternal(rootDevice.getEid(), rogoDevice.getEid(), rogoSmart, rogoSmartCmd, isload);
        }
    }

    /**
     * Each element entry becomes one int array of the command values followed by reversing, delay
     * and the result of ByteUtil.combineShortToInt(eid, element key); for example cmd {1, 100},
     * reversing 0 and delay 5 gives a five-slot array [1, 100, 0, 5, combined].
     */
    private void syncSmartCmdInternal(int rootEid, int eid, RogoSmart rogoSmart, RogoSmartCmd rogoSmartCmd, boolean isload) {
        ILogR.D(TAG, "syncSmartCmdInternal", rogoSmartCmd.getUuid(), "rootEid", eid, "isload", isload);
        if(devSyncDataHandler == null) {
            return ;
        }
        if(isload) {
            ArrayList<int[]> elmCmds = new ArrayList<>();
            for(Map.Entry<Integer, IoTTargetCmd> entry: rogoSmartCmd.getCmds().entrySet()) {
                IoTTargetCmd ioTTargetCmd = entry.getValue();
                // The three extra slots hold the trailing reversing, delay and combined eid and
                // element values filled after the loop.
                int[] elmCmd = new int[ioTTargetCmd.getCmd().length + 3];
                int index = 0;
                for(int val: ioTTargetCmd.getCmd()) {
                    elmCmd[index]=val;
                    index++;
                }
                elmCmd[index]=ioTTargetCmd.getReversing();
                index++;
                elmCmd[index]=ioTTargetCmd.getDelay();
                index++;
                elmCmd[index]= ByteUtil.combineShortToInt(eid, entry.getKey());
                elmCmds.add(elmCmd);
            }
            // The command uuid is the key on the handler side, which is why removal at the else
            // branch needs nothing but the uuid.
            devSyncDataHandler.syncSmartCmdData(rogoSmartCmd.getUuid(), rootEid, eid, rogoSmart.getSmid(), elmCmds, rogoSmartCmd.getCfm(), rogoSmartCmd.getZone());
        }
        else {
            devSyncDataHandler.syncSmartCmdDataRemoved(rogoSmartCmd.getUuid());
        }
    }

    /**
     * After 2000 ms, looks up the trigger's smart and device; if either is missing the trigger is
     * dropped silently, and a device without a stored root is used as its own root.
     */
    public void loadSmartTrigger(RogoSmartTrigger rogoSmartTrigger) {
        handler.postDelayed(() -> {
            ILogR.D(TAG, "loadSmartTrigger from event", rogoSmartTrigger.getUuid());
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            if (rogoSmart == null) {
                return ;
            }
            RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoSmartTrigger.getDevId());
            if(rogoDevice != null) {
                RogoDevice rootDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
                if(rootDevice == null) {
                    rootDevice = rogoDevice;
                }
                syncSmartTriggerInternal(rootDevice.getEid(), rogoDevice.getEid(), rogoSmart, rogoSmartTrigger, true);
            }
        }, 2000L);
    }

    /**
     * Mirror of loadSmartTrigger with isLoad false, so a removal is sent only while both the smart
     * and the device can still be found.
     */
    public void unloadSmartTrigger(RogoSmartTrigger rogoSmartTrigger) {
        handler.postDelayed(() -> {
            ILogR.D(TAG, "unloadSmartTrigger from event", rogoSmartTrigger.getUuid());
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            if (rogoSmart == null) {
                return ;
            }
            RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoSmartTrigger.getDevId());
            if(rogoDevice != null) {
                RogoDevice rootDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
                if(rootDevice == null) {
                    rootDevice = rogoDevice;
                }
                syncSmartTriggerInternal(rootDevice.getEid(), rogoDevice.getEid(), rogoSmart, rogoSmartTrigger, false);
            }
        }, 2000L);
    }

    /**
     * Writes the values from ByteUtil.intToShort(mixOwner) and then intToShort(mixExt) into four
     * slots in order, so it relies on each call yielding two values; more would overflow the array
     * and fewer would leave trailing zeros.
     */
    private int[] getTriggerKey(int mixOwner, int mixExt) {
        int[] triggerKey = new int[4];
        int index = 0;
        for(int val : ByteUtil.intToShort(mixOwner)) {
            triggerKey[index]=val;
            index++;
        }
        for(int val : ByteUtil.intToShort(mixExt)) {
            triggerKey[index]=val;
            index++;
        }
        return triggerKey;
    }
    /**
     * When loading, looks for a partner trigger of the same smart with this trigger's otherType
     * and, if one exists, sends its device eid, root eid and element as triggerMix plus a
     * four-slot triggerKey built from both mix values; with no partner both arrays are sent as
     * null.
     */
    private void syncSmartTriggerInternal(int rootEid, int eid, RogoSmart rogoSmart, RogoSmartTrigger smartTrigger, boolean isLoad) {
        if(devSyncDataHandler == null) {
            return ;
        }
        if(isLoad) {
            RogoSmartTrigger smartTriggerOther = null;
            smartTriggerOther = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, smartTrigger.getSmartId(), smartTrigger.getOtherType());
            RogoDevice rogoDeviceMix = null;
            RogoDevice rogoDeviceEpMix = null;
            int[] triggerMix = null;
            int mixOther = 0;
            int[] triggerKey = null;
            if(smartTriggerOther != null) {
                rogoDeviceMix = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartTriggerOther.getDevId());
                if (rogoDeviceMix != null) {
                    // A partner device with no stored root falls back to itself, so triggerMix
                    // then carries the same eid twice.
                    rogoDeviceEpMix = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDeviceMix.getRootUuid());
                    if (rogoDeviceEpMix == null) {
                        rogoDeviceEpMix = rogoDeviceMix;
                    }
                    triggerMix = new int[]{rogoDeviceMix.getEid(), rogoDeviceEpMix.getEid(), smartTriggerOther.getElm()};
                    mixOther = smartTriggerOther != null ? smartTriggerOther.getMix() : 0;
                }
                // A type 0 trigger puts its own mix first, any other type puts the partner's
                // first; for a pair with types 0 and 1, both sides therefore build
                // getTriggerKey(mixOfType0, mixOfType1). If the partner's device is missing,
                // mixOther stays 0 and triggerMix null, but a key is still built.
                if(smartTrigger.getType() == 0)
                    triggerKey = getTriggerKey(smartTrigger.getMix(), mixOther);
                else
                    triggerKey = getTriggerKey(mixOther, smartTrigger.getMix());
            }
            // Main condition is sent as type, element and condition, the extended one as element
            // and condition, each followed by its value.
            devSyncDataHandler.syncSmartTriggerData(smartTrigger.getUuid(), rootEid, eid, rogoSmart.getSmid(), 0,
                    rogoSmart.getType(), rogoSmart.getSubType(),
                    new int[]{smartTrigger.getType(), smartTrigger.getElm(), smartTrigger.getCondition()},
                    smartTrigger.getValue(), new int[]{smartTrigger.getElmExt(), smartTrigger.getConditionExt()},
                    smartTrigger.getValueExt(), triggerKey, triggerMix, smartTrigger.getTimeCfg(), smartTrigger.getTimeJob(), smartTrigger.getZone()
                    );
        }
        else {
            devSyncDataHandler.syncSmartTriggerDataRemoved(smartTrigger.getUuid());
        }
    }

    /**
     * Synced as a live event only when the device's root record exists and the device service
     * already knows that hub's eid; a device with no stored root is skipped here, unlike the smart
     * paths that fall back to the device itself.
     */
    public void loadRogoDevice(RogoDevice rogoDevice) {
        if (moduleDevIoT == null) {
            return ;
        }
        ILogR.D(TAG, "loadRogoDevice", rogoDevice.getLabel(), rogoDevice.getEid());
        final RogoDevice rogoHub = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
        if (rogoHub != null && moduleDevIoT.hasEidDevice(rogoHub.getEid())) {
            ILogR.D(TAG, "loadRogoDevice");
            syncDeviceInternal(rogoHub.getEid(), rogoDevice, true);
        }
    }

    /**
     * The model key is read before posting, so the removal sent 2000 ms later uses the key as it
     * was at call time, or null when the device has no extra info; nothing is posted when the
     * handler is unset or the hub eid is unknown.
     */
    public void unloadRogoDevice(RogoDevice rogoDevice) {
        if (moduleDevIoT == null) {
            return ;
        }
        ILogR.D(TAG, "unloadRogoDevice", rogoDevice.getEid());
        RogoDevice rogoHub = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
        if (rogoHub != null) {
            String deviceKey = rogoDevice.getExtraInfo()!=null?rogoDevice.getExtraInfo().getMdkey():null;
            if (devSyncDataHandler != null && moduleDevIoT.hasEidDevice(rogoHub.getEid())) {
                handler.postDelayed(() -> devSyncDataHandler.syncDeviceDataRemoved(rogoHub.getEid(),
                                rogoDevice.getEid(), deviceKey),
                        2000L);
            }

        } else {
            ILogR.D(TAG, "not found root eid");
        }
    }

    /**
     * Re-sends the whole member device, because syncDeviceInternal rebuilds its group-to-element
     * map from all of that device's group member records.
     */
    public void loadRogoGroupMember(RogoGroupMember groupMember) {
        if (moduleDevIoT == null) {
            return ;
        }
        ILogR.D(TAG, "loadRogoGroupMember");
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", groupMember.getDeviceId());
        if(rogoDevice != null) {
            RogoDevice rogoHub = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());

            if (rogoHub != null && moduleDevIoT.hasEidDevice(rogoHub.getEid())) {
                syncDeviceInternal(rogoHub.getEid(), rogoDevice, true);
            }
        }
    }

    /**
     * Sent immediately, without the delay used for commands and triggers; a schedule whose owner
     * smart is not stored is ignored.
     */
    public void loadSmartSchedule(RogoSmartSchedule rogoSmartSchedule) {
        if(moduleDevIoT==null) {
            return ;
        }
        ILogR.D(TAG, "loadSmartSchedule", rogoSmartSchedule.getUuid(), rogoSmartSchedule.getTime(), Arrays.toString(rogoSmartSchedule.getWeekdays()));
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartSchedule.getOwnerId());
        if (rogoSmart == null) {
            return;
        }
        syncSmartSchedule(rogoSmart, rogoSmartSchedule);
    }

    /**
     * Removal goes straight to the device service keyed by the schedule uuid and the smart's smid,
     * not through devSyncDataHandler.
     */
    public void unloadSmartSchedule(RogoSmartSchedule rogoSmartSchedule) {
        if(moduleDevIoT==null) {
            return ;
        }
        ILogR.D(TAG, "unloadSmartSchedule", rogoSmartSchedule.getUuid(), rogoSmartSchedule.getTime(), Arrays.toString(rogoSmartSchedule.getWeekdays()));
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartSchedule.getOwnerId());
        if (rogoSmart == null) {
            return;
        }
        moduleDevIoT.unloadSmartSchedule(rogoSmartSchedule.getUuid(), rogoSmart.getSmid());
    }

    /**
     * Each weekday is folded into one number as appTime plus weekday times 1440; with appTime 450
     * and weekdays {1, 3} the sent values are {1890, 4770}.
     */
    private void syncSmartSchedule(RogoSmart rogoSmart, RogoSmartSchedule rogoSmartSchedule) {
        if(devSyncDataHandler==null) {
            return ;
        }
        if(moduleDevIoT==null) {
            return ;
        }
        int time = rogoSmartSchedule.getAppTime();
        int[] weekDays = rogoSmartSchedule.getAppWeekdays();
        int[] timeWeekDays = new int[weekDays.length];
        for(int i=0;i<timeWeekDays.length;i++) {
            timeWeekDays[i] = time + weekDays[i] * (24*60);
        }
        // The schedule is keyed by its uuid with the dashes stripped.
        devSyncDataHandler.syncSmartScheduleDataUpdated(rogoSmartSchedule.getUuid().replace("-",""), rogoSmart.getSmid(), timeWeekDays);

        // Commands carried by the schedule are sent as a smart command with a null uuid for the
        // smart's owner device, using 0 for reversing, delay and both trailing arguments; nothing
        // is sent if the owner device is not stored.
        if(rogoSmartSchedule.getCmd().getCmds()!=null) {
            RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoSmart.getOwnerId());
            if (rogoDevice != null) {
                RogoDevice rootDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
                ArrayList<int[]> elmCmds = new ArrayList<>();
                for(Map.Entry<Integer, int[]> entry: rogoSmartSchedule.getCmd().getCmds().entrySet()) {
                    int[] cmd = entry.getValue();
                    int[] elmCmd = new int[cmd.length + 3];
                    int index = 0;
                    for(int val: cmd) {
                        elmCmd[index]=val;
                        index++;
                    }
                    elmCmd[index]=0;
                    index++;
                    elmCmd[index]=0;
                    index++;
                    elmCmd[index]= ByteUtil.combineShortToInt(rogoDevice.getEid(), entry.getKey());
                    elmCmds.add(elmCmd);
                }
                devSyncDataHandler.syncSmartCmdData(null, rootDevice != null ? rootDevice.getEid() : rogoDevice.getEid(), rogoDevice.getEid(), rogoSmart.getSmid(), elmCmds, 0,0);
            }
        }
    }

    /**
     * Builds three maps for one device: element to type, element to attributes, and group address
     * to its set of elements, then sends them with the device's identity values and model key.
     */
    private void syncDeviceInternal(int localEid, RogoDevice rogoDevice, boolean event) {
        ILogR.D(TAG, "syncDeviceInternal", rogoDevice.getEid(), rogoDevice.getLabel(), "event", event);
        RogoGroup groupRoom = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
        int devType = rogoDevice.getDevType();
        // A room group that is not stored yields address 0, and any address of 0 or below adds no
        // room entry.
        int groupAddr = groupRoom != null ? groupRoom.getElementId() : 0;
        HashMap<Integer, Integer> elmTypes =  new HashMap<Integer, Integer>();
        HashMap<Integer, int[]> elmAttrs =  new HashMap<Integer, int[]>();
        HashMap<Integer, HashSet<Integer>> grpElms = new HashMap<Integer, HashSet<Integer>>();
        // Seeded before the loops so the per-element get at the room address always finds a set.
        if(groupAddr>0) {
            grpElms.put(groupAddr, new HashSet<Integer>());
        }
        if(rogoDevice.getElementInfos()!=null) {
            for (int element : rogoDevice.getElementIds()) {
                if(groupAddr > 0) {
                    grpElms.get(groupAddr).add(element);
                }
                // An element with no info entry falls back to the device's own type and null
                // attributes.
                IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(element);
                if (elementInfo != null) {
                    elmTypes.put(element, elementInfo.getDevType());
                    elmAttrs.put(element, elementInfo.getAttrs());
                } else {
                    elmTypes.put(element, devType);
                    elmAttrs.put(element, null);
                }
            }
        }
        else {
            // Without element infos the type map stays empty and every element gets null
            // attributes.
            for (int element : rogoDevice.getElementIds()) {
                if(groupAddr > 0) {
                    grpElms.get(groupAddr).add(element);
                }
                elmAttrs.put(element, null);
            }
        }
        
        // add group data
        for(RogoGroupMember groupMember : RogoApp.dao().getItems(RogoGroupMember.class, "deviceId", rogoDevice.getUuid())) {
            int[] grpMemberElms = groupMember.getElms();
            if (grpMemberElms != null) {
                RogoGroup groupCtl = RogoApp.dao().getItem(RogoGroup.class, "uuid", groupMember.getGroupId());
                if (groupCtl != null) {
                    int groupCtlAddr = groupCtl.getElementId();
                    grpElms.put(groupCtlAddr, new HashSet<Integer>());
                    for (int element : grpMemberElms) {
                        grpElms.get(groupCtlAddr).add(element);
                    }
                }
            }
        }
        byte[] devKey = null;
        if(rogoDevice.getExtraInfo() != null) {
            // The model key is stored as hex text and sent as bytes; it stays null when the device
            // has no extra info.
            devKey = ByteUtil.hexToBytes(rogoDevice.getExtraInfo().getMdkey());
        }
        ILogR.D(TAG,"mLoaderDataCallback.onDeviceData", rogoDevice.getLabel(), rogoDevice.getUuid(), rogoDevice.getMac(), Arrays.toString(new int[]{localEid, rogoDevice.getEid(), rogoDevice.getNwkAddrInt(), devType, rogoDevice.getDevSubType(), rogoDevice.getProtocolCtl(), rogoDevice.getManufacturer()}),"\n", Arrays.toString(rogoDevice.getElementIds()), elmTypes, elmAttrs, grpElms, devKey, false);
        // The int array order is local hub eid, device eid, network address, device type, sub
        // type, protocol control and manufacturer.
        devSyncDataHandler.syncDeviceData(
                rogoDevice.getUuid(),
                rogoDevice.getMac(),
                new int[]{localEid, rogoDevice.getEid(), rogoDevice.getNwkAddrInt(), devType,
                        rogoDevice.getDevSubType(),
                        rogoDevice.getProtocolCtl(),
                        rogoDevice.getManufacturer()
                },
                rogoDevice.getElementIds(),
                elmTypes,
                elmAttrs,
                grpElms, devKey, event );
    }

    /**
     * Only logs; nothing pushed for this hub is removed here.
     */
    @Override
    public void onLocalDeviceStopped(String localDevId, int localEid) {
        ILogR.D(TAG, "onLocalDeviceStopped", localDevId, localEid);
    }


    private final int[] attrState2 = new int[2];
    private final int[] attrState3 = new int[3];
    private final int[] attrState4 = new int[4];

    /**
     * A null record or an unknown hub eid reports false at once; otherwise the record is stored in
     * the hub's pairing map under its MAC, replacing any entry with the same MAC, and the whole
     * extra info is sent to the cloud, whose callback reports the final status.
     */
    @Override
    public void updateZbPairedToCloud(int eidHub, ZbPaired zbPaired, SuccessStatus successStatus) {
        if(zbPaired != null) {
            final RogoDevice rogoUsbDongle = RogoApp.dao().getItem(RogoDevice.class, "eid", eidHub);
            if (rogoUsbDongle == null) {
                successStatus.onStatus(false);
                return;
            }

            DeviceExtraInfo deviceExtraInfo = rogoUsbDongle.getExtraInfo();
            // A hub with no extra info or no pairing map gets new ones, so the first pairing still
            // produces a valid update.
            if (deviceExtraInfo == null) {
                deviceExtraInfo = new DeviceExtraInfo();
            }
            if (deviceExtraInfo.getZbPaireds() == null) {
                deviceExtraInfo.setZbPaireds(new HashMap<>());
            }
            deviceExtraInfo.getZbPaireds().put(zbPaired.getMac(), zbPaired);
            cloudSyncApi.updateDeviceExtra(rogoUsbDongle.getUuid(), deviceExtraInfo, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    successStatus.onStatus(true);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D(RogoServiceDeviceApp.this.TAG, "updateDeviceExtra failure", errorCode, message);
                    successStatus.onStatus(false);
                }
            });
        }
        else {
            successStatus.onStatus(false);
        }
        
    }

    /**
     * Returns null when the hub eid is unknown or it has no pairing map, and logs the extra info
     * as JSON in the second case; an entry with no MAC is given its map key before being returned.
     */
    @Override
    public Collection<ZbPaired> getZbPaired(int eidHub) {
        RogoDevice rogoUsbDongle = RogoApp.dao().getItem(RogoDevice.class, "eid", eidHub);
        if(rogoUsbDongle!=null) {
            if(rogoUsbDongle!=null && rogoUsbDongle.getExtraInfo()!=null && rogoUsbDongle.getExtraInfo().getZbPaireds()!=null) {
                ArrayList<ZbPaired> zbPaireds = new ArrayList<>();
                for(Map.Entry<String, ZbPaired> entry:rogoUsbDongle.getExtraInfo().getZbPaireds().entrySet()) {
                    ZbPaired zbPaired = entry.getValue();
                    if(zbPaired.getMac()==null) {
                        zbPaired.setMac(entry.getKey());
                    }
                    zbPaireds.add(zbPaired);
                }
                return zbPaireds;
            }
            else {
                ILogR.D(TAG, "getZbPaired:", new JsonUtils().toJson(rogoUsbDongle.getExtraInfo()));
            }
        }
        return null;
    }

    /**
     * Returns 0 when no stored device has this MAC, so callers cannot tell that apart from a
     * device whose eid is 0.
     */
    @Override
    public int getEidDevice(String macAddress) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "mac", macAddress);
        if(device!=null) {
            return device.getEid();
        }
        return 0;
    }

    /**
     * Returns the device uuid for the MAC, or null when none is stored.
     */
    @Override
    public String getDevId(String macAddress) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "mac", macAddress);
        if(device!=null) {
            return device.getUuid();
        }
        return null;
    }

    /**
     * Looks the device up by uuid and returns null when it is not stored.
     */
    @Override
    public String getDevLabel(String devId) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if(device!=null) {
            return device.getLabel();
        }
        return null;
    }
}
