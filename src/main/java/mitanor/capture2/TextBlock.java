/*
 * Holds one recognized text region: the text, source and target bounds, and optional point arrays.
 * The point arrays are cloned on entry, so later edits by the caller don't reach the block. The
 * Rect objects are stored as passed and stay shared.
 */
package mitanor.capture2;

import android.graphics.Rect;

public final class TextBlock {
    public final Rect sourceBounds;
    public final float[] sourcePoints;
    public final Rect targetBounds;
    public final float[] targetPoints;
    public final String text;

    public TextBlock(Rect sourceBounds, Rect targetBounds, String text, float[] sourcePoints,
                     float[] targetPoints) {
        this.sourceBounds = sourceBounds;
        this.sourcePoints = sourcePoints == null ? null : sourcePoints.clone();
        this.targetBounds = targetBounds;
        this.targetPoints = targetPoints == null ? null : targetPoints.clone();
        this.text = text;
    }
}
