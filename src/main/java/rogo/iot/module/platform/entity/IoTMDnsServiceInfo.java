package rogo.iot.module.platform.entity;

/**
 * An mDNS service found or lost on the local network.
 * serviceName is the instance name ("TT_id_id..."), inet4Address the IPv4 address, which may carry
 * a leading '/' as InetAddress.toString() gives it, and port the service port.
 */
public class IoTMDnsServiceInfo {
    private String serviceName;
    private String inet4Address;
    private int port;

    public IoTMDnsServiceInfo(String serviceName, String inet4Address, int port) {
        this.serviceName = serviceName;
        this.inet4Address = inet4Address;
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getInet4Address() {
        return inet4Address;
    }

    public int getPort() {
        return port;
    }
}
