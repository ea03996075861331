package mitanor.capture2;

import android.graphics.Rect;

/**
 * A recognized line with a confidence and a polygon with its bounding rectangle.
 */
public final class ScoredTextLine {
    public final TextLine line;
    public final float score;
    public final Rect rect;
    public final float[] points;

    /**
     * polygonBound and polygon are copied; a null polygon uses the rectangle's corners.
     * recognizedLine is stored as given.
     */
    public ScoredTextLine(TextLine recognizedLine, float confidence, Rect polygonBound, float[] polygon) {
        line = recognizedLine;
        score = confidence;
        rect = new Rect(polygonBound);
        points = polygon == null
                ? com.gt.translate.screenshot.OcrPipeline.rectCorners(polygonBound)
                : polygon.clone();
    }
}
