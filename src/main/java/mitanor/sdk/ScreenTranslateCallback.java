/*
 * Finishes a screen translation on either outcome by clearing state.busy and the floating tool's
 * translating flag. It then logs the block counts or the error code.
 */
package mitanor.sdk;

import mitanor.util.AppLog;

import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;

public final class ScreenTranslateCallback implements TranslateCallback {
    public final ScreenTranslateState state;

    public ScreenTranslateCallback(ScreenTranslateState state) {
        this.state = state;
    }

    @Override public void onSuccess(ScreenTranslationSummary summary) {
        state.busy = false;
        if (state.sdk.floatingTool != null) state.sdk.floatingTool.postSetScreenTranslating(false);
        AppLog.info("screen: recognized=" + summary.blocksRecognized
                + " translated=" + summary.blocksTranslated
                + " missing=" + summary.blocksMissing);
    }

    @Override public void onError(String code) {
        // Mirrors onSuccess, so a failed translation also leaves busy false and the tool out of
        // its translating state.
        state.busy = false;
        if (state.sdk.floatingTool != null) state.sdk.floatingTool.postSetScreenTranslating(false);
        AppLog.error("screen translate error: " + code);
    }
}
