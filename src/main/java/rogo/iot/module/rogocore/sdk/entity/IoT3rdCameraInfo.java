/*
 * A bean of plain getters and setters that do no checks; each setter stores what it is given.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * Streaming access of a third-party cloud camera.
 */
public class IoT3rdCameraInfo {
    private String accessToken;
    private String accountId;
    private String appKey;
    private String seriesNo;
    private String verifyCode;
    /**
     * Null until set, and getEventSupport returns this array itself, so changes made by the caller
     * reach this object.
     */
    private int[] eventSupport;

    /**
     * Leaves every field at its default: the strings and eventSupport stay null.
     */
    public IoT3rdCameraInfo() {
    }

    /**
     * Sets only the three access fields; seriesNo, verifyCode and eventSupport stay null.
     */
    public IoT3rdCameraInfo(String accessToken, String accountId, String appKey) {
        this.accessToken = accessToken;
        this.accountId = accountId;
        this.appKey = appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSeriesNo() {
        return seriesNo;
    }

    public void setSeriesNo(String seriesNo) {
        this.seriesNo = seriesNo;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public int[] getEventSupport() {
        return eventSupport;
    }

    public void setEventSupport(int[] eventSupport) {
        this.eventSupport = eventSupport;
    }
}
