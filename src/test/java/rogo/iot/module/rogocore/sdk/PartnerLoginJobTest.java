/*
 * Exercises partner OTP sign-in. An OTP is requested for a phone, read back from the account
 * store, exchanged for a login token, and the token signs the SDK in. requestOtp turns the SDK's
 * callback into a future so that each step blocks until the SDK answers or the timeout passes. The
 * failure cases, a wrong OTP and a partner other than PARTNER, are expected to surface as
 * ExecutionException.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.standin.SdkSession;

/** Partner OTP login; the only partner the SDK serves is "FPT", whatever the app key's partner. */
class PartnerLoginJobTest {
    private static final String PARTNER = "FPT";

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
    }

    @Test
    void otpFromPartnerGivesLoginTokenThatSignsIn() throws Exception {
        String phone = "0901234567";
        requestOtp(phone, PARTNER);
        // The code is read from the account store, because requestOtp reports only success or
        // failure.
        String otp = SdkSession.standIn.accounts().otpOf(phone);
        String token = SdkSession.result(cb -> SmartSdk.getLoginTokenForPartner(phone, otp, PARTNER, cb));
        SdkSession.auth(cb -> SmartSdk.signIn(token, cb));
        assertTrue(SmartSdk.isAuthenticated());
    }

    @Test
    void wrongOtpGivesNoToken() throws Exception {
        String phone = "0907654321";
        requestOtp(phone, PARTNER);
        // Picks a code sure to differ from the real one: "000000", or "111111" when the real OTP
        // happens to be "000000".
        String wrong = SdkSession.standIn.accounts().otpOf(phone).equals("000000") ? "111111" : "000000";
        assertThrows(ExecutionException.class, () -> SdkSession.<String>result(cb -> SmartSdk.getLoginTokenForPartner(phone, wrong, PARTNER, cb)));
    }

    @Test
    void otherPartnerFails() {
        // The OTP request and the token exchange must each fail for an unknown partner; the token
        // call runs with no OTP ever requested.
        assertThrows(ExecutionException.class, () -> requestOtp("0901234567", "OTHER"));
        assertThrows(ExecutionException.class, () -> SdkSession.<String>result(cb -> SmartSdk.getLoginTokenForPartner("0901234567", "123456", "OTHER", cb)));
    }

    private static void requestOtp(String phone, String partnerId) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        SmartSdk.requestOtpPartner(phone, partnerId, new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Code and message are joined with a space, so the cause message starts with the
                // error code.
                done.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        // If no callback comes, this throws TimeoutException rather than ExecutionException, which
        // the assertThrows calls in otherPartnerFails do not accept.
        done.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
