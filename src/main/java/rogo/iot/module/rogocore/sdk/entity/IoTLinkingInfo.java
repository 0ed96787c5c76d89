/*
 * Holds a single accessToken string, which is null until setAccessToken is called.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * Token bundle of a linking.
 */
public class IoTLinkingInfo {
    private String accessToken;

    public IoTLinkingInfo() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
