package rogo.iot.module.platform.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Receives the home data a host device (hub) keeps locally; implemented by the host module.
 */
public interface IDevIoTSyncDataHandler {

    void syncDataStart(int localEid);

    void syncDataFinish(int localEid);

    /**
     * @param devInfo {localEid, eid, nwkAddr, devType, subType, protocolCtl, manufacturer}
     * @param devKey  may be null
     */
    void syncDeviceData(String devUuid, String mac, int[] devInfo, int[] elementIds,
                        HashMap<Integer, Integer> elmTypes, HashMap<Integer, int[]> elmAttrs,
                        HashMap<Integer, HashSet<Integer>> grpElms, byte[] devKey, boolean event);

    void syncDeviceDataRemoved(int hubEid, int eid, String devKeyHex);

    /**
     * @param smartCmdUuid null for schedule commands
     * @param elmCmds      each: cmd values, reversing, delay, combineShortToInt(eid, elm)
     */
    void syncSmartCmdData(String smartCmdUuid, int rootEid, int eid, int smid, ArrayList<int[]> elmCmds,
                          int cfm, int... zone);

    void syncSmartCmdDataRemoved(String smartCmdUuid);

    /**
     * @param typeElmCondition    {type, elm, condition}
     * @param elmConditionExt     {elmExt, conditionExt}
     * @param triggerKey          may be null
     * @param triggerMix          {eid, rootEid, elm} of the partner trigger, or null
     */
    void syncSmartTriggerData(String uuid, int rootEid, int eid, int smid, int reserved, int smartType,
                              int smartSubType, int[] typeElmCondition, int[] value, int[] elmConditionExt,
                              int[] valueExt, int[] triggerKey, int[] triggerMix, int[] timeCfg, int[] timeJob,
                              int[] zone);

    void syncSmartTriggerDataRemoved(String uuid);

    /**
     * @param timeWeekDays minute of day + weekday * 1440, one per weekday
     */
    void syncSmartScheduleDataUpdated(String scheduleIdNoDash, int smid, int[] timeWeekDays);

    void syncSmartDataRemoved(int smid);
}
