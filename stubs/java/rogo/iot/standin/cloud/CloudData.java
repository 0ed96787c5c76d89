package rogo.iot.standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.basesdk.define.IoTIrCode;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.standin.cloud.CloudServer.Reply;
import rogo.iot.standin.cloud.CloudServer.Req;

/**
 * Stand-in for the data side of the cloud's REST API (a plain replacement, not the real service).
 * Per user (the bearer token's), in memory: the locations, devices (with the IR data of learned
 * remotes), groups and group members, smarts with their commands, triggers and schedules, and the
 * linkings the SDK posts, with the ids, addresses and times the cloud assigns; a sync-info row per
 * stored entity; after each write a change event on the user's event topic; the next free mesh
 * address of a location; IR remotes read back from the learned ones and from a small IR library
 * (the same for every user); and the product models of
 * {@link CloudModels}, with the latest firmware release of each on the firmware host.
 */
public class CloudData {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The location-wide address of the MQTT location topic, so never a device eid. */
    private static final int EID_LOCATION = 49152;
    /** Sync-info entity code of an IR remote (the learned remote of a device, same uuid). */
    private static final int ENTITY_IR = 8;
    /** IR data key of a remote's header record. */
    private static final String IR_HEADER = "65534";
    /** Path prefix of the firmware host (ApiGetFirmwareVersion), which devices ask too. */
    public static final String FIRMWARE = "/device.iot-vendor.example/api/cloudconfig/";
    /** The IR library every user reads: two TV remotes and an air conditioner remote (see irLibraryRemote). */
    private static final List<JsonObject[]> IR_LIBRARY = List.of(
            irLibraryRemote(1001, 1000, 17, new int[]{IoTIrCode.POWER, IoTIrCode.VOLUME_UP, IoTIrCode.VOLUME_DOWN, IoTIrCode.MUTE,
                    IoTIrCode.CHANNEL_UP, IoTIrCode.CHANNEL_DOWN}),
            irLibraryRemote(1002, 1000, 17, new int[]{IoTIrCode.POWER_ON, IoTIrCode.POWER_OFF, IoTIrCode.VOLUME_UP, IoTIrCode.VOLUME_DOWN}),
            irLibraryAc(2001, 1010, new int[]{18, 30}, new int[]{0, 1, 2}, new int[]{0, 1, 2, 3}, new int[]{1}, new int[]{0, 1}));
    /** Fields only the cloud sets: an update never overwrites them. */
    private static final Set<String> SERVER_FIELDS = Set.of("uuid", "createdAt", "updatedAt", "eid", "elementId", "smid", "userId");

    /**
     * The stored resources: REST path, sync-info entity code, event prefix (+ C, U or D) and whether
     * updates are partial objects whose zero and false primitives mean "not given".
     */
    private enum Kind {
        LOCATION("location", 3, "EL", false),
        DEVICE("device", 1, "ED", true),
        GROUP("group", 2, "EG", true),
        MEMBER("groupmember", 9, "EMG", false),
        SMART("smart", 11, "ESM", true),
        CMD("smartcmd", 13, "ESMC", false),
        TRIGGER("smarttrigger", 12, "ESTE", false),
        SCHEDULE("schedule", 5, "ESC", false),
        LINKING("linking", 20, "ELIE", false);

        final String path;
        final int entity;
        final String event;
        final boolean partial;

        Kind(String path, int entity, String event, boolean partial) {
            this.path = path;
            this.entity = entity;
            this.event = event;
            this.partial = partial;
        }
    }

    private static final class UserData {
        final Map<Kind, Map<String, JsonObject>> tables = new HashMap<>();
        /** "entity/entityId" to the RogoSyncInfo row. */
        final Map<String, JsonObject> syncInfos = new LinkedHashMap<>();
        /** Device uuid to its learned IR data, {"<key>": RogoIrData}. */
        final Map<String, JsonObject> irDatas = new LinkedHashMap<>();
        /** Location uuid to the next mesh address it hands out. */
        final Map<String, Integer> meshAddrs = new HashMap<>();
        int eid;
        int groupElementId = EID_LOCATION;
        int smid;

        Map<String, JsonObject> table(Kind kind) {
            return tables.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }
    }

    private interface UserHandler {
        Reply handle(Req req, UserData user) throws Exception;
    }

    private final CloudServer server;
    private final CloudAccounts accounts;
    private final Map<String, UserData> users = new ConcurrentHashMap<>();

    public CloudData(CloudServer server, CloudAccounts accounts) {
        this.server = server;
        this.accounts = accounts;
        for (Kind kind : Kind.values()) {
            rest("GET", kind.path + "/get", (req, user) -> get(req, user, kind));
            rest("POST", kind.path + "/delete", (req, user) -> delete(req, user, kind));
        }
        for (Kind kind : List.of(Kind.LOCATION, Kind.GROUP, Kind.SMART, Kind.CMD, Kind.TRIGGER, Kind.SCHEDULE)) {
            rest("POST", kind.path + "/add", (req, user) -> Reply.ok(create(req, user, kind, req.json().getAsJsonObject())));
        }
        for (Kind kind : List.of(Kind.LOCATION, Kind.DEVICE, Kind.GROUP, Kind.SMART, Kind.CMD, Kind.TRIGGER, Kind.SCHEDULE)) {
            rest("POST", kind.path + "/update", (req, user) -> update(req, user, kind));
        }
        rest("GET", "schedule/getAll", (req, user) -> Reply.ok(array(user.table(Kind.SCHEDULE).values())));
        rest("POST", "location/getmeshaddr", this::meshAddr);
        rest("POST", "device/add", this::addDevices);
        rest("POST", "device/addir", this::addIrDevice);
        rest("POST", "device/addezviz", (req, user) -> Reply.ok(createDevice(req, user, req.json().getAsJsonObject().getAsJsonObject("device"))));
        rest("POST", "device/updateelement", (req, user) -> element(req, user, true));
        rest("POST", "device/removeelement", (req, user) -> element(req, user, false));
        rest("POST", "groupmember/update", this::upsertMember);
        rest("GET", "irremote/get/", this::irData);
        rest("GET", "irremote/getinfo/", this::irRemotes);
        rest("GET", "irremote/getdefault/", this::irDefault);
        rest("POST", "linking/add/oauth/authcode", this::addLinking);
        rest("GET", "linking/refreshtoken/", this::refreshLinking);
        rest("POST", "assistant/requestsync", (req, user) -> Reply.ok(Map.of("success", true)));
        rest("GET", "syncinfo/get", this::syncInfos);
        rest("POST", "syncinfo/recheck", this::recheck);
        // also projectproduct/list/development: the same catalogue
        rest("GET", "projectproduct/list", (req, user) -> Reply.ok(CloudModels.catalogue()));
        server.route("POST", FIRMWARE + "getVerLatestName", this::latestFirmware);
    }

    private void rest(String method, String path, UserHandler handler) {
        server.route(method, CloudServer.API + path, req -> {
            if (req.userId == null) {
                return Reply.error(401, "invalid token");
            }
            UserData user = users.computeIfAbsent(req.userId, id -> new UserData());
            synchronized (user) {
                return handler.handle(req, user);
            }
        });
    }

    //region generic store

    /** {kind}/get lists, {kind}/get/{id} gives one. */
    private Reply get(Req req, UserData user, Kind kind) {
        if (req.path.isEmpty()) {
            return Reply.ok(array(user.table(kind).values()));
        }
        JsonObject obj = req.path.startsWith("/") ? user.table(kind).get(req.path.substring(1)) : null;
        return obj != null ? Reply.ok(obj) : Reply.error(404, kind.path + " not found");
    }

    private JsonObject create(Req req, UserData user, Kind kind, JsonObject obj) {
        String uuid = kind == Kind.SCHEDULE ? UUID.randomUUID().toString() : hex(12);
        obj.addProperty("uuid", uuid);
        obj.addProperty("createdAt", now());
        switch (kind) {
            case DEVICE:
                do {
                    user.eid++;
                } while (user.eid == EID_LOCATION);
                obj.addProperty("eid", user.eid);
                obj.addProperty("userId", req.userId);
                break;
            case GROUP:
                obj.addProperty("elementId", ++user.groupElementId);
                break;
            case SMART:
                obj.addProperty("smid", ++user.smid);
                break;
            default:
                break;
        }
        ensureExtra(kind, obj, null);
        user.table(kind).put(uuid, obj);
        // a group member has no create event: EMGU
        written(req, user, kind, obj, kind == Kind.MEMBER ? "U" : "C");
        return obj;
    }

    private Reply update(Req req, UserData user, Kind kind) {
        JsonObject body = req.json().getAsJsonObject();
        JsonObject obj = user.table(kind).get(str(body, "uuid"));
        if (obj == null) {
            return Reply.error(404, kind.path + " not found");
        }
        JsonElement oldMesh = kind == Kind.LOCATION ? obj.getAsJsonObject("extraInfo").get("bleMesh") : null;
        merge(obj, body, kind.partial);
        ensureExtra(kind, obj, oldMesh);
        written(req, user, kind, obj, "U");
        return Reply.ok(obj);
    }

    /** Body {"uuid"}. An unknown device is 400 (the SDK takes it as deleted), anything else 404. */
    private Reply delete(Req req, UserData user, Kind kind) {
        String uuid = str(req.json().getAsJsonObject(), "uuid");
        if (!user.table(kind).containsKey(uuid)) {
            return Reply.error(kind == Kind.DEVICE ? 400 : 404, kind.path + " not found");
        }
        remove(req, user, kind, uuid, true);
        return Reply.ok(new JsonObject());
    }

    /** Removes the entity, its sync info and what hangs on it, as the SDK does locally. */
    private void remove(Req req, UserData user, Kind kind, String uuid, boolean notify) {
        user.table(kind).remove(uuid);
        user.syncInfos.remove(kind.entity + "/" + uuid);
        switch (kind) {
            case DEVICE:
                user.irDatas.remove(uuid);
                user.syncInfos.remove(ENTITY_IR + "/" + uuid);
                removeWhere(req, user, Kind.CMD, "targetId", uuid);
                removeWhere(req, user, Kind.TRIGGER, "devId", uuid);
                removeWhere(req, user, Kind.SCHEDULE, "ownerId", uuid);
                removeWhere(req, user, Kind.MEMBER, "deviceId", uuid);
                break;
            case SMART:
                removeWhere(req, user, Kind.CMD, "smartId", uuid);
                removeWhere(req, user, Kind.TRIGGER, "smartId", uuid);
                removeWhere(req, user, Kind.SCHEDULE, "ownerId", uuid);
                break;
            case GROUP:
                removeWhere(req, user, Kind.MEMBER, "groupId", uuid);
                break;
            default:
                break;
        }
        if (notify) {
            publish(req, kind.event + "D", uuid);
        }
    }

    private void removeWhere(Req req, UserData user, Kind kind, String field, String value) {
        for (JsonObject obj : new ArrayList<>(user.table(kind).values())) {
            if (value.equals(str(obj, field))) {
                remove(req, user, kind, str(obj, "uuid"), false);
            }
        }
    }

    /** Stamps updatedAt, updates the sync info and tells the user's apps. */
    private void written(Req req, UserData user, Kind kind, JsonObject obj, String op) {
        String now = now();
        obj.addProperty("updatedAt", now);
        String uuid = str(obj, "uuid");
        putSyncInfo(user, kind.entity, uuid, now);
        if (kind == Kind.DEVICE && user.irDatas.containsKey(uuid)) {
            putSyncInfo(user, ENTITY_IR, uuid, now);
        }
        publish(req, kind.event + op, uuid);
    }

    /**
     * Copies the fields given, except the server's own. Partial updates are whole SDK objects
     * with only some fields set, so their zero and false primitives are not taken.
     */
    private static void merge(JsonObject into, JsonObject from, boolean partial) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            JsonElement value = field.getValue();
            boolean blank = value.isJsonNull() || partial && value.isJsonPrimitive()
                    && (value.getAsJsonPrimitive().isNumber() && value.getAsDouble() == 0
                    || value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean());
            if (!blank && !SERVER_FIELDS.contains(field.getKey())) {
                into.add(field.getKey(), value);
            }
        }
    }

    /** Devices, groups and locations always carry extraInfo; a location keeps its mesh keys. */
    private static void ensureExtra(Kind kind, JsonObject obj, JsonElement oldMesh) {
        if (kind != Kind.DEVICE && kind != Kind.GROUP && kind != Kind.LOCATION) {
            return;
        }
        if (!(obj.get("extraInfo") instanceof JsonObject)) {
            obj.add("extraInfo", new JsonObject());
        }
        JsonObject extraInfo = obj.getAsJsonObject("extraInfo");
        if (kind == Kind.LOCATION && !(extraInfo.get("bleMesh") instanceof JsonObject)) {
            extraInfo.add("bleMesh", oldMesh != null ? oldMesh : CloudServer.GSON.toJsonTree(MeshKeyInfo.generateNewBleMesh()));
        }
    }

    private void publish(Req req, String event, String id) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        message.addProperty("id", id);
        message.addProperty("fromid", req.query.getOrDefault("fromid", "cloud"));
        server.publish(accounts.eventTopic(req.userId), message.toString().getBytes(StandardCharsets.UTF_8));
    }

    //endregion

    //region devices, members, locations

    /** A JSON array of devices in, the stored ones out. */
    private Reply addDevices(Req req, UserData user) {
        JsonArray added = new JsonArray();
        for (JsonElement device : req.json().getAsJsonArray()) {
            added.add(createDevice(req, user, device.getAsJsonObject()));
        }
        return Reply.ok(added);
    }

    /** A device added again (same mac) replaces the stored one. */
    private JsonObject createDevice(Req req, UserData user, JsonObject device) {
        String mac = str(device, "mac");
        for (JsonObject old : new ArrayList<>(user.table(Kind.DEVICE).values())) {
            if (mac != null && mac.equals(str(old, "mac"))) {
                remove(req, user, Kind.DEVICE, str(old, "uuid"), true);
            }
        }
        return create(req, user, Kind.DEVICE, device);
    }

    /** {"device", "irdatas"}: a learned IR remote, its IR data kept under the device uuid. */
    private Reply addIrDevice(Req req, UserData user) {
        JsonObject body = req.json().getAsJsonObject();
        JsonObject device = createDevice(req, user, body.getAsJsonObject("device"));
        String uuid = str(device, "uuid");
        JsonObject irData = new JsonObject();
        for (JsonElement element : body.getAsJsonArray("irdatas")) {
            JsonObject data = element.getAsJsonObject();
            data.addProperty("uuid", uuid);
            data.addProperty("userId", req.userId);
            irData.add(String.valueOf(num(data, "key")), data);
        }
        user.irDatas.put(uuid, irData);
        putSyncInfo(user, ENTITY_IR, uuid, str(device, "updatedAt"));
        return Reply.ok(device);
    }

    /** {"uuid", "element"[, "elementInfo"]}: adds (or replaces) or removes one element. */
    private Reply element(Req req, UserData user, boolean add) {
        JsonObject body = req.json().getAsJsonObject();
        JsonObject device = user.table(Kind.DEVICE).get(str(body, "uuid"));
        if (device == null) {
            return Reply.error(404, "device not found");
        }
        int element = num(body, "element");
        JsonArray elementIds = new JsonArray();
        if (device.get("elementIds") instanceof JsonArray ids) {
            ids.forEach(id -> {
                if (id.getAsInt() != element) {
                    elementIds.add(id);
                }
            });
        }
        JsonObject elementInfos = device.get("elementInfos") instanceof JsonObject infos ? infos : new JsonObject();
        if (add) {
            elementIds.add(element);
            elementInfos.add(String.valueOf(element), body.get("elementInfo"));
        } else {
            elementInfos.remove(String.valueOf(element));
        }
        device.add("elementIds", elementIds);
        device.add("elementInfos", elementInfos);
        written(req, user, Kind.DEVICE, device, "U");
        return Reply.ok(device);
    }

    /** Upsert: by uuid, else by groupId + deviceId. */
    private Reply upsertMember(Req req, UserData user) {
        JsonObject body = req.json().getAsJsonObject();
        JsonObject member = user.table(Kind.MEMBER).get(str(body, "uuid"));
        for (JsonObject other : user.table(Kind.MEMBER).values()) {
            if (member == null && Objects.equals(str(other, "groupId"), str(body, "groupId"))
                    && Objects.equals(str(other, "deviceId"), str(body, "deviceId"))) {
                member = other;
            }
        }
        if (member == null) {
            return Reply.ok(create(req, user, Kind.MEMBER, body));
        }
        merge(member, body, false);
        written(req, user, Kind.MEMBER, member, "U");
        return Reply.ok(member);
    }

    /**
     * {"uuidLoc"}: the next free mesh unicast address of the location, above those its mesh and
     * Wile devices use and those handed out before.
     */
    private Reply meshAddr(Req req, UserData user) {
        String location = str(req.json().getAsJsonObject(), "uuidLoc");
        if (!user.table(Kind.LOCATION).containsKey(location)) {
            return Reply.error(404, "location not found");
        }
        int next = user.meshAddrs.getOrDefault(location, 2);
        for (JsonObject device : user.table(Kind.DEVICE).values()) {
            int protocol = num(device, "protocolCtl");
            if (location.equals(str(device, "locationId")) && (protocol == 20 || protocol >= 30 && protocol <= 33)) {
                next = Math.max(next, num(device, "srcAddr") + 1);
                if (device.get("elementIds") instanceof JsonArray ids) {
                    for (JsonElement id : ids) {
                        next = Math.max(next, id.getAsInt() + 1);
                    }
                }
            }
        }
        user.meshAddrs.put(location, next + 1);
        return Reply.ok(Map.of("meshAddr", next));
    }

    //endregion

    //region infrared

    /** irremote/get/{uuid}: the IR data of a device ({} for a device without any). */
    private Reply irData(Req req, UserData user) {
        JsonObject data = user.irDatas.get(req.path);
        if (data == null && user.table(Kind.DEVICE).containsKey(req.path)) {
            data = new JsonObject();
        }
        return data != null ? Reply.ok(data) : Reply.error(404, "ir remote not found");
    }

    /** irremote/getinfo/{mfr}/{type}[/{rid}]: {"<n>": RogoIrRemote} of the matching learned and library remotes. */
    private Reply irRemotes(Req req, UserData user) {
        JsonObject remotes = new JsonObject();
        for (JsonObject remote : learnedRemotes(user, req.path.split("/"))) {
            remotes.add(String.valueOf(remotes.size()), remote);
        }
        for (JsonObject[] remote : IR_LIBRARY) {
            if (irMatches(remote[0], req.path.split("/"))) {
                remotes.add(String.valueOf(remotes.size()), remote[0]);
            }
        }
        return Reply.ok(remotes);
    }

    /** irremote/getdefault/{mfr}/{type}/{rid}: the IR data of the matching learned remote, else library remote. */
    private Reply irDefault(Req req, UserData user) {
        List<JsonObject> remotes = learnedRemotes(user, req.path.split("/"));
        if (!remotes.isEmpty()) {
            return Reply.ok(user.irDatas.get(str(remotes.get(0), "uuid")));
        }
        for (JsonObject[] remote : IR_LIBRARY) {
            if (irMatches(remote[0], req.path.split("/"))) {
                return Reply.ok(remote[1]);
            }
        }
        return Reply.error(404, "ir remote not found");
    }

    /** Remotes {uuid, rid, mfr, type, ircs, userId} of the learned IR devices matching mfr, type[, rid]. */
    private List<JsonObject> learnedRemotes(UserData user, String[] mfrTypeRid) {
        List<JsonObject> remotes = new ArrayList<>();
        for (Map.Entry<String, JsonObject> learned : user.irDatas.entrySet()) {
            JsonObject device = user.table(Kind.DEVICE).get(learned.getKey());
            JsonArray productInfos = device.getAsJsonArray("productInfos");
            int mfr = productInfos.get(0).getAsInt();
            int type = productInfos.get(1).getAsInt();
            int rid = num(device, "srcAddr");
            if (!irMatches(mfr, type, rid, mfrTypeRid)) {
                continue;
            }
            StringBuilder ircs = new StringBuilder();
            for (String key : learned.getValue().keySet()) {
                if (!IR_HEADER.equals(key)) {
                    ircs.append(String.format("%04x", Integer.parseInt(key)));
                }
            }
            JsonObject remote = new JsonObject();
            remote.addProperty("uuid", learned.getKey());
            remote.addProperty("rid", rid);
            remote.addProperty("mfr", mfr);
            remote.addProperty("type", type);
            remote.addProperty("ircs", ircs.toString());
            remote.addProperty("userId", str(device, "userId"));
            remotes.add(remote);
        }
        return remotes;
    }

    private static boolean irMatches(JsonObject remote, String[] mfrTypeRid) {
        return irMatches(num(remote, "mfr"), num(remote, "type"), num(remote, "rid"), mfrTypeRid);
    }

    private static boolean irMatches(int mfr, int type, int rid, String[] mfrTypeRid) {
        return mfr == Integer.parseInt(mfrTypeRid[0]) && type == Integer.parseInt(mfrTypeRid[1])
                && (mfrTypeRid.length < 3 || rid == Integer.parseInt(mfrTypeRid[2]));
    }

    /**
     * A remote of the IR library: {RogoIrRemote, its IR data {"<key>": RogoIrData}}. The header
     * record (key 65534) is the raw form the hub reads from an IR header block: type 0A, the
     * count and the timings in µs of the leader mark and space, the short mark and space and the
     * long space, no repeated blocks. Each key's data is its frame as indexes into those timings:
     * leader, 32 bits low bit first (the rid, then the key code), a stop mark.
     */
    private static JsonObject[] irLibraryRemote(int rid, int mfr, int type, int[] keys) {
        String uuid = String.format("%024x", rid);
        JsonObject data = new JsonObject();
        data.add(IR_HEADER, irData(uuid, Integer.parseInt(IR_HEADER), "0a0005" + "2328" + "1194" + "0230" + "0230" + "069a" + "00"));
        StringBuilder ircs = new StringBuilder();
        for (int key : keys) {
            StringBuilder frame = new StringBuilder("0001");
            long bits = rid & 0xFFFF | (long) (key & 0xFFFF) << 16;
            for (int i = 0; i < 32; i++) {
                frame.append((bits >> i & 1) == 1 ? "0204" : "0203");
            }
            data.add(String.valueOf(key), irData(uuid, key, frame.append("02").toString()));
            ircs.append(String.format("%04x", key));
        }
        JsonObject remote = new JsonObject();
        remote.addProperty("uuid", uuid);
        remote.addProperty("rid", rid);
        remote.addProperty("mfr", mfr);
        remote.addProperty("type", type);
        remote.addProperty("ircs", ircs.toString());
        return new JsonObject[]{remote, data};
    }

    /**
     * An air conditioner remote of the IR library: its keys are AC_OFF and the 16-bit state code
     * of each setting it has (power, 3-bit mode, 4-bit temperature - 15, 3-bit fan, 5 fill bits;
     * temperature 15 in modes without one, fan 7 in modes without one), as the SDK computes them.
     */
    private static JsonObject[] irLibraryAc(int rid, int mfr, int[] tempRange, int[] modes, int[] fans, int[] tempAllowIn, int[] fanAllowIn) {
        List<Integer> keys = new ArrayList<>(List.of(IoTIrCode.AC_OFF));
        for (int mode : modes) {
            boolean hasTemp = Arrays.stream(tempAllowIn).anyMatch(m -> m == mode);
            for (int temp = hasTemp ? tempRange[0] : 30; temp <= (hasTemp ? tempRange[1] : 30); temp++) {
                for (int fan : Arrays.stream(fanAllowIn).anyMatch(m -> m == mode) ? fans : new int[]{7}) {
                    keys.add(1 << 15 | mode << 12 | (temp - 15) << 8 | fan << 5 | 0x1F);
                }
            }
        }
        JsonObject[] remote = irLibraryRemote(rid, mfr, 16, keys.stream().mapToInt(Integer::intValue).toArray());
        remote[0].add("tempRange", CloudServer.GSON.toJsonTree(tempRange));
        remote[0].add("modes", CloudServer.GSON.toJsonTree(modes));
        remote[0].add("fans", CloudServer.GSON.toJsonTree(fans));
        remote[0].add("tempAllowIn", CloudServer.GSON.toJsonTree(tempAllowIn));
        remote[0].add("fanAllowIn", CloudServer.GSON.toJsonTree(fanAllowIn));
        return remote;
    }

    private static JsonObject irData(String uuid, int key, String ird) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        data.addProperty("key", key);
        data.addProperty("ird", ird);
        return data;
    }

    //endregion

    //region linking

    /** {"service", "authCode"}: a linking with a token of its own (service 64: the camera provider). */
    private Reply addLinking(Req req, UserData user) {
        JsonObject body = req.json().getAsJsonObject();
        if (str(body, "authCode") == null) {
            return Reply.error(400, "authCode required");
        }
        JsonObject linking = new JsonObject();
        linking.addProperty("service", num(body, "service"));
        if (num(body, "service") == 64) {
            linking.addProperty("providerId", "fptcamera");
        }
        linking.add("linkingInfo", linkingInfo());
        linking.add("extraInfo", new JsonObject());
        return Reply.ok(create(req, user, Kind.LINKING, linking));
    }

    /** linking/refreshtoken/{uuid}: a new IoTLinkingInfo. */
    private Reply refreshLinking(Req req, UserData user) {
        JsonObject linking = user.table(Kind.LINKING).get(req.path);
        if (linking == null) {
            return Reply.error(404, "linking not found");
        }
        linking.add("linkingInfo", linkingInfo());
        written(req, user, Kind.LINKING, linking, "U");
        return Reply.ok(linking.get("linkingInfo"));
    }

    private static JsonObject linkingInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("accessToken", hex(20));
        return info;
    }

    //endregion

    /**
     * {"path": "{productId}/rev{N}"}: the name of the product's latest firmware release as text,
     * "firmware/{productId}/rev{M}/{version}" (the SDK compares part 3 with the device's version);
     * 404 for a product with none.
     */
    private Reply latestFirmware(Req req) {
        String path = str(req.json().getAsJsonObject(), "path");
        String productId = path != null && path.contains("/rev") ? path.substring(0, path.lastIndexOf("/rev")) : null;
        String version = CloudModels.latestFirmware(productId);
        if (version == null) {
            return Reply.error(404, "no firmware for " + path);
        }
        return Reply.ok("firmware/" + productId + "/rev" + version.substring(version.lastIndexOf('.') + 1) + "/" + version);
    }

    //region sync info

    private static void putSyncInfo(UserData user, int entity, String uuid, String updatedAt) {
        JsonObject row = new JsonObject();
        row.addProperty("entityId", uuid);
        row.addProperty("entity", entity);
        row.addProperty("updatedAt", updatedAt);
        row.addProperty("timeSync", TimeUtil.getUnixTime(updatedAt));
        user.syncInfos.put(entity + "/" + uuid, row);
    }

    /**
     * IR rows first: the SDK keys its comparison by entityId alone, so the device row of the same
     * uuid, listed later, is the one it keeps.
     */
    private Reply syncInfos(Req req, UserData user) {
        JsonArray rows = new JsonArray();
        user.syncInfos.values().stream().filter(row -> num(row, "entity") == ENTITY_IR).forEach(rows::add);
        user.syncInfos.values().stream().filter(row -> num(row, "entity") != ENTITY_IR).forEach(rows::add);
        return Reply.ok(rows);
    }

    /** The rows the SDK could not fetch: the current row of each that still exists. */
    private Reply recheck(Req req, UserData user) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : req.json().getAsJsonArray()) {
            JsonObject row = user.syncInfos.get(num(element.getAsJsonObject(), "entity") + "/" + str(element.getAsJsonObject(), "entityId"));
            if (row != null) {
                rows.add(row);
            }
        }
        return Reply.ok(rows);
    }

    //endregion

    private static JsonArray array(Iterable<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static String str(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int num(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    /** The time format the SDK reads (TimeUtil): ISO-8601 UTC with milliseconds. */
    private static String now() {
        return TimeUtil.getTimeString(new Date(), "UTC");
    }

    /** Random bytes as lower-case hex; entity ids take 12 (24 digits, sent by the SDK as hex ID blocks). */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
