/*
 * Tests camera setup through Config3rdCameraDeviceHandler after signing in at home. An ezviz
 * camera is configured, stored in the app's location and queried for streaming info. An fpt camera
 * is refused on both calls with "-1 not supported".
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.standin.SdkSession;

/**
 * A third-party cloud camera added through the cloud (Ezviz: the partner account from the
 * user's extra info, then the camera added) and its streaming info read back; FPT is not supported.
 */
class ThirdPartyCameraJobTest {
    private static Config3rdCameraDeviceHandler cameras;

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.signInAtHome("camera@example.com", "secret-1");
        // One handler shared by both tests; sign-in must come first because the camera is added
        // through the cloud.
        cameras = SmartSdk.config3rdCameraDeviceHandler();
    }

    @Test
    void ezvizCameraIsAddedAndGivesItsStreamingInfo() throws Exception {
        // The serial reappears in the stored MAC as "EZVIZ-D01234567", and "verify-1" comes back
        // later as the streaming verify code.
        IoTDevice camera = SdkSession.result(cb -> cameras.startConfig("ezviz", "D01234567", "ABCDEF", "verify-1", "Front door", null, cb));
        assertEquals("Front door", camera.getLabel());
        IoTDevice stored = SmartSdk.deviceHandler().get(camera.getUuid());
        assertEquals("EZVIZ-D01234567", stored.getMac());
        // The camera is placed in the app's current location.
        assertEquals(SmartSdk.getAppLocation(), stored.getLocationId());

        // The streaming info pairs an access token and account id with the verify code given at
        // setup.
        IoT3rdCameraInfo info = SdkSession.result(cb -> cameras.getStreamingInfo("ezviz", camera.getUuid(), cb));
        assertNotNull(info.getAccessToken());
        assertNotNull(info.getAccountId());
        assertEquals("verify-1", info.getVerifyCode());
    }

    @Test
    void fptIsNotSupported() {
        // A callback failure surfaces as ExecutionException whose cause message is "errorCode
        // message", here -1 and "not supported".
        ExecutionException config = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTDevice>result(cb -> cameras.startConfig("fpt", "F0001", "A", "v", "Gate", null, cb)));
        assertEquals("-1 not supported", config.getCause().getMessage());
        ExecutionException streaming = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoT3rdCameraInfo>result(cb -> cameras.getStreamingInfo("fpt", "F0001", cb)));
        assertEquals("-1 not supported", streaming.getCause().getMessage());
    }
}
