package rogo.iot.module.sigmesh;

public interface MeshProvisionCallback {
    /** The identified node reported its provisioning capabilities. */
    void onProvisioningStateCapabilities();

    void onProvisioningFailure();

    void onProvisioningCompleted(String deviceUuid, int unicastAddr, int version, byte[] devKey);
}
