/*
 * Pairs a smart id with a map from int keys to int-array commands, mapped to JSON by Gson; it
 * carries no DAO annotations.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class RogoScheduleCmd {

    @SerializedName("smid")
    private int smid;

    @SerializedName("cmds")
    private HashMap<Integer, int[]> cmds;

    public RogoScheduleCmd() {
    }

    /**
     * Leaves cmds null, so callers must set a map before reading any entries.
     */
    public RogoScheduleCmd(int smid) {
        this.smid = smid;
    }

    public RogoScheduleCmd(int smid, HashMap<Integer, int[]> cmds) {
        this.smid = smid;
        this.cmds = cmds;
    }

    public int getSmid() {
        return this.smid;
    }

    public void setSmid(int value) {
        this.smid = value;
    }

    public HashMap<Integer, int[]> getCmds() {
        return this.cmds;
    }

    public void setCmds(HashMap<Integer, int[]> value) {
        this.cmds = value;
    }
}
