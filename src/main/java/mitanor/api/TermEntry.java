package mitanor.api;

/** One term of a backend lookup: its translation, or its status when it has none. */
public final class TermEntry {
    public final String source;
    public final String translation;
    public final String status;

    public TermEntry(String source, String translation, String status) {
        this.source = source;
        this.translation = translation;
        this.status = status;
    }

    public boolean hasTranslation() {
        return translation != null && !translation.isEmpty();
    }
}
