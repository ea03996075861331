/*
 * Stand-in for the Cocos engine's helper class (the engine cannot be had here), for CocosHook and
 * the tests: runOnGameThread records each task and runs it at once, the caller playing the game
 * thread.
 */
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CocosHelper {
    public static final List<Runnable> posted = new CopyOnWriteArrayList<>();

    public static void runOnGameThread(Runnable task) {
        posted.add(task);
        task.run();
    }
}
