/*
 * Sits between the SDK and an optional caller callback. Each outcome updates the floating tool's
 * close control first, then forwards the same summary or error code unchanged.
 */
package mitanor.sdk;

import mitanor.floating.FloatingTool;

import com.gt.translate.GameTranslationSdk;
import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;

/**
 * Tells the floating tool whether any text was recognized, then forwards the result to the
 * wrapped callback.
 */
public final class TranslateCallbackWrapper implements TranslateCallback {
    public final GameTranslationSdk sdk;
    public final TranslateCallback callback;

    public TranslateCallbackWrapper(GameTranslationSdk sdk, TranslateCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
    }

    @Override public void onSuccess(ScreenTranslationSummary summary) {
        FloatingTool floatingTool = sdk.floatingTool;
        if (floatingTool != null) {
            // The close control shows only if at least one block was recognized. A summary with
            // zero recognized blocks hides it.
            floatingTool.postSetCloseVisible(summary.blocksRecognized > 0);
        }
        // A null callback is allowed, and then the result only updates the tool.
        if (callback != null) {
            callback.onSuccess(summary);
        }
    }

    @Override public void onError(String code) {
        FloatingTool floatingTool = sdk.floatingTool;
        if (floatingTool != null) {
            // Any error hides the close control, whatever the code.
            floatingTool.postSetCloseVisible(false);
        }
        if (callback != null) {
            callback.onError(code);
        }
    }
}
