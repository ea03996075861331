/*
 * Keeps per-language replacement image packages on disk, installs new versions described by a
 * download config, and loads the active version into native memory and path lookup tables.
 * applyUpdate picks either an incremental package built on the current version directory or a full
 * package. It stages the package in a temporary directory, checks the manifest identity, renames
 * it to v<version>, and then calls activatePatchSet. Only after activation succeeds does it record
 * the version and identity in SharedPreferences. activatePatchSet checks every file against its
 * manifest hash and size, passes bitmap pixels to the native bridge between beginPatchSet and
 * commitPatchSet, and publishes new lookup snapshots by swapping whole volatile references, which
 * resolveCocosPath and hasImagePatch read without locking.
 */
package mitanor.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gt.translate.image.ImageNativeBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;

/** Downloads and activates full/incremental image translation replacement packages. */
public final class ImagePatchManager {
    /**
     * Limit on the bytes written while extracting one zip, summed across all entries: 200 × 1024 ×
     * 1024 = 209,715,200 bytes.
     */
    private static final long MAX_UNPACKED_BYTES = 200L * 1024L * 1024L;
    /**
     * Directory entries count toward this limit as well as file entries.
     */
    private static final int MAX_ZIP_ENTRIES = 256;

    /**
     * Each language gets a subdirectory named by key(). It holds the v<N> version directories and,
     * while an install runs, the .staging and .delta directories and the downloaded zip files.
     */
    public final File imageRoot;
    public final TranslationApiClient downloader;
    public final String defaultIdentity;
    public final SharedPreferences preferences;
    /**
     * activeLanguage and activeVersion describe the set last committed. applyUpdate compares them
     * with the stored version to decide whether it must activate again.
     */
    public volatile String activeLanguage = "";
    public volatile int activeVersion;
    /**
     * This map is never changed in place. activatePatchSet builds a new map and assigns an
     * unmodifiable wrapper, so a reader sees either the whole old set or the whole new set.
     */
    public volatile Map cocosPathMap = Collections.emptyMap();
    /**
     * Holds the manifest fingerprints of the active set. hasImagePatch lowercases its lookup key
     * before checking it against them.
     */
    public volatile Set patchedFingerprints = Collections.emptySet();
    /**
     * Counts only the non-Cocos images that were handed to the native side during the last
     * successful activation.
     */
    public volatile int nativeImageCount;

    public ImagePatchManager(Context context, TranslationApiClient downloader, String packageName) {
        Context app = context.getApplicationContext();
        this.defaultIdentity = packageName;
        this.downloader = downloader;
        // Stores two values per language: version_<key> and identity_<key>, where key is the
        // language passed through key().
        this.preferences = app.getSharedPreferences("gt_image_patch", Context.MODE_PRIVATE);
        this.imageRoot = new File(app.getFilesDir(), "gt_translation_images/" + packageName);
    }

    /**
     * All work happens under this object's monitor, so two updates never stage into the same
     * language directories at the same time.
     */
    public final void applyUpdate(String selectedLanguage, JSONObject config) {
        synchronized (this) {
            // A missing or disabled config clears both the native and the Java state and resets
            // activeVersion to 0. It leaves the stored preferences and files alone, so a later
            // enabled config with no update activates the stored version again.
            if (config == null || !config.optBoolean("enabled", false)) {
                ImageNativeBridge.clearPatchSet();
                cocosPathMap = Collections.emptyMap();
                patchedFingerprints = Collections.emptySet();
                nativeImageCount = 0;
                activeLanguage = "";
                activeVersion = 0;
                return;
            }
            // If patchIdentity is blank, the package name is used. Every manifest's packageName
            // must equal this identity.
            String identity = safe(config.optString("patchIdentity", ""));
            if (identity.isEmpty()) {
                identity = this.defaultIdentity;
            }
            // Versions are kept per language. key() keeps letters, digits, '_' and '-', so "pt BR"
            // becomes "pt_BR".
            String versionKey = "version_" + key(selectedLanguage);
            int currentVersion = preferences.getInt(versionKey, 0);
            int latest = currentVersion;
            if (config.optBoolean("hasUpdate", false)) {
                latest = config.optInt("latestVersion", 0);
                String mode = config.optString("downloadType", "full");
                String url = config.optString("downloadUrl", "");
                String md5 = config.optString("md5", "");
                // Any positive version that differs from the installed one triggers an install,
                // including a lower one. For example, with current 5 and latest 3, changed is
                // true.
                boolean changed = latest > 0 && latest != currentVersion;
                boolean installed = false;
                // The incremental path builds on the current version directory. If any part of it
                // fails, installed stays false and the full download below runs.
                if (changed && !url.isEmpty() && "increment".equals(mode)) {
                    File languageDir = new File(imageRoot, key(selectedLanguage));
                    File zipFile = new File(languageDir, "increment-" + latest + ".zip");
                    File workDir = new File(languageDir, "v" + latest + ".delta");
                    File stagingDir = new File(languageDir, "v" + latest + ".staging");
                    File versionDir = new File(languageDir, "v" + latest);
                    File currentDir = new File(languageDir, "v" + currentVersion);
                    // Clears leftovers from an earlier interrupted attempt before the new work
                    // directories are used.
                    deleteTree(workDir);
                    deleteTree(stagingDir);
                    workDir.mkdirs();
                    boolean applied = false;
                    // If the base directory is absent (for example v0 when nothing was installed
                    // yet) or the download fails, this block is skipped and applied stays false.
                    if (currentDir.isDirectory() && downloader.downloadPatch(url, md5, zipFile)) {
                        try {
                            extractZip(zipFile, workDir);
                            InputStream manifestStream = new FileInputStream(new File(workDir, "manifest.json"));
                            ImagePatchManifest increment;
                            ImagePatchManifest base;
                            try {
                                increment = ImagePatchManifest.parse(FileUtils.readText(manifestStream));
                            } finally {
                                manifestStream.close();
                            }
                            manifestStream = new FileInputStream(new File(currentDir, "manifest.json"));
                            try {
                                base = ImagePatchManifest.parse(FileUtils.readText(manifestStream));
                            } finally {
                                manifestStream.close();
                            }
                            // The increment must chain from exactly the stored version. For
                            // example, with stored version 4 it needs baseVersion 4 and version
                            // equal to latest. Both manifests must also carry the same identity.
                            if (!identity.equals(increment.packageName)
                                    || !identity.equals(base.packageName)
                                    || !selectedLanguage.equals(increment.targetLanguage)
                                    || increment.version != latest
                                    || increment.baseVersion != currentVersion) {
                                throw new IllegalArgumentException("image increment identity mismatch");
                            }
                            // Works on a copy so the live vN directory stays untouched until the
                            // rename. A failure only discards the staging directory.
                            copyTree(currentDir, stagingDir);
                            // Keyed by fingerprint. LinkedHashMap keeps the base order, a replaced
                            // entry keeps its position, and new fingerprints are appended at the
                            // end.
                            LinkedHashMap<String, PatchImageEntry> images = new LinkedHashMap<String, PatchImageEntry>();
                            for (PatchImageEntry item : base.items) {
                                images.put(item.fingerprint, item);
                            }
                            // A deletion removes the map entry and the staged file at
                            // images/<fingerprint>.png. resolveSafe rejects a fingerprint
                            // containing "..".
                            for (String deleted : increment.deleted) {
                                images.remove(deleted);
                                File image = resolveSafe(stagingDir, "images/" + deleted + ".png");
                                image.delete();
                            }
                            // Each new image must exist in the extracted delta and match its
                            // sha256 before it overwrites the staged copy. One bad item aborts the
                            // whole increment.
                            for (PatchImageEntry item : increment.items) {
                                File source = resolveSafe(workDir, item.file);
                                if (!source.isFile() || !sha256Hex(source).equalsIgnoreCase(item.sha256)) {
                                    throw new IllegalArgumentException("invalid increment image " + item.file);
                                }
                                File destination = resolveSafe(stagingDir, item.file);
                                destination.getParentFile().mkdirs();
                                InputStream input = new FileInputStream(source);
                                try {
                                    OutputStream output = new FileOutputStream(destination);
                                    try {
                                        byte[] buffer = new byte[16384];
                                        int read;
                                        while ((read = input.read(buffer)) > 0) {
                                            output.write(buffer, 0, read);
                                        }
                                    } finally {
                                        output.close();
                                    }
                                } finally {
                                    input.close();
                                }
                                // A Cocos runtime copy made from the replaced file is stale.
                                runtimeCopy(destination).delete();
                                // Putting the entry after the copy replaces any base entry with
                                // the same fingerprint.
                                images.put(item.fingerprint, item);
                            }
                            // The rewritten manifest lists the merged items with baseVersion 0 and
                            // an empty deleted list. The promoted directory then reads like a full
                            // package, both for activation and as the base of the next increment.
                            writeManifest(
                                    new File(stagingDir, "manifest.json"),
                                    identity,
                                    selectedLanguage,
                                    latest,
                                    images.values().toArray(new PatchImageEntry[0]));
                            // Removes any vN left by an earlier attempt so the rename into that
                            // name can succeed.
                            deleteTree(versionDir);
                            if (!stagingDir.renameTo(versionDir)) {
                                throw new IllegalStateException("image increment promote failed");
                            }
                            applied = true;
                        } catch (Exception error) {
                            AppLog.warn("image increment install failed; full fallback: " + error.getMessage());
                            deleteTree(stagingDir);
                        } finally {
                            deleteTree(workDir);
                            zipFile.delete();
                        }
                    }
                    installed = applied;
                }
                // Also runs after an incremental failure. fullDownloadUrl and fullMd5 default to
                // downloadUrl and md5, so a plain full config uses the download URL directly.
                if (!installed && changed) {
                    String fullUrl = config.optString("fullDownloadUrl", url);
                    String fullMd5 = config.optString("fullMd5", md5);
                    File languageDir = new File(imageRoot, key(selectedLanguage));
                    File zipFile = new File(languageDir, "download-" + latest + ".zip");
                    // A full package is extracted straight into the .staging directory and
                    // promoted by renaming that directory.
                    File workDir = new File(languageDir, "v" + latest + ".staging");
                    File versionDir = new File(languageDir, "v" + latest);
                    deleteTree(workDir);
                    workDir.mkdirs();
                    if (downloader.downloadPatch(fullUrl, fullMd5, zipFile)) {
                        try {
                            extractZip(zipFile, workDir);
                            InputStream manifestStream = new FileInputStream(new File(workDir, "manifest.json"));
                            ImagePatchManifest manifest;
                            try {
                                manifest = ImagePatchManifest.parse(FileUtils.readText(manifestStream));
                            } finally {
                                manifestStream.close();
                            }
                            // Only identity is checked at this point. Per-file hashes and sizes
                            // are checked later, in activatePatchSet.
                            if (!identity.equals(manifest.packageName)
                                    || !selectedLanguage.equals(manifest.targetLanguage)
                                    || latest != manifest.version) {
                                throw new IllegalArgumentException("image patch identity mismatch");
                            }
                            deleteTree(versionDir);
                            if (!workDir.renameTo(versionDir)) {
                                throw new IllegalStateException("image patch promote failed");
                            }
                            installed = true;
                        } catch (Exception error) {
                            AppLog.warn("image patch install failed: " + error.getMessage());
                            deleteTree(workDir);
                        } finally {
                            zipFile.delete();
                        }
                    }
                }
                // The stored version moves forward only when activation succeeds. If activation
                // fails, the new vN stays on disk but the preferences keep the old version, which
                // the block below may activate if it is not already active.
                if (installed && activatePatchSet(selectedLanguage, latest, identity)) {
                    preferences.edit()
                            .putInt(versionKey, latest)
                            .putString("identity_" + key(selectedLanguage), identity)
                            .apply();
                    currentVersion = latest;
                }
            }
            // Handles a language switch and the first call after the process starts, when
            // activeVersion is 0. After a successful install this is skipped, because
            // activeVersion already equals latest.
            if (currentVersion > 0
                    && (!selectedLanguage.equals(activeLanguage) || currentVersion != activeVersion)) {
                // Uses the identity saved with the install and falls back to the package name if
                // none was saved.
                String activationIdentity = preferences.getString(
                        "identity_" + key(selectedLanguage),
                        defaultIdentity);
                activatePatchSet(selectedLanguage, currentVersion, activationIdentity);
            }
        }
    }

    /**
     * Tries the full normalized path first, then the part starting at "assets/". On a hit it
     * returns the encrypted runtime copy's path; on a miss, or if encryption fails, it returns "".
     */
    public final String resolveCocosPath(String value) {
        String source = normalizePath(value);
        if (source.isEmpty()) {
            return "";
        }
        String resolved = (String) cocosPathMap.get(source);
        if (resolved == null) {
            // Catches an "assets/" that has no slash before it. For example, "gameassets/ui/a.png"
            // becomes "assets/ui/a.png".
            int marker = source.indexOf("assets/");
            if (marker >= 0) {
                source = source.substring(marker);
                resolved = (String) cocosPathMap.get(source);
            }
        }
        if (resolved != null) {
            AppLog.info("cocos image patch resolve hit source=" + source + " file=" + resolved);
            return runtimeAssetPath(resolved);
        }
        return "";
    }

    /** The encrypted runtime copy of a patched Cocos asset: <name>.runtime.png beside it. */
    private static File runtimeCopy(File plain) {
        return new File(plain.getParentFile(), plain.getName() + ".runtime.png");
    }

    /** Returns the encrypted runtime copy of a patched Cocos asset, creating it on first use. */
    public static String runtimeAssetPath(String resolved) {
        // The runtime copy sits next to the plain file as <name>.runtime.png. Once that file
        // exists it is returned directly and the plain file is not read again.
        File plain = new File(resolved);
        File encrypted = runtimeCopy(plain);
        if (encrypted.isFile()) {
            return encrypted.getAbsolutePath();
        }
        try {
            byte[] plainAstc = FileUtils.readBytes(plain);
            byte[] envelope = ImageNativeBridge.encryptCocosAsset(plainAstc);
            // A null result from the native bridge writes nothing and yields "", which callers
            // treat the same as a miss.
            if (envelope == null) {
                return "";
            }
            FileUtils.writeBytes(encrypted, envelope);
            return encrypted.getAbsolutePath();
        } catch (Exception error) {
            ErrorFormatter.logError(error, new StringBuilder("cocos image patch encryption failed: "));
            return "";
        }
    }

    /**
     * A null fingerprint becomes "" before the lookup. The asset path then goes through
     * the same two-step lookup that resolveCocosPath uses.
     */
    public final boolean hasImagePatch(String fingerprint, String assetPath) {
        String key = fingerprint == null ? "" : fingerprint.toLowerCase(Locale.US);
        if (patchedFingerprints.contains(key)) {
            return true;
        }
        String normalized = normalizePath(assetPath);
        if (normalized.isEmpty()) {
            return false;
        }
        if (cocosPathMap.containsKey(normalized)) {
            return true;
        }
        int marker = normalized.indexOf("assets/");
        return marker >= 0 && cocosPathMap.containsKey(normalized.substring(marker));
    }

    /**
     * The identity is checked again here because the identity read from preferences can differ
     * from the package name.
     */
    public final boolean activatePatchSet(String language, int version, String requestedIdentity) {
        File directory = new File(new File(imageRoot, key(language)), "v" + version);
        try {
            InputStream manifestStream = new FileInputStream(new File(directory, "manifest.json"));
            ImagePatchManifest manifest;
            try {
                manifest = ImagePatchManifest.parse(FileUtils.readText(manifestStream));
            } finally {
                manifestStream.close();
            }
            if (!requestedIdentity.equals(manifest.packageName)
                    || !language.equals(manifest.targetLanguage)
                    || version != manifest.version) {
                throw new IllegalArgumentException("image patch release identity mismatch");
            }
            // Passes the version and a second argument of 134,217,728 (128 × 1024 × 1024). A false
            // result returns false with the Java state unchanged.
            if (!ImageNativeBridge.beginPatchSet(version, 128L * 1024L * 1024L)) {
                return false;
            }
            LinkedHashMap<String, String> nextCocosPaths = new LinkedHashMap<String, String>();
            HashSet<String> nextFingerprints = new HashSet<String>();
            int count = 0;
            int nativeCount = 0;
            // Any invalid item throws and aborts the whole activation. The previously published
            // maps and fields stay in place, and commitPatchSet is never reached.
            for (PatchImageEntry item : manifest.items) {
                nextFingerprints.add(item.fingerprint);
                File file = resolveSafe(directory, item.file);
                if (!file.isFile()
                        || item.width < 1
                        || item.height < 1
                        || !sha256Hex(file).equalsIgnoreCase(item.sha256)) {
                    throw new IllegalArgumentException("invalid image patch file " + item.file);
                }
                Bitmap decoded = null;
                // Cocos ASTC files get only a header check against the manifest size. Every other
                // file is decoded to confirm its width and height.
                if ("cocos_asset".equals(item.uploadKind)
                        && item.file.toLowerCase(Locale.US).endsWith(".astc")) {
                    if (!isAstcMatch(file, item.width, item.height)) {
                        throw new IllegalArgumentException("image patch astc mismatch");
                    }
                } else {
                    decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (decoded == null
                            || decoded.getWidth() != item.width
                            || decoded.getHeight() != item.height) {
                        throw new IllegalArgumentException("image patch decode mismatch");
                    }
                }
                // Only non-Cocos images are sent to the native side. A Cocos asset that is not
                // .astc is decoded for the size check but not staged.
                if (!"cocos_asset".equals(item.uploadKind) && decoded != null) {
                    // Worked example: 1024 × 768 gives 786,432 pixels, which become 3,145,728 RGBA
                    // bytes.
                    byte[] rgba = rgbaPixels(decoded);
                    if (!ImageNativeBridge.stagePatch(
                            item.fingerprint, item.width, item.height, rgba)) {
                        // The bitmap is recycled here because the throw skips the recycle at the
                        // end of the loop.
                        decoded.recycle();
                        throw new IllegalStateException("native image patch memory limit");
                    }
                    nativeCount += 1;
                }
                // Both the full normalized path and its "assets/" suffix map to the canonical
                // file, so a lookup in either form finds it.
                String source = normalizePath(item.sourcePath);
                if (!source.isEmpty() && "cocos_asset".equals(item.uploadKind)) {
                    String canonicalFile = file.getCanonicalPath();
                    nextCocosPaths.put(source, canonicalFile);
                    int assetMarker = source.indexOf("assets/");
                    if (assetMarker >= 0) {
                        nextCocosPaths.put(source.substring(assetMarker), canonicalFile);
                    }
                }
                if (decoded != null) {
                    decoded.recycle();
                }
                count += 1;
            }
            // The Java snapshots are published only after the native commit, so readers never see
            // paths for a set the native side did not accept.
            if (!ImageNativeBridge.commitPatchSet()) {
                throw new IllegalStateException("native image patch commit failed");
            }
            activeLanguage = language;
            activeVersion = version;
            nativeImageCount = nativeCount;
            cocosPathMap = Collections.unmodifiableMap(nextCocosPaths);
            patchedFingerprints = Collections.unmodifiableSet(nextFingerprints);
            AppLog.info(
                    "image patch activated lang="
                            + language
                            + " v="
                            + version
                            + " images="
                            + count
                            + " nativeImages="
                            + nativeCount
                            + " cocosPaths="
                            + nextCocosPaths.size());
            return true;
        } catch (Exception error) {
            ErrorFormatter.logError(error, new StringBuilder("image patch activation failed: "));
            return false;
        }
    }

    /** The bitmap's ARGB ints as RGBA bytes for the native side. */
    public static byte[] rgbaPixels(Bitmap decoded) {
        int pixelCount = decoded.getWidth() * decoded.getHeight();
        int[] pixels = new int[pixelCount];
        decoded.getPixels(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        byte[] rgba = new byte[pixels.length * 4];
        int offset = 0;
        for (int argb : pixels) {
            // For example, ARGB 0x80FF2010 is written as the bytes FF, 20, 10, 80.
            rgba[offset++] = (byte) ((argb >> 16) & 0xff);
            rgba[offset++] = (byte) ((argb >> 8) & 0xff);
            rgba[offset++] = (byte) (argb & 0xff);
            rgba[offset++] = (byte) ((argb >>> 24) & 0xff);
        }
        return rgba;
    }

    /** The path without its query, fragment and file:// prefix: the file it names here. */
    public static String localPath(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().replace('\\', '/');
        int query = normalized.indexOf('?');
        if (query >= 0) {
            normalized = normalized.substring(0, query);
        }
        int fragment = normalized.indexOf('#');
        if (fragment >= 0) {
            normalized = normalized.substring(0, fragment);
        }
        while (normalized.startsWith("file://")) {
            normalized = normalized.substring("file://".length());
        }
        return normalized;
    }

    public static String normalizePath(String value) {
        String normalized = localPath(value);
        // Only the first "/assets/" counts. The slash before it is dropped along with everything
        // earlier.
        int assetStart = normalized.indexOf("/assets/");
        if (assetStart >= 0) {
            normalized = normalized.substring(assetStart + 1);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized.contains("..") ? "" : normalized;
    }

    /**
     * Every character outside A-Z, a-z, 0-9, '_' and '-' becomes '_', so "a.b" and "a_b" map to
     * the same directory. Null becomes "".
     */
    private static String key(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A lexical check runs first, then a canonical prefix check. The trailing separator stops a
     * sibling such as "<root>x/file" from passing as inside root, and the canonical form also
     * catches symlinks that point outside.
     */
    public static File resolveSafe(File root, String relative) throws IOException {
        if (relative == null
                || relative.isEmpty()
                || relative.contains("..")
                || relative.startsWith("/")
                || relative.contains("\\")) {
            throw new IllegalArgumentException("unsafe zip path");
        }
        File output = new File(root, relative);
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!output.getCanonicalPath().startsWith(rootPath)) {
            throw new IllegalArgumentException("zip path traversal");
        }
        return output;
    }

    /**
     * Returns 64 lowercase hex characters. Callers compare the result with equalsIgnoreCase, so
     * manifest hashes may be in either case.
     */
    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        byte[] hashed = digest.digest();
        StringBuilder result = new StringBuilder(hashed.length * 2);
        for (byte entry : hashed) {
            result.append(String.format(Locale.US, "%02x", entry & 0xff));
        }
        return result.toString();
    }

    /**
     * Files at the destination are overwritten. A null listFiles result is treated as an empty
     * directory.
     */
    public static void copyTree(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            // mkdirs can return false when the directory appears at the same moment, so
            // isDirectory is checked again before failing.
            if (!destination.isDirectory() && !destination.mkdirs() && !destination.isDirectory()) {
                throw new IllegalStateException("cannot create image patch staging");
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(destination, child.getName()));
                }
            }
            return;
        }
        InputStream input = new FileInputStream(source);
        try {
            OutputStream output = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Every entry name goes through resolveSafe, so a name with "..", a leading "/" or a backslash
     * aborts extraction. When it aborts, files already written stay, and the caller deletes the
     * output directory.
     */
    public static void extractZip(File zipFile, File output) throws IOException {
        ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int count = 0;
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                count += 1;
                if (count > MAX_ZIP_ENTRIES) {
                    throw new IllegalArgumentException("too many zip entries");
                }
                File target = resolveSafe(output, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream stream = new FileOutputStream(target);
                try {
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        // The total runs across all entries, so many small entries together also
                        // hit the limit.
                        total += read;
                        if (total > MAX_UNPACKED_BYTES) {
                            throw new IllegalArgumentException("image patch zip too large");
                        }
                        stream.write(buffer, 0, read);
                    }
                } finally {
                    stream.close();
                }
            }
        } finally {
            input.close();
        }
    }

    /**
     * Deletes depth-first so each directory is empty when it is removed. Failed deletes are
     * ignored, and a null or missing target does nothing.
     */
    public static void deleteTree(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        target.delete();
    }

    public static boolean isAstcMatch(File file, int expectedWidth, int expectedHeight) {
        try {
            byte[] header = new byte[16];
            InputStream input = new FileInputStream(file);
            try {
                // A single read must return all 16 bytes. A shorter file, or a short read, counts
                // as a mismatch.
                if (input.read(header) != 16) {
                    return false;
                }
            } finally {
                input.close();
            }
            // ASTC header: magic, block dimensions, then 24-bit little-endian width and height
            if ((header[0] & 0xff) != 0x13
                    || (header[1] & 0xff) != 0xab
                    || (header[2] & 0xff) != 0xa1
                    || (header[3] & 0xff) != 0x5c) {
                return false;
            }
            // Block sizes at bytes 4 and 5 must be nonzero. Byte 6 is not checked.
            int blockX = header[4] & 0xff;
            int blockY = header[5] & 0xff;
            // For example, bytes 7 to 9 of 00 04 00 give 0x000400, which is 1024.
            int width = (header[7] & 0xff) | ((header[8] & 0xff) << 8) | ((header[9] & 0xff) << 16);
            int height = (header[10] & 0xff) | ((header[11] & 0xff) << 8) | ((header[12] & 0xff) << 16);
            return blockX > 0 && blockY > 0 && width == expectedWidth && height == expectedHeight;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * sourcePath and uploadKind must not be null, because isEmpty is called on them. They are left
     * out of the JSON when empty.
     */
    public static void writeManifest(
            File target,
            String identity,
            String language,
            int version,
            PatchImageEntry[] items)
            throws Exception {
        org.json.JSONObject manifest = new org.json.JSONObject();
        manifest.put("protocolVersion", 1);
        manifest.put("packageName", identity);
        manifest.put("targetLanguage", language);
        manifest.put("version", version);
        manifest.put("baseVersion", 0);
        org.json.JSONArray array = new org.json.JSONArray();
        for (PatchImageEntry item : items) {
            org.json.JSONObject object = new org.json.JSONObject();
            object.put("fingerprint", item.fingerprint);
            object.put("width", item.width);
            object.put("height", item.height);
            object.put("file", item.file);
            object.put("sha256", item.sha256);
            if (!item.sourcePath.isEmpty()) {
                object.put("sourcePath", item.sourcePath);
            }
            if (!item.uploadKind.isEmpty()) {
                object.put("uploadKind", item.uploadKind);
            }
            array.put(object);
        }
        manifest.put("items", array);
        manifest.put("deleted", new org.json.JSONArray());
        // The manifest is written in full to a .tmp file and takes its final name only after the
        // stream closes, so a reader never sees a partly written manifest.json.
        File temporary = new File(target.getAbsolutePath() + ".tmp");
        OutputStream output = new FileOutputStream(temporary);
        try {
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            output.close();
        }
        if (!temporary.renameTo(target)) {
            throw new IllegalStateException("manifest promote failed");
        }
    }
}
