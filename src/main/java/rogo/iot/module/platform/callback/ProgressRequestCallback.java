package rogo.iot.module.platform.callback;

/**
 * Callback of a long request (device OTA). No caller reports through it yet.
 */
public interface ProgressRequestCallback {
}
