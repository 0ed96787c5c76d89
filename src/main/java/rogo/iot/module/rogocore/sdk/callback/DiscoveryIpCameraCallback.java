package rogo.iot.module.rogocore.sdk.callback;

public interface DiscoveryIpCameraCallback {
    void onDiscoveryFailure(String msg);
}
