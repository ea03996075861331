package mitanor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: the main handler, a small worker pool for translation work and a single
 * I/O thread for backend policy calls.
 */
public abstract class ThreadUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService workerPool = Executors.newFixedThreadPool(2);
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public static void postToMainDelayed(Runnable task, long delayMs) {
        mainHandler.postDelayed(task, delayMs);
    }
}
