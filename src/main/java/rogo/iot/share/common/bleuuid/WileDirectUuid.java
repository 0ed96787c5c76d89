/*
 * Holds the Bluetooth LE UUIDs for a service, its write and notify characteristics and a
 * descriptor. All of them are built on the Bluetooth base UUID with 16-bit short values.
 */
package rogo.iot.share.common.bleuuid;

import java.util.UUID;

public class WileDirectUuid {
    public static UUID UUID_WILEDIRECT_SERVICE = UUID.fromString("00007267-0000-1000-8000-00805f9b34fb");

    public static UUID UUID_WILEDIRECT_SERVICE_UNPROV_PASSIVE = UUID.fromString("00007268-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_WILEDIRECT_SERVICE_PROV = UUID.fromString("00007269-0000-1000-8000-00805f9b34fb");

    public static UUID UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY = UUID.fromString("00007202-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_WILEDIRECT_CHARACTERISTIC_WRITE = UUID.fromString("00007201-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor, which is written to
     * turn notifications on.
     */
    public static UUID UUID_WILEDIRECT_DATA_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
