package mitanor.capture2;

import android.graphics.Rect;

/**
 * A text region described twice, each time as a rectangle together with its
 * corner points (8 floats).
 */
public final class DualRegion {
    /** First rectangle. */
    public final Rect rect;
    /** Corner points belonging to {@link #rect} (8 floats). */
    public final float[] points;
    /** Second rectangle. */
    public final Rect altRect;
    /** Corner points belonging to {@link #altRect} (8 floats). */
    public final float[] altPoints;

    /**
     * Both rects are copied and both arrays cloned, so instances share no state with arguments or
     * with copies from translateY.
     */
    public DualRegion(Rect rect, float[] points, Rect altRect, float[] altPoints) {
        this.rect = new Rect(rect);
        this.points = points.clone();
        this.altRect = new Rect(altRect);
        this.altPoints = altPoints.clone();
    }

    /** Copy shifted vertically by dy. */
    public final DualRegion translateY(int dy) {
        Rect r = new Rect(rect); r.offset(0, dy);
        float[] pts = points.clone();
        for (int i = 0; i < pts.length; i += 2) {
            pts[i] += 0; pts[i + 1] += dy;
        }
        Rect flat = new Rect(altRect); flat.offset(0, dy);
        float[] flatPoints = altPoints.clone();
        for (int i = 0; i < flatPoints.length; i += 2) {
            flatPoints[i] += 0; flatPoints[i + 1] += dy;
        }
        return new DualRegion(r, pts, flat, flatPoints);
    }
}
