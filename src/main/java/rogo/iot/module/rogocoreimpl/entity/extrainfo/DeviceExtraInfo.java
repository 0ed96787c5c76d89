/*
 * Holds extra device data for Gson, each field under a fixed SerializedName key, and extends
 * IExtraInfo for values kept outside table fields. Every accessor reads or writes one field
 * directly, with no checks or copies. Since all fields are references, any field not set and not
 * present in the JSON stays null.
 */
package rogo.iot.module.rogocoreimpl.entity.extrainfo;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import rogo.iot.module.platform.entity.ZbPaired;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.sigmesh.MeshKeyInfo;

// Do not change param of extra info
public class DeviceExtraInfo extends IExtraInfo {
    @SerializedName("bleMesh")
    private MeshKeyInfo bleMesh;
    @SerializedName("mdkey")
    private String mdkey;
    /**
     * The getter returns this very array, so writes into it change the stored extra info.
     */
    @SerializedName("eventSupport")
    private int[] eventSupport;
    @SerializedName("seriesNo")
    private String seriesNo;
    @SerializedName("ipCamInf")
    private IoTIpCameraInfo ipCamInf;
    /**
     * Map keyed by string; the getter and setter share the instance rather than copying it.
     */
    @SerializedName("zbPaireds")
    private HashMap<String, ZbPaired> zbPaireds;
    @SerializedName("irHeader")
    private String irHeader;
    /**
     * The Java field deviceRemote travels under JSON key irRemote and is reached through
     * getIoTRemote and setIoTRemote. Renaming the field or its accessors leaves the JSON
     * unchanged, but changing the key stops JSON written with the old key from filling it.
     */
    @SerializedName("irRemote")
    private IoTIrRemote deviceRemote;
    @SerializedName("linkingSpotifyId")
    private String linkingSpotifyId;
    @SerializedName("linkingSpotifyName")
    private String linkingSpotifyName;
    /**
     * In the same way, the array field linkedDeviceId maps to the plural key linkedDeviceIds.
     */
    @SerializedName("linkedDeviceIds")
    private String[] linkedDeviceId;
    @SerializedName("verifyCode")
    private String verifyCode;

    public IoTIrRemote getIoTRemote() {
        return deviceRemote;
    }

    public void setIoTRemote(IoTIrRemote ioTIrRemote) {
        this.deviceRemote = ioTIrRemote;
    }

    public int[] getEventSupport() {
        return eventSupport;
    }

    public void setEventSupport(int[] eventSupport) {
        this.eventSupport = eventSupport;
    }

    public MeshKeyInfo getBleMesh() {
        return bleMesh;
    }

    public void setBleMesh(MeshKeyInfo bleMesh) {
        this.bleMesh = bleMesh;
    }

    public String getSeriesNo() {
        return seriesNo;
    }

    public void setSeriesNo(String seriesNo) {
        this.seriesNo = seriesNo;
    }

    public HashMap<String, ZbPaired> getZbPaireds() {
        return zbPaireds;
    }

    public void setZbPaireds(HashMap<String, ZbPaired> zbPaireds) {
        this.zbPaireds = zbPaireds;
    }

    public String getMdkey() {
        return mdkey;
    }

    public void setMdkey(String mdkey) {
        this.mdkey = mdkey;
    }

    public IoTIpCameraInfo getIpCamInf() {
        return ipCamInf;
    }

    public void setIpCamInf(IoTIpCameraInfo ipCamInf) {
        this.ipCamInf = ipCamInf;
    }

    public String getIrHeader() {
        return irHeader;
    }

    public void setIrHeader(String irHeader) {
        this.irHeader = irHeader;
    }

    public String[] getLinkedDeviceId() {
        return linkedDeviceId;
    }

    public void setLinkedDeviceId(String[] linkedDeviceId) {
        this.linkedDeviceId = linkedDeviceId;
    }

    public String getLinkingSpotifyId() {
        return linkingSpotifyId;
    }

    public void setLinkingSpotifyId(String linkingSpotifyId) {
        this.linkingSpotifyId = linkingSpotifyId;
    }

    public String getLinkingSpotifyName() {
        return linkingSpotifyName;
    }

    public void setLinkingSpotifyName(String linkingSpotifyName) {
        this.linkingSpotifyName = linkingSpotifyName;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
