/*
 * Holds the Spotify Connect state as a mutable bean. An instance starts empty from the no-arg
 * constructor, and whoever parses the device or account data fills each field through its setter
 * before anyone reads it back.
 */
package rogo.iot.module.platform.entity;

/**
 * Spotify Connect state of a speaker device (attribute 45489) or of its linked account.
 */
public class IoTSpotifyServiceInfo {
    private int mode;
    /**
     * Kept as a single byte, so only values from -128 to 127 fit here.
     */
    private byte bitRate;
    private String spotifyId;
    private String spotifyName;
    private String spotifyConnectName;

    public IoTSpotifyServiceInfo() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBitRate(byte bitRate) {
        this.bitRate = bitRate;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public String getSpotifyName() {
        return spotifyName;
    }

    public void setSpotifyName(String spotifyName) {
        this.spotifyName = spotifyName;
    }

    public String getSpotifyConnectName() {
        return spotifyConnectName;
    }

    public void setSpotifyConnectName(String spotifyConnectName) {
        this.spotifyConnectName = spotifyConnectName;
    }
}
