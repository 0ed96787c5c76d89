package rogo.iot.module.platform;

/**
 * Platform context handed to the connection classes. The JVM platform needs no state in it: it is
 * only passed along.
 */
public final class IoTContext {

    IoTContext() {
    }
}
