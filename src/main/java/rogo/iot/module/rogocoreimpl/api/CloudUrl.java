/*
 * Collects relative cloud API endpoint templates and a few absolute URLs as String.format
 * patterns. Most templates end with a query that starts "?key=%s", so the caller supplies path
 * arguments first, then the key, then any trailing query values, in left-to-right order. The
 * relative paths carry no scheme or host, and ROOTURL and OPEN_API_ROOT_URL are plain mutable
 * statics with no initial value here. getPathNotify is the only method and builds a notification
 * query fragment behind a null check.
 */
package rogo.iot.module.rogocoreimpl.api;

public class CloudUrl {
    private static final String TAG = "CloudUrl";

    /**
     * Not final and not initialized, so it is null until some code assigns it, and every reader
     * sees the same shared value.
     */
    public static String ROOTURL;
    public static String OPEN_API_ROOT_URL;


    /**
     * Starts with "&", so it extends a query string that already has a "?" and at least one
     * parameter rather than starting a new one.
     */
    public static final String PATH_NOTIFICATION = "&fromid=%s&endpoint=%s&partner=%s";

    /**
     * Shared suffix for most templates; because it comes after the path placeholders, argument
     * order matters, e.g. PATH_UPDATE_STATE with "d1", "e2", "k", 1, 3 gives
     * "state/update/d1/e2?key=k&type=1&event=3", while passing a String where %d is expected
     * throws IllegalFormatConversionException.
     */
    private static final String keyValue = "key=%s";

    /**
     * TAG user location
     * ============ Path op. location ============
     */
    public static final String PATH_GET_LOCATIONS = "location/get?" + keyValue;

    public static final String PATH_ADD_LOCATION = "location/add?" + keyValue;

    public static final String PATH_DELETE_LOCATION = "location/delete?" + keyValue;

    public static final String PATH_UPDATE_LOCATION = "location/update?" + keyValue;

    public static final String PATH_GET_LOCATION = "location/get/%s?" + keyValue;

    /**
     * The key comes before the integer option, so the format arguments are (key, option).
     */
    public static final String PATH_GET_LOCATION_MESH_ADDR = "location/getmeshaddr?" +
            keyValue + "&option=%d";

    /**
     * TAG user device
     * ============ Path op. device ============
     */
    public static final String PATH_GET_USER_DEVICES = "device/get?" + keyValue + "&locationId=%s";

    /**
     * Same endpoint as the template above but without the locationId filter, so it takes only the
     * key.
     */
    public static final String PATH_GET_ALL_USER_DEVICES = "device/get?" + keyValue;

    /**
     * Example: formatting with "abc", "k", 2 gives "device/get/abc?key=k&type=2".
     */
    public static final String PATH_GET_DEVICE = "device/get/%s?" + keyValue + "&type=%d";

    public static final String PATH_ADD_DEVICE = "device/add?" + keyValue + "&option=%d";

    public static final String PATH_ADD_DEVICE_IR = "device/addir?" + keyValue;

    public static final String PATH_UPDATE_DEVICE = "device/update?" + keyValue;

    public static final String PATH_UPDATE_ELEMENT = "device/updateelement?" + keyValue;

    public static final String PATH_DELETE_DEVICE = "device/delete?" + keyValue;

    public static final String PATH_DELETE_ELEMENT = "device/removeelement?" + keyValue;

    /**
     * The %s sits directly after "add" with no slash, so a suffix "X" yields "device/addX?key=k".
     */
    public static final String PATH_ADD_3RD_CAM_DEVICE = "device/add%s?" + keyValue;

    /**
     * TAG user group
     * ============ Path op. group ============
     */

    public static final String PATH_ADD_GROUP = "group/add?" + keyValue;

    public static final String PATH_UPDATE_GROUP = "group/update?" + keyValue;

    public static final String PATH_DELETE_GROUP = "group/delete?" + keyValue;

    public static final String PATH_GET_USER_GROUPS = "group/get?" + keyValue;

    public static final String PATH_GET_GROUP = "group/get/%s?" + keyValue;

    /**
     * TAG SmartSchedule
     * ============ Path op. schedule ============
     */

    public static final String PATH_GET_SMARTSCHEDULE = "schedule/get/%s?" + keyValue;

    public static final String PATH_GET_SMARTSCHEDULES = "schedule/getAll?" + keyValue;

    public static final String PATH_ADD_SMARTSCHEDULE = "schedule/add?" + keyValue;

    public static final String PATH_UPDATE_SMARTSCHEDULE = "schedule/update?" + keyValue;

    public static final String PATH_DELETE_SMARTSCHEDULE = "schedule/delete?" + keyValue;
    /**
     * TAG ir code
     * ============ Path op. ir code ============
     */

    public static final String PATH_GET_DEFAULT_IRREMOTE_INFO = "irremote/getinfo/%d/%d%s?" + keyValue;

    // PATH_GET_DEFAULT_IRREMOTE_DATA/{modelId}/{irPart}/{irRemoteCode}?key={key}
    public static final String PATH_GET_DEFAULT_IRREMOTE_DATA = "irremote/getdefault/%d/%d/%d?" + keyValue;

    /**
     * The IR info template above puts its %s straight after the second %d, so the third argument
     * is joined onto that number, e.g. 1, 2, "x", "k" gives "irremote/getinfo/1/2x?key=k".
     */
    public static final String PATH_GET_USER_IRREMOTE_DATA = "irremote/get/%s?" + keyValue;

    public static final String PATH_GET_USER_IRREMOTE_DATAS = "irremote/getall?" + keyValue;

    public static final String PATH_ADD_IRREMOTE = "irremote/add?" + keyValue;

    public static final String PATH_UPDATE_IRDATA = "irremote/update?" + keyValue;

    public static final String PATH_DELETE_IRDATA = "irremote/delete?" + keyValue;
    /**
     * TAG op. Sensor Log
     * ============ Send Sensor Log ============
     */
    public static final String PATH_GET_SENSORLOG = "sensorlog/%s?" + keyValue;
    /**
     * PATH_GET_SENSORLOG above and PATH_GET_LOG below are the same string, so they produce the
     * same path for the same arguments.
     */
    public static final String PATH_UPDATE_SENSORLOG = "sensorlog/update?" + keyValue;


    /**
     * TAG Log Historical
     */
    public static final String PATH_GET_LOG = "sensorlog/%s?" + keyValue;

    /**
     * TAG cloud config
     */
    public static final String PATH_GENERATE_CLOUD_CONFIG_ID = "cloudconfig/generate?" + keyValue;

    /**
     * Has no key placeholder and no query, so String.format with no arguments returns it
     * unchanged.
     */
    public static final String PATH_GET_CLOUD_CONFIG = "cloudconfig/get";

    public static final String PATH_REMOVE_CLOUD_CONFIG = "cloudconfig/remove?" + keyValue;

    /**
     * TAG cloud message
     */
    public static final String PATH_SEND_CLOUD_MESSAGE = "message/send?" + keyValue;


    /**
     * Authencation
     */
    public static final String PATH_GET_SHARE_LOGIN_TOKEN = "authen/token/custom?" + keyValue;

    public static final String PATH_GET_USEREXTRA = "user/extrainfo?" + keyValue;

    public static final String PATH_UPDATE_USEREXTRAINFO = "user/extrainfo/update?" + keyValue;

    public static final String PATH_REMOVE_USEREXTRAINFO = "user/extrainfo/remove?" + keyValue;

    public static final String PATH_SET_USER_MODE = "user/extrainfo/usermode?" + keyValue;

    /**
     * Takes the key first, then an integer for from.
     */
    public static final String PATH_RESCURE_TOKEN = "authen/user/renewtoken?" + keyValue + "&from=%d";

    public static final String PATH_GET_PARTNER_USER_EXTRAINFO = "user/extrainfo/%s?" + keyValue;


    /**
     * Change state element
     */
    public static final String PATH_UPDATE_STATE = "state/update/%s/%s?" + keyValue + "&type=%d&event=%d";

    /**
     * Reads one element's state with two path values and the key, while the list variant below
     * takes only one path value.
     */
    public static final String PATH_GET_STATE_DEVICE = "state/get/%s/%s?" + keyValue;

    public static final String PATH_GET_LIST_STATE_DEVICE = "state/get/%s?" + keyValue;

    /**
     * group controls
     */
    public static final String PATH_GET_MEMBER_GRP_CTL = "groupmember/get/%s?" + keyValue;

    public static final String PATH_GET_MEMBER_GRP_CTLS = "groupmember/get?" + keyValue;

    public static final String PATH_GET_MEMBER_GRP_CTLS_BY_GROUP = "groupmember/getbygroup/%s?" + keyValue;

    public static final String PATH_UPDATE_MEMBER_GRP_CTL = "groupmember/update?" + keyValue;

    public static final String PATH_REMOVE_MEMBER_GRP_CTL = "groupmember/delete?" + keyValue;


    /**
     * Smart
     */
    public static final String PATH_GET_SMART = "smart/get/%s?" + keyValue;

    public static final String PATH_GET_SMARTS = "smart/get?" + keyValue;

    public static final String PATH_GET_SMARTS_BY_GRP = "smart/getbygroup/%s?" + keyValue;

    public static final String PATH_ADD_SMART = "smart/add?" + keyValue;

    public static final String PATH_UPDATE_SMART_INFO = "smart/update?" + keyValue;

    public static final String PATH_UPDATE_SMART_TIMESCHEDULE = "smart/update/schedule?" + keyValue;

    public static final String PATH_REMOVE_SMART = "smart/delete?" + keyValue;


    /**
     * Smart cmd
     */

    public static final String PATH_ADD_SMART_CMD = "smartcmd/add?" + keyValue;

    public static final String PATH_UPDATE_SMART_CMD = "smartcmd/update?" + keyValue;

    public static final String PATH_REMOVE_SMART_CMD = "smartcmd/delete?" + keyValue;

    public static final String PATH_GET_SMARTCMD = "smartcmd/get/%s?" + keyValue;

    public static final String PATH_GET_SMARTCMDS = "smartcmd/get?" + keyValue;

    public static final String PATH_GET_SMARTCMDS_BY_OWNER = "smartcmd/getbyowner/%s?" + keyValue;


    /**
     * Smart trigger
     */
    public static final String PATH_GET_SMARTTRIGGER = "smarttrigger/get/%s?" + keyValue;

    public static final String PATH_GET_SMARTTRIGGERS = "smarttrigger/get?" + keyValue;

    public static final String PATH_GET_SMARTTRIGGER_BY_DEV = "smarttrigger/getbydevice/%s?" + keyValue;

    public static final String PATH_ADD_SMARTTRIGGER = "smarttrigger/add?" + keyValue;

    public static final String PATH_UPDATE_SMARTTRIGGER = "smarttrigger/update?" + keyValue;

    public static final String PATH_REMOVE_SMARTTRIGGER = "smarttrigger/delete?" + keyValue;


    /**
     * sync
     */
    public static final String PATH_RECHECK_SYNC_INFO = "syncinfo/recheck?" + keyValue;

    public static final String PATH_GET_SYNC_INFO = "syncinfo/get?" + keyValue;


    /**
     * Products and models
     */
    public static final String PATH_GET_ALL_PRODUCTS = "product/get?" + keyValue;

    public static final String PATH_GET_LIST_PRODUCTS = "product/get/list?" + keyValue;

    public static final String PATH_GET_MODELS = "model/get?" + keyValue;

    /**
     * These two project-product paths, like PATH_GET_CLOUD_CONFIG, carry no key placeholder.
     */
    public static final String PATH_GET_MODELS_BY_PROJECTS = "projectproduct/list";

    public static final String PATH_GET_MODELS_BY_PROJECTS_DEV = "projectproduct/list/development";

    /**
     * Push notification
     */
    public static final String PATH_PUSH_NOTIFICATION = "notification/firebase/push?" + keyValue;

    /**
     * Linking
     */
    public static final String PATH_ADD_LINKING = "linking/add/oauth/authcode?" + keyValue;

    public static final String PATH_DELETE_LINKING = "linking/delete?" + keyValue;

    public static final String PATH_REFRESH_TOKEN_LINKING = "linking/refreshtoken/%s?" + keyValue;

    public static final String PATH_GET_LINKINGS = "linking/get?" + keyValue;

    public static final String PATH_REQUEST_ASSISTANT_SYNC = "assistant/requestsync?" + keyValue;

    public static final String PATH_UPDATE_LINKING_SPOTIFY_CRE = "linking/spotify/sync-credentials?" + keyValue;

    /**
     * to google
     */
    public static final String URL_REPORT_STATE = "https://homegraph.googleapis.com/v1/devices:reportStateAndNotification";
    /**
     * These are absolute URLs rather than paths, so they are used as they stand and not joined to
     * ROOTURL; the request-sync and report-state URLs take no format arguments.
     */
    public static final String URL_REQUEST_SYNC = "https://homegraph.googleapis.com/v1/devices:requestSync";
    /**
     * The only placeholder is the agent user id in the path; no key parameter is added.
     */
    public static final String URL_REQUEST_DISCONNECT = "https://homegraph.googleapis.com/v1/agentUsers/%s";
    /**
     * Puts key=%s in its own query instead of reusing keyValue; the staging template below differs
     * only in its host.
     */
    public static final String URL_GET_HOMEGRAPH_TOKEN = "https://voicefulfillment.iot-vendor.example/ga/homegraph?key=%s";
    public static final String URL_GET_HOMEGRAPH_TOKEN_STAGGING = "https://staging.voicefulfillment.iot-vendor.example/ga/homegraph?key=%s";

    /**
     * device
     */
    public static final String PATH_DEVICE_GET_VER_NAME = "cloudconfig/getVerLatestName?from=%s";
    /**
     * The from value is fixed in the string, so only the path is supplied.
     */
    public static final String PATH_DEVICE_GET_VER = "cloudconfig/ota?from=device&path=%s";
    /**
     * A bare host name with no scheme, path or placeholder.
     */
    public static final String PATH_DEVICES = "device.iot-vendor.example";

    /**
     * Returns the formatted fragment only when all three inputs are non-null, e.g. ("a", "b", "c")
     * gives "&fromid=a&endpoint=b&partner=c"; if any input is null it returns an empty string, so
     * the caller can append the result unconditionally and just gets no notification parameters.
     * Values are inserted as given, without URL encoding.
     */
    public static String getPathNotify(String fromId, String endpoint, String partnerId) {
        if (fromId != null && endpoint != null && partnerId != null) {
            return String.format(PATH_NOTIFICATION, fromId, endpoint, partnerId);
        } else {
            return "";
        }
    }
}
