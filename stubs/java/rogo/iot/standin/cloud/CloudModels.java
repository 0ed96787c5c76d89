package rogo.iot.standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the cloud's product-model catalogue (projectproduct/list), a plain replacement,
 * not the real one: the few IoTProductModel entries the device tests need, written here. Ids are
 * the SDK's own (IoTProductId, the BLE name table of BrandProductBleFilter) except the gateway
 * hub, the speaker and the RF switch, which the SDK names nowhere. baseInfo is {connectivity, protocol, manufacturer},
 * categoryInfo {devType, subType, powerType}; extraInfo.elmInfos key 0 is the template of every
 * element. Also the latest firmware release of the products that have one (the firmware host).
 */
final class CloudModels {
    /** Connectivity codes of baseInfo[0], as this stand-in numbers them. */
    private static final int WIFI = 1;
    private static final int BLE = 2;
    private static final int ZIGBEE = 3;
    private static final int IR = 4;
    private static final int RF = 5;
    /** Manufacturer of the vendor's own products (its BLE company code). */
    private static final int VENDOR = 0x7267;
    /** The firmware catalogue: product to its latest release. */
    private static final Map<String, String> FIRMWARES = Map.of(
            "RGWLGW0A010001", "1.0.7",
            "RGBMSD25010001", "1.1.4");

    private CloudModels() {
    }

    static JsonArray catalogue() {
        JsonArray models = new JsonArray();
        // Wile (protocol 20) hubs: reached over MQTT/LAN, set up over BLE or LAN or by a cloud-config code
        models.add(model("RGWLGW0A010001", "Wi-Fi gateway hub", new int[]{WIFI, 20, VENDOR}, new int[]{10, 1, 1}, new int[0], 0));
        models.add(model("RGWLIR63010001", "Wi-Fi IR remote hub", new int[]{WIFI, 20, VENDOR}, new int[]{0x63, 1, 1}, new int[0], 0));
        // Wile-direct (protocol 20) plug set up over BLE: its id is the form the SDK reads from a Wile
        // advert (FF FF 72 67 + 8 bytes) and from a passive device's write (0x00 + id bytes)
        models.add(model("7267140A00010001", "Wi-Fi plug", new int[]{WIFI, 20, VENDOR}, new int[]{4, 1, 1}, new int[]{1}, 0));
        // a Wi-Fi speaker with Spotify Connect (attribute 45489, its linked account); device type as this stand-in numbers it
        models.add(model("RGWLSP40010001", "Wi-Fi speaker", new int[]{WIFI, 20, VENDOR}, new int[]{0x40, 1, 1}, new int[]{45489}, 0));
        // SIG-mesh (protocol 30) nodes; the light takes the attributes of the SDK's light controls
        // (on/off 1, dim 28, kelvin 29, dim and kelvin 30, HSV 31, as IoTElmStateBlock numbers them)
        models.add(model("RGBMSD25010001", "Mesh light", new int[]{BLE, 30, VENDOR}, new int[]{2, 1, 1}, new int[]{1, 28, 29, 30, 31}, 0));
        models.add(model("RGRDSWBM010001WH", "Mesh switch", new int[]{BLE, 30, VENDOR}, new int[]{3, 1, 1}, new int[]{1}, 0));
        // Zigbee (protocol 200)
        models.add(model("DQMTZB01000101", "Zigbee motion sensor", new int[]{ZIGBEE, 200, VENDOR}, new int[]{31, 1, 2}, new int[]{31}, 1));
        models.add(model("DQASUB01000101", "Zigbee USB hub", new int[]{ZIGBEE, 200, VENDOR}, new int[]{10, 2, 1}, new int[0], 1));
        // RF (protocol 0xE0, as ConfigRfDeviceHandlerImpl adds them) devices of a gateway's RF radio
        models.add(model("RGRFSW01010001", "RF wall switch", new int[]{RF, 0xE0, VENDOR}, new int[]{3, 1, 1}, new int[]{1}, 1));
        // IR sub-devices of an IR hub, by device type (16 AC, 17, 18)
        models.add(model("RGIR00100001", "IR air conditioner", new int[]{IR, 10, VENDOR}, new int[]{16, 255, 1}, new int[]{1, 17, 20, 19}, 1));
        models.add(model("RGIR00110001", "IR remote", new int[]{IR, 10, VENDOR}, new int[]{17, 255, 1}, new int[]{1}, 1));
        models.add(model("RGIR00120001", "IR fan", new int[]{IR, 10, VENDOR}, new int[]{18, 255, 1}, new int[]{1, 19, 18}, 1));
        // IP camera (protocol 239), element 2 as ConfigIpCameraHandlerImpl adds it
        models.add(model("RGCMIP000D0001", "IP camera", new int[]{WIFI, 239, 214}, new int[]{13, 0, 1}, new int[]{22, 23}, 2));
        return models;
    }

    /**
     * The latest firmware release of a product (its devices leave the factory with 1.0.0), or
     * null for a product without releases.
     */
    static String latestFirmware(String modelId) {
        return modelId == null ? null : FIRMWARES.get(modelId);
    }

    private static JsonObject model(String modelId, String name, int[] baseInfo, int[] categoryInfo, int[] attrs, int elm) {
        JsonObject elmInfo = new JsonObject();
        elmInfo.add("attrs", ints(attrs));
        JsonObject elmInfos = new JsonObject();
        elmInfos.add(String.valueOf(elm), elmInfo);
        JsonObject extraInfo = new JsonObject();
        extraInfo.add("attrs", ints(attrs));
        extraInfo.add("eventAttrs", ints(categoryInfo[0] == 31 ? attrs : new int[0]));
        extraInfo.add("elmInfos", elmInfos);
        JsonObject model = new JsonObject();
        model.addProperty("modelId", modelId);
        model.addProperty("name", name);
        model.add("baseInfo", ints(baseInfo));
        model.add("categoryInfo", ints(categoryInfo));
        model.addProperty("typeIdentify", 0);
        model.addProperty("releaseStatus", "release");
        model.add("extraInfo", extraInfo);
        return model;
    }

    private static JsonArray ints(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }
}
