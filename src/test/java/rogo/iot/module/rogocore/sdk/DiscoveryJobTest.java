package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.NetworkInterface;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo.TypeConnect;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.ble.BleRadioStandIn;
import rogo.iot.standin.ble.WileDirectDeviceStandIn;

/**
 * Unconfigured devices found over BLE, by their adverts (active) and by their connecting to
 * the phone's GATT server (passive), and on the LAN by mDNS, against the stand-in radio and
 * Wile-direct devices.
 */
class DiscoveryJobTest {
    /** The Wile-direct plug of the stand-in cloud's models. */
    private static final String PLUG_MODEL = "7267140A00010001";

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.signUpAndSignIn("discovery@example.com", "secret-1");
    }

    /** Adverts of a known model are reported, again and again; one of a model the cloud lacks is dropped. */
    @Test
    void unconfiguredDeviceIsFoundByItsAdvert() throws Exception {
        WileDirectDeviceStandIn unknown = new WileDirectDeviceStandIn("AA:BB:CC:00:18:01", "72671400FFFF0001", false);
        WileDirectDeviceStandIn plug = new WileDirectDeviceStandIn("AA:BB:CC:00:18:02", PLUG_MODEL, false);
        BleRadioStandIn.advertise(unknown);
        BleRadioStandIn.advertise(plug);

        BlockingQueue<IoTDirectDeviceInfo> found = new LinkedBlockingQueue<>();
        SmartSdk.discoverySmartDeviceHandler().discovery(found::add);
        for (int advert = 0; advert < 2; advert++) {
            IoTDirectDeviceInfo info = next(found, TypeConnect.WILEDIRECTBLE_ACTIVE);
            assertEquals(plug.mac, info.getMac());
            assertEquals(PLUG_MODEL, info.getProductId());
        }
        SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        BleRadioStandIn.remove(unknown);
        BleRadioStandIn.remove(plug);
    }

    /** A device waiting for setup on the LAN is found by its mDNS announcement; one of a model the cloud lacks is dropped. */
    @Test
    void unconfiguredDeviceIsFoundByMdns() throws Exception {
        assumeTrue(NetworkInterface.getByName("lo").supportsMulticast(), "no multicast on loopback (ip link set lo multicast on): no mDNS");
        new WileDirectDeviceStandIn("AA:BB:CC:00:18:04", "72671400FFFF0001", false).onLan();
        WileDirectDeviceStandIn plug = new WileDirectDeviceStandIn("AA:BB:CC:00:18:05", PLUG_MODEL, false).onLan();

        BlockingQueue<IoTDirectDeviceInfo> found = new LinkedBlockingQueue<>();
        SmartSdk.discoverySmartDeviceHandler().discovery(found::add);
        IoTDirectDeviceInfo info = next(found, TypeConnect.WILEDIRECTLAN);
        SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        assertEquals(plug.mac, info.getMac());
        assertEquals(PLUG_MODEL, info.getProductId());
    }

    /** A passive device is found when it connects and asks to be set up, and is then identified over that link. */
    @Test
    void passiveDeviceIsFoundAndIdentifiedOverItsLink() throws Exception {
        WileDirectDeviceStandIn plug = new WileDirectDeviceStandIn("AA:BB:CC:00:18:03", PLUG_MODEL, true);
        BleRadioStandIn.advertise(plug);

        BlockingQueue<IoTDirectDeviceInfo> found = new LinkedBlockingQueue<>();
        SmartSdk.discoverySmartDeviceHandler().discoveryBleWileDirectPassive(found::add);
        IoTDirectDeviceInfo info = found.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        SmartSdk.discoverySmartDeviceHandler().stopDiscoveryBleWileDirectPassive();
        assertEquals(plug.mac, info.getMac());
        assertEquals(PLUG_MODEL, info.getProductId());
        assertEquals(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_PASSIVE, info.getTypeConnect());

        CompletableFuture<String> firmware = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().connectAndIdentifyDevice(info, new SetupWileDirectDeviceCallback() {
            public void onDeviceIdentifiedAndReadySetup(String fwVersion, Collection<IoTNetworkConnectivity> connectivities) {
                firmware.complete(fwVersion);
            }
            public void onProgress(int progress, String msg) { }
            public void onSetupFailure(int errorCode, String msg) {
                firmware.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }
        });
        assertEquals(ByteUtil.bytesToHex(plug.firmware), firmware.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    /** The next device found over that link: the SDK reports again the devices it found over the others. */
    private static IoTDirectDeviceInfo next(BlockingQueue<IoTDirectDeviceInfo> found, TypeConnect link) throws InterruptedException {
        IoTDirectDeviceInfo info;
        do {
            info = found.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        } while (info != null && info.getTypeConnect() != link);
        return info;
    }
}
