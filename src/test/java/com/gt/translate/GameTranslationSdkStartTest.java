/*
 * Checks init, process filtering, activity tracking and the status snapshot by reading the
 * singleton's fields after the static calls. Each test resets INSTANCE first. Only the first test
 * starts a backend; the others pass an empty base URL, which turns the backend off. Native hooks
 * go through ShadowNativeBridge. The Unity case uses a UnityPlayerActivity, so engine detection
 * and the delayed hook install can be observed.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static com.gt.translate.SdkTestSupport.config;
import static com.gt.translate.SdkTestSupport.resetSdk;
import static com.gt.translate.SdkTestSupport.startBackend;
import static com.gt.translate.SdkTestSupport.writePatch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.gt.translate.core.TranslationStatus;
import com.gt.translate.engine.EngineType;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.TranslationBackendServer;
import standin.hook.ShadowNativeBridge;

/** Init, lifecycle tracking and the status snapshot through GameTranslationSdk as the game calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeBridge.class, instrumentedPackages = {"com.gt.translate.hook"})
public class GameTranslationSdkStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The same singleton the static calls change; reading it through this field shows their
    // effects.
    private final GameTranslationSdk sdk = GameTranslationSdk.INSTANCE;

    @Before
    public void reset() throws Exception {
        resetSdk();
    }

    @Test
    public void initRegistersWarmsThePatchAndStartsPerConfig() throws Exception {
        // The version 3 patch is on disk before init, so both stores can be warmed from it.
        writePatch("en", 3, "开始游戏", "Start Game");
        TranslationBackendServer backend = startBackend();
        try {
            GtConfig config = config(backend.baseUrl());
            config.enableFloatingTool = true;
            GameTranslationSdk.init(app, config);

            assertTrue(sdk.initialized && sdk.autoTranslateActive);
            // Init registers the app with the backend as a report carrying the package name and an
            // empty item list.
            assertTrue(await(() -> backend.reportedTerms().size() == 1));
            JSONObject registration = backend.reportedTerms().get(0);
            assertEquals(app.getPackageName(), registration.getString("packageName"));
            assertEquals(0, registration.getJSONArray("items").length());
            // Init loads the patch into both the auto-translate store and the screen store.
            assertTrue(sdk.autoPatchStore.isCached("开始游戏") && sdk.screenPatchStore.isCached("开始游戏"));
            assertTrue(sdk.floatingTool.visibleRequested);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void initSkipsAnotherProcessAndRunsLaterInTheMainOne() {
        // A process name with a suffix after the package name is not the main process, so init
        // leaves every field unset.
        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        GameTranslationSdk.init(app, config(""));
        assertFalse(sdk.initialized);
        assertNull(sdk.autoPatchStore);

        ShadowApplication.setProcessName(app.getPackageName());
        // The same config now initializes, so the earlier call left nothing that blocks a later
        // init.
        GameTranslationSdk.init(app, config(""));
        assertTrue(sdk.initialized);
    }

    @Test
    public void trackerFollowsOnlyTheBoundActivity() {
        GameTranslationSdk.init(app, config(""));
        ActivityController<Activity> bound = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        GameTranslationSdk.attachActivity(bound.get());
        // Nothing shown yet; a resume detects again once the content is there.
        assertEquals(EngineType.UNKNOWN, sdk.engineInfo.engineType);
        // Snapshot of the three tokens; pausing the bound activity should bump each by one.
        int[] tokens = {sdk.h5AttachToken, sdk.engineRetryToken, sdk.unityInstallToken};

        // Pausing an activity that was not attached changes no token.
        other.pause();
        assertArrayEquals(tokens, new int[] {sdk.h5AttachToken, sdk.engineRetryToken, sdk.unityInstallToken});
        bound.get().setContentView(new TextView(bound.get()));
        // Once content is set, pausing the bound activity bumps each token from its snapshot value
        // by one.
        bound.pause();
        assertArrayEquals(new int[] {tokens[0] + 1, tokens[1] + 1, tokens[2] + 1},
                new int[] {sdk.h5AttachToken, sdk.engineRetryToken, sdk.unityInstallToken});
        bound.resume();
        // The resume runs detection again and now finds the TextView content.
        assertEquals(EngineType.ANDROID_VIEW, sdk.engineInfo.engineType);

        // Destroying the other activity keeps the bound reference; only destroying the bound one
        // clears it.
        other.pause().stop().destroy();
        assertSame(bound.get(), sdk.activityRef.get());
        bound.pause().stop().destroy();
        assertNull(sdk.activityRef.get());
    }

    @Test
    public void statusSnapshotsLanguagesPatchEngineHookAndOverlay() throws Exception {
        // Version 4 is the number the status must report.
        writePatch("en", 4, "开始游戏", "Start Game");
        GtConfig config = config("");
        config.enableFloatingTool = true;
        GameTranslationSdk.init(app, config);
        // The screen language is set apart from the main target, and the status reports the two
        // separately.
        GameTranslationSdk.setScreenTranslateTargetLanguage("ja");
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GameTranslationSdk.attachActivity(unity);
        // The Unity hook installs on a retry once its 3.5 s safe window has passed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        TranslationStatus status = GameTranslationSdk.getTranslationStatus();
        assertEquals("en", status.targetLanguage);
        assertEquals("ja", status.screenTargetLanguage);
        assertEquals(4, status.patchVersion);
        // The running flag and both permission flags must all be true in this Robolectric setup.
        assertTrue(status.autoTranslateRunning && status.hasScreenPermission && status.canDrawOverlay);
        assertEquals(EngineType.UNITY, status.engine.engineType);
        assertEquals("ACTIVE", status.nativeHookStatus);
        // The adapter name shows which hook the Unity engine installed.
        assertEquals("unity-setter-capture-v1", status.nativeHookAdapter);
    }
}
