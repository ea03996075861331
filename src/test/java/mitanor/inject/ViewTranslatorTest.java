/*
 * Checks that ViewTranslator replaces a TextView's text and an EditText's hint from an English
 * patch file, and that restoreOriginals puts back only what the app has not overwritten since.
 * patchedManager writes that patch into the app's files directory and builds a TranslationManager
 * with no term collector; WebViewInjectorTest reuses it.
 */
package mitanor.inject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mitanor.patch.PatchLoader;
import mitanor.text.TranslationManager;
import mitanor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewTranslatorTest {

    /** English patch under files/gt_translation/<package>/en.json, read through TranslationManager. */
    static TranslationManager patchedManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three entries: two are used here, and the third, which holds an apostrophe, serves
        // WebViewInjectorTest's quoting check.
        String patch = "{\"version\":1,\"entries\":["
                + "{\"source\":\"开始游戏\",\"target\":\"Start Game\"},"
                + "{\"source\":\"请输入昵称\",\"target\":\"Enter nickname\"},"
                + "{\"source\":\"别走\",\"target\":\"Don't go\"}]}";
        FileUtils.writeText(new File(context.getFilesDir(),
                "gt_translation/" + context.getPackageName() + "/en.json"), patch);
        return new TranslationManager(new PatchLoader(context, context.getPackageName(), "zh-CN"), null, "en");
    }

    @Test
    public void activityTextAndHintTranslatedThenRestored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText("开始游戏");
        EditText name = new EditText(activity);
        name.setHint("请输入昵称");
        root.addView(title);
        root.addView(name);
        activity.setContentView(root);

        ViewTranslator translator = new ViewTranslator(patchedManager());
        // enabled is set before attaching, and translation is checked only after the main looper
        // has idled for 100 ms.
        translator.enabled = true;
        translator.attachActivity(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("Start Game", title.getText().toString());
        assertEquals("Enter nickname", name.getHint().toString());

        // Text the app sets afterwards drops the old original, so restoring keeps the app's text.
        title.setText("Level 5");
        // Level 5 has no patch entry, so this pass leaves the text as the app set it.
        translator.translateTree(root, "test");
        translator.enabled = false;
        // Restoring starts at the decor view, covering the whole window, and runs after
        // translation has been switched off.
        ViewTranslator.restoreOriginals(activity.getWindow().getDecorView());
        assertEquals("Level 5", title.getText().toString());
        assertEquals("请输入昵称", name.getHint().toString());
    }
}
