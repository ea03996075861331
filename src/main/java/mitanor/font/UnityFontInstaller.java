package mitanor.font;

import android.app.Activity;

import com.gt.translate.hook.NativeBridge;

import mitanor.util.AppLog;

public final class UnityFontInstaller {
    public volatile FontPatchStore store;
    public volatile String publishedPath = "";

    public void applyBundle(FontPatchStore patchStore, Activity activity) {
        store = patchStore;
        if (patchStore != null && !patchStore.bundlePath.isEmpty()) {
            publishBundle();
            // the second attempt retries a failed publish and reports the result
            boolean ready = publishBundle();
            if (ready && activity != null) {
                NativeBridge.queueUnityMainFontInstall(activity);
            }
        } else {
            // The native bundle is cleared only if something was published, so a repeated withdraw
            // makes no native call.
            if (!publishedPath.isEmpty()) {
                NativeBridge.setFontBundle("", "", "");
                publishedPath = "";
                AppLog.info("unity font bundle withdrawn");
            }
        }
    }

    public boolean publishBundle() {
        FontPatchStore patchStore = store;
        if (patchStore == null || !NativeBridge.isLoaded() || patchStore.bundlePath.isEmpty()) {
            return false;
        }
        // publishedPath holds the last bundle path sent to native code, so publishing the same
        // path again skips the native call and still reports ready.
        if (patchStore.bundlePath.equals(publishedPath)) {
            return true;
        }
        // An empty asset name falls back to the font family.
        String asset = patchStore.bundleAssetName.isEmpty() ? patchStore.fontFamily : patchStore.bundleAssetName;
        boolean ok = NativeBridge.setFontBundle(patchStore.bundlePath, asset, patchStore.bundleAssetType);
        if (!ok) {
            return false;
        }
        publishedPath = patchStore.bundlePath;
        AppLog.info("unity font bundle published " + patchStore.bundlePath
                + " asset=" + asset + " type=" + patchStore.bundleAssetType);
        return true;
    }
}
