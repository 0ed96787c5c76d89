package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static rogo.iot.standin.SdkSession.success;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.ble.BleRadioStandIn;
import rogo.iot.standin.ble.WileDirectDeviceStandIn;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Wile-direct device setup over BLE and over the LAN, the direct BLE link to an installed device
 * and its Wi-Fi over that link, against the stand-in radio and Wile-direct devices.
 */
class WileDirectJobTest {
    private static final String USER = "wile@example.com";
    /** The Wile-direct plug of the stand-in cloud's models. */
    private static final String PLUG_MODEL = "7267140A00010001";
    private static final int WPA2 = 3;

    private static IoTLocation home;

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        home = SdkSession.signInAtHome(USER, "secret-1");
        // adding a device needs the MQTT connection the SDK opens after sign-in; it reports no event for it
        SdkSession.awaitMqtt();
    }

    /** Connect and identify, scan and join Wi-Fi, then the cloud info and the cloud's device go to the device. */
    @Test
    void deviceIsSetUpOverBleAndListedWithTheCloudsIds() throws Exception {
        WileDirectDeviceStandIn plug = plug("AA:BB:CC:00:17:01");
        BleRadioStandIn.advertise(plug);

        List<Integer> progress = new CopyOnWriteArrayList<>();
        Identified identified = identify(active(plug), progress).get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        IoTNetworkConnectivity wifi = identified.connectivities().iterator().next();
        assertEquals(ByteUtil.bytesToHex(plug.firmware), identified.firmware());
        assertEquals(2, wifi.getInfType());
        assertEquals(WileDirectDeviceStandIn.WIFI_DISCONNECTED, wifi.getStatus());

        Collection<IoTWifiInfo> seen = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().scanWifi(5, cb));
        assertEquals(List.of("Home:-40", "Neighbour:-75"), seen.stream().map(w -> w.getSsid() + ":" + w.getRssi()).toList());

        ExecutionException wrong = assertThrows(ExecutionException.class, () -> success(cb ->
                SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, "Home", "guess", true, cb)));
        assertEquals("-1 wrong password wifi", wrong.getCause().getMessage());
        success(cb -> SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, "Home", "home-pass", true, cb));
        assertEquals("Home", plug.wifiSsid);

        IoTDevice device = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().setupAndSyncDeviceToCloud("Plug", null, 0, cb));
        assertEquals(List.of(10, 30, 40, 50, 60, 70, 80, 90), progress);
        IoTDevice listed = SmartSdk.deviceHandler().get(device.getUuid());
        assertEquals("Plug", listed.getLabel());
        assertEquals(PLUG_MODEL, listed.getProductId());
        // the device holds the cloud's uuid and eid, and the cloud info it joins with
        assertEquals(device.getUuid(), plug.uuid);
        assertEquals(listed.getEid(), plug.eidInfo[0]);
        assertEquals(SdkSession.standIn.accounts().userIdOf(USER), plug.userId);
        assertEquals(home.getUuid(), plug.locationId);
        assertEquals(SdkSession.standIn.mqttPort(), plug.mqttPort);
        assertTrue(SdkSession.standIn.mqttCert().replaceAll("\\s", "").contains(plug.mqttCert.replaceAll("\\s", "")));
        assertEquals(WileDirectDeviceStandIn.PROVISIONED, plug.provisionStatus);
    }

    /** What a scan and an identify delivered stays as delivered when the device is asked again. */
    @Test
    void deliveredNetworksStayAsFoundWhenAskedAgain() throws Exception {
        WileDirectDeviceStandIn plug = plug("AA:BB:CC:00:17:06");
        BleRadioStandIn.advertise(plug);
        Collection<IoTNetworkConnectivity> first = identify(active(plug), new ArrayList<>()).get(SdkSession.TIMEOUT, TimeUnit.SECONDS).connectivities();
        Collection<IoTWifiInfo> seen = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().scanWifi(5, cb));
        plug.wifi("Office", WPA2, -60, "office-pass");
        success(cb -> SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, "Home", "home-pass", true, cb));
        Collection<IoTWifiInfo> again = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().scanWifi(5, cb));
        Collection<IoTNetworkConnectivity> now = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().getNetworkConnectivityInfo(cb));
        assertEquals(3, again.size());
        assertEquals(WileDirectDeviceStandIn.WIFI_CONNECTED, now.iterator().next().getStatus());
        assertEquals(List.of("Home", "Neighbour"), seen.stream().map(IoTWifiInfo::getSsid).toList());
        assertEquals(WileDirectDeviceStandIn.WIFI_DISCONNECTED, first.iterator().next().getStatus());
        SmartSdk.configWileDirectDeviceHandler().cancel();
    }

    /** Setup over the LAN: the device found by mDNS is identified, joins Wi-Fi and is set up over TCP. */
    @Test
    void deviceIsSetUpOverTheLan() throws Exception {
        assumeTrue(NetworkInterface.getByName("lo").supportsMulticast(), "no multicast on loopback (ip link set lo multicast on): no mDNS");
        // a MAC of this JVM's own: other test JVMs on the machine may announce their plugs on the same loopback
        long pid = ProcessHandle.current().pid();
        WileDirectDeviceStandIn plug = plug(String.format("AA:%02X:%02X:%02X:17:05", pid >> 16 & 0xFF, pid >> 8 & 0xFF, pid & 0xFF)).onLan();
        BlockingQueue<IoTDirectDeviceInfo> found = new LinkedBlockingQueue<>();
        SmartSdk.discoverySmartDeviceHandler().discovery(found::add);
        IoTDirectDeviceInfo info;
        do {
            info = found.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        } while (info != null && !plug.mac.equals(info.getMac()));
        SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        assertEquals(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN, info.getTypeConnect());

        assertEquals(ByteUtil.bytesToHex(plug.firmware), identify(info, new ArrayList<>()).get(SdkSession.TIMEOUT, TimeUnit.SECONDS).firmware());
        Collection<IoTWifiInfo> seen = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().scanWifi(5, cb));
        assertEquals(List.of("Home", "Neighbour"), seen.stream().map(IoTWifiInfo::getSsid).toList());
        success(cb -> SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, "Home", "home-pass", true, cb));
        assertEquals("Home", plug.wifiSsid);
        IoTDevice device = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().setupAndSyncDeviceToCloud("Lan plug", null, 0, cb));
        assertEquals("Lan plug", SmartSdk.deviceHandler().get(device.getUuid()).getLabel());
        assertEquals(device.getUuid(), plug.uuid);
        assertEquals(WileDirectDeviceStandIn.PROVISIONED, plug.provisionStatus);
    }

    /** A device that joins by itself: given the cloud-config code over BLE, it joins, and the app gets the device it added. */
    @Test
    void deviceGivenACloudCodeJoinsByItself() throws Exception {
        WileDirectDeviceStandIn gateway = new WileDirectDeviceStandIn("AA:BB:CC:00:17:04", HubStandIn.GATEWAY_MODEL, false)
                .joinsByCloudCode(SdkSession.standIn);
        BleRadioStandIn.advertise(gateway);
        identify(active(gateway), new ArrayList<>()).get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        IoTDevice device = SdkSession.result(cb -> SmartSdk.configWileDirectDeviceHandler().setupAndSyncDeviceToCloud("Hub", null, 0, cb));
        // the device the cloud added with the code the device was given, in the app's location
        assertEquals(gateway.cloudConfigCode, device.getDesc());
        assertEquals(home.getUuid(), device.getLocationId());
        assertEquals(HubStandIn.GATEWAY_MODEL, SmartSdk.deviceHandler().get(device.getUuid()).getProductId());
        assertEquals("Hub", SmartSdk.deviceHandler().get(device.getUuid()).getLabel());
    }

    /** A device out of range, or one already set up, is not set up. */
    @Test
    void missingOrSetUpDeviceIsRefused() throws Exception {
        WileDirectDeviceStandIn away = plug("AA:BB:CC:00:17:02");
        assertEquals("-1 Connection failure", identifyFailure(active(away)));

        WileDirectDeviceStandIn plug = plug("AA:BB:CC:00:17:03");
        install(plug, "Lamp");
        assertEquals("-1 Device is not reseted", identifyFailure(active(plug)));
    }

    /** The link to an installed device is found by its advert, then it is controlled and its Wi-Fi scanned and set over it. */
    @Test
    void installedDeviceIsLinkedOverBleAndItsWifiSetOverTheLink() throws Exception {
        WileDirectDeviceStandIn plug = plug("AA:BB:CC:00:26:01");
        String uuid = install(plug, "Desk").getUuid();

        // without the link the Wi-Fi settings are refused
        ExecutionException noLink = assertThrows(ExecutionException.class, () -> success(cb ->
                SmartSdk.settingDeviceHandler().requestConnectWifi(uuid, 0, "Office", "office-pass", cb)));
        assertEquals("-1 require connect ble for config wifi", noLink.getCause().getMessage());

        BlockingQueue<IoTWileDirectDeviceStatus> statuses = new LinkedBlockingQueue<>();
        SmartSdk.deviceHandler().startWileDirectDevice(uuid, statuses::add);
        assertEquals(IoTWileDirectDeviceStatus.NONE, statuses.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertEquals(IoTWileDirectDeviceStatus.BLE, statuses.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        // a control goes over the link, unacked; the scan's answer on the same link follows it
        IoTDevice desk = SmartSdk.deviceHandler().get(uuid);
        SmartSdk.controlHandler().controlDevicePower(desk, true, null);

        Collection<IoTWifiInfo> seen = SdkSession.result(cb -> SmartSdk.settingDeviceHandler().requestScanWifi(uuid, 0, 5, cb));
        assertEquals(List.of("Home", "Neighbour", "Office"), seen.stream().map(IoTWifiInfo::getSsid).toList());
        assertEquals(1, plug.device.get(desk.getElementIds()[0], 1)[1]);
        success(cb -> SmartSdk.settingDeviceHandler().requestConnectWifi(uuid, 0, "Office", "office-pass", cb));
        assertEquals("Office", plug.wifiSsid);
        assertEquals(WileDirectDeviceStandIn.WIFI_CONNECTED, plug.wifiStatus);
        SmartSdk.deviceHandler().stopWileDirectDevice();
    }

    private static WileDirectDeviceStandIn plug(String mac) {
        return new WileDirectDeviceStandIn(mac, PLUG_MODEL, false)
                .wifi("Home", WPA2, -40, "home-pass")
                .wifi("Neighbour", WPA2, -75, "other-pass");
    }

    private static IoTDirectDeviceInfo active(WileDirectDeviceStandIn device) {
        return new IoTDirectDeviceInfo(device.mac, device.productId, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE);
    }

    /** Sets the device up in one call (the quick setup path) and drops the setup link. */
    private static IoTDevice install(WileDirectDeviceStandIn device, String label) throws Exception {
        BleRadioStandIn.advertise(device);
        IoTDevice installed = SdkSession.quickSetup(cb -> SmartSdk.configWileDirectDeviceHandler()
                .quickConnectAndSetupAndSyncDeviceToCloud(active(device), "Home", "home-pass", label, null, 0, cb));
        SmartSdk.configWileDirectDeviceHandler().cancel();
        device.wifi("Office", WPA2, -60, "office-pass");
        return installed;
    }

    private record Identified(String firmware, Collection<IoTNetworkConnectivity> connectivities) {
    }

    private static CompletableFuture<Identified> identify(IoTDirectDeviceInfo info, List<Integer> progress) {
        CompletableFuture<Identified> identified = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().connectAndIdentifyDevice(info, new SetupWileDirectDeviceCallback() {
            public void onDeviceIdentifiedAndReadySetup(String fwVersion, Collection<IoTNetworkConnectivity> connectivities) {
                identified.complete(new Identified(fwVersion, connectivities));
            }
            public void onProgress(int value, String msg) {
                progress.add(value);
            }
            public void onSetupFailure(int errorCode, String msg) {
                identified.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }
        });
        return identified;
    }

    private static String identifyFailure(IoTDirectDeviceInfo info) {
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> identify(info, new ArrayList<>()).get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        return failed.getCause().getMessage();
    }
}
