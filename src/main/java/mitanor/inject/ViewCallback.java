package mitanor.inject;

import android.view.View;

/** Notified when a window root view is visited by a scan. */
public interface ViewCallback {
    /**
     * Called for a window root each time a scan, layout or pre-draw pass visits it.
     */
    void onViewVisited(View view);
}
