package mitanor.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The floating ball's marks: a white X of sizePx across, centred, drawn with strokePx lines. The
 * loading mask shows the X alone (cancel); the close mask rings it as well (close translation).
 */
public final class RingMaskView extends View {
    public final int sizePx;
    public final boolean crossOnly;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingMaskView(Context context, int sizePx, float strokePx, boolean crossOnly) {
        super(context);
        this.sizePx = sizePx;
        this.crossOnly = crossOnly;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokePx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = Math.min(sizePx, Math.min(getWidth(), getHeight())) / 2f;
        float arm = crossOnly ? half : half * 0.5f;
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
        if (!crossOnly) {
            canvas.drawCircle(cx, cy, half, paint);
        }
    }
}
