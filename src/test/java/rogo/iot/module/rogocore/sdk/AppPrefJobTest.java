/*
 * Checks that preference strings stored by key through SmartSdk read back unchanged, survive a
 * fresh sign-in of the same user, and are all gone after sign-out.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.standin.SdkSession;

/** The app's own preference data, kept by the SDK for the signed-in session. */
class AppPrefJobTest {

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
        // Preferences belong to a signed-in session, so the one test runs after this sign-in.
        SdkSession.signUpAndSignIn("pref@example.com", "secret-1");
    }

    @Test
    void valuesAreReadBackAndClearedAtSignOut() throws Exception {
        SmartSdk.setAppPrefData("theme", "{\"dark\":true}");
        SmartSdk.setAppPrefData("lang", "\"vn\"");
        assertEquals("{\"dark\":true}", SmartSdk.getAppPrefData("theme"));
        assertEquals("\"vn\"", SmartSdk.getAppPrefData("lang"));
        // A key that was never set reads as null.
        assertNull(SmartSdk.getAppPrefData("unset"));
        // a new sign-in of the same user keeps them
        SdkSession.auth(cb -> SmartSdk.signIn("pref@example.com", "pref@example.com", null, "secret-1", cb));
        assertEquals("{\"dark\":true}", SmartSdk.getAppPrefData("theme"));

        SdkSession.auth(SmartSdk::signOut);
        // Sign-out drops every stored key, not only the one read first.
        assertNull(SmartSdk.getAppPrefData("theme"));
        assertNull(SmartSdk.getAppPrefData("lang"));
    }
}
