package rogo.iot.module.platform.service;

/**
 * Marks the app-side service that the platform starts (see IoTPlatform.startServiceApp).
 */
public interface IoTServiceApp {
}
