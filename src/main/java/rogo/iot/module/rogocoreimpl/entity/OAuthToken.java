/*
 * Gson maps the access_token and refresh_token fields of an auth API answer onto this bean. Its
 * getters and setters read and replace them as they are, and a field missing from the JSON stays
 * null.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Token pair answered by the auth API (exchange, verify, login).
 */
public class OAuthToken {
    @SerializedName("access_token")
    private String access_token;
    @SerializedName("refresh_token")
    private String refresh_token;

    public OAuthToken() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
