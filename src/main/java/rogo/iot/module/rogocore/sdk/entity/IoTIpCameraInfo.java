/*
 * Holds what is needed to reach one camera: model, url, port, usrId and pwd. It can be filled all
 * at once by the five-argument constructor, or one field at a time through setters after the empty
 * constructor.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * Access info of an IP camera on the local network.
 */
public class IoTIpCameraInfo {
    private String model;
    private String url;
    private int port;
    private String usrId;
    private String pwd;

    /**
     * Leaves port at 0 and every String field null until the setters run.
     */
    public IoTIpCameraInfo() {
    }

    /**
     * Stores each argument as given, with no checks on the port range or on null strings.
     */
    public IoTIpCameraInfo(String model, String url, int port, String usrId, String pwd) {
        this.model = model;
        this.url = url;
        this.port = port;
        this.usrId = usrId;
        this.pwd = pwd;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
