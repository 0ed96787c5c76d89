/*
 * Runs the app-side service. It joins cloud sync, mDNS discovery on the local network, a TCP
 * server and client for direct LAN messages, and an optional on-device service whose callbacks are
 * forwarded to a RogoAppServiceCallback. run() must be called first: it derives a persisted app
 * id, creates the handlers and then calls the subclass hook onStartService(). Discovered service
 * names fill three shared maps (id to ip, eid to ip, ip to port), which inbound TCP messages also
 * update and which the sendMsg* methods read to pick a LAN destination. Cloud event notifications
 * are mirrored into the device-side service before being passed to the app callback.
 */
package rogo.iot.module.rogocoreimpl.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTTcpClientHandler;
import rogo.iot.module.platform.localnwk.IoTTcpServerHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.service.IoTServiceApp;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.AppConfig;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;
import rogo.iot.module.rogocoreimpl.app.utils.ElmStateUtil;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.CloudSyncApi;
import rogo.iot.module.rogocoreimpl.device.RogoServiceDeviceApp;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.WileDirectDeviceBleHandler;
import rogo.iot.module.rogocoreimpl.impl.implcli.RogoAppCliHandler;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

public abstract class RogoAppServiceBase implements CloudSyncApi.CloudCoreListener, IoTServiceApp, RogoAppCliHandler.RogoCliCallback {

    private final String TAG = "RogoAppServiceBase";
    /**
     * Transaction counter, advanced only through the synchronized getTid().
     */
    private int tid = 0;
    private IoTMDnsDiscoveryHandler mDnsDiscoveryHandler;
    private IoTTcpServerHandler tcpServerHandler;
    private IoTTcpClientHandler tcpClientHandler;

    private final JsonUtils jsonUtils = new JsonUtils();
    /**
     * Maps a device or sender id string to a bare IP (slash removed). It is filled from mDNS names
     * with prefixes 01, 02 and 04 and from the sender id of inbound TCP messages. Entries from 01
     * names are removed when that service is lost.
     */
    private HashMap<String, String> idToIp = new HashMap<>();
    /**
     * Maps a 16-bit eid to an IP. It is written from 02 mDNS names and cleared per eid when a 02
     * service is lost.
     */
    private HashMap<Integer, String> eidToIp = new HashMap<>();
    /**
     * Port to use for each IP. It is written by mDNS discovery and by the non-zero reply-port
     * field of inbound TCP messages, and read by sendMsgToLocalNwkInternal.
     */
    private HashMap<String, Integer> ipToPort = new HashMap<>();
    /**
     * Devices waiting for configuration over the LAN, keyed by MAC. Only names with prefix 04 or
     * 72 whose product model RogoApp knows are added here.
     */
    private HashMap<String, IoTDirectDeviceInfo> smartConfigDevices = new HashMap<>();


    private RogoAppCliHandler rogoAppCliHandler;
    private WileDirectDeviceBleHandler wileDirectDeviceBleHandler;
    private long timeServiceStart;
    private RogoServiceDeviceApp serviceDeviceApp;
    protected RogoAppServiceCallback rogoAppServiceCallback;

    private DiscoverySmartDeviceCallback discoverySmartDeviceCallback;


    private CloudSyncApi cloudSyncApi;
    private IoTServiceDevice ioTServiceDevice;
    /**
     * Four bytes from ByteUtil.intToBytes of the persisted seconds value. appIdHex is the same
     * bytes as eight hex characters.
     */
    private byte[] appId;

    private String appIdHex;

    protected JsonUtils getJson() {
        return jsonUtils;
    }


    public void run() {

        IoTPlatform.printLogTracking();

        // A stored value of 0 means no id has been generated yet. The first run stores the current
        // time in whole seconds, so the id stays the same across restarts. For example, 5,000,123
        // ms becomes 5000.
        int appIdInt = AppPref.instance().getInt("appid_by_time", 0);
        if (appIdInt == 0) {
            long timeMilli = new Date().getTime();
            appIdInt = (int) (timeMilli / 1000);
            AppPref.instance().setInt("appid_by_time", appIdInt);
        }
        appId = ByteUtil.intToBytes(appIdInt);
        appIdHex = "";
        // Each byte is formatted as exactly two lowercase hex digits, negative bytes included, so
        // byte 0x0A gives "0a" and four bytes give 8 characters.
        for (byte b : appId)
            appIdHex = appIdHex + String.format("%02x", b);
        // Start time in epoch milliseconds, exposed through getTimeServiceStart().
        timeServiceStart = new Date().getTime();
        mDnsDiscoveryHandler = IoTPlatform.facMDnsDiscoveryHandler();
        // The callback parses each service name by splitting it on "_". The first token selects
        // the layout of the remaining tokens.
        mDnsDiscoveryHandler.addCallback(new IoTMDnsDiscoveryCallback() {
            @Override
            public void onServiceFound(IoTMDnsServiceInfo serviceInfo) {
                ILogR.D(TAG, "onServiceDnsFound", getJson().toJson(serviceInfo));
                String serviceName = serviceInfo.getServiceName();
                int localPort = serviceInfo.getPort();
                String inet4Addr = serviceInfo.getInet4Address();
                try {
                    // Services announced with port 0 or below are logged but not parsed. Any slash
                    // in the reported address is stripped before the address is stored as a map
                    // key.
                    if (localPort > 0) {
                        String[] infos = serviceName.split("_");
                        String ip = inet4Addr.replace("/", "");
                        // For layout 01, every token longer than 2 characters is an id mapped to
                        // this IP. The length test also skips the leading "01", so "01_abc_def"
                        // maps abc and def.
                        if (infos[0].equals("01")) {
                            for (String id : infos) {
                                if (id.length() > 2)
                                    idToIp.put(id, ip);
                            }
                            ipToPort.put(ip, localPort);
                        } else if (infos[0].equals("02")) {
                            // For layout 02, every token after the first is a hex eid. Its first
                            // two bytes are combined by ByteUtil.getUShort. A token that is not
                            // valid hex gives null and is skipped.
                            for (int i = 1; i < infos.length; i++) {
                                byte[] eidByte = ByteUtil.hexToBytes(infos[i]);
                                if (eidByte != null) {
                                    int eid = ByteUtil.getUShort(eidByte[0], eidByte[1]);
                                    // If RogoApp knows no uuid for the eid, only the eid-to-IP
                                    // entry is recorded.
                                    String deviceId = RogoApp.getUuid(eid);
                                    if (deviceId != null)
                                        idToIp.put(deviceId, ip);
                                    eidToIp.put(eid, ip);
                                    ILogR.D(TAG, Arrays.toString(eidByte), eid);
                                }
                            }
                            ipToPort.put(ip, localPort);
                        } else if (infos[0].equals("04")) {
                            // For layout 04, token 1 is an eid, token 2 a product id and token 3 a
                            // MAC. Nothing is stored unless the eid resolves to a known uuid. A
                            // known product model then replaces any entry for that MAC and reports
                            // it to the discovery listener. Missing tokens throw and are caught
                            // below.
                            int eid = ByteUtil.getUShort(ByteUtil.hexToBytes(infos[1]));
                            String deviceId = RogoApp.getUuid(eid);
                            if (deviceId != null) {
                                idToIp.put(deviceId, ip);
                                ipToPort.put(ip, localPort);

                                String productId = infos[2];
                                String macAddress = infos[3];
                                IoTProductModel productModel = RogoApp.getProductModel(productId);
                                if (productModel != null) {
                                    IoTDirectDeviceInfo smartConfigDevice = new IoTDirectDeviceInfo(macAddress, productId, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
                                    smartConfigDevice.setIp(ip);
                                    smartConfigDevice.setPort(localPort);
                                    smartConfigDevices.put(macAddress, smartConfigDevice);
                                    if (discoverySmartDeviceCallback != null)
                                        discoverySmartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(macAddress));
                                }
                            }

                        } else if (infos[0].equals("72"))
                        {
                            // Layout 72 needs at least three tokens: product id and MAC. A new
                            // entry is created and reported when the MAC is unseen or its product
                            // id changed.
                            if (infos.length > 2) {
                                String productId = infos[1];
                                String macAddress = infos[2];
                                ILogR.D(TAG, "found new device waiting config over local network", productId, macAddress);
                                IoTDirectDeviceInfo directDeviceInfo = smartConfigDevices.get(macAddress);
                                if (directDeviceInfo == null || (!directDeviceInfo.getProductId().equals(productId))) {

                                    IoTProductModel productModel = RogoApp.getProductModel(productId);
                                    if (productModel != null) {
                                        directDeviceInfo = new IoTDirectDeviceInfo(macAddress, productId, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
                                        directDeviceInfo.setIp(ip);
                                        directDeviceInfo.setPort(localPort);
                                        smartConfigDevices.put(macAddress, directDeviceInfo);
                                        if (discoverySmartDeviceCallback != null)
                                            discoverySmartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(macAddress));

                                    } else {
                                        ILogR.D(TAG, "not found this model on smartconfig");
                                    }
                                } else if (directDeviceInfo != null) {

                                    // Same MAC and product as before: only the address and port
                                    // are refreshed, and no new discovery event is sent.
                                    directDeviceInfo.setIp(ip);
                                    directDeviceInfo.setPort(localPort);
                                }

                            }
                        }
                        ILogR.D(TAG, idToIp.toString(), ipToPort.toString(), eidToIp.toString());
                    }
                } catch (Exception e) {

                    // Short names, bad hex and similar failures are logged, and that service is
                    // skipped without affecting the maps already built.
                    ILogR.E(TAG, "error:discovery device", e.toString());
                }
            }

            @Override
            public void onServiceLost(IoTMDnsServiceInfo ioTMDnsServiceInfo) {
                ILogR.D(TAG, "onServiceLost", getJson().toJson(ioTMDnsServiceInfo));

                // Loss is decoded the same way as discovery, but only id and eid entries are
                // removed. Ports and configuration entries stay, and the port value is not checked
                // here.
                String[] devices = ioTMDnsServiceInfo.getServiceName().split("_");
                ILogR.D(TAG, "onNsdServiceLost", Arrays.toString(devices));
                if (devices[0].equals("01")) {
                    for (String id : devices) {
                        if (id.length() > 2)
                            idToIp.remove(id);
                    }

                } else if (devices[0].equals("02")) {
                    for (int i = 1; i < devices.length; i++) {
                        byte[] eidByte = ByteUtil.hexToBytes(devices[i]);
                        if (eidByte != null) {
                            int eid = ByteUtil.getUShort(eidByte[0], eidByte[1]);
                            ILogR.D(TAG, Arrays.toString(eidByte), eid);
                            eidToIp.remove(eid);
                        }
                    }
                } else if (devices[0].equals("04") || devices[0].equals("72")) {
                }
            }
        });

        // tcpServerCallback is a field initializer, so it already exists when the server handler
        // is built here.
        tcpClientHandler = new IoTTcpClientHandler();
        tcpServerHandler = new IoTTcpServerHandler(tcpServerCallback);
        cloudSyncApi = new CloudSyncApi(this);
        ioTServiceDevice = IoTServiceDevice.getDevIoT();
        rogoAppCliHandler = new RogoAppCliHandler(this);
        // getDevIoT() may return null when this process hosts no local device. In that case no
        // device-side hooks are installed, and startLocalNwk and startLocalDevice take their other
        // branches.
        if (ioTServiceDevice != null) {
            // Relays device-side events to rogoAppServiceCallback. That callback is dereferenced
            // without a check, so setRogoAppServiceCallback must run before the device service
            // starts firing.
            serviceDeviceApp = new RogoServiceDeviceApp(getAppId(), cloudSyncApi) {
                @Override
                public void requestAuthenBySharingCode(String sharingCode, String locationId, SuccessStatus successStatus) {
                    ILogR.D(TAG, "onDeviceCloudConfig", sharingCode, locationId);
                    getRogoAppServiceCallback().onAuthenRequest(sharingCode, locationId);
                    // Success is reported right after forwarding. It does not wait for the app to
                    // act on the sharing code.
                    successStatus.onStatus(true);
                }

                @Override
                public void onRadioNwkStatus(boolean enable, int nwkType, int status) {
                    ILogR.D(TAG, "onNwkStatus ", enable, nwkType, status);
                    // A status value of 1 is passed on as ready; any other value is passed on as
                    // not ready.
                    rogoAppServiceCallback.onRadioNwkReady(nwkType, status == 1);
                }

                @Override
                public void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice iotAccessoryUsbDevice) {
                    if (iotAccessoryUsbDevice.getRadioNwkProxyUsbs() != null && iotAccessoryUsbDevice.getMac() != null) {
                        for (IoTRadioNwkProxyUsb radioNwkProxyUsb : iotAccessoryUsbDevice.getRadioNwkProxyUsbs()) {
                            // The first proxy with radio network type 3 triggers one
                            // onNewExternalDevice(3, mac). The break keeps an accessory with
                            // several such proxies from reporting twice.
                            if (radioNwkProxyUsb.getRadioNwkType() == 3) {
                                ILogR.D(TAG, "onNewAccessoryUsbDevice ", iotAccessoryUsbDevice.getUsbInfo().getProductName());
                                rogoAppServiceCallback.onNewExternalDevice(3, iotAccessoryUsbDevice.getMac());
                                break;
                            }
                        }
                    }
                }

                @Override
                public synchronized void onStateChange(int uid, int[] attrValue, boolean notify, boolean event) {
                    ILogR.D(TAG, "onStateChange", uid, "attrValue", Arrays.toString(attrValue), "notify", notify, "event", event);
                    // The uid is split into its four bytes. Bytes 0–1 give the eid that locates
                    // the object state, and bytes 2–3 give the element index within it.
                    byte[] info = ByteUtil.intToBytes(uid);
                    int eid = ByteUtil.getUShort(info[0], info[1]);
                    int elm = ByteUtil.getUShort(info[2], info[3]);
                    ILogR.D(TAG, "onStateChange", "eid", eid, "elm", elm);

                    IoTObjState ioTObjState = RogoApp.getObjState(eid);
                    if (ioTObjState != null) {
                        // The merge into the stored element state runs even when notify is false.
                        // The app is told only when notify is set and updateBlock returns a
                        // non-null result.
                        int[] attrUpdate = ElmStateUtil.updateBlock(ioTObjState.getElementState(elm), attrValue);
                        if (attrUpdate != null && notify) {
                            rogoAppServiceCallback.onEventAttrStateChange(ioTObjState.getId(), elm, attrUpdate);
                            ILogR.D(TAG, "onStateChange and notify to app");
                        }
                    } else
                        ILogR.D(TAG, "not found IoTObjState");
                }
            };
            ioTServiceDevice.setDeviceApp(serviceDeviceApp);
        }
        ILogR.D(TAG, "onCreate : moduleDevIoT is null", ioTServiceDevice == null);

        // The timer manager is initialised before onStartService, so subclass start code and
        // startLocalNwk can schedule runnables.
        IoTTimerMgmt.init();
        onStartService();

    }

    /**
     * Subclass hook, called as the last step of run(), after all handlers and the cloud API exist.
     */
    protected abstract void onStartService();

    protected abstract void signOutInternal();

    protected abstract boolean publishMqtt(String strTopic, byte[] data);

    protected abstract boolean publishMqttWithQueue(String strTopic, byte[] data);

    public abstract boolean isMqttReady();

    protected abstract void onMqttStatus(boolean status);

    protected abstract IoTMqttHandler getMqtt();

    protected abstract void connectMqtt();

    public void stop() {
    }


    /**
     * Holds one listener, so a later call replaces the earlier one. Passing null stops discovery
     * notifications, because both notify sites check for null.
     */
    public void registerDiscoveryWileDirectLanCfgDevice(DiscoverySmartDeviceCallback discoverySmartDeviceCallback) {
        this.discoverySmartDeviceCallback = discoverySmartDeviceCallback;
    }

    public HashMap<String, IoTDirectDeviceInfo> getSmartConfigDevices() {
        // Returns the live map rather than a snapshot, so callers see later discoveries, and
        // changes they make affect discovery bookkeeping.
        return smartConfigDevices;
    }


    public byte[] getAppId() {
        return appId;
    }

    public String getAppIdHex() {
        return appIdHex;
    }

    public IoTServiceDevice getIoTServiceDevice() {
        return ioTServiceDevice;
    }

    public void setRogoAppServiceCallback(RogoAppServiceCallback rogoAppServiceCallback) {
        this.rogoAppServiceCallback = rogoAppServiceCallback;
    }

    public RogoAppServiceCallback getRogoAppServiceCallback() {
        return rogoAppServiceCallback;
    }

    /**
     * Records the port the TCP server bound to. Outgoing messages embed this port so peers can
     * answer, and it is 0 after a failed start.
     */
    private IoTTcpServerCallback tcpServerCallback = new IoTTcpServerCallback() {
        @Override
        public void onStartSuccess(int localPort) {
            ILogR.D(TAG, "onStartSuccess tcpSocket", localPort);
            mLocalPort = localPort;

        }

        @Override
        public void onStartFailure() {
            ILogR.D(TAG, "onStartFailure tcpSocket");
            mLocalPort = 0;
        }

        @Override
        public void onData(String ip, byte[] data) {
            try {
                ILogR.D(TAG, "onSocketDataReceived: ", ByteUtil.bytesToHex(data));
                // Byte 0 holds the message type. Only the listed command types are parsed; any
                // other frame is ignored.
                switch (data[IoTMsgBlockBase.INDEX_MSG_TYPE_0]) {
                    case IoTMsgCmdType.SET_UNACK:
                    case IoTMsgCmdType.SET_ACK:
                    case IoTMsgCmdType.CONFIRM_SET_ACK_RECEIVED:
                    case IoTMsgCmdType.GET:
                    case IoTMsgCmdType.NOTIFY_MSG:
                    case IoTMsgCmdType.NOTIFY_SUCCESS:
                    case IoTMsgCmdType.NOTIFY_FAILURE: {
                        // Bytes 5–6 carry the sender's listening port. A value of 0 keeps whatever
                        // port was previously known for that IP.
                        int port = ByteUtil.getUShort(data[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_5], data[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_6]);
                        if (port > 0) {
                            ipToPort.put(ip, port);
                        }
                        int index = IoTMsgBlockBase.INDEX_SENDER_DATA_11;
                        // Byte 10 gives the sender id length and the id bytes follow from byte 11,
                        // each turned into two hex characters. A size of 2 yields a 4-character
                        // id, and index ends at the first payload byte.
                        int senderSize = ByteUtil.getUByte2Int(data[IoTMsgBlockBase.INDEX_SENDER_SIZE_10]);
                        String fromId = "";
                        for (int i = 0; i < senderSize; i++) {
                            fromId += ByteUtil.byteToHex(data[index]);
                            index++;
                        }
                        //sender id
                        idToIp.put(fromId, ip);
                        // The subclass receives the header fields, the tid built from bytes 7–8,
                        // the full frame and the payload start index.
                        onWileDirectMsg(data[IoTMsgBlockBase.INDEX_MSG_TYPE_0], data[IoTMsgBlockBase.INDEX_MSG_SECTION_1], data[IoTMsgBlockBase.INDEX_MSG_SECTION_EXTRA_2], data[IoTMsgBlockBase.INDEX_SENDER_FROM_9], fromId, data, ByteUtil.getUShort(data[IoTMsgBlockBase.INDEX_TID_7], data[IoTMsgBlockBase.INDEX_TID_8]), index);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {

            }


        }
    };
    /**
     * Tracks which half of the alternating local discovery cycle is active.
     */
    private boolean isDiscoveryWileConfig = false;
    /**
     * Alternates discovery targets. Trace: startLocalNwk searches "wiledirectcfg" at 0 s. At 10 s
     * the flag flips to false and the location is searched, next at 25 s. Then "wiledirectcfg"
     * runs until 115 s, and so on. Each pass reschedules under TAG so stopLocalNwk can cancel it.
     */
    private Runnable runnableDiscoveryLocal = new Runnable() {
        @Override
        public void run() {
            isDiscoveryWileConfig = !isDiscoveryWileConfig;
            if (isDiscoveryWileConfig) {
                ILogR.D(TAG, "discovery wiledirectconfig in localnwk");
                mDnsDiscoveryHandler.discoverService("wiledirectcfg");
                IoTTimerMgmt.scheduleRunnable(90000, TAG, runnableDiscoveryLocal);
            } else {

                ILogR.D(TAG, "discovery location in localnwk");
                mDnsDiscoveryHandler.discoverService(cloudSyncApi.getAppLocationId());
                IoTTimerMgmt.scheduleRunnable(15000, TAG, runnableDiscoveryLocal);


            }
        }
    };

    protected void startLocalNwk() {
        // With a local device service, the location id is discovered once and no alternating cycle
        // is scheduled.
        if (ioTServiceDevice != null)
            mDnsDiscoveryHandler.discoverService(cloudSyncApi.getAppLocationId());
        else {
            isDiscoveryWileConfig = true;
            mDnsDiscoveryHandler.discoverService("wiledirectcfg");
            IoTTimerMgmt.scheduleRunnable(10000, TAG, runnableDiscoveryLocal);
        }

        // Start is asynchronous; the bound port arrives through onStartSuccess and fills
        // mLocalPort.
        tcpServerHandler.startSocket();
    }

    protected void stopLocalNwk() {
        mDnsDiscoveryHandler.stopDiscovery();
        tcpServerHandler.stopSocket();
        // Removes every runnable scheduled under TAG, which stops the discovery cycle.
        IoTTimerMgmt.removeRunnable(TAG);
    }

    protected boolean isWileDirectBleAvailable(String deviceId, int eid) {
        // False until connectWileDirectDevice has created a handler, and again after
        // closeWileDirectDevice.
        return wileDirectDeviceBleHandler != null && wileDirectDeviceBleHandler.isAvailable(deviceId, eid);
    }

    protected void sendMsgViaWileDirectBle(byte[] data) {
        ILogR.D(TAG, "sendMsgToWileDirectBle");
        // Dereferences the handler directly, so callers must check isWileDirectBleAvailable first.
        wileDirectDeviceBleHandler.write(data);
    }

    public WileDirectDeviceBleHandler getWileDirectDeviceBleHandler() {
        return wileDirectDeviceBleHandler;
    }

    /**
     * Lock held by the sendMsg* methods, so each id lookup and its send run one at a time.
     */
    private final Object object2 = new Object();

    /**
     * Fire-and-forget variant: a null or unknown id sends nothing and reports nothing.
     */
    protected void sendMsgToWileDirectLan(String deviceId, byte[] data) {
        synchronized (object2) {
            if (deviceId == null)
                return;

            String ip = idToIp.get(deviceId);
            if (ip != null)
                sendMsgToLocalNwkInternal(ip, data, null);
        }
    }

    protected void sendMsgToAllWileDirectLan(byte[] data) {

    }

    protected void sendMsgToWileDirectLan(String deviceId, byte[] data, SuccessStatus successStatus) {
        synchronized (object2) {
            // A null id returns without calling successStatus. An id with no known IP reports
            // false.
            if (deviceId == null)
                return;

            String ip = idToIp.get(deviceId);
            if (ip != null) {
                sendMsgToLocalNwkInternal(ip, data, successStatus);
            } else {
                successStatus.onStatus(false);
            }
        }
    }

    /**
     * Tries the uuid first, then the eid. Sending is also gated by AppConfig.allowLocalControl,
     * and successStatus must be non-null because it receives false on any miss.
     */
    protected void sendMsgToWileDirectLan(String deviceId, int eid, byte[] data, SuccessStatus successStatus) {
        synchronized (object2) {
            String ip = idToIp.get(deviceId);
            if (ip == null) {
                ip = eidToIp.get(eid);
            }
            if (ip != null && AppConfig.allowLocalControl) {

                sendMsgToLocalNwkInternal(ip, data, successStatus);
            } else {
                ILogR.D(TAG, "not found ip for wiledirect", deviceId, eid);

                successStatus.onStatus(false);
            }
        }
    }

    /**
     * Lookup by eid alone, with the same allowLocalControl gate.
     */
    protected void sendMsgToLocalNwkByEid(int eid, byte[] data, SuccessStatus successStatus) {
        synchronized (object2) {
            String ip = eidToIp.get(eid);
            if (ip != null && AppConfig.allowLocalControl) {
                sendMsgToLocalNwkInternal(ip, data, successStatus);
            } else {
                successStatus.onStatus(false);
            }
        }
    }


    private void sendMsgToLocalNwkInternal(String ip, byte[] data, SuccessStatus successStatus) {
        // an ip may be known without a port (sender announced port 0)
        Integer port = ipToPort.get(ip);
        // A missing or zero port reports false, when a callback is given, instead of attempting a
        // send.
        if (port != null && port != 0) {
            ILogR.D(TAG, "sendMsgToLocalNwkInternal", ip, port);
            // Outgoing types match the inbound set except CONFIRM_SET_ACK_RECEIVED. That type and
            // any unlisted type fall to the default branch and report false.
            switch (data[IoTMsgBlockBase.INDEX_MSG_TYPE_0]) {
                case IoTMsgCmdType.SET_UNACK:
                case IoTMsgCmdType.SET_ACK:
                case IoTMsgCmdType.GET:
                case IoTMsgCmdType.NOTIFY_MSG:
                case IoTMsgCmdType.NOTIFY_SUCCESS:
                case IoTMsgCmdType.NOTIFY_FAILURE: {

                    // Writes this app's server port into bytes 5–6 of the caller's own array, so
                    // the receiver can record where to reply. If the server failed, 0 is written
                    // and the peer keeps its previous mapping.
                    data[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_5] = ByteUtil.getUShortB0(mLocalPort);
                    data[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_6] = ByteUtil.getUShortB1(mLocalPort);

                    tcpClientHandler.sendToLocal(ip, port, data, successStatus);
                    break;
                }
                default: {
                    if (successStatus != null)
                        successStatus.onStatus(false);
                    break;
                }
            }

        } else if (successStatus != null)
            successStatus.onStatus(false);
    }


    /**
     * Bound TCP server port: 0 before the server starts and after a failed start.
     */
    private int mLocalPort;

    /**
     * Returns values from 0 to 64999. Trace: 64999 becomes 65000, and 65000 % 65000 gives 0, so
     * the sequence wraps through 0 back to 1.
     */
    public synchronized int getTid() {
        tid++;
        tid = tid % 65000;
        return tid;
    }

    /**
     * Delegates to the cloud sync API, which owns the request handling.
     */
    public void callApi(ApiRequestCallback apiRequestCallback) {
        cloudSyncApi.callApi(apiRequestCallback);
    }

    public CloudSyncApi getCloudSyncApi() {
        return cloudSyncApi;
    }


    public abstract String getParnerId();


    public void connectWileDirectDevice(String deviceId, int eid, String mac, WileDirectDeviceCallback wileDirectDeviceCallback) {
        // Any previous BLE handler is closed first, so one BLE direct device is open at a time.
        // LAN or NONE is reported immediately from the known address maps.
        closeWileDirectDevice();
        if (idToIp.containsKey(deviceId) || eidToIp.containsKey(eid)) {
            wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.LAN);
        } else {
            wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.NONE);
        }
        wileDirectDeviceBleHandler = new WileDirectDeviceBleHandler(deviceId, eid) {
            @Override
            protected void onDeviceWileDirectReady(boolean status) {
                ILogR.D(TAG, "onDeviceWileDirectReady");
                if (status) {

                    if (idToIp.containsKey(deviceId) || eidToIp.containsKey(eid)) {
                        wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.MIX);
                    } else {
                        wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.BLE);
                    }
                } else {
                    if (idToIp.containsKey(deviceId) || eidToIp.containsKey(eid)) {
                        wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.LAN);
                    } else {
                        wileDirectDeviceCallback.onStatus(IoTWileDirectDeviceStatus.NONE);
                    }
                }
            }
        };
        // Connection is asynchronous; its outcome arrives through onDeviceWileDirectReady.
        wileDirectDeviceBleHandler.connect(new IoTDirectDeviceInfo(mac, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE));
    }

    public void closeWileDirectDevice() {
        // Safe to call repeatedly; the null reset makes later calls no-ops and makes
        // isWileDirectBleAvailable return false.
        if (wileDirectDeviceBleHandler != null) {
            wileDirectDeviceBleHandler.close();
            wileDirectDeviceBleHandler = null;
        }
    }

    abstract public boolean isDeviceIot();


    public abstract void onWileDirectMsg(byte msgType, byte section, byte sectionExtra, byte fromType, String fromId, byte[] datas, int tid, int indexData);

    public void clearAppData() {

    }

    @Override
    public void onAppActionEvent(String msgId, IoTEventNotify ioTEventNotify) {
        ILogR.D(TAG, "onAppActionEvent", msgId, ioTEventNotify);

        rogoAppServiceCallback.onEvent(msgId, ioTEventNotify, true);
    }

    @Override
    public void onEventNotify(String msgId, IoTEventNotify ioTEventNotify, Object object) {

        ILogR.D(TAG, "onEventNotify", msgId, ioTEventNotify, serviceDeviceApp);
        // When a local device service exists, created, updated and deleted devices, schedules,
        // group members, smarts, smart commands and triggers are loaded into or unloaded from it.
        // Objects of an unexpected type are ignored.
        if (serviceDeviceApp != null) {
            switch (ioTEventNotify) {
                case EDC:
                case EDU:{
                    if (object != null && object instanceof RogoDevice) {
                        RogoDevice device = (RogoDevice) object;
                        // Tracking entry of the form "app:event:<event>:<eid>:<label>".
                        IoTPlatform.logTracking("app:event:" + ioTEventNotify + ":" + device.getEid() + ":" + device.getLabel());
                        serviceDeviceApp.loadRogoDevice(device);

                    }
                }
                    break;
                case EDD: {
                    if (object != null && object instanceof RogoDevice) {
                        RogoDevice device = (RogoDevice) object;
                        IoTPlatform.logTracking("app:event:" + ioTEventNotify + ":" + device.getEid() + ":" + device.getLabel());
                        serviceDeviceApp.unloadRogoDevice(device);
                    }
                }

                break;
                case ESCC:
                case ESCU: {
                    if (object != null && object instanceof RogoSmartSchedule) {
                        serviceDeviceApp.loadSmartSchedule((RogoSmartSchedule) object);
                    }
                    break;
                }
                case ESCD: {
                    if (object != null && object instanceof RogoSmartSchedule) {
                        serviceDeviceApp.unloadSmartSchedule((RogoSmartSchedule) object);
                    }
                    break;
                }
                case EMGU: {
                    if (object != null && object instanceof RogoGroupMember) {
                        serviceDeviceApp.loadRogoGroupMember((RogoGroupMember) object);
                    }
                    break;
                }
                case ESMD: {
                    if (object != null && object instanceof RogoSmart) {
                        serviceDeviceApp.removeSmart((RogoSmart) object);
                    }
                    break;
                }
                case ESMCC:
                case ESMCU: {
                    if (object != null && object instanceof RogoSmartCmd) {
                        serviceDeviceApp.loadSmartCmd((RogoSmartCmd) object);
                    }
                    break;
                }
                case ESMCD: {
                    if (object != null && object instanceof RogoSmartCmd) {
                        serviceDeviceApp.unloadSmartCmd((RogoSmartCmd) object);
                    }
                    break;
                }
                case ESTEC:
                case ESTEU:{
                    if (object != null && object instanceof RogoSmartTrigger) {
                        serviceDeviceApp.loadSmartTrigger((RogoSmartTrigger) object);
                    }
                    break;
                }
                case ESTED:{
                    if (object != null && object instanceof RogoSmartTrigger) {
                        serviceDeviceApp.unloadSmartTrigger((RogoSmartTrigger) object);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Runs after the mirroring step, whether or not a device service exists or the object
        // matched.
        rogoAppServiceCallback.onEvent(msgId, ioTEventNotify, false);

    }

    public abstract boolean isLoadServiceCompleted();

    /**
     * The location id also serves as the mDNS service type searched by startLocalNwk and the
     * discovery cycle.
     */
    public void setAppLocation(String appLocation) {
        cloudSyncApi.setAppLocationId(appLocation);

    }

    public String getAppLocation() {
        return cloudSyncApi.getAppLocationId();
    }



    public long getTimeServiceStart() {
        return timeServiceStart;
    }

    protected void startLocalDevice(boolean isUser) {
        ILogR.D(TAG, "startHostDevice::", isUser);
        if (ioTServiceDevice != null) {
            // For a user start, the RogoDevice whose MAC matches the local device is looked up,
            // lowercase first and then uppercase. The service is started with its ids, mesh keys,
            // cloud URL, partner id and MQTT endpoint. A cloud sync follows only on reported
            // success.
            if (isUser) {
                String macDevice = ioTServiceDevice.getLocalDevMac();
                ILogR.D(TAG, "startHostDevice:with mac local dev:", macDevice);
                if (macDevice != null) {
                    RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "mac", macDevice.toLowerCase());
                    if (rogoDevice == null) {
                        ILogR.D(TAG, "not found device with mac lowercase");
                        rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "mac", macDevice.toUpperCase());

                    }
                    if (rogoDevice != null) {
                        DeviceExtraInfo deviceExtraInfo = rogoDevice.getExtraInfo();
                        MeshKeyInfo meshKeyInfo = deviceExtraInfo.getBleMesh();
                        ioTServiceDevice.startService(rogoDevice.getUuid(), rogoDevice.getLocationId(), rogoDevice.getGroupId(), rogoDevice.getEid(), CloudUrl.ROOTURL, AppPref.getPartnerId(), AppPref.getMqttEndpoint(), meshKeyInfo.getUuid(), meshKeyInfo.getNetworkKeys(), meshKeyInfo.getAppKeys(), isSuccess -> {
                            ILogR.D(TAG, "startHostDevice:with mac local dev:", macDevice, " with success status is", isSuccess);
                            if (isSuccess) {
                                cloudSyncApi.syncDataChangeFromCloud();
                            }
                        });
                    } else {
                        ILogR.E(TAG, "this device not found Device for start device mode");
                    }
                } else {
                    ILogR.E(TAG, "this device not found Mac for start device mode");
                }

            } else {
                // A non-user start calls the argument-less startService and triggers no cloud sync
                // here.
                ioTServiceDevice.startService();
            }
        } else {
            ILogR.D(TAG, "moduleDevIoT: null");
            // Without a local device service, the cloud data sync starts at once.
            cloudSyncApi.syncDataChangeFromCloud();
        }
    }


    protected boolean hasLocalDev() {
        return ioTServiceDevice != null;
    }

    protected boolean isLocalDev(int eid) {
        if (ioTServiceDevice != null) {
            // Asks the device service whether the eid belongs to a device it hosts; false when
            // there is no service.
            return ioTServiceDevice.hasEidDevice(eid);
        }
        return false;
    }

    public String getIdRefreshToken() {
        // Uses the hosted device's uuid when a device service exists, otherwise the 8-character
        // app id hex.
        return ioTServiceDevice != null ? ioTServiceDevice.getLocalDevUuid() : appIdHex;
    }


    @Deprecated
    protected void sendNotifyToApp(String idApp, byte[] data, boolean forceToMqtt) {

        ILogR.D(TAG, "sendNotifyToApp", idApp, data.length, forceToMqtt);
        // Forced sends go straight to MQTT topic "<endpoint>/<partner>/app/<userId>/<idApp>/nfy".
        // Otherwise the LAN is tried first, and the same topic is used when the LAN send reports
        // failure.
        if (forceToMqtt) {
            publishMqtt(cloudSyncApi.getEndpoint()+"/" + getParnerId() + "/app/" + getCloudSyncApi().getUserId() + "/" + idApp + "/nfy", data);
        } else {
            sendMsgToWileDirectLan(idApp, data, success -> {
                if (!success) {
                    ILogR.D(TAG, "sendNotifyToApp::" + idApp + ":via local network not success");
                    publishMqtt(cloudSyncApi.getEndpoint()+"/" + getParnerId() + "/app/" + getCloudSyncApi().getUserId() + "/" + idApp + "/nfy", data);
                }
            });
        }
    }
}
