/*
 * Parses and validates an image patch manifest: protocol version 1 only, replacement images keyed
 * by 32-digit hex fingerprint with relative file names, and deleted fingerprints. Any invalid item
 * or tombstone aborts the whole parse with an IllegalArgumentException, and malformed JSON
 * surfaces as the original JSONException.
 */
package mitanor.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImagePatchManifest {
    public final String packageName;
    public final String targetLanguage;
    public final int version;
    public final int baseVersion;
    public final List<PatchImageEntry> items;
    public final List<String> deleted;

    public ImagePatchManifest(String packageName, String targetLanguage, int version, int baseVersion,
                              ArrayList<PatchImageEntry> items, List<String> deleted) {
        this.packageName = packageName;
        this.targetLanguage = targetLanguage;
        this.version = version;
        this.baseVersion = baseVersion;
        this.items = items;
        this.deleted = deleted;
    }

    public static ImagePatchManifest parse(String text) {
        try {
            JSONObject o = new JSONObject(text);
            // A missing protocolVersion reads as 0 and is rejected like any other version.
            if (o.optInt("protocolVersion", 0) != 1) {
                throw new IllegalArgumentException("unsupported image patch protocol");
            }
            ArrayList<PatchImageEntry> items = new ArrayList<>();
            JSONArray arr = o.optJSONArray("items");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    // Entries that are not objects are skipped, while an object with a bad
                    // fingerprint or file name rejects the whole manifest.
                    if (item == null) continue;
                    String fp = item.optString("fingerprint", "").toLowerCase();
                    String file = item.optString("file", "");
                    // The file must be a relative path with no parent steps or backslashes:
                    // 'img/a.png' passes, while '/a.png', '../a.png' and 'img\a.png' fail.
                    if (!fp.matches("[a-f0-9]{32}") || file == null || file.isEmpty()
                            || file.startsWith("/") || file.contains("..") || file.contains("\\")) {
                        throw new IllegalArgumentException("invalid image patch item");
                    }
                    // Width and height are not validated and default to 0.
                    items.add(new PatchImageEntry(item.optInt("width", 0), item.optInt("height", 0),
                            fp, file, item.optString("sha256", ""), item.optString("sourcePath", ""),
                            item.optString("uploadKind", "")));
                }
            }
            ArrayList<String> deleted = new ArrayList<>();
            JSONArray deletedArr = o.optJSONArray("deleted");
            if (deletedArr != null) {
                for (int i = 0; i < deletedArr.length(); i++) {
                    String fp = deletedArr.optString(i, "").toLowerCase();
                    if (!fp.matches("[a-f0-9]{32}")) {
                        throw new IllegalArgumentException("invalid image patch tombstone");
                    }
                    deleted.add(fp);
                }
            }
            return new ImagePatchManifest(
                    o.optString("packageName", ""), o.optString("targetLanguage", ""),
                    o.optInt("version", 0), o.optInt("baseVersion", 0),
                    items, Collections.unmodifiableList(deleted));
        } catch (JSONException e) {
            // Lets parse throw the checked JSONException without declaring it, so a caller that
            // wants to handle malformed JSON has to catch Exception or a wider type.
            throw sneakyThrow(e);
        }
    }

    // rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
