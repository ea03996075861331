/*
 * Builds one ObjectAnimator on a view's translationX property. The factory wraps the view, the
 * setters record values and return the builder, and start creates, runs and returns a new animator
 * from the current settings.
 */
package com.selroza.sdk.util.viewanimator;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * A small builder over ObjectAnimator: animate(view).translationX(from, to).duration(ms).start().
 */
public class ViewAnimator {
    private final View view;
    private float[] translationX;
    /**
     * Milliseconds used when duration() is never called.
     */
    private long duration = 300;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator translationX(float... values) {
        translationX = values;
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ObjectAnimator start() {
        // The recorded values become the animator's keyframes, so translationX must be called
        // before start.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", translationX);
        animator.setDuration(duration);
        animator.start();
        return animator;
    }
}
