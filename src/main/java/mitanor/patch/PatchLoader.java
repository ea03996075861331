/*
 * Loads the translation patch for one game and target language by merging a copy bundled in the
 * app assets with a copy stored under the app's files directory. loadPatch checks a per-language
 * cache, parses each copy that exists with parsePatch, keeps one by version and caches it.
 * parsePatch reads either an entries array of objects or a flat source-to-target object into a
 * TranslationPatch.
 */
package mitanor.patch;

import android.content.Context;

import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PatchLoader {
    public final String gameId;
    public final String sourceLanguage;
    public final Context context;
    /**
     * Maps target language to its loaded TranslationPatch; only non-null results are stored, so a
     * language with no patch is searched for again on every call.
     */
    public final ConcurrentHashMap cache = new ConcurrentHashMap();

    public PatchLoader(Context context, String gameId, String sourceLanguage) {
        this.context = context.getApplicationContext();
        this.gameId = gameId;
        this.sourceLanguage = sourceLanguage;
    }

    public final TranslationPatch loadPatch(String targetLanguage) {
        TranslationPatch cached = (TranslationPatch) cache.get(targetLanguage);
        if (cached != null) return cached;

        String assetName = "gt_translation/games/" + gameId + "/" + targetLanguage + ".json";
        TranslationPatch bundledPatch = null;
        try {
            InputStream input = context.getAssets().open(assetName);
            try {
                bundledPatch = parsePatch(input, targetLanguage);
            } catch (Throwable t) {
                if (input != null) try { input.close(); } catch (Throwable closeError) {}
                throw t;
            }
            if (input != null) input.close();
        } catch (Exception e) {
            // Asset patch is optional
            bundledPatch = null;
        }

        File patchDir = new File(context.getFilesDir(), "gt_translation/" + gameId);
        patchDir.mkdirs();
        File cachedFile = new File(patchDir, targetLanguage + ".json");
        TranslationPatch cachePatch = null;
        if (cachedFile.exists()) {
            try {
                InputStream input = new FileInputStream(cachedFile);
                TranslationPatch parsed;
                try {
                    parsed = parsePatch(input, targetLanguage);
                } catch (Throwable t) {
                    try { input.close(); } catch (Throwable closeError) {}
                    throw t;
                }
                input.close();
                cachePatch = parsed;
            } catch (Exception e) {
                // A stored copy that cannot be read or parsed is logged and treated as absent, so
                // the bundled copy, if any, is still used.
                ErrorFormatter.logError(e, new StringBuilder("Failed to read cached patch: "));
            }
        }

        // The stored patch wins unless the bundled one has a higher version
        TranslationPatch result = null;
        if (bundledPatch != null) result = bundledPatch;
        // result is non-null here only when bundledPatch was set, so bundledPatch.version is read
        // only then. Bundled v3 with stored v3 returns stored; bundled v4 with stored v3 returns
        // bundled.
        if (cachePatch != null && (result == null || cachePatch.version >= bundledPatch.version)) result = cachePatch;
        StringBuilder logBuilder;
        if (result != null) {
            cache.put(targetLanguage, result);
            logBuilder = new StringBuilder();
            logBuilder.append("Patch ready ");
            logBuilder.append(gameId);
            logBuilder.append("/");
            logBuilder.append(targetLanguage);
            logBuilder.append(" v");
            logBuilder.append(result.version);
            logBuilder.append(" entries=");
            // Sums plain, template, ignored and ignored-template entries; entriesByKey is left out
            // because it is filled from the same entries as entriesBySource.
            logBuilder.append(result.entriesBySource.size() + result.templateEntries.size() + result.ignoredSources.size() + result.ignoredTemplates.size());
        } else {
            logBuilder = new StringBuilder();
            logBuilder.append("No patch for ");
            logBuilder.append(gameId);
            logBuilder.append("/");
            logBuilder.append(targetLanguage);
        }
        AppLog.log(logBuilder.toString());
        return result;
    }

    public final TranslationPatch parsePatch(InputStream input, String targetLanguage) throws JSONException {
        JSONObject root = new JSONObject(FileUtils.readText(input));
        // A missing version reads as 0, which ties with any other unversioned copy and so lets the
        // stored copy win in loadPatch.
        int version = root.optInt("version", 0);
        root.optString("gameId", gameId);
        root.optString("sourceLanguage", sourceLanguage);
        root.optString("targetLanguage", targetLanguage);
        TranslationPatch patch = new TranslationPatch(version);

        JSONArray entries = root.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject node = entries.optJSONObject(i);
                // Items that are not objects, or that lack source or target, are skipped without
                // any log.
                if (node == null) continue;
                String source = node.optString("source", null);
                String target = node.optString("target", null);
                if (source == null || target == null) continue;
                // Any one of three markers makes an entry ignored: ignored true, status "ignored",
                // or key "__ignored__".
                boolean ignored = node.optBoolean("ignored", false) || "ignored".equals(node.optString("status", "")) || "__ignored__".equals(node.optString("key", ""));
                // A failure while building or adding one entry drops only that entry, and parsing
                // continues with the next.
                try {
                    node.optString("key", "");
                    node.optString("scene", "");
                    PatchEntry entry = new PatchEntry(source, target, ignored);
                    patch.addEntry(entry);
                } catch (Exception e) {}
            }
        } else {
            // Flat format: every non-metadata key maps a source text to its translation
            Iterator keys = root.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Because only these four names are skipped, a flat file cannot hold a translation
                // whose source text is exactly one of them.
                if ("gameId".equals(key) || "sourceLanguage".equals(key) || "targetLanguage".equals(key) || "version".equals(key)) continue;
                String target = root.optString(key, null);
                if (target != null) {
                    PatchEntry entry = new PatchEntry(key, target, false);
                    patch.addEntry(entry);
                }
            }
        }
        return patch;
    }
}
