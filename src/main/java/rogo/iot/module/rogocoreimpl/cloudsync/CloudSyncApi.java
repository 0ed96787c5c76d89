/*
 * Keeps the local database in step with the cloud for devices, groups, group members, locations,
 * smarts and their schedules, triggers and commands, linkings and user extra data, and reports
 * each change to the app through a CloudCoreListener. Push notifications enter through
 * handleEventMessage, which either removes the local row for a delete event or re-fetches the item
 * with a sync call, then broadcasts the result. checkSync compares cloud and local sync info,
 * deletes local items the cloud no longer lists and queues changed ones in syncLists.
 * syncDataChangeFromCloud later drains that queue one item at a time on background threads.
 * syncAll instead fetches every entity type in a fixed order, and callApi hands each request built
 * here to the listener.
 */
package rogo.iot.module.rogocoreimpl.cloudsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.CompleteTaskCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.syncinfo.ApiGetSyncInfos;
import rogo.iot.module.rogocoreimpl.api.syncinfo.ApiRecheckSyncInfo;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.cloudsync.entities.CloudSyncLinking;
import rogo.iot.module.rogocoreimpl.entity.RogoAppInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;
import rogo.iot.module.rogocoreimpl.entity.message.EventCloudNotify;

/**
 * Extends CloudSyncLinking, whose sync, remove and delete calls this class drives; it overrides
 * the device-replace hook, callApi and broadcastActionEvent so that each forwards to the listener.
 */
public class CloudSyncApi extends CloudSyncLinking {

    private final String TAG = "CloudCoreApi";
    /**
     * Receiver for all broadcasts, device callbacks and API requests; the constructor stores it
     * unchecked, so a null listener makes the first forwarded call throw NullPointerException.
     */
    private final CloudCoreListener cloudCoreListener;
    public CloudSyncApi(CloudCoreListener cloudCoreListener) {
        this.cloudCoreListener = cloudCoreListener;
    }
    @Override
    protected void onOldDeviceDeletedByReplace(RogoDevice oldDevice, boolean isForwardScene) {
        cloudCoreListener.onDeviceDeletedOrReplace(oldDevice,isForwardScene);
    }

    /**
     * Routes a cloud push by its event type: each family of create, update and delete codes goes
     * to one handler along with the entity id and sender id, and any event type not listed here is
     * ignored.
     */
    public void handleEventMessage(EventCloudNotify eventCloudNotify) {
        String id = eventCloudNotify.getId();
        IoTEventNotify ioTEventNotify = eventCloudNotify.getEvent();
        switch (ioTEventNotify) {
            case EDD:
            case EDU:
            case EDC:
                handleDeviceEventMessage(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case EGD:
            case EGC:
            case EGU:
                handlerGroupEventMessage(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case EMGU:
            case EMGD:
                handlerGroupMemberEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case ELC:
            case ELU:
            case ELD:
                handlerLocationEventMessage(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case ESCD:
            case ESCC:
            case ESCU:
                handlerScheduleEventMessage(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case EIRD:
            case EIRC:
            case EIRU:
                handlerIrDataEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case ESMC:
            case ESMU:
            case ESMD:
                handlerSmartEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case ESMCC:
            case ESMCU:
            case ESMCD:
                handleSmartCmdEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case ESTEC:
            case ESTEU:
            case ESTED:
                handlerSmartTriggerEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;

            case EUXU: {
                // EUXU carries no entity to fetch: the user extra data is re-synced and, only on
                // success, broadcast with the current user id and extra; a failure is only logged.
                syncUserExtraData(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        broadcastToApp(IoTEventNotify.EUXU,getUserId(),getUserExtra());
                    }

                    @Override
                    public void onFailure(int errorcode, String errorcodestatus) {
                        ILogR.D(TAG,"syncUserExtraData failure",errorcode,errorcodestatus);
                    }
                });
                break;
            }

            case ELIEC:
            case ELIED:
            case ELIEU:

                // All three linking events go to handleLinkingEvent; only ELIED removes by id,
                // while the others resync every linking.
                handleLinkingEvent(id,ioTEventNotify,eventCloudNotify.getFromid());
                break;
        }
    }

    /**
     * For EDD the device is removed locally and its related data deleted before the broadcast; if
     * no local row exists nothing is broadcast. EDU and EDC re-fetch the device from the cloud and
     * broadcast the fresh object.
     */
    private void handleDeviceEventMessage(String id, IoTEventNotify ioTEventNotify, String fromid) {
        if(ioTEventNotify == IoTEventNotify.EDD){
            RogoDevice rogoDevice = RogoApp.dao().getRemoveItem(RogoDevice.class,"uuid",id);
            if(rogoDevice!=null){
                // removeEntityItem makes the same call with true, so a pushed delete and a delete
                // found by checkSync clean up related data alike.
                deleteRelativeDataDevice(rogoDevice,true);

                // Learned-IR devices, and any device whose protocolCtl equals 10, also have an IR
                // remote row under the same uuid, which is removed here so it does not outlive the
                // device.
                if(rogoDevice.getCdev()==RogoCdev.LEARN_IR_DEVICE || rogoDevice.getProtocolCtl()==10){
                    RogoIrRemote rogoIrRemote = RogoApp.dao().getItem(RogoIrRemote.class,"uuid",id);
                    if(rogoIrRemote!=null){
                        RogoApp.dao().removeItem(RogoIrRemote.class,"uuid",id);
                    }
                }

                broadcastToApp(ioTEventNotify, id, rogoDevice);
            }
        }else{
            // The second argument 0 is passed unchanged to syncDevice; syncDataFromCloud passes
            // the same value.
            syncDevice(id, 0, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice object) {
                    broadcastToApp(ioTEventNotify, id, object);


                    // A desc of exactly six characters is passed to the listener with the uuid as
                    // a cloud config code; a null desc, or one of length 5 or 7, skips that call.
                    if(object.getDesc()!=null && object.getDesc().length()==6){
                        cloudCoreListener.onDeviceAddedByCloudConfigCode(object.getUuid(),object.getDesc());
                    }

                }

                @Override
                public void onFailure(int code, String message) {
                    ILogR.E(TAG,code + ":checkSyncDevice:error:"+message);
                }
            });
        }

    }

    /**
     * EGD removes the group row and drops it from RogoApp's cache before broadcasting, so later
     * cache lookups don't return the deleted group; EGC and EGU re-fetch it, and a failed fetch
     * broadcasts nothing.
     */
    private void handlerGroupEventMessage(String id, IoTEventNotify ioTEventNotify, String fromId) {
        if(ioTEventNotify == IoTEventNotify.EGD){
            RogoGroup rogoGroup = RogoApp.dao().getRemoveItem(RogoGroup.class,"uuid",id);
            if(rogoGroup!=null){
                RogoApp.removeCaching(rogoGroup);
                broadcastToApp(ioTEventNotify, id, rogoGroup);
            }
        }else{
            syncGroup(id, new RequestHttpCallback<RogoGroup>() {
                @Override
                public void onSuccess(RogoGroup object) {
                    broadcastToApp(ioTEventNotify, id, object);
                }

                @Override
                public void onFailure(int code, String message) {

                }
            });
        }
    }

    /**
     * ELD removes the local location and broadcasts it only when a row existed; ELC and ELU
     * re-fetch it and broadcast only on success.
     */
    private void handlerLocationEventMessage(String id, IoTEventNotify ioTEventNotify, String fromid) {
        if(ioTEventNotify == IoTEventNotify.ELD){
            RogoLocation rogoLocation = RogoApp.dao().getRemoveItem(RogoLocation.class,"uuid",id);
            if(rogoLocation!=null){
                broadcastToApp(ioTEventNotify, id, rogoLocation);
            }
        }else{
            ILogR.D(TAG,"handlerLocationEventMessage");
                syncLocation(id,new RequestHttpCallback<RogoLocation>() {
                @Override
                public void onSuccess(RogoLocation object) {
                    broadcastToApp(ioTEventNotify, id, object);
                }

                    @Override
                    public void onFailure(int code, String message) {

                }
            });
        }

    }

    /**
     * Schedule events of all three kinds take the same path: the schedule is fetched by id and
     * broadcast only when the fetch succeeds.
     */
    protected void handlerScheduleEventMessage(String id, IoTEventNotify ioTEventNotify, String fromId) {

        syncSmartSchedule(id,new RequestHttpCallback<RogoSmartSchedule>() {
            @Override
            public void onSuccess(RogoSmartSchedule rogoSchedule) {
                broadcastToApp(ioTEventNotify, id, rogoSchedule);
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    /**
     * EMGD broadcasts whatever getRemoveItem returned, which may be null when no local row
     * existed; other member events re-fetch the member and broadcast on success.
     */
    protected void handlerGroupMemberEvent(String id, IoTEventNotify ioTEventNotify, String fromId){
        if(ioTEventNotify == IoTEventNotify.EMGD){
            broadcastToApp(ioTEventNotify, id,RogoApp.dao().getRemoveItem(RogoGroupMember.class,"uuid",id));
        }else {
            syncGroupMember(id, new RequestHttpCallback<RogoGroupMember>() {
                @Override
                public void onSuccess(RogoGroupMember rogoGroupMember) {
                    broadcastToApp(ioTEventNotify, id, rogoGroupMember);
                }

                @Override
                public void onFailure(int code, String message) {

                }
            });
        }
    }

    protected void handlerSmartEvent(String id, IoTEventNotify ioTEventNotify, String fromId){
        // Deleting a smart first removes its triggers and commands, keyed by smartId, and its
        // schedules, keyed by ownerId, so none are left pointing at a missing smart; then it
        // removes and broadcasts the smart itself.
        if(ioTEventNotify == IoTEventNotify.ESMD){
            RogoApp.dao().removeItem(RogoSmartTrigger.class,"smartId",id);
            RogoApp.dao().removeItem(RogoSmartCmd.class,"smartId",id);
            RogoApp.dao().removeItem(RogoSmartSchedule.class,"ownerId",id);
            broadcastToApp(ioTEventNotify, id,RogoApp.dao().getRemoveItem(RogoSmart.class,"uuid",id));
        }else {
            syncSmart(id, new RequestHttpCallback<RogoSmart>() {
                @Override
                public void onSuccess(RogoSmart rogoSmart) {
                    broadcastToApp(ioTEventNotify, id, rogoSmart);
                }

                @Override
                public void onFailure(int code, String message) {

                }
            });
        }
    }

    /**
     * ESTED removes the trigger locally and broadcasts the removed row; ESTEC and ESTEU re-fetch
     * it by id and broadcast on success.
     */
    protected void handlerSmartTriggerEvent(String id, IoTEventNotify ioTEventNotify, String fromId){
        if(ioTEventNotify == IoTEventNotify.ESTED){
            broadcastToApp(ioTEventNotify, id,RogoApp.dao().getRemoveItem(RogoSmartTrigger.class,"uuid",id));
        }else {
            syncSmartTrigger(id, new RequestHttpCallback<RogoSmartTrigger>() {
                @Override
                public void onSuccess(RogoSmartTrigger rogoSmartTrigger) {
                    broadcastToApp(ioTEventNotify, id, rogoSmartTrigger);
                }

                @Override
                public void onFailure(int code, String message) {

                }
            });
        }
    }


    /**
     * Same pattern for smart commands: ESMCD deletes locally, and the other two fetch by id and
     * broadcast the result.
     */
    protected void handleSmartCmdEvent(String id, IoTEventNotify ioTEventNotify, String formid){
        if(ioTEventNotify == IoTEventNotify.ESMCD){
            broadcastToApp(ioTEventNotify, id,RogoApp.dao().getRemoveItem(RogoSmartCmd.class,"uuid",id));
        }else {
            syncSmartCmd(id, new RequestHttpCallback<RogoSmartCmd>() {
                @Override
                public void onSuccess(RogoSmartCmd rogoSmartCmd) {
                    broadcastToApp(ioTEventNotify, id, rogoSmartCmd);
                }

                @Override
                public void onFailure(int code, String message) {

                }
            });
        }
    }

    /**
     * ELIED removes the linking row named by the event id; for ELIEC and ELIEU the id is not used,
     * syncLinking refreshes all linkings, and the outcome is only logged, with no broadcast.
     */
    protected void handleLinkingEvent(String nullId, IoTEventNotify ioTEventNotify, String fromId){
        if(ioTEventNotify == IoTEventNotify.ELIED){
                broadcastToApp(ioTEventNotify, nullId,RogoApp.dao().getRemoveItem(RogoLinking.class,"uuid",nullId));
        }else {
            SuccessStatusCallback successStatusCallback = new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    ILogR.D(TAG,"Sync linking status");
                }

                @Override
                public void onFailure(int errorcode, String errorcodestatus) {
                    ILogR.D(TAG,"Sync linking error by ", errorcode, errorcodestatus);
                }
            };

            syncLinking(successStatusCallback);
        }
    }
    protected void handlerIrDataEvent(String id, IoTEventNotify ioTEventNotify, String fromId){
        if(ioTEventNotify == IoTEventNotify.EIRD){
        }
    }

    /**
     * Implemented by the owner of this object; every outward effect of the class goes through
     * these five methods.
     */
    public interface CloudCoreListener {
        /**
         * Receives each API request built here; callApi does nothing else, so a request runs only
         * if the implementation carries it out.
         */
        void onGetTokenForApiRequest(ApiRequestCallback apiRequestCallback);
        void onDeviceDeletedOrReplace(RogoDevice oldDevice, boolean isForwardScene);
        void onDeviceAddedByCloudConfigCode(String uuid,String code);
        /**
         * Receives the entity id, event type and payload; for deletes the payload is the removed
         * row and can be null when no local row existed.
         */
        void onEventNotify(String id, IoTEventNotify ioTEventNotify,Object object);

        /**
         * Receives the app action events raised through broadcastActionEvent, such as the ones
         * from removeEntityItemIfNeeded.
         */
        void onAppActionEvent(String uuid, IoTEventNotify ioTEventNotify);
    }


    /**
     * Both ApiGetSyncInfos calls and the ApiRecheckSyncInfo call go through here to the listener's
     * onGetTokenForApiRequest.
     */
    @Override
    public void callApi(ApiRequestCallback apiRequestCallback){
        cloudCoreListener.onGetTokenForApiRequest(apiRequestCallback);
    }

    /**
     * Looks up any entity class by uuid and returns it typed as IoTBaseEntity; a null class
     * returns null without touching the dao.
     */
    private IoTBaseEntity getBaseEntity(Class clazz, String id) {
        if(clazz==null){
            return null;
        }
        return RogoApp.dao().getItem(clazz,IoTBaseEntity.class,"uuid",id);
    }

    /**
     * Deletes a local item whose uuid is missing from the given set of ids and announces the
     * removal as an app action. For entity 12 the item must be a RogoSmartTrigger, or the cast
     * throws; when its mix value is 0 the trigger is also removed on the cloud, and that outcome
     * is only logged.
     */
    private void removeEntityItemIfNeeded(HashSet<String> list, String uuid, int entity, Object item, IoTEventNotify ioTEventNotify) {
        if(!list.contains(uuid)){
            RogoApp.dao().removeItem(item);
            broadcastActionEvent(ioTEventNotify,uuid);


            if(entity==12 && item!=null && ((RogoSmartTrigger)item).getMix()==0){
                removeSmartTrigger(uuid, new RequestHttpCallback<RogoSmartTrigger>() {
                    @Override
                    public void onSuccess(RogoSmartTrigger object) {
                        ILogR.D(TAG,"removeEntityItemIfNeeded:removeSmartTrigger:success");
                    }

                    @Override
                    public void onFailure(int errorcode, String errorcodestatus) {
                        ILogR.D(TAG,"removeEntityItemIfNeeded:removeSmartTrigger:failure",errorcode, errorcodestatus);
                    }
                });
            }
        }
    }


    /**
     * Refreshes product models only when needed: it first fetches app-in-use info, then resyncs
     * when no sync time is stored, the stored product version differs from the cloud's, or the
     * model table's DaoEntity version differs from the one saved after the last successful sync.
     */
    public void resyncListModel(SuccessStatusCallback successStatusCallback) {
        // The schema version comes from the DaoEntity annotation on RogoProductModel; the stored
        // default of -1 makes any non-negative annotation version differ on a first run, e.g.
        // version 4 against -1 forces a resync.
        int dbVer = RogoProductModel.class.getAnnotation(DaoEntity.class).version();
        int lastDbVer = AppPref.instance().getInt("model_version",-1);
        String syncModelTime = AppPref.instance().getString("sync_model_time",null);

        AppPref.syncAppInUseInfo(new RequestCallback<RogoAppInfo>() {
            @Override
            public void onSuccess(RogoAppInfo rogoAppInfo) {
                ILogR.D(TAG,"syncAppInUseInfo success","syncModelTime",syncModelTime, "rogoAppInfo.getProductVersion()",rogoAppInfo.getProductVersion(),"dbVer",dbVer,"lastDbVer",lastDbVer,"isSupportModelDevelopment",SmartSdk.isSupportModelDevelopment);

                // With a stored time equal to the cloud product version and dbVer 4 equal to
                // lastDbVer 4, the sync is skipped and success is reported at once; bumping the
                // annotation to 5 alone triggers it.
                if(syncModelTime==null || !syncModelTime.equals(rogoAppInfo.getProductVersion()) || dbVer!=lastDbVer){
                    ILogR.D(TAG,"syncModels by check condition true");
                    syncModels(SmartSdk.isSupportModelDevelopment, new SuccessStatusCallback() {
                        @Override
                        public void onSuccess() {
                            //save db version to pref
                            AppPref.instance().setInt("model_version", dbVer);
                            // Both values are saved only after syncModels succeeds, so a failed
                            // sync is tried again on the next call.
                            AppPref.instance().setString("sync_model_time", rogoAppInfo.getProductVersion());
                            successStatusCallback.onSuccess();
                        }

                        @Override
                        public void onFailure(int errorCode, String errorStatus) {
                            successStatusCallback.onFailure(errorCode,errorStatus);
                        }
                    });
                }else{
                    successStatusCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorStatus) {
                successStatusCallback.onFailure(errorCode,errorStatus);
            }
        });
    }

    /**
     * Drains syncLists, filled by the last checkSync, fetching each changed entity in turn; the
     * 400/404 list and the code-24 list start empty for each run. Nothing happens when the queue
     * is empty.
     */
    public void syncDataChangeFromCloud() {
        ILogR.D(TAG,"syncDataChangeFromCloud",syncLists.size());
        if(syncLists.size()>0){
                ILogR.D(TAG,"syncDataChangeFromCloud is starting in thread");
                //SYNC data from cloud
                syncDataFromCloud(syncLists, new ArrayList<>(), new LinkedList<>(), new CompleteTaskCallback() {
                    @Override
                    public void onCompleteStatus(boolean isCompleted) {
                        ILogR.D(TAG,"syncDataChangeFromCloud completing status = ",isCompleted);
                    }
                });
        }else{
            ILogR.D(TAG,"syncDataChangeFromCloud but no data change from cloud");
        }
    }
    /**
     * Time in milliseconds of the last check that got past the gate; 0 means no check yet, which
     * keeps the five-minute window from applying.
     */
    private long lastCheckSync = 0;

    /**
     * Sync infos whose cloud copy differs from the local one. startCheckSyncInternal clears and
     * refills it, and syncDataFromCloud takes items from the front; both lock on this list object.
     */
    LinkedList<RogoSyncInfo> syncLists = new LinkedList<>();

    /**
     * Compares the sync info of the local db with the cloud and fills syncLists with the entities
     * whose updatedAt differs; the data itself is not synced here.
     */
    public void checkSync(CheckSyncListener checkSyncListener, boolean requireCheckSyncProduct, boolean requireCheckTime) {

        long curTime = new Date().getTime();
        // 300000 ms is five minutes: with lastCheckSync 1000000 and curTime 1200000 the gap is
        // 200000, so the call falls inside the window; a lastCheckSync of 0 never does.
        boolean isNotMatchTimeRequirementForCheck = lastCheckSync > 0 && curTime - lastCheckSync < 300000;
        ILogR.D(TAG,"checkSync:with requireCheckSyncProduct",requireCheckSyncProduct,"isNotMatchTimeRequirementForCheck",isNotMatchTimeRequirementForCheck);

        // With requireCheckTime set, a call inside the window ends at once with false; without it,
        // the window still applies below while queued items remain.
        if (requireCheckTime && isNotMatchTimeRequirementForCheck ) {
            ILogR.D(TAG, "stop check cause lastCheckSync < 5minute");
            checkSyncListener.onCheckSyncCompleted(false);
            return;
        }


        // With items still queued, a call inside the window is refused even when requireCheckTime
        // is false; outside it the listener is told false and the check goes on to rebuild
        // syncLists.
        if(syncLists.size()>0){
            if(isNotMatchTimeRequirementForCheck){
                ILogR.D(TAG, "syncLists size > 0 but isNotMatchTimeRequirementForCheck so do not allow checkSync");
                checkSyncListener.onCheckSyncCompleted(false);
                return;
            }else{
                ILogR.D(TAG, "syncLists size > 0 but isMatchTimeRequirementForCheck so stop sync data change from cloud process, and checksync");
                checkSyncListener.onCheckSyncCompleted(false);
            }
        }else{
            ILogR.D(TAG, "syncLists== 0 and isMatchTimeRequirementForCheck so start checksync");
        }

        // Stamped before the background work starts, so the window begins even if the check later
        // fails.
        lastCheckSync = curTime;

        // The work runs on a low-priority thread so this method returns at once; the listener's
        // methods are invoked from that work, not from this call.
        Thread thread = new Thread(() -> {
            ILogR.D(TAG,"checkSync:is starting in thread",Thread.currentThread().getName());

            // With requireCheckSyncProduct, a model-sync failure ends the check through onFailure
            // and the sync-info comparison is skipped.
            if(requireCheckSyncProduct){
                // sync the product models first, then compare cloud and local sync info
                ILogR.D(TAG,"checkSync:start sync product");
                resyncListModel(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        ILogR.D(TAG,"checkSync:sync product success");
                        startCheckSyncInternal(checkSyncListener);
                    }

                    @Override
                    public void onFailure(int errorcode, String errorcodestatus) {
                        ILogR.D(TAG,"checkSync:sync product failure",errorcode, errorcodestatus);
                        checkSyncListener.onFailure(errorcode, errorcodestatus);
                    }
                });

            }else{
                ILogR.D(TAG,"checkSync:start sync cloud and local");
                startCheckSyncInternal(checkSyncListener);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Fetches the cloud's sync infos and pairs them with the local ones by entity id. A pair with
     * only a local entry means the cloud dropped the entity, so its sync info and the entity are
     * removed locally. A pair with no local entry, or whose updatedAt differs per isDiff, is
     * queued in syncLists, and the listener gets true when anything was queued.
     */
    private void startCheckSyncInternal(CheckSyncListener checkSyncListener) {
        ILogR.D(TAG,"startCheckSyncInternal:");
        Thread thread = new Thread(() -> callApi(new ApiGetSyncInfos() {
            @Override
            protected void onItemResponse(ArrayList<RogoSyncInfo> list) {
                Collection<RogoSyncInfo> listLocal = RogoApp.dao().getAll(RogoSyncInfo.class);

                HashMap<String, RogoSyncInfo[]> both = new HashMap<>();

                for (RogoSyncInfo item : list) {
                    // Cloud entries with entity 0 are skipped, so they are never queued, and a
                    // local entry with the same id then counts as removed from the cloud.
                    if(item.getEntity() == 0L){
                        continue;
                    }
                    // Keyed by entity id only, so if two cloud entries share an id the later one
                    // wins.
                    both.put(item.getEntityId(), new RogoSyncInfo[]{item, null});
                }

                for (RogoSyncInfo item : listLocal) {
                    // Local entries without an entity id can't be paired and are left untouched.
                    if (item.getEntityId() == null) {
                        continue;
                    }
                    RogoSyncInfo[] listOfTwoItem = both.get(item.getEntityId());
                    if (listOfTwoItem == null) {
                        both.put(item.getEntityId(), new RogoSyncInfo[]{null, item});
                    } else {
                        listOfTwoItem[1] = item;
                    }
                }

                Collection<RogoSyncInfo> listRemove = new  ArrayList<>();
                // The clear and refill happen under the list's lock, so syncDataFromCloud, which
                // polls under the same lock, waits until the rebuild is done.
                synchronized (syncLists) {
                syncLists.clear();
                for (RogoSyncInfo[] items : both.values()) {
                    RogoSyncInfo syncCloud = items[0];
                    RogoSyncInfo syncLocal = items[1];
                    if(syncCloud == null){
                        listRemove.add(syncLocal);
                    }else if(syncLocal == null || syncCloud.isDiff(syncLocal.getUpdatedAt())){
                        ILogR.D(TAG, "is here : localRogoSyncInfo == null", syncLocal == null);
                        syncLists.add(syncCloud);
                    }
                }
                }

                ILogR.D(TAG, "checkSync local and cloud entitys for result","deleteList size : ", listRemove.size(),"syncList size : ", syncLists.size());

                // Removal runs outside the lock: the sync info row first, then the entity by its
                // type code, which also broadcasts the matching delete event.
                for (RogoSyncInfo item : listRemove) {
                    ILogR.D(TAG, "checkSync remove local by cloud is removed for entity", item.getEntity(), item.getEntityId());
                    RogoApp.dao().removeItem(item);
                    removeEntityItem(item.getEntity(),item.getEntityId());
                }

                ILogR.D(TAG, "startCheckSyncInternal:completed");
                // A true result tells the caller that syncDataChangeFromCloud has work to do.
                checkSyncListener.onCheckSyncCompleted(syncLists.size()>0);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                checkSyncListener.onFailure(code,errorMsg);
            }
        }));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Maps an entity type code to its table and delete event, removes the row by uuid and
     * broadcasts it. Devices and schedules broadcast only when a row existed, and devices also
     * have their related data deleted; the other cases broadcast whatever getRemoveItem returned,
     * possibly null. Codes with no case, such as 10, remove nothing.
     */
    private void removeEntityItem(int entity, String entityId) {
        switch (entity){
            case 1:
                RogoDevice rogoDevice = RogoApp.dao().getRemoveItem(RogoDevice.class,"uuid",entityId);
                if(rogoDevice!=null){
                    deleteRelativeDataDevice(rogoDevice,true);
                    broadcastToApp(IoTEventNotify.EDD,entityId,rogoDevice);
                }
                break;
            case 2:
                broadcastToApp(IoTEventNotify.EGD, entityId,RogoApp.dao().getRemoveItem(RogoGroup.class,"uuid",entityId));
                break;
            case 3:
                broadcastToApp(IoTEventNotify.ELD, entityId,RogoApp.dao().getRemoveItem(RogoLocation.class,"uuid",entityId));
                break;
            case 5:
                RogoSmartSchedule rogoSmartSchedule = RogoApp.dao().getRemoveItem(RogoSmartSchedule.class,"uuid",entityId);
                if(rogoSmartSchedule!=null){
                    broadcastToApp(IoTEventNotify.ESCD, entityId,rogoSmartSchedule);
                }
                break;
            case 8:
                ILogR.D(TAG,"entityId",entityId);
                broadcastToApp(IoTEventNotify.EIRD, entityId,RogoApp.dao().getRemoveItem(RogoIrRemote.class,"uuid",entityId));
                break;
            case 9:
                broadcastToApp(IoTEventNotify.EMGD, entityId,RogoApp.dao().getRemoveItem(RogoGroupMember.class,"uuid",entityId));
                break;
            case 11:
                broadcastToApp(IoTEventNotify.ESMD, entityId,RogoApp.dao().getRemoveItem(RogoSmart.class,"uuid",entityId));
                break;
            case 12:
                broadcastToApp(IoTEventNotify.ESTED, entityId,RogoApp.dao().getRemoveItem(RogoSmartTrigger.class,"uuid",entityId));
                break;
            case 20:
                broadcastToApp(IoTEventNotify.ELIED, entityId,RogoApp.dao().getRemoveItem(RogoLinking.class,"uuid",entityId));
                break;
            case 13:
                broadcastToApp(IoTEventNotify.ESMCD, entityId,RogoApp.dao().getRemoveItem(RogoSmartCmd.class,"uuid",entityId));
                break;
        }
    }

    /**
     * Takes the head under the list's lock; returns null when the list is empty.
     */
    private RogoSyncInfo pollSyncInfo(LinkedList<RogoSyncInfo> list) {
        synchronized (list) {
            return list.pollFirst();
        }
    }

    /**
     * Processes the queue one item per step: each step runs on a new low-priority thread, takes
     * the head and starts the matching fetch, and the fetch's callback calls this method again for
     * the next item. When the queue is empty the callback gets true; then items that failed with
     * 400 or 404 go back to the cloud for a recheck, or, if there were none, items that failed
     * with code 24 are deleted on the cloud.
     */
    private void syncDataFromCloud(LinkedList<RogoSyncInfo> listToSync, ArrayList<RogoSyncInfo> list404, LinkedList<RogoSyncInfo> listDataSpam, CompleteTaskCallback completeTaskCallback) {
        if(listToSync.size()>0){
            Thread thread = new Thread(() -> {
                RogoSyncInfo rogoSyncInfo = pollSyncInfo(listToSync);//luon lay phan tu ve, xu ly cho den khi het phan tu nay
                // Another thread may empty the list between the size check and the poll; recursing
                // repeats the size check, which then ends the run.
                if (rogoSyncInfo == null) {
                    syncDataFromCloud(listToSync, list404, listDataSpam, completeTaskCallback);
                    return;
                }

            ILogR.D(TAG,"syncDataFromCloud for entity", rogoSyncInfo.getEntity(), rogoSyncInfo.getEntityId());

            // Raw type, so one callback serves every entity's fetch; onSuccess receives whatever
            // object that fetch produced.
            RequestHttpCallback requestHttpCallback = new RequestHttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    //once success, we will save the syncInfo
                    RogoApp.dao().insertOrReplace(rogoSyncInfo);
                    // Saving the sync info first means the next checkSync sees matching updatedAt
                    // values and won't queue this item again; a failed item keeps its old info and
                    // is queued again next time.
                    ILogR.D(TAG,rogoSyncInfo.getEntityId(),rogoSyncInfo.getEntity(),"syncDataFromCloud:onSuccess");

                    // Broadcasts the update event for the entity type; types without a case here,
                    // such as 10, broadcast nothing but still move on.
                    switch (rogoSyncInfo.getEntity()){
                        case 1:
                            broadcastToApp(IoTEventNotify.EDU,  rogoSyncInfo.getEntityId(),object);
                            break;
                        case 2:
                            broadcastToApp(IoTEventNotify.EGU,  rogoSyncInfo.getEntityId(),object);
                            break;
                        case 3:
                            broadcastToApp(IoTEventNotify.ELU, rogoSyncInfo.getEntityId(),object);
                            break;
                        case 4:
                            broadcastToApp(IoTEventNotify.ESC, rogoSyncInfo.getEntityId(),object);
                            break;
                        case 5:
                            broadcastToApp(IoTEventNotify.ESCU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 6:
                            broadcastToApp(IoTEventNotify.EAU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 8:
                            broadcastToApp(IoTEventNotify.EIRU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 9:
                            broadcastToApp(IoTEventNotify.EMGU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 11:
                            broadcastToApp(IoTEventNotify.ESMU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 12:
                            broadcastToApp(IoTEventNotify.ESTEU,rogoSyncInfo.getEntityId(),object);
                            break;
                        case 13:
                            broadcastToApp(IoTEventNotify.ESMCU,rogoSyncInfo.getEntityId(),object);
                            break;

                    }

                                //continue with the next item
                                syncDataFromCloud(listToSync, list404, listDataSpam, completeTaskCallback);
                            }

                                @Override
                                public void onFailure(int code, String message) {
                                    // 400 and 404 go to list404 for the recheck at the end, 24
                                    // goes to listDataSpam for deletion, and any other code is
                                    // only logged; in every case the run moves on to the next
                                    // item.
                                    if (code == 404 || code == 400) {
                                    list404.add(rogoSyncInfo);
                                    }else if(code==24){
                                    listDataSpam.add(rogoSyncInfo);
                                    }

                                    ILogR.E(TAG, rogoSyncInfo.getEntityId(),rogoSyncInfo.getEntity(),"syncDataFromCloud:onFailure",code , message);
                                    syncDataFromCloud(listToSync, list404, listDataSpam, completeTaskCallback);
                                }
                            };

                            // Each branch must either start a fetch with requestHttpCallback or
                            // recurse directly, or the chain stops and completeTaskCallback is
                            // never called.
                            switch (rogoSyncInfo.getEntity()){
                                case 1:
                                    syncDevice(rogoSyncInfo.getEntityId(), 0, requestHttpCallback);
                                    break;
                                case 2:
                                    syncGroup(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                case 3:
                                    syncLocation(rogoSyncInfo.getEntityId(), requestHttpCallback);
                                    break;
                                case 5:
                                    syncSmartSchedule(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                case 9:
                                    syncGroupMember(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                case 11:
                                    syncSmart(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                case 12:
                                    syncSmartTrigger(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                case 13:
                                    syncSmartCmd(rogoSyncInfo.getEntityId(),requestHttpCallback);
                                    break;
                                // IR remotes need the owning device's network address,
                                // manufacturer, type and creation time from the local device row;
                                // without that row the item is skipped and its sync info is not
                                // saved.
                                case 8:
                                    RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class,"uuid",rogoSyncInfo.getEntityId());
                                    if (rogoDevice!=null){
                                        syncIrRemoteLearned(rogoSyncInfo.getEntityId(), rogoDevice.getNwkAddrInt(),rogoDevice.getManufacturer(),rogoDevice.getDevType(),rogoDevice.getCreatedAt(),rogoSyncInfo.getUpdatedAt(), requestHttpCallback);
                                    }else{
                                        syncDataFromCloud(listToSync, list404, listDataSpam, completeTaskCallback);
                                    }
                                    break;
                                case 10://sync user_extra
                                    syncUserExtraData(requestHttpCallback);
                                    break;
                                default:
                                    //entity not handled here, continue with the next item
                                    syncDataFromCloud(listToSync, list404, listDataSpam, completeTaskCallback);
                                    break;
                            }

                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }else{

                        // Completion is reported before the follow-up recheck or deletions run,
                        // whatever number of items failed.
                        if(completeTaskCallback!=null){
                            completeTaskCallback.onCompleteStatus(true);
                        }


            // The 400/404 items are sent as JSON for the cloud to recheck and the response is only
            // logged; the code-24 deletions run only when list404 is empty.
            if (list404.size() > 0) {
                callApi(new ApiRecheckSyncInfo(getJsonUtils().toJson(list404)) {
                    @Override
                    protected void onItemResponse(ArrayList<RogoSyncInfo> list) {
                        ILogR.D(TAG, "RecheckSynInfo", list.size());
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {

                    }
                });
            }else{
                //remove data spam
                removeListDataIncorrect(listDataSpam);
            }
        }
    }

    /**
     * Deletes items on the cloud one at a time, moving on after both success and failure. Only
     * devices (1) and schedules (5) have a delete call; other types leave the list with no
     * request.
     */
    private void removeListDataIncorrect(LinkedList<RogoSyncInfo> list) {
        if(list.size()>0){
            RogoSyncInfo rogoSyncInfo = list.removeFirst();
            switch (rogoSyncInfo.getEntity()){
                case 1:
                    deleteDevice(rogoSyncInfo.getEntityId(), new RequestHttpCallback<RogoDevice>() {
                        @Override
                        public void onSuccess(RogoDevice object) {
                            removeListDataIncorrect(list);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            removeListDataIncorrect(list);
                        }
                    });
                    break;
                case 5:
                    removeSmartSchedule(rogoSyncInfo.getEntityId(), new RequestHttpCallback<RogoSmartSchedule>() {
                        @Override
                        public void onSuccess(RogoSmartSchedule object) {
                            removeListDataIncorrect(list);
                        }

                        @Override
                        public void onFailure(int errorcode, String errorcodestatus) {
                            removeListDataIncorrect(list);
                        }
                    });
                    break;
                default:
                    //entity not handled here, continue with the next item
                    removeListDataIncorrect(list);
                    break;
            }
        }
    }

    /**
     * Full sync: stores every cloud sync info locally first, so a later checkSync compares against
     * them, then fetches each entity type in turn.
     */
    public void syncAll(SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetSyncInfos() {
            @Override
            protected void onItemResponse(ArrayList<RogoSyncInfo> list) {
                for (RogoSyncInfo rogoSyncInfo : list) {
                    RogoApp.dao().insertOrReplace(rogoSyncInfo);
                }

                // Models (255) come first, then locations, groups, group members, devices,
                // schedules, smarts, smart commands, smart triggers and linkings. Every code here
                // needs a case in syncEntity, since a code without one never calls back and the
                // chain would never finish.
                int[] entities = {255, 3, 2, 9, 1, 5, 11, 13, 12, 20};
                syncEntities(entities, 0, syncDataCallback);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncDataCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Walks the array by index through callbacks: each success starts index i+1, the first failure
     * is passed up and stops the chain, and passing the end reports success. With 10 codes,
     * success at index 9 calls this with i = 10 and the final onSuccess fires.
     */
    private void syncEntities(int[] entities, int i, SuccessStatusCallback successStatusCallback) {
        SuccessStatusCallback statusCallback= new SuccessStatusCallback() {
            @Override
            public void onSuccess() {

                syncEntities(entities,i+1,successStatusCallback);
            }

            @Override
            public void onFailure(int errorcode, String errorcodestatus) {
                successStatusCallback.onFailure(errorcode,errorcodestatus);
            }
        };

            if(i<entities.length){
                syncEntity(entities[i],statusCallback);
            }else{
                successStatusCallback.onSuccess();
            }
    }

    /**
     * Starts the bulk sync for one type code and hands the callback straight through; a code with
     * no case here leaves the callback uncalled.
     */
    private void syncEntity(int entities, SuccessStatusCallback successStatusCallback) {
        ILogR.D(TAG, "syncEntity", entities);
        switch (entities){
            case 1:
                syncDevices(successStatusCallback);
                break;
            case 3:
                syncLocations(successStatusCallback);
                break;
            case 11:
                syncSmarts(successStatusCallback);
                break;

            case 13:
                syncSmartCmds(successStatusCallback);
                break;
            case 255:
                syncModels(SmartSdk.isSupportModelDevelopment,successStatusCallback);
                break;
            case 2:
                syncGroups(successStatusCallback);
                break;
            case 9:
                syncGroupMembers(successStatusCallback);
                break;

            case 5:
                syncSmartSchedules(successStatusCallback);
                break;

            case 12:
                syncSmartTriggers(successStatusCallback);
                break;

            case 20:
                syncLinking(successStatusCallback);
                break;
        }
    }

    /**
     * The parameter named entity carries the entity id; the listener receives it first, then the
     * event type and the payload.
     */
    public void broadcastToApp(IoTEventNotify ioTEventNotify, String entity, Object object) {
        cloudCoreListener.onEventNotify(entity, ioTEventNotify,object);
    }

    /**
     * isHaveData is true only when the check queued changed items into syncLists.
     */
    public interface CheckSyncListener {
        void onCheckSyncCompleted(boolean isHaveData);
        void onFailure(int code, String msg);
    }

    @Override
    public void broadcastActionEvent(IoTEventNotify ioTEventNotify, String entity) {
        cloudCoreListener.onAppActionEvent(entity, ioTEventNotify);
    }
}
