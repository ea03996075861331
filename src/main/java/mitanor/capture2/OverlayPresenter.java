/*
 * Places a full-screen layout showing a captured bitmap and its translated blocks over an
 * activity's content view, replacing any overlay already shown. Block geometry arrives in screen
 * coordinates. It is shifted by the content root's on-screen position so it lines up inside the
 * root. The presenter takes ownership of the bitmap it is given: it recycles it when the root is
 * unavailable or adding fails. When an overlay is replaced, the old overlay's bitmap is recycled
 * too.
 */
package mitanor.capture2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import mitanor.util.AppLog;

public final class OverlayPresenter {
    public final Context appContext;
    public CaptureOverlayLayout overlayView;

    public OverlayPresenter(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public void showOverlay(Activity activity, Bitmap bitmap, List<TranslatedBlock> blocks) {
        // Tears down the previous overlay first: detach it, drop the image view's drawable, then
        // recycle its bitmap, so no view is left pointing at a recycled bitmap.
        if (overlayView != null) {
            CaptureOverlayLayout old = overlayView;
            overlayView = null;
            ViewGroup oldParent = (ViewGroup) old.getParent();
            if (oldParent != null) {
                // A failing removeView is swallowed so the old bitmap is still released.
                try {
                    oldParent.removeView(old);
                } catch (Exception ignored) {
                }
            }
            old.imageView.setImageDrawable(null);
            Bitmap oldBitmap = old.bitmap;
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
            old.bitmap = null;
        }
        // Only a FrameLayout root is accepted because the overlay is added with
        // FrameLayout.LayoutParams; otherwise the incoming bitmap is recycled and nothing is
        // shown.
        View content = activity.findViewById(android.R.id.content);
        FrameLayout root = content instanceof FrameLayout ? (FrameLayout) content : null;
        if (root == null) {
            AppLog.warn("overlay not shown; activity content root unavailable");
            if (bitmap != null) {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
            return;
        }
        CaptureOverlayLayout next = null;
        // Holds the root's top-left on screen, for example (0, 63) when the content sits below a
        // 63 px status bar.
        int[] rootLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        try {
            // next is assigned before elevation and addView, so if either throws, the catch can
            // still reach the layout's bitmap.
            next = new CaptureOverlayLayout(activity, bitmap, offsetBlocks(blocks, rootLocation), rootLocation);
            // 20 dp in pixels, e.g. 60 at density 3, twice the scan sweep's elevation.
            next.setElevation(Math.round(20 * appContext.getResources().getDisplayMetrics().density));
            root.addView(next, params);
            // Recorded only after addView succeeds, so a failed add never becomes the overlay the
            // next call tears down.
            overlayView = next;
        } catch (Exception exception) {
            // If the layout was built, its own bitmap reference is released; otherwise the raw
            // argument is recycled.
            if (next != null) {
                next.imageView.setImageDrawable(null);
                Bitmap nextBitmap = next.bitmap;
                if (nextBitmap != null && !nextBitmap.isRecycled()) {
                    nextBitmap.recycle();
                }
                next.bitmap = null;
            } else if (bitmap != null) {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
            Log.e("GameTranslation", "overlay add failed", exception);
        }
    }

    /**
     * Returns new blocks with rect, points, targetRect and targetPoints moved by minus
     * rootLocation. The inputs stay untouched because rects are copied and arrays cloned. A null
     * list yields an empty list. Example: rootLocation (0, 63) turns rect (10, 100, 90, 140) into
     * (10, 37, 90, 77).
     */
    public static ArrayList<TranslatedBlock> offsetBlocks(List<TranslatedBlock> blocks, int[] rootLocation) {
        ArrayList<TranslatedBlock> out = new ArrayList<>();
        if (blocks == null) return out;
        for (TranslatedBlock block : blocks) {
            Rect rect = new Rect(block.rect);
            rect.offset(-rootLocation[0], -rootLocation[1]);
            float[] pts = block.points == null ? null : block.points.clone();
            if (pts != null) {
                // Point arrays hold interleaved x, y pairs, so the loop expects an even length:
                // even indices take the x shift, odd ones the y shift.
                for (int i = 0; i < pts.length; i += 2) {
                    pts[i] -= rootLocation[0];
                    pts[i + 1] -= rootLocation[1];
                }
            }
            Rect targetRect = new Rect(block.targetRect);
            targetRect.offset(-rootLocation[0], -rootLocation[1]);
            float[] targetPts = block.targetPoints == null ? null : block.targetPoints.clone();
            if (targetPts != null) {
                for (int i = 0; i < targetPts.length; i += 2) {
                    targetPts[i] -= rootLocation[0];
                    targetPts[i + 1] -= rootLocation[1];
                }
            }
            // Text, translation flag and style pass through unchanged.
            out.add(new TranslatedBlock(
                    rect,
                    block.sourceText,
                    block.translatedText,
                    block.translated,
                    block.style,
                    pts,
                    targetRect,
                    targetPts));
        }
        return out;
    }
}
