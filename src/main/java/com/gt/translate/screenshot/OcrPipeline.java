/*
 * Turns a bitmap into text lines. `detectAndRecognize` runs the detector, then
 * `recognizeCandidates` crops and recognizes each region, and `tryAddCandidate` keeps only Chinese
 * text whose confidence clears a threshold tied to how many Han characters it has.
 * `mergeLayoutLines` then ranks the survivors by `scoreCandidate` and drops duplicates and heavy
 * overlaps of better-ranked lines. With three or more lines left, it also removes boxes that
 * enclose several rows. The remaining lines are returned in reading order. The candidate list is
 * passed by reference and filled in place.
 */
package com.gt.translate.screenshot;

import mitanor.capture2.DualRegion;
import mitanor.capture2.ScoredTextLine;
import mitanor.capture2.ScoredWord;
import mitanor.capture2.TextLine;
import mitanor.sdk.ErrorFormatter;
import mitanor.text.ChineseConverter;
import mitanor.util.AppLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OcrPipeline {
    public final PpOcrV5TextDetector detector;

    public OcrPipeline(Context context) {
        detector = new PpOcrV5TextDetector(context);
    }

    public static float[] buildCorners(Rect rect) {
        return rectCorners(rect);
    }

    /**
     * If any step throws an `Exception`, the catch falls through and merges whatever candidates
     * were added before the failure, so partial results are still returned.
     */
    public final ArrayList<TextLine> detectAndRecognize(Bitmap bitmap) {
        ArrayList<ScoredTextLine> lines = new ArrayList<>();
        long startedAt = SystemClock.elapsedRealtime();
        try {
            List<DualRegion> detectorRegions = detector.detect(bitmap);
            long detectedAt = SystemClock.elapsedRealtime();
            int recognized = recognizeCandidates(bitmap, detectorRegions, lines);
            long recognizedAt = SystemClock.elapsedRealtime();
            ArrayList<TextLine> result = mergeLayoutLines(lines);
            long mergedAt = SystemClock.elapsedRealtime();
            AppLog.info("OCRv5 detector=" + recognized
                    + " merged=" + result.size()
                    + " timingMs[det=" + (detectedAt - startedAt)
                    + ",rec=" + (recognizedAt - detectedAt)
                    + ",merge=" + (mergedAt - recognizedAt)
                    + ",total=" + (mergedAt - startedAt) + "]");
            return result;
        } catch (Exception error) {
            AppLog.error("OCR failed: " + error.getMessage());
        }
        return mergeLayoutLines(lines);
    }

    /**
     * Only the first 60 regions are tried. Each crop is padded by 30% of the region height
     * horizontally (at least 4 px) and 22% vertically (at least 3 px), clamped to the bitmap.
     * Example: height 20 gives pw 6 and ph 4; height 5 gives pw 4 and ph 3. Returns the count of
     * accepted lines.
     */
    public final int recognizeCandidates(Bitmap bitmap, List<DualRegion> regions, ArrayList<ScoredTextLine> lines) {
        if (regions.isEmpty()) return 0;
        int maxCandidates = 60;
        int total = Math.min(maxCandidates, regions.size());
        ArrayList<Rect> rects = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            Rect rect = regions.get(i).rect;
            int pw = Math.max(4, Math.round(rect.height() * 0.3f));
            int ph = Math.max(3, Math.round(rect.height() * 0.22f));
            rects.add(new Rect(
                    Math.max(0, rect.left - pw), Math.max(0, rect.top - ph),
                    Math.min(bitmap.getWidth(), rect.right + pw), Math.min(bitmap.getHeight(), rect.bottom + ph)));
        }

        // The batch result is trusted only if it has exactly one entry per crop; otherwise each
        // crop is recognized on its own.
        List<ScoredWord> words = detector.recognizeBatch(bitmap, rects);
        boolean batchOk = words != null && words.size() == total;
        int accepted = 0;
        int completed = 0;
        int rectifiedRejected = 0;
        int rawRejected = 0;
        int rectifiedRecovered = 0;
        for (int i = 0; i < total; i++) {
            DualRegion region = regions.get(i);
            Rect rect = rects.get(i);
            // A crop can end up empty after clamping, for example when the region lies outside the
            // bitmap; such crops are skipped.
            if (rect.isEmpty()) continue;
            try {
                ScoredWord first = batchOk ? words.get(i) : detector.recognize(bitmap, rect);
                if (tryAddCandidate(first, region, lines)) {
                    accepted++;
                    completed++;
                    continue;
                }
                // Retry on the detected region itself when the padded crop is rejected
                rawRejected++;
                ScoredWord second = detector.recognize(bitmap, region);
                if (tryAddCandidate(second, region, lines)) {
                    accepted++;
                    completed++;
                    rectifiedRecovered++;
                    continue;
                }
                // Keep the result with the higher score to count the rejection
                ScoredWord selected = first != null && (second == null || first.score >= second.score)
                        ? first : second;
                if (selected != null) {
                    rectifiedRejected++;
                }
            } catch (OutOfMemoryError error) {
                AppLog.error("PP-OCRv5 candidate skipped: low memory");
                break;
            } catch (Exception error) {
                ErrorFormatter.logError(error, new StringBuilder("PP-OCRv5 candidate recognition failed: "));
            }
        }
        AppLog.info("PP-OCRv5 candidate regions=" + regions.size()
                + " attempted=" + total
                + " recovered=" + completed
                + " recognized=" + accepted
                + " ocrv5-rec=" + accepted
                + " ocrv5-rejected=" + rectifiedRejected
                + " batch=" + batchOk
                + " perspective-attempted=" + rawRejected
                + " perspective-recovered=" + rectifiedRecovered);
        return accepted;
    }

    /**
     * Requires at least one Han character and a finite score. The minimum score is 0.88 for one
     * Han character, 0.74 for two and 0.62 for three or more. Example: a two-character word at
     * 0.80 passes, while a one-character word at 0.80 fails.
     */
    public static boolean tryAddCandidate(ScoredWord word, DualRegion region, ArrayList<ScoredTextLine> lines) {
        if (word == null) return false;
        String text = ChineseConverter.toSimplified(word.text).trim();
        float confidence = word.score;
        String normalized = normalizeText(text);
        // Count CJK unified ideographs
        int han = 0;
        for (int i = 0; i < normalized.length(); i++) {
            char value = normalized.charAt(i);
            if (value >= '\u4e00' && value <= '\u9fff') han++;
        }
        if (han == 0 || !Float.isFinite(confidence)) return false;
        float minimum = han == 1 ? 0.88f : han == 2 ? 0.74f : 0.62f;
        if (confidence < minimum) return false;
        String visible = normalizeText(text);
        int visibleHan = 0;
        for (int i = 0; i < visible.length(); i++) {
            char value = visible.charAt(i);
            if (value >= '\u4e00' && value <= '\u9fff') visibleHan++;
        }
        if (visibleHan == 0) return false;

        // Pad the box vertically, limited by the detected region's own bounds
        Rect source = region.altRect;
        Rect bounds = region.rect;
        // Pad is 25% of the `altRect` height, clamped to 3..14 px. Example: height 20 gives 5,
        // height 80 gives 14, height 4 gives 3. The box grows by pad, but not past `region.rect`
        // unless `altRect` already reaches beyond it. Example: top 100, pad 5, bounds top 98 gives
        // 98.
        int pad = Math.round(Math.max(3f, Math.min(14f, Math.max(1f, source.bottom - source.top) * 0.25f)));
        Rect padded = new Rect(source.left, Math.max(source.top - pad, Math.min(source.top, bounds.top)),
                source.right, Math.min(pad + source.bottom, Math.max(source.bottom, bounds.bottom)));
        ScoredTextLine candidate = new ScoredTextLine(new TextLine(region.altRect, padded, text,
                region.altPoints, rectCorners(padded)), word.score, region.rect, region.points);

        // Each Han character adds 20, each other letter or digit adds 1, and anything else
        // subtracts 2. The check after the loop rejects only text with no Han characters, because
        // `max(1, weight)` is always at least 1.
        String candidateText = normalizeText(candidate.line.text);
        int candidateHan = 0;
        int weight = 0;
        for (int i = 0; i < candidateText.length(); i++) {
            char value = candidateText.charAt(i);
            if (value >= '\u4e00' && value <= '\u9fff') {
                candidateHan++;
                weight += 20;
            } else if (Character.isLetterOrDigit(value)) {
                weight++;
            } else {
                weight -= 2;
            }
        }
        if ((candidateHan == 0 ? 0 : Math.max(1, weight)) <= 0) return false;
        lines.add(candidate);
        return true;
    }

    /**
     * Lines with a null or empty box are dropped. The rest are sorted by descending
     * `scoreCandidate`, with the smaller box first on ties. Candidates are then kept greedily, so
     * when two lines duplicate or heavily overlap, the better-ranked one survives.
     */
    public static ArrayList<TextLine> mergeLayoutLines(ArrayList<ScoredTextLine> input) {
        ArrayList<ScoredTextLine> source = new ArrayList<>();
        for (ScoredTextLine line : input) {
            if (line == null || line.line == null || line.line.box.isEmpty()) continue;
            source.add(line);
        }
        source.sort((a, b) -> {
            int scoreCompare = Integer.compare(scoreCandidate(b), scoreCandidate(a));
            if (scoreCompare != 0) return scoreCompare;
            long areaA = rectArea(a.line.box);
            long areaB = rectArea(b.line.box);
            return Long.compare(areaA, areaB);
        });

        ArrayList<ScoredTextLine> lines = new ArrayList<>();
        for (ScoredTextLine candidate : source) {
            boolean duplicate = false;
            for (ScoredTextLine existing : lines) {
                if (isDuplicateText(existing, candidate) || isHeavyOverlap(existing, candidate)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) lines.add(candidate);
        }

        int beforeLayout = lines.size();
        // Paragraph flags are computed against the full deduplicated list before anything is
        // removed.
        if (lines.size() >= 3) {
            // Drop boxes that enclose two or more other lines on separate rows (paragraph boxes)
            boolean[] paragraph = new boolean[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                Rect current = lines.get(i).rect;
                ArrayList<Integer> rowCenters = new ArrayList<>();
                ArrayList<Integer> lineHeights = new ArrayList<>();
                int overlaps = 0;
                for (int j = 0; j < lines.size(); j++) {
                    if (i == j) continue;
                    Rect other = lines.get(j).rect;
                    long currentArea = rectAreaOf(current.left, current.top, current.right, current.bottom);
                    long otherArea = rectAreaOf(other.left, other.top, other.right, other.bottom);
                    boolean encloses = false;
                    // Another line counts as enclosed when the current box's area is more than 1.5
                    // times its area, and the overlap covers at least 75% of its area and 70% of
                    // its width.
                    if (otherArea > 0L && currentArea > 3L * otherArea / 2L) {
                        int overlapLeft = Math.max(current.left, other.left);
                        int overlapRight = Math.min(current.right, other.right);
                        long overlapArea = rectAreaOf(overlapLeft, Math.max(current.top, other.top),
                                overlapRight, Math.min(current.bottom, other.bottom));
                        long otherWidth = Math.max(1, other.right - other.left);
                        long overlapWidth = Math.max(0, overlapRight - overlapLeft);
                        encloses = (double) overlapArea / otherArea >= 0.75
                                && (double) overlapWidth / otherWidth >= 0.7;
                    }
                    if (!encloses) continue;
                    overlaps++;
                    int center = other.top + Math.max(1, other.height()) / 2;
                    int height = Math.max(1, other.height());
                    boolean newRow = true;
                    for (int hi = 0; hi < rowCenters.size(); hi++) {
                        // An enclosed line starts a new row unless its center lies within max(3,
                        // two thirds of the smaller height) of a recorded row. Example: heights 30
                        // give tolerance 20, so centers 50 and 85 form two rows.
                        int tolerance = Math.max(3, Math.min(height, lineHeights.get(hi)) * 2 / 3);
                        if (Math.abs(center - rowCenters.get(hi)) < tolerance) {
                            newRow = false;
                            break;
                        }
                    }
                    if (newRow) {
                        rowCenters.add(center);
                        lineHeights.add(height);
                    }
                }
                paragraph[i] = overlaps >= 2 && rowCenters.size() >= 2;
            }
            ArrayList<ScoredTextLine> filtered = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) if (!paragraph[i]) filtered.add(lines.get(i));
            lines = filtered;
        }
        AppLog.info("OCR layout merge raw=" + source.size() + " paragraph=" + (beforeLayout - lines.size())
                + " final=" + lines.size());
        // Puts the lines in reading order: by box top, then by box left.
        lines.sort(Comparator.comparingInt((ScoredTextLine line) -> line.line.box.top)
                .thenComparingInt(line -> line.line.box.left));

        ArrayList<TextLine> result = new ArrayList<>(lines.size());
        for (ScoredTextLine line : lines) result.add(line.line);
        return result;
    }

    /**
     * Score is 5 per Han character, plus the visible length capped at 40, plus 4 times the
     * confidence percent, minus 2 per non-alphanumeric character, plus a bonus of up to 12 for
     * small boxes. Example: 4 Han characters, score 0.9 and area 2000 give 20+4+360+6=390, so
     * confidence dominates.
     */
    public static int scoreCandidate(ScoredTextLine candidate) {
        String visible = normalizeText(candidate.line.text);
        int han = 0;
        int noisy = 0;
        for (int i = 0; i < visible.length(); i++) {
            char value = visible.charAt(i);
            if (value >= '\u4e00' && value <= '\u9fff') han++;
            else if (!Character.isLetterOrDigit(value)) noisy++;
        }
        int confidence = Math.round(candidate.score * 100f);
        int area = (int) Math.min(12, 12000 / Math.max(1, rectArea(candidate.line.box)));
        return han * 5 + Math.min(40, visible.length()) + confidence * 4 - noisy * 2 + area;
    }

    /**
     * Requires the boxes to intersect, the larger area to be at most 2.5 times the smaller, and
     * the overlap to cover at least 58% of the smaller. After that, equal or containing normalized
     * texts, or an overlap of at least 72% of the larger box, mark a duplicate. Example: areas
     * 1000 and 2000 with overlap 900 pass the first tests, but 0.45 is under 0.72, so differing
     * texts are kept.
     */
    public static boolean isDuplicateText(ScoredTextLine left, ScoredTextLine right) {
        Rect leftRect = left.rect;
        Rect rightRect = right.rect;
        Rect clippedLeft = new Rect(leftRect);
        if (left.points == null) buildCorners(leftRect);
        Rect boundsLeft = new Rect(leftRect);
        if (left.points == null) buildCorners(leftRect);
        Rect clippedRight = new Rect(rightRect);
        if (right.points == null) buildCorners(rightRect);
        Rect boundsRight = new Rect(rightRect);
        if (right.points == null) buildCorners(rightRect);
        Rect overlap = new Rect(clippedLeft);
        if (!overlap.intersect(clippedRight)) return false;
        long overlapArea = (long) overlap.width() * overlap.height();
        long smaller = Math.min(rectArea(clippedLeft), rectArea(clippedRight));
        long larger = Math.max(rectArea(clippedLeft), rectArea(clippedRight));
        if (smaller <= 0 || larger > smaller * 5L / 2L || smaller <= 0
                || overlapArea / (double) smaller < 0.58) return false;
        String leftText = normalizeText(left.line.text);
        String rightText = normalizeText(right.line.text);
        return leftText.equals(rightText)
                || leftText.contains(rightText)
                || rightText.contains(leftText)
                || overlapArea / (double) Math.max(rectArea(clippedLeft), rectArea(clippedRight)) >= 0.72;
    }

    /**
     * Ignores the text entirely. With the same 2.5x size limit, boxes overlap heavily when the
     * overlap covers at least 68% of the smaller box or the intersection over union is at least
     * 0.45. Example: two 100x20 boxes offset by 30 px overlap 1400/2000 = 0.7, which counts.
     */
    public static boolean isHeavyOverlap(ScoredTextLine left, ScoredTextLine right) {
        Rect leftRect = left.rect;
        Rect rightRect = right.rect;
        int intersectLeft = Math.max(leftRect.left, rightRect.left);
        int intersectTop = Math.max(leftRect.top, rightRect.top);
        int intersectRight = Math.min(leftRect.right, rightRect.right);
        int intersectBottom = Math.min(leftRect.bottom, rightRect.bottom);
        if (intersectRight <= intersectLeft || intersectBottom <= intersectTop) return false;
        long areaLeft = rectAreaOf(leftRect.left, leftRect.top, leftRect.right, leftRect.bottom);
        long areaRight = rectAreaOf(rightRect.left, rightRect.top, rightRect.right, rightRect.bottom);
        long smaller = Math.min(areaLeft, areaRight);
        long larger = Math.max(areaLeft, areaRight);
        if (smaller <= 0 || larger > smaller * 5L / 2L) return false;
        long overlapArea = rectAreaOf(intersectLeft, intersectTop, intersectRight, intersectBottom);
        return overlapArea / (double) smaller >= 0.68
                || overlapArea / (double) (areaLeft + areaRight - overlapArea) >= 0.45;
    }

    /**
     * Null becomes an empty string; otherwise the text is converted to simplified Chinese with all
     * whitespace removed.
     */
    public static String normalizeText(String value) {
        return value == null ? "" : ChineseConverter.toSimplified(value).replaceAll("\\s+", "").trim();
    }

    /**
     * A negative width or height counts as zero, and the multiplication is done in long so large
     * boxes cannot overflow int.
     */
    public static long rectArea(Rect rect) {
        return (long) Math.max(0, rect.width()) * Math.max(0, rect.height());
    }

    public static long rectAreaOf(int left, int top, int right, int bottom) {
        return (long) Math.max(0, right - left) * Math.max(0, bottom - top);
    }

    /**
     * Eight floats giving x,y pairs in order: top-left, top-right, bottom-right, bottom-left.
     */
    public static float[] rectCorners(Rect rect) {
        return new float[]{
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
                rect.left, rect.bottom
        };
    }
}
