/*
 * Manages at most one ScanLineView, attached to an activity's content FrameLayout. Public entry
 * points check the looper; off the main thread they post to ThreadUtils.mainHandler, so view work
 * runs on the main looper. A new overlay replaces the old one and starts its sweep. A normal
 * finish detaches the view and runs the done callback set through setScanCallbacks. Removal or
 * replacement cancels the sweep and runs the stored cancel callback instead.
 */
package mitanor.capture2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

/**
 * Adds and removes the transient screen-scan sweep overlay. If no scan view is
 * showing, {@link #setScanCallbacks} runs the done callback at once.
 */
public final class ScanOverlayController {
    public final Context appContext;
    public ScanLineView scanView;

    public ScanOverlayController(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public void showScanOverlay(Activity activity) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addScanOverlayNow(activity);
        } else {
            ThreadUtils.mainHandler.post(() -> postAddScanOverlay(activity));
        }
    }

    public void setOnScanDone(Runnable done) {
        // A no-op cancel, for callers that only care about completion.
        setScanCallbacks(done, () -> {
        });
    }

    public void setScanCallbacks(Runnable done, Runnable cancel) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setScanCallbacksNow(done, cancel);
        } else {
            ThreadUtils.mainHandler.post(() -> setScanCallbacksNow(done, cancel));
        }
    }

    private void postAddScanOverlay(Activity activity) {
        addScanOverlayNow(activity);
    }

    /**
     * Touches views directly, so callers must already be on the main thread.
     */
    public void addScanOverlayNow(Activity activity) {
        // Removing first cancels any earlier sweep and runs its cancel callback, keeping a single
        // overlay.
        removeScanOverlayNow();
        // A missing or finishing activity, or a root that is not a FrameLayout, means no overlay.
        // Callbacks set afterwards then find no view and run done at once.
        View content = activity == null || activity.isFinishing()
                ? null
                : activity.findViewById(android.R.id.content);
        ViewGroup root = content instanceof FrameLayout ? (ViewGroup) content : null;
        if (root == null) {
            AppLog.warn("screen scan not shown; activity content root unavailable");
            return;
        }
        ScanLineView view = new ScanLineView(activity);
        view.setClickable(false);
        view.setElevation(Math.round(10 * appContext.getResources().getDisplayMetrics().density));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        try {
            root.addView(view, params);
            // scanView is set before the sweep starts, so setScanCallbacks calls made during the
            // sweep attach to this view.
            scanView = view;
            // The lambda captures this exact view, so an end from a replaced view fails the
            // identity check below.
            view.animateThen(() -> onScanViewDismissed(view));
        } catch (Exception exception) {
            Log.e("GameTranslation", "screen scan add failed", exception);
        }
    }

    private void onScanViewDismissed(ScanLineView view) {
        if (scanView != view) return;
        scanView = null;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(view);
            } catch (Exception ignored) {
            }
        }
        // onDone is read and both fields cleared before running it, so done runs at most once and
        // cancel is never run after it.
        Runnable done = view.onDone;
        view.onDone = null;
        view.onCancel = null;
        if (done != null) done.run();
    }

    public void removeScanOverlay() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeScanOverlayNow();
        } else {
            ThreadUtils.mainHandler.post(this::removeScanOverlayNow);
        }
    }

    public void removeScanOverlayNow() {
        ScanLineView view = scanView;
        scanView = null;
        if (view == null) return;
        // cancelAnimation runs the view's stored cancel callback before the view is detached.
        view.cancelAnimation();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(view);
            } catch (Exception ignored) {
            }
        }
    }

    private void setScanCallbacksNow(Runnable done, Runnable cancel) {
        ScanLineView view = scanView;
        if (view == null) {
            done.run();
            return;
        }
        // Installing a new pair on a live view drops the previous done and runs the previous
        // cancel, after the new pair is in place.
        Runnable previousCancel = view.onCancel;
        view.onDone = done;
        view.onCancel = cancel;
        if (previousCancel != null) previousCancel.run();
    }
}
