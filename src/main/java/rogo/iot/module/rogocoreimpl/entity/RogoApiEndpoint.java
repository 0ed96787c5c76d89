/*
 * Carries one API endpoint to and from JSON through Gson, pairing its url with an
 * ApiEndpointExtraInfo object; both fields stay null when the JSON lacks those keys.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.rogocoreimpl.entity.extrainfo.ApiEndpointExtraInfo;

public class RogoApiEndpoint {

    @SerializedName("url")
    private String url;

    @SerializedName("extraInfo")
    private ApiEndpointExtraInfo extraInfo;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public ApiEndpointExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(ApiEndpointExtraInfo value) {
        this.extraInfo = value;
    }
}
