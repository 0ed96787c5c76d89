/*
 * Holds the setup data for an IR-controlled air conditioner, on top of the mac, label and group
 * fields of SetupDeviceInfo: temperature range, modes, fan speeds and the two allow lists, all as
 * int arrays. The values come either from an IoTIrRemote, whose five getters are read once at
 * construction, or from arrays passed in directly. The longer constructors hand their extra
 * identity arguments (product id, subtype, network address) to the matching super constructor.
 * Arrays are stored and returned by reference, so a caller that edits one after passing or
 * fetching it also changes this object.
 */
package rogo.iot.module.rogocore.sdk.entity.devInfo;

import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.SetupDeviceInfo;

public class SetupWileAcDeviceInfo extends SetupDeviceInfo {

    /**
     * Stored exactly as received; no constructor checks the length or order of any array, so the
     * element layout is whatever the source used.
     */
    private int[] tempRange;
    private int[] modes;
    private int[] fans;
    private int[] tempAllowIn;
    private int[] fanAllowIn;
    /**
     * No constructor assigns this field, so it stays null until setSwings is called, even when the
     * object is built from an IoTIrRemote.
     */
    private int[] swings;

    /**
     * Copies the references returned by the remote's five getters at construction time; a null
     * remote throws NullPointerException once the super call has run.
     */
    public SetupWileAcDeviceInfo(String mac, String label, String groupId, IoTIrRemote ioTIrRemote){
        super(mac, label, groupId);

        this.tempRange = ioTIrRemote.getTempRange();
        this.modes = ioTIrRemote.getModes();
        this.fans = ioTIrRemote.getFans();
        this.tempAllowIn = ioTIrRemote.getTempAllowIn();
        this.fanAllowIn = ioTIrRemote.getFanAllowIn();
    }

    /**
     * Calls the superclass no-argument constructor implicitly, so mac, label and group keep
     * whatever defaults SetupDeviceInfo gives them.
     */
    public SetupWileAcDeviceInfo(int[] tempRange, int[] modes,
                             int[] fans, int[] tempAllowIn, int[] fanAllowIn){
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId,
                                 int[] tempRange, int[] modes,
                                 int[] fans, int[] tempAllowIn, int[] fanAllowIn){
        super(mac, label, groupId);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId,
                                 String productId,
                                 int[] tempRange, int[] modes,
                                 int[] fans, int[] tempAllowIn, int[] fanAllowIn){
        super(mac, label, groupId, productId);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    /**
     * Same as the constructor above plus deviceSubType, which goes only to the superclass; the
     * capability arrays are handled the same way in every array-taking constructor.
     */
    public SetupWileAcDeviceInfo(String mac, String label, String groupId,
                                 String productId, int deviceSubType,
                                 int[] tempRange, int[] modes,
                                 int[] fans, int[] tempAllowIn, int[] fanAllowIn){
        super(mac, label, groupId, productId, deviceSubType);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    public SetupWileAcDeviceInfo(String mac, String label, String groupId,
                                 String productId, int deviceSubType, int nwkAddr,
                                 int[] tempRange, int[] modes,
                                 int[] fans, int[] tempAllowIn, int[] fanAllowIn){
        super(mac, label, groupId, productId, deviceSubType, nwkAddr);
        this.tempRange = tempRange;
        this.modes = modes;
        this.fans = fans;
        this.tempAllowIn = tempAllowIn;
        this.fanAllowIn = fanAllowIn;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object.
     */
    public int[] getTempRange() {
        return tempRange;
    }

    public void setTempRange(int[] tempRange) {
        this.tempRange = tempRange;
    }

    public int[] getModes() {
        return modes;
    }

    public void setModes(int[] modes) {
        this.modes = modes;
    }

    public int[] getFans() {
        return fans;
    }

    public void setFans(int[] fans) {
        this.fans = fans;
    }

    public int[] getTempAllowIn() {
        return tempAllowIn;
    }

    public void setTempAllowIn(int[] tempAllowIn) {
        this.tempAllowIn = tempAllowIn;
    }

    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    public void setFanAllowIn(int[] fanAllowIn) {
        this.fanAllowIn = fanAllowIn;
    }

    public int[] getSwings() {
        return swings;
    }

    public void setSwings(int[] swings) {
        this.swings = swings;
    }
}
