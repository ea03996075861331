package com.gt.translate;

import android.content.Context;

import mitanor.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;

/**
 * Shared set-up of the GameTranslationSdk tests: the singleton back to a fresh state (it outlives
 * a Robolectric test), the backend stand-in, a patch file, and waiting on worker threads.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Copies every instance field of a new GameTranslationSdk into INSTANCE. */
    public static void resetSdk() throws Exception {
        GameTranslationSdk fresh = new GameTranslationSdk();
        for (Field field : GameTranslationSdk.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(GameTranslationSdk.INSTANCE, field.get(fresh));
        }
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
}
