/*
 * Holds a parsed patch, split by kind: plain translations keyed by exact source and by their
 * ChineseTextUtils.replaceNumbers form, placeholder templates, and the same three forms for
 * ignored texts. addEntry routes each entry into one of these collections, and isIgnored tests
 * text against the ignored ones.
 */
package mitanor.patch;

import mitanor.text.ChineseTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class TranslationPatch {
    public final int version;

    public final HashMap<String, String> entriesBySource = new HashMap<>();
    public final HashMap<String, String> entriesByKey = new HashMap<>();
    public final ArrayList<PatchEntry> templateEntries = new ArrayList<>();
    public final HashSet<String> ignoredSources = new HashSet<>();
    public final HashSet<String> ignoredKeys = new HashSet<>();
    public final ArrayList<PatchEntry> ignoredTemplates = new ArrayList<>();

    public TranslationPatch(int version) {
        this.version = version;
    }

    public final void addEntry(PatchEntry entry) {
        if (entry.ignored) {
            if (entry.template != null) {
                ignoredTemplates.add(entry);
            } else {
                ignoredSources.add(entry.source);
                ignoredKeys.add(ChineseTextUtils.replaceNumbers(entry.source));
            }
            return;
        }
        if (entry.template != null) {
            templateEntries.add(entry);
        } else {
            // A repeated source replaces the earlier target, while templates are kept in order
            // with duplicates included.
            entriesBySource.put(entry.source, entry.target);
            entriesByKey.put(ChineseTextUtils.replaceNumbers(entry.source), entry.target);
        }
    }

    public final boolean isIgnored(String text) {
        if (text == null) return false;
        // Checks the exact text, then the normalised text, then each ignored template in insertion
        // order, stopping at the first match.
        if (ignoredSources.contains(text) || ignoredKeys.contains(ChineseTextUtils.replaceNumbers(text))) return true;
        for (PatchEntry entry : ignoredTemplates) {
            if (entry.template.format(text) != null) return true;
        }
        return false;
    }
}
