package rogo.iot.module.platform.localnwk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

/**
 * DNS-SD discovery on JmDNS. {@code discoverService(name)} browses the service type {@code _<name>._tcp.local.}
 * (e.g. "wiledirectcfg" or a location id); the peers announce themselves through the instance name
 * ("72_productId_mac", "01_id_id", ...), read by the callers, plus their address and port.
 * Each call restarts the browse for that type, so every service still present is reported again.
 */
public class IoTMDnsDiscoveryHandler {
    /** Setting (system property): the name of the network interface mDNS uses, e.g. lo. */
    public static final String LAN_INTERFACE_SETTING = "rogo.iot.lan.interface";

    private final String TAG = "IoTMDnsDiscoveryHandler";

    private final List<IoTMDnsDiscoveryCallback> callbacks = new ArrayList<>();
    private final Map<String, ServiceListener> listeners = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IoTMDnsDiscovery");
        t.setDaemon(true);
        return t;
    });
    private JmDNS jmDNS;

    public void addCallback(IoTMDnsDiscoveryCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        }
    }

    public void discoverService(String serviceName) {
        String type = "_" + serviceName + "._tcp.local.";
        executor.execute(() -> {
            try {
                if (jmDNS == null)
                    jmDNS = JmDNS.create(pickAddress());
                ServiceListener old = listeners.remove(type);
                if (old != null)
                    jmDNS.removeServiceListener(type, old);
                ServiceListener listener = new Listener();
                listeners.put(type, listener);
                jmDNS.addServiceListener(type, listener);
                ILogR.D(TAG, "discoverService", type);
            } catch (Exception e) {
                ILogR.E(TAG, "discoverService", type, e);
            }
        });
    }

    public void stopDiscovery() {
        executor.execute(() -> {
            if (jmDNS == null)
                return;
            for (Map.Entry<String, ServiceListener> entry : listeners.entrySet())
                jmDNS.removeServiceListener(entry.getKey(), entry.getValue());
            listeners.clear();
            try {
                jmDNS.close();
            } catch (Exception e) {
                ILogR.E(TAG, "stopDiscovery", e);
            }
            jmDNS = null;
            ILogR.D(TAG, "stopDiscovery");
        });
    }

    private class Listener implements ServiceListener {
        @Override
        public void serviceAdded(ServiceEvent event) {
            // ask for the address and port; they come back through serviceResolved
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            IoTMDnsServiceInfo info = toServiceInfo(event);
            for (IoTMDnsDiscoveryCallback callback : callbacks())
                callback.onServiceLost(info);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            IoTMDnsServiceInfo info = toServiceInfo(event);
            if (info.getInet4Address() == null)
                return;
            for (IoTMDnsDiscoveryCallback callback : callbacks())
                callback.onServiceFound(info);
        }
    }

    private List<IoTMDnsDiscoveryCallback> callbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    private static IoTMDnsServiceInfo toServiceInfo(ServiceEvent event) {
        String address = null;
        int port = 0;
        ServiceInfo serviceInfo = event.getInfo();
        if (serviceInfo != null) {
            port = serviceInfo.getPort();
            Inet4Address[] addresses = serviceInfo.getInet4Addresses();
            if (addresses.length > 0)
                address = addresses[0].getHostAddress();
        }
        return new IoTMDnsServiceInfo(event.getName(), address, port);
    }

    /**
     * The IPv4 address of the interface named by the setting LAN_INTERFACE_SETTING (mDNS stays on
     * it, multicast or not), else of the first active multicast interface other than loopback; null
     * when there is none.
     */
    public static InetAddress pickAddress() throws Exception {
        String name = System.getProperty(LAN_INTERFACE_SETTING);
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (name != null ? !name.equals(nif.getName()) : !nif.isUp() || nif.isLoopback() || !nif.supportsMulticast())
                continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address)
                    return address;
            }
        }
        return null;
    }
}
