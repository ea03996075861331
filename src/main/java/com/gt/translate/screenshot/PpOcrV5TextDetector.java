/*
 * Wraps a native OCR library that is loaded once per process, and turns bitmaps into text regions
 * and scored text. detect runs detectInternal on the whole bitmap and, for tall bitmaps, on a
 * lower strip and sometimes a middle strip, merging the results through addIfDistinct.
 * detectInternal unpacks the native float output into a probability map, passes it to
 * RegionDetector, and maps each box back to source pixels through mapToSource. recognize either
 * straightens a region's quad with createRectifiedCrop or crops its rect, while recognizeBatch
 * sends many rects in one native call. Two volatile flags are shared by all of these: detection or
 * single recognition stops for good after an unexpected failure or close(), while low memory only
 * skips the current call.
 */
package com.gt.translate.screenshot;

import mitanor.capture2.Box;
import mitanor.capture2.DualRegion;
import mitanor.capture2.RegionDetector;
import mitanor.capture2.ScoredText;
import mitanor.capture2.ScoredTextParser;
import mitanor.capture2.ScoredWord;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * close() only sets both flags, so after it every public method returns null or an empty list
 * without calling native code.
 */
final class PpOcrV5TextDetector implements AutoCloseable {
    private static final float BOX_THRESHOLD = 0.3F;
    private static final int MAX_CANDIDATES = 80;
    private static final float PIXEL_THRESHOLD = 0.2F;
    private static final boolean NATIVE_AVAILABLE;
    /**
     * Passed to nativeDetect as the target edge, and also the bitmap height above which detect
     * adds strip passes.
     */
    private static final int TARGET_EDGE = 1600;

    static {
        boolean loaded = false;
        try { System.loadLibrary("gtocr"); loaded = true; }
        catch (Throwable error) { ErrorFormatter.logError(error, new StringBuilder("PP-OCRv5 native detector unavailable: ")); }
        NATIVE_AVAILABLE = loaded;
    }

    private final AssetManager assets;
    /**
     * Set by detectInternal on any non-memory failure and by close; once true, every detection
     * call returns an empty list.
     */
    private volatile boolean unavailable;
    /**
     * Set by the single-region recognize on failure and by close; recognizeBatch reads it but
     * never sets it.
     */
    private volatile boolean recognizerUnavailable;

    /**
     * Returns null for a null region; falls back to the axis-aligned region.rect when
     * rectification returns null or throws, and recycles its own crop afterwards.
     */
    public ScoredWord recognize(Bitmap bitmap, DualRegion region) {
        if (region == null) return null;
        Bitmap crop = null;
        try {
            crop = createRectifiedCrop(bitmap, region);
            if (crop == null) return recognize(bitmap, region.rect);
            // The inner call recycles its sub-crop only when it differs from this crop, so this
            // crop is still valid here and is freed once, by the finally below.
            return recognize(crop, new Rect(0, 0, crop.getWidth(), crop.getHeight()));
        } catch (Throwable error) {
            AppLog.warn("PP-OCRv5 perspective crop fallback: " + error.getMessage());
            return recognize(bitmap, region.rect);
        } finally {
            if (crop != null && crop != bitmap && !crop.isRecycled()) crop.recycle();
        }
    }


    /**
     * Clips the rect to the bitmap and rejects anything under 2 px on either side, e.g.
     * (-5,10,50,11) clips to (0,10,50,11), which is 1 px tall and returns null.
     */
    public ScoredWord recognize(Bitmap bitmap, Rect rect) {
        if (bitmap == null || bitmap.isRecycled() || rect == null || recognizerUnavailable) return null;
        Rect clipped = new Rect(Math.max(0, rect.left), Math.max(0, rect.top),
                Math.min(bitmap.getWidth(), rect.right), Math.min(bitmap.getHeight(), rect.bottom));
        if (clipped.width() < 2 || clipped.height() < 2) return null;
        Bitmap crop = null;
        Bitmap sendBitmap = null;
        try {
            crop = Bitmap.createBitmap(bitmap, clipped.left, clipped.top, clipped.width(), clipped.height());
            // Each native entry point in this class is handed an ARGB_8888 bitmap, so other
            // configs are copied first.
            sendBitmap = crop.getConfig() == Bitmap.Config.ARGB_8888 ? crop
                    : crop.copy(Bitmap.Config.ARGB_8888, false);
            if (sendBitmap == null) return null;
            byte[] result = nativeRecognize(assets, sendBitmap);
            // At least 5 bytes are needed: a 4-byte float plus one byte of text.
            if (result == null || result.length <= 4) return null;
            // Leading float is the confidence, the remaining bytes are UTF-8 text.
            ByteBuffer buffer = ByteBuffer.wrap(result).order(ByteOrder.nativeOrder());
            // Read in the device's byte order, so the score is decoded with the same layout the
            // native code wrote in memory.
            float score = buffer.getFloat();
            byte[] textBytes = new byte[buffer.remaining()];
            buffer.get(textBytes);
            String text = new String(textBytes, StandardCharsets.UTF_8).trim();
            // Blank text or a NaN or infinite score yields null; a finite score is clamped, so
            // 1.07 becomes 1.0 and -0.2 becomes 0.
            return text.isEmpty() || !Float.isFinite(score)
                    ? null : new ScoredWord(text, Math.max(0F, Math.min(1F, score)));
        } catch (OutOfMemoryError error) {
            AppLog.warn("PP-OCRv5 recognizer skipped: low memory"); return null;
        } catch (Throwable error) {
            // Any failure other than low memory disables single-region recognition for the life of
            // this instance.
            recognizerUnavailable = true;
            AppLog.warn("PP-OCRv5 recognizer disabled: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            return null;
        } finally {
            // The converted copy is freed only when it is a separate bitmap, and the crop only
            // when it is not the caller's bitmap.
            if (sendBitmap != null && sendBitmap != crop && !sendBitmap.isRecycled()) sendBitmap.recycle();
            if (crop != null && crop != bitmap && !crop.isRecycled()) crop.recycle();
        }
    }

    public PpOcrV5TextDetector(Context context) {
        // Only the AssetManager of the application context is kept, and every native call receives
        // it.
        assets = context.getApplicationContext().getAssets();
        unavailable = !NATIVE_AVAILABLE;
        recognizerUnavailable = unavailable;
    }

    public List<DualRegion> detect(Bitmap bitmap) {
        List<DualRegion> result = new ArrayList<>(detectInternal(bitmap, TARGET_EDGE));
        // A bitmap no taller than TARGET_EDGE gets the single full pass only.
        if (bitmap == null || bitmap.isRecycled() || unavailable || bitmap.getHeight() <= TARGET_EDGE) {
            return result;
        }
        // The lower strip starts at 64% of the height; for a 3000 px bitmap, offsetY is 1920 and
        // the strip is 1080 px tall.
        int offsetY = Math.max(0, Math.round(bitmap.getHeight() * 0.64F));
        Bitmap lower = null;
        try {
            lower = Bitmap.createBitmap(bitmap, 0, offsetY, bitmap.getWidth(), bitmap.getHeight() - offsetY);
            List<DualRegion> lowerRegions = detectInternal(lower, TARGET_EDGE);
            // Strip coordinates are shifted back into full-bitmap space before deduplication
            // against the regions found so far.
            for (DualRegion region : lowerRegions) addIfDistinct(result, region.translateY(offsetY));
            AppLog.info("PP-OCRv5 bottom detail boxes=" + lowerRegions.size()
                    + " combined=" + result.size());
        } catch (Throwable error) {
            AppLog.warn("PP-OCRv5 bottom detail skipped: " + error.getMessage());
        } finally {
            if (lower != null && !lower.isRecycled()) lower.recycle();
        }
        // The middle pass runs only when fewer than 18 regions exist; it covers 24% to 68% of the
        // height, e.g. rows 720 to 2040 of 3000, overlapping the lower strip. If an earlier strip
        // disabled the detector, this pass returns nothing.
        if (result.size() < 18) {
            int middleStart = Math.max(0, Math.round(bitmap.getHeight() * 0.24F));
            int middleEnd = Math.min(bitmap.getHeight(), Math.round(bitmap.getHeight() * 0.68F));
            Bitmap middle = null;
            try {
                middle = Bitmap.createBitmap(bitmap, 0, middleStart,
                        bitmap.getWidth(), middleEnd - middleStart);
                List<DualRegion> middleRegions = detectInternal(middle, TARGET_EDGE);
                for (DualRegion region : middleRegions) addIfDistinct(result, region.translateY(middleStart));
                AppLog.info("PP-OCRv5 adaptive middle boxes=" + middleRegions.size()
                        + " combined=" + result.size());
            } catch (Throwable error) {
                AppLog.warn("PP-OCRv5 middle detail skipped: " + error.getMessage());
            } finally {
                if (middle != null && !middle.isRecycled()) middle.recycle();
            }
        }
        return result;
    }

    /**
     * Returns null on any failure, without disabling anything, and an empty list for an empty rect
     * list.
     */
    public List<ScoredWord> recognizeBatch(Bitmap bitmap, List<Rect> rects) {
        if (bitmap == null || bitmap.isRecycled() || rects == null || recognizerUnavailable) return null;
        if (rects.isEmpty()) return new ArrayList<>();
        Bitmap converted = null;
        Bitmap source = bitmap;
        try {
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (converted == null) return null;
                source = converted;
            }
            // Packs left, top, right, bottom per rect, each clipped to the bitmap, into one array
            // for the native call.
            int[] flat = new int[rects.size() * 4];
            for (int index = 0; index < rects.size(); index++) {
                Rect rect = clamped(rects.get(index), bitmap.getWidth(), bitmap.getHeight());
                int base = index * 4;
                flat[base] = rect.left; flat[base + 1] = rect.top;
                flat[base + 2] = rect.right; flat[base + 3] = rect.bottom;
            }
            byte[] result = nativeRecognizeBatch(assets, source, flat);
            // The expected count is passed to the parser; null entries are kept as null, not
            // dropped, so list positions are preserved.
            List<ScoredText> parsed = ScoredTextParser
                    .parseScoredTexts(result, rects.size());
            if (parsed == null) return null;
            List<ScoredWord> words = new ArrayList<>(parsed.size());
            for (ScoredText item : parsed) {
                words.add(item == null ? null : new ScoredWord(item.text, item.score));
            }
            return words;
        } catch (OutOfMemoryError error) {
            AppLog.warn("PP-OCRv5 batch recognizer skipped: low memory");
            return null;
        } catch (Throwable error) {
            AppLog.warn("PP-OCRv5 batch recognizer fallback: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            return null;
        } finally {
            // The copy exists only when source was switched to it, so the caller's bitmap is never
            // recycled here.
            if (converted != null && source != bitmap && !converted.isRecycled()) converted.recycle();
        }
    }

    private List<DualRegion> detectInternal(Bitmap bitmap, int targetEdge) {
        // Returns an empty list for a null or recycled bitmap or a disabled detector, and always
        // an empty list on failure.
        if (bitmap == null || bitmap.isRecycled() || unavailable) return Collections.emptyList();
        Bitmap prepared = bitmap;
        try {
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                prepared = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (prepared == null) return Collections.emptyList();
            }
            float[] packed = nativeDetect(assets, prepared, targetEdge);
            // Fewer than 6 floats cannot hold the 5-float header plus a single map value.
            if (packed == null || packed.length < 6) return Collections.emptyList();
            // Header: map width, map height, pad x, pad y, scale; then the probability map row by row.
            int width = Math.round(packed[0]), height = Math.round(packed[1]);
            int padX = Math.round(packed[2]), padY = Math.round(packed[3]);
            float scale = packed[4];
            // The length must match the header exactly, e.g. a 4x3 map needs 17 floats; the
            // exception lands in the generic catch and disables the detector.
            if (width <= 0 || height <= 0 || scale <= 0 || packed.length != 5 + width * height) {
                throw new IllegalStateException("invalid detector output");
            }
            // Copies the flat map into rows, so map[y][x] holds the value at map column x of row
            // y.
            float[][] map = new float[height][width];
            int offset = 5;
            for (int y = 0; y < height; y++) {
                System.arraycopy(packed, offset, map[y], 0, width);
                offset += width;
            }
            List<Box> boxes = RegionDetector.detectRegions(map);
            // Uses the original bitmap's size, which the converted copy shares, as the clamp
            // bounds for mapped coordinates.
            List<DualRegion> result = mapToSource(boxes, bitmap.getWidth(), bitmap.getHeight(), padX, padY, scale);
            AppLog.info("PP-OCRv5 det map=" + width + "x" + height + " boxes=" + result.size());
            return result;
        } catch (OutOfMemoryError error) {
            AppLog.warn("PP-OCRv5 detector skipped: low memory"); return Collections.emptyList();
        } catch (Throwable error) {
            unavailable = true;
            AppLog.warn("PP-OCRv5 detector disabled: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            return Collections.emptyList();
        } finally { if (prepared != bitmap && prepared != null && !prepared.isRecycled()) prepared.recycle(); }
    }


    /**
     * The caller owns the returned bitmap. Quad points are four x,y pairs mapped to top-left,
     * top-right, bottom-right and bottom-left; a missing or malformed quad falls back to an axis
     * crop of region.rect.
     */
    public Bitmap createRectifiedCrop(Bitmap bitmap, DualRegion region) {
        if (bitmap == null || bitmap.isRecycled() || region == null) return null;
        float[] p = region.points;
        if (p == null || p.length != 8) {
            Rect r = clamped(region.rect, bitmap.getWidth(), bitmap.getHeight());
            return r.width() < 2 || r.height() < 2 ? null
                    : Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        }
        // Opposite edges are averaged for the output size, e.g. top 200 and bottom 210 give width
        // 205; each side is then kept between 2 and 1800 px.
        float widthA = distance(p, 0, 2), widthB = distance(p, 6, 4);
        float heightA = distance(p, 0, 6), heightB = distance(p, 2, 4);
        int outWidth = Math.max(2, Math.round((widthA + widthB) * 0.5F));
        int outHeight = Math.max(2, Math.round((heightA + heightB) * 0.5F));
        outWidth = Math.min(1800, outWidth);
        outHeight = Math.min(1800, outHeight);
        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix matrix = new Matrix();
        float[] dst = new float[]{0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight};
        // setPolyToPoly returns false when no transform fits these points, and then the crop falls
        // back to the clamped axis rect.
        if (!matrix.setPolyToPoly(p, 0, dst, 0, 4)) {
            output.recycle();
            Rect r = clamped(region.rect, bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        }
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // A crop more than 1.25 times taller than wide is rotated by 90 degrees, e.g. 40x120
        // becomes 120x40, so a vertical line becomes horizontal.
        if (outHeight > outWidth * 1.25F) {
            Matrix rotate = new Matrix(); rotate.postRotate(90);
            Bitmap rotated = Bitmap.createBitmap(output, 0, 0, outWidth, outHeight, rotate, true);
            output.recycle(); return rotated;
        }
        return output;
    }

    /**
     * a and b are indices of x coordinates in the flat point array; the matching y follows each
     * one.
     */
    private static float distance(float[] p, int a, int b) {
        return (float) Math.hypot(p[b] - p[a], p[b + 1] - p[a + 1]);
    }

    @Override public void close() { unavailable = true; recognizerUnavailable = true; }
    /**
     * These static natives receive the AssetManager on every call; no per-instance native handle
     * is kept in this class.
     */
    private static native float[] nativeDetect(AssetManager assets, Bitmap bitmap, int targetEdge);
    private static native byte[] nativeRecognize(AssetManager assets, Bitmap bitmap);
    private static native byte[] nativeRecognizeBatch(AssetManager assets, Bitmap bitmap, int[] rects);

    /**
     * Inverts the detector's padding and scaling: subtract the pad, then divide by scale, e.g.
     * padX 16, scale 0.5 and box.left 116 give x = 200. Rect edges are clamped to the image and
     * points to the last pixel.
     */
    private static List<DualRegion> mapToSource(List<Box> boxes, int imageWidth, int imageHeight, int padX, int padY, float scale) {
        ArrayList<DualRegion> result = new ArrayList<>();
        for (Box box : boxes) {
            Rect rect = new Rect(
                    Math.max(0, Math.round((box.left - padX) / scale)),
                    Math.max(0, Math.round((box.top - padY) / scale)),
                    Math.min(imageWidth, Math.round((box.right - padX) / scale)),
                    Math.min(imageHeight, Math.round((box.bottom - padY) / scale)));
            float[] points = new float[8];
            for (int i = 0; i < 8; i += 2) {
                points[i] = clamp((box.points[i] - padX) / scale, 0, imageWidth - 1f);
                points[i + 1] = clamp((box.points[i + 1] - padY) / scale, 0, imageHeight - 1f);
            }
            Rect textRect = new Rect(
                    Math.max(0, Math.round((box.textLeft - padX) / scale)),
                    Math.max(0, Math.round((box.textTop - padY) / scale)),
                    Math.min(imageWidth, Math.round((box.textRight - padX) / scale)),
                    Math.min(imageHeight, Math.round((box.textBottom - padY) / scale)));
            float[] rawPoints = box.textPoints.clone();
            float[] textPoints = new float[8];
            for (int i = 0; i < 8; i += 2) {
                textPoints[i] = clamp((rawPoints[i] - padX) / scale, 0, imageWidth - 1f);
                textPoints[i + 1] = clamp((rawPoints[i + 1] - padY) / scale, 0, imageHeight - 1f);
            }
            // Outer rects under 4 px are dropped; a text rect under 2 px is replaced by the outer
            // rect and quad.
            if (rect.width() < 4 || rect.height() < 4) continue;
            if (textRect.width() < 2 || textRect.height() < 2) {
                textRect = rect; textPoints = points;
            }
            result.add(new DualRegion(rect, points, textRect, textPoints));
        }
        return result;
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Multiplies as long so large rects cannot overflow int, and negative sizes count as zero.
     */
    private static long area(Rect rect) {
        return (long) Math.max(0, rect.width()) * Math.max(0, rect.height());
    }

    // Corners of the rect as a quad: top-left, top-right, bottom-right, bottom-left.
    private static float[] axisQuad(Rect rect) {
        return new float[]{rect.left, rect.top, rect.right, rect.top,
                rect.right, rect.bottom, rect.left, rect.bottom};
    }

    /**
     * Drops zero-area items. If the first overlapping region found covers at least 65% of the
     * smaller area, the new item replaces it; otherwise the item is appended. For example, old
     * 100x20 and a new 100x10 inside it give 1000/1000, so the new one wins.
     */
    private static void addIfDistinct(List<DualRegion> result, DualRegion item) {
        long area = area(item.rect); if (area <= 0) return;
        for (int index = 0; index < result.size(); index++) {
            DualRegion old = result.get(index); Rect overlap = new Rect(old.rect);
            // intersect() overwrites overlap with the shared part, or returns false when there is
            // none.
            if (!overlap.intersect(item.rect)) continue;
            long intersection = area(overlap);
            long smaller = Math.min(area, area(old.rect));
            if (smaller > 0 && intersection / (double) smaller >= 0.65) { result.set(index, item); return; }
        }
        result.add(item);
    }

    /**
     * Only clips each edge; a rect lying outside the bounds can come back with zero or negative
     * size, which callers needing a crop check afterwards.
     */
    private static Rect clamped(Rect rect, int width, int height) {
        return new Rect(Math.max(0, rect.left), Math.max(0, rect.top),
                Math.min(width, rect.right), Math.min(height, rect.bottom));
    }
}
