/*
 * Connects a screen capture to a translation run for one request, identified by its CancelToken.
 * On a captured bitmap it asks the ScreenTranslator whether the request is still current. If so,
 * it shows the scan sweep and hands the work to ThreadUtils.workerPool. On a capture error it
 * hides the sweep and reports the error only if this token is still the pending, uncancelled task.
 * onBegin runs first on both paths.
 */
package mitanor.capture2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.gt.translate.core.TranslateCallback;

import mitanor.util.ThreadUtils;

public final class TranslateTask implements CaptureCallback {
    public final Runnable onBegin;
    public final CancelToken cancelToken;
    public final Rect region;
    public final TranslateCallback callback;
    public final ScreenTranslator translator;

    public TranslateTask(ScreenTranslator translator, Runnable onBegin, CancelToken cancelToken,
                         Rect region, TranslateCallback callback) {
        this.translator = translator;
        this.onBegin = onBegin;
        this.cancelToken = cancelToken;
        this.region = region;
        this.callback = callback;
    }

    @Override
    public void onCaptured(Bitmap bitmap) {
        if (onBegin != null) onBegin.run();
        // For a stale request the bitmap is recycled here, since nothing else will receive it.
        if (!translator.isCurrent(cancelToken)) {
            bitmap.recycle();
            return;
        }
        translator.scanOverlay.showScanOverlay(translator.activityProvider.getActivity());
        ThreadUtils.workerPool.execute(() -> runTranslation(cancelToken, bitmap, region, callback));
    }

    @Override
    public void onError(String message) {
        if (onBegin != null) onBegin.run();
        translator.scanOverlay.removeScanOverlay();
        boolean current = false;
        // The check and the clear happen under the translator's lock, so the error is reported
        // only while this token is still the pending task, and only once.
        synchronized (translator) {
            if (translator.pendingTask == cancelToken && !cancelToken.cancelled.get()) {
                translator.pendingTask = null;
                current = true;
            }
        }
        if (current && callback != null) {
            callback.onError(message);
        }
    }

    private void runTranslation(CancelToken cancelToken, Bitmap bitmap, Rect region,
                                TranslateCallback callback) {
        Thread worker = Thread.currentThread();
        // Registration happens under the token's lock, the same one cancel uses. Either cancel
        // later sees this thread and interrupts it, or cancel already happened and the thread
        // interrupts itself.
        synchronized (cancelToken) {
            if (cancelToken.cancelled.get()) {
                worker.interrupt();
            } else {
                cancelToken.worker = worker;
            }
        }
        try {
            translator.translateRegion(cancelToken, bitmap, region, callback);
        } finally {
            // Only this thread is unregistered, so a later cancel won't interrupt a pool thread
            // that has moved on to other work.
            cancelToken.clearWorker(Thread.currentThread());
        }
    }
}
