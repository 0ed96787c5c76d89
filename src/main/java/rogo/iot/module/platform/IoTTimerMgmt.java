package rogo.iot.module.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One-shot timers keyed by a task id, run one at a time on a shared daemon thread. Scheduling an
 * id that is pending replaces it.
 */
public final class IoTTimerMgmt {
    private static final String TAG = "IoTTimerMgmt";

    private static ScheduledThreadPoolExecutor executor;
    private static final Map<String, Task> tasks = new HashMap<>();
    /**
     * Last delay given for each id that is pending or running, for scheduleRunnable(id, runnable).
     */
    private static final Map<String, Long> delays = new HashMap<>();

    private IoTTimerMgmt() {
    }

    public static synchronized void init() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });
            executor.setRemoveOnCancelPolicy(true);
        }
    }

    public static synchronized void scheduleRunnable(long delayMs, String taskId, Runnable runnable) {
        init();
        cancel(taskId);
        delays.put(taskId, delayMs);
        Task task = new Task(taskId, runnable);
        tasks.put(taskId, task);
        task.future = executor.schedule(task, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules again with the delay last given for this id (0 if none).
     */
    public static synchronized void scheduleRunnable(String taskId, Runnable runnable) {
        Long delayMs = delays.get(taskId);
        scheduleRunnable(delayMs != null ? delayMs : 0, taskId, runnable);
    }

    public static synchronized void removeRunnable(String taskId) {
        cancel(taskId);
        delays.remove(taskId);
    }

    private static void cancel(String taskId) {
        Task old = tasks.remove(taskId);
        if (old != null) {
            old.future.cancel(false);
        }
    }

    private static final class Task implements Runnable {
        private final String taskId;
        private final Runnable runnable;
        private ScheduledFuture<?> future;

        private Task(String taskId, Runnable runnable) {
            this.taskId = taskId;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            synchronized (IoTTimerMgmt.class) {
                if (tasks.get(taskId) != this) {
                    return;
                }
                tasks.remove(taskId);
            }
            try {
                runnable.run();
            } catch (Throwable t) {
                ILogR.E(TAG, "run", taskId, t);
            }
            synchronized (IoTTimerMgmt.class) {
                // Keep the delay only while the task rescheduled itself.
                if (!tasks.containsKey(taskId)) {
                    delays.remove(taskId);
                }
            }
        }
    }
}
