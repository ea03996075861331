package com.gt.translate;

import android.content.Context;

import com.gt.translate.hook.NativeHookExtension;
import com.gt.translate.model.Lang;

import mitanor.util.FileUtils;
import mitanor.util.ThreadUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;

/**
 * Shared set-up of the GameTranslationSdk tests: the singleton and the static state that init
 * changes back to a fresh state (both outlive a Robolectric test), the backend stand-in, a patch
 * file, and holding or waiting on worker threads.
 */
public final class SdkTestSupport {
    /** Lang's built-in targets; init adds the backend's languages to them. */
    private static final List<String> BUILT_IN_TARGETS =
            List.of("en", "zh-TW", "ja", "ko", "vi", "th", "id", "es", "pt", "fr", "de", "ru");

    private SdkTestSupport() {
    }

    /**
     * Copies every instance field of a new GameTranslationSdk into INSTANCE, and puts Lang's
     * targets and the hook adapter list back as they are before any init.
     */
    public static void resetSdk() throws Exception {
        GameTranslationSdk fresh = new GameTranslationSdk();
        for (Field field : GameTranslationSdk.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(GameTranslationSdk.INSTANCE, field.get(fresh));
        }
        Map<?, ?> targets = (Map<?, ?>) staticField(Lang.class, "targets");
        synchronized (targets) {
            targets.keySet().retainAll(BUILT_IN_TARGETS);
        }
        ((List<?>) staticField(NativeHookExtension.class, "ADAPTERS")).clear();
    }

    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static TranslationBackendServer startBackend() throws Exception {
        TranslationBackendServer server = new TranslationBackendServer(new File("stubs/backend-data"));
        server.start();
        return server;
    }

    /** A config with the backend at baseUrl (empty: backend off) and the system language followed. */
    public static GtConfig config(String baseUrl) {
        GtConfig config = new GtConfig();
        config.backendBaseUrl = baseUrl;
        config.gameName = "Test Game";
        return config;
    }

    /** Writes a patch in PatchLoader's list format for this app's package. */
    public static void writePatch(String language, int version, String... sourceTargetPairs) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder json = new StringBuilder("{\"version\":" + version + ",\"entries\":[");
        for (int i = 0; i < sourceTargetPairs.length; i += 2) {
            if (i > 0) json.append(',');
            json.append("{\"source\":\"").append(sourceTargetPairs[i])
                    .append("\",\"target\":\"").append(sourceTargetPairs[i + 1]).append("\"}");
        }
        json.append("]}");
        FileUtils.writeText(new File(context.getFilesDir(),
                "gt_translation/" + context.getPackageName() + "/" + language + ".json"), json.toString());
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Keeps both worker threads busy until the returned latch is counted down; work queued meanwhile waits. */
    public static CountDownLatch holdWorkers() {
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            ThreadUtils.workerPool.execute(() -> {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        return release;
    }

    /** Returns once every task queued on the two worker threads before it has finished. */
    public static void drainWorkers() throws Exception {
        CountDownLatch both = new CountDownLatch(2);
        Callable<Void> meet = () -> {
            both.countDown();
            both.await();
            return null;
        };
        for (Future<Void> done : ThreadUtils.workerPool.invokeAll(List.of(meet, meet), 10, TimeUnit.SECONDS)) {
            done.get();
        }
    }
}
