/*
 * Stand-in for the Cocos engine's Java-to-JS bridge (the engine and its JS VM cannot be had here):
 * evalString records the scripts it is given instead of running them.
 */
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CocosJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    public static void evalString(String script) {
        evaluated.add(script);
    }
}
