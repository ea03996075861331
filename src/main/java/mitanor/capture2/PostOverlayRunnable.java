/*
 * Packages one call to ScreenTranslator.postOverlay as a Runnable. The constructor captures the
 * cancel token, bitmap, item list, callback and three line counts, and run passes them through
 * unchanged and in the same order, so the overlay step can be handed to anything that executes
 * Runnables.
 */
package mitanor.capture2;

import android.graphics.Bitmap;

import com.gt.translate.core.TranslateCallback;

import java.util.List;

public final class PostOverlayRunnable implements Runnable {
    private final ScreenTranslator translator;
    private final CancelToken token;
    private final Bitmap bitmap;
    private final List items;
    private final TranslateCallback callback;
    private final int recognizedLines;
    private final int translatedLines;
    private final int untranslatedLines;

    public PostOverlayRunnable(ScreenTranslator translator, CancelToken token, Bitmap bitmap, List items, TranslateCallback callback, int recognizedLines, int translatedLines, int untranslatedLines) {
        this.translator = translator;
        this.token = token;
        this.bitmap = bitmap;
        this.items = items;
        this.callback = callback;
        this.recognizedLines = recognizedLines;
        this.translatedLines = translatedLines;
        this.untranslatedLines = untranslatedLines;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same captured objects; nothing is cleared after
        // the first run.
        translator.postOverlay(token, bitmap, items, callback, recognizedLines, translatedLines, untranslatedLines);
    }
}
