package rogo.iot.module.rogocore.sdk.handler;

/**
 * Supplied by the app to receive push notifications; the SDK subscribes it to the user's topic
 * after sign-in.
 */
public interface NotificationHandler {
    void subcribeTopic(String topic);
}
