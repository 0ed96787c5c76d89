/*
 * String constants that name data fields. Single field names are plain strings, and ordered groups
 * of field names are string arrays. The groups reuse the same spellings as the single names, so
 * "devId" is both DAO_DEVID and the first entry of DAO_DEVID_SORTID and DAO_DEVID_ELM_ATTR_CP.
 */
package rogo.iot.module.rogocoreimpl.app.define;

public class DaoConst {
    /**
     * Some single names look alike but are different strings. DAO_DEVID is "devId" while
     * DAO_DEVICEID is "deviceId", and DAO_LOCATIONID is "locationId" while DAO_LOCID is "locId".
     * Choosing the wrong one names a different field.
     */
    public final static String DAO_UUID = "uuid";
    public final static String DAO_ROOTUUID = "rootUuid";
    public final static String DAO_MAC = "mac";
    public final static String DAO_DEVID = "devId";
    public final static String DAO_TARGETID = "targetId";
    public final static String DAO_DEVICEID = "deviceId";
    public final static String DAO_OWNERID = "ownerId";
    public final static String DAO_EID = "eid";
    public final static String DAO_RID = "rid";
    public final static String DAO_SMARTID = "smartId";
    public final static String DAO_TYPE = "type";
    public final static String DAO_SMID = "smid";
    public final static String DAO_TIMESYNC = "timeSync";
    public final static String DAO_LOCATIONID = "locationId";
    public final static String DAO_LOCID = "locId";
    public final static String DAO_GROUPID = "groupId";
    public final static String DAO_PRODUCTID = "productId";
    public final static String DAO_LABEL = "label";
    public final static String DAO_MODEL_ID = "modelId";

    /**
     * Each array is an ordered group of field names, and the order belongs to the constant. For
     * example, DAO_DEVID_ELM_ATTR_CP holds devId, elm, attr, cp in that order, and DAO_EID_ELM[0]
     * equals DAO_EID.
     */
    public final static String[] DAO_UUID_KEY = new String[]{"uuid", "key"};
    public final static String[] DAO_MFR_TYPE = new String[]{"mfr", "type"};
    public final static String[] DAO_DEVID_SORTID = new String[]{"devId", "sortId"};
    public final static String[] DAO_EID_ELM = new String[]{"eid", "elm"};
    public final static String[] DAO_ENTITYID_ENTITY = new String[]{"entityId", "entity"};
    public final static String[] DAO_DEVID_ELM_ATTR_CP = new String[]{"devId", "elm", "attr", "cp"};
    public final static String[] DAO_GROUPID_DEVICEID = new String[]{"groupId", "deviceId"};
    /**
     * The two type-plus-location groups spell the location differently: this one uses "locationId"
     * and DAO_SMARTTYPE_LOCID uses "locId".
     */
    public final static String[] DAO_GRPTYPE_LOCID = new String[]{"type", "locationId"};
    public final static String[] DAO_SMARTTYPE_LOCID = new String[]{"type", "locId"};
    public final static String[] DAO_SMARTID_PRIMARY = new String[]{"smartId", "primary"};
    public final static String[] DAO_SMARTID_DEVID_ELM = new String[]{"smartId", "devId", "elm"};
    public final static String[] DAO_SMARTID_DEVID = new String[]{"smartId", "devId"};
    public final static String[] DAO_SMARTID_TYPE = new String[]{"smartId", "type"};
    public final static String[] DAO_SMARTOWNER_TYPE = new String[]{"ownerId", "type"};
    public final static String[] DAO_SMARTID_TARGETID = new String[]{"smartId", "targetId"};
}
