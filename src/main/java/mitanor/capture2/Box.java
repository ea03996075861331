package mitanor.capture2;

/**
 * A text region found by {@link RegionDetector}, in detector map cells: the padded outer box with
 * its quad, the unpadded text box with its quad, and the average confidence.
 */
public final class Box {
    public int left, top, right, bottom;
    public float score;
    public float[] points;
    public int textLeft, textTop, textRight, textBottom;
    public float[] textPoints;

    public Box(int left, int top, int right, int bottom, float score, float[] points,
               int textLeft, int textTop, int textRight, int textBottom, float[] textPoints) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        this.score = score;
        this.points = points;
        this.textLeft = textLeft; this.textTop = textTop; this.textRight = textRight; this.textBottom = textBottom;
        this.textPoints = textPoints;
    }
}
