/*
 * Keeps a draggable 52dp translate ball over the resumed activity and maps its taps to starting,
 * cancelling or clearing a screen translation. The post methods hop to the main handler, so
 * callers on other threads reach the flags and views through the main thread. Lifecycle calls
 * track the resumed activity and attach or detach the ball, and visibleRequested lets a show
 * request wait for the next resume. Attaching tries an activity panel window first and falls back
 * to the content frame; the position is clamped to the decor and saved after each drag.
 */
package mitanor.floating;

import mitanor.capture2.CancelToken;
import mitanor.capture2.ScreenTranslator;
import mitanor.sdk.ErrorFormatter;
import mitanor.sdk.ScreenTranslateCallback;
import mitanor.sdk.ScreenTranslateState;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gt.translate.GameTranslationSdk;

import java.io.InputStream;

/** 截屏翻译浮动球。 */
public final class FloatingTool {
    /**
     * Preferences file and keys holding the ball's saved top-left position in pixels.
     */
    private static final String PREFS = "gt_translate";
    private static final String KEY_X = "floating_tool_x";
    private static final String KEY_Y = "floating_tool_y";
    private static final String LOADING_MASK_TAG = "gt-loading-mask";
    private static final String CLOSE_MASK_TAG = "gt-close-mask";

    public final Context appContext;
    public final ScreenTranslateState controller;

    /**
     * Activity most recently resumed; cleared only when that same activity is destroyed, and used
     * to attach a ball requested while no activity was in front.
     */
    public Activity resumedActivity;
    public Activity attachedActivity;
    public View floatView;
    public View loadingMask;
    public View closeMask;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * Top-left position in pixels, relative to the window or content frame, kept clamped by
     * moveTo.
     */
    public int posX, posY;
    /**
     * Set by a show request and cleared only by resetState; while true, each resumed activity gets
     * the ball.
     */
    public boolean visibleRequested;
    /**
     * True when floatView is a panel window owned by windowManager, false when it is a child of
     * the activity's content frame; decides how it is moved and removed.
     */
    public boolean attachedAsWindow;
    public boolean screenTranslating;
    public boolean hiddenForDrag;
    public boolean closeVisible;

    public FloatingTool(Context context, ScreenTranslateState controller) {
        this.appContext = context.getApplicationContext();
        this.controller = controller;
        // Defaults are 12dp and 120dp at the current density, for example 24 and 240 px at density
        // 2, when nothing has been saved yet.
        posX = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_X, dpToPx(12));
        posY = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_Y, dpToPx(120));
    }

    // ===== 公开后台方法（切主线程） =====

    public void postSetScreenTranslating(boolean running) {
        // Each post method only forwards to its private counterpart through the main handler, so
        // view work stays on the main thread; posts run in submission order.
        ThreadUtils.mainHandler.post(() -> setScreenTranslating(running));
    }

    public void postSetCloseVisible(boolean visible) {
        ThreadUtils.mainHandler.post(() -> setCloseVisible(visible));
    }

    public void postAttachIfActivity() {
        ThreadUtils.mainHandler.post(this::attachIfActivity);
    }

    public void postActivityResumed(Activity activity) {
        ThreadUtils.mainHandler.post(() -> onActivityResumed(activity));
    }

    public void postActivityPaused(Activity activity) {
        ThreadUtils.mainHandler.post(() -> onActivityPaused(activity));
    }

    public void postActivityDestroyed(Activity activity) {
        ThreadUtils.mainHandler.post(() -> onActivityDestroyed(activity));
    }

    public void postHideForDrag(Runnable after) {
        ThreadUtils.mainHandler.post(() -> hideForDrag(after));
    }

    public void postRevealFloatView() {
        ThreadUtils.mainHandler.post(this::revealFloatView);
    }

    public void postResetState() {
        ThreadUtils.mainHandler.post(this::resetState);
    }

    // ===== 主线程：可见性与附着 =====

    private void attachIfActivity() {
        // The request is recorded before the null check so that a later onActivityResumed attaches
        // the ball.
        visibleRequested = true;
        Activity activity = resumedActivity;
        if (activity == null) {
            AppLog.warn("floating tool deferred; no foreground activity");
            return;
        }
        attachToActivity(activity);
    }

    private void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        if (visibleRequested) {
            attachToActivity(activity);
        }
    }

    private void onActivityPaused(Activity activity) {
        // Only a pause of the tracked activity detaches; the reference is kept, and the next
        // resume reattaches if a show was requested.
        if (resumedActivity == activity) {
            detachFloatView();
        }
    }

    private void onActivityDestroyed(Activity activity) {
        if (resumedActivity == activity) {
            detachFloatView();
            // Dropping the reference means a show request made now is deferred until another
            // activity resumes.
            resumedActivity = null;
        }
    }

    private void resetState() {
        // Clears every flag but keeps resumedActivity, so a later show request attaches at once.
        visibleRequested = false;
        screenTranslating = false;
        hiddenForDrag = false;
        closeVisible = false;
        detachFloatView();
    }

    private void revealFloatView() {
        hiddenForDrag = false;
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    private void setScreenTranslating(boolean running) {
        screenTranslating = running;
        refreshVisibility();
    }

    private void setCloseVisible(boolean visible) {
        closeVisible = visible;
        refreshVisibility();
        if (visible && floatView != null) {
            // A panel window is already its own layer, so only the in-content fallback needs
            // raising above sibling views.
            if (!attachedAsWindow) {
                floatView.bringToFront();
            }
            floatView.invalidate();
        }
    }

    private void hideForDrag(Runnable after) {
        // The flag is also read when a new ball is built, so an attach during the hide keeps it
        // invisible; INVISIBLE keeps its size and position.
        hiddenForDrag = true;
        if (floatView != null) {
            floatView.setVisibility(View.INVISIBLE);
        }
        after.run();
    }

    public void refreshVisibility() {
        if (loadingMask != null) {
            loadingMask.setVisibility(screenTranslating ? View.VISIBLE : View.GONE);
        }
        if (closeMask != null) {
            // The close mask appears only when idle and a translation can be closed; the loading
            // mask takes over while translating.
            closeMask.setVisibility(screenTranslating || !closeVisible ? View.GONE : View.VISIBLE);
        }
        if (floatView != null) {
            // The description names the action a tap will take in onClick: cancel, close, or the
            // default label.
            floatView.setContentDescription(screenTranslating ? "取消截屏翻译"
                    : (closeVisible ? "关闭屏幕翻译" : "小7翻译"));
        }
    }

    public void attachToActivity(Activity activity) {
        // The content frame is looked up first because it is the fallback parent if the panel
        // window cannot be added.
        View content = activity.findViewById(android.R.id.content);
        FrameLayout root = content instanceof FrameLayout ? (FrameLayout) content : null;
        if (attachedActivity == activity && floatView != null) {
            return;
        }
        // Any ball in a previous activity is removed and its fields cleared before the new one is
        // built.
        detachFloatView();
        final int size = dpToPx(52);
        FrameLayout view = new FrameLayout(activity);
        view.setContentDescription("小7翻译");
        view.setElevation(dpToPx(30));
        // Initial visibility of the new views is copied from the current flags, matching what
        // refreshVisibility would set.
        view.setVisibility(hiddenForDrag ? View.INVISIBLE : View.VISIBLE);

        ImageView icon = new ImageView(activity);
        Bitmap bitmap = null;
        try (InputStream input = appContext.getAssets().open("gt_translation/gt_float_translate.png")) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception error) {
            ErrorFormatter.logError(error, new StringBuilder("floating icon asset missing: "));
        }
        // A missing or undecodable asset falls back to a solid blue circle so the ball stays
        // visible.
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            GradientDrawable fallback = new GradientDrawable();
            fallback.setShape(GradientDrawable.OVAL);
            fallback.setColor(Color.rgb(0x1E, 0x90, 0xFF));
            icon.setBackground(fallback);
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout loading = new FrameLayout(activity);
        loading.setTag(LOADING_MASK_TAG);
        loading.setVisibility(screenTranslating ? View.VISIBLE : View.GONE);
        GradientDrawable loadingBg = new GradientDrawable();
        loadingBg.setShape(GradientDrawable.OVAL);
        loadingBg.setColor(Color.argb(210, 0, 0, 0));
        loading.setBackground(loadingBg);

        ProgressBar progress = new ProgressBar(activity);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(45));
        progressParams.gravity = Gravity.CENTER;
        loading.addView(progress, progressParams);

        // 加载态中心放一个 X（取消截屏翻译）；点击走悬浮球 ACTION_UP → 取消翻译。
        View cancelX = new RingMaskView(activity, dpToPx(12), 3f * appContext.getResources().getDisplayMetrics().density, true);
        cancelX.setContentDescription("取消截屏翻译");
        FrameLayout.LayoutParams xParams = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
        xParams.gravity = Gravity.CENTER;
        loading.addView(cancelX, xParams);
        view.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 就绪态：半透明深色圆形背景的关闭遮罩（关闭屏幕翻译）。
        View close = new RingMaskView(activity, dpToPx(15), dpToPx(3), false);
        close.setTag(CLOSE_MASK_TAG);
        close.setContentDescription("关闭屏幕翻译");
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.argb(235, 35, 35, 40));
        close.setBackground(closeBg);
        close.setVisibility(!screenTranslating && closeVisible ? View.VISIBLE : View.GONE);
        view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Moves reposition the ball, drag end persists the position, and a tap runs onClick.
        view.setOnTouchListener(new DragTouchListener(this::moveBy, this::savePosition, this::onClick));

        // The decor view's token is null until the activity window is attached; a panel window
        // needs it, so without it the content-frame path is used.
        IBinder token = activity.getWindow().getDecorView().getWindowToken();
        boolean attached = false;
        if (token == null) {
            AppLog.warn("floating window token unavailable; using activity fallback");
        } else {
            WindowManager wm = activity.getWindowManager();
            // Not focusable so key input stays with the activity, and not touch modal so touches
            // outside the ball's square go to the windows behind it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    size,
                    size,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.token = token;
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = posX;
            params.y = posY;
            params.setTitle("GTTranslationFloatingTool");
            try {
                wm.addView(view, params);
                // Fields are assigned only after addView succeeds, so a failed add leaves the tool
                // in the detached state set by detachFloatView.
                floatView = view;
                loadingMask = loading;
                closeMask = close;
                windowManager = wm;
                windowParams = params;
                attachedActivity = activity;
                attachedAsWindow = true;
                attached = true;
                // moveTo re-clamps the saved position to this activity's decor size and pushes it
                // to the layout.
                moveTo(posX, posY);
                AppLog.info("floating tool attached as application panel window");
            } catch (RuntimeException error) {
                AppLog.warn("floating panel attach failed; using activity fallback: " + error.getMessage());
            }
        }
        if (!attached) {
            if (root == null) {
                AppLog.warn("floating tool not shown; window attach failed and content root unavailable");
                return;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            view.setX(posX);
            view.setY(posY);
            try {
                root.addView(view, layoutParams);
                floatView = view;
                loadingMask = loading;
                closeMask = close;
                attachedActivity = activity;
                attachedAsWindow = false;
                moveTo(posX, posY);
                AppLog.info("floating tool attached inside activity as fallback");
            } catch (Exception error) {
                Log.e("GameTranslation", "floating ball add failed", error);
            }
        }
    }

    /**
     * Removes the ball by whichever path attached it, swallowing removal errors, then clears every
     * attachment field even when nothing was attached or removal failed.
     */
    public void detachFloatView() {
        if (floatView != null) {
            if (attachedAsWindow && windowManager != null) {
                try {
                    windowManager.removeViewImmediate(floatView);
                } catch (RuntimeException ignored) {
                }
            } else {
                ViewGroup parent = (ViewGroup) floatView.getParent();
                if (parent != null) {
                    try {
                        parent.removeView(floatView);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        floatView = null;
        loadingMask = null;
        closeMask = null;
        windowManager = null;
        windowParams = null;
        attachedActivity = null;
        attachedAsWindow = false;
    }

    // ===== 点击：翻译中→取消；可关闭→清除翻译；空闲→开始翻译 =====

    public void onClick() {
        // Cancelling first claims the pending token under the translator's lock and nulls it, so
        // only one caller cancels a given task.
        if (screenTranslating) {
            ScreenTranslator manager = controller.sdk.regionTranslator;
            boolean cancelled = false;
            if (manager != null) {
                CancelToken token;
                synchronized (manager) {
                    token = manager.pendingTask;
                    manager.pendingTask = null;
                }
                if (token != null) {
                    token.cancel();
                    manager.scanOverlay.removeScanOverlay();
                    cancelled = true;
                }
            }
            AppLog.info("screen translate cancel requested active=" + cancelled);
            // The screen is cleared and busy released whether or not a pending task was found.
            GameTranslationSdk.clearScreenTranslation();
            controller.busy = false;
            if (controller.sdk.floatingTool != null) {
                controller.sdk.floatingTool.postSetScreenTranslating(false);
            }
        } else if (closeVisible) {
            // A tap only clears the shown translation; this method does not change closeVisible
            // itself.
            GameTranslationSdk.clearScreenTranslation();
        } else if (controller.busy) {
            // A run already marked busy is not started twice.
            AppLog.info("screen translate already running; floating tap ignored");
        } else {
            // busy is set before the asynchronous start, while the ball's UI switch is posted and
            // runs after this tap handler returns, in order.
            controller.busy = true;
            if (controller.sdk.floatingTool != null) {
                controller.sdk.floatingTool.postSetCloseVisible(false);
                controller.sdk.floatingTool.postSetScreenTranslating(true);
            }
            GameTranslationSdk.translateCurrentScreen(new ScreenTranslateCallback(controller));
        }
    }

    // ===== 拖动与位置 =====

    public void moveBy(int dx, int dy) {
        // Deltas accumulate through posX and posY, so clamping at an edge discards the overshoot:
        // at posX 0, dragging -10 then +5 ends at 5.
        moveTo(posX + dx, posY + dy);
    }

    public void moveTo(int x, int y) {
        // Example at density 2: size is 104 px; with a 1080 px wide decor maxX is 976, so x 1000
        // becomes 976 and x -5 becomes 0. A missing or unmeasured decor only clamps at zero.
        int size = dpToPx(52);
        View decor = attachedActivity == null ? null : attachedActivity.getWindow().getDecorView();
        int maxX = decor == null || decor.getWidth() <= 0 ? Integer.MAX_VALUE : Math.max(0, decor.getWidth() - size);
        int maxY = decor == null || decor.getHeight() <= 0 ? Integer.MAX_VALUE : Math.max(0, decor.getHeight() - size);
        posX = Math.max(0, Math.min(x, maxX));
        posY = Math.max(0, Math.min(y, maxY));
        if (floatView != null) {
            // Window mode updates the layout params; a failure is logged while the stored position
            // still changes.
            if (attachedAsWindow && windowManager != null && windowParams != null) {
                windowParams.x = posX;
                windowParams.y = posY;
                try {
                    windowManager.updateViewLayout(floatView, windowParams);
                } catch (RuntimeException error) {
                    AppLog.warn("floating window move failed: " + error.getMessage());
                }
                return;
            }
            floatView.setX(posX);
            floatView.setY(posY);
            floatView.bringToFront();
        }
    }

    public void savePosition() {
        // apply writes asynchronously; this runs once per drag end, including cancelled drags.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_X, posX)
                .putInt(KEY_Y, posY)
                .apply();
    }

    public int dpToPx(int dp) {
        // Rounds dp times density, for example 52dp at density 2.75 gives 143 px.
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }
}
