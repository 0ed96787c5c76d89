package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * One element command of a smart: the attribute values, a delay and a reversing value.
 */
public class IoTTargetCmd {
    private int[] cmd;
    private int delay;
    private int reversing;

    public IoTTargetCmd() {
    }

    public IoTTargetCmd(int delay, int[] cmd) {
        this.delay = delay;
        this.cmd = cmd;
    }

    public int[] getCmd() {
        return cmd;
    }

    public void setCmd(int[] cmd) {
        this.cmd = cmd;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getReversing() {
        return reversing;
    }

    public void setReversing(int reversing) {
        this.reversing = reversing;
    }
}
