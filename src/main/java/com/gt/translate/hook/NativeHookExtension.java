package com.gt.translate.hook;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered engine hook adapters, in registration order. Iteration works on a snapshot, so
 * registering while another thread iterates is safe.
 */
public final class NativeHookExtension {
    private static final CopyOnWriteArrayList<EngineHookAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private NativeHookExtension() {
    }

    public static void register(EngineHookAdapter adapter) {
        if (adapter != null) ADAPTERS.add(adapter);
    }

    public static List<EngineHookAdapter> adapters() {
        return Collections.unmodifiableList(ADAPTERS);
    }
}
