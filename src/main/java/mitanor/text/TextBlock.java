package mitanor.text;

import java.util.List;

/**
 * Holds a formatted text, whether any segment of it was translated, and the segments left
 * untranslated. The list is stored as given, not copied.
 */
public final class TextBlock {

    public final String text;

    public final boolean translated;

    public final List<String> untranslated;

    public TextBlock(String text, boolean translated, List<String> untranslated) {
        this.text = text;
        this.translated = translated;
        this.untranslated = untranslated;
    }
}
