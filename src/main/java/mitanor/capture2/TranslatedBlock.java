package mitanor.capture2;

import android.graphics.Rect;

/**
 * Render record pairing the source text with its translation, together with
 * geometry and style:
 *
 * <ul>
 *   <li>{@link #sourceText} + {@link #translatedText} - display pair</li>
 *   <li>{@link #rect}        — the source region</li>
 *   <li>{@link #translated}  — whether a translation was found; also selects the default style</li>
 *   <li>{@link #style}       — colours and stroke; a default is used when none is given</li>
 * </ul>
 */
public final class TranslatedBlock {
    public final Rect rect;
    public final String sourceText;
    public final String translatedText;
    public final boolean translated;
    public final TextStyle style;
    /** Source polygon (8 floats); the corners of {@link #rect} when none is given. */
    public final float[] points;
    /** Target box; the source box when none is given. */
    public final Rect targetRect;
    public final float[] targetPoints;

    /**
     * Rects are copied and arrays cloned. Default target points are the corners of targetRect, or
     * of rect when that is null, so a rotated source polygon never carries over to the target.
     */
    public TranslatedBlock(Rect rect, String sourceText, String translatedText, boolean translated, TextStyle style,
                           float[] points, Rect targetRect, float[] targetPoints) {
        this.rect = new Rect(rect);
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.translated = translated;
        this.style = style != null ? style : TextStyle.forDarkMode(translated);
        this.points = points == null ? new float[]{
                rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom} : points.clone();
        Rect targetBox = targetRect == null ? rect : targetRect;
        this.targetRect = new Rect(targetBox);
        this.targetPoints = targetPoints == null ? new float[]{targetBox.left, targetBox.top, targetBox.right,
                targetBox.top, targetBox.right, targetBox.bottom, targetBox.left, targetBox.bottom}
                : targetPoints.clone();
    }
}
