/*
 * Drives ImageCaptureCoordinator against a local backend server whose temp folder holds English
 * texture images named by hex ids and plain asset images, while a Robolectric shadow records the
 * texture ids committed to the native image hook. refresh creates one coordinator per test and
 * waits on an empty task queued behind each forced refresh, so later refreshes see earlier state.
 * The tests change the served files between refreshes and check the active version, the committed
 * ids, the saved version and the runtime copies that CocosJsBridge resolves.
 */
package mitanor.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gt.translate.engine.EngineType;
import com.gt.translate.inject.CocosJsBridge;

import mitanor.api.TranslationApiClient;
import mitanor.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.backend.TranslationBackendServer;
import standin.image.ShadowImageNativeBridge;

/** Image patches from the backend stand-in into the native image hook, full then increment, and their failures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImageNativeBridge.class, instrumentedPackages = {"com.gt.translate.image"})
public class ImageCaptureCoordinatorTest {
    private static final String PACKAGE = "com.example.game";
    private static final String TEXTURE_A = "0123456789abcdef0123456789abcdef";
    private static final String TEXTURE_B = "fedcba9876543210fedcba9876543210";
    private static final String TEXTURE_C = "00000000111111112222222233333333";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File data;
    private TranslationBackendServer server;
    private ImageCaptureCoordinator coordinator;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = temp.newFolder("backend-data");
        server = new TranslationBackendServer(data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fullPatchThenIncrementAreActivatedIntoTheNativeHook() throws Exception {
        // Distinct sizes and colours make the bytes of every served image differ.
        byte[] button = png(6, 2, 0xff3366);
        // Texture images live under images/<lang>/images/<id>.png, and asset images under
        // images/<lang>/assets/ at their asset path.
        FileUtils.writeBytes(new File(data, "images/en/images/" + TEXTURE_A + ".png"), png(4, 3, 0x112233));
        FileUtils.writeBytes(new File(data, "images/en/images/" + TEXTURE_B + ".png"), png(2, 2, 0x445566));
        FileUtils.writeBytes(new File(data, "images/en/assets/ui/button.png"), button);
        refresh();
        assertEquals(1, coordinator.patchManager.activeVersion);
        assertEquals(List.of(TEXTURE_A, TEXTURE_B), ShadowImageNativeBridge.committed);
        // A file URL with a directory prefix and a query string still resolves, by its assets/
        // path, to a runtime copy holding the served bytes.
        String runtime = CocosJsBridge.resolveImagePatch("file:///data/app/game/assets/ui/button.png?v=3");
        assertTrue(runtime.endsWith("button.png.runtime.png"));
        assertArrayEquals(button, FileUtils.readBytes(new File(runtime)));
        // An asset with no patch resolves to an empty string.
        assertEquals("", CocosJsBridge.resolveImagePatch("assets/ui/other.png"));

        // Second release: B removed, C added and the button changed; the server offers it as an
        // increment from version 1.
        new File(data, "images/en/images/" + TEXTURE_B + ".png").delete();
        FileUtils.writeBytes(new File(data, "images/en/images/" + TEXTURE_C + ".png"), png(3, 1, 0x778899));
        byte[] newButton = png(6, 2, 0x33ff66);
        FileUtils.writeBytes(new File(data, "images/en/assets/ui/button.png"), newButton);
        assertEquals("increment", imageConfig(1).getJSONObject("patch").getString("downloadType"));
        refresh();
        assertEquals(2, coordinator.patchManager.activeVersion);
        // After the increment B is gone from the committed list, C is in, and version 2 is saved
        // under version_en.
        assertEquals(List.of(TEXTURE_A, TEXTURE_C), ShadowImageNativeBridge.committed);
        assertEquals(2, coordinator.patchManager.preferences.getInt("version_en", 0));
        // A bare asset path resolves too, to the new runtime copy.
        String updated = CocosJsBridge.resolveImagePatch("assets/ui/button.png");
        assertTrue(updated.endsWith(".runtime.png"));
        assertArrayEquals(newButton, FileUtils.readBytes(new File(updated)));
    }

    @Test
    public void badMd5OrDisabledConfigLeavesThePreviousPatch() throws Exception {
        File texture = new File(data, "images/en/images/" + TEXTURE_A + ".png");
        FileUtils.writeBytes(texture, png(4, 3, 0x112233));
        refresh();
        FileUtils.writeBytes(new File(data, "images/en/images/" + TEXTURE_B + ".png"), png(2, 2, 0x445566));
        JSONObject patch = imageConfig(1).getJSONObject("patch");
        // Both checksums of the fetched patch are overwritten before it is applied directly, so
        // the update is refused and version 1 with texture A alone stays active.
        patch.put("md5", "00000000000000000000000000000000").put("fullMd5", "00000000000000000000000000000000");
        coordinator.patchManager.applyUpdate("en", patch);
        assertEquals(1, coordinator.patchManager.activeVersion);
        assertEquals(List.of(TEXTURE_A), ShadowImageNativeBridge.committed);

        // With no images served, the config reports supported false; a refresh then leaves version
        // 1, its commit and its patch for A in place.
        FileUtils.deleteRecursively(new File(data, "images"));
        assertFalse(imageConfig(1).getBoolean("supported"));
        refresh();
        assertEquals(1, coordinator.patchManager.activeVersion);
        assertEquals(List.of(TEXTURE_A), ShadowImageNativeBridge.committed);
        assertTrue(coordinator.patchManager.hasImagePatch(TEXTURE_A, ""));
    }

    /** A forced policy refresh for a Cocos game in English, waited for. */
    private void refresh() throws Exception {
        // The coordinator is created only once, so later refreshes in a test act on the same
        // state.
        if (coordinator == null) {
            coordinator = new ImageCaptureCoordinator(context, new TranslationApiClient(server.baseUrl()),
                    PACKAGE, "game", "en");
            coordinator.engineType = EngineType.COCOS;
        }
        coordinator.requestRefresh(true);
        // Waits up to 10 seconds on an empty task submitted after the refresh.
        coordinator.worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    // Fetches the image config straight from the server for a given current patch version.
    private JSONObject imageConfig(int current) throws Exception {
        return new JSONObject(TranslationApiClient.httpGet(server.baseUrl() + "/image/config?packageName="
                + PACKAGE + "&targetLanguage=en&currentImagePatchVersion=" + current));
    }

    // A solid-colour PNG encoded with ImageIO on the JVM.
    private static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
