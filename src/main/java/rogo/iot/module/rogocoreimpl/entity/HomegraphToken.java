package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Access token for reporting to the Google home graph. getTime is the fetch time in
 * milliseconds, set by the SDK; expires_in is in seconds.
 */
public class HomegraphToken {
    @SerializedName("access_token")
    private String access_token;
    @SerializedName("expires_in")
    private long expires_in;
    @SerializedName("getTime")
    private long getTime;

    public HomegraphToken() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public long getGetTime() {
        return getTime;
    }

    public void setGetTime(long getTime) {
        this.getTime = getTime;
    }
}
