/*
 * Holds one captured game image as described by a JSON record: its fingerprint, its size, its
 * local raw and preview files, and the remaining metadata.
 */
package mitanor.image;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class CapturedImage {
    public final String fingerprint;
    public final int width;
    public final int height;
    public final File rawFile;
    public final File previewRgbaFile;
    /**
     * Not set by the constructor or by parse; it stays null until assigned.
     */
    public File outputFile;
    public final JSONObject metadata;

    public CapturedImage(String fingerprint, int width, int height, File rawFile,
                         File previewRgbaFile, JSONObject metadata) {
        this.fingerprint = fingerprint;
        this.width = width;
        this.height = height;
        this.rawFile = rawFile;
        this.previewRgbaFile = previewRgbaFile;
        this.metadata = metadata;
    }

    public static CapturedImage parse(String text) throws JSONException {
        JSONObject metadata = new JSONObject(text);
        String fingerprint = metadata.optString("fingerprint", "").toLowerCase();
        int width = metadata.optInt("width", 0);
        int height = metadata.optInt("height", 0);
        File rawFile = new File(metadata.optString("rawPath", ""));
        String previewPath = metadata.optString("previewRgbaPath", "");
        File preview = previewPath.isEmpty() ? null : new File(previewPath);
        // The fingerprint was lowercased first, so an uppercase 32-digit hex value is accepted;
        // any other fingerprint, or a width or height below 1, makes parse return null, while
        // malformed JSON throws.
        if (!fingerprint.matches("[a-f0-9]{32}") || width < 1 || height < 1) {
            return null;
        }
        // Local file paths are removed so the kept metadata carries only the other fields.
        metadata.remove("rawPath");
        metadata.remove("previewRgbaPath");
        return new CapturedImage(fingerprint, width, height, rawFile, preview, metadata);
    }
}
