package com.gt.translate.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Tells the game's engine from the classes of the bound activity and of its view tree. Cheap
 * enough to be called again every second while the page or engine view is still loading.
 */
public final class EngineDetector {
    private static final String[][] ENGINE_PACKAGES = {
            {"com.unity3d.player.", "UNITY"},
            {"org.cocos2dx.lib.", "COCOS"},
            {"com.cocos.lib.", "COCOS"},
            {"org.egret.", "EGRET"},
    };

    public final Context context;

    public EngineDetector(Context context) {
        this.context = context;
    }

    /** A new EngineInfo on each call, never null. */
    public EngineInfo detect(Activity activity) {
        EngineInfo info = new EngineInfo();
        if (activity == null || activity.getWindow() == null) return info;
        EngineType type = engineOf(activity.getClass());
        View root = activity.getWindow().peekDecorView();
        boolean[] webView = new boolean[1];
        boolean[] content = new boolean[1];
        if (type == null && root != null) type = scanTree(root, webView, content);
        if (type == null) {
            type = webView[0] ? EngineType.H5_DOM
                    : content[0] ? EngineType.ANDROID_VIEW : EngineType.UNKNOWN;
        }
        info.engineType = type;
        switch (type) {
            case UNITY:
            case COCOS:
                info.supportLevel = EngineInfo.SupportLevel.PARTIAL;
                info.selectedStrategy = "NATIVE_HOOK";
                break;
            case EGRET:
                info.supportLevel = EngineInfo.SupportLevel.PARTIAL;
                info.selectedStrategy = "SCRIPT_BRIDGE";
                break;
            case H5_DOM:
                info.supportLevel = EngineInfo.SupportLevel.FULL;
                info.selectedStrategy = "H5_DOM_INJECT";
                break;
            case ANDROID_VIEW:
                info.supportLevel = EngineInfo.SupportLevel.FULL;
                info.selectedStrategy = "VIEW_TREE";
                break;
            default:
                break;
        }
        return info;
    }

    /** The engine whose package holds this class or one of its superclasses, or null. */
    private static EngineType engineOf(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.")) return null;
            for (String[] engine : ENGINE_PACKAGES) {
                if (name.startsWith(engine[0])) return EngineType.valueOf(engine[1]);
            }
        }
        return null;
    }

    /**
     * An engine view wins at once; otherwise records whether a WebView or any content view was
     * seen under android.R.id.content.
     */
    private static EngineType scanTree(View view, boolean[] webView, boolean[] content) {
        EngineType engine = engineOf(view.getClass());
        if (engine != null) return engine;
        if (view instanceof WebView) webView[0] = true;
        if (view.getParent() instanceof View && ((View) view.getParent()).getId() == android.R.id.content) {
            content[0] = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                engine = scanTree(group.getChildAt(i), webView, content);
                if (engine != null) return engine;
            }
        }
        return null;
    }
}
