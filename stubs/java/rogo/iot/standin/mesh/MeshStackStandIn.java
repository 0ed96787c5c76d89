/*
 * Each callback runs on one daemon scheduler thread through later(), which logs any
 * RuntimeException and, once close() has shut the thread down, logs and drops new tasks. A message
 * with a delay above zero is also sent from that thread, while one with no delay is sent on the
 * caller's thread. Configuration messages look up the device key by unicast address, so provision
 * or updateNodeKey must store it first. getProvisionElements returns what the last composition
 * status stored, and connect retries every 500 ms until its retry count reaches zero.
 */
package rogo.iot.standin.mesh;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.scan.ScanRecordFilter;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.sigmesh.MeshNwkApiCallback;
import rogo.iot.module.sigmesh.MeshNwkApiHandler;
import rogo.iot.module.sigmesh.MeshNwkStatusCallback;
import rogo.iot.module.sigmesh.MeshNwkVendorCallback;
import rogo.iot.module.sigmesh.MeshProvisionCallback;
import rogo.iot.module.sigmesh.MeshProvisionElement;
import rogo.iot.module.utils.ByteUtil;

/**
 * Stand-in for the Bluetooth mesh stack behind rogo.iot.module.sigmesh (SigMeshFactory): it loads
 * the network keys it is given, connects through its proxy link ({@link MeshProxyStandIn}) to a
 * {@link SimMeshNode} in range of the BLE radio stand-in, identifies and provisions it (the device
 * key, which a real stack agrees with the node by ECDH, is drawn here and handed to both), then
 * sends it configuration messages with the node's device key and vendor messages with an app key
 * of the network. The node takes a message only with the keys it holds and answers from what it
 * stores; the answers come back as the status callbacks a little later, on the stack's own thread.
 * Connection states: 31 connected to an unprovisioned node, 30 connected to a node of the network,
 * 4 no such node in range after the retries.
 */
public final class MeshStackStandIn implements MeshNwkApiHandler {
    private static final String TAG = "MeshStackStandIn";
    private static final int STATE_DISCONNECTED = 4;
    private static final int STATE_PROXY_READY = 30;
    private static final int STATE_PROVISIONING_READY = 31;
    /** Time a message takes to the node and back. */
    private static final long AIR_MS = 20;
    private static final long CONNECT_RETRY_MS = 500;

    private final MeshNwkStatusCallback statusCallback;
    private final MeshProxyStandIn proxy;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, byte[]> devKeys = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private volatile MeshNwkApiCallback apiCallback;
    private volatile MeshNwkVendorCallback vendorCallback;
    private volatile MeshProvisionCallback provisionCallback;
    private volatile MeshKeyInfo keys;
    private volatile byte[] netKey;
    /** Device UUID of the node identified on the current connection. */
    private volatile UUID invited;
    private volatile MeshProvisionElement[] elements = new MeshProvisionElement[0];

    public MeshStackStandIn(MeshNwkStatusCallback statusCallback, MeshProxyStandIn proxy) {
        this.statusCallback = statusCallback;
        this.proxy = proxy;
    }

    @Override
    public void setMeshNwkApiCallback(MeshNwkApiCallback meshNwkApiCallback) {
        apiCallback = meshNwkApiCallback;
    }

    @Override
    public void setMeshNwkVendorCallback(MeshNwkVendorCallback meshNwkVendorCallback) {
        vendorCallback = meshNwkVendorCallback;
    }

    @Override
    public void setMeshProvisionCallback(MeshProvisionCallback meshProvisionCallback) {
        provisionCallback = meshProvisionCallback;
    }

    @Override
    public void loadNetwork(MeshKeyInfo meshKeyInfo) {
        byte[] key = meshKeyInfo != null && meshKeyInfo.getNetworkKeys() != null && meshKeyInfo.getNetworkKeys().length > 0
                ? key(meshKeyInfo.getNetworkKeys()[0]) : null;
        keys = meshKeyInfo;
        netKey = key;
        later(0, () -> statusCallback.onNetworkReady(key != null));
    }

    @Override
    public void connect(IoTBleDevice bleDevice, int retryCount) {
        invited = null;
        connect(bleDevice.getMac(), retryCount, true);
    }

    @Override
    public void reconnect(int retryCount) {
        connect(proxy.mac(), retryCount, false);
    }

    /** For provisioning the node must be unprovisioned (provisioning service); otherwise in the network (proxy service). */
    private void connect(String mac, int retries, boolean forProvisioning) {
        SimMeshNode node = mac != null ? proxy.connect(mac) : null;
        if (node != null && (forProvisioning ? !node.provisioned() : node.inNetwork(netKey))) {
            later(AIR_MS, () -> statusCallback.onMeshConnectionStateChange(forProvisioning ? STATE_PROVISIONING_READY : STATE_PROXY_READY));
        } else if (retries > 0) {
            proxy.disconnect();
            later(CONNECT_RETRY_MS, () -> connect(mac, retries - 1, forProvisioning));
        } else {
            proxy.disconnect();
            later(AIR_MS, () -> statusCallback.onMeshConnectionStateChange(STATE_DISCONNECTED));
        }
    }

    @Override
    public void disconnect() {
        proxy.disconnect();
    }

    @Override
    public void close() {
        proxy.disconnect();
        air.shutdownNow();
    }

    @Override
    public String getMacProxy() {
        return proxy.mac();
    }

    @Override
    public UUID identifyNode(byte[] advertisementData) {
        ScanRecordFilter record = ScanRecordFilter.parseFromBytes(advertisementData);
        byte[] data = record != null ? record.getServiceData(SimMeshNode.PROVISIONING_SERVICE) : null;
        UUID uuid = data != null && data.length >= 16 ? bytesToUuid(data) : null;
        SimMeshNode node = proxy.node();
        invited = uuid != null && node != null && node.invite(uuid) ? uuid : null;
        later(AIR_MS, invited != null ? () -> provisionCallback.onProvisioningStateCapabilities() : () -> provisionCallback.onProvisioningFailure());
        return uuid;
    }

    @Override
    public void provision(int unicastAddr, int attentionTimer) {
        SimMeshNode node = proxy.node();
        UUID uuid = invited;
        byte[] devKey = ByteUtil.randomBytes(16);
        if (uuid != null && node != null && netKey != null && node.provision(unicastAddr, netKey, devKey)) {
            invited = null;
            devKeys.put(unicastAddr, devKey);
            later(AIR_MS, () -> provisionCallback.onProvisioningCompleted(uuid.toString(), unicastAddr, node.version, devKey.clone()));
        } else {
            later(AIR_MS, () -> provisionCallback.onProvisioningFailure());
        }
    }

    @Override
    public void getComposition(int nwkAddr) {
        config(nwkAddr, 0, node -> {
            int[][] models = node.composition();
            MeshProvisionElement[] read = new MeshProvisionElement[models.length];
            for (int i = 0; i < models.length; i++) {
                read[i] = new MeshProvisionElement(nwkAddr + i, models[i]);
            }
            return () -> {
                elements = read;
                apiCallback.onCompositionStatus(nwkAddr, SimMeshNode.COMPANY_ID, node.productId, node.version, false, false, true, true);
            };
        });
    }

    @Override
    public MeshProvisionElement[] getProvisionElements() {
        return elements;
    }

    @Override
    public int getSeqNumber() {
        return seq.get();
    }

    @Override
    public void getNodeTtl(int nwkAddr) {
        config(nwkAddr, 0, node -> {
            int ttl = node.defaultTtl();
            return () -> apiCallback.onDefaultTtlCfgStatus(nwkAddr, ttl);
        });
    }

    @Override
    public void setNodeTtl(int nwkAddr, int ttl) {
        config(nwkAddr, 0, node -> {
            int stored = node.setDefaultTtl(ttl);
            return stored < 0 ? null : () -> apiCallback.onDefaultTtlCfgStatus(nwkAddr, stored);
        });
    }

    @Override
    public void setNodeTransmit(int nwkAddr, int transmitCount, int intervalSteps) {
        config(nwkAddr, 0, node -> {
            int[] stored = node.setNetworkTransmit(transmitCount, intervalSteps);
            return () -> apiCallback.onNwkTransmitCfgStatus(nwkAddr, stored[0], stored[1]);
        });
    }

    @Override
    public void bindAppKeyToNode(int nwkAddr, int appKeyIndex) {
        byte[] appKey = appKey(appKeyIndex);
        if (appKey == null) {
            // no such key in the network: nothing is sent
            later(0, () -> apiCallback.onAppKeyToNodeCfgStatus(nwkAddr, 0, appKeyIndex, false));
            return;
        }
        config(nwkAddr, 0, node -> {
            boolean success = node.addAppKey(appKeyIndex, appKey);
            return () -> apiCallback.onAppKeyToNodeCfgStatus(nwkAddr, 0, appKeyIndex, success);
        });
    }

    @Override
    public void bindAppKeyToModel(int nwkAddr, int element, int modelId, int appKeyIndex) {
        config(nwkAddr, 0, node -> {
            boolean success = node.bindAppKey(element, modelId, appKeyIndex);
            return () -> apiCallback.onAppKeyToModelCfgStatus(nwkAddr, element, modelId, appKeyIndex, success);
        });
    }

    @Override
    public void setSubcribe(int nwkAddr, int element, int modelId, int subcriptionAddress, long delay) {
        subscription(nwkAddr, element, modelId, subcriptionAddress, delay, true);
    }

    @Override
    public void setUnsubcribe(int nwkAddr, int element, int modelId, int subcriptionAddress, long delay) {
        subscription(nwkAddr, element, modelId, subcriptionAddress, delay, false);
    }

    private void subscription(int nwkAddr, int element, int modelId, int address, long delay, boolean add) {
        config(nwkAddr, delay, node -> {
            int status = node.subscribe(element, modelId, address, add);
            return () -> apiCallback.onSubcribeCfgStatus(nwkAddr, element, modelId, address, status == 0, status);
        });
    }

    @Override
    public void sendVendorMessage(int nwkAddr, int appKeyIndex, boolean acknowledged, int modelId, int companyId,
                                  int opcode, byte[] payload, long delay) {
        byte[] appKey = appKey(appKeyIndex);
        byte[] sent = payload != null ? payload.clone() : null;
        send(delay, () -> {
            SimMeshNode node = proxy.node();
            seq.incrementAndGet();
            byte[] answer = node != null && appKey != null
                    ? node.vendorMessage(netKey, nwkAddr, appKeyIndex, appKey, modelId, companyId, opcode, sent) : null;
            if (answer != null) {
                later(AIR_MS, () -> vendorCallback.onVendorMsg(nwkAddr, answer));
            }
        });
    }

    @Override
    public void updateNodeKey(int nwkAddr, byte[] devKey) {
        devKeys.put(nwkAddr, devKey.clone());
    }

    @Override
    public void resetNode(int nwkAddr) {
        config(nwkAddr, 0, node -> {
            node.reset();
            devKeys.remove(nwkAddr);
            return () -> apiCallback.onReseted(nwkAddr);
        });
    }

    /**
     * A configuration message to the node's primary element with the device key the stack holds for
     * that address: the node takes it (applied at once) and its status comes back, or nothing.
     */
    private void config(int nwkAddr, long delay, Function<SimMeshNode, Runnable> message) {
        send(delay, () -> {
            SimMeshNode node = proxy.node();
            seq.incrementAndGet();
            if (node != null && node.takesConfig(netKey, devKeys.get(nwkAddr), nwkAddr)) {
                Runnable status = message.apply(node);
                if (status != null) {
                    later(AIR_MS, status);
                }
            }
        });
    }

    private void send(long delay, Runnable transmit) {
        if (delay > 0) {
            later(delay, transmit);
        } else {
            transmit.run();
        }
    }

    private void later(long delayMs, Runnable task) {
        try {
            air.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    ILogR.E(TAG, "callback", e);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            ILogR.D(TAG, "closed");
        }
    }

    private byte[] appKey(int index) {
        MeshKeyInfo info = keys;
        return info != null && info.getAppKeys() != null && index >= 0 && index < info.getAppKeys().length
                ? key(info.getAppKeys()[index]) : null;
    }

    /** A 128-bit key written as a UUID string; null if it is not one. */
    private static byte[] key(String uuid) {
        try {
            return ByteUtil.asBytes(UUID.fromString(uuid));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    private static UUID bytesToUuid(byte[] bytes) {
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = msb << 8 | bytes[i] & 0xFF;
            lsb = lsb << 8 | bytes[i + 8] & 0xFF;
        }
        return new UUID(msb, lsb);
    }
}
