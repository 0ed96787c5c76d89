package rogo.iot.module.rogocoreimpl.entity.message;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public class EventCloudNotify {
    @SerializedName("event")
    private IoTEventNotify event;
    @SerializedName("id")
    private String id;
    @SerializedName("sid")
    private String sid;
    @SerializedName("ids")
    private String ids;

    /*
    Kiểm tra xem có phải request từ chính ứng dụng này gọi tới hay không:
    True: request này không phải request do chính app này gọi đến
    False: là do chính app gọi đến
    Check the source of request. What the request from app? Request from other smart home SDK?
     */
    public boolean isNotFromThisApp(String appId) {
        // fromid must be set before calling this, or it throws. A null appId counts as not from
        // this app.
        return !fromid.equals(appId);
    }

    @SerializedName("fromid")
    private String fromid;

    public IoTEventNotify getEvent() {
        return event;
    }

    public void setEvent(IoTEventNotify event) {
        this.event = event;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }
}
