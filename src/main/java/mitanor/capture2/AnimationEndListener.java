/*
 * Runs a completion callback only when a scan-line animation finishes normally. ValueAnimator
 * reports onAnimationCancel before onAnimationEnd, so the recorded flag lets a cancelled sweep end
 * without running the callback.
 */
package mitanor.capture2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final ScanLineView view;
    public final Runnable onEnd;
    public boolean cancelled;

    public AnimationEndListener(ScanLineView view, Runnable onEnd) {
        this.view = view;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared on both normal and cancelled ends, so the view no longer holds an animator that
        // has finished.
        view.animator = null;
        if (!cancelled) onEnd.run();
    }
}
