package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.camera.IpCameraStandIn;

/** IP cameras, found on the camera stand-in and added through the cloud stand-in. */
class IpCameraJobTest {
    /** The manufacturer discovery handles. */
    private static final int MANUFACTURER = 214;
    private static IpCameraStandIn camera;

    @BeforeAll
    static void signIn() throws Exception {
        camera = new IpCameraStandIn(0, "admin", "cam-pass-1", "IPC-T1", "SN0001", "a0:b1:c2:d3:e4:f5", "V5.1.0");
        SdkSession.start();
        SdkSession.signInAtHome("cameras@example.com", "secret-1");
    }

    @AfterAll
    static void stopCamera() {
        camera.stop();
    }

    @Test
    void discoverAddAndUpdatePassword() throws Exception {
        IoTIpCameraFound found = discover("cam-pass-1");
        assertEquals("IPC-T1", found.getModel());
        assertEquals("SN0001", found.getSerialNumber());
        assertEquals("a0:b1:c2:d3:e4:f5", found.getMac());
        assertEquals("127.0.0.1", found.getUrl());

        // adding needs the MQTT connection the SDK opens after sign-in; it reports no event for it
        SdkSession.awaitMqtt();
        IoTDevice device = SdkSession.result(cb -> SmartSdk.ipCameraHandler().addIpCamera(found, "Porch", null, cb));
        assertNotNull(device.getUuid());
        assertEquals("Porch", SmartSdk.deviceHandler().get(device.getUuid()).getLabel());
        assertEquals("rtsp://admin:cam-pass-1@127.0.0.1:554/Streaming/Channels/101",
                SmartSdk.ipCameraHandler().getUrlRtspStreaming(device.getUuid()));

        SdkSession.<IoTDevice>result(cb -> SmartSdk.ipCameraHandler().updatePassword(device.getUuid(), "viewer", "cam-pass-2", cb));
        assertEquals("rtsp://viewer:cam-pass-2@127.0.0.1:554/Streaming/Channels/101",
                SmartSdk.ipCameraHandler().getUrlRtspStreaming(device.getUuid()));
    }

    @Test
    void wrongPasswordIsRefused() {
        ExecutionException e = assertThrows(ExecutionException.class, () -> discover("wrong"));
        assertTrue(e.getCause().getMessage().startsWith("401"), e.getCause().getMessage());
    }

    private static IoTIpCameraFound discover(String password) throws Exception {
        CompletableFuture<IoTIpCameraFound> done = new CompletableFuture<>();
        SmartSdk.ipCameraHandler().discoveryIpCamera("127.0.0.1", camera.port(), "admin", password, MANUFACTURER,
                new DiscoveryIpCameraCallback() {
                    @Override
                    public void onDiscoveryFailure(String msg) {
                        done.completeExceptionally(new IllegalStateException(msg));
                    }

                    @Override
                    public void onIpCameraFound(IoTIpCameraFound ioTIpCameraFound) {
                        done.complete(ioTIpCameraFound);
                    }
                });
        return done.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
