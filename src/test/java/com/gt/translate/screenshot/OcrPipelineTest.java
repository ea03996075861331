/*
 * Exercises two static steps of OcrPipeline on hand-made results. tryAddCandidate accepts or
 * refuses one scored word for a region and appends an accepted line to the caller's list.
 * mergeLayoutLines turns overlapping scored lines into a deduplicated list in reading order.
 * Corners come from OcrPipeline.rectCorners, so the inputs have the same shape the pipeline builds
 * itself.
 */
package com.gt.translate.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import mitanor.capture2.DualRegion;
import mitanor.capture2.ScoredTextLine;
import mitanor.capture2.ScoredWord;
import mitanor.capture2.TextLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The recogniser's acceptance filter and the layout merge of OcrPipeline. */
@RunWith(RobolectricTestRunner.class)
public class OcrPipelineTest {
    /**
     * The outer box is 10,10 to 110,40 and the inner text box is 4 px in on every side, so the two
     * boxes can be told apart in the accepted line.
     */
    private static final DualRegion REGION = new DualRegion(new Rect(10, 10, 110, 40),
            OcrPipeline.rectCorners(new Rect(10, 10, 110, 40)), new Rect(14, 14, 106, 36),
            OcrPipeline.rectCorners(new Rect(14, 14, 106, 36)));

    @Test
    public void candidatesNeedIdeographsAndMoreConfidenceWhenShort() {
        ArrayList<ScoredTextLine> lines = new ArrayList<>();
        // One ideograph is refused at 0.85 while four ideographs pass at 0.65, so short text needs
        // more confidence. Text without ideographs is refused even at 0.99.
        assertFalse(OcrPipeline.tryAddCandidate(new ScoredWord("商", 0.85f), REGION, lines));
        assertFalse(OcrPipeline.tryAddCandidate(new ScoredWord("OK 100", 0.99f), REGION, lines));
        assertTrue(OcrPipeline.tryAddCandidate(new ScoredWord("神秘商店", 0.65f), REGION, lines));

        // The line's box is the text box; its second box is padded up and down within the region.
        TextLine line = lines.get(0).line;
        assertEquals(new Rect(14, 14, 106, 36), line.box);
        // altBox keeps the text box's left and right edges (14, 106) and takes the region's top
        // and bottom (10, 40).
        assertEquals(new Rect(14, 10, 106, 40), line.altBox);
        // Only the accepted word was appended; the refused calls left the list untouched.
        assertEquals(1, lines.size());
    }

    @Test
    public void mergeKeepsTheBestOfDuplicatesDropsParagraphBoxesAndReadsInOrder() {
        ArrayList<ScoredTextLine> input = new ArrayList<>();
        input.add(line(new Rect(10, 60, 110, 80), "第二行", 0.9f));
        input.add(line(new Rect(10, 20, 110, 40), "第一行", 0.9f));
        // A near copy of the first line, shifted one or two pixels and scored lower, so only the
        // 0.9 copy should survive the merge.
        input.add(line(new Rect(12, 21, 112, 41), "第一行", 0.7f));
        // One box spans both lines and holds their joined text; it is dropped even though its
        // score is the highest.
        input.add(line(new Rect(5, 15, 115, 85), "第一行第二行", 0.95f));

        ArrayList<TextLine> merged = OcrPipeline.mergeLayoutLines(input);

        assertEquals(2, merged.size());
        // The input listed the lower line first, but the merge sorts from top down, so the y=20
        // line leads and keeps its own 0.9 box.
        assertEquals(new Rect(10, 20, 110, 40), merged.get(0).box);
        assertEquals("第二行", merged.get(1).text);
    }

    private static ScoredTextLine line(Rect rect, String text, float score) {
        // box, altBox and the scored rect are all the same rect, so each test line has a single
        // geometry.
        return new ScoredTextLine(new TextLine(rect, rect, text, null, OcrPipeline.rectCorners(rect)),
                score, rect, null);
    }
}
