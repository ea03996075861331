/*
 * Runs one screen-translation request from capture to overlay. startCapture detaches any shown
 * overlay, installs a fresh CancelToken as pendingTask, cancels the previous token, then hands a
 * TranslateTask to ScreenCapture. translateRegion crops the screenshot and runs OCR, answers lines
 * from patchStore where it can, fetches the missing terms from backend in one lookup, formats the
 * rest and posts the results to the main thread. postOverlay and showOverlay wait on the scan
 * overlay before drawing through overlayHost and reporting a ScreenTranslationSummary, while
 * reportFailure and finishEmpty end a request with an error or an empty summary. Later stages
 * recheck isCurrent, so a newer request or a cancel makes older work stop and release its bitmaps,
 * and this class reads and replaces pendingTask only under the instance lock.
 */
package mitanor.capture2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;

import mitanor.api.TermEntry;
import mitanor.api.TranslationApiClient;
import mitanor.text.ChineseConverter;
import mitanor.text.ChineseTextUtils;
import mitanor.text.LangEntry;
import mitanor.text.NumberTemplate;
import mitanor.text.TextFormatter;
import mitanor.text.TranslationManager;
import mitanor.text.Translator;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.model.Lang;
import com.gt.translate.model.TranslationResult;
import com.gt.translate.screenshot.OcrPipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Coordinates screen capture, OCR, term lookup and the translated overlay.
 */
public final class ScreenTranslator {

    public final Context appContext;
    public final TranslationManager patchStore;
    public final TranslationApiClient backend;
    public final String appId;
    public final EngineInfo engineInfo;
    public final ActivityProvider activityProvider;

    public final OcrPipeline ocrPipeline;
    public final OverlayPresenter overlayHost;
    public final ScanOverlayController scanOverlay;

    /**
     * Token of the newest request; a run may go on only while its own token is still stored here
     * and not cancelled. A finishing run clears it only if it still holds that run's token, so a
     * newer request is never dropped by an older one ending.
     */
    public volatile CancelToken pendingTask;

    public ScreenTranslator(Context context, TranslationManager patchStore,
                            TranslationApiClient backend, String appId,
                            EngineInfo engineInfo, ActivityProvider activityProvider) {
        // The application context goes to OcrPipeline and the package-name lookup, while the two
        // overlay helpers get the context as passed in.
        this.appContext = context.getApplicationContext();
        this.patchStore = patchStore;
        this.backend = backend;
        // A null appId becomes an empty string, so lookupTranslations never sends null for it.
        this.appId = appId != null ? appId : "";
        this.engineInfo = engineInfo;
        this.activityProvider = activityProvider;

        this.ocrPipeline = new OcrPipeline(this.appContext);
        this.overlayHost = new OverlayPresenter(context);
        this.scanOverlay = new ScanOverlayController(context);
    }

    public final boolean hasOverlay() {
        // The detach steps in this class null this field, so this turns false as soon as a detach
        // has run.
        return overlayHost.overlayView != null;
    }

    public final void clearOverlay() {
        // The view work is posted to the main handler, so any thread may call this; the overlay is
        // gone only once the posted step runs.
        ThreadUtils.mainHandler.post(this::clearOverlayView);
    }

    public final void startCapture(Rect cropBounds, TranslateCallback callback, Runnable afterCapture) {
        // Detach the current overlay view and release its bitmap.
        OverlayPresenter overlay = overlayHost;
        CaptureOverlayLayout view = overlay.overlayView;
        if (view != null) {
            // The field is cleared before removeView, so hasOverlay reports false even if removal
            // throws and the exception is ignored.
            overlay.overlayView = null;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                try {
                    parent.removeView(view);
                } catch (Exception ignored) {
                }
            }
            // The drawable is unset before the bitmap is recycled, so the ImageView no longer
            // refers to a recycled bitmap.
            view.imageView.setImageDrawable(null);
            Bitmap shown = view.bitmap;
            if (shown != null && !shown.isRecycled()) {
                shown.recycle();
            }
            view.bitmap = null;
        }
        // The scan overlay left by an earlier request is removed before the new one starts.
        scanOverlay.removeScanOverlay();
        CancelToken task = new CancelToken();
        CancelToken prev;
        // The new token is stored before the old one is cancelled, so the old run fails isCurrent
        // by either test, the swapped field or the cancelled flag.
        synchronized (this) {
            prev = pendingTask;
            pendingTask = task;
        }
        if (prev != null) prev.cancel();

        Activity activity = activityProvider.getActivity();
        // afterCapture and the token travel inside the TranslateTask, which ties the capture
        // result to this request.
        ScreenCapture.INSTANCE.capture(activity, new TranslateTask(this,afterCapture,task, cropBounds, callback));
    }

    /**
     * Runs on a worker thread. This method owns full: it is recycled in the finally block unless
     * it has been handed to postOverlay (handedOver is true). A cropped copy in region is always
     * recycled here.
     */
    public final void translateRegion(CancelToken task, Bitmap full, Rect crop, TranslateCallback callback) {
        boolean handedOver = false;
        // region starts as full and only becomes a separate bitmap after a crop, so region != full
        // tells whether a copy must be recycled.
        Bitmap region = full;

        try {
            // A request superseded before work starts does nothing more; full is still recycled in
            // finally.
            if (!isCurrent(task)) return;

            // An unsupported language tag ends the request with an empty summary once the scan
            // overlay reports done, not with an error.
            if (!Lang.isSupportedTarget(patchStore.languageTag)) {
                ThreadUtils.mainHandler.post(() -> finishEmptyAfterScan(task, callback));
                AppLog.info("screen translate skipped for source language " + patchStore.languageTag);
                return;
            }

            int originX = 0;
            int originY = 0;
            if (crop != null) {
                // A crop lying wholly outside the bitmap clamps to zero width or height and fails
                // as invalid region.
                Rect safe = clampRect(crop, full.getWidth(), full.getHeight());
                if (safe.width() <= 0 || safe.height() <= 0) {
                    reportFailure(task, callback, "invalid region");
                    return;
                }
                region = Bitmap.createBitmap(full, safe.left, safe.top, safe.width(), safe.height());
                // originX and originY map OCR coordinates in region back to full; without a crop
                // they stay 0. For a crop at (100, 200), an OCR box (10, 5, 60, 25) becomes (110,
                // 205, 160, 225).
                originX = safe.left;
                originY = safe.top;
            }

            List<TextLine> blocks = ocrPipeline.detectAndRecognize(region);
            // OCR may take a while, so cancellation is checked right after it and again for each
            // line below.
            if (!isCurrent(task)) {
                if (region != full) recycleBitmap(region);
                return;
            }

            List<TextBlock> needNetwork = new ArrayList<>();
            ArrayList<String> missingTerms = new ArrayList<>();
            LinkedHashMap<String, Boolean> seenChinese = new LinkedHashMap<>();
            List<TranslatedBlock> cachedHits = new ArrayList<>();

            int recognizedLines = 0;
            int translatedLines = 0;

            for (TextLine block : blocks) {
                if (!isCurrent(task)) {
                    if (region != full) recycleBitmap(region);
                    return;
                }

                // The simplified text is what gets tested, looked up, submitted and shown as the
                // source.
                String sourceText = ChineseConverter.toSimplified(block.text);
                if (!ChineseTextUtils.isChineseSentence(sourceText)) continue;
                recognizedLines++;
                // Copying the Rect before offsetting leaves the OCR block's own box unchanged.
                Rect blockRect = new Rect(block.box);
                blockRect.offset(originX, originY);
                float[] blockPoly = block.boxPoints;
                // A polygon is kept only with exactly eight values, four x,y corners; it is cloned
                // before shifting, and any other length becomes null.
                if (blockPoly != null && blockPoly.length == 8) {
                    blockPoly = blockPoly.clone();
                    for (int k = 0; k < blockPoly.length; k += 2) {
                        blockPoly[k] += originX;
                        blockPoly[k + 1] += originY;
                    }
                } else {
                    blockPoly = null;
                }

                // The alternate box and polygon follow the same shift and length rule and become
                // the target placement.
                Rect targetRect = new Rect(block.altBox);
                targetRect.offset(originX, originY);
                float[] targetPoly = block.altBoxPoints;
                if (targetPoly != null && targetPoly.length == 8) {
                    targetPoly = targetPoly.clone();
                    for (int k = 0; k < targetPoly.length; k += 2) {
                        targetPoly[k] += originX;
                        targetPoly[k + 1] += originY;
                    }
                } else {
                    targetPoly = null;
                }

                // Lines answered by patchStore count as translated and skip the network. Misses are
                // queued, and their terms are collected once each in first-seen order.
                TranslationResult hit = patchStore.translate(sourceText);
                if (hit.isHit()) {
                    // Items are styled from full, not region, which matches the offset
                    // coordinates.
                    cachedHits.add(buildOverlayItem(full, blockRect, blockPoly, targetRect, targetPoly, sourceText, hit.target, true));
                    translatedLines++;
                } else {
                    needNetwork.add(new TextBlock(blockRect, targetRect, sourceText, blockPoly, targetPoly));
                    for (String sourceTerm : TextFormatter.extractTranslatable(sourceText)) {
                        if (!seenChinese.containsKey(sourceTerm)) {
                            seenChinese.put(sourceTerm, true);
                            missingTerms.add(sourceTerm);
                        }
                    }
                }
            }

            // All queued lines share this one lookup; its keys are the terms collected above.
            LinkedHashMap<String, TermEntry> termMap = lookupTranslations(missingTerms, task);
            if (!isCurrent(task)) {
                if (region != full) recycleBitmap(region);
                return;
            }
            List<TranslatedBlock> formattedHits = new ArrayList<>();
            for (TextBlock block : needNetwork) {
                if (!isCurrent(task)) {
                    if (region != full) recycleBitmap(region);
                    return;
                }
                // lookup answers a key only when the backend returned a translation for it,
                // filling the key's numbers into that translation through NumberTemplate; any
                // other key yields null.
                Translator lookup = key -> {
                    TermEntry entry = termMap.get(key);
                    return entry != null && entry.hasTranslation()
                            ? NumberTemplate.fillNumbers(key, entry.translation)
                            : null;
                };
                mitanor.text.TextBlock formatted = TextFormatter.formatTranslation(block.text, patchStore.languageTag, lookup);
                boolean translated = formatted.translated;
                // An untranslated block falls back to showing its simplified source text.
                String displayText = translated ? formatted.text : block.text;

                // When every simplified-Chinese term in an untranslated block is marked "ignored",
                // the block is neither submitted nor shown.
                boolean ignoredOnly = !translated && isAllIgnored(termMap, block.text);

                // For translated blocks the formatted text is displayed, each line is submitted,
                // and each term translation is stored through putResult. A single-line block keeps
                // its own text as the display text.
                if (translated) {
                    // translatedLines counts patchStore hits and lines formatted here together.
                    translatedLines++;
                    // Pieces the formatter could not translate are still submitted one at a time.
                    for (String line : formatted.untranslated) {
                        patchStore.submitLines(line, "fullscreen_ocr", true);
                    }
                    // Each translatable segment is normalized before lookup, and a normalized
                    // segment that has a translation is stored through putResult.
                    for (LangEntry seg : TextFormatter.splitSegments(block.text)) {
                        if (!seg.translatable) continue;
                        String term = TextFormatter.normalizeText(seg.text);
                        TermEntry entry = termMap.get(term);
                        if (entry != null && entry.hasTranslation()) {
                            patchStore.putResult(term, entry.translation);
                        }
                    }
                } else if (!ignoredOnly) {
                    // A block with no translation and at least one non-ignored term is submitted
                    // whole.
                    patchStore.submitLines(block.text, "fullscreen_ocr", true);
                }

                // Ignored-only blocks are left out of the overlay but still count as recognized,
                // so they add to untranslatedLines.
                if (!ignoredOnly) {
                    formattedHits.add(buildOverlayItem(full, block.sourceBounds, block.sourcePoints,
                            block.targetBounds, block.targetPoints, block.text, displayText, translated));
                }
            }

            // Overlay items list patchStore hits first, then the other blocks, not OCR order.
            List<TranslatedBlock> items = new ArrayList<>(cachedHits.size() + formattedHits.size());
            items.addAll(cachedHits);
            items.addAll(formattedHits);

            // Example: 5 recognized lines with 2 patchStore hits and 1 formatted translation give
            // 3 translated and 2 untranslated; max keeps the count from going below zero.
            final int untranslatedLines = Math.max(0, recognizedLines - translatedLines);
            // From here on the full bitmap belongs to the posted overlay step.
            handedOver = true;
            // PostOverlayRunnable carries the token, bitmap, items and counts to the main thread.
            ThreadUtils.mainHandler.post(new PostOverlayRunnable(this, task, full, items, callback,
                    recognizedLines, translatedLines, untranslatedLines));
            // region is recycled here and again in finally; recycleBitmap skips bitmaps already
            // recycled, so the repeat does nothing.
            if (region != full) recycleBitmap(region);
        } catch (Exception e) {
            // Exceptions from a cancelled run are only logged; others go to reportFailure, which
            // drops the error anyway if the token is no longer current.
            if (!task.cancelled.get()) {
                reportFailure(task, callback, "screen translate failed: " + e.getMessage());
            } else {
                AppLog.info("screen translate worker cancelled");
            }
        } finally {
            if (region != full) {
                recycleBitmap(region);
            }
            // Before the hand-off, early returns and exceptions all reach this, so full is
            // recycled on those paths.
            if (!handedOver) {
                recycleBitmap(full);
            }
        }
    }

    /**
     * Synchronized so the check sees pendingTask consistently with the swap in startCapture and
     * the guarded clears below.
     */
    public final synchronized boolean isCurrent(CancelToken task) {
        return pendingTask == task && !task.cancelled.get();
    }

    public final void reportFailure(CancelToken task, TranslateCallback callback, String message) {
        AppLog.warn(message);
        // The warning is logged at once on the calling thread, while scan overlay removal and the
        // callback run on the main thread.
        ThreadUtils.mainHandler.post(() -> reportErrorIfCurrent(task, callback, message));
    }

    private void reportErrorIfCurrent(CancelToken task, TranslateCallback callback, String message) {
        // The scan overlay is removed even for a stale token.
        scanOverlay.removeScanOverlay();

        boolean shouldReport = false;
        synchronized (this) {
            // Only the current token clears pendingTask and reports, so an error from a superseded
            // run neither ends the newer request nor reaches the callback.
            if (pendingTask == task && !task.cancelled.get()) {
                pendingTask = null;
                shouldReport = true;
            }
        }
        if (shouldReport && callback != null) callback.onError(message);
    }

    private void finishEmptyAfterScan(CancelToken task, TranslateCallback callback) {
        if (!isCurrent(task)) return;
        // The empty finish waits for the scan overlay's done signal, and the token is checked both
        // here and when that signal fires.
        scanOverlay.setOnScanDone(() -> finishEmpty(task, callback));
    }

    private void finishEmpty(CancelToken task, TranslateCallback callback) {
        synchronized (this) {
            // A request superseded while the scan ran returns without touching the overlay.
            if (pendingTask != task || task.cancelled.get()) return;
            pendingTask = null;
        }
        // Detach the current overlay view and release its bitmap.
        OverlayPresenter overlay = overlayHost;
        CaptureOverlayLayout view = overlay.overlayView;
        if (view != null) {
            overlay.overlayView = null;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                try {
                    parent.removeView(view);
                } catch (Exception ignored) {
                }
            }
            view.imageView.setImageDrawable(null);
            Bitmap shown = view.bitmap;
            if (shown != null && !shown.isRecycled()) {
                shown.recycle();
            }
            view.bitmap = null;
        }
        // An empty result still reports success, with all three counts zero.
        if (callback != null) callback.onSuccess(new ScreenTranslationSummary(0, 0, 0));
    }

    /**
     * Takes over full from translateRegion; a stale token recycles it at once. Otherwise two
     * callbacks go to scanOverlay: the first shows the overlay, and the second only recycles full.
     */
    void postOverlay(CancelToken task, Bitmap full, List<TranslatedBlock> items,
                             TranslateCallback callback, int recognizedLines,
                             int translatedLines, int untranslatedLines) {
        if (!isCurrent(task)) {
            recycleBitmap(full);
            return;
        }
        scanOverlay.setScanCallbacks(
                () -> showOverlay(task, full, items, callback, recognizedLines, translatedLines, untranslatedLines),
                () -> recycleBitmap(full));
    }

    private void showOverlay(CancelToken task, Bitmap full, List<TranslatedBlock> items,
                             TranslateCallback callback, int recognizedLines,
                             int translatedLines, int untranslatedLines) {
        // Rechecked because the request may have been superseded while the scan overlay ran.
        if (!isCurrent(task)) {
            recycleBitmap(full);
            return;
        }
        Activity activity = activityProvider != null ? activityProvider.getActivity() : null;
        // full is kept only when it is passed to overlayHost.showOverlay; with no items or no
        // foreground activity it is recycled here.
        if (items.isEmpty()) {
            recycleBitmap(full);
        } else if (activity != null) {
            overlayHost.showOverlay(activity, full, items);
        } else {
            recycleBitmap(full);
            AppLog.warn("screen overlay skipped; no foreground activity");
        }
        // Success is reported with the counts even when nothing was drawn.
        if (callback != null) {
            callback.onSuccess(new ScreenTranslationSummary(recognizedLines, translatedLines, untranslatedLines));
        }
        // pendingTask is cleared only after the callback, and only if it still holds this token.
        synchronized (this) {
            if (pendingTask == task && !task.cancelled.get()) {
                pendingTask = null;
            }
        }
        if (recognizedLines > 0 && translatedLines == 0) {
            AppLog.info("OCR recognized text but no translation matched");
        }
    }

    private void clearOverlayView() {
        // Reached through clearOverlay on the main thread; here the scan overlay is removed before
        // the view is detached.
        scanOverlay.removeScanOverlay();
        // Detach the current overlay view and release its bitmap.
        OverlayPresenter overlay = overlayHost;
        CaptureOverlayLayout view = overlay.overlayView;
        if (view != null) {
            overlay.overlayView = null;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                try {
                    parent.removeView(view);
                } catch (Exception ignored) {
                }
            }
            view.imageView.setImageDrawable(null);
            Bitmap shown = view.bitmap;
            if (shown != null && !shown.isRecycled()) {
                shown.recycle();
            }
            view.bitmap = null;
        }
    }

    /**
     * Null and already-recycled bitmaps are ignored, so callers may release the same bitmap more
     * than once.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    public final LinkedHashMap<String, TermEntry> lookupTranslations(ArrayList<String> chineseTerms,
                                                                     CancelToken task) {
        // No terms, no backend, or a disabled backend all yield an empty map, so every
        // queued block is formatted with no lookups.
        if (chineseTerms.isEmpty() || backend == null || !backend.isEnabled()) {
            return new LinkedHashMap<>();
        }
        // A missing engineInfo or engineType is sent as UNKNOWN.
        String engineName = (engineInfo != null && engineInfo.engineType != null)
                ? engineInfo.engineType.name() : "UNKNOWN";
        // All terms go in one backend call together with the token, package name, appId, engine
        // name and patchStore language tag, and that result is returned as given.
        return backend.lookupTerms(
                appContext.getPackageName(), appId, engineName, patchStore.languageTag,
                chineseTerms, task);
    }

    /**
     * True only when the line has at least one simplified-Chinese term and each such term has a
     * map entry with status ignored; other terms are skipped. Example: terms A and B both ignored
     * give true, B missing from the map gives false, and a line with no simplified terms gives
     * false.
     */
    public static boolean isAllIgnored(LinkedHashMap<String, TermEntry> termMap, String line) {
        boolean hasTerm = false;
        for (String sourceTerm : TextFormatter.extractTranslatable(line)) {
            if (!ChineseTextUtils.isSimplifiedChinese(sourceTerm)) continue;
            hasTerm = true;
            TermEntry entry = termMap.get(sourceTerm);
            if (entry == null || !"ignored".equals(entry.status)) return false;
        }
        return hasTerm;
    }

    /**
     * Builds the overlay item and picks its text style from the screen around the source box.
     * Missing, recycled or empty input, a padded box off the screen, a failed pixel read or fewer
     * than six border samples each fall back to TextStyle.forDarkMode.
     */
    public static TranslatedBlock buildOverlayItem(Bitmap screen, Rect source, float[] sourcePoints,
                                                   Rect target, float[] targetPoints,
                                                   String sourceText, String targetText, boolean translated) {
        TextStyle style;
        if (screen == null || screen.isRecycled() || source == null || source.isEmpty()) {
            style = TextStyle.forDarkMode(translated);
        } else {
            // pad is a third of the box height held between 3 and 14: height 30 gives 10, height 6
            // gives 3, height 60 gives 14.
            int pad = Math.max(3, Math.min(14, Math.max(1, source.height() / 3)));
            Rect extended = new Rect(source.left - pad, source.top - pad,
                    source.right + pad, source.bottom + pad);
            // intersect clips extended to the screen and returns false when the two do not
            // overlap.
            if (!extended.intersect(0, 0, screen.getWidth(), screen.getHeight()) || extended.isEmpty()) {
                style = TextStyle.forDarkMode(translated);
            } else {
                int w = extended.width(), h = extended.height();
                int[] pixels = new int[w * h];
                try {
                    screen.getPixels(pixels, 0, w, extended.left, extended.top, w, h);
                } catch (RuntimeException e) {
                    style = TextStyle.forDarkMode(translated);
                    return new TranslatedBlock(
                            source, sourceText, targetText, translated, style,
                            sourcePoints, target, targetPoints);
                }

                BoundedIntList topList = new BoundedIntList();
                BoundedIntList bottomList = new BoundedIntList();
                BoundedIntList leftList = new BoundedIntList();
                BoundedIntList rightList = new BoundedIntList();
                BoundedIntList insideList = new BoundedIntList();

                // Sample the padded area with a step that keeps roughly 4000 samples.
                int dist = Math.max(1, (int) Math.sqrt((long) w * h / 4000.0));
                // Example: a 200 by 200 padded area gives dist 3 (square root of 10), about 4,500
                // samples; areas under 4,000 pixels give dist 1 and read every pixel.
                for (int row = 0; row < h; row += dist) {
                    int py = extended.top + row;
                    for (int col = 0; col < w; col += dist) {
                        int px = extended.left + col;
                        int color = pixels[row * w + col];
                        // The order of the tests sorts outside samples: anything above or below
                        // the box counts for top or bottom, corners included, and only rows beside
                        // the box go to left or right.
                        boolean inside = source.contains(px, py);

                        if (inside) {
                            insideList.add(color);
                        } else if (py < source.top) {
                            topList.add(color);
                        } else if (py >= source.bottom) {
                            bottomList.add(color);
                        } else if (px < source.left) {
                            leftList.add(color);
                        } else if (px >= source.right) {
                            rightList.add(color);
                        }
                    }
                }

                int[] topPixels = topList.toArray();
                int[] bottomPixels = bottomList.toArray();
                int[] leftPixels = leftList.toArray();
                int[] rightPixels = rightList.toArray();
                insideList.toArray();

                // The four side arrays are joined into one border array in top, bottom, left,
                // right order.
                int[][] ringSets = {topPixels, bottomPixels, leftPixels, rightPixels};
                int borderTotal = 0;
                for (int[] ring : ringSets) {
                    borderTotal += (ring == null) ? 0 : ring.length;
                }
                int[] borderPixels = new int[borderTotal];
                int copyPos = 0;
                for (int[] ring : ringSets) {
                    if (ring == null || ring.length == 0) continue;
                    System.arraycopy(ring, 0, borderPixels, copyPos, ring.length);
                    copyPos += ring.length;
                }

                if (borderPixels.length < 6) {
                    style = TextStyle.forDarkMode(translated);
                    return new TranslatedBlock(source, sourceText, targetText, translated, style,
                            sourcePoints, target, targetPoints);
                }

                // bg is the dominant color of the whole border ring; each side's own dominant is
                // computed with bg where the ring call used the fixed dark color.
                int bg = ColorUtils.dominantColor(borderPixels, 0xFF202024);
                int topDominant = ColorUtils.dominantColor(topPixels, bg);
                int bottomDominant = ColorUtils.dominantColor(bottomPixels, bg);
                int leftDominant = ColorUtils.dominantColor(leftPixels, bg);
                int rightDominant = ColorUtils.dominantColor(rightPixels, bg);

                // Distances between opposite sides measure how much the background changes from
                // top to bottom and from left to right.
                double diffVertical = ColorUtils.colorDistance(topDominant, bottomDominant);
                double diffHorizontal = ColorUtils.colorDistance(leftDominant, rightDominant);
                double maxDiff = Math.max(diffVertical, diffHorizontal);
                // The axis whose opposite sides differ more decides startColor and endColor. A tie
                // counts as vertical.
                boolean vertical = diffVertical >= diffHorizontal;
                int startColor = vertical ? topDominant : leftDominant;
                int endColor = vertical ? bottomDominant : rightDominant;

                // Sides that are nearly alike (distance under 14) carry no gradient, so startColor
                // and endColor both collapse to bg.
                if (maxDiff < 14.0) {
                    startColor = bg;
                    endColor = bg;
                }

                // noise is the root mean square distance of border samples from bg. If every
                // sample lies 30 away, noise is 30 and the gradient stays; 42 or more flattens it
                // to bg.
                double noise = 0.0;
                if (borderPixels.length != 0) {
                    for (int px : borderPixels) {
                        double d = ColorUtils.colorDistance(px, bg);
                        noise += d * d;
                    }
                    noise = Math.sqrt(noise / borderPixels.length);
                }
                if (noise >= 42.0) {
                    startColor = bg;
                    endColor = bg;
                }

                // Alpha is forced to opaque while RGB is kept, so translucent samples cannot make
                // the style colors translucent.
                startColor = (startColor & 0x00FFFFFF) | 0xFF000000;
                endColor = (endColor & 0x00FFFFFF) | 0xFF000000;
                bg = (bg & 0x00FFFFFF) | 0xFF000000;

                // Contrast ratio (L1 + 0.05) / (L2 + 0.05) against black and white.
                double contrastDark = (Math.max(ColorUtils.luminance(Color.BLACK), ColorUtils.luminance(bg)) + 0.05)
                        / (Math.min(ColorUtils.luminance(Color.BLACK), ColorUtils.luminance(bg)) + 0.05);
                double contrastLight = (Math.max(ColorUtils.luminance(Color.WHITE), ColorUtils.luminance(bg)) + 0.05)
                        / (Math.min(ColorUtils.luminance(Color.WHITE), ColorUtils.luminance(bg)) + 0.05);
                // surface is whichever of black or white has the higher contrast ratio against bg;
                // a tie picks black.
                int surface = (contrastDark >= contrastLight) ? Color.BLACK : Color.WHITE;
                // A light surface gets a translucent black shadow, a dark surface a translucent
                // white one.
                int shadow = ColorUtils.luminance(surface) > 0.5
                        ? 0xA0000000 : 0x90FFFFFF;

                double surfaceContrast = (Math.max(ColorUtils.luminance(surface), ColorUtils.luminance(bg)) + 0.05)
                        / (Math.min(ColorUtils.luminance(surface), ColorUtils.luminance(bg)) + 0.05);
                // A high surface contrast (ratio of 5 or more) gets a smaller shadow radius.
                boolean highContrast = surfaceContrast >= 5.0;
                float shadowRadius = highContrast ? 1.25f : 2.25f;
                style = new TextStyle(startColor, endColor, vertical, surface, shadow, shadowRadius);
            }
        }
        return new TranslatedBlock(source, sourceText, targetText, translated, style,
                sourcePoints, target, targetPoints);
    }

    /**
     * Clamps each edge into 0..w or 0..h and keeps right and bottom no smaller than left and top.
     * Example: (-10, 20, 500, 900) in a 400 by 800 bitmap becomes (0, 20, 400, 800), and a rect
     * starting past the right edge becomes zero-width.
     */
    public static Rect clampRect(Rect r, int w, int h) {
        int left = Math.max(0, Math.min(r.left, w));
        int top = Math.max(0, Math.min(r.top, h));
        int right = Math.max(left, Math.min(r.right, w));
        int bottom = Math.max(top, Math.min(r.bottom, h));
        return new Rect(left, top, right, bottom);
    }
}
