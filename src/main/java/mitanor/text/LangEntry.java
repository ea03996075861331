package mitanor.text;

/**
 * A language code paired with whether it is supported.
 */
public final class LangEntry {
    public final String code;
    public final boolean supported;
    public LangEntry(String code, boolean supported) { this.code = code; this.supported = supported; }
}
