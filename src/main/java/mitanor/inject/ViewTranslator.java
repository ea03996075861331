/*
 * Replaces simplified-Chinese text and hints in the host app's views with translations from
 * TranslationManager, covering the current Activity's decor view and every other window root.
 * attachActivity hooks the decor view so a global layout sets needsScan and the next pre-draw
 * translates the whole tree. ViewScanTask calls scanAllWindows, which reads window roots by
 * reflection and gives each new root its own layout and pre-draw listeners. Those listeners mark
 * the root pending and translate it before drawing. Per-root listeners, observers and pending
 * marks live in weak collections keyed by the root.
 */
package mitanor.inject;

import mitanor.sdk.ErrorFormatter;
import mitanor.text.ChineseTextUtils;
import mitanor.text.TranslationManager;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.gt.translate.model.TranslationResult;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 宿主 View 树文本翻译：监听 Activity 与各窗口根 View 的 ViewTreeObserver，把中文文本和 hint 替换成译文。
 * 每条文本用 tag 记录 (原文, 目标语种)，已是当前译文时跳过。
 */
public final class ViewTranslator {

    /**
     * Delay between ViewScanTask passes and before the first pass that attachActivity starts.
     */
    static final long SCAN_MIN_INTERVAL_MS = 32L;
    /**
     * Each delay is posted separately from attach time, giving rescans at 48, 160 and 320 ms
     * rather than spacing them after one another.
     */
    public static final long[] RETRY_DELAYS_MS = {48L, 160L, 320L};
    /**
     * View tag keys: the text and the hint each get an original/language pair, so they are tracked
     * independently.
     */
    private static final int TAG_ORIGINAL = 0x7f675401;
    private static final int TAG_LANGUAGE = 0x7f675402;
    private static final int TAG_HINT_ORIGINAL = 0x7f675403;
    private static final int TAG_HINT_LANGUAGE = 0x7f675404;

    /**
     * Supplies the memory cache, cache keys, current language tag and the translateBlock call used
     * for every string.
     */
    public final TranslationManager store;

    /**
     * Gates every scan path; when false, the scan task stops reposting and the listeners return
     * without translating.
     */
    public boolean enabled;
    /**
     * Set by the decor view's global layout listener and consumed by scanActivity, so each layout
     * leads to at most one full decor-tree pass.
     */
    public volatile boolean needsScan;
    /**
     * Keeps a failure of the reflective window lookup from being logged more than once.
     */
    public boolean scanErrorReported;
    public boolean frameScheduled;
    public WeakReference activityRef = new WeakReference(null);
    /**
     * Roots with listeners registered; weak keys let a discarded window root drop out without an
     * explicit detach.
     */
    public final Set attachedViews = Collections.newSetFromMap(new WeakHashMap());
    /**
     * Per-root listeners and the observer they were added to, kept so detachRoot can remove them
     * and attachRoot can tell when a root's observer has been replaced.
     */
    public final WeakHashMap preDrawListeners = new WeakHashMap();
    public final WeakHashMap layoutListeners = new WeakHashMap();
    public final WeakHashMap observers = new WeakHashMap();
    /**
     * Roots whose next pre-draw should translate their tree; runPreDrawScan removes the entry, so
     * each mark yields one pass.
     */
    public final Set pendingViews = Collections.newSetFromMap(new WeakHashMap());
    /**
     * Held so detachListeners can remove them from the previous Activity's decor view.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Optional hook told about each root that is marked, scanned by a pre-draw or visited by
     * scanAllWindows.
     */
    public ViewCallback scanCallback;

    public final ViewScanTask scanTask;

    public ViewTranslator(TranslationManager store) {
        this.scanTask = new ViewScanTask(this);
        this.needsScan = true;
        this.store = store;
    }

    /** 扫描所有窗口根 View：挂上监听并翻译新挂上或有变化的根。 */
    public static void scanAllWindows(ViewTranslator translator) {
        ArrayList roots = translator.listWindowRoots();
        if (roots.isEmpty()) {
            return;
        }
        Activity activity = (Activity) translator.activityRef.get();
        String label;
        if (activity == null) {
            label = "Window";
        } else {
            label = "Window:".concat(activity.getClass().getSimpleName());
        }
        int translatedRoots = 0;
        for (Object root : roots) {
            View view = (View) root;
            if (view != null && view.isAttachedToWindow()) {
                boolean attached = translator.attachRoot(view, label);
                if (translator.scanCallback != null) {
                    translator.scanCallback.onViewVisited(view);
                }
                // Precedence makes this (!attached && already known) || no change. A root that was
                // already attached is left to its listeners and not translated here. A newly
                // attached root, or one whose attach failed and was rolled back, is translated now
                // and counted only if some text changed.
                if (!attached && translator.attachedViews.contains(view) || !translator.translateTree(view, label)) {
                    continue;
                }
                translatedRoots++;
            }
        }
        if (translatedRoots > 0) {
            AppLog.log("view window scan translated roots=" + translatedRoots + "/" + roots.size());
        }
    }

    /** 标记根 View 待扫描并通知回调。 */
    private void markPending(View root) {
        pendingViews.add(root);
        if (scanCallback != null) {
            scanCallback.onViewVisited(root);
        }
    }

    /**
     * Pre-draw body for a window root: it returns true to let the frame draw unless the root was
     * pending and translation changed some text. In that case false cancels this frame, so the
     * translated text is drawn on the next one; errors are logged and drawing proceeds.
     */
    private boolean runPreDrawScan(View root, String label) {
        if (!enabled || !root.isAttachedToWindow()) {
            return true;
        }
        if (!pendingViews.remove(root)) {
            return true;
        }
        try {
            if (scanCallback != null) {
                scanCallback.onViewVisited(root);
            }
            return !translateTree(root, label);
        } catch (Exception failure) {
            ErrorFormatter.logError(failure, new StringBuilder("window pre-draw scan failed: "));
            return true;
        }
    }

    /**
     * Delayed follow-up from scheduleRescans. It reattaches if the root's ViewTreeObserver was
     * replaced or died, which schedules a fresh round, then marks the root pending and invalidates
     * it so a pre-draw runs runPreDrawScan. Roots detached in the meantime are skipped.
     */
    private void rescanView(View root, String label) {
        if (!enabled || !root.isAttachedToWindow() || !attachedViews.contains(root)) {
            return;
        }
        ViewTreeObserver current = root.getViewTreeObserver();
        if (observers.get(root) != current || !current.isAlive()) {
            attachRoot(root, label);
        }
        pendingViews.add(root);
        root.invalidate();
    }

    public final void scheduleRescans(View root, String label) {
        for (long delay : RETRY_DELAYS_MS) {
            ThreadUtils.mainHandler.postDelayed(() -> rescanView(root, label), delay);
        }
    }

    /**
     * Pre-draw listener for the Activity decor view. It clears needsScan before translating, so a
     * failure or a cancelled frame does not repeat the pass until the next global layout. It
     * returns false to cancel the frame only when text changed.
     */
    public final boolean scanActivity() {
        if (!enabled || !needsScan) {
            return true;
        }
        needsScan = false;
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            return true;
        }
        try {
            return !translateTree(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        } catch (Exception failure) {
            ErrorFormatter.logError(failure, new StringBuilder("view scan failed: "));
            return true;
        }
    }

    /**
     * Reads the hidden mViews list of WindowManagerGlobal by reflection to get the window root
     * views and copies it into a new list. Any failure is logged once and yields an empty list,
     * which makes scanAllWindows return at once.
     */
    public final ArrayList listWindowRoots() {
        try {
            Class managerClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = managerClass.getDeclaredMethod("getInstance").invoke(null);
            Field viewsField = managerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object windows = viewsField.get(global);
            if (windows instanceof List) {
                return new ArrayList((List) windows);
            }
        } catch (Throwable th) {
            if (!scanErrorReported) {
                scanErrorReported = true;
                ErrorFormatter.logError(th, new StringBuilder("window root scan unavailable: "));
            }
        }
        return new ArrayList();
    }

    /** 译文明显比原文长且超出控件可用宽度时，改为单行横向滚动并抬高最小宽度。 */
    public static void fitSingleLine(TextView view, String original, String translated) {
        if (TextUtils.isEmpty(translated) || ChineseTextUtils.isSimplifiedChinese(translated)) {
            return;
        }
        // Example: a 2-character original with an 8-character translation passes (8 > 4 and 8 <=
        // 32); a 4-character or a 40-character translation is left unchanged.
        if (translated.length() > 32 || translated.length() <= original.length() + 2) {
            return;
        }
        // A view not yet laid out has zero width and is skipped.
        int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (available <= 0) {
            return;
        }
        float translatedWidth = view.getPaint().measureText(translated);
        // Example: with 100 px available the threshold is 115 px, so a 110 px translation keeps
        // its layout, while a 130 px one switches to a single scrolling line with a minimum width
        // of 130 px plus padding.
        if (translatedWidth <= available * 1.15F) {
            return;
        }
        view.setSingleLine(true);
        view.setHorizontallyScrolling(true);
        view.setMinWidth((int) Math.ceil(translatedWidth) + view.getPaddingLeft() + view.getPaddingRight());
    }

    /**
     * Registers layout and pre-draw listeners on a window root and returns true only when it did
     * so on this call. A root already attached to the same live observer returns false. Otherwise
     * any stale registration is removed first, the root is marked pending and rescans are
     * scheduled. A failure rolls back through detachRoot and returns false.
     */
    public final boolean attachRoot(View root, String label) {
        ViewTreeObserver observer = root.getViewTreeObserver();
        ViewTreeObserver previous = (ViewTreeObserver) observers.get(root);
        if (attachedViews.contains(root) && previous == observer && observer.isAlive()) {
            return false;
        }
        detachRoot(root);
        try {
            // The listeners are the weak maps' values, so they hold the root weakly.
            WeakReference<View> rootRef = new WeakReference<>(root);
            ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
                View current = rootRef.get();
                if (current != null) markPending(current);
            };
            ViewTreeObserver.OnPreDrawListener preDraw = () -> {
                View current = rootRef.get();
                // A collected root lets the frame draw.
                return current == null || runPreDrawScan(current, label);
            };
            observer.addOnGlobalLayoutListener(layout);
            observer.addOnPreDrawListener(preDraw);
            observers.put(root, observer);
            layoutListeners.put(root, layout);
            preDrawListeners.put(root, preDraw);
            // Marked pending at once, so the first pre-draw after attach translates the root.
            pendingViews.add(root);
            attachedViews.add(root);
            scheduleRescans(root, label);
            return true;
        } catch (Throwable failure) {
            detachRoot(root);
            ErrorFormatter.logError(failure, new StringBuilder("window root listener attach failed: "));
            return false;
        }
    }

    private void resetScanGate() {
        needsScan = true;
    }

    /**
     * Walks the tree and puts back each saved original text and hint, clearing the tags so a later
     * scan treats the view as untranslated; views without saved tags are left as they are.
     */
    public static void restoreOriginals(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Object original = textView.getTag(TAG_ORIGINAL);
            if (original instanceof String) {
                textView.setText((String) original);
                textView.setTag(TAG_LANGUAGE, null);
                textView.setTag(TAG_ORIGINAL, null);
            }
            Object hintOriginal = textView.getTag(TAG_HINT_ORIGINAL);
            if (hintOriginal instanceof String) {
                textView.setHint((String) hintOriginal);
                textView.setTag(TAG_HINT_LANGUAGE, null);
                textView.setTag(TAG_HINT_ORIGINAL, null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                ViewTranslator.restoreOriginals(group.getChildAt(index));
            }
        }
    }

    /**
     * Works on a root that was never attached, since the map lookups then return null. Listeners
     * are removed only from the observer they were added to and only while it is alive. Removal
     * errors are ignored, and the root leaves both sets either way.
     */
    public final void detachRoot(View root) {
        ViewTreeObserver previous = (ViewTreeObserver) observers.remove(root);
        ViewTreeObserver.OnPreDrawListener preDraw = (ViewTreeObserver.OnPreDrawListener) preDrawListeners.remove(root);
        ViewTreeObserver.OnGlobalLayoutListener layout = (ViewTreeObserver.OnGlobalLayoutListener) layoutListeners.remove(root);
        if (previous != null && previous.isAlive()) {
            try {
                if (preDraw != null) {
                    previous.removeOnPreDrawListener(preDraw);
                }
                if (layout != null) {
                    previous.removeOnGlobalLayoutListener(layout);
                }
            } catch (Exception exception) {
            }
        }
        pendingViews.remove(root);
        attachedViews.remove(root);
    }

    /**
     * Switches to a new, non-null Activity. It removes the previous decor listeners and every root
     * registration, then hooks the new decor view so a global layout resets needsScan and the next
     * pre-draw runs scanActivity. It starts the periodic window scan if enabled and none is
     * queued.
     */
    public final void attachActivity(Activity activity) {
        detachListeners();
        // Iterates a copy because detachRoot removes entries from attachedViews.
        for (Object ref : new ArrayList(attachedViews)) {
            detachRoot((View) ref);
        }
        preDrawListeners.clear();
        layoutListeners.clear();
        observers.clear();
        pendingViews.clear();
        attachedViews.clear();
        activityRef = new WeakReference(activity);
        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        layoutListener = this::resetScanGate;
        preDrawListener = this::scanActivity;
        observer.addOnGlobalLayoutListener(layoutListener);
        observer.addOnPreDrawListener(preDrawListener);
        // Forced true so the new decor view's first pre-draw runs a full pass; invalidate requests
        // that pre-draw.
        needsScan = true;
        decor.invalidate();
        if (enabled && !frameScheduled) {
            frameScheduled = true;
            ThreadUtils.mainHandler.postDelayed(scanTask, SCAN_MIN_INTERVAL_MS);
        }
    }

    /**
     * Removes the decor listeners only if the Activity is still reachable; the fields are cleared
     * in any case.
     */
    public final void detachListeners() {
        Activity activity = (Activity) activityRef.get();
        if (activity != null) {
            try {
                ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
                if (layoutListener != null) {
                    observer.removeOnGlobalLayoutListener(layoutListener);
                }
                if (preDrawListener != null) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
            } catch (Exception exception) {
            }
        }
        layoutListener = null;
        preDrawListener = null;
    }

    /**
     * Handles a view's text and hint separately and returns true if either was replaced.
     */
    public final boolean translateTextView(TextView view, String label) {
        boolean updated = false;
        CharSequence text = view.getText();
        if (!TextUtils.isEmpty(text)) {
            String current = text.toString();
            String savedOriginal = (String) view.getTag(TAG_ORIGINAL);
            String savedLanguage = (String) view.getTag(TAG_LANGUAGE);
            boolean upToDate = false;
            if (savedOriginal != null) {
                // 显示文本已是 tag 中原文的当前译文（无命中时为原文本身）且语种未变时跳过
                TranslationResult cached = store.memory.get(store.cacheKey(savedOriginal));
                // Example: the tags hold original A and language en, the cache hits A with B and
                // the view shows B, so nothing is done. If the app has since set a new Chinese
                // string C, the check fails, the tags are cleared and C is translated below.
                // Without a cached hit, the view must still show A itself.
                upToDate = current.equals(cached != null && cached.isHit() ? cached.target : savedOriginal)
                        && store.languageTag.equals(savedLanguage);
                if (!upToDate) {
                    view.setTag(TAG_ORIGINAL, null);
                    view.setTag(TAG_LANGUAGE, null);
                }
            }
            // Text that is not simplified Chinese gets no new tags and is left as it is.
            if (!upToDate && ChineseTextUtils.isSimplifiedChinese(current)) {
                TranslationResult result = store.translateBlock(current, label);
                // Tags are written even on a miss, so the same unchanged text is not looked up
                // again on the next scan.
                view.setTag(TAG_ORIGINAL, current);
                view.setTag(TAG_LANGUAGE, store.languageTag);
                if (result.isHit() && !result.target.equals(current)) {
                    view.setText(result.target);
                    fitSingleLine(view, current, result.target);
                    updated = true;
                }
            }
        }
        // The hint repeats the same check with its own tags and a label suffixed with :hint.
        CharSequence hint = view.getHint();
        if (!TextUtils.isEmpty(hint)) {
            String currentHint = hint.toString();
            String savedHintOriginal = (String) view.getTag(TAG_HINT_ORIGINAL);
            String savedHintLanguage = (String) view.getTag(TAG_HINT_LANGUAGE);
            boolean hintUpToDate = false;
            if (savedHintOriginal != null) {
                TranslationResult cached = store.memory.get(store.cacheKey(savedHintOriginal));
                hintUpToDate = currentHint.equals(cached != null && cached.isHit() ? cached.target : savedHintOriginal)
                        && store.languageTag.equals(savedHintLanguage);
                if (!hintUpToDate) {
                    view.setTag(TAG_HINT_ORIGINAL, null);
                    view.setTag(TAG_HINT_LANGUAGE, null);
                }
            }
            if (!hintUpToDate && ChineseTextUtils.isSimplifiedChinese(currentHint)) {
                TranslationResult result = store.translateBlock(currentHint, label + ":hint");
                view.setTag(TAG_HINT_ORIGINAL, currentHint);
                view.setTag(TAG_HINT_LANGUAGE, store.languageTag);
                if (result.isHit() && !result.target.equals(currentHint)) {
                    view.setHint(result.target);
                    fitSingleLine(view, currentHint, result.target);
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Depth-first over the whole tree. Every child is visited even after an earlier one changed,
     * and the result is true if any view in the tree was updated.
     */
    public final boolean translateTree(View view, String label) {
        boolean updated = false;
        if (view instanceof TextView) {
            updated = translateTextView((TextView) view, label);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                if (translateTree(group.getChildAt(index), label)) {
                    updated = true;
                }
            }
        }
        return updated;
    }
}
