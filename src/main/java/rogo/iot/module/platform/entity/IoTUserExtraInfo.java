package rogo.iot.module.platform.entity;

/**
 * Extra information about the signed-in user. The default authenticator has none to give.
 */
public class IoTUserExtraInfo {
}
