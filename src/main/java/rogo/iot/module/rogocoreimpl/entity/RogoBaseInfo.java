/*
 * Mirrors a JSON object holding an SDK version, a partner id and a list of API endpoints; Gson
 * serializes it, and it is not marked as a DAO entity.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RogoBaseInfo {

    @SerializedName("appSdkVer")
    private String appSdkVer;

    @SerializedName("partnerId")
    private String partnerId;

    /**
     * Gson fills this with RogoApiEndpoint items; it is null rather than empty when the key is
     * missing.
     */
    @SerializedName("apiEndpoints")
    private ArrayList<RogoApiEndpoint> apiEndpoints;

    public String getAppSdkVer() {
        return this.appSdkVer;
    }

    public void setAppSdkVer(String value) {
        this.appSdkVer = value;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public void setPartnerId(String value) {
        this.partnerId = value;
    }

    public ArrayList<RogoApiEndpoint> getApiEndpoints() {
        return this.apiEndpoints;
    }

    public void setApiEndpoints(ArrayList<RogoApiEndpoint> value) {
        this.apiEndpoints = value;
    }
}
