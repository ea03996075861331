/*
 * Loads a small version-3 patch through PatchLoader and checks how TranslationManager resolves
 * exact, numeric, full-width, combined, ignored and unknown text. It also checks that text is left
 * unchanged when the target tag equals the source language.
 */
package mitanor.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.gt.translate.model.TranslationResult;

import mitanor.patch.PatchLoader;
import mitanor.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TranslationManagerTest {
    private TranslationManager manager;

    @Before
    public void writePatch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Covers an exact phrase, digits in a source standing for {num}, an explicit {num} source
        // and an entry flagged ignored.
        String patch = "{\"version\":3,\"entries\":["
                + "{\"source\":\"开始游戏\",\"target\":\"Start Game\"},"
                + "{\"source\":\"剩余5次\",\"target\":\"{num} left\"},"
                + "{\"source\":\"攻击{num}点\",\"target\":\"ATK {num}\"},"
                + "{\"source\":\"客服\",\"target\":\"Support\",\"ignored\":true}]}";
        // The file is written before the manager is built, under the files directory for game
        // "game" and language "en".
        FileUtils.writeText(new File(context.getFilesDir(), "gt_translation/game/en.json"), patch);
        manager = new TranslationManager(new PatchLoader(context, "game", "zh-CN"), null, "en");
    }

    @Test
    public void patchLookupsByKind() {
        TranslationResult exact = manager.translate("开始游戏");
        assertEquals("Start Game", exact.target);
        assertEquals(TranslationResult.Source.PATCH_EXACT, exact.origin);

        // The entry's literal 5 also acts as {num}, so 剩余8次 gives "8 left".
        assertEquals("8 left", manager.translate("剩余8次").target);
        // Full-width digits １００ come out as ASCII 100.
        assertEquals("ATK 100", manager.translate("攻击１００点").target);
        assertEquals("ATK 30", manager.translate("攻击30点").target);
        // A sentence made of two known parts is translated part by part, and the full-width ！
        // becomes !.
        assertEquals("Start Game! ATK 30", manager.translate("开始游戏！攻击30点").target);

        // An ignored entry still counts as a patch, but it is no hit and returns its source
        // unchanged.
        assertFalse(manager.translate("客服").isHit());
        assertEquals("客服", manager.translate("客服").target);
        assertTrue(manager.hasPatch("客服"));

        TranslationResult miss = manager.translate("未知文本");
        assertFalse(miss.isHit());
        assertEquals("未知文本", miss.target);
    }

    @Test
    public void sourceLanguageIsLeftAsItIs() {
        manager.languageTag = "zh-CN";
        assertEquals("开始游戏", manager.translate("开始游戏").target);
    }
}
