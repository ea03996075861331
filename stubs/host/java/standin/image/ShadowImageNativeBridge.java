/*
 * Stand-in for the native image-hook library libgtimagepatch, which cannot be had here: a
 * Robolectric shadow of ImageNativeBridge's native methods (tests list "com.gt.translate.image" in
 * instrumentedPackages). It accepts the install, keeps the staged patch set between begin and
 * commit (refusing past the payload limit it is given), keeps a capture queue that drain hands
 * out, and passes Cocos asset bytes through unchanged. It plays the game's texture uploads with
 * capture().
 */
package standin.image;

import com.gt.translate.image.ImageNativeBridge;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ImageNativeBridge.class)
public class ShadowImageNativeBridge {
    /** Cache directory of the last install; null before any. */
    public static String installedDir;
    public static boolean captureEnabled;
    /** Fingerprints of the committed patch set, in staging order. */
    public static final List<String> committed = new ArrayList<>();
    private static final List<String> staged = new ArrayList<>();
    private static final List<String> captures = new ArrayList<>();
    private static boolean staging;
    private static long payloadLimit;
    private static long stagedBytes;

    @Resetter
    public static synchronized void reset() {
        installedDir = null;
        captureEnabled = false;
        committed.clear();
        staged.clear();
        captures.clear();
        staging = false;
    }

    @Implementation
    protected static synchronized boolean nativeInstall(String cacheDirectory) {
        installedDir = cacheDirectory;
        return true;
    }

    @Implementation
    protected static synchronized void nativeSetCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
    }

    @Implementation
    protected static synchronized String[] nativeDrainCaptures() {
        String[] drained = captures.toArray(new String[0]);
        captures.clear();
        return drained;
    }

    @Implementation
    protected static synchronized void nativeDiscardCaptures() {
        captures.clear();
    }

    @Implementation
    protected static synchronized boolean nativeBeginPatchSet(int itemCount, long payloadBytes) {
        staged.clear();
        stagedBytes = 0;
        payloadLimit = payloadBytes;
        staging = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeStagePatch(String key, int width, int height, byte[] pngBytes) {
        if (!staging || stagedBytes + pngBytes.length > payloadLimit) return false;
        stagedBytes += pngBytes.length;
        staged.add(key);
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeCommitPatchSet() {
        if (!staging) return false;
        committed.clear();
        committed.addAll(staged);
        staging = false;
        return true;
    }

    @Implementation
    protected static synchronized void nativeClearPatchSet() {
        committed.clear();
        staged.clear();
        staging = false;
    }

    @Implementation
    protected static byte[] nativeEncryptCocosAsset(byte[] plainBytes) {
        return plainBytes;
    }

    @Implementation
    protected static byte[] nativeDecryptCocosAsset(byte[] encryptedBytes) {
        return encryptedBytes;
    }

    @Implementation
    protected static boolean nativeEnqueueExternalAsset(byte[] rgbaBytes, int width, int height, int cocosFormat,
                                                        boolean premultipliedAlpha, String stem) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(rgbaBytes)) md5.append(String.format("%02x", b));
            return capture(md5.toString(), width, height, rgbaBytes, stem);
        } catch (Exception e) {
            return false;
        }
    }

    /** Queues a texture as the hook does when the game uploads one while capture is on. */
    public static synchronized boolean capture(String fingerprint, int width, int height, byte[] raw,
                                               String sourcePath) {
        if (installedDir == null || !captureEnabled) return false;
        try {
            File rawFile = new File(installedDir, fingerprint + ".raw");
            Files.write(rawFile.toPath(), raw);
            captures.add(new JSONObject().put("fingerprint", fingerprint).put("width", width)
                    .put("height", height).put("rawPath", rawFile.getAbsolutePath())
                    .put("sourcePath", sourcePath).toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
