/*
 * Holds application account and connection settings that Gson maps to and from JSON: user and
 * partner ids, an auth API key, an HTTPS certificate string, MQTT host entries and a product
 * version. It has no DAO annotation, so it is not stored as a table row through the DAO layer.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

public class RogoAppInfo {

    @SerializedName("userId")
    private String userId;

    @SerializedName("authApiKey")
    private String authApiKey;

    @SerializedName("partnerId")
    private String partnerId;

    @SerializedName("httpsCert")
    private String httpsCert;

    /**
     * This is an array rather than a list, and it is null rather than empty when the JSON has no
     * mqttHosts key.
     */
    @SerializedName("mqttHosts")
    private RogoMqttHostInfo[] mqttHosts;

    @SerializedName("productVersion")
    private String productVersion;

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public String getAuthApiKey() {
        return this.authApiKey;
    }

    public void setAuthApiKey(String value) {
        this.authApiKey = value;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public void setPartnerId(String value) {
        this.partnerId = value;
    }

    public String getHttpsCert() {
        return this.httpsCert;
    }

    public void setHttpsCert(String value) {
        this.httpsCert = value;
    }

    public RogoMqttHostInfo[] getMqttHosts() {
        return this.mqttHosts;
    }

    public void setMqttHosts(RogoMqttHostInfo[] value) {
        this.mqttHosts = value;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public void setProductVersion(String value) {
        this.productVersion = value;
    }
}
