/*
 * Persisted record for one device, keyed by its MAC for both the dao layer and Java equality.
 * Identity and hashing use mac alone, while ordering uses the creation time from the base entity.
 * The productInfos array is read by position for manufacturer, type and subtype, and the type also
 * decides isControlable. Element data is held as an array of element ids plus a map of per-element
 * info keyed by element id.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.dao.converters.MapIoTElementInfoConverter;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;

public class IoTDevice extends IoTBaseEntity implements Comparable<IoTDevice> {
    /**
     * Marks mac as the dao primary key. mac must be set before the object is hashed or compared
     * for equality, since both call methods on it; the uuid-based constructors leave it null.
     */
    @DaoPrimary
    private String mac;
    private String uuid;
    private String rootUuid;
    private int eid;
    private String nwkAddr;
    private boolean fav;
    private int cdev;
    private String label;
    private String desc;
    private String productId;
    private String groupId;
    private String groupVid;
    private int firmCode;
    private String firmVer;
    private int cfm;
    private String userId;
    private String locationId;
    private int[] elementIds;
    /**
     * The dao reads and writes this map through MapIoTElementInfoConverter.
     */
    @DaoFieldConverter(MapIoTElementInfoConverter.class)
    private HashMap<Integer, IoTElementInfo> elementInfos;
    private int[] features;
    private int[] productInfos;

    @Override
    public int compareTo(IoTDevice o) {
        // Returns the seconds between the two creation times as TimeUtil computes them, so sorting
        // orders devices by creation time, with the direction set by TimeUtil's sign.
        return TimeUtil.getSecondsBetweenTime(this.getCreatedAt(), o.getCreatedAt());
    }

    public IoTDevice() {
    }

    public IoTDevice(String mac) {
        this.mac = mac;
    }

    public IoTDevice(String uuid, String label) {
        this.uuid = uuid;
        this.label = label;
    }

    public IoTDevice(String uuid, String label, String desc) {
        this.uuid = uuid;
        this.label = label;
        this.desc = desc;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public void setRootUuid(final String rootUuid) {
        this.rootUuid = rootUuid;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(final int eid) {
        this.eid = eid;
    }

    public String getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(final String nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(final int cfm) {
        this.cfm = cfm;
    }

    /**
     * productInfos is read by position (0 manufacturer, 1 type, 2 subtype), so it needs at least
     * three entries; a null or shorter array makes these getters throw.
     */
    public int getDevType() {
        return productInfos[1];
    }

    public int getDevSubType() {
        return productInfos[2];
    }

    public int getManufacturer() {
        return productInfos[0];
    }

    /**
     * Passes productId straight to IoTProductId.valueOf with no null check or catch, so whatever
     * that call does for null or unknown ids reaches the caller.
     */
    public IoTProductId getProductCode() {
        return IoTProductId.valueOf(productId);
    }

    /**
     * Linear search that returns the position of element in elementIds, or -1 when it is absent;
     * e.g. for {3, 7}, 7 gives 1 and 9 gives -1. A null elementIds throws.
     */
    public int indexElement(final int element) {
        for (int i = 0; i < getElementIds().length; i++) {
            if (getElementIds()[i] == element)
                return i;
        }

        return -1;
    }

    /**
     * A null feature list counts as having no features, so the result is false rather than an
     * exception.
     */
    public boolean containtFeature(final int feature) {
        if (null == this.features) {
            return false;
        }

        for (final int f : this.features) {
            if (f == feature) {
                return true;
            }
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return this.elementInfos;
    }

    /**
     * Returns null when no map exists yet or when element has no entry.
     */
    public String getElementLabel(int element) {
        if (null != this.elementInfos && this.elementInfos.containsKey(element)) {
            return this.elementInfos.get(element).getLabel();
        }
        return null;
    }

    /**
     * Same search as indexElement, but a miss returns 0, so for {3, 7} both 3 and 9 give 0. Use
     * indexElement when a miss must be told apart from the first position.
     */
    public int getIndexElement(final int element) {
        for (int i = 0; i < this.elementIds.length; i++) {
            if (this.elementIds[i] == element) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Creates the map on first use, so this works on a freshly built device; an existing entry for
     * the same element is replaced.
     */
    public void addElementInfo(int element, IoTElementInfo elementInfo) {
        if (null == this.elementInfos) {
            this.elementInfos = new HashMap<>();
        }
        this.elementInfos.put(element, elementInfo);
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupVid() {
        return groupVid;
    }

    public void setGroupVid(final String groupVid) {
        this.groupVid = groupVid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int[] getFeatures() {
        return features;
    }

    public void setFeatures(int[] features) {
        this.features = features;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public int getCdev() {
        return cdev;
    }

    public void setCdev(int cDev) {
        this.cdev = cDev;
    }

    public int[] getElementIds() {
        return elementIds;
    }

    public void setElementIds(int[] elementIds) {
        this.elementIds = elementIds;
    }

    public int[] getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(int[] productInfos) {
        this.productInfos = productInfos;
    }

    public int getFirmCode() {
        return firmCode;
    }

    public void setFirmCode(int firmCode) {
        this.firmCode = firmCode;
    }

    public String getFirmVer() {
        return firmVer;
    }

    public void setFirmVer(String firmVer) {
        this.firmVer = firmVer;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public boolean isControlable() {
        // index 1 of productInfos holds the device type
        switch (productInfos[1]) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 16:
            case 19:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also uses only mac, so equal MACs give equal hashes.
        return 31 * this.mac.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof IoTDevice)) {
            return false;
        }
        IoTDevice ioTDevice = (IoTDevice) obj;

        return this.mac.equals(ioTDevice.getMac());
    }

    /**
     * The creation time's unix value is cast from long to int, which keeps only its low 32 bits.
     */
    public int getLnidFake() {
        return (int) TimeUtil.getUnixTime(this.getCreatedAt());
    }
}
