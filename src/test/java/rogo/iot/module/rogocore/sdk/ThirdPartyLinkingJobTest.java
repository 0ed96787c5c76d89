/*
 * Tests account linkings held by ThirdPartyHandler. setUp signs up, verifies with the issued OTP,
 * links an assistant on the account's side and only then signs in. A service linking made with
 * CAMERA_SERVICE (type 64) and an auth code can be found by type and by uuid, gets a new access
 * token on refresh and is gone after disconnect. A null auth code is refused with code 1. The
 * assistant linking (service 1) only disconnects while homegraph is up; while it is down the
 * disconnect reports false and the linking stays.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdAuthInfo;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;
import rogo.iot.standin.SdkSession;

/**
 * Account linkings with third-party services: a service linked by its authorization code, listed, refreshed and disconnected; an assistant linking (made on the
 * assistant's side) listed and disconnected through the homegraph host.
 */
class ThirdPartyLinkingJobTest {
    private static final String USER = "linking@example.com";
    private static final String PASSWORD = "secret-1";
    private static ThirdPartyHandler thirdParty;
    /**
     * Uuid of the assistant linking, used to pick it out of the handler's list.
     */
    private static String assistantKey;

    /** What an app passes for a service it links: the camera provider (service 64). */
    private static final IoTService3rdHandler CAMERA_SERVICE = new IoTService3rdHandler() {
        @Override
        public int getService3rdType() {
            // This type is what the resulting linking reports from getService and what get(64)
            // looks it up by.
            return 64;
        }

        // connect and syncDevices stay empty; only the type and id are needed to start a linking.
        @Override
        public void connect(IoTService3rdCallback service3rdCallback) {
        }

        @Override
        public String getService3rdId() {
            return "fptcamera";
        }

        @Override
        public String getUserServiceId() {
            return null;
        }

        @Override
        public void syncDevices(RequestCallback<Collection<IoTDevice>> syncRequest) {
        }

        @Override
        public IoTService3rdAuthInfo getService3rdAuthInfo() {
            return null;
        }
    };

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.auth(cb -> SmartSdk.signUp(USER, USER, null, PASSWORD, cb));
        String otp = SdkSession.standIn.accounts().otpOf(USER);
        // The OTP from sign-up verifies the account; the same password is passed so signIn below
        // still works with it.
        SdkSession.auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(otp, PASSWORD, cb));
        // linked on the assistant's side before the app signs in
        assistantKey = SdkSession.standIn.accounts().linkAssistant(USER);
        SdkSession.auth(cb -> SmartSdk.signIn(USER, USER, null, PASSWORD, cb));
        thirdParty = SmartSdk.thirdPartyHandler();
    }

    @Test
    void serviceIsLinkedListedRefreshedAndDisconnected() throws Exception {
        IoTLinking linking = SdkSession.result(cb -> thirdParty.startLinking(CAMERA_SERVICE, "auth-code-1", cb));
        assertEquals(64, linking.getService());
        // get is looked up here by service type and later by linking uuid; both must resolve to
        // the same linking.
        assertEquals(linking.getUuid(), thirdParty.get(64).getUuid());
        assertTrue(thirdParty.get3rdLinkings().stream().anyMatch(l -> l.getUuid().equals(linking.getUuid())));

        IoTLinking refreshed = SdkSession.result(cb -> thirdParty.refresh(linking.getUuid(), cb));
        // Refresh issues a new access token, and the handler's stored linking must hold the
        // refreshed one, not the original.
        assertNotEquals(linking.getLinkingInfo().getAccessToken(), refreshed.getLinkingInfo().getAccessToken());
        assertEquals(refreshed.getLinkingInfo().getAccessToken(), thirdParty.get(linking.getUuid()).getLinkingInfo().getAccessToken());

        CompletableFuture<Boolean> disconnected = new CompletableFuture<>();
        // The disconnect callback gets true on success; afterwards the uuid lookup returns null
        // and the list no longer has the linking.
        thirdParty.disconnect(linking, disconnected::complete);
        assertTrue(disconnected.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertNull(thirdParty.get(linking.getUuid()));
        assertTrue(thirdParty.get3rdLinkings().stream().noneMatch(l -> l.getUuid().equals(linking.getUuid())));
    }

    @Test
    void linkingWithoutCodeIsRefused() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTLinking>result(cb -> thirdParty.startLinking(CAMERA_SERVICE, null, cb)));
        // A null auth code fails with error code 1 and the message shown; the failure comes back
        // through the callback.
        assertEquals("1 service id or authentication code is not valid", e.getCause().getMessage());
    }

    @Test
    void assistantLinkingIsListedAndDisconnected() throws Exception {
        IoTLinking assistant = thirdParty.get3rdLinkings().stream().filter(l -> assistantKey.equals(l.getUuid())).findFirst().orElseThrow();
        // Assistant linkings report service 1.
        assertEquals(1, assistant.getService());

        // without a homegraph token the disconnect fails and the linking stays
        SdkSession.standIn.accounts().setHomegraphUp(false);
        CompletableFuture<Boolean> refused = new CompletableFuture<>();
        thirdParty.disconnect(assistant, refused::complete);
        assertFalse(refused.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertTrue(thirdParty.get3rdLinkings().stream().anyMatch(l -> assistantKey.equals(l.getUuid())));
        // Homegraph is restored before the retry, which must now succeed.
        SdkSession.standIn.accounts().setHomegraphUp(true);

        CompletableFuture<Boolean> disconnected = new CompletableFuture<>();
        thirdParty.disconnect(assistant, disconnected::complete);
        assertTrue(disconnected.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertTrue(thirdParty.get3rdLinkings().stream().noneMatch(l -> assistantKey.equals(l.getUuid())));
    }
}
