package mitanor.capture2;

/**
 * Text, outline, background and shadow styling for an overlay block.
 */
public final class TextStyle {
    public final int textColor;
    public final int outlineColor;
    public final boolean outlined;
    public final int backgroundColor;
    public final int shadowColor;
    public final float strokeWidth;

    public TextStyle(int textColor, int outlineColor, boolean outlined,
                     int backgroundColor, int shadowColor, float strokeWidth) {
        this.textColor = textColor; this.outlineColor = outlineColor;
        this.outlined = outlined; this.backgroundColor = backgroundColor;
        this.shadowColor = shadowColor; this.strokeWidth = strokeWidth;
    }

    /** Default style on a white background; the text colour depends on the flag. */
    public static TextStyle forDarkMode(boolean vertical) {
        // The colours are ARGB. The outline matches the text colour. The background is opaque
        // white, and the black shadow has alpha 0xA0, about 63% opaque.
        int textColor = vertical ? 0xFF141418 : 0xFF3C2828, outline = textColor;
        return new TextStyle(textColor, outline, true, 0xFFFFFFFF, 0xA0000000, 2f);
    }
}
