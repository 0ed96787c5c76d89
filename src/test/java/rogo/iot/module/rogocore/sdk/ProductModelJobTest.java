/*
 * Checks two lookup paths after sign-in. The first covers product models fetched from the cloud:
 * they are found by product id and are still found after a resync. The second covers attribute
 * descriptions and text labels parsed from streams that the test puts on SmartSdk static fields.
 * Those fields must be set before SdkSession.start and sign-in. The label test then polls until
 * streamFileTextResource becomes null before reading anything back.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.standin.SdkSession;

/**
 * The product models the cloud serves reach the SDK's lookups; the descriptions and labels
 * the app hands in as streams are read back through the SDK's getters.
 */
class ProductModelJobTest {

    @BeforeAll
    static void signIn() throws Exception {
        // the app hands in its description files before it starts the SDK; they load after sign-in
        SmartSdk.streamFileAttributeDesc = stream("[{\"attribute\":1,\"labelId\":\"attr_onoff\"}]");
        // Both entries share the labelId attr_onoff, one per locate value; the language set below
        // decides which text getLabel returns.
        SmartSdk.streamFileTextResource = new InputStream[]{
                stream("[{\"labelId\":\"attr_onoff\",\"locate\":\"vn\",\"text\":\"Bật tắt\"},"
                        + "{\"labelId\":\"attr_onoff\",\"locate\":\"en\",\"text\":\"Power\"}]")};
        // With "en", getLabel("attr_onoff") is expected to give "Power" rather than the "vn" text.
        SmartSdk.language = "en";
        SdkSession.start();
        SdkSession.signUpAndSignIn("models@example.com", "secret-1");
    }

    @Test
    void modelsOfTheCloudAreLookedUpAndResynced() throws Exception {
        IoTProductModel camera = SmartSdk.getProductModel("RGCMIP000D0001");
        assertEquals("IP camera", camera.getName());
        assertEquals(13, camera.getDevType());
        // An unknown product id gives null, not an exception.
        assertNull(SmartSdk.getProductModel("NO-SUCH-MODEL"));

        CompletableFuture<Void> resynced = new CompletableFuture<>();
        SmartSdk.resyncListModel(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                resynced.complete(null);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                resynced.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        // Blocks until the resync reports, so the lookup below runs against the resynced list; a
        // reported failure is thrown here as ExecutionException.
        resynced.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals("IP camera", SmartSdk.getProductModel("RGCMIP000D0001").getName());
    }

    @Test
    void descriptionsAndLabelsOfTheAppStreamsAreReadBack() throws Exception {
        // loaded on a thread of the SDK's own, with no callback: poll
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(SdkSession.TIMEOUT);
        // Ends when the field is null or the deadline passes; on timeout the loop simply falls
        // through and the assertions below report the failure.
        while (SmartSdk.streamFileTextResource != null && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        // Attribute 1 comes from the description stream, whose only entry maps it to attr_onoff.
        IoTDescAttribute power = SmartSdk.getAttributeDesc(1);
        assertNotNull(power);
        assertEquals("Power", SmartSdk.getLabel(power.getLabelId()));
        // An unknown label gives the empty string, not null.
        assertEquals("", SmartSdk.getLabel("no_such_label"));
    }

    private static InputStream stream(String json) {
        // Encoded as UTF-8 so the non-ASCII label text keeps its characters as bytes.
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }
}
