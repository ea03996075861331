/*
 * Turns a touch stream into drag steps, a tap or a drag end: DOWN resets the counters, each MOVE
 * forwards its rounded raw delta and adds it to a running total, and UP or CANCEL reports based on
 * whether that total ever left the slop.
 */
package mitanor.floating;

import android.view.MotionEvent;
import android.view.View;

/**
 * 浮球触摸：短距离移动判定点击，长距离判定拖动。拖动结束（含 ACTION_CANCEL）时回调 onDragEnd。
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * Raw pixels, not density-scaled; either total exceeding it makes the gesture a drag.
     */
    private static final float TOUCH_SLOP = 12f;
    public final DragListener moveListener;
    /** 拖动结束回调。 */
    public final Runnable onDragEnd;
    /** 短按点击。 */
    public final Runnable onTap;
    public float lastRawX, lastRawY, totalDx, totalDy;
    /**
     * Stays true until the next DOWN, so returning inside the slop still ends as a drag.
     */
    public boolean moved;

    public DragTouchListener(DragListener moveListener, Runnable onDragEnd, Runnable onTap) {
        this.moveListener = moveListener;
        this.onDragEnd = onDragEnd;
        this.onTap = onTap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = e.getRawX();
                lastRawY = e.getRawY();
                totalDx = 0;
                totalDy = 0;
                moved = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    onDragEnd.run();
                } else {
                    onTap.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    onDragEnd.run();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float rx = e.getRawX();
                float ry = e.getRawY();
                int dx = Math.round(rx - lastRawX);
                int dy = Math.round(ry - lastRawY);
                lastRawX = rx;
                lastRawY = ry;
                totalDx += dx;
                totalDy += dy;
                // Example: moves of 5, 5 and 3 px give totalDx 13 > 12, so moved becomes true.
                if (Math.abs(totalDx) > TOUCH_SLOP || Math.abs(totalDy) > TOUCH_SLOP) {
                    moved = true;
                }
                moveListener.onDrag(dx, dy);
                return true;
        }
        return false;
    }
}
