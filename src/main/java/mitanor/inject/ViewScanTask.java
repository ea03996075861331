/*
 * Reposts itself through the main handler after each scanAllWindows pass while the owner stays
 * enabled; frameScheduled, shared with ViewTranslator.attachActivity, stops a second copy being
 * queued.
 */
package mitanor.inject;

import mitanor.util.ThreadUtils;

/** Periodic window scan tick; re-arms itself every 32 ms while translation is enabled. */
public final class ViewScanTask implements Runnable {
    public final ViewTranslator owner;

    @Override
    public final void run() {
        // Cleared first, so a disabled owner ends the chain here until attachActivity restarts it.
        owner.frameScheduled = false;
        if (!owner.enabled) {
            return;
        }
        ViewTranslator.scanAllWindows(owner);
        if (owner.enabled && !owner.frameScheduled) {
            owner.frameScheduled = true;
            ThreadUtils.mainHandler.postDelayed(owner.scanTask, ViewTranslator.SCAN_MIN_INTERVAL_MS);
        }
    }

    public ViewScanTask(ViewTranslator owner) {
        this.owner = owner;
    }
}
