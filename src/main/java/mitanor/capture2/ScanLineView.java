/*
 * Draws a gradient band whose height is 70% of the view's width, with a cyan line on its leading
 * edge. The band moves from just above the top to just below the bottom over 500 ms. animateThen
 * drives progress with a linear ValueAnimator and, through AnimationEndListener, runs its callback
 * only on a normal finish. cancelAnimation stops the sweep and runs any stored onCancel. The
 * onDone and onCancel fields are filled in and read by ScanOverlayController, not by the
 * animation.
 */
package mitanor.capture2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The full-screen scan overlay. Draws a soft cyan gradient band that sweeps
 * top to bottom. {@link #progress} is animated by {@link #animateThen}.
 */
public final class ScanLineView extends View {
    private static final int COLOR_CYAN = Color.argb(145, 0, 220, 245);
    private static final float LINE_WIDTH_DP = 2f;
    private static final long DURATION_MS = 500;
    /**
     * A fraction of the view's width, not its height, sets the band height.
     */
    private static final float TRAIL_FRACTION = 0.7f;

    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValueAnimator animator;
    public int bandHeight;

    public Runnable onDone;
    public Runnable onCancel;

    /** Current sweep position from 0 to 1, set by the animator update listener. */
    public float progress;

    public ScanLineView(Context context) {
        super(context);
        setWillNotDraw(false);
        linePaint.setColor(COLOR_CYAN);
        linePaint.setStrokeWidth(lineWidthPx(context));
    }

    /**
     * 2 dp in pixels, e.g. 6 at density 3.
     */
    public static float lineWidthPx(Context context) {
        return LINE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    private void applyProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: width 1080 gives a 756 px band; max(1, ...) keeps it positive for a zero width.
        bandHeight = Math.max(1, Math.round(w * TRAIL_FRACTION));
        // The gradient is built in band-local coordinates, transparent at the top and strongest at
        // the bottom edge. This is why onDraw translates the canvas instead of rebuilding the
        // shader each frame.
        gradientPaint.setShader(new LinearGradient(
                0,
                0,
                0,
                bandHeight,
                new int[]{
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        Color.argb(7, 0, 200, 235),
                        Color.argb(20, 0, 207, 239),
                        Color.argb(40, 0, 215, 243),
                },
                new float[]{0f, 0.15f, 0.45f, 0.75f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first size pass.
        if (bandHeight <= 0) return;
        // y runs from -bandHeight, fully above the view, to getHeight(), fully below. Example:
        // height 2400, band 756, progress 0.5 gives y = 3156 * 0.5 - 756 = 822.
        float startY = -bandHeight;
        float travel = getHeight() + bandHeight;
        float y = travel * progress + startY;
        // Alpha stays fully opaque up to 70% progress, then fades linearly to zero; progress 0.85
        // gives alpha 0.5.
        float alpha = progress <= 0.7f ? 1f : Math.max(0f, 1f - ((progress - 0.7f) / 0.3f));
        int save = canvas.save();
        canvas.translate(0, y);
        // The offscreen layer applies the fade to the band and the line together.
        canvas.saveLayerAlpha(0, 0, getWidth(), bandHeight, Math.round(255 * alpha));
        canvas.drawRect(0, 0, getWidth(), bandHeight, gradientPaint);
        // Leading edge: line at the bottom of the band (band moves downward).
        canvas.drawLine(0, bandHeight, getWidth(), bandHeight, linePaint);
        // The first restore pops the alpha layer; restoreToCount then undoes the translate.
        canvas.restore();
        canvas.restoreToCount(save);
    }

    public void animateThen(Runnable onEnd) {
        // Stops any sweep already running, which also runs and clears its stored onCancel.
        cancelAnimation();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(DURATION_MS);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(this::applyProgress);
        anim.addListener(new AnimationEndListener(this, onEnd));
        animator = anim;
        anim.start();
    }

    /**
     * The fields are cleared before the animator is cancelled, so the end listener sees the view
     * already reset. The old listener sees the cancel flag and skips its onEnd.
     */
    public void cancelAnimation() {
        ValueAnimator running = animator;
        animator = null;
        Runnable cancel = onCancel;
        onDone = null;
        onCancel = null;
        if (running != null) running.cancel();
        if (cancel != null) cancel.run();
    }
}
