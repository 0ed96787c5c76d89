/*
 * Exercises the handler from IoTPlatform.facRunnableHandler with real delays, waiting on latches
 * instead of fixed sleeps. One test checks that removeCallbacks cancels every pending post of one
 * Runnable instance while a different pending post still runs. The other checks that an immediate
 * post runs before a delayed one queued earlier.
 */
package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IoTRunnableHandlerTest {

    @Test
    void removeCallbacksCancelsOnlyThatRunnable() throws InterruptedException {
        IoTRunnableHandler handler = IoTPlatform.facRunnableHandler();
        AtomicInteger removed = new AtomicInteger();
        Runnable toRemove = removed::incrementAndGet;
        CountDownLatch kept = new CountDownLatch(1);

        handler.postDelayed(toRemove, 100);
        handler.postDelayed(toRemove, 150);
        handler.postDelayed(kept::countDown, 200);
        // Both pending posts of toRemove are cancelled, while the runnable due at 200 ms must
        // still fire, which also shows the handler was running when removed is read.
        handler.removeCallbacks(toRemove);

        assertTrue(kept.await(2, TimeUnit.SECONDS));
        assertEquals(0, removed.get());
    }

    @Test
    void postsRunInOrder() throws InterruptedException {
        IoTRunnableHandler handler = IoTPlatform.facRunnableHandler();
        List<Integer> order = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        handler.postDelayed(() -> order.add(2), 50);
        handler.post(() -> order.add(1));
        // done fires at 100 ms, after the 50 ms post, so both entries are in the list by the time
        // the latch opens.
        handler.postDelayed(done::countDown, 100);

        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2), order);
    }
}
