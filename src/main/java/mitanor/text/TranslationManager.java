package mitanor.text;

import com.gt.translate.model.Lang;
import com.gt.translate.model.TranslationResult;

import mitanor.patch.PatchEntry;
import mitanor.patch.PatchLoader;
import mitanor.patch.TranslationPatch;
import mitanor.report.TermCollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TranslationManager {

    public final ConcurrentHashMap<String, TranslationResult> memory = new ConcurrentHashMap<>();
    public final KeyFlushCache pendingCache;
    public volatile String languageTag;
    public final PatchLoader patches;
    public final TermCollector store;

    public TranslationManager(PatchLoader patchLoader, TermCollector termStore, String targetLanguage) {
        this.pendingCache = new KeyFlushCache(key -> submitNative(key));
        this.patches = patchLoader;
        this.store = termStore;
        this.languageTag = targetLanguage;
    }

    public boolean hasPatch(String source) {
        if (source == null || source.trim().isEmpty()) return false;
        if (!Lang.isSupportedTarget(languageTag)) return false;
        TranslationPatch patch = patches.loadPatch(languageTag);
        return patch != null && patch.isIgnored(source);
    }

    public int loadPatches() {
        if (!Lang.isSupportedTarget(languageTag)) return 0;
        TranslationPatch patch = patches.loadPatch(languageTag);
        if (patch == null) return 0;
        int imported = 0;
        for (Map.Entry<String, String> entry : patch.entriesBySource.entrySet()) {
            String source = entry.getKey();
            String target = entry.getValue();
            if (source == null || source.isEmpty() || target == null) continue;
            memory.put(cacheKey(source), TranslationResult.of(source, target, TranslationResult.Source.PATCH_EXACT));
            imported++;
        }
        return imported;
    }

    public TranslationResult translate(String source) {
        if (source == null || source.trim().isEmpty()) {
            return TranslationResult.original(source == null ? "" : source);
        }
        if (!Lang.isSupportedTarget(languageTag)) {
            return TranslationResult.original(source);
        }

        String key = cacheKey(source);
        TranslationResult cached = memory.get(key);
        if (cached != null) return cached;

        TranslationResult patchHit = lookupPatch(source);
        if (patchHit != null) {
            memory.put(key, patchHit);
            return patchHit;
        }

        TranslationResult chunkHit = translateChunk(source, null, false);
        if (chunkHit != null && chunkHit.isHit()) {
            memory.put(key, chunkHit);
            return chunkHit;
        }

        TranslationResult miss = TranslationResult.original(source);
        memory.put(key, miss);
        return miss;
    }

    public TranslationResult translateBlock(String text, String viewType) {
        if (text == null || text.trim().isEmpty()) {
            return TranslationResult.original(text == null ? "" : text);
        }
        if (!Lang.isSupportedTarget(languageTag)) {
            return TranslationResult.original(text);
        }

        String key = cacheKey(text);
        TranslationResult cached = memory.get(key);
        if (cached != null) return cached;

        TranslationResult patchHit = lookupPatch(text);
        if (patchHit != null) {
            memory.put(key, patchHit);
            return patchHit;
        }

        boolean multiLine = text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
        if (multiLine) {
            String[] lines = text.split("\\r?\\n", -1);
            boolean[] missedLines = new boolean[lines.length];
            StringBuilder combined = new StringBuilder(text.length());
            boolean anyHit = false;
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) combined.append('\n');
                String line = lines[i];
                if (line.trim().isEmpty() || !ChineseTextUtils.isSimplifiedChinese(line)) {
                    combined.append(line);
                    continue;
                }
                TranslationResult lineResult = lookupPatch(line);
                if (lineResult == null || !lineResult.isHit()) {
                    lineResult = translateChunk(line, viewType, true);
                }
                if (lineResult != null && lineResult.isHit()) {
                    combined.append(lineResult.target);
                    anyHit = true;
                } else {
                    combined.append(line);
                    missedLines[i] = true;
                }
            }
            if (anyHit) {
                for (int i = 0; i < lines.length; i++) {
                    if (missedLines[i]) {
                        String lineSrc = lines[i];
                        for (String sub : TextFormatter.extractTranslatable(lineSrc)) {
                            if (store != null && sub != null
                                    && ChineseTextUtils.isSimplifiedChinese(sub)
                                    && !hasPatch(sub)) {
                                synchronized (store) {
                                    store.recordTerm(ChineseTextUtils.replaceNumbers(sub), languageTag, viewType, "auto");
                                }
                            }
                        }
                    }
                }
            }
            if (anyHit) {
                TranslationResult linesResult = TranslationResult.of(
                        text,
                        combined.toString(),
                        TranslationResult.Source.PATCH_NORMALIZED);
                if (linesResult.isHit()) {
                    memory.put(key, linesResult);
                    return linesResult;
                }
            }
        }

        TranslationResult chunkHit = translateChunk(text, viewType, true);
        if (chunkHit != null && chunkHit.isHit()) {
            memory.put(key, chunkHit);
            return chunkHit;
        }

        submitLines(text, viewType, false);

        TranslationResult miss = TranslationResult.original(text);
        memory.put(key, miss);
        return miss;
    }

    public String translateTracked(long trackKey, String source) {
        if (source == null || source.isEmpty()) return source;
        if (!Lang.isSupportedTarget(languageTag)) return source;

        TranslationResult cached = memory.get(cacheKey(source));
        if (cached != null) {
            if (trackKey != 0) {
                pendingCache.recordWrite(trackKey, source);
            }
            return cached.target;
        }

        TranslationResult lookup = lookupPatch(source);
        if (lookup != null) {
            memory.put(cacheKey(source), lookup);
            if (trackKey != 0) {
                pendingCache.recordWrite(trackKey, source);
            }
            return lookup.target;
        }

        TranslationResult chunkHit = translateChunk(source, "native", trackKey == 0);
        if (chunkHit != null && chunkHit.isHit()) {
            memory.put(cacheKey(source), chunkHit);
            if (trackKey != 0) {
                pendingCache.recordRead(trackKey, source);
            }
            return chunkHit.target;
        }

        if (trackKey != 0) {
            if (pendingCache.recordRead(trackKey, source)) {
                return source;
            }
        }

        submitLines(source, "native", false);
        return source;
    }

    /** True when the source already has a result, hit or miss, for the current language. */
    public boolean isCached(String source) {
        return source != null && memory.containsKey(cacheKey(source));
    }

    public String cacheKey(String source) {
        return languageTag + "\u0001" + source;
    }

    public TranslationResult translateChunk(String source, String viewType, boolean recordAuto) {
        if (!containsCjk(source)) return null;

        TextBlock formatted = TextFormatter.formatTranslation(
                source,
                languageTag,
                token -> lookupTarget(token));
        if (!formatted.translated) return null;

        if (recordAuto) {
            for (String line : formatted.untranslated) {
                if (store != null && line != null && ChineseTextUtils.isSimplifiedChinese(line) && !hasPatch(line)) {
                    synchronized (store) {
                        store.recordTerm(ChineseTextUtils.replaceNumbers(line), languageTag, viewType, "auto");
                    }
                }
            }
        }
        return TranslationResult.of(
                source,
                formatted.text,
                TranslationResult.Source.PATCH_NORMALIZED);
    }

    private static boolean containsCjk(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '\u4E00' && c <= '\u9FFF')
                    || (c >= '0' && c <= '9')
                    || (c >= '\uFF10' && c <= '\uFF19')
                    || c == '%') {
                return true;
            }
        }
        return false;
    }

    public void submitLines(String text, String viewType, boolean fromOcr) {
        if (!Lang.isSupportedTarget(languageTag)) return;
        if (text == null || store == null) return;
        boolean isMultiline = text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
        if (isMultiline) {
            for (String line : text.split("\\r?\\n")) {
                submitSegments(line, viewType, fromOcr);
            }
        } else {
            submitSegments(text, viewType, fromOcr);
        }
    }

    public void submitSegments(String text, String viewType, boolean fromOcr) {
        for (String sub : TextFormatter.extractTranslatable(text)) {
            if (store != null && sub != null
                    && ChineseTextUtils.isSimplifiedChinese(sub)
                    && !hasPatch(sub)) {
                if (fromOcr) {
                    store.recordOcrTerm(ChineseTextUtils.replaceNumbers(sub), languageTag, viewType);
                } else {
                    synchronized (store) {
                        store.recordTerm(ChineseTextUtils.replaceNumbers(sub), languageTag, viewType, "auto");
                    }
                }
            }
        }
    }

    private void submitNative(String text) {
        submitLines(text, "native", false);
    }

    public TranslationResult lookupPatch(String source) {
        TranslationPatch patch = patches.loadPatch(languageTag);
        if (patch == null) return null;
        if (patch.isIgnored(source)) return null;

        String exact = patch.entriesBySource.get(source);
        if (exact != null) return TranslationResult.of(source, NumberTemplate.fillNumbers(source, exact), TranslationResult.Source.PATCH_EXACT);

        String normalized = ChineseTextUtils.replaceNumbers(source);
        String byNormalized = patch.entriesByKey.get(normalized);
        if (byNormalized != null) return TranslationResult.of(source, NumberTemplate.fillNumbers(source, byNormalized), TranslationResult.Source.PATCH_NORMALIZED);

        for (PatchEntry entry : patch.templateEntries) {
            String filled = entry.template.format(source);
            if (filled != null) return TranslationResult.of(source, filled, TranslationResult.Source.PATCH_TEMPLATE);
        }

        if (!normalized.equals(source)) {
            for (PatchEntry entry : patch.templateEntries) {
                String filled = entry.template.format(normalized);
                if (filled != null) return TranslationResult.of(source, NumberTemplate.fillNumbers(source, filled), TranslationResult.Source.PATCH_TEMPLATE);
            }
        }

        return null;
    }

    public void putResult(String source, String translation) {
        TranslationResult result = TranslationResult.of(
                source,
                NumberTemplate.fillNumbers(source, translation),
                TranslationResult.Source.BACKEND);
        memory.put(cacheKey(source), result);
    }

    private String lookupTarget(String source) {
        TranslationResult hit = lookupPatch(source);
        return hit == null ? null : hit.target;
    }
}
