/*
 * Drives one account through its lifecycle via SmartSdk's static calls, with the server side
 * reached through SdkSession, and checks isAuthenticated after every step. Sign-up leaves the
 * session signed out until the OTP read back from SdkSession.standIn's account store is submitted;
 * forgot issues a fresh OTP that replaces the password. Both tests share one SDK session, so each
 * uses its own email to keep its account apart.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.standin.SdkSession;

/** Sign-up, verify, sign-in, forgot, sign-out and disable, against the sign-in stand-in. */
class AccountJobTest {

    /**
     * Runs once before both tests, because SmartSdk's session state is reached statically and is
     * shared by every test in the class.
     */
    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
    }

    @Test
    void signUpVerifySignInForgotAndSignOut() throws Exception {
        String user = "account@example.com";
        // Sign-up alone does not authenticate; the account is confirmed only once the OTP recorded
        // for this user is submitted.
        SdkSession.auth(cb -> SmartSdk.signUp(user, user, null, "secret-1", cb));
        assertFalse(SmartSdk.isAuthenticated());
        String otp = SdkSession.standIn.accounts().otpOf(user);
        // The same call both verifies the new account and sets its password, and its success
        // leaves the SDK signed in.
        SdkSession.auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(otp, "secret-1", cb));
        assertTrue(SmartSdk.isAuthenticated());
        signOut();

        // A wrong password fails the callback, which reaches the test as an ExecutionException
        // from SdkSession.auth, and the session stays signed out.
        assertThrows(ExecutionException.class, () -> signIn(user, "wrong-password"));
        assertFalse(SmartSdk.isAuthenticated());
        signIn(user, "secret-1");
        assertTrue(SmartSdk.isAuthenticated());
        signOut();

        SdkSession.auth(cb -> SmartSdk.forgot(user, cb));
        String newOtp = SdkSession.standIn.accounts().otpOf(user);
        SdkSession.auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(newOtp, "secret-2", cb));
        assertTrue(SmartSdk.isAuthenticated());
        signOut();
        // After the forgot flow set "secret-2", the first password must be refused.
        assertThrows(ExecutionException.class, () -> signIn(user, "secret-1"));
        signIn(user, "secret-2");
        assertTrue(SmartSdk.isAuthenticated());
    }

    @Test
    void disabledAccountCannotSignIn() throws Exception {
        String user = "disabled@example.com";
        SdkSession.signUpAndSignIn(user, "secret-1");
        // disableAccount takes a SuccessStatusCallback, so it is bridged to a future by hand, and
        // a failure carries its code and message.
        CompletableFuture<Void> disabled = new CompletableFuture<>();
        SmartSdk.disableAccount(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                disabled.complete(null);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                disabled.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        // Blocks at most SdkSession.TIMEOUT seconds; an onFailure surfaces here as an
        // ExecutionException.
        disabled.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertFalse(SmartSdk.isAuthenticated());

        ExecutionException e = assertThrows(ExecutionException.class, () -> signIn(user, "secret-1"));
        // The cause's message joins the error code and text with a space, here 10000 and "Account
        // is deleted".
        assertEquals("10000 Account is deleted", e.getCause().getMessage());
        assertFalse(SmartSdk.isAuthenticated());
    }

    private static void signIn(String user, String password) throws Exception {
        // The email is passed as both of the first two arguments, with null for the third.
        SdkSession.auth(cb -> SmartSdk.signIn(user, user, null, password, cb));
    }

    private static void signOut() throws Exception {
        // Every caller thereby also asserts that signing out clears the session.
        SdkSession.auth(SmartSdk::signOut);
        assertFalse(SmartSdk.isAuthenticated());
    }
}
