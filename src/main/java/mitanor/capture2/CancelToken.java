/*
 * Acts as a cancellation handle for one job: a worker thread and an HTTP connection register on
 * it, and cancel interrupts and disconnects whichever are registered. Every mutator locks the
 * token, so registration and cancellation cannot interleave.
 */
package mitanor.capture2;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelToken {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public Thread worker;
    public HttpURLConnection connection;

    public synchronized void cancel() {
        // compareAndSet makes repeated cancel calls return at once.
        if (!cancelled.compareAndSet(false, true)) return;
        Thread currentWorker = worker;
        if (currentWorker != null) currentWorker.interrupt();
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker = null;
        connection = null;
    }

    public synchronized void clearWorker(Thread thread) {
        // Identity check, so a finished thread cannot unregister a newer worker.
        if (worker == thread) worker = null;
    }

    public synchronized void setConnection(HttpURLConnection nextConnection) {
        // A connection arriving after cancel is closed immediately instead of being kept.
        if (cancelled.get()) nextConnection.disconnect();
        else connection = nextConnection;
    }

    public synchronized void clearConnection(HttpURLConnection current) {
        if (connection == current) connection = null;
    }
}
