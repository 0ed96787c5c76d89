package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubStandIn;

/**
 * A Wi-Fi gateway set up with the cloud-config code the SDK generates. The hub stand-in
 * takes the code as a user types it in, with its own id (the verifyId the app passes), and joins
 * the user's location through the cloud.
 */
class GatewaySetupJobTest {
    private static final String USER = "gateway@example.com";
    private static final String PASSWORD = "secret-1";
    /** The gateway's own id, as the app reads it off the gateway. */
    private static final String GATEWAY_ID = "GW0A01";

    private static IoTLocation home;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        home = SdkSession.signInAtHome(USER, PASSWORD);
        // the cloud's device-added event reaches the app only on the MQTT connection the SDK opens after sign-in
        SdkSession.awaitMqtt();
    }

    /** The gateway given the code joins the app's location, and the app gets it before the countdown ends. */
    @Test
    void gatewayGivenTheCodeIsAdded() throws Exception {
        Setup setup = new Setup();
        SmartSdk.configGatewayDeviceHandler().setupGatewayDevice(GATEWAY_ID, setup);
        String code = setup.code.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        HubStandIn hub = HubStandIn.setupWithCode(SdkSession.standIn, GATEWAY_ID, code);
        IoTDevice gateway = setup.result.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals(hub.gateway().uuid, gateway.getUuid());
        assertEquals(code, gateway.getDesc());
        assertEquals(home.getUuid(), gateway.getLocationId());
        assertNotNull(SmartSdk.deviceHandler().get(gateway.getUuid()));
    }

    /** Cancelling while waiting for the gateway reports onCancelled. */
    @Test
    void cancelledSetupReportsCancelled() throws Exception {
        Setup setup = new Setup();
        SmartSdk.configGatewayDeviceHandler().setupGatewayDevice(GATEWAY_ID, setup);
        setup.code.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        SmartSdk.configGatewayDeviceHandler().cancel();
        setup.cancelled.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }

    private static final class Setup implements RequestAddGatewayCallback {
        final CompletableFuture<String> code = new CompletableFuture<>();
        final CompletableFuture<IoTDevice> result = new CompletableFuture<>();
        final CompletableFuture<Void> cancelled = new CompletableFuture<>();

        @Override
        public void onVerifyCodeGenerated(String verifyCode) {
            code.complete(verifyCode);
        }

        @Override
        public void onTimeCountDown(int seconds) {
        }

        @Override
        public void onSuccess(IoTDevice ioTDevice) {
            result.complete(ioTDevice);
        }

        @Override
        public void onFailure(int errorCode, String msg) {
            code.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            result.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
        }

        @Override
        public void onCancelled() {
            cancelled.complete(null);
        }
    }
}
