/*
 * Tests sign-in with a login token and the token-for-token exchange. setUp creates the user and a
 * Home location, then signs out, so each test starts signed out. One test signs in with the token,
 * sees the location come back from the cloud and finds the token refused on a second use. The
 * other exchanges a token for an access and refresh token pair without authenticating, and a
 * repeat exchange fails.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;

/**
 * Sign-in with a login token, as a partner server hands the app one, and the exchange of a
 * login token for an access token without signing in.
 */
class TokenSignInJobTest {
    private static final String USER = "token@example.com";
    private static IoTLocation home;

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
        SdkSession.signUpAndSignIn(USER, "secret-1");
        // This location proves, after a token sign-in, that the user's data was loaded.
        home = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Home", "", cb));
        // Signing out here makes both tests start unauthenticated.
        SdkSession.auth(SmartSdk::signOut);
    }

    @Test
    void loginTokenSignsInThatUser() throws Exception {
        String token = SdkSession.standIn.accounts().loginTokenOf(USER);
        SdkSession.auth(cb -> SmartSdk.signIn(token, cb));
        assertTrue(SmartSdk.isAuthenticated());
        // the user's data comes back from the cloud
        assertEquals("Home", SmartSdk.locationHandler().get(home.getUuid()).getLabel());
        SdkSession.auth(SmartSdk::signOut);
        // a login token is good for one exchange
        assertThrows(ExecutionException.class, () -> SdkSession.auth(cb -> SmartSdk.signIn(token, cb)));
        assertFalse(SmartSdk.isAuthenticated());
    }

    @Test
    void customTokenGivesAccessTokenOfThatUser() throws Exception {
        String token = SdkSession.standIn.accounts().loginTokenOf(USER);
        String[] tokens = exchange(token).get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        // tokens[0] is the access token; the accounts side maps it back to the same user id as
        // USER.
        assertEquals(SdkSession.standIn.accounts().userIdOf(USER), SdkSession.standIn.accounts().userIdOfToken(tokens[0]));
        assertNotNull(tokens[1]);
        // The exchange alone never signs the SDK in.
        assertFalse(SmartSdk.isAuthenticated());
        assertThrows(ExecutionException.class, () -> exchange(token).get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    /**
     * Wraps the callback in a future. Success yields {accessToken, refreshToken}; failure
     * completes exceptionally with "errorCode message", which makes get throw ExecutionException.
     */
    private static CompletableFuture<String[]> exchange(String token) {
        CompletableFuture<String[]> done = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(token, new GetTokenFromLoginTokenCallback() {
            @Override
            public void onAccessToken(String accessToken, String refreshToken) {
                done.complete(new String[]{accessToken, refreshToken});
            }

            @Override
            public void onGetTokenFailure(int errorCode, String message) {
                done.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        return done;
    }
}
