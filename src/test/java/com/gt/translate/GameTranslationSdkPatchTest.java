package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.cocos.lib.CocosActivity;
import com.gt.translate.image.ImageNativeBridge;
import com.gt.translate.inject.CocosJsBridge;
import com.gt.translate.inject.EgretBridge;
import com.unity3d.player.UnityPlayerActivity;

import mitanor.font.FontPatchStore;
import mitanor.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.backend.TranslationBackendServer;
import standin.hook.ShadowNativeBridge;
import standin.image.ShadowImageNativeBridge;

/** Font and image patches, image capture reports and the early image hook through GameTranslationSdk, with the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeBridge.class, ShadowImageNativeBridge.class},
        instrumentedPackages = {"com.gt.translate.hook", "com.gt.translate.image"})
public class GameTranslationSdkPatchTest {
    private static final byte[] TTF = {0, 1, 0, 0, 0, 4, 0, 0x40, 0, 2};
    private static final String PATCHED = "0123456789abcdef0123456789abcdef";
    private static final String UNPATCHED = "fedcba9876543210fedcba9876543210";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private File data;
    private TranslationBackendServer backend;

    /** A backend with an English font release, one patched texture and one patched Cocos asset. */
    @Before
    public void startBackend() throws Exception {
        SdkTestSupport.resetSdk();
        ShadowNativeBridge.reset();
        ShadowImageNativeBridge.reset();
        data = temp.newFolder("backend-data");
        FileUtils.writeText(new File(data, "capture-policy.json"),
                "{\"autoTranslateEnabled\":true,\"imageCaptureEnabled\":true,\"imageUnmeteredOnly\":false}");
        FileUtils.writeBytes(new File(data, "fonts/en.ttf"), TTF);
        FileUtils.writeText(new File(data, "fonts/en.json"), "{\"fontFamily\":\"GtSans\"}");
        FileUtils.writeBytes(new File(data, "images/en/images/" + PATCHED + ".png"), png(4, 3));
        FileUtils.writeBytes(new File(data, "images/en/assets/ui/button.png"), png(6, 2));
        backend = new TranslationBackendServer(data);
        backend.start();
    }

    /** The patch workers finish before the native stand-ins are reset for the next test. */
    @After
    public void stopBackend() throws Exception {
        GameTranslationSdk sdk = GameTranslationSdk.INSTANCE;
        if (sdk.imageTexturePatch != null) sdk.imageTexturePatch.worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
        if (sdk.fontPatch != null) sdk.fontPatch.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        backend.stop();
    }

    @Test
    public void fontReachesWebViewsCocosAndEgretAndFollowsTheLanguage() throws Exception {
        FileUtils.writeBytes(new File(data, "fonts/de.ttf"), new byte[] {'O', 'T', 'T', 'O', 1});
        FileUtils.writeText(new File(data, "fonts/de.json"), "{\"fontFamily\":\"GtSerif\"}");
        start(null);
        WebView page = new WebView(app);
        GameTranslationSdk.translateWebView(page);
        attach(CocosActivity.class);
        // installFont is the last script of a font push.
        assertTrue(await(() -> fontIn(page, "en")
                && String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("installFont('GtSans')")));

        FontPatchStore font = GameTranslationSdk.INSTANCE.fontPatch.store;
        assertArrayEquals(TTF, FileUtils.readBytes(new File(font.ttfPath)));
        assertEquals(Base64.encodeToString(TTF, Base64.NO_WRAP), font.fontBase64);
        assertEquals(font.ttfPath, CocosJsBridge.fontPatchPath());
        assertEquals("GtSans", CocosJsBridge.fontPatchFamily());
        assertEquals(font.ttfPath, EgretBridge.fontName("Arial"));

        // A language whose release has the same version number hands its font over, and back.
        GameTranslationSdk.setTargetLanguage("de");
        assertTrue(await(() -> fontIn(page, "de")));
        assertEquals("GtSerif", CocosJsBridge.fontPatchFamily());
        GameTranslationSdk.setTargetLanguage("en");
        assertTrue(await(() -> fontIn(page, "en")));
    }

    /** The language's v1 ttf is the native Cocos font and was pushed whole into the page. */
    private static boolean fontIn(WebView page, String language) {
        String ttf = GameTranslationSdk.INSTANCE.fontPatch.store.ttfPath;
        return ttf.endsWith("/" + language + "/v1/font.ttf") && ttf.equals(ShadowNativeBridge.cocosFont)
                && ttf.equals(GameTranslationSdk.INSTANCE.webViewTranslator.pushedFontIds.get(page));
    }

    @Test
    public void unityGetsTheFontBundle() throws Exception {
        FileUtils.writeText(new File(data, "fonts/en.bundle"), "UnityFS\u0000font asset bundle");
        start(UnityPlayerActivity.class);
        assertTrue(await(() -> !ShadowNativeBridge.fontBundle.isEmpty()));
        assertEquals(GameTranslationSdk.INSTANCE.fontPatch.store.bundlePath, ShadowNativeBridge.fontBundle);
        assertTrue(ShadowNativeBridge.fontBundle.endsWith("/en/v1/font.bundle"));
    }

    @Test
    public void imagePatchIsActivatedIntoTheHookAndCocosPaths() throws Exception {
        start(CocosActivity.class);
        assertTrue(await(() -> CocosJsBridge.resolveImagePatch("assets/ui/button.png").endsWith("button.png.runtime.png")));
        assertEquals(List.of(PATCHED), ShadowImageNativeBridge.committed);
        assertEquals("", CocosJsBridge.resolveImagePatch("assets/ui/other.png"));
    }

    @Test
    public void capturedTexturesWithoutPatchReachTheBackend() throws Exception {
        start(CocosActivity.class);
        assertTrue(await(() -> ShadowImageNativeBridge.captureEnabled && CocosJsBridge.isImageCaptureEnabled()));
        assertTrue(ShadowImageNativeBridge.capture(PATCHED, 4, 3, new byte[48], ""));
        assertTrue(ShadowImageNativeBridge.capture(UNPATCHED, 2, 2, new byte[16], ""));
        File asset = new File(app.getCacheDir(), "game/assets/ui/new.png");
        FileUtils.writeBytes(asset, png(2, 1));
        CocosJsBridge.reportImageAsset("file://" + asset.getAbsolutePath() + "?v=2", 16, 0);

        Set<String> sent = new TreeSet<>();
        assertTrue(await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (JSONObject upload : backend.receivedImages()) {
                sent.add(upload.optString("sourcePath").isEmpty() ? upload.optString("fingerprint") : upload.optString("sourcePath"));
            }
            return sent.size() == 2;
        }));
        assertEquals(Set.of(UNPATCHED, "assets/ui/new.png"), sent);
    }

    @Test
    public void earlyImageHookInstallsOnlyFromTheCachedPolicy() throws Exception {
        assertFalse(ImageNativeBridge.installFromCachedPolicy(app));
        assertNull(ShadowImageNativeBridge.installedDir);

        start(CocosActivity.class);
        assertTrue(await(() -> ShadowImageNativeBridge.captureEnabled));
        // The next start, before the game's Application.onCreate.
        ShadowImageNativeBridge.reset();
        assertTrue(ImageNativeBridge.installFromCachedPolicy(app));
        assertTrue(ShadowImageNativeBridge.installedDir.endsWith("gt_translation/image_capture/native"));
        assertTrue(ShadowImageNativeBridge.captureEnabled);
    }

    /** Starts the SDK with font and image patches on, then binds a game activity of this engine. */
    private void start(Class<? extends Activity> engine) {
        GtConfig config = SdkTestSupport.config(backend.baseUrl());
        config.enableFontPatch = true;
        config.enableImageTexturePatch = true;
        GameTranslationSdk.init(app, config);
        if (engine != null) attach(engine);
    }

    private static void attach(Class<? extends Activity> engine) {
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(engine).setup().get());
    }

    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
