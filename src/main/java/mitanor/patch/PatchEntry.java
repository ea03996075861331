/*
 * Holds one patch line: source text, target text and an ignored flag, with its placeholder
 * template compiled once at construction and left null when the source has no {name} placeholder.
 */
package mitanor.patch;

public final class PatchEntry {
    public final String source;
    public final String target;
    public final boolean ignored;
    public final PlaceholderTemplate template;

    public PatchEntry(String source, String target, boolean ignored) {
        this.source = source;
        this.target = target;
        this.ignored = ignored;
        this.template = PlaceholderTemplate.compile(source, target);
    }
}
