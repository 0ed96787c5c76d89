package rogo.iot.module.platform.entity;

/**
 * An endpoint of a zigbee device with its input and output cluster ids.
 */
public class IoTZigbeeEndpoint {
    private int endpoint;
    private int status;
    private int[] inClusters;
    private int[] outClusters;

    public IoTZigbeeEndpoint(int endpoint) {
        this.endpoint = endpoint;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInClusters(int[] inClusters) {
        this.inClusters = inClusters;
    }

    public void setOutClusters(int[] outClusters) {
        this.outClusters = outClusters;
    }
}
