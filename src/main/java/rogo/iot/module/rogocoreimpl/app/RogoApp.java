/*
 * Keeps process-wide static caches over a DAO database of devices, groups, smart rules and element
 * states. init must run first: it builds the DAO on a worker thread after an optional delay. Only
 * when the database connects does it create the uuid, state and endpoint maps that the other
 * methods read. loadCaching then fills those maps from stored devices and groups, creates a
 * persisted element state row for any element that lacks one, and may import description JSON.
 * Control updates change the in-memory element blocks, notify the service callback and write every
 * block of the object back through updateState.
 */
package rogo.iot.module.rogocoreimpl.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.dao.converters.MapIoTElementInfoConverter;
import rogo.iot.module.platform.dao.converters.ProductModelExtraConverter;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.ElmStateUtil;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoApiEndpoint;
import rogo.iot.module.rogocoreimpl.entity.RogoDescAttribute;
import rogo.iot.module.rogocoreimpl.entity.RogoDescLabel;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoElementState;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoLogSensor;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.DeviceExtraConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.GroupExtraConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.IoTDescValueInputArrayConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.LinkingExtraInfoConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.LinkingInfoConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.LocationExtraConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.ProductExtraConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.ScheduleCmdConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.ScheduleExtraConverter;
import rogo.iot.module.rogocoreimpl.impl.impldao.SmartElmCmdConverter;
import rogo.iot.module.rogocoreimpl.service.RogoAppServiceCallback;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.sparse.SparseArray;
import rogo.iot.share.common.utils.AttrValueConversionUtil;

/**
 * 1 Query/Create element state frequently
 * you can store and make it as IoTElementState, and update data after load
 * Call DAO to get or make it if not found
 * if eid/elmId change, you must change this
 * 2 Mapping device type from brandId/localId
 * Call DAO to get
 */
public class RogoApp {
    //region Cache data

    /**
     * map from model id to product model (null when not found in database)
     */
    private static HashMap<String, RogoProductModel> modelChecks;

    /**
     * Define device state function
     */
    private static SparseArray<IoTObjState> objStates;

    /**
     * stored a data map of eid, eidRoot, devType, prtc, elmId, combineProtocolWithAddress
     */
    private static HashMap<String, int[]> cachingInfo;
    /**
     * Slots of each six-int array in cachingInfo: own eid, root eid, device type, control
     * protocol, primary (first) element id, and the int ByteUtil.combineShortToInt builds from
     * protocol and network address.
     */
    public static final int IDX_CACHING_EID = 0;
    public static final int IDX_CACHING_EID_ROOT = 1;
    public static final int IDX_CACHING_DEVTYPE = 2;
    public static final int IDX_CACHING_PRTC = 3;
    public static final int IDX_CACHING_PRI_ELM = 4;
    public static final int IDX_CACHING_CINF = 5;

    /**
     * map uuid to endpoint
     */
    private static HashMap<String, String> mapUuidToEndpoint;

    /**
     * remember app pref key
     */
    private static IoTPreferenceUtil prefAppDao;

    /**
     * Assigned inside the init worker thread before connectDb reports, so it stays null until init
     * has got that far; dao() returns this same reference.
     */
    private static IDao rogoDao;

    /**
     * A fixed value; it is not derived from the DAO version or the table versions set in init.
     */
    public static int getVersion() {
        return 2;
    }
    
    //endregion

    //region Constant field

    private static final String TAG = "AppDao";

    //endregion

    //region Method define
    private static boolean requireInit = true;

    /**
     * Set by the two-argument init or by setApiEndpoints, and only handed back by getApiEndpoints;
     * nothing else here reads it.
     */
    private static ArrayList<RogoApiEndpoint> apiEndpoints;
    /**
     * Must be set before any control update reaches a known element, since both
     * updateStateFromControl overloads call it without a null check.
     */
    private static RogoAppServiceCallback rogoAppServiceCallback;

    public static AttrValueConversionUtil attrValueConversionUtil = new AttrValueConversionUtil();

    /**
     * Stores the endpoint list before delegating, so getApiEndpoints returns it even when the
     * one-shot init has already run and ignores this call's callback.
     */
    public static void init(final ArrayList<RogoApiEndpoint> endpoints, final SuccessStatusCallback successStatusCallback) {
        apiEndpoints = endpoints;
        init(successStatusCallback);
    }

    public static void setRogoAppServiceCallback(RogoAppServiceCallback rogoAppServiceCallback) {
        RogoApp.rogoAppServiceCallback = rogoAppServiceCallback;
    }

    public static ArrayList<RogoApiEndpoint> getApiEndpoints() {
        return apiEndpoints;
    }

    public static void setApiEndpoints(ArrayList<RogoApiEndpoint> apiEndpoints) {
        RogoApp.apiEndpoints = apiEndpoints;
    }
    
    /**
     * Init and connect Dao
     */
    public static void init(final SuccessStatusCallback successStatusCallback) {
        // The flag is cleared at once and never reset, so only the first call starts the worker.
        // Any later call returns without running its callback, even if the first attempt failed.
        if (requireInit) {
            requireInit = false;

            // Created here, outside the worker, so hasModelId and getProductModel can use the map
            // as soon as init is called, though their database lookups still need rogoDao.
            modelChecks = new HashMap<>();
            Thread thread = new Thread(() -> {
                try {
                    ILogR.D(TAG, "init Rogo App but need wait timeBeforeLoadDataApp", SmartSdk.timeBeforeLoadDataApp);
                    // Thread.sleep takes milliseconds; a zero or negative setting skips the wait.
                    // An interruption lands in the catch below and is reported as failure.
                    if (SmartSdk.timeBeforeLoadDataApp > 0) {
                        Thread.sleep(SmartSdk.timeBeforeLoadDataApp);
                    }
                    ILogR.D(TAG, "init Rogo App is starting");

                    // Table name to table version, handed to facDao with the entity list;
                    // RogoLogSensor, RogoDescAttribute and RogoDescLabel have no entry in this
                    // map.
                    HashMap<String, Integer> daoTableVersionCheck = new HashMap<>();
                    daoTableVersionCheck.put("SyncInfo", 4);
                    daoTableVersionCheck.put("RogoLocation", 1);
                    daoTableVersionCheck.put("RogoGroup", 1);
                    daoTableVersionCheck.put("RogoGroupMember", 2);
                    daoTableVersionCheck.put("RogoDevice", 1);
                    daoTableVersionCheck.put("RogoIrRemote", 1);
                    daoTableVersionCheck.put("RogoIrData", 1);
                    daoTableVersionCheck.put("RogoSmart", 1);
                    daoTableVersionCheck.put("RogoSmartCmd", 2);
                    daoTableVersionCheck.put("RogoSmartTrigger", 2);
                    daoTableVersionCheck.put("RogoSmartSchedule", 1);
                    daoTableVersionCheck.put("RogoElementState", 3);
                    daoTableVersionCheck.put("RogoLinking", 2);
                    daoTableVersionCheck.put("RogoProductModel", 6);

                    // Builds the DAO named RogoDao with version 1 over seventeen entity classes,
                    // plus a factory that resolves column converter classes.
                    rogoDao = IoTPlatform.facDao("RogoDao",
                            1,
                            new Class[]{
                                    RogoSyncInfo.class,
                                    RogoLocation.class,
                                    RogoGroup.class,
                                    RogoGroupMember.class,
                                    RogoDevice.class,
                                    RogoIrRemote.class,
                                    RogoIrData.class,
                                    RogoSmart.class,
                                    RogoSmartCmd.class,
                                    RogoSmartTrigger.class,
                                    RogoSmartSchedule.class,
                                    RogoElementState.class,
                                    RogoLogSensor.class,
                                    RogoLinking.class,
                                    RogoProductModel.class,
                                    RogoDescAttribute.class,
                                    RogoDescLabel.class
                            },
                            clazz -> {
                                // isAssignableFrom is true when the requested class is this
                                // converter or one of its supertypes, so branches are tried in
                                // order and the first match wins; a class that matches no branch
                                // gets null.
                                if (clazz.isAssignableFrom(DeviceExtraConverter.class)) {
                                    return new DeviceExtraConverter();
                                } else if (clazz.isAssignableFrom(GroupExtraConverter.class)) {
                                    return new GroupExtraConverter();
                                } else if (clazz.isAssignableFrom(LocationExtraConverter.class)) {
                                    return new LocationExtraConverter();
                                } else if (clazz.isAssignableFrom(MapIoTElementInfoConverter.class)) {
                                    return (DaoColumnConverter) new MapIoTElementInfoConverter();
                                } else if (clazz.isAssignableFrom(ScheduleCmdConverter.class)) {
                                    return new ScheduleCmdConverter();
                                } else if (clazz.isAssignableFrom(ScheduleExtraConverter.class)) {
                                    return new ScheduleExtraConverter();
                                } else if (clazz.isAssignableFrom(SmartElmCmdConverter.class)) {
                                    return new SmartElmCmdConverter();
                                } else if (clazz.isAssignableFrom(ProductExtraConverter.class)) {
                                    return new ProductExtraConverter();
                                } else if (clazz.isAssignableFrom(LinkingInfoConverter.class)) {
                                    return new LinkingInfoConverter();
                                } else if (clazz.isAssignableFrom(ProductModelExtraConverter.class)) {
                                    return (DaoColumnConverter) new ProductModelExtraConverter();
                                } else if (clazz.isAssignableFrom(LinkingExtraInfoConverter.class)) {
                                    return new LinkingExtraInfoConverter();
                                } else if (clazz.isAssignableFrom(IoTDescValueInputArrayConverter.class)) {
                                    return new IoTDescValueInputArrayConverter();
                                }

                                return null;
                            }, daoTableVersionCheck);

                    // The caches below exist only after a successful connect, so loadCaching,
                    // getObjState, getCachingInfo, signOut and the update methods must wait for
                    // onSuccess. A false result leaves them null and reports code -1.
                    rogoDao.connectDb((result) -> {
                        ILogR.D(TAG, "connectDb status", result);
                        if (result) {
                            cachingInfo = new HashMap<>();
                            mapUuidToEndpoint = new HashMap<>();
                            objStates = new SparseArray<>();
                            // Preference store that getMac reads and clearStateCaching wipes.
                            prefAppDao = IoTPlatform.facPreferenceUtil("rogo.iot.module.rogocore.deprecated.dao.appdao");
                            successStatusCallback.onSuccess();
                        } else {
                            successStatusCallback.onFailure(-1, "connect Db failure");
                        }
                    });

                } catch (Exception ex) {
                    // Any exception from the delay, DAO construction or connectDb call is logged
                    // and reported as failure -1; requireInit stays false, so init cannot be
                    // retried.
                    ILogR.D(TAG, "init", ex);
                    successStatusCallback.onFailure(-1, "init app not success");
                }
            });
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    /**
     * Misses are cached too: a stored null means the model was looked up and not found, so
     * containsKey, not get, decides whether the database is queried. Example: the first call for
     * an unknown id queries once and stores null; later calls return false without a query until
     * clearModelCheck.
     */
    public static boolean hasModelId(String modelId) {
        if (modelChecks.containsKey(modelId)) {
            return modelChecks.get(modelId) != null;
        } else {
            RogoProductModel rogoProductModel = dao().getItem(RogoProductModel.class, "modelId", modelId);
            modelChecks.put(modelId, rogoProductModel);
            return rogoProductModel != null;
        }
    }
    
    /**
     * Drops every cached hit and miss, so the next lookups go back to the RogoProductModel table.
     */
    public static void clearModelCheck() {
        modelChecks.clear();
    }

    /**
     * Shares the cache with hasModelId, so a model loaded by either method serves both; a cached
     * miss returns null without querying.
     */
    public static IoTProductModel getProductModel(String modelId) {
        if (modelChecks.containsKey(modelId)) {
            ILogR.D(TAG, "getProductModel1", modelId);
            return modelChecks.get(modelId);
        } else {
            ILogR.D(TAG, "getProductModel2", modelId);
            RogoProductModel rogoProductModel = dao().getItem(RogoProductModel.class, "modelId", modelId);
            modelChecks.put(modelId, rogoProductModel);
            return rogoProductModel;
        }
    }

    /**
     * Get state of object (device or group) by uuid
     *
     * @param uuid uuid of object
     *
     * @return it has instance in ram, it don't call service control
     */
    public static IoTObjState getObjState(String uuid) {
        // Two lookups: uuid to its cachingInfo array, then slot IDX_CACHING_EID into objStates. A
        // uuid cached only by getCachingInfo(RogoDevice) still gives null here, since that method
        // adds no objStates entry.
        ILogR.D(TAG, "getObjStateByUuid", uuid);
        int[] caching = getCachingInfo(uuid);
        if (caching != null) {
            return getObjState(caching[IDX_CACHING_EID]);
        } else {
            ILogR.D(TAG, "getObjStateByUuid but not found", uuid);
            return null;
        }

    }

    /**
     * Get state of object (device or group) by index
     *
     * @param eid eid
     *
     * @return it has instance in ram, it don't call service control
     */
    public static IoTObjState getObjState(int eid) {
        // objStates is keyed by device eid for devices and by element id for groups, so both kinds
        // share one number space.
        return objStates.get(eid);
    }

    /**
     * Get device uuid by device id
     *
     * @param eid device id
     *
     * @return device uuid
     */
    public static String getUuid(int eid) {
        // Returns the id the cached state was built with, which loadCaching sets to the device or
        // group uuid; null when the eid was never cached or was removed.
        IoTObjState objState = objStates.get(eid);

        if (objState == null) {
            return null;
        }

        return objState.getId();
    }

    /**
     * Get smart uuid
     *
     * @param smid smart id
     *
     * @return the uuid of the stored smart with this smid, or null
     */
    public static String getSmartUuid(int smid) {
        // Reads the database on every call; smart rules are not cached in memory.
        RogoSmart rogoSmart = dao().getItem(RogoSmart.class, DaoConst.DAO_SMID, smid);
        return rogoSmart == null ? null : rogoSmart.getUuid();
    }

    /**
     * Remove all state caching in this dao
     */
    private static void clearStateCaching() {

        // IoTObjState    |Element state lookup   |cachingInfo
        // eid            |elmId                  |uuid
        objStates.clear();
        // Clears the in-memory state maps and the preference store only; mapUuidToEndpoint and
        // modelChecks keep their entries, and stored element state rows are left to clearDataBase.
        cachingInfo.clear();
        prefAppDao.clearPref();
    }

    /**
     * Get or create new ElementState
     *
     * @param eid    eid
     * @param element element id
     * @param devType devicetype
     *
     * @return element state block of the element, created and stored if not found
     */
    private static IoTElmStateBlock getOrGenerateElmState(int eid, int element, int devType) {
        // Looks up the row by the pair eid and element. On a miss it builds a row with the given
        // device type, writes it at once and returns that object, so a new element starts with a
        // persisted state.
        IoTElmStateBlock elementState = rogoDao.getItem(RogoElementState.class, IoTElmStateBlock.class, DaoConst.DAO_EID_ELM, eid, element);
        if (elementState == null) {
            RogoElementState rogoElementState = new RogoElementState(eid, element, devType);
            rogoDao.insertOrReplace(rogoElementState);
            return rogoElementState;
        }
        return elementState;
    }

    /**
     * Load eid mapping with uuid caching, state caching on a background thread
     */
    public static void loadCaching() {
        // Maps are cleared on the caller's thread but refilled on a new thread, so a read straight
        // after this call may find them empty or partly filled.
        objStates.clear();
        cachingInfo.clear();
        new Thread(() -> {
            // Devices load before groups; a group whose element id equals some device eid replaces
            // that device's objStates entry.
            List<RogoDevice> rogoDevices = rogoDao.getAll(RogoDevice.class);
            for (RogoDevice rogoDevice : rogoDevices) {
                loadCaching(rogoDevice);
            }

            List<RogoGroup> rogoGroups = rogoDao.getAll(RogoGroup.class);
            for (RogoGroup rogoGroup : rogoGroups) {
                loadCaching(rogoGroup);
            }
            // Description import runs after the state caches are filled and only when the SDK flag
            // is set; each loader clears its stream field afterwards, so later calls skip it.
            if (SmartSdk.isSupportDescInfo) {
                // Load attribute desc data to db
                loadAttributeDesc();

                //load text resource to db
                loadTextResource();
            }
        }).start();
    }

    public static void loadCaching(RogoDevice rogoDevice) {
        // Devices without a uuid or element list are skipped; the list must also hold at least one
        // id, since index 0 is read as the primary element.
        if (rogoDevice.getUuid() == null || rogoDevice.getElementIds() == null) {
            return;
        }
        ILogR.D(TAG, "loadCaching", rogoDevice.getUuid());
        // The first element id is the primary element given to the state object and also stored in
        // IDX_CACHING_PRI_ELM.
        IoTObjState ioTObjState = new IoTObjState(rogoDevice.getUuid(), rogoDevice.getElementIds()[0]);
        int eid = rogoDevice.getEid();
        objStates.put(eid, ioTObjState);

        // Each element takes its block from the database, created there if missing, so the
        // in-memory state starts from the last persisted values.
        for (int element : rogoDevice.getElementIds()) {
            IoTElmStateBlock ioTElementState = getOrGenerateElmState(eid, element, rogoDevice.getDevType());
            ioTObjState.addIoTElementState(ioTElementState);
        }

        // Maps the device uuid to its control uuid for getIdWileDirect; the stored value is null
        // if the device has none.
        mapUuidToEndpoint.put(rogoDevice.getUuid(), rogoDevice.getUuidControl());
        String rootId = rogoDevice.getRootUuid();
        if (rootId != null) {
            // Has a root device: cache the root's eid (0 if the root is not found)
            RogoDevice rootDevice = rogoDao.getItem(RogoDevice.class, "uuid", rootId);
            // Example: device eid 12 with elements [7, 8], device type 5, protocol 2 and a root
            // stored with eid 3 caches {12, 3, 5, 2, 7, combineShortToInt(2, network address)}.
            cachingInfo.put(rogoDevice.getUuid(),
                            new int[]{eid, rootDevice != null ? rootDevice.getEid() : 0,
                                    rogoDevice.getDevType(), rogoDevice.getProtocolCtl(),
                                    rogoDevice.getElementIds()[0],
                                    ByteUtil.combineShortToInt(rogoDevice.getProtocolCtl(),
                                                               rogoDevice.getNwkAddrInt())});
        } else {
            /**
             * The is root node if root id of it is null and cache it to include it info
             */
            cachingInfo.put(rogoDevice.getUuid(),
                            new int[]{eid, eid,
                                    rogoDevice.getDevType(), rogoDevice.getProtocolCtl(),
                                    rogoDevice.getElementIds()[0],
                                    ByteUtil.combineShortToInt(rogoDevice.getProtocolCtl(),
                                                               rogoDevice.getNwkAddrInt())});
        }
    }

    /**
     * getIdWileDirect
     *
     * @param uuid uuid
     *
     * @return endpoint if any
     */
    public static String getIdWileDirect(String uuid) {
        // Returns the control uuid saved by loadCaching(RogoDevice); null for groups and for uuids
        // never loaded.
        return mapUuidToEndpoint.get(uuid);
    }

    public static void loadCaching(RogoGroup rogoGroup) {
        // Use like IoTObjState but it only has element
        IoTObjState ioTObjState = new IoTObjState(rogoGroup.getUuid(), rogoGroup.getElementId());
        // For groups the element id doubles as the eid, the key for objStates and for the state
        // row. Example: element id 40000 caches {40000, 40000, 0, 1, 40000, combineShortToInt(1,
        // 40000)}.
        int eid = rogoGroup.getElementId();
        objStates.put(eid, ioTObjState);

        // The state row key is the pair (element id, element id), with device type 0.
        IoTElmStateBlock ioTElementState = getOrGenerateElmState(eid, eid, 0);
        ioTObjState.addIoTElementState(ioTElementState);

        // ElementID also is index
        // GUUID map to [id, root, type, prtc, primary element, combined protocol/address]
        cachingInfo.put(rogoGroup.getUuid(), new int[]{eid, eid, 0, 1, eid, ByteUtil
                .combineShortToInt(1, rogoGroup.getElementId())});
    }

    /**
     * Removes only the two in-memory entries; the endpoint mapping and the stored element state
     * rows remain.
     */
    public static void removeCaching(RogoDevice rogoDevice) {
        objStates.remove(rogoDevice.getEid());
        cachingInfo.remove(rogoDevice.getUuid());
    }

    /**
     * Groups are keyed by element id in objStates, matching loadCaching(RogoGroup).
     */
    public static void removeCaching(RogoGroup rogoGroup) {
        objStates.remove(rogoGroup.getElementId());
        cachingInfo.remove(rogoGroup.getUuid());
    }

    /**
     * Update state (element- binary) for device
     *
     * @param devId devId
     * @param elements elements
     * @param state state
     */
    public static void updateStateFromControl(String devId, int[] elements, int[] state) {
        ILogR.D(TAG, "updateStateFromControl1", rogoAppServiceCallback != null);

        // Resolves the state by uuid through cachingInfo; if devId is not cached, nothing is
        // updated, notified or stored.
        IoTObjState ioTObjState = RogoApp.getObjState(devId);

        if (ioTObjState != null) {
            // The same state array is applied to every listed element; elements the object does
            // not have are skipped without notice.
            for (int element : elements) {
                IoTElmStateBlock ioTElmStateBlock =
                        ioTObjState.getElementStates().get(element);

                if (ioTElmStateBlock != null) {
                    // Values go into the cached block before the callback fires, so a listener
                    // that reads getObjState already sees them.
                    ElmStateUtil.updateBlock(ioTElmStateBlock, state, false);

                    rogoAppServiceCallback.onEventAttrStateChange(devId, element, state);
                }
            }

            // After the loop every block of the object is written back once, including blocks not
            // named in elements.
            int[] caching = getCachingInfo(devId);
            if (caching != null) {
                updateState(caching[IDX_CACHING_EID], ioTObjState);
            }
        }
    }

    /**
     * Update state (element- binary) for device
     *
     * @param devId devId
     * @param element element
     * @param state state
     */
    public static void updateStateFromControl(String devId, int element, int[] state) {
        ILogR.D(TAG, "updateStateFromControl2", element, rogoAppServiceCallback != null);

        IoTObjState ioTObjState = RogoApp.getObjState(devId);

        if (ioTObjState != null) {
            IoTElmStateBlock ioTElmStateBlock =
                    ioTObjState.getElementStates().get(element);

            // Unlike the array overload, nothing is stored when the element is unknown.
            if (ioTElmStateBlock != null) {
                ElmStateUtil.updateBlock(ioTElmStateBlock, state, false);

                rogoAppServiceCallback.onEventAttrStateChange(devId, element, state);

                int[] caching = getCachingInfo(devId);
                if (caching != null) {
                    // Persists all blocks of the object, not only the changed element.
                    updateState(caching[IDX_CACHING_EID], ioTObjState);
                }
            }
        }
    }

    /**
     * Get caching info
     *
     * @param eid                      eid
     *
     * @return info, null for not found
     */
    public static int[] getCachingInfo(int eid) {
        // Goes from eid to state to uuid to info; a group is found by its element id.
        IoTObjState objState = objStates.get(eid);
        if (objState != null) {
            return cachingInfo.get(objState.getId());
        }
        return null;
    }

    /**
     * Get caching info
     *
     * @param uuid                      uuid of device
     *
     * @return info, null for not found
     */
    public static int[] getCachingInfo(String uuid) {
        // Only reads the map; it never falls back to the database.
        return cachingInfo.get(uuid);
    }

    /**
     * Get caching info, if device has info, return it , otherwise load  it in database
     *
     * @param rogoDevice rogoDevice
     *
     * @return caching info
     */
    public static int[] getCachingInfo(RogoDevice rogoDevice) {
        // On a miss the array is built from the row and stored, but no objStates entry or endpoint
        // mapping is added, so getObjState(uuid) can still return null for this device.
        int[] info = getCachingInfo(rogoDevice.getUuid());

        if (info == null) {
            // When the lookup finds no root, the device's own eid fills the root slot, whereas
            // loadCaching(RogoDevice) stores 0 in that case. The element id list must be
            // non-empty.
            RogoDevice rootDevice = rogoDao.getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
            info = new int[]{rogoDevice.getEid(), rootDevice == null ? rogoDevice.getEid() : rootDevice
                    .getEid(), rogoDevice.getDevType(), rogoDevice.getProtocolCtl(), rogoDevice
                    .getElementIds()[0],
                    ByteUtil.combineShortToInt(rogoDevice.getProtocolCtl(),
                                               rogoDevice.getNwkAddrInt())};
            cachingInfo.put(rogoDevice.getUuid(), info);
        }
        return info;
    }

    /**
     * Load location state; currently does nothing
     *
     * @param rogoLocation location
     */
    public static void loadLocationState(RogoLocation rogoLocation) {

    }
    
    /**
     * Get mac address of device
     *
     * @param uuid uuid of device
     *
     * @return mac address
     */
    public static String getMac(String uuid) {
        // A null uuid returns before the preference lookup; an unknown key gives the null default.
        if (uuid == null) {
            return null;
        }
        return prefAppDao.getString(uuid, null);
    }
    
    //endregion

    //region Public device / element state

    static RogoElementState rogoElementState = new RogoElementState();

    //endregion

    //region Internal + External called

    /**
     * Store device / element state
     *
     * @param eid           device id
     * @param ioTObjState device / element state
     */
    public synchronized static void updateState(int eid, IoTObjState ioTObjState) {
        // One shared RogoElementState is refilled for each block and written with insertOrReplace.
        // The method is synchronized so two threads cannot refill that shared object at the same
        // time; each block becomes a row under this eid.
        for (IoTElmStateBlock ioTElementState : ioTObjState.getElementStates().values()) {
            rogoElementState.load(eid, ioTElementState);
            rogoDao.insertOrReplace(rogoElementState);
        }
    }

    //endregion

    //region System's support of entity

    /**
     * Get dao
     *
     * @return rogo dao
     */
    public synchronized static IDao dao() {
        // Synchronized on the class, so it waits while updateState is writing; it returns null
        // until the init worker has created the DAO.
        return rogoDao;
    }

    public static void signOut() {
        // Clears in-memory caches and preferences first, then the database, then app preferences;
        // it needs a completed init because clearStateCaching uses maps created on connect.
        clearStateCaching();
        clearDataBase();
        AppPref.instance().clearPref();
    }

    public static void clearDataBase() {
        dao().clearDb();
    }

    /**
     * Load attribute description
     */
    private static void loadAttributeDesc() {
        ILogR.D(TAG, "loadAttributeDesc");
        // The stream is read once, as UTF-8 in 1024-char chunks, into one string. That string is
        // parsed as a JSON array, and each object is turned into a RogoDescAttribute and stored.
        InputStream is = SmartSdk.streamFileAttributeDesc;
        if (is != null) {
            JsonUtils jsonUtils = new JsonUtils();
            ILogR.D(TAG, "loadAttributeDesc start");
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                String jsonString = writer.toString();
                ILogR.D(TAG, "jsonString:Done");
                JSONArray jsonArray = new JSONArray(jsonString);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    RogoDescAttribute rogoAttributeDesc =
                            jsonUtils.fromJson(jsonObject.toString(), RogoDescAttribute.class);
                    // Rows are written one by one, so a parse or convert failure part-way leaves
                    // the earlier rows stored.
                    dao().insertOrReplace(rogoAttributeDesc);
                }
                is.close();
                ILogR.D(TAG, "loadAttributeDesc:Done");
            } catch (Exception e) {
                ILogR.E(TAG, "loadAttributeDesc", e);
                // The stream is closed on both paths; an error while closing after a failure is
                // ignored.
                try { is.close(); } catch (Exception ignored) { }
            }
            // Cleared whether the import worked or not, so a failed import is not retried by a
            // later loadCaching.
            SmartSdk.streamFileAttributeDesc = null;
        }

    }

    /**
     * Load text resource
     */
    private static void loadTextResource() {
        ILogR.D(TAG, "loadTextResource");
        if (SmartSdk.streamFileTextResource != null) {
            // Wraps the SDK field in a list and imports each stream in turn, with the same read,
            // parse and store steps as loadAttributeDesc but producing RogoDescLabel rows.
            List<InputStream> listStream = java.util.Arrays.asList(SmartSdk.streamFileTextResource);

            for (InputStream is : listStream) {
                JsonUtils jsonUtils = new JsonUtils();
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                    String jsonString = writer.toString();
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        RogoDescLabel rogoTextResource =
                                jsonUtils.fromJson(jsonObject.toString(), RogoDescLabel.class);
                        dao().insertOrReplace(rogoTextResource);
                    }
                    is.close();
                    ILogR.D(TAG, "loadTextResource Done");
                } catch (Exception e) {
                    // A failure in one stream is logged and the loop moves on, so the other
                    // streams still load.
                    ILogR.E(TAG, "loadTextResource", e);
                    try { is.close(); } catch (Exception ignored) { }
                }
            }
            // Cleared after the loop regardless of failures, so these streams are imported at most
            // once.
            SmartSdk.streamFileTextResource = null;
        }
    }
    //endregion
}
