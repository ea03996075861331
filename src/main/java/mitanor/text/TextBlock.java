package mitanor.text;

import java.util.List;

/**
 * Holds a text with its multiline flag and lines. The list is stored as given, not copied.
 */
public final class TextBlock {

    public final String text;

    public final boolean multiline;

    public final List<String> lines;

    public TextBlock(String text, boolean multiline, List<String> lines) {
        this.text = text;
        this.multiline = multiline;
        this.lines = lines;
    }
}
