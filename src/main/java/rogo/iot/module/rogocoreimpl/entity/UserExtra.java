/*
 * Carries per-user data read from and written to JSON, with each field bound to a fixed key by
 * SerializedName. Unlike the entity classes beside it, it has no DaoEntity or DaoField marks, so
 * that layer maps it to no table. It extends IoTBaseEntity and adds only plain getters and
 * setters.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.UserExtraData;

public class UserExtra extends IoTBaseEntity {
    @SerializedName("userId")
    private String userId;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("code")
    private String code;
    /**
     * userMode and utc are plain ints, so they read as 0 when their keys are missing from the
     * JSON.
     */
    @SerializedName("userMode")
    private int userMode;
    @SerializedName("endpoint")
    private String endpoint;
    @SerializedName("utc")
    private int utc;
    /**
     * Keyed by string. The getter hands back this same map, so edits made through it change this
     * object, and Gson leaves it null when the key is absent.
     */
    @SerializedName("extraInfo")
    private HashMap<String, UserExtraData> extraInfo;
    @SerializedName("syncId")
    private String syncId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getUserMode() {
        return userMode;
    }

    public void setUserMode(int userMode) {
        this.userMode = userMode;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public int getUtc() {
        return utc;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    public HashMap<String, UserExtraData> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(HashMap<String, UserExtraData> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
