/*
 * Relays lifecycle events to the SDK. Resume and pause handling that touches SDK state runs only
 * for the activity held in sdk.activityRef, while the floating tool hears of every pause and
 * destroy.
 */
package mitanor.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.gt.translate.GameTranslationSdk;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final GameTranslationSdk sdk;

    public ActivityTracker(GameTranslationSdk sdk) {
        this.sdk = sdk;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {}

    /**
     * Other activities resuming neither notify the floating tool nor trigger engine detection.
     */
    @Override public void onActivityResumed(Activity activity) {
        if (sdk.activityRef.get() == activity) {
            if (sdk.floatingTool != null) sdk.floatingTool.postActivityResumed(activity);
            sdk.detectEngineOnActivity(activity);
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        // The three counters change only when the tracked activity pauses. The floating tool is
        // told about every pause below.
        if (sdk.activityRef.get() == activity) {
            sdk.h5AttachToken++;
            sdk.engineRetryToken++;
            sdk.unityInstallToken++;
        }
        if (sdk.floatingTool != null) sdk.floatingTool.postActivityPaused(activity);
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /** Releases the overlay and the cached reference to a destroyed activity. */
    @Override public void onActivityDestroyed(Activity destroyedActivity) {
        if (sdk.floatingTool != null) sdk.floatingTool.postActivityDestroyed(destroyedActivity);
        // The overlay is cleared for any destroyed activity, but the reference is replaced with an
        // empty one only when it pointed at this activity.
        if (sdk.regionTranslator != null) sdk.regionTranslator.clearOverlay();
        if (sdk.activityRef.get() == destroyedActivity) sdk.activityRef = new WeakReference<>(null);
    }
}
