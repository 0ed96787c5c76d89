package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.status;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.basesdk.define.IoTIrCode;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.define.ir.IoTIrPrtc;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubStandIn;

/**
 * IR remotes on the gateway's IR radio (hub stand-in), with the IR library of the cloud
 * stand-in (TV remotes of manufacturer 1000, an air conditioner remote of 1010): the hub check,
 * library remotes browsed, tested, added and controlled, learned keys added as a remote, and a
 * detected air conditioner protocol added as an AC remote. What the hub sends is what it emits
 * as IR.
 */
class IrRemoteJobTest {
    private static final String USER = "ir@example.com";
    private static final String PASSWORD = "secret-1";
    private static final int TV_MFR = 1000;
    private static final int TV_TYPE = 17;
    private static final int TV_RID = 1001;
    private static final int AC_MFR = 1010;
    private static final int AC_TYPE = 16;
    private static final int AC_RID = 2001;

    private static HubStandIn hub;
    private static String gateway;
    private static ConfigIrRemoteDeviceHandler ir;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
        gateway = hub.gateway().uuid;
        ir = SmartSdk.configIrRemoteDeviceHandler();
    }

    @BeforeEach
    void clear() {
        ir.stopLearnIr();
        hub.irSignals().clear();
    }

    /** The hub answers the check; a library key tested and the same key of the added remote send the same signal. */
    @Test
    void libraryRemoteIsTestedAddedAndControlled() throws Exception {
        CompletableFuture<String> irHub = new CompletableFuture<>();
        ir.checkIrHubAvailable((devId, data1, data2) -> irHub.complete(devId));
        assertEquals(gateway, irHub.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));

        assertTrue(IntStream.of(ir.getSupportManufacturers(TV_TYPE)).anyMatch(m -> m == TV_MFR));
        Collection<IoTIrRemote> remotes = SdkSession.result(cb -> ir.getIrRemotes(TV_MFR, TV_TYPE, cb));
        IoTIrRemote tv = remotes.stream().filter(r -> r.getRid() == TV_RID).findFirst().orElseThrow();
        assertTrue(IntStream.of(tv.getKeys()).anyMatch(k -> k == IoTIrCode.VOLUME_UP));
        assertTrue(status(cb -> ir.preloadTestIrRemote(TV_MFR, TV_TYPE, TV_RID, cb)));
        assertTrue(status(cb -> ir.testIrRemote(gateway, TV_RID, IoTIrCode.POWER, cb)));
        int[] power = signal();

        IoTDevice device = SdkSession.result(cb -> ir.addIrRemote(gateway, tv, "TV", null, cb));
        assertEquals(gateway, device.getRootUuid());
        SmartSdk.controlHandler().controlIr(device.getUuid(), IoTIrCode.POWER, null);
        assertArrayEquals(power, signal());
        SmartSdk.controlHandler().controlIr(device.getUuid(), IoTIrCode.VOLUME_UP, null);
        assertFalse(Arrays.equals(power, signal()));
        assertEquals(TV_RID, SdkSession.<IoTIrRemote>result(cb -> SmartSdk.controlHandler().getDeviceRemote(device.getUuid(), cb)).getRid());
    }

    /** An air conditioner setting tested and the same setting of the added remote send the same state code's signal. */
    @Test
    void libraryAcRemoteSendsTheSettingsCode() throws Exception {
        Collection<IoTIrRemote> remotes = SdkSession.result(cb -> ir.getIrRemotes(AC_MFR, AC_TYPE, cb));
        IoTIrRemote remote = remotes.stream().filter(r -> r.getRid() == AC_RID).findFirst().orElseThrow();
        assertTrue(status(cb -> ir.preloadTestIrRemote(AC_MFR, AC_TYPE, AC_RID, cb)));
        assertTrue(status(cb -> ir.testAcIrRemote(gateway, AC_RID, true, 1, 25, 2, cb)));
        int[] cool25 = signal();

        IoTDevice ac = SdkSession.result(cb -> ir.addIrRemote(gateway, remote, "AC", null, cb));
        SmartSdk.controlHandler().controlAc(ac.getUuid(), true, 25, 1, 2, null);
        assertArrayEquals(cool25, signal());
    }

    /** Keys learned from a remote's presses become a remote whose keys send what was pressed. */
    @Test
    void learnedKeysAreAddedAndSentAsLearned() throws Exception {
        int[] power = {9000, 4500, 560, 1690, 560, 560, 560};
        int[] speed = {9000, 4500, 560, 560, 560, 1690, 560};
        IoTIrProtocolInfo protocol = learn(IoTIrCode.POWER, false, IoTIrPrtc.NEC, power);
        assertEquals(IoTIrPrtc.NEC, protocol.getIrp());
        learn(IoTIrCode.FAN_SPEED, false, IoTIrPrtc.NEC, speed);

        IoTDevice fan = SdkSession.result(cb -> ir.addIrRemoteLearned(gateway, "Fan", 1011, 18, null, protocol, cb));
        SmartSdk.controlHandler().controlIr(fan.getUuid(), IoTIrCode.FAN_SPEED, null);
        assertArrayEquals(speed, signal());
        int[] keys = SdkSession.<IoTIrRemote>result(cb -> SmartSdk.controlHandler().getDeviceRemote(fan.getUuid(), cb)).getKeys();
        assertArrayEquals(new int[]{IoTIrCode.POWER, IoTIrCode.FAN_SPEED}, IntStream.of(keys).sorted().toArray());
    }

    /** A key code outside IoTIrCode is refused when the learned remote is added. */
    @Test
    void learnedCodeOutsideIrCodesIsRefused() throws Exception {
        IoTIrProtocolInfo protocol = learn(99, false, IoTIrPrtc.UNKNOWN, 3000, 1000, 3000);
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTDevice>result(cb -> ir.addIrRemoteLearned(gateway, "Fan", 1011, 18, null, protocol, cb)));
        assertTrue(refused.getCause().getMessage().startsWith("21 "));
    }

    /** A press in an air conditioner protocol is detected and added as an AC remote. */
    @Test
    void detectedAcProtocolIsAddedAsAcRemote() throws Exception {
        IoTIrProtocolInfo daikin = learn(IoTIrCode.AC_OFF, true, IoTIrPrtc.DAIKIN_2, 3400, 1750, 430, 1300, 430);
        assertEquals(IoTIrPrtc.DAIKIN_2, daikin.getIrp());
        assertEquals(AC_TYPE, daikin.getDeviceType());
        assertEquals(AC_MFR, daikin.getManufacturer());
        IoTIrRemote settings = SdkSession.result(cb -> SmartSdk.controlHandler().getDeviceRemote(null, cb));

        IoTDevice ac = SdkSession.result(cb -> ir.addAcIrRemote(gateway, "Bedroom AC", null, daikin, settings, cb));
        assertEquals(gateway, ac.getRootUuid());
        IoTIrRemote remote = SdkSession.result(cb -> SmartSdk.controlHandler().getDeviceRemote(ac.getUuid(), cb));
        assertArrayEquals(settings.getModes(), remote.getModes());
    }

    /** The added AC remote's element lists the remote's fan speeds under the fan attribute. */
    @Test
    void acRemoteElementListsItsFanSpeeds() throws Exception {
        IoTIrProtocolInfo daikin = learn(IoTIrCode.AC_OFF, true, IoTIrPrtc.DAIKIN_2, 3400, 1750, 430, 1300, 430);
        IoTIrRemote settings = SdkSession.result(cb -> SmartSdk.controlHandler().getDeviceRemote(null, cb));
        IoTDevice ac = SdkSession.result(cb -> ir.addAcIrRemote(gateway, "Study AC", null, daikin, settings, cb));
        assertArrayEquals(settings.getFans(), SmartSdk.deviceHandler().get(ac.getUuid()).getElementInfos().get(1).getFans());
    }

    /** learnIr, then the key press; the protocol info of onIrRawLearned, or of onIrProtocolDetected when detected. */
    private static IoTIrProtocolInfo learn(int code, boolean detected, int protocol, int... press) throws Exception {
        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        CompletableFuture<IoTIrProtocolInfo> learned = new CompletableFuture<>();
        ir.learnIr(gateway, code, new LearnIrCallback() {
            @Override
            public void onRequestLearnIrStatus(boolean isReady) {
                ready.complete(isReady);
            }

            @Override
            public void onIrProtocolDetected(IoTIrProtocolInfo irProtocolInfo) {
                complete(detected, irProtocolInfo);
            }

            @Override
            public void onIrRawLearned(int learnedCode, IoTIrProtocolInfo irProtocolInfo) {
                complete(!detected && learnedCode == code, irProtocolInfo);
            }

            @Override
            public void onFailure(int failedCode, int errorCode, String msg) {
                learned.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }

            private void complete(boolean expected, IoTIrProtocolInfo info) {
                if (expected) {
                    learned.complete(info);
                } else {
                    learned.completeExceptionally(new IllegalStateException("unexpected learn callback"));
                }
            }
        });
        assertTrue(ready.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        hub.pressIrKey(protocol, press);
        return learned.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }

    /** The next IR signal the gateway sent. */
    private static int[] signal() throws Exception {
        int[] signal = hub.irSignals().poll(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertNotNull(signal, "no IR signal sent");
        return signal;
    }
}
