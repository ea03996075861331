package mitanor.sdk;

import com.gt.translate.GameTranslationSdk;

/**
 * Holds the SDK and whether a screen translation is running.
 */
public final class ScreenTranslateState {
    public final GameTranslationSdk sdk;
    /** Cleared by ScreenTranslateCallback when a screen translation finishes. */
    public boolean busy;

    public ScreenTranslateState(GameTranslationSdk sdk) {
        this.sdk = sdk;
    }
}
