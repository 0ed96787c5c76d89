package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped MQTT broker of the app info. The broker address is endpoint + "." + url, on port;
 * cert is the CA certificate (PEM) of the broker.
 */
public class RogoMqttHostInfo {
    @SerializedName("url")
    private String url;
    @SerializedName("endpoint")
    private String endpoint;
    @SerializedName("port")
    private int port;
    @SerializedName("cert")
    private String cert;

    public RogoMqttHostInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
