package rogo.iot.module.rogocore.sdk.service3rd;

/**
 * Authentication info of a third-party service account.
 */
public class IoTService3rdAuthInfo {
    public IoTService3rdAuthInfo() {
    }
}
