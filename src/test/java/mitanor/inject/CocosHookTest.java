package mitanor.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CocosHookTest {

    @Test
    public void wrappedScriptReachesTheCocosGameThread() {
        CocosHelper.posted.clear();
        CocosJavascriptJavaBridge.evaluated.clear();

        assertTrue(new CocosHook().inject(RuntimeEnvironment.getApplication()));

        assertEquals(1, CocosHelper.posted.size());
        assertEquals(1, CocosJavascriptJavaBridge.evaluated.size());
        String script = CocosJavascriptJavaBridge.evaluated.get(0);
        assertTrue(script.startsWith("(function(){try{"));
        assertTrue(script.contains("jsb.reflection.callStaticMethod"));
        assertTrue(script.contains("'com/gt/translate/inject/CocosJsBridge'"));
        assertTrue(script.contains("'cocos js hook installed"));
    }
}
