package rogo.iot.standin.mesh;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rogo.iot.module.utils.ByteUtil;
import rogo.iot.standin.ble.SimBleDevice;

/**
 * Stand-in for a Bluetooth mesh node in range of the BLE radio stand-in (put it in range with
 * BleRadioStandIn.advertise): unprovisioned it advertises the mesh provisioning service (0x1827,
 * its device UUID) under its BLE name; provisioned by {@link MeshStackStandIn} it keeps its unicast
 * address (one per element), network and device keys and advertises the mesh proxy service
 * (0x1828, a network id of its network key). It answers the configuration messages from what it
 * stores: default TTL, network transmit, app keys, app key bindings and subscriptions per element
 * model, and on its Telink vendor model the hub address (0xE0) and the secure confirmation (0xE1,
 * checked against its address, and its network key for the vendor's own products). A reset makes it
 * unprovisioned again. Element 0 has the configuration, health, generic OnOff and vendor models,
 * the others a generic OnOff server each.
 */
public class SimMeshNode extends SimBleDevice {
    public static final UUID PROVISIONING_SERVICE = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID PROXY_SERVICE = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    /** The BLE name BrandProductBleFilter maps to the mesh switch model RGRDSWBM010001WH. */
    public static final String SWITCH_NAME = "RGRDSWBM010001WH";
    /** Company id of its composition data and vendor model (Telink). */
    public static final int COMPANY_ID = 0x0211;
    public static final int VENDOR_MODEL = 0x02110000;
    public static final int ONOFF_SERVER = 0x1000;
    private static final int CONFIG_SERVER = 0x0000;
    private static final int HEALTH_SERVER = 0x0002;
    private static final int OPCODE_HUB_ADDRESS = 0xE0;
    private static final int OPCODE_CONFIRM_SECURE = 0xE1;
    /** Config status codes. */
    private static final int INVALID_ADDRESS = 0x01;
    private static final int INVALID_MODEL = 0x02;
    private static final int FACTORY_TTL = 0x7F;

    public final UUID deviceUuid;
    public final int productId;
    public final int version;
    /** Model ids per element, SIG 16-bit, vendor 32-bit with the company id in the high half. */
    private final int[][] models;
    /** The vendor's own products check the secure confirmation with the network key too. */
    private final boolean netKeySecure;

    private int address;
    private byte[] netKey;
    private byte[] devKey;
    private final Map<Integer, byte[]> appKeys = new HashMap<>();
    /** (element index, model) to the app key indexes bound to it. */
    private final Map<Long, Set<Integer>> bindings = new HashMap<>();
    /** (element index, model) to its subscription addresses. */
    private final Map<Long, Set<Integer>> subscriptions = new HashMap<>();
    private int defaultTtl = FACTORY_TTL;
    private int transmitCount;
    private int transmitSteps;
    private int hubAddress;
    private boolean secured;

    public SimMeshNode(String mac, String name, int elementCount, int productId, int version, boolean netKeySecure) {
        super(mac, name, -60, null);
        this.deviceUuid = UUID.randomUUID();
        this.productId = productId;
        this.version = version;
        this.netKeySecure = netKeySecure;
        models = new int[elementCount][];
        models[0] = new int[]{CONFIG_SERVER, HEALTH_SERVER, ONOFF_SERVER, VENDOR_MODEL};
        for (int i = 1; i < elementCount; i++) {
            models[i] = new int[]{ONOFF_SERVER};
        }
        setScanRecord(unprovisionedAdvert());
    }

    /** A wall switch of that many gangs (mesh switch model RGRDSWBM010001WH). */
    public static SimMeshNode wallSwitch(String mac, int gangs) {
        return new SimMeshNode(mac, SWITCH_NAME, gangs, 0x0301, 0x0102, false);
    }

    public synchronized boolean provisioned() {
        return address != 0;
    }

    /** Its primary element's address, 0 while unprovisioned. */
    public synchronized int address() {
        return address;
    }

    public synchronized int defaultTtl() {
        return defaultTtl;
    }

    public synchronized int hubAddress() {
        return hubAddress;
    }

    public synchronized boolean secured() {
        return secured;
    }

    /** The app key indexes bound to the model of the element (by index). */
    public synchronized Set<Integer> bindings(int element, int model) {
        return new HashSet<>(bindings.getOrDefault(key(element, model), Set.of()));
    }

    /** The subscription addresses of the model of the element (by index). */
    public synchronized Set<Integer> subscriptions(int element, int model) {
        return new HashSet<>(subscriptions.getOrDefault(key(element, model), Set.of()));
    }

    //region provisioning (PB-GATT)

    /** Invitation: only an unprovisioned node with that device UUID answers (with its capabilities). */
    synchronized boolean invite(UUID uuid) {
        return address == 0 && deviceUuid.equals(uuid);
    }

    /** Takes the address (and the next ones for its other elements) and the keys; then advertises the proxy service. */
    synchronized boolean provision(int unicast, byte[] networkKey, byte[] deviceKey) {
        if (address != 0 || unicast < 1 || unicast + models.length - 1 > 0x7FFF) {
            return false;
        }
        address = unicast;
        netKey = networkKey.clone();
        devKey = deviceKey.clone();
        setScanRecord(proxyAdvert());
        return true;
    }

    //endregion

    //region network layer

    /** The node is in that network: a proxy connection to it works. */
    synchronized boolean inNetwork(byte[] networkKey) {
        return address != 0 && Arrays.equals(netKey, networkKey);
    }

    /** A configuration message to its primary element, with its device key, reaches it. */
    synchronized boolean takesConfig(byte[] networkKey, byte[] deviceKey, int dst) {
        return inNetwork(networkKey) && dst == address && Arrays.equals(devKey, deviceKey);
    }

    //endregion

    //region configuration server

    synchronized int[][] composition() {
        int[][] copy = new int[models.length][];
        for (int i = 0; i < models.length; i++) {
            copy[i] = models[i].clone();
        }
        return copy;
    }

    /** Default TTL set: the TTL now stored, or -1 (no status) for a prohibited value. */
    synchronized int setDefaultTtl(int ttl) {
        if (ttl < 0 || ttl == 1 || ttl > 0x7F) {
            return -1;
        }
        defaultTtl = ttl;
        return ttl;
    }

    /** Network transmit set: the count (3 bits) and interval steps (5 bits) now stored. */
    synchronized int[] setNetworkTransmit(int count, int steps) {
        transmitCount = count & 0x07;
        transmitSteps = steps & 0x1F;
        return new int[]{transmitCount, transmitSteps};
    }

    /** App key add: fails if another key is stored at the index. */
    synchronized boolean addAppKey(int index, byte[] key) {
        byte[] stored = appKeys.get(index);
        if (stored != null && !Arrays.equals(stored, key)) {
            return false;
        }
        appKeys.put(index, key.clone());
        return true;
    }

    /** Model app bind: the element must have the model (not the configuration server) and the key must be stored. */
    synchronized boolean bindAppKey(int elementAddress, int model, int index) {
        int element = elementAddress - address;
        if (!hasModel(element, model) || model == CONFIG_SERVER || !appKeys.containsKey(index)) {
            return false;
        }
        bindings.computeIfAbsent(key(element, model), k -> new HashSet<>()).add(index);
        return true;
    }

    /** Subscription add or delete: the status code (0 success). Only group addresses can be subscribed. */
    synchronized int subscribe(int elementAddress, int model, int group, boolean add) {
        int element = elementAddress - address;
        if (element < 0 || element >= models.length || group < 0xC000 || group > 0xFEFF) {
            return INVALID_ADDRESS;
        }
        if (!hasModel(element, model) || model == CONFIG_SERVER) {
            return INVALID_MODEL;
        }
        Set<Integer> groups = subscriptions.computeIfAbsent(key(element, model), k -> new HashSet<>());
        if (add) {
            groups.add(group);
        } else {
            groups.remove(group);
        }
        return 0;
    }

    /** Node reset: back to unprovisioned, advertising the provisioning service. */
    synchronized void reset() {
        address = 0;
        netKey = null;
        devKey = null;
        appKeys.clear();
        bindings.clear();
        subscriptions.clear();
        defaultTtl = FACTORY_TTL;
        transmitCount = 0;
        transmitSteps = 0;
        hubAddress = 0;
        secured = false;
        setScanRecord(unprovisionedAdvert());
    }

    //endregion

    //region vendor model

    /**
     * A vendor message with an app key: taken only if it reaches an element with the model, of that
     * company, bound to the key index holding that key. The answer (opcode, company id
     * little-endian, parameters) or null for none.
     */
    synchronized byte[] vendorMessage(byte[] networkKey, int dst, int index, byte[] appKey, int model, int companyId, int opcode, byte[] payload) {
        int element = dst - address;
        if (!inNetwork(networkKey) || !hasModel(element, model) || model >>> 16 != companyId
                || !bindings.getOrDefault(key(element, model), Set.of()).contains(index) || !Arrays.equals(appKeys.get(index), appKey)) {
            return null;
        }
        switch (opcode) {
            case OPCODE_HUB_ADDRESS:
                if (payload == null || payload.length < 2) {
                    return null;
                }
                // low byte first
                hubAddress = ByteUtil.getUShort(payload[1], payload[0]);
                return answer(opcode, companyId, payload);
            case OPCODE_CONFIRM_SECURE:
                secured = payload != null && (netKeySecure ? netKeySecureValid(payload) : secureValid(payload));
                return answer(opcode, companyId, new byte[]{(byte) (secured ? 1 : 0)});
            default:
                return null;
        }
    }

    /** Four big-endian shorts whose chained remainders give the node's address. */
    private boolean secureValid(byte[] payload) {
        int[] code = ByteUtil.bytesToShortArrays(payload);
        if (payload.length != 8 || Arrays.stream(code).anyMatch(v -> v == 0)) {
            return false;
        }
        int value = code[0] > code[1] ? code[0] % code[1] : code[1] % code[0];
        for (int i = 2; i < 4; i++) {
            if (value == 0) {
                return false;
            }
            value = value > code[i] ? value % code[i] : code[i] % value;
        }
        return value == address;
    }

    /**
     * Eight bytes: their xor is the position of the byte naming (high nibble, low nibble) the
     * positions of the address bytes, masked with it and a network key byte.
     */
    private boolean netKeySecureValid(byte[] payload) {
        if (payload.length != 8) {
            return false;
        }
        int position = 0;
        int keySum = 0;
        for (byte b : payload) {
            position ^= b & 0xFF;
        }
        for (byte b : netKey) {
            keySum += b;
        }
        if (position > 7 || (payload[position] & 0xFF) >> 4 > 7 || (payload[position] & 0x0F) > 7) {
            return false;
        }
        int mask = (netKey[keySum & 7] ^ payload[position]) & 0xFF;
        int high = (mask ^ payload[(payload[position] & 0xFF) >> 4]) & 0xFF;
        int low = (mask ^ payload[payload[position] & 0x0F]) & 0xFF;
        return (high << 8 | low) == address;
    }

    //endregion

    private boolean hasModel(int element, int model) {
        return element >= 0 && element < models.length && Arrays.stream(models[element]).anyMatch(m -> m == model);
    }

    private static byte[] answer(int opcode, int companyId, byte[] parameters) {
        byte[] answer = new byte[parameters.length + 3];
        answer[0] = (byte) opcode;
        answer[1] = (byte) companyId;
        answer[2] = (byte) (companyId >> 8);
        System.arraycopy(parameters, 0, answer, 3, parameters.length);
        return answer;
    }

    private byte[] unprovisionedAdvert() {
        byte[] serviceData = new byte[20];
        System.arraycopy(uuid16(PROVISIONING_SERVICE), 0, serviceData, 0, 2);
        System.arraycopy(ByteUtil.asBytes(deviceUuid), 0, serviceData, 2, 16);
        return advertisement(ad(AD_FLAGS, (byte) 0x06), ad(AD_UUID16_COMPLETE, uuid16(PROVISIONING_SERVICE)),
                ad(AD_SERVICE_DATA_16, serviceData));
    }

    /** Identification type 0 with a network id; a hash of the network key stands in for the k3 derivation. */
    private byte[] proxyAdvert() {
        byte[] serviceData = new byte[11];
        System.arraycopy(uuid16(PROXY_SERVICE), 0, serviceData, 0, 2);
        try {
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(netKey), 0, serviceData, 3, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return advertisement(ad(AD_FLAGS, (byte) 0x06), ad(AD_UUID16_COMPLETE, uuid16(PROXY_SERVICE)),
                ad(AD_SERVICE_DATA_16, serviceData));
    }

    private static long key(int element, int model) {
        return (long) element << 32 | model & 0xFFFFFFFFL;
    }
}
