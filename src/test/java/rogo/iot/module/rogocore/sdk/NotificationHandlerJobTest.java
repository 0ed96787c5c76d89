/*
 * Checks that a notification handler set on a new SmartSdk is given the signed-up user's id as its
 * topic during sign-in, and no other topic.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.standin.SdkSession;

/** The app's notification handler is asked, at sign-in, to subscribe the user's topic. */
class NotificationHandlerJobTest {
    @BeforeAll
    static void start() throws Exception {
        // Runs once before the test, not before each one.
        SdkSession.start();
    }

    @Test
    void signInSubscribesTheUsersTopic() throws Exception {
        // A thread-safe list, so topics the handler adds on whichever thread calls it are seen by
        // the assertion.
        List<String> topics = new CopyOnWriteArrayList<>();
        new SmartSdk().setNotificationHandler(topics::add);

        SdkSession.signUpAndSignIn("push@example.com", "secret-1");
        // Comparing as sets ignores order and repeats, so the same topic subscribed twice still
        // passes, while any other topic fails.
        assertEquals(Set.of(SdkSession.standIn.accounts().userIdOf("push@example.com")), new HashSet<>(topics));
    }
}
