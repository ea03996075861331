package mitanor.text;

/**
 * A run of text paired with whether it is translatable.
 */
public final class LangEntry {
    public final String text;
    public final boolean translatable;
    public LangEntry(String text, boolean translatable) { this.text = text; this.translatable = translatable; }
}
