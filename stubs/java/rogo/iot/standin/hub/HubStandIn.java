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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
 * Answers are looked up by (type, section, section extra) of the command; each job area has a
 * class of this package whose static register(HubStandIn) calls {@link #on} (see ControlAnswers),
 * listed in AREAS. A command nobody answers gets no reply (the SDK times out), so the radios answer
 * only what their jobs' classes add.
 */
public final class HubStandIn {
    /** Answers one kind of command. */
    public interface Answer {
        void answer(HubCommand cmd) throws Exception;
    }

    /** The location-wide eid (loc topic and 44 block) of location commands. */
    public static final int EID_LOCATION = 49152;
    public static final String GATEWAY_MODEL = "RGWLGW0A010001";
    public static final String MESH_LIGHT_MODEL = "RGBMSD25010001";
    public static final String MESH_SWITCH_MODEL = "RGRDSWBM010001WH";
    public static final String ZIGBEE_SENSOR_MODEL = "DQMTZB01000101";
    /** Protocols (baseInfo[1] of a model) whose devices take mesh addresses. */
    private static final int PROTOCOL_WILE = 20;
    private static final int PROTOCOL_MESH = 30;
    /** The job areas: each registers its answers. */
    private static final List<Consumer<HubStandIn>> AREAS = List.of(
            ControlAnswers::register,
            StateAnswers::register,
            GroupAnswers::register);
    private static final String TAG = "HubStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CloudStandIn standIn;
    private final String userId;
    private final String locationId;
    private final String token;
    /** {ep}/{partner} of the user's topics. */
    private final String prefix;
    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<Integer, Answer> answers = new ConcurrentHashMap<>();
    private final List<HubDevice> devices = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private JsonArray models;
    private HubDevice gateway;
    private MqttAsyncClient client;

    private HubStandIn(CloudStandIn standIn, String userId, String locationId) {
        this.standIn = standIn;
        this.userId = userId;
        this.locationId = locationId;
        this.token = standIn.issueToken(userId);
        String eventTopic = standIn.accounts().eventTopic(userId);
        this.prefix = eventTopic.substring(0, eventTopic.indexOf("/usr/"));
        AREAS.forEach(area -> area.accept(this));
    }

    /**
     * The gateway joins the user's location: added through the stand-in cloud, then on the broker
     * taking commands. Add its end devices with {@link #addDevice} once the app knows the gateway
     * (the SDK caches a sub-device's root only if it has stored the root first).
     */
    public static HubStandIn start(CloudStandIn standIn, String userId, String locationId) throws Exception {
        HubStandIn hub = new HubStandIn(standIn, userId, locationId);
        hub.models = JsonParser.parseString(hub.rest("GET", "projectproduct/list", null)).getAsJsonArray();
        hub.gateway = hub.addDevice("Gateway", GATEWAY_MODEL, 1);
        hub.connect();
        return hub;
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
        JsonObject model = null;
        for (JsonElement m : models) {
            if (modelId.equals(m.getAsJsonObject().get("modelId").getAsString())) {
                model = m.getAsJsonObject();
            }
        }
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
        device.addProperty("mac", ByteUtil.bytesToHex(macBytes));
        device.addProperty("productId", modelId);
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
        publish(prefix + "/usr/" + userId + "/rpt/state", message);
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
                executor.execute(() -> dispatch(topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options).waitForCompletion(10000);
        String loc = prefix + "/%s/" + locationId + "/+/cmd";
        client.subscribe(new String[]{String.format(loc, "dev"), String.format(loc, "loc")}, new int[]{1, 1}).waitForCompletion(10000);
    }

    /** Commands (types SET_UNACK..GET) of this gateway or of the whole location, to their answer. */
    private void dispatch(String topic, byte[] payload) {
        String[] levels = topic.split("/");
        boolean location = "loc".equals(levels[2]);
        int eid = Integer.parseInt(levels[4]);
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
            answer.answer(new HubCommand(this, location, eid, payload));
        } catch (Exception e) {
            ILogR.E(TAG, "answer", ByteUtil.bytesToHex(payload), e);
        }
    }

    private void publish(String topic, byte[] message) {
        try {
            client.publish(topic, message, 1, false);
        } catch (Exception e) {
            ILogR.E(TAG, "publish", topic, e);
        }
    }

    private String rest(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(standIn.url() + "api/" + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> reply = http.send(request, HttpResponse.BodyHandlers.ofString());
        if (reply.statusCode() / 100 != 2) {
            throw new IllegalStateException(method + " " + path + ": " + reply.statusCode() + " " + reply.body());
        }
        return reply.body();
    }

    private static int key(byte type, byte section, byte extra) {
        return (type & 0xFF) << 16 | (section & 0xFF) << 8 | extra & 0xFF;
    }
}
