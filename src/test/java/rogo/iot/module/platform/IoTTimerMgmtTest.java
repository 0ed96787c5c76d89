/*
 * Tests the static IoTTimerMgmt scheduler, where each pending task is keyed by a string id. init
 * runs once for the class before any scheduling. The cases cover replacing a task by scheduling
 * the same id again, cancelling by id, and the overload without a delay, which is expected to
 * reuse the delay last given for that id.
 */
package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IoTTimerMgmtTest {

    @BeforeAll
    static void init() {
        IoTTimerMgmt.init();
    }

    @Test
    void schedulingAnExistingIdReplacesIt() throws InterruptedException {
        AtomicInteger first = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        IoTTimerMgmt.scheduleRunnable(100, "replace", first::incrementAndGet);
        // Same id "replace": the 150 ms task should replace the 100 ms one, so first never runs.
        IoTTimerMgmt.scheduleRunnable(150, "replace", second::countDown);

        assertTrue(second.await(2, TimeUnit.SECONDS));
        // Extra margin past the 100 ms mark of the replaced task, so a task that had not been
        // cancelled would have had time to bump first.
        Thread.sleep(100);
        assertEquals(0, first.get());
    }

    @Test
    void removeRunnableCancelsThePendingTask() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        IoTTimerMgmt.scheduleRunnable(100, "remove", runs::incrementAndGet);
        IoTTimerMgmt.removeRunnable("remove");

        Thread.sleep(300);
        assertEquals(0, runs.get());
    }

    @Test
    void rescheduleWithoutDelayReusesTheLastDelay() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        long[] times = new long[3];
        AtomicInteger runs = new AtomicInteger();
        long start = System.nanoTime();
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                int n = runs.incrementAndGet();
                times[n] = System.nanoTime();
                if (n < 2) {
                    // Rescheduled from inside its own run with no delay; the id's last delay, 200
                    // ms, is expected to apply again.
                    IoTTimerMgmt.scheduleRunnable("retry", this);
                } else {
                    done.countDown();
                }
            }
        };
        IoTTimerMgmt.scheduleRunnable(200, "retry", retry);

        assertTrue(done.await(3, TimeUnit.SECONDS));
        // times is indexed by run number, 1 and 2, so slot 0 stays unused; both the first delay
        // and the gap between runs must be at least 200 ms.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(times[1] - start) >= 200);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(times[2] - times[1]) >= 200);
    }
}
