package rogo.iot.module.sigmesh;

import com.google.gson.annotations.SerializedName;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Keys of one Bluetooth mesh network. Stored as JSON under "bleMesh" in the device and location
 * extra info. Every key is 16 bytes written as a UUID string, so it can be parsed with
 * UUID.fromString and sent as a UUID block.
 */
public class MeshKeyInfo {
    /**
     * App keys a new network gets. Provisioning always binds index 0 and, for device types 0x02
     * to 0x04, also the index equal to the device type, so indexes 0 to 4 must exist.
     */
    private static final int APP_KEY_COUNT = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    @SerializedName("uuid")
    private String uuid;
    @SerializedName("networkKeys")
    private String[] networkKeys;
    @SerializedName("appKeys")
    private String[] appKeys;

    private MeshKeyInfo() {
    }

    /** A new network: a random id, one random network key and random app keys 0 to 4. */
    public static MeshKeyInfo generateNewBleMesh() {
        MeshKeyInfo meshKeyInfo = new MeshKeyInfo();
        meshKeyInfo.uuid = UUID.randomUUID().toString();
        meshKeyInfo.networkKeys = new String[]{randomKey()};
        meshKeyInfo.appKeys = new String[APP_KEY_COUNT];
        for (int i = 0; i < APP_KEY_COUNT; i++) {
            meshKeyInfo.appKeys[i] = randomKey();
        }
        return meshKeyInfo;
    }

    private static String randomKey() {
        return new UUID(RANDOM.nextLong(), RANDOM.nextLong()).toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String[] getNetworkKeys() {
        return networkKeys;
    }

    public String[] getAppKeys() {
        return appKeys;
    }
}
