/*
 * Extends IoTDevice with link, addressing, protocol, endpoint, partner and extra-info fields. Each
 * field maps to a JSON key through Gson and to a DAO column, both under the same name. The extra
 * info is a structured object, so the DAO stores it through DeviceExtraConverter. Two forms of the
 * address are kept: srcAddr holds an int, the inherited nwkAddr holds a hex string, and setSrcAddr
 * writes both.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.DeviceExtraConverter;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoDevice")
public class RogoDevice extends IoTDevice {

    @SerializedName("link")
    @DaoField("link")
    private int link;

    @SerializedName("linkId")
    @DaoField("linkId")
    private String linkId;

    @SerializedName("srcAddr")
    @DaoField("srcAddr")
    private int srcAddr;

    @SerializedName("protocolCtl")
    @DaoField("protocolCtl")
    private int protocolCtl;

    @SerializedName("endpoint")
    @DaoField("endpoint")
    private String endpoint;

    @SerializedName("partnerId")
    @DaoField("partnerId")
    private String partnerId;

    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(DeviceExtraConverter.class)
    private DeviceExtraInfo extraInfo;

    public RogoDevice() {
    }

    public RogoDevice(String mac) {
        super(mac);
    }

    public RogoDevice(String uuid, String label) {
        super(uuid, label);
    }

    public RogoDevice(String uuid, String label, String desc) {
        super(uuid, label, desc);
    }

    public RogoDevice(String uuid, String label, String desc, String groupId) {
        super(uuid, label, desc);
        setGroupId(groupId);
    }

    public RogoDevice(String uuid, String label, String desc, DeviceExtraInfo extraInfo) {
        super(uuid, label, desc);
        setExtraInfo(extraInfo);
    }

    /**
     * Unlike the other constructors, this one calls the no-argument parent constructor and sets
     * only the uuid. Label and desc therefore keep whatever defaults IoTDevice gives them.
     */
    public RogoDevice(String uuid, DeviceExtraInfo extraInfo) {
        setUuid(uuid);
        setExtraInfo(extraInfo);
    }

    /**
     * Returns the root uuid when one is set and falls back to the device's own uuid, so every
     * device under the same root yields that root's id here.
     */
    public String getUuidControl() {
        return (getRootUuid() != null) ? getRootUuid() : getUuid();
    }

    public int getLink() {
        return this.link;
    }

    public void setLink(int value) {
        this.link = value;
    }

    public String getLinkId() {
        return this.linkId;
    }

    public void setLinkId(String value) {
        this.linkId = value;
    }

    /**
     * Turns the inherited hex nwkAddr string back into an int through ByteUtil.hexToBytes and
     * getUShort. It needs nwkAddr to be set, as setSrcAddr does.
     */
    public int getNwkAddrInt() {
        return ByteUtil.getUShort(ByteUtil.hexToBytes(getNwkAddr()));
    }

    public int getSrcAddr() {
        return this.srcAddr;
    }

    /**
     * Keeps nwkAddr in step by also storing the short-hex form of value, so getNwkAddrInt reads
     * this address back from the string.
     */
    public void setSrcAddr(int value) {
        this.srcAddr = value;
        setNwkAddr(ByteUtil.getShortHex(value));
    }

    public int getProtocolCtl() {
        return this.protocolCtl;
    }

    public void setProtocolCtl(int value) {
        this.protocolCtl = value;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String value) {
        this.endpoint = value;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public void setPartnerId(String value) {
        this.partnerId = value;
    }

    public DeviceExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(DeviceExtraInfo value) {
        this.extraInfo = value;
    }
}
