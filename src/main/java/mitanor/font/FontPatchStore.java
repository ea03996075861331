/*
 * Installs, verifies and activates downloaded font releases under
 * files/gt_translation_fonts/<package>/, publishing one active font state in volatile fields.
 * applyRelease takes a policy release and does one of four things: reset, drop the language,
 * download into a staging directory and promote it, or reactivate the version recorded in prefs.
 * In this code every activation goes through activateRelease. It re-reads manifest.json, checks
 * its identity and re-hashes the artifacts before publishing paths. The prefs key
 * version_<language> records the installed version and is only advanced after activation succeeds.
 * Languages are sanitized the same way for prefs keys and directory names.
 */
package mitanor.font;

import android.content.Context;
import android.content.SharedPreferences;

import com.gt.translate.engine.EngineType;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Active state holder for the font patch module: the single active font state
 * and the local install/activation steps. It never notifies the listener —
 * {@link FontPatchManager} compares {@link #activeLang} / {@link #installedVersion}
 * around {@link #applyRelease} and does that itself.
 */
public final class FontPatchStore {
    /**
     * FontPatchManager reads the same per-language keys directly.
     */
    static final String KEY_VERSION_PREFIX = "version_";

    public final File rootDir;
    // Installed version per language: key version_<language>.
    public final SharedPreferences prefs;
    public final String packageName;
    public final TranslationApiClient backend;

    /**
     * An empty activeLang together with installedVersion 0 means no font is active.
     * activateRelease and reset write these fields as a group.
     */
    public volatile String activeLang = "";
    public volatile String ttfPath = "";      // Active-version absolute ttf path; empty = not ready
    public volatile String bundlePath = "";   // Active-version absolute bundle path; empty = not ready
    public volatile String fontFamily = "";
    public volatile String bundleAssetName = "";
    public volatile String bundleAssetType = "";
    public volatile int installedVersion;
    // Cleared on reset and on activation.
    public volatile String lastError;
    // Cleared on reset and on activation.
    public volatile boolean tooLargeForH5;
    // Base64 of the active ttf, cached for WebViews; cleared on reset and on activation.
    public volatile String fontBase64;

    // Root install dir: files/gt_translation_fonts/<packageName>/,
    // layout <language>/v<version>/{font.ttf|font.bundle, manifest.json}.
    public FontPatchStore(Context context, TranslationApiClient backend, String packageName) {
        final Context appCtx = context.getApplicationContext();
        this.packageName = packageName;
        this.backend = backend;
        // The file "gt_font_patch" is separate from the manager's policy prefs and holds only the
        // version pointers.
        this.prefs = appCtx.getSharedPreferences("gt_font_patch", Context.MODE_PRIVATE);
        this.rootDir = new File(appCtx.getFilesDir(), "gt_translation_fonts/" + packageName);
    }

    /**
     * Apply one font release from the policy: resets when fonts are disabled, drops
     * the language when there is no release, installs and activates an update, and
     * otherwise re-activates the installed version when it is not active.
     */
    public final synchronized void applyRelease(String language, EngineType engine, JSONObject release) {
        // Exactly one artifact kind is wanted per engine: bundle for EngineType.UNITY, ttf
        // otherwise.
        final var wanted = new HashSet<String>();
        wanted.add(engine == EngineType.UNITY ? "bundle" : "ttf");
        // A missing or disabled release clears only the in-memory state. The installed files and
        // the version pointer stay, so a later enabled policy can reactivate them.
        if (release == null || !release.optBoolean("enabled", false)) {
            reset();
            return;
        }
        final int latest = release.optInt("latestVersion", 0);
        // A missing or non-positive latestVersion counts as "no release": the language's directory
        // and pointer are deleted.
        if (latest <= 0) {
            dropLanguage(language);
            return;
        }
        // The pointer as it was before any install. It is used for the fallback reactivation below
        // and in the failure log.
        final int current = prefs.getInt(KEY_VERSION_PREFIX
                + (language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")), 0);
        // When hasUpdate is false, the code skips to the reactivation check at the end with the
        // current version.
        if (release.optBoolean("hasUpdate", false)
                && latest > 0) {
            final File staging = new File(new File(rootDir,
                    language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")),
                    "v" + latest + ".staging");
            // Clears a staging directory left by an interrupted earlier run, so old partial files
            // are not mixed in.
            FileUtils.deleteRecursively(staging);
            boolean installed = false;
            try {
                // Download into v<version>.staging, write manifest.json, then rename to v<version>.
                install:
                {
                    staging.mkdirs();
                    String ttfHash = "";
                    if (wanted.contains("ttf")) {
                        final String url = release.optString("ttfDownloadUrl", "");
                        if (url.isEmpty()) {
                            AppLog.warn("font release v" + latest + " has no ttf for this engine");
                            break install;
                        }
                        final File artifact = new File(staging, "font.ttf");
                        // The download is checked against the release's md5. The file must also
                        // start with an SFNT tag, checked by isFontFile.
                        if (!backend.downloadPatch(url, release.optString("ttfMd5", ""), artifact)
                                || !isFontFile(artifact)) {
                            AppLog.warn("font ttf download/validate failed v" + latest);
                            break install;
                        }
                        // This SHA-256 goes into the manifest; activateRelease recomputes it and
                        // compares.
                        ttfHash = computeSha256(artifact);
                    }
                    String bundleHash = "";
                    if (wanted.contains("bundle")) {
                        final String url = release.optString("bundleDownloadUrl", "");
                        if (url.isEmpty()) {
                            AppLog.warn("font release v" + latest + " has no bundle for this engine");
                            break install;
                        }
                        final File artifact = new File(staging, "font.bundle");
                        // The header is read only when downloadPatch returned true. A failed
                        // download yields a null header and the same failure path.
                        final byte[] header = backend.downloadPatch(url, release.optString("bundleMd5", ""), artifact)
                                ? readHeader(artifact, 7) : null;
                        if (header == null
                                || !"UnityFS".equals(new String(header, StandardCharsets.US_ASCII))) {
                            AppLog.warn("font bundle download/validate failed v" + latest);
                            break install;
                        }
                        bundleHash = computeSha256(artifact);
                    }
                    // The manifest is written only after every wanted artifact passed validation,
                    // so a promoted directory carries hashes for verified files.
                    FileUtils.writeText(new File(staging, "manifest.json"),
                            FontManifest.toJson(packageName, language, latest,
                                    release.optString("fontFamily", ""), ttfHash, bundleHash,
                                    release.optString("bundleAssetName", ""),
                                    release.optString("bundleAssetType", "")));
                    final File finalDir = new File(new File(rootDir,
                            language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")),
                            "v" + latest);
                    boolean promoted;
                    // A missing staging directory counts as a failed promotion.
                    if (!staging.exists()) {
                        promoted = false;
                    } else {
                        // Removes an existing v<latest> directory, for example from an earlier
                        // install of the same version, so the rename has a free target.
                        FileUtils.deleteRecursively(finalDir);
                        final File parent = finalDir.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        promoted = staging.renameTo(finalDir);
                    }
                    if (!promoted) {
                        AppLog.warn("font release promote failed v" + latest);
                        break install;
                    }
                    installed = true;
                }
            } catch (Throwable error) {
                AppLog.warn("font install error v" + latest + ": " + error.getMessage());
            } finally {
                // Runs on every outcome. After a successful rename, the staging path no longer
                // exists.
                FileUtils.deleteRecursively(staging);
            }
            // The pointer moves to latest only after the new directory passes activateRelease. If
            // that activation fails, the pointer stays at current and the fallback below runs.
            if (installed && activateRelease(language, latest, wanted)) {
                prefs.edit().putInt(KEY_VERSION_PREFIX
                        + (language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")), latest).apply();
                // Keeps only v<latest> for this language; older versions and leftovers are
                // deleted.
                final var retained = new File(rootDir,
                        language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")).listFiles();
                // Example: with v2 and v3 present and latest 3, v2 is deleted. Any other entry in
                // the language directory is deleted as well.
                if (retained != null) for (final var file : retained) {
                    if (!file.getName().equals("v" + latest)) FileUtils.deleteRecursively(file);
                }
                return;
            }
            // Falls through, so the previously recorded version can still be reactivated below.
            AppLog.warn("font patch install failed, keeping v" + current);
        }
        // Reactivates only when a version is recorded and the store shows a different version or
        // language. A font that is already active is not re-hashed.
        if (current > 0 && (installedVersion != current || !language.equals(activeLang))) {
            activateRelease(language, current, wanted);
        }
    }

    /**
     * Looks only at the ttf path, so a bundle-only active state returns false.
     */
    public final boolean hasActiveFont() {
        return !ttfPath.isEmpty();
    }

    /** Lowercase hex SHA-256 of the file; empty on any error. */
    public static String computeSha256(File file) {
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            final var digest = java.security.MessageDigest.getInstance("SHA-256");
            final var buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) > 0) digest.update(buffer, 0, count);
            final var output = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits (byte -1 gives "ff"), giving 64
            // characters in total.
            for (final byte one : digest.digest()) output.append(String.format(java.util.Locale.US, "%02x", one));
            return output.toString();
        } catch (Throwable error) {
            // An empty result cannot equal the non-empty expected hash that activateRelease
            // requires, so a read error fails verification.
            return "";
        }
    }

    /**
     * Clears only the in-memory state; files and version pointers remain.
     */
    public final synchronized void reset() {
        activeLang = "";
        installedVersion = 0;
        ttfPath = "";
        bundlePath = "";
        fontFamily = "";
        bundleAssetName = "";
        bundleAssetType = "";
        lastError = null;
        tooLargeForH5 = false;
        fontBase64 = null;
    }

    /**
     * Used when the backend reported no release for the language.
     * Resets the active state and removes the installed artifacts and the local version pointer.
     */
    public final synchronized void dropLanguage(String language) {
        // Read before removal only for the log line below.
        final int previous = prefs.getInt(KEY_VERSION_PREFIX
                + (language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")), 0);
        reset();
        prefs.edit().remove(KEY_VERSION_PREFIX
                + (language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_"))).apply();
        // Deletes the whole language directory, including every installed version.
        FileUtils.deleteRecursively(new File(rootDir,
                language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")));
        if (previous > 0) {
            AppLog.info("font patch dropped lang=" + language + " (was v" + previous + "); backend has no release");
        }
    }

    /** First {@code length} bytes of the file, or null when it is shorter or unreadable. */
    public static byte[] readHeader(File file, int length) {
        // Rejects short files up front. For example, a 5-byte file asked for 7 bytes returns null.
        if (!file.isFile() || file.length() < length) return null;
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            int read = 0; final byte[] header = new byte[length];
            while (read < length) {
                // Loops because a single read may return fewer bytes than requested.
                final int got = input.read(header, read, header.length - read);
                if (got <= 0) return null;
                read += got;
            }
            return header;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Activate one installed release only after re-reading its manifest and re-hashing
     * its artifacts, then publish path/family/version as the active state.
     */
    public final boolean activateRelease(String language, int version, HashSet<String> wanted) {
        // Not synchronized itself. In this code, callers hold the store's monitor: applyRelease is
        // synchronized and FontPatchManager locks the store.
        final File dir = new File(new File(rootDir,
                language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")), "v" + version);
        try {
            final File manifestFile = new File(dir, "manifest.json");
            if (!manifestFile.isFile()) return false;
            final String json;
            try (java.io.InputStream input = new java.io.FileInputStream(manifestFile)) {
                json = FileUtils.readText(input);
            }
            final FontManifest manifest = FontManifest.fromJson(json);
            // The manifest must name this package, this language and this version. A directory
            // copied or renamed across languages or versions is rejected.
            if (!packageName.equals(manifest.packageName)
                    || !language.equals(manifest.targetLanguage)
                    || manifest.version != version) {
                AppLog.warn("font manifest identity mismatch v" + version);
                return false;
            }
            // Example: a directory installed with only the ttf returns false when EngineType.UNITY
            // asks for the bundle. applyRelease then keeps the old pointer.
            if (!manifest.artifacts.containsAll(wanted)) {
                AppLog.info("font release v" + version + " lacks " + wanted + ", reinstall required");
                return false;
            }
            String nextTtf = "";
            if (manifest.artifacts.contains("ttf")) {
                final File artifact = new File(dir, "font.ttf");
                final String expected = manifest.ttfHash;
                // An empty expected hash is rejected. A matching hash still requires a valid SFNT
                // header.
                if ((!artifact.isFile() || expected == null || expected.isEmpty()
                        || !expected.equalsIgnoreCase(computeSha256(artifact)))
                        || !isFontFile(artifact)) {
                    AppLog.warn("font ttf verify failed v" + version);
                    return false;
                }
                nextTtf = artifact.getAbsolutePath();
            }
            String nextBundle = "";
            if (manifest.artifacts.contains("bundle")) {
                final File artifact = new File(dir, "font.bundle");
                final String expected = manifest.bundleHash;
                final boolean hashOk = artifact.isFile() && expected != null && !expected.isEmpty()
                        && expected.equalsIgnoreCase(computeSha256(artifact));
                // The header is checked only once the hash matches. A mismatch leaves the header
                // null and fails with the same message.
                final byte[] header = hashOk ? readHeader(artifact, 7) : null;
                if (header == null
                        || !"UnityFS".equals(new String(header, StandardCharsets.US_ASCII))) {
                    AppLog.warn("font bundle verify failed v" + version);
                    return false;
                }
                nextBundle = artifact.getAbsolutePath();
            }
            // Reached only when every artifact listed in the manifest verified. Artifacts not
            // listed get an empty path.
            ttfPath = nextTtf;
            bundlePath = nextBundle;
            fontFamily = manifest.fontFamily;
            bundleAssetName = manifest.bundleAssetName;
            bundleAssetType = manifest.bundleAssetType;
            activeLang = language;
            installedVersion = version;
            lastError = null;
            // The oversize flag and the cached Base64 belonged to the previous font, so they are
            // cleared with it.
            tooLargeForH5 = false;
            fontBase64 = null;
            AppLog.info("font patch activated lang=" + language + " v=" + version
                    + " artifacts=" + manifest.artifacts);
            return true;
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("font activate error v").append(version).append(": "));
            // Any failure, including a malformed or wrong-protocol manifest, is logged and
            // reported as false, leaving the previous active state untouched.
            return false;
        }
    }

    /**
     * Recognizes an SFNT header: {@code [00 01 00 00]} TrueType, {@code "true"},
     * {@code "ttcf"} collection or {@code "OTTO"}.
     */
    public static boolean isFontFile(File file) {
        final byte[] head = readHeader(file, 4);
        if (head == null) return false;
        // The four bytes 00 01 00 00 are the TrueType version tag; the three ASCII tags are
        // checked next.
        if (head[0] == 0 && head[1] == 1 && head[2] == 0 && head[3] == 0) return true;
        final var tag = new String(head, StandardCharsets.US_ASCII);
        return "true".equals(tag) || "ttcf".equals(tag) || "OTTO".equals(tag);
    }
}
