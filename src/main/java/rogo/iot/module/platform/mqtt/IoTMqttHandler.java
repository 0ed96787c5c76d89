/*
 * Keeps one Paho async client for the current connect parameters and moves every Paho callback
 * onto one scheduled executor thread. There, state changes happen under the object lock and
 * statuses are reported after it. connect builds the client, tryConnect starts an attempt, and
 * onConnected replays the saved subscriptions and drains the offline queue; failures and lost
 * links go through scheduleReconnect. Connection and message events carry their client, and
 * handlers drop events from a client that has been replaced.
 */
package rogo.iot.module.platform.mqtt;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.ILogR;

/**
 * MQTT client on Paho. After {@link #connect} it keeps the connection up by itself (retries with a growing
 * delay, up to 30 s) and reports {@link IoTMqttStatus#Connected} after every (re)connect and
 * {@link IoTMqttStatus#ConnectionLost} when the link goes down or a connect attempt fails.
 * Status changes and messages are delivered one by one on the handler's own thread, in order.
 */
public class IoTMqttHandler {
    private final String TAG = "IoTMqttHandler";
    private static final int QOS = 1;
    private static final long MIN_RECONNECT_DELAY = 1000;
    private static final long MAX_RECONNECT_DELAY = 30000;

    /**
     * One thread runs all callbacks, retries and reports, which fixes their order.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IoTMqttHandler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Topic filter to callback, replayed in insertion order on every connect; subscribing the same
     * filter again replaces its callback.
     */
    private final Map<String, IoTMqttSubcribeCallback> subscriptions = new LinkedHashMap<>();
    /**
     * Messages published with withQueue while offline, sent oldest first on connect.
     */
    private final Queue<Map.Entry<String, byte[]>> pendingMsgs = new ArrayDeque<>();
    private IoTMqttConnectionCallback connectionCallback;
    /**
     * Lets report drop a repeated ConnectionLost; detachClient clears it so a new client's first
     * status always gets through.
     */
    private IoTMqttStatus lastStatus;

    private MqttAsyncClient client;
    private MqttConnectOptions options;
    /**
     * The five connect arguments after the URL rewrite, compared to skip a duplicate connect.
     */
    private List<String> connectParams;
    /**
     * True from the start of an attempt until the executor handles its result; it prevents
     * overlapping attempts.
     */
    private boolean connecting;
    /**
     * Retry wait: 1, 2, 4, 8, 16, then 30 s for consecutive failures; reset to 1 s on success or a
     * lost link.
     */
    private long reconnectDelay = MIN_RECONNECT_DELAY;
    private ScheduledFuture<?> reconnectFuture;

    public synchronized void registerConnectionCallback(IoTMqttConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    /**
     * @param serverUri e.g. {@code ssl://host:8883}
     * @param cert      PEM text of the certificate(s) to trust for the server; null or empty = default trust
     */
    public void connect(String clientId, String serverUri, String userName, String password, String cert) {
        // With the setting rogo.iot.cloud.url the broker is on that URL's host: keep scheme and port.
        String cloudUrl = System.getProperty(IoTHttpRequestBase.CLOUD_URL_SETTING);
        if (cloudUrl != null)
            serverUri = serverUri.substring(0, serverUri.indexOf("://") + 3) + URI.create(cloudUrl).getHost()
                    + serverUri.substring(serverUri.lastIndexOf(':'));
        List<String> params = Arrays.asList(clientId, serverUri, userName, password, cert);
        MqttAsyncClient old;
        synchronized (this) {
            // Identical parameters leave a live or connecting client alone; otherwise the client
            // is replaced, even with the same parameters when it is down and idle.
            if (client != null && params.equals(connectParams) && (connecting || client.isConnected())) {
                ILogR.D(TAG, "connect: already connected or connecting", serverUri);
                return;
            }
            // Detach under the lock and shut down outside it, so Paho's slow disconnect does not
            // block other callers.
            old = detachClient();
        }
        shutdown(old);
        ILogR.D(TAG, "connect", serverUri, clientId);
        try {
            MqttConnectOptions opts = new MqttConnectOptions();
            // With a clean session the broker forgets subscriptions between connects, so
            // onConnected subscribes each time.
            opts.setCleanSession(true);
            opts.setMaxInflight(1000);
            if (userName != null)
                opts.setUserName(userName);
            if (password != null)
                opts.setPassword(password.toCharArray());
            if (cert != null && !cert.trim().isEmpty())
                opts.setSocketFactory(trusting(cert));
            MqttAsyncClient c = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            // Binds the callback to this client so its late events are ignored once it is
            // replaced.
            c.setCallback(new ClientCallback(c));
            synchronized (this) {
                // Detached again: another connect may have installed a client while options were
                // built unlocked.
                old = detachClient();
                client = c;
                options = opts;
                connectParams = params;
                tryConnect(c);
            }
            shutdown(old);
        } catch (Exception e) {
            ILogR.E(TAG, "connect", serverUri, e);
            // Setup errors such as bad PEM text or a bad URI keep no client and schedule no retry;
            // they show only as ConnectionLost.
            executor.execute(() -> report(IoTMqttStatus.ConnectionLost));
        }
    }

    /** Subscribes now if connected, and again after every reconnect. Messages whose topic matches go to cb. */
    public synchronized void subcribeTopic(String topic, IoTMqttSubcribeCallback cb) {
        // Stored first, so a topic given while offline is subscribed by the next onConnected.
        subscriptions.put(topic, cb);
        if (client != null && client.isConnected())
            subscribe(client, topic, cb);
    }

    /**
     * @param withQueue keep the message while offline and send it once connected
     * @return true when the message was handed to the client (or queued)
     */
    public synchronized boolean publishMsg(String topic, byte[] payload, boolean withQueue) {
        if (client != null && client.isConnected()) {
            try {
                client.publish(topic, payload, QOS, false);
                return true;
            } catch (Exception e) {
                ILogR.E(TAG, "publishMsg", topic, e);
            }
        }
        if (withQueue) {
            // Unbounded; the payload array is kept as given, not copied.
            pendingMsgs.add(new AbstractMap.SimpleEntry<>(topic, payload));
            return true;
        }
        return false;
    }

    public synchronized boolean isReady() {
        return client != null && client.isConnected();
    }

    /** Reconnects at once if the connection is down. */
    public synchronized void checkKeepConnection() {
        // Skipped while an attempt runs; otherwise tryConnect cancels any scheduled retry and the
        // backoff restarts at 1 s.
        if (client != null && !client.isConnected() && !connecting) {
            ILogR.D(TAG, "checkKeepConnection: reconnect");
            reconnectDelay = MIN_RECONNECT_DELAY;
            tryConnect(client);
        }
    }

    /** Disconnects and forgets the subscriptions; messages queued while offline are kept. */
    public void disconnect() {
        MqttAsyncClient old;
        synchronized (this) {
            ILogR.D(TAG, "disconnect");
            old = detachClient();
            // Topics must be subscribed again after the next connect.
            subscriptions.clear();
        }
        shutdown(old);
    }

    /** Disconnects and drops everything: subscriptions and queued messages. */
    public void close() {
        MqttAsyncClient old;
        synchronized (this) {
            ILogR.D(TAG, "close");
            old = detachClient();
            subscriptions.clear();
            pendingMsgs.clear();
        }
        shutdown(old);
    }

    // ---- internals; the lock guards all fields, Paho's threads only post work to the executor ----

    private void tryConnect(MqttAsyncClient c) {
        // Only the current, idle, disconnected client starts an attempt, so a stale scheduled
        // retry does nothing.
        if (c != client || connecting || c.isConnected())
            return;
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
        connecting = true;
        try {
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // Paho calls these on its own threads; moving the work to the executor keeps
                    // state changes and reports in one order.
                    executor.execute(() -> onConnected(c));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    executor.execute(() -> onConnectFailed(c, e));
                }
            });
        } catch (Exception e) {
            // A synchronous throw takes the same path as an async failure, so a retry is still
            // scheduled.
            executor.execute(() -> onConnectFailed(c, e));
        }
    }

    private void onConnected(MqttAsyncClient c) {
        synchronized (this) {
            // Events from a replaced client are dropped, here and in the handlers below.
            if (c != client)
                return;
            connecting = false;
            reconnectDelay = MIN_RECONNECT_DELAY;
            ILogR.D(TAG, "connected", c.getServerURI());
            for (Map.Entry<String, IoTMqttSubcribeCallback> entry : subscriptions.entrySet())
                subscribe(c, entry.getKey(), entry.getValue());
            while (!pendingMsgs.isEmpty()) {
                // peek before poll: a message leaves the queue only once publish accepts it, so
                // after a failure it and those behind it wait in order for the next connect.
                Map.Entry<String, byte[]> msg = pendingMsgs.peek();
                try {
                    c.publish(msg.getKey(), msg.getValue(), QOS, false);
                    pendingMsgs.poll();
                } catch (Exception e) {
                    ILogR.E(TAG, "publish queued", msg.getKey(), e);
                    break;
                }
            }
        }
        // Reported outside the lock so the callback may call back into the handler.
        report(IoTMqttStatus.Connected);
    }

    private void onConnectFailed(MqttAsyncClient c, Throwable e) {
        synchronized (this) {
            if (c != client)
                return;
            connecting = false;
            ILogR.E(TAG, "connect failed", c.getServerURI(), e);
            scheduleReconnect(c);
        }
        report(IoTMqttStatus.ConnectionLost);
    }

    private void onConnectionLost(MqttAsyncClient c, Throwable cause) {
        synchronized (this) {
            if (c != client)
                return;
            ILogR.E(TAG, "connection lost", cause);
            reconnectDelay = MIN_RECONNECT_DELAY;
            scheduleReconnect(c);
        }
        report(IoTMqttStatus.ConnectionLost);
    }

    private void scheduleReconnect(MqttAsyncClient c) {
        if (reconnectFuture != null)
            reconnectFuture.cancel(false);
        reconnectFuture = executor.schedule(() -> {
            synchronized (this) {
                tryConnect(c);
            }
        }, reconnectDelay, TimeUnit.MILLISECONDS);
        // Example: 16000 doubles to 32000, which is clamped to 30000.
        reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
    }

    private void subscribe(MqttAsyncClient c, String topic, IoTMqttSubcribeCallback cb) {
        try {
            c.subscribe(topic, QOS, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    int[] qos = token.getGrantedQos();
                    // A granted QoS of 0x80 is MQTT's refusal code, so a refused subscription is
                    // caught even on success.
                    if (qos != null && qos.length > 0 && qos[0] == 0x80)
                        executor.execute(() -> cb.onSubcribeError(topic, "subscription refused"));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    // Errors are passed through the executor so the callback runs on the handler's
                    // thread.
                    executor.execute(() -> cb.onSubcribeError(topic, String.valueOf(e)));
                }
            });
        } catch (Exception e) {
            ILogR.E(TAG, "subcribeTopic", topic, e);
            executor.execute(() -> cb.onSubcribeError(topic, String.valueOf(e)));
        }
    }

    private void dispatch(MqttAsyncClient c, String topic, byte[] payload) {
        List<IoTMqttSubcribeCallback> targets = new ArrayList<>();
        synchronized (this) {
            if (c != client)
                return;
            // Every matching filter adds its callback, so wildcard and exact filters both fire,
            // but a callback under several matching filters is called once.
            for (Map.Entry<String, IoTMqttSubcribeCallback> entry : subscriptions.entrySet()) {
                if (MqttTopic.isMatched(entry.getKey(), topic) && !targets.contains(entry.getValue()))
                    targets.add(entry.getValue());
            }
        }
        // Run outside the lock so callbacks may publish or subscribe; one that throws does not
        // stop the rest.
        for (IoTMqttSubcribeCallback cb : targets) {
            try {
                cb.onMqttMsg(topic, payload);
            } catch (Exception e) {
                ILogR.E(TAG, "onMqttMsg", topic, e);
            }
        }
    }

    /** Runs on the executor: tells the connection callback, skipping repeats of a non-Connected status. */
    private void report(IoTMqttStatus status) {
        IoTMqttConnectionCallback cb;
        synchronized (this) {
            // Example: three failures in a row report ConnectionLost once; after a Connected, the
            // next failure reports it again.
            if (status != IoTMqttStatus.Connected && status == lastStatus)
                return;
            lastStatus = status;
            cb = connectionCallback;
        }
        ILogR.D(TAG, "status", status);
        if (cb != null) {
            try {
                cb.onMqttStateChange(status);
            } catch (Exception e) {
                ILogR.E(TAG, "onMqttStateChange", e);
            }
        }
    }

    /**
     * Call under the lock; it resets every per-connection field and cancels any pending retry,
     * leaving the caller to shut the old client down outside the lock.
     */
    private MqttAsyncClient detachClient() {
        MqttAsyncClient old = client;
        client = null;
        options = null;
        connectParams = null;
        connecting = false;
        lastStatus = null;
        reconnectDelay = MIN_RECONNECT_DELAY;
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
        return old;
    }

    private void shutdown(MqttAsyncClient c) {
        if (c == null)
            return;
        try {
            // Waits 100 ms to quiesce and up to 1 s to disconnect; errors are logged and close
            // still runs.
            if (c.isConnected())
                c.disconnectForcibly(100, 1000);
        } catch (Exception e) {
            ILogR.E(TAG, "disconnect", e);
        }
        try {
            c.close(true);
        } catch (Exception e) {
            ILogR.E(TAG, "close", e);
        }
    }

    /**
     * Trusts only the certificates in the PEM text, each stored under its own alias; the default
     * trust store is not used.
     */
    private static SSLSocketFactory trusting(String pem) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        int i = 0;
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (Certificate certificate : factory.generateCertificates(
                new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)))) {
            trustStore.setCertificateEntry("cert" + i++, certificate);
        }
        // PEM text without a certificate fails here, which connect reports as ConnectionLost.
        if (i == 0)
            throw new CertificateException("no certificate in the PEM text");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private class ClientCallback implements MqttCallback {
        private final MqttAsyncClient c;

        ClientCallback(MqttAsyncClient c) {
            this.c = c;
        }

        @Override
        public void connectionLost(Throwable cause) {
            executor.execute(() -> onConnectionLost(c, cause));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is taken on Paho's thread before the handoff to the executor.
            byte[] payload = message.getPayload();
            executor.execute(() -> dispatch(c, topic, payload));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
