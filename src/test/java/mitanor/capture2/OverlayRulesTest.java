/*
 * Feeds hand-built inputs to three static entry points and checks their outputs field by field.
 * fill paints score rectangles into a 16 by 40 map, batch writes the recogniser's binary layout,
 * and screen paints a bitmap in two colour bands.
 */
package mitanor.capture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules screen translate rests on: region finding, the recogniser's batch layout, overlay colours. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {

    @Test
    public void regionsAreClosedMergedAlongTheRowAndFaintOnesDropped() {
        // The map is indexed [row][column] and fills end exclusively, so the first block covers
        // rows 2 to 7 and columns 1 to 5.
        float[][] map = new float[16][40];
        fill(map, 2, 1, 8, 6, 0.9f);
        fill(map, 2, 9, 8, 14, 0.9f);   // 3 cells further on the same row: joined to the first
        fill(map, 2, 30, 8, 36, 0.9f);  // far on the same row: its own region
        fill(map, 11, 1, 14, 10, 0.25f); // above the pixel threshold, below the box threshold

        ArrayList<Box> boxes = RegionDetector.detectRegions(map);

        assertEquals(2, boxes.size());
        Box first = boxes.get(0);
        // The text bounds keep the fill edges, right and bottom exclusive: columns 1 to 13 of both
        // blocks, across the gap, give right 14, and rows 2 to 7 give bottom 8.
        assertEquals(Arrays.asList(1, 2, 14, 8),
                Arrays.asList(first.textLeft, first.textTop, first.textRight, first.textBottom));
        // The outer box is padded beyond the text bounds on the left, right and top.
        assertTrue(first.left < first.textLeft && first.right > first.textRight && first.top < first.textTop);
        assertEquals(30, boxes.get(1).textLeft);
    }

    @Test
    public void scoredTextBatchLayout() {
        // Two entries: a score above 1, and an empty second text.
        byte[] ok = batch(2, 1.5f, "开始", 0.5f, "", 0);
        ArrayList<ScoredText> texts = ScoredTextParser.parseScoredTexts(ok, 2);
        assertEquals("开始", texts.get(0).text);
        // The 1.5 score comes back as 1, and the empty text becomes a null slot rather than
        // rejecting the batch.
        assertEquals(1f, texts.get(0).score, 0f);
        assertNull(texts.get(1));

        // The whole batch is rejected when the expected count differs, when one trailing byte
        // follows the last entry, or when its only entry is blank.
        assertNull(ScoredTextParser.parseScoredTexts(ok, 3));
        assertNull(ScoredTextParser.parseScoredTexts(batch(2, 1f, "开始", 0.5f, "", 1), 2));
        assertNull(ScoredTextParser.parseScoredTexts(batch(1, 1f, "  ", 0f, null, 0), 1));
    }

    @Test
    public void overlayColoursFollowTheSurroundings() {
        int top = 0xFF3050A0, bottom = 0xFF2848B0;
        // The rectangle spans rows 20 to 39, all in the top colour, and its bottom edge meets the
        // band from row 40; the dark pair gives a vertical gradient from top to bottom colour,
        // white text and a translucent black shadow.
        TextStyle dark = ScreenTranslator.buildOverlayItem(screen(top, bottom), new Rect(20, 20, 80, 40), null,
                null, null, "背包", "Bag", true).style;
        assertEquals(top, dark.startColor);
        assertEquals(bottom, dark.endColor);
        assertTrue(dark.verticalGradient);
        assertEquals(0xFFFFFFFF, dark.textColor);
        assertEquals(0xA0000000, dark.shadowColor);

        // A single light colour gives a flat fill, black text and a translucent white shadow.
        int light = 0xFFF0F0E0;
        TextStyle plain = ScreenTranslator.buildOverlayItem(screen(light, light), new Rect(20, 20, 80, 40), null,
                null, null, "背包", "Bag", true).style;
        assertEquals(light, plain.startColor);
        assertEquals(light, plain.endColor);
        assertEquals(0xFF000000, plain.textColor);
        assertEquals(0x90FFFFFF, plain.shadowColor);
    }

    private static void fill(float[][] map, int top, int left, int bottom, int right, float value) {
        for (int y = top; y < bottom; y++) Arrays.fill(map[y], left, right, value);
    }

    /** Magic and count, then score, length and UTF-8 text per entry, and extra trailing bytes. */
    private static byte[] batch(int count, float score1, String text1, float score2, String text2, int trailing) {
        // Native byte order, so the parser has to read in the host's order; 64 bytes is room for
        // the header and both entries used here.
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder()).putInt(0x47544F42).putInt(count);
        for (Object[] entry : new Object[][]{{score1, text1}, {score2, text2}}) {
            // A null text writes no entry at all, unlike an empty text, which writes a zero
            // length.
            if (entry[1] == null) continue;
            byte[] bytes = ((String) entry[1]).getBytes(StandardCharsets.UTF_8);
            buffer.putFloat((Float) entry[0]).putInt(bytes.length).put(bytes);
        }
        // Trailing bytes are the zeros skipped past the last entry, kept because the copy runs up
        // to the position.
        buffer.position(buffer.position() + trailing);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /** A 100x60 screen in the top colour with its rows from y 40 on in the bottom colour. */
    private static Bitmap screen(int topColor, int bottomColor) {
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[100 * 60];
        Arrays.fill(pixels, topColor);
        Arrays.fill(pixels, 100 * 40, pixels.length, bottomColor);
        bitmap.setPixels(pixels, 0, 100, 0, 0, 100, 60);
        return bitmap;
    }
}
