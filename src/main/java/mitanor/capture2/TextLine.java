package mitanor.capture2;

import android.graphics.Rect;

/**
 * One recognized text line with its box and a second box, each together with
 * its corner points.
 */
public final class TextLine {
    public final Rect box;
    public final float[] boxPoints;
    public final Rect altBox;
    public final float[] altBoxPoints;
    public final String text;

    /**
     * Both rects are copied and the point arrays cloned. A null positionPoints falls back to the
     * corners of positionBox.
     */
    public TextLine(Rect positionBox, Rect altPositionBox, String recognizedText,
                    float[] positionPoints, float[] altPositionPoints) {
        text = recognizedText;
        box = new Rect(positionBox);
        boxPoints = positionPoints == null
                ? com.gt.translate.screenshot.OcrPipeline.rectCorners(positionBox)
                : positionPoints.clone();
        altBox = new Rect(altPositionBox);
        altBoxPoints = altPositionPoints.clone();
    }
}
