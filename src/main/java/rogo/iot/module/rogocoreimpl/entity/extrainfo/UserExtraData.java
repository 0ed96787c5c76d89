package rogo.iot.module.rogocoreimpl.entity.extrainfo;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the user extra info. Type 1 is a linking synced to the Google assistant.
 */
public class UserExtraData {
    @SerializedName("type")
    private int type;
    @SerializedName("linking")
    private int linking;

    public UserExtraData() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLinking() {
        return linking;
    }

    public void setLinking(int linking) {
        this.linking = linking;
    }
}
