package rogo.iot.module.rogocoreimpl.entity.extrainfo;

import com.google.gson.annotations.SerializedName;

/**
 * Extra info of a linking: the credentials of the linked service.
 */
public class LinkingExtraInfo extends IExtraInfo {
    @SerializedName("credentials")
    private String credentials;

    public LinkingExtraInfo() {
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }
}
