/*
 * Runs a bundled JavaScript file inside a Cocos game's embedded script engine. inject reads the
 * script from the app assets, caches it in injectedScript and wraps it so a thrown error is only
 * logged from JavaScript. It first tries postJs, which hands a Runnable to a Cocos helper's
 * game-thread method. Only if no helper accepts it does it call evalJs directly on the current
 * thread. Both paths look up Cocos classes by name across several engine package layouts, so the
 * hook uses whichever one the host ships and returns false when none is present.
 */
package mitanor.inject;

import android.content.Context;

import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Cocos 宿主侧 JS hook：读取 assets/gt_translation/gt_cocos_inject.js，包裹后投递到 Cocos 游戏线程执行，
 * 投递不可用时直接反射调用 CocosJavascriptJavaBridge.evalString。
 */
public final class CocosHook {

    /**
     * Tried in order; evalJs stops at the first class whose static evalString(String) can be
     * invoked.
     */
    private static final String[] EVAL_BRIDGES = {
            "com.cocos.lib.CocosJavascriptJavaBridge",
            "org.cocos2dx.lib.CocosJavascriptJavaBridge",
            "org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge"
    };
    private static final String[] POST_HELPERS = {
            "com.cocos.lib.CocosHelper",
            "org.cocos2dx.lib.CocosHelper",
            "org.cocos2dx.lib.Cocos2dxHelper"
    };
    /**
     * Each helper class is checked for these static Runnable methods in this order.
     */
    private static final String[] POST_METHODS = {"runOnGameThread", "runOnGLThread"};

    /**
     * Stays null until a read succeeds; a failed read or a null context leaves it null, so the
     * next inject call tries the asset again.
     */
    public String injectedScript;
    /**
     * Limits the missing-asset log to the first failure, since every later inject call retries the
     * read.
     */
    public boolean assetWarned;

    /** 注入脚本到 Cocos 内嵌引擎执行。成功返回 true。 */
    public final boolean inject(Context appContext) {
        String script = injectedScript;
        if (script == null) {
            if (appContext != null) {
                try (InputStream in = appContext.getAssets().open("gt_translation/gt_cocos_inject.js");
                     ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int len;
                    while ((len = in.read(chunk)) != -1) {
                        buf.write(chunk, 0, len);
                    }
                    // The bytes are decoded as UTF-8 only after the whole stream is buffered, so
                    // multi-byte characters split across 4096-byte chunks stay intact.
                    script = injectedScript = buf.toString("UTF-8");
                } catch (Throwable t) {
                    // 读取或关闭失败时本次不注入
                    script = "";
                    if (!assetWarned) {
                        assetWarned = true;
                        ErrorFormatter.logError(t, new StringBuilder("Cocos JS hook asset not available: "));
                    }
                }
            }
            if (script == null) {
                script = "";
            }
        }
        // An empty asset counts like a missing one: nothing is posted and false is returned.
        if (script == null || script.isEmpty()) {
            return false;
        }
        // IIFE 包裹，外层 catch 只打日志。
        String wrapped = "(function(){try{" + script + "\n}catch(e){try{console.log("
                + "'gt cocos aar inject failed: '+(e&&e.message?e.message:e));}catch(_e){}}})();";
        if (postJs(wrapped)) {
            return true;
        }
        // Direct eval runs on the caller's thread and is reached only when no helper method
        // accepted the Runnable.
        return evalJs(wrapped);
    }

    /** 反射调用 CocosJavascriptJavaBridge.evalString 执行脚本。 */
    public static boolean evalJs(String script) {
        for (String bridge : EVAL_BRIDGES) {
            try {
                Class<?> cls = Class.forName(bridge);
                Method evalString = cls.getMethod("evalString", String.class);
                // The receiver is null because evalString is static; any exception other than a
                // missing class or method is logged and the next bridge is tried.
                evalString.invoke(null, script);
                AppLog.log("Cocos JS hook eval invoked via " + bridge);
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException missing) {
                // 该变体类/方法不存在，换下一个
            } catch (Throwable t) {
                ErrorFormatter.logError(t, new StringBuilder("Cocos JS hook eval failed via ").append(bridge).append(": "));
            }
        }
        return false;
    }

    /**
     * 反射调用 CocosHelper.runOnGameThread/runOnGLThread，把 eval 投递到游戏线程执行。
     * 投递成功返回 true，找不到可用的投递入口返回 false。
     */
    public final boolean postJs(final String script) {
        for (String helper : POST_HELPERS) {
            Class<?> cls;
            try {
                cls = Class.forName(helper);
            } catch (ClassNotFoundException missing) {
                continue;
            }
            for (String postMethod : POST_METHODS) {
                try {
                    Method post;
                    try {
                        post = cls.getMethod(postMethod, Runnable.class);
                    } catch (NoSuchMethodException missing) {
                        continue;
                    }
                    // True here means only that the Runnable was handed over; the later evalJs
                    // result on the game thread is not reported back.
                    post.invoke(null, (Runnable) () -> evalOnGameThread(script));
                    AppLog.log("Cocos JS hook eval posted via " + helper + "." + postMethod);
                    return true;
                } catch (Throwable t) {
                    ErrorFormatter.logError(t,
                            new StringBuilder("Cocos JS hook post failed via ").append(helper).append(".").append(postMethod)
                            .append(": "));
                }
            }
        }
        return false;
    }

    private void evalOnGameThread(String script) {
        evalJs(script);
    }
}
