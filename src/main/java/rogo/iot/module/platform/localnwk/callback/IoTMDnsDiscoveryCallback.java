/*
 * Notified of mDNS peers: found once resolved with an IPv4 address, lost on removal.
 */
package rogo.iot.module.platform.localnwk.callback;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;

public interface IoTMDnsDiscoveryCallback {
    void onServiceFound(IoTMDnsServiceInfo serviceInfo);

    void onServiceLost(IoTMDnsServiceInfo serviceInfo);
}
