/*
 * Turns bulk capture on or off: setEnabled informs NativeBridge first, then updates the scanner
 * under its monitor, either bumping the generation so a running batch stops or scheduling a scan.
 */
package mitanor.capture;

import android.content.Context;

import com.gt.translate.hook.NativeBridge;

import mitanor.report.TermCollector;
import mitanor.text.TranslationManager;

public final class BulkCaptureController {
    public final TermCollector callbacks;
    public final UnityAssetBulkScanner scanner;

    public BulkCaptureController(Context context, TermCollector callbacks,
                                 TranslationManager translator) {
        this.callbacks = callbacks;
        scanner = new UnityAssetBulkScanner(context, translator);
    }

    public final void setEnabled(boolean enabled) {
        NativeBridge.setBulkCaptureEnabled(enabled);
        UnityAssetBulkScanner scanner = this.scanner;
        // Locking here matches resumeScan, the other caller of scheduleScan, so enabled and
        // generation change together.
        synchronized (scanner) {
            scanner.enabled = enabled;
            if (!enabled) {
                scanner.generation++;
            } else {
                scanner.scheduleScan();
            }
        }
    }
}
