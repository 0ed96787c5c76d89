package rogo.iot.standin.hub;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;
import rogo.iot.standin.CloudStandIn;
import rogo.iot.standin.cloud.CloudData;
import rogo.iot.standin.cloud.CloudServer;

/**
 * Stand-in for the hubs and devices of one location: a gateway with mesh, zigbee, RF and IR radios
 * and the end devices behind it. It adds them for the user through the stand-in cloud (REST
 * device/add with the user's token, from the product models the cloud lists), logs in to the
 * broker with a login of its own, takes the commands of the location's topics
 * ({ep}/{partner}/dev/{loc}/{gateway eid}/cmd, {ep}/{partner}/loc/{loc}/+/cmd), reads each with the
 * project's reader and answers with the project's builder: replies to the sending app on
 * {ep}/{partner}/app/{user}/{app id}/rpl, state notifies to all the user's apps on
 * {ep}/{partner}/usr/{user}/rpt/state.
 * <p>
 * Answers are looked up by (type, section, section extra) of the command; each feature area has a
 * class of this package whose static register(HubStandIn) calls {@link #on} (see ControlAnswers),
 * listed in AREAS. A command nobody answers gets no reply (the SDK times out), so the radios answer
 * only what their areas' classes add. {@link HubLan} is its LAN side.
 */
public final class HubStandIn {
    /** Answers one kind of command. */
    public interface Answer {
        void answer(HubCommand cmd) throws Exception;
    }

    /** The location-wide eid (loc topic and 44 block) of location commands. */
    public static final int EID_LOCATION = 49152;
    public static final String GATEWAY_MODEL = "RGWLGW0A010001";
    /** The zigbee hub, the gateway model the SDK's code names (its zigbee product list). */
    public static final String ZIGBEE_HUB_MODEL = "DQASUB01000101";
    public static final String MESH_LIGHT_MODEL = "RGBMSD25010001";
    public static final String MESH_SWITCH_MODEL = "RGRDSWBM010001WH";
    public static final String ZIGBEE_SENSOR_MODEL = "DQMTZB01000101";
    public static final String RF_SWITCH_MODEL = "RGRFSW01010001";
    /** Protocols (baseInfo[1] of a model) whose devices take mesh addresses. */
    private static final int PROTOCOL_WILE = 20;
    private static final int PROTOCOL_MESH = 30;
    /** The feature areas: each registers its answers. */
    private static final List<Consumer<HubStandIn>> AREAS = List.of(
            ControlAnswers::register,
            StateAnswers::register,
            GroupAnswers::register,
            DeviceAnswers::register,
            SubDeviceAnswers::register,
            PairingAnswers::register,
            ElementAnswers::register,
            IrAnswers::register,
            SpotifyAnswers::register,
            SmartAnswers::register,
            OtaAnswers::register,
            MeshAnswers::register);
    private static final String TAG = "HubStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final CloudStandIn standIn;
    private final String userId;
    public final String locationId;
    private final String token;
    /** {ep}/{partner} of the user's topics. */
    private final String prefix;
    private final Map<Integer, Answer> answers = new ConcurrentHashMap<>();
    private final List<HubDevice> devices = new CopyOnWriteArrayList<>();
    private final BlockingQueue<int[]> irSignals = new LinkedBlockingQueue<>();
    /** Pairing codes users entered in their Spotify app, to the account {id, name} (SpotifyAnswers). */
    final Map<String, String[]> spotifyCodes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private JsonArray models;
    /** By radio section: the device that pairs at the radio's next pairing start. */
    final Map<Byte, Pairing> readyToPair = new ConcurrentHashMap<>();
    private HubDevice gateway;
    private MqttAsyncClient client;
    /** Its LAN side, once started: state reports go to the apps it has heard from too. */
    HubLan lan;

    private HubStandIn(CloudStandIn standIn, String userId, String locationId, String token, String prefix) {
        this.standIn = standIn;
        this.userId = userId;
        this.locationId = locationId;
        this.token = token;
        this.prefix = prefix;
        AREAS.forEach(area -> area.accept(this));
    }

    /**
     * The gateway joins the user's location: added through the stand-in cloud, then on the broker
     * taking commands. Add its end devices with {@link #addDevice} once the app knows the gateway
     * (the SDK caches a sub-device's root only if it has stored the root first).
     */
    public static HubStandIn start(CloudStandIn standIn, String userId, String locationId) throws Exception {
        return start(standIn, userId, locationId, GATEWAY_MODEL);
    }

    /** As {@link #start(CloudStandIn, String, String)}, the gateway of that product model (one of the cloud's list). */
    public static HubStandIn start(CloudStandIn standIn, String userId, String locationId, String gatewayModel) throws Exception {
        String eventTopic = standIn.accounts().eventTopic(userId);
        return joinLocation(new HubStandIn(standIn, userId, locationId, standIn.issueToken(userId),
                eventTopic.substring(0, eventTopic.indexOf("/usr/"))), "Gateway", gatewayModel, null);
    }

    /**
     * A gateway set up with a cloud-config code, as a user types it into the gateway: it fetches
     * the config the app made (open API cloudconfig/get with its own id, which the app passed as
     * verifyId), exchanges the config's token with the config's app key and secret, reads the user
     * and the MQTT endpoint from the app info (topics {endpoint}/{the config's partner}), and joins
     * the config's location with the code as its desc and the config's deviceLabel, if any, as its
     * label, so the cloud tells the user's apps.
     */
    public static HubStandIn setupWithCode(CloudStandIn standIn, String verifyId, String code) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("code", code);
        request.addProperty("verifyId", verifyId);
        JsonObject config = JsonParser.parseString(send(open(standIn, "cloudconfig/get", null, null).POST(
                HttpRequest.BodyPublishers.ofString(request.toString())))).getAsJsonObject().getAsJsonObject("config");
        String appKey = config.get("appKey").getAsString();
        String appSecret = config.get("appSecretKey").getAsString();
        String token = JsonParser.parseString(send(open(standIn, "authen/exchangetoken", appKey, appSecret)
                .header("x-token", config.get("token").getAsString()).header("x-granttype", "CUSTOM_TOKEN")
                .POST(HttpRequest.BodyPublishers.ofString("{}")))).getAsJsonObject().get("access_token").getAsString();
        JsonObject appInfo = JsonParser.parseString(send(open(standIn, "appsdk/get/appinfo", appKey, appSecret)
                .header("Authorization", "Bearer " + token).GET())).getAsJsonObject();
        String prefix = appInfo.getAsJsonArray("mqttHosts").get(0).getAsJsonObject().get("endpoint").getAsString()
                + "/" + config.get("partnerId").getAsString();
        String label = config.has("deviceLabel") ? config.get("deviceLabel").getAsString() : "Gateway";
        return joinLocation(new HubStandIn(standIn, appInfo.get("userId").getAsString(), config.get("locationId").getAsString(), token, prefix),
                label, GATEWAY_MODEL, code);
    }

    /** The gateway joins its location (desc: its setup code or null) and goes on the broker. */
    private static HubStandIn joinLocation(HubStandIn hub, String label, String model, String desc) throws Exception {
        hub.models = JsonParser.parseString(hub.rest("GET", "projectproduct/list", null)).getAsJsonArray();
        hub.gateway = hub.addDevice(label, model, 1, desc);
        hub.connect();
        return hub;
    }

    /**
     * An end device that starts pairing: its name and maker as it reports them, its model id (null,
     * or one the cloud does not list, when the gateway knows no model of it), type and attributes.
     */
    public record Pairing(String name, String manufacturer, String productId, int devType, int... attrs) {
    }

    /**
     * The device starts pairing with the gateway's zigbee (IoTMsgCmdSection.ZIGBEE) or RF
     * (IoTMsgCmdSection.RF) radio: the next pairing the app starts on that radio finds it (PairingAnswers).
     */
    public void readyToPair(byte radio, Pairing device) {
        readyToPair.put(radio, device);
    }

    public HubDevice gateway() {
        return gateway;
    }

    /** The end devices behind the gateway. */
    public List<HubDevice> devices() {
        List<HubDevice> ends = new ArrayList<>(devices);
        ends.remove(gateway);
        return ends;
    }

    /** The gateway or an end device, by eid; null if none. */
    public HubDevice device(int eid) {
        for (HubDevice device : devices) {
            if (device.eid == eid) {
                return device;
            }
        }
        return null;
    }

    /**
     * A device of a product model (one of the cloud's list) paired to this gateway and added for
     * the user: mesh and Wile devices take consecutive mesh addresses of the location as
     * elements, others elements 1..n.
     */
    public HubDevice addDevice(String label, String modelId, int elementCount) throws Exception {
        return addDevice(label, modelId, elementCount, null);
    }

    private HubDevice addDevice(String label, String modelId, int elementCount, String desc) throws Exception {
        JsonObject model = model(modelId);
        if (model == null) {
            throw new IllegalArgumentException("no product model " + modelId);
        }
        JsonArray baseInfo = model.getAsJsonArray("baseInfo");
        JsonArray categoryInfo = model.getAsJsonArray("categoryInfo");
        JsonObject extraInfo = model.getAsJsonObject("extraInfo");
        JsonObject template = extraInfo.getAsJsonObject("elmInfos").entrySet().iterator().next().getValue().getAsJsonObject();
        int protocol = baseInfo.get(1).getAsInt();
        boolean mesh = protocol == PROTOCOL_WILE || protocol == PROTOCOL_MESH;
        int[] elements = new int[elementCount];
        for (int i = 0; i < elementCount; i++) {
            if (mesh) {
                JsonObject body = new JsonObject();
                body.addProperty("uuidLoc", locationId);
                elements[i] = JsonParser.parseString(rest("POST", "location/getmeshaddr", body.toString()))
                        .getAsJsonObject().get("meshAddr").getAsInt();
            } else {
                elements[i] = i + 1;
            }
        }
        int addr = mesh ? elements[0] : RANDOM.nextInt(0xFFF0) + 1;
        JsonArray elementIds = new JsonArray();
        JsonObject elementInfos = new JsonObject();
        for (int elm : elements) {
            elementIds.add(elm);
            elementInfos.add(String.valueOf(elm), template);
        }
        JsonArray productInfos = new JsonArray();
        productInfos.add(baseInfo.get(2));
        productInfos.add(categoryInfo.get(0));
        productInfos.add(categoryInfo.get(1));
        byte[] macBytes = new byte[6];
        RANDOM.nextBytes(macBytes);
        JsonObject device = new JsonObject();
        device.addProperty("label", label);
        device.addProperty("desc", desc);
        device.addProperty("mac", ByteUtil.bytesToHex(macBytes));
        device.addProperty("productId", modelId);
        device.addProperty("firmVer", HubDevice.FACTORY_FIRMWARE);
        device.addProperty("protocolCtl", protocol);
        device.addProperty("locationId", locationId);
        if (gateway != null) {
            device.addProperty("rootUuid", gateway.uuid);
        }
        device.addProperty("srcAddr", addr);
        device.addProperty("nwkAddr", ByteUtil.getShortHex(addr));
        device.add("productInfos", productInfos);
        device.add("elementIds", elementIds);
        device.add("elementInfos", elementInfos);
        device.add("features", extraInfo.get("attrs"));
        if (gateway == null) {
            // the gateway's mesh radio runs the location's mesh network (MeshAnswers)
            JsonObject gatewayExtra = new JsonObject();
            gatewayExtra.add("bleMesh", JsonParser.parseString(rest("GET", "location/get/" + locationId, null))
                    .getAsJsonObject().getAsJsonObject("extraInfo").get("bleMesh"));
            device.add("extraInfo", gatewayExtra);
        }
        JsonArray body = new JsonArray();
        body.add(device);
        JsonObject added = JsonParser.parseString(rest("POST", "device/add", body.toString())).getAsJsonArray().get(0).getAsJsonObject();
        JsonArray attrs = template.getAsJsonArray("attrs");
        int[] attrIds = new int[attrs.size()];
        for (int i = 0; i < attrIds.length; i++) {
            attrIds[i] = attrs.get(i).getAsInt();
        }
        HubDevice hubDevice = new HubDevice(added.get("uuid").getAsString(), added.get("eid").getAsInt(), device.get("mac").getAsString(),
                modelId, protocol, categoryInfo.get(0).getAsInt(), elements, attrIds);
        devices.add(hubDevice);
        return hubDevice;
    }

    /** The IR signals the gateway sent (mark and space lengths in µs), oldest first (see IrAnswers). */
    public BlockingQueue<int[]> irSignals() {
        return irSignals;
    }

    void sendIr(int[] signal) {
        irSignals.add(signal);
    }

    /**
     * Its user presses a key of a remote pointed at the gateway: the remote's protocol (an
     * IoTIrPrtc code) and the mark and space lengths (µs) it sends (see IrAnswers).
     */
    public void pressIrKey(int protocol, int... signal) {
        executor.execute(() -> IrAnswers.press(this, protocol, signal));
    }

    /**
     * The user of a speaker enters the pairing code the app showed into their Spotify app, whose
     * account has that id and name: the speaker asked to pair with that code links it, now or when
     * asked (see SpotifyAnswers).
     */
    public void acceptSpotifyCode(String pairingCode, String spotifyId, String spotifyName) {
        executor.execute(() -> SpotifyAnswers.accept(this, pairingCode, spotifyId, spotifyName));
    }

    /** A device the app added behind the gateway (see SubDeviceAnswers); replaces one of the same uuid. */
    void join(HubDevice device) {
        devices.removeIf(d -> d.uuid.equals(device.uuid));
        devices.add(device);
    }

    /** A device the app deleted leaves (see SubDeviceAnswers); false if none had that eid. */
    boolean remove(int eid) {
        return devices.removeIf(d -> d.eid == eid);
    }

    /** The product model of that id in the cloud's list, or null. */
    JsonObject model(String modelId) {
        for (JsonElement m : models) {
            if (m.getAsJsonObject().get("modelId").getAsString().equals(modelId)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** Registers the answer of one kind of command (its type, section and section extra bytes). */
    public void on(byte type, byte section, byte extra, Answer answer) {
        answers.put(key(type, section, extra), answer);
    }

    /** A message from the gateway (sender type device, sender id its uuid). */
    public IoTMsgBlockBuilder builder(byte type, byte section, byte extra, int tid) {
        IoTMsgBlockBuilder builder = new IoTMsgBlockBuilder(IoTMsgSenderType.DEVICE, ByteUtil.hexToBytes(gateway.uuid));
        return builder.initMsg(type, section, extra, tid);
    }

    /**
     * A state message (notify, section STATE) of the elements given: the gateway's id, then per
     * element the device id, its eid and element and the attribute value arrays (all of the
     * element's, or only attr when attr is not 0).
     */
    public IoTMsgBlockBuilder stateMessage(byte extra, int tid, Collection<HubDevice.Element> elements, int attr) {
        IoTMsgBlockBuilder message = builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.STATE, extra, tid);
        message.addBlockIDHex(gateway.uuid);
        for (HubDevice.Element element : elements) {
            HubDevice device = element.device();
            message.addBlockIDHex(device.uuid);
            message.addBlockEidElm(device.eid, element.elm());
            for (int[] value : attr != 0 ? List.of(device.get(element.elm(), attr)) : device.state(element.elm())) {
                message.addBlockAttrValue(value);
            }
        }
        return message;
    }

    /** To the app with that id (the sender id of its commands). */
    public void publishToApp(String appId, byte[] message) {
        publish(prefix + "/app/" + userId + "/" + appId + "/rpl", message);
    }

    /** To all the user's apps: a state report. */
    public void publishState(byte[] message) {
        if (lan != null) {
            lan.sendToApps(message);
        }
        publish(prefix + "/usr/" + userId + "/rpt/state", message);
    }

    /** The gateway leaves the broker: only its LAN side ({@link HubLan}), if started, still answers. */
    public void leaveBroker() throws Exception {
        client.disconnect().waitForCompletion(5000);
    }

    /** The gateway goes back on the broker after {@link #leaveBroker}. */
    public void joinBroker() throws Exception {
        client.close();
        connect();
    }

    public void stop() throws Exception {
        executor.shutdownNow();
        client.disconnect().waitForCompletion(5000);
        client.close();
    }

    private void connect() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("broker", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(standIn.mqttCert().getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setUserName(gateway.uuid);
        options.setPassword(standIn.hubLogin(gateway.uuid).toCharArray());
        options.setSocketFactory(tls.getSocketFactory());
        client = new MqttAsyncClient("ssl://127.0.0.1:" + standIn.mqttPort(), "hub-" + gateway.uuid, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                ILogR.E(TAG, "connection lost", cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                byte[] payload = message.getPayload();
                String[] levels = topic.split("/");
                executor.execute(() -> dispatch("loc".equals(levels[2]), Integer.parseInt(levels[4]), payload, null));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options).waitForCompletion(10000);
        String loc = prefix + "/%s/" + locationId + "/+/cmd";
        client.subscribe(new String[]{String.format(loc, "dev"), String.format(loc, "loc")}, new int[]{1, 1}).waitForCompletion(10000);
    }

    /** A command the gateway took on the LAN ({@link HubLan}): answered as on its topic, the replies to lanReply. */
    void dispatchLan(byte[] payload, Consumer<byte[]> lanReply) {
        executor.execute(() -> dispatch(false, gateway.eid, payload, lanReply));
    }

    /** Commands (types SET_UNACK..GET) of this gateway or of the whole location, to their answer. */
    private void dispatch(boolean location, int eid, byte[] payload, Consumer<byte[]> lanReply) {
        if (payload.length < 11 || payload[0] < IoTMsgCmdType.SET_UNACK || payload[0] > IoTMsgCmdType.GET
                || !location && eid != gateway.eid) {
            return;
        }
        Answer answer = answers.get(key(payload[0], payload[1], payload[2]));
        if (answer == null) {
            ILogR.D(TAG, "no answer for", ByteUtil.bytesToHex(payload));
            return;
        }
        try {
            answer.answer(new HubCommand(this, location, eid, payload, lanReply));
        } catch (Exception e) {
            ILogR.E(TAG, "answer", ByteUtil.bytesToHex(payload), e);
        }
    }

    private void publish(String topic, byte[] message) {
        if (!client.isConnected()) {
            return;
        }
        try {
            client.publish(topic, message, 1, false);
        } catch (Exception e) {
            ILogR.E(TAG, "publish", topic, e);
        }
    }

    String rest(String method, String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(standIn.url() + "api/" + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    /** What the cloud's firmware host answers a device for a firmware path ({productId}/rev{N}): the latest release's name. */
    String latestFirmware(String path) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("path", path);
        body.addProperty("from", "device");
        return send(HttpRequest.newBuilder(URI.create(standIn.url() + CloudData.FIRMWARE.substring(1) + "getVerLatestName?from=device"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /** A request to the open API, with the app key and secret when given. */
    private static HttpRequest.Builder open(CloudStandIn standIn, String path, String appKey, String appSecret) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(standIn.url() + CloudServer.OPEN.substring(1) + path))
                .header("Content-Type", "application/json");
        return appKey == null ? request : request.header("x-appkey", appKey).header("x-appsecret", appSecret);
    }

    private static String send(HttpRequest.Builder builder) throws Exception {
        HttpRequest request = builder.build();
        HttpResponse<String> reply = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (reply.statusCode() / 100 != 2) {
            throw new IllegalStateException(request.method() + " " + request.uri() + ": " + reply.statusCode() + " " + reply.body());
        }
        return reply.body();
    }

    private static int key(byte type, byte section, byte extra) {
        return (type & 0xFF) << 16 | (section & 0xFF) << 8 | extra & 0xFF;
    }
}
