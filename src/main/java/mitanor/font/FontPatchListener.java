package mitanor.font;

/**
 * Invoked on the font executor thread; anything it throws is only logged.
 */
public interface FontPatchListener {
    /** The active font state of the store changed. */
    void onFontPatchChanged(FontPatchStore store);
}
