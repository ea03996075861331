package mitanor.capture2;

/**
 * Background gradient, text and shadow styling for an overlay block.
 */
public final class TextStyle {
    public final int startColor;
    public final int endColor;
    public final boolean verticalGradient;
    public final int textColor;
    public final int shadowColor;
    public final float shadowRadius;

    public TextStyle(int startColor, int endColor, boolean verticalGradient,
                     int textColor, int shadowColor, float shadowRadius) {
        this.startColor = startColor; this.endColor = endColor;
        this.verticalGradient = verticalGradient; this.textColor = textColor;
        this.shadowColor = shadowColor; this.shadowRadius = shadowRadius;
    }

    /** Default style: white text on a dark solid box whose shade depends on the flag. */
    public static TextStyle forDarkMode(boolean translated) {
        // The colours are ARGB. Both gradient ends are the same dark colour. The text is opaque
        // white, and the black shadow has alpha 0xA0, about 63% opaque.
        int boxColor = translated ? 0xFF141418 : 0xFF3C2828;
        return new TextStyle(boxColor, boxColor, true, 0xFFFFFFFF, 0xA0000000, 2f);
    }
}
