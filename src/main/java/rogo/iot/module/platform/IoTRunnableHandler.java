package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs posted Runnables one at a time, in order, on its own worker thread. The thread is a daemon
 * and ends after a while without work; the next post starts a new one.
 */
public class IoTRunnableHandler {
    private static final String TAG = "IoTRunnableHandler";

    private final ScheduledThreadPoolExecutor executor;
    /**
     * Posts not yet started, in posting order.
     */
    private final List<Post> posts = new ArrayList<>();

    IoTRunnableHandler() {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        executor.setKeepAliveTime(10, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        synchronized (posts) {
            Post post = new Post(runnable);
            posts.add(post);
            post.future = executor.schedule(post, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels every pending post of this exact Runnable instance; a run already started goes on.
     */
    public void removeCallbacks(Runnable runnable) {
        synchronized (posts) {
            Iterator<Post> iterator = posts.iterator();
            while (iterator.hasNext()) {
                Post post = iterator.next();
                if (post.runnable == runnable) {
                    iterator.remove();
                    post.future.cancel(false);
                }
            }
        }
    }

    private final class Post implements Runnable {
        private final Runnable runnable;
        private ScheduledFuture<?> future;

        private Post(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            synchronized (posts) {
                if (!posts.remove(this)) {
                    return;
                }
            }
            try {
                runnable.run();
            } catch (Throwable t) {
                ILogR.E(TAG, "run", t);
            }
        }
    }
}
