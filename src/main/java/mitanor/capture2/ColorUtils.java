package mitanor.capture2;

/** Colour helpers for choosing overlay colours from screen pixels (ARGB ints). */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The most common colour among the pixels, counted in buckets of 16 levels per channel and
     * answered as the average of the winning bucket; fallback when there are no pixels.
     */
    public static int dominantColor(int[] pixels, int fallback) {
        if (pixels == null || pixels.length == 0) return fallback;
        int[] counts = new int[4096];
        for (int pixel : pixels) counts[bucket(pixel)]++;
        int best = 0;
        for (int i = 1; i < counts.length; i++) if (counts[i] > counts[best]) best = i;
        long r = 0, g = 0, b = 0;
        for (int pixel : pixels) {
            if (bucket(pixel) != best) continue;
            r += (pixel >> 16) & 0xFF; g += (pixel >> 8) & 0xFF; b += pixel & 0xFF;
        }
        int n = counts[best];
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    private static int bucket(int pixel) {
        return ((pixel >> 20) & 0xF) << 8 | ((pixel >> 12) & 0xF) << 4 | ((pixel >> 4) & 0xF);
    }

    /** Euclidean distance of the RGB channels, 0 to about 441. */
    public static double colorDistance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** Relative luminance of the sRGB colour, 0 for black to 1 for white (WCAG). */
    public static double luminance(int color) {
        return 0.2126 * linear((color >> 16) & 0xFF) + 0.7152 * linear((color >> 8) & 0xFF)
                + 0.0722 * linear(color & 0xFF);
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
