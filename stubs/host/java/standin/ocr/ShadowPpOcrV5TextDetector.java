// Stand-in for the native gtocr library (PP-OCRv5 detector and recogniser) behind
// com.gt.translate.screenshot.PpOcrV5TextDetector, which cannot be had in the host. A Robolectric
// shadow of its three native methods: it is told what text stands where on the screen and answers
// in the layouts the Java side parses. It reads no pixels: where a bitmap lies on the screen is
// taken from how it was cut out of the captured screen (Robolectric's default, legacy graphics mode
// records that), so the Java pipeline's crops and offsets decide what it answers.
package standin.ocr;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.gt.translate.screenshot.PpOcrV5TextDetector", isInAndroidSdk = false)
public class ShadowPpOcrV5TextDetector {
    /** The lines shown on the screen, in screen pixels. */
    public static final List<ScreenText> SCREEN = new ArrayList<>();

    public static final class ScreenText {
        public final Rect bounds;
        public final String text;

        public ScreenText(Rect bounds, String text) {
            this.bounds = new Rect(bounds);
            this.text = text;
        }
    }

    public static void show(Rect bounds, String text) {
        synchronized (SCREEN) {
            SCREEN.add(new ScreenText(bounds, text));
        }
    }

    /** Empties the screen; custom shadows get no Robolectric reset, so each test starts with this. */
    public static void clear() {
        synchronized (SCREEN) {
            SCREEN.clear();
        }
    }

    /**
     * Probability map [mapW, mapH, padX, padY, scale, cells row by row]: the bitmap is scaled so its
     * long edge fits targetEdge, centred in a map padded to multiples of 32, and the cells under a
     * shown line read 0.9, the rest 0.02.
     */
    @Implementation
    protected static float[] nativeDetect(AssetManager assets, Bitmap bitmap, int targetEdge) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        float scale = Math.min(1f, targetEdge / (float) Math.max(width, height));
        int scaledW = Math.round(width * scale), scaledH = Math.round(height * scale);
        int mapW = (scaledW + 31) / 32 * 32, mapH = (scaledH + 31) / 32 * 32;
        int padX = (mapW - scaledW) / 2, padY = (mapH - scaledH) / 2;
        float[] out = new float[5 + mapW * mapH];
        out[0] = mapW; out[1] = mapH; out[2] = padX; out[3] = padY; out[4] = scale;
        java.util.Arrays.fill(out, 5, out.length, 0.02f);
        int[] origin = origin(bitmap);
        for (ScreenText line : lines()) {
            Rect r = new Rect(line.bounds);
            r.offset(-origin[0], -origin[1]);
            if (!r.intersect(0, 0, width, height)) continue;
            for (int y = 0; y < mapH; y++) {
                float sy = (y + 0.5f - padY) / scale;
                if (sy < r.top || sy >= r.bottom) continue;
                for (int x = 0; x < mapW; x++) {
                    float sx = (x + 0.5f - padX) / scale;
                    if (sx >= r.left && sx < r.right) out[5 + y * mapW + x] = 0.9f;
                }
            }
        }
        return out;
    }

    /** Score then the UTF-8 text read from the whole bitmap; no text bytes when it shows none. */
    @Implementation
    protected static byte[] nativeRecognize(AssetManager assets, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeRead(out, bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), false);
        return out.toByteArray();
    }

    /** Magic, count, then per rect (left, top, right, bottom) a score, a length and UTF-8 text. */
    @Implementation
    protected static byte[] nativeRecognizeBatch(AssetManager assets, Bitmap bitmap, int[] rects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                .putInt(0x47544F42).putInt(rects.length / 4).array());
        for (int i = 0; i + 3 < rects.length; i += 4) {
            writeRead(out, bitmap, new Rect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]), true);
        }
        return out.toByteArray();
    }

    /**
     * Reads the lines whose centre lies in the crop, left to right. The score is 0.97 times the
     * smallest share of a line's area inside the crop.
     */
    private static void writeRead(ByteArrayOutputStream out, Bitmap bitmap, Rect crop, boolean withLength) {
        int[] origin = origin(bitmap);
        Rect onScreen = new Rect(crop);
        onScreen.offset(origin[0], origin[1]);
        List<ScreenText> read = new ArrayList<>();
        for (ScreenText line : lines()) {
            if (onScreen.contains(line.bounds.centerX(), line.bounds.centerY())) read.add(line);
        }
        read.sort((a, b) -> Integer.compare(a.bounds.left, b.bounds.left));
        StringBuilder text = new StringBuilder();
        float score = 0.97f;
        for (ScreenText line : read) {
            Rect inside = new Rect(line.bounds);
            inside.intersect(onScreen);
            float share = inside.width() * (float) inside.height()
                    / Math.max(1, line.bounds.width() * line.bounds.height());
            score = Math.min(score, 0.97f * share);
            if (text.length() > 0) text.append(' ');
            text.append(line.text);
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer head = ByteBuffer.allocate(withLength ? 8 : 4).order(ByteOrder.nativeOrder()).putFloat(score);
        if (withLength) head.putInt(bytes.length);
        out.writeBytes(head.array());
        out.writeBytes(bytes);
    }

    /** Where the bitmap's top-left corner lies on the screen: the sum of the offsets it was cut at. */
    private static int[] origin(Bitmap bitmap) {
        int[] origin = new int[2];
        for (Bitmap current = bitmap; current != null; ) {
            ShadowBitmap shadow = Shadow.extract(current);
            Bitmap source = shadow.getCreatedFromBitmap();
            if (source == null || source == current) break;
            origin[0] += shadow.getCreatedFromX();
            origin[1] += shadow.getCreatedFromY();
            current = source;
        }
        return origin;
    }

    private static List<ScreenText> lines() {
        synchronized (SCREEN) {
            return new ArrayList<>(SCREEN);
        }
    }
}
