package rogo.iot.module.rogocore.sdk.define;

/**
 * Status of a message sent to a device and waiting for its ack. The constant name is also used as
 * the message text of a failure.
 */
public enum IoTAckStatus {
    AckIdAssigned,
    Retry,
    Delivered,
    Timeout,
    RepliedStatusSuccess,
    RepliedStatusFailure,
    FailureByInput
}
