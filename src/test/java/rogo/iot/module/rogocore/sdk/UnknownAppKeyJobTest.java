package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.standin.CloudStandIn;
import rogo.iot.standin.SdkSession;

/**
 * A key pair the cloud does not know. Init takes any non-blank pair (it has no cloud to ask);
 * the refusal comes back on the first call the SDK answers with the cloud's reply: sign-up.
 */
class UnknownAppKeyJobTest {

    @BeforeAll
    static void start() throws Exception {
        SdkSession.standIn = CloudStandIn.start(0, 0, SdkSession.APP_KEY, SdkSession.APP_SECRET, SdkSession.PARTNER_ID);
        System.setProperty(IoTHttpRequestBase.CLOUD_URL_SETTING, SdkSession.standIn.url());
        System.setProperty("rogo.iot.data.dir", Files.createTempDirectory("sdk-session").toString());
        new SmartSdk().initV2(SdkSession.APP_KEY, "not-the-secret");
    }

    @Test
    void unknownKeyPairIsRefused() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.auth(cb -> SmartSdk.signUp("nokey@example.com", "nokey@example.com", null, "secret-1", cb)));
        assertTrue(e.getCause().getMessage().startsWith("403 "), e.getCause().getMessage());
    }
}
