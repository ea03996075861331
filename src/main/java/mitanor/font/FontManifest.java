/*
 * Writes and reads the manifest.json stored beside each installed font release. toJson builds the
 * protocol-1 document when a release is installed and turns null strings into empty ones. fromJson
 * reads it back when the release is activated, rejects any protocol other than 1, and derives the
 * artifact set from which SHA-256 fields are non-empty.
 */
package mitanor.font;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Contents of an installed font release's manifest.json (protocolVersion 1).
public final class FontManifest {
    public final String packageName;
    public final String targetLanguage;
    public final int version;
    public final String fontFamily;
    public final String ttfHash;
    public final String bundleHash;
    public final String bundleAssetName;
    public final String bundleAssetType;
    /**
     * Holds "ttf", "bundle", both or neither. It is a read-only view over the set given to the
     * constructor, so later changes to that set still show through.
     */
    public final Set<String> artifacts;

    public static String toJson(String packageName, String targetLanguage, int version,
                                String fontFamily, String ttfHash, String bundleHash,
                                String bundleAssetName, String bundleAssetType) throws JSONException {
        JSONObject j = new JSONObject();
        // Written as the literal 1, the only value fromJson accepts.
        j.put("protocolVersion", 1);
        j.put("packageName", packageName);
        j.put("targetLanguage", targetLanguage);
        j.put("version", version);
        j.put("fontFamily", fontFamily != null ? fontFamily : "");
        j.put("ttfSha256", ttfHash != null ? ttfHash : "");
        j.put("bundleSha256", bundleHash != null ? bundleHash : "");
        j.put("bundleAssetName", bundleAssetName != null ? bundleAssetName : "");
        j.put("bundleAssetType", bundleAssetType != null ? bundleAssetType : "");
        return j.toString();
    }

    // Artifacts are derived from which hashes the manifest carries.
    public static FontManifest fromJson(String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        // A missing protocolVersion reads as 0 and is rejected like any value other than 1. The
        // failure is an IllegalStateException, not a JSONException.
        int protocolVersion = j.optInt("protocolVersion", 0);
        if (protocolVersion != 1) {
            throw new IllegalStateException("unsupported font manifest protocol " + protocolVersion);
        }
        HashSet<String> artifacts = new HashSet<>();
        // Example: ttfSha256 "ab12…" with bundleSha256 "" yields artifacts {"ttf"}. If both hashes
        // are empty, the set is empty.
        if (!j.optString("ttfSha256", "").isEmpty()) {
            artifacts.add("ttf");
        }
        if (!j.optString("bundleSha256", "").isEmpty()) {
            artifacts.add("bundle");
        }
        // Absent string fields default to "" and an absent version defaults to 0.
        return new FontManifest(j.optString("packageName", ""), j.optString("targetLanguage", ""),
                j.optInt("version", 0), j.optString("fontFamily", ""), j.optString("ttfSha256", ""),
                j.optString("bundleSha256", ""), j.optString("bundleAssetName", ""),
                j.optString("bundleAssetType", ""), artifacts);
    }

    public FontManifest(String packageName, String targetLanguage, int version,
                        String fontFamily, String ttfHash, String bundleHash,
                        String bundleAssetName, String bundleAssetType,
                        HashSet<String> artifacts) {
        this.packageName = packageName;
        this.targetLanguage = targetLanguage;
        this.version = version;
        this.fontFamily = fontFamily;
        this.ttfHash = ttfHash;
        this.bundleHash = bundleHash;
        this.bundleAssetName = bundleAssetName;
        this.bundleAssetType = bundleAssetType;
        this.artifacts = Collections.unmodifiableSet(artifacts);
    }
}
