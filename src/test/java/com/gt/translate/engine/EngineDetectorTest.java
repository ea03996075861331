/*
 * Checks that EngineDetector, built once on the application context, names the engine behind an
 * activity. Each case builds a Robolectric activity of the given class and may fill its content
 * with a row of views. The activity class alone decides Unity and Cocos, including through a
 * subclass. The views in the content decide Egret, WebView-based H5 and plain Android views.
 */
package com.gt.translate.engine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.lib.CocosActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class EngineDetectorTest {
    /** A game's own activity on top of Unity's player activity. */
    public static class GameActivity extends UnityPlayerActivity {
    }

    private final EngineDetector detector = new EngineDetector(RuntimeEnvironment.getApplication());

    @Test
    public void engineFromTheActivityClassChainOrTheViewTree() {
        assertEquals(EngineType.UNITY, detect(GameActivity.class));
        assertEquals(EngineType.COCOS, detect(CocosActivity.class));
        // An engine view wins over a WebView seen before it.
        assertEquals(EngineType.EGRET, detect(Activity.class, WebView::new, EgretNativeAndroid::new));
        // A WebView with no engine view anywhere in the tree gives H5_DOM, even when a TextView
        // comes before it.
        assertEquals(EngineType.H5_DOM, detect(Activity.class, TextView::new, WebView::new));
        // Only ordinary widgets in the content give ANDROID_VIEW.
        assertEquals(EngineType.ANDROID_VIEW, detect(Activity.class, TextView::new));
    }

    @Test
    public void undecidableUntilContentShows() {
        // A set-up activity whose content view was never set, and a null activity, both give
        // UNKNOWN rather than ANDROID_VIEW.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(EngineType.UNKNOWN, detector.detect(activity).engineType);
        assertEquals(EngineType.UNKNOWN, detector.detect(null).engineType);
    }

    @SafeVarargs
    private final EngineType detect(Class<? extends Activity> type, Function<Context, View>... views) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // With no factories the activity keeps its default empty content, which is the UNKNOWN
        // case. Otherwise each factory is called with the activity as Context, in argument order,
        // so the views sit in the tree in that order.
        if (views.length > 0) {
            LinearLayout content = new LinearLayout(activity);
            for (Function<Context, View> view : views) {
                content.addView(view.apply(activity));
            }
            activity.setContentView(content);
        }
        return detector.detect(activity).engineType;
    }
}
