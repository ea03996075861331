package mitanor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.gt.translate.image.ImageNativeBridge;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;
import mitanor.util.ThreadUtils;

/**
 * Sends the game textures that the native image hook captured, and that no image patch covers
 * yet, to the backend with the policy's upload token. While capture is on, a drain runs every few
 * seconds on the IO executor; Cocos assets reported by the JS layer join the same native queue.
 */
public final class ImageCaptureReporter {
    private static final long DRAIN_INTERVAL_MS = 5_000L;

    public final Context context;
    public final TranslationApiClient api;
    public final String packageName;
    public volatile ImagePatchManager patchMatcher;
    /** The policy's capture switch, as last configured. */
    public volatile boolean enabled;
    public volatile String uploadToken = "";
    public volatile String engine = "";
    public volatile int versionCode;
    /** When true, captures wait in the native queue while the network is metered. */
    public volatile boolean unmeteredOnly = true;
    /** Fingerprints sent and Cocos paths imported in this process, so each goes out once. */
    private final Set<String> reported = Collections.synchronizedSet(new HashSet<>());
    private final Runnable drainTick = new Runnable() {
        @Override
        public void run() {
            if (!enabled) return;
            ThreadUtils.ioExecutor.execute(ImageCaptureReporter.this::drain);
            ThreadUtils.mainHandler.postDelayed(this, DRAIN_INTERVAL_MS);
        }
    };

    public ImageCaptureReporter(Context context, TranslationApiClient api, String packageName) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.packageName = packageName;
    }

    /** Captures whose fingerprint or Cocos path this manager patches are dropped, not sent. */
    public void setPatchMatcher(ImagePatchManager matcher) {
        patchMatcher = matcher;
    }

    /** Applies the image policy: switches native capture and the drain on or off. */
    public void configure(boolean captureEnabled, String uploadToken, String engine, int versionCode,
                          boolean unmeteredOnly) {
        this.uploadToken = uploadToken == null ? "" : uploadToken;
        this.engine = engine == null ? "" : engine;
        this.versionCode = versionCode;
        this.unmeteredOnly = unmeteredOnly;
        enabled = captureEnabled;
        ImageNativeBridge.setCaptureEnabled(captureEnabled);
        ThreadUtils.mainHandler.removeCallbacks(drainTick);
        if (captureEnabled) {
            ThreadUtils.mainHandler.postDelayed(drainTick, DRAIN_INTERVAL_MS);
        } else {
            ImageNativeBridge.discardCaptures();
        }
    }

    /**
     * Imports a Cocos texture asset through the native queue: the native library decrypts it, an
     * ASTC file goes in as it is, any other image as RGBA pixels. Patched paths are skipped.
     */
    public void requestCocosImport(String path, int type, int imageSource) {
        final String source = ImagePatchManager.normalizePath(path);
        final ImagePatchManager matcher = patchMatcher;
        if (!enabled || source.isEmpty() || (matcher != null && matcher.hasImagePatch("", source))
                || !reported.add(source)) {
            return;
        }
        ThreadUtils.ioExecutor.execute(() -> {
            try {
                byte[] stored;
                File file = new File(ImagePatchManager.localPath(path));
                if (file.isFile()) {
                    stored = FileUtils.readBytes(file);
                } else {
                    // Packaged assets are read from the APK under the path after "assets/".
                    try (InputStream input = context.getAssets().open(
                            source.startsWith("assets/") ? source.substring(7) : source)) {
                        stored = FileUtils.readBytes(input);
                    }
                }
                byte[] plain = ImageNativeBridge.decryptCocosAsset(stored);
                AstcHeader astc = plain == null ? null : AstcHeader.parseHeader(plain);
                boolean queued;
                if (astc != null) {
                    queued = ImageNativeBridge.enqueueExternalAsset(plain, astc.width, astc.height,
                            astc.format, false, source);
                } else {
                    Bitmap bitmap = plain == null ? null : BitmapFactory.decodeByteArray(plain, 0, plain.length);
                    if (bitmap == null) {
                        AppLog.warn("cocos image import unreadable " + source);
                        return;
                    }
                    queued = ImageNativeBridge.enqueueExternalAsset(ImagePatchManager.rgbaPixels(bitmap), bitmap.getWidth(), bitmap.getHeight(),
                            type, false, source);
                    bitmap.recycle();
                }
                AppLog.info("cocos image import " + source + " type=" + type + " source=" + imageSource
                        + " queued=" + queued);
            } catch (Exception error) {
                reported.remove(source);
                ErrorFormatter.logError(error, new StringBuilder("cocos image import failed: "));
            }
        });
    }

    /** Takes the native captures, drops the patched ones and sends the rest. */
    private void drain() {
        if (!enabled || (unmeteredOnly && isMetered())) return;
        for (String line : ImageNativeBridge.drainCaptures()) {
            CapturedImage image = null;
            try {
                image = CapturedImage.parse(line);
                if (image == null) continue;
                ImagePatchManager matcher = patchMatcher;
                if ((matcher != null && matcher.hasImagePatch(image.fingerprint,
                        image.metadata.optString("sourcePath", "")))
                        || !reported.add(image.fingerprint)) {
                    continue;
                }
                image.outputFile = image.rawFile;
                if (!upload(image)) reported.remove(image.fingerprint);
            } catch (Exception error) {
                ErrorFormatter.logError(error, new StringBuilder("image capture report failed: "));
            } finally {
                if (image != null) {
                    image.rawFile.delete();
                    if (image.previewRgbaFile != null) image.previewRgbaFile.delete();
                }
            }
        }
    }

    private boolean upload(CapturedImage image) throws Exception {
        if (!api.isEnabled()) return false;
        JSONObject metadata = image.metadata;
        metadata.put("packageName", packageName);
        metadata.put("engineType", engine);
        metadata.put("versionCode", versionCode);
        boolean sent = api.uploadImage(uploadToken, metadata, FileUtils.readBytes(image.outputFile));
        AppLog.info("image capture upload " + image.fingerprint + " " + image.width + "x" + image.height
                + " sent=" + sent);
        return sent;
    }

    private boolean isMetered() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null || manager.isActiveNetworkMetered();
        } catch (RuntimeException error) {
            // Without the network-state permission the network counts as metered.
            return true;
        }
    }
}
