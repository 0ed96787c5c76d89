/*
 * Tests Spotify Connect pairing of a speaker on a hub. The account is first linked as native
 * service 48, then linkingDeviceSpotifyAccountByConnect hands the callback a pairing code, and the
 * test enters that code at the hub. Both tests share the hub, speaker and handler built once in
 * setUp. Each callback sends its first terminal event to one future and any later terminal event
 * to `after`. Each test then checks that `after` is still empty once the countdown plus two
 * seconds has passed, so every pairing reports exactly one end.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * A speaker behind the gateway (hub stand-in) linked by Spotify Connect pairing to the
 * Spotify account the user linked (service 48), read back, and unlinked.
 */
class SpotifyLinkingJobTest {
    private static final String USER = "spotify@example.com";
    private static final String PASSWORD = "secret-1";
    private static final int SPOTIFY_SERVICE = 48;
    /**
     * Countdown length passed to the pairing call; the "nothing follows" waits use this plus 2,
     * that is 5 seconds, so they outlast the countdown.
     */
    private static final int PAIRING_SECONDS = 3;

    private static HubStandIn hub;
    private static HubDevice speaker;
    private static ThirdPartyHandler thirdParty;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
        speaker = SdkSession.addDevice(hub, "Speaker", "RGWLSP40010001", 1);
        // Both tests use this same handler instance, so link state on the speaker carries from one
        // test to the next.
        thirdParty = SmartSdk.thirdPartyHandler();
    }

    /** The code the app shows, entered in the Spotify app, links the account; only success follows; unlink clears it. */
    @Test
    void speakerIsLinkedByItsPairingCodeAndUnlinked() throws Exception {
        // The account uuid from this linking is what the hub sends back as the Spotify id once it
        // accepts the code, so the success payload can be checked against it.
        IoTLinking account = SdkSession.result(cb -> thirdParty.startLinkingNativeService(SPOTIFY_SERVICE, "spotify-auth-code", cb));
        CompletableFuture<IoTSpotifyServiceInfo> linked = new CompletableFuture<>();
        CompletableFuture<String> after = new CompletableFuture<>();
        thirdParty.linkingDeviceSpotifyAccountByConnect(speaker.uuid, PAIRING_SECONDS, new RequestLinkSpotifyAccountCallback() {
            @Override
            public void onPairingCode(String code) {
                // Entering the code at the hub, with this account's uuid and the name "Listener",
                // is what leads to onSuccess; a wrong code or no call here would end in failure or
                // timeout instead.
                hub.acceptSpotifyCode(code, account.getUuid(), "Listener");
            }

            // Countdown ticks are ignored; only terminal events matter here.
            @Override
            public void onTimeCountDown(int seconds) {
            }

            @Override
            public void onSuccess(IoTSpotifyServiceInfo spotifyServiceInfo) {
                linked.complete(spotifyServiceInfo);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                end(errorCode + " " + msg);
            }

            @Override
            public void onTimeOut() {
                end("timeout");
            }

            // completeExceptionally returns false when linked already holds a value, for example
            // after onSuccess, and the outcome then goes to `after` as an end that contradicts it.
            // If a failure comes first, linked fails and the get below throws ExecutionException.
            private void end(String outcome) {
                if (!linked.completeExceptionally(new IllegalStateException(outcome))) {
                    after.complete(outcome);
                }
            }
        });
        IoTSpotifyServiceInfo info = linked.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals(account.getUuid(), info.getSpotifyId());
        // After success the handler answers from its own state: the device's service info carries
        // the name given at the hub, and the device's linking is the account linked above.
        assertEquals("Listener", thirdParty.getSpotifyServiceInfoOnDevice(speaker.uuid).getSpotifyName());
        assertEquals(account.getUuid(), thirdParty.getLinkingSpotifyByDevice(speaker.uuid).getUuid());
        // past the pairing's countdown and ack wait: nothing contradicts the success
        assertThrows(TimeoutException.class, () -> after.get(PAIRING_SECONDS + 2, TimeUnit.SECONDS));

        CompletableFuture<Boolean> unlinked = new CompletableFuture<>();
        // The unlink callback gets a boolean, and the test expects true.
        thirdParty.unlinkSpotifyAccount(speaker.uuid, unlinked::complete);
        assertTrue(unlinked.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        // After unlinking, both per-device lookups return null rather than stale data.
        assertNull(thirdParty.getSpotifyServiceInfoOnDevice(speaker.uuid));
        assertNull(thirdParty.getLinkingSpotifyByDevice(speaker.uuid));
    }

    /** A code never entered ends the pairing with the speaker's timeout failure; no countdown timeout follows it. */
    @Test
    void pairingNobodyEntersEndsOnce() throws Exception {
        // `ended` takes the first outcome; `after` catches any second one.
        CompletableFuture<String> ended = new CompletableFuture<>();
        CompletableFuture<String> after = new CompletableFuture<>();
        thirdParty.linkingDeviceSpotifyAccountByConnect(speaker.uuid, PAIRING_SECONDS, new RequestLinkSpotifyAccountCallback() {
            @Override
            public void onPairingCode(String code) {
            }

            @Override
            public void onTimeCountDown(int seconds) {
            }

            @Override
            public void onSuccess(IoTSpotifyServiceInfo spotifyServiceInfo) {
                end("success");
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                end(errorCode + " " + msg);
            }

            @Override
            public void onTimeOut() {
                end("timeout");
            }

            private void end(String outcome) {
                // complete returns false once ended is already set, so only a second terminal
                // event reaches `after`.
                if (!ended.complete(outcome)) {
                    after.complete(outcome);
                }
            }
        });
        // "-1 Timeout" is onFailure(-1, "Timeout") from the speaker, not onTimeOut, which would
        // give "timeout"; the case of the letters tells the two paths apart.
        assertEquals("-1 Timeout", ended.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        // Waits 3 + 2 = 5 seconds; a timeout here means no late onTimeOut or success followed the
        // failure.
        assertThrows(TimeoutException.class, () -> after.get(PAIRING_SECONDS + 2, TimeUnit.SECONDS));
    }
}
