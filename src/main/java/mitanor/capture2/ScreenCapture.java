/*
 * Captures the current activity's window into a bitmap and reports it through CaptureCallback as
 * onCaptured or onError. capture checks the activity and posts to ThreadUtils.mainHandler,
 * captureWhenReady checks the decor view size and waits for a frame, and captureBestSource chooses
 * between the largest valid SurfaceView and the whole window. A failed SurfaceView allocation,
 * request or copy falls back to captureViewTree, and a surface copy whose position or size differs
 * from the window's is pasted onto a black window-sized bitmap. A bitmap allocated on a failing
 * path is recycled before falling back or reporting the error.
 */
package mitanor.capture2;

import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Takes a screenshot of the current activity.
 * Copies the largest visible SurfaceView with PixelCopy (API 24+) when it covers enough of the window;
 * otherwise copies the window with PixelCopy (API 26+) or falls back to View.draw.
 */
public final class ScreenCapture {

  /**
   * Shared instance; each capture keeps its state in parameters and lambdas, not in fields.
   */
  public static final ScreenCapture INSTANCE = new ScreenCapture();

  /**
   * Bound to the main looper and passed to every PixelCopy request, so copy results and the
   * callbacks they trigger run on the main thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public final void capture(final Activity activity, final CaptureCallback callback) {
    // isDestroyed exists only from API 17, hence the version guard; callback must be non-null,
    // since even a null activity is reported through it.
    if (activity == null || activity.isFinishing()
        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
      callback.onError("No foreground Activity available for screen capture");
      return;
    }

    // Posting makes the rest asynchronous: capture returns before the callback is called, except
    // for the early error above.
    ThreadUtils.mainHandler.post(() -> ScreenCapture.this.captureDeferred(activity, callback));
  }

  private void captureDeferred(Activity activity, CaptureCallback callback) {
    captureWhenReady(activity, callback);
  }

  public final void captureWhenReady(Activity activity, CaptureCallback callback) {
    final View rootView = activity.getWindow().getDecorView();
    final int rootWidth = rootView.getWidth();
    final int rootHeight = rootView.getHeight();
    // The decor view has no size until the window has been laid out.
    if (rootWidth <= 0 || rootHeight <= 0) {
      callback.onError("Activity window is not ready for capture");
      return;
    }

    // Waits for the next animation frame; the sizes read now are the ones passed on.
    rootView.postOnAnimation(() ->
      ScreenCapture.this.captureBestSource(rootView, rootWidth, rootHeight, activity, callback)
    );
  }

  private void captureBestSource(
      View rootView, int rootWidth, int rootHeight,
      Activity activity, CaptureCallback callback) {
    SurfaceView sv = findLargestSurfaceView(rootView);
    // Areas are long so the products cannot overflow int. For a 1080x2400 window the threshold is
    // 1,036,800, so a 1080x1000 surface (1,080,000) is copied directly; PixelCopy from a
    // SurfaceView needs API 24.
    long rootArea = (long) rootWidth * rootHeight;
    long surfaceArea = sv == null ? 0L : (long) sv.getWidth() * sv.getHeight();
    // Prefer the SurfaceView when it covers at least two fifths of the window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sv != null && surfaceArea >= rootArea * 2L / 5L) {
      captureSurfaceView(activity, rootView, sv, rootWidth, rootHeight, callback);
      return;
    }

    captureViewTree(rootView, rootWidth, rootHeight, activity, callback);
  }

  public final void captureSurfaceView(
      Activity activity,
      View rootView,
      SurfaceView sv,
      int rootWidth,
      int rootHeight,
      CaptureCallback callback) {
    final int width = sv.getWidth();
    final int height = sv.getHeight();
    Bitmap bitmap;
    if (width > 0 && height > 0) {
      try {
        // createBitmap can throw OutOfMemoryError, so any Throwable becomes null and the window
        // capture is tried instead.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      } catch (Throwable e) {
        bitmap = null;
      }
    } else {
      bitmap = null;
    }
    if (bitmap == null) {
      AppLog.warn("SurfaceView bitmap allocation failed; falling back to app window");
      captureViewTree(rootView, rootWidth, rootHeight, activity, callback);
      return;
    }

    final Bitmap target = bitmap;
    try {
      // The copy is asynchronous and its result reaches onSurfaceViewCopied on mainHandler; a
      // request that throws synchronously recycles the bitmap and falls back at once.
      PixelCopy.request(sv, bitmap, result ->
        ScreenCapture.this.onSurfaceViewCopied(
          target, activity, rootView, rootWidth, rootHeight, callback, sv, width, height, result
        ), mainHandler);
    } catch (RuntimeException e) {
      bitmap.recycle();
      AppLog.warn("SurfaceView PixelCopy request failed: " + e.getMessage());
      captureViewTree(rootView, rootWidth, rootHeight, activity, callback);
    }
  }

  /**
   * Final path: it ends with exactly one onCaptured or onError call and never falls back further.
   * From API 26 it copies the whole window with PixelCopy; earlier versions draw the decor view
   * into the bitmap.
   */
  public final void captureViewTree(
      View rootView, int rootWidth, int rootHeight,
      Activity activity, CaptureCallback callback) {
    Bitmap bitmap;
    if (rootWidth > 0 && rootHeight > 0) {
      try {
        bitmap = Bitmap.createBitmap(rootWidth, rootHeight, Bitmap.Config.ARGB_8888);
      } catch (Throwable e) {
        bitmap = null;
      }
    } else {
      bitmap = null;
    }

    if (bitmap == null) {
      callback.onError("Unable to allocate screen bitmap");
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // bitmap is assigned in several branches and is not effectively final, so the lambda
        // captures this alias.
        Bitmap captured = bitmap;
        PixelCopy.request(activity.getWindow(), bitmap, pixelCopyResult -> {
          if (pixelCopyResult == PixelCopy.SUCCESS) {
            AppLog.info("app window captured by PixelCopy width=" + rootWidth + " height=" + rootHeight);
            // On success the bitmap passes to the callback; on failure it is recycled here.
            callback.onCaptured(captured);
          } else {
            captured.recycle();
            callback.onError("PixelCopy failed with code " + pixelCopyResult);
          }
        }, mainHandler);
      } catch (RuntimeException e) {
        bitmap.recycle();
        callback.onError("PixelCopy request failed: " + e.getMessage());
      }
    } else {
      try {
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        AppLog.info("app window captured by View.draw width=" + rootWidth + " height=" + rootHeight);
        callback.onCaptured(bitmap);
      } catch (Throwable e) {
        bitmap.recycle();
        callback.onError("View capture failed: " + e.getMessage());
      }
    }
  }

  private void onSurfaceViewCopied(
      Bitmap copied,
      Activity activity,
      View rootView,
      int rootWidth,
      int rootHeight,
      CaptureCallback callback,
      SurfaceView sv,
      int width,
      int height,
      int pixelCopyResult) {
    if (pixelCopyResult != PixelCopy.SUCCESS) {
      copied.recycle();
      AppLog.warn("SurfaceView PixelCopy failed code=" + pixelCopyResult + "; falling back to app window");
      captureViewTree(rootView, rootWidth, rootHeight, activity, callback);
      return;
    }

    // Offset of the surface inside the window; with the window at screen (0,0) and the surface at
    // (0,120), x is 0 and y is 120.
    int[] rootLocation = new int[2];
    int[] surfaceLocation = new int[2];
    rootView.getLocationOnScreen(rootLocation);
    sv.getLocationOnScreen(surfaceLocation);
    int x = surfaceLocation[0] - rootLocation[0];
    int y = surfaceLocation[1] - rootLocation[1];
    // A surface that exactly covers the window is returned without allocating a second bitmap.
    if (x == 0 && y == 0 && width == rootWidth && height == rootHeight) {
      AppLog.info("game SurfaceView captured by PixelCopy width=" + width + " height=" + height + " direct=true");
      callback.onCaptured(copied);
      return;
    }

    Bitmap composed;
    if (rootWidth > 0 && rootHeight > 0) {
      try {
        composed = Bitmap.createBitmap(rootWidth, rootHeight, Bitmap.Config.ARGB_8888);
      } catch (Throwable e) {
        composed = null;
      }
    } else {
      composed = null;
    }
    if (composed == null) {
      copied.recycle();
      captureViewTree(rootView, rootWidth, rootHeight, activity, callback);
      return;
    }

    Canvas canvas = new Canvas(composed);
    // Only the surface pixels are placed; the rest of the window stays black and its other views
    // are not drawn.
    canvas.drawColor(Color.BLACK);
    canvas.drawBitmap(copied, x, y, null);
    copied.recycle();
    AppLog.info("game SurfaceView captured by PixelCopy width=" + width + " height=" + height + " at=" + x + "," + y);
    callback.onCaptured(composed);
  }

  /**
   * Depth-first search that returns null when nothing qualifies; a SurfaceView counts only if
   * shown, non-empty and backed by a valid surface. The comparison is strictly greater, so among
   * equal areas the first one found wins.
   */
  public static SurfaceView findLargestSurfaceView(View view) {
    SurfaceView best = null;
    long bestArea = 0L;
    if (view instanceof SurfaceView) {
      SurfaceView sv = (SurfaceView) view;
      if (sv.isShown()
          && sv.getWidth() > 0
          && sv.getHeight() > 0
          && sv.getHolder().getSurface() != null
          && sv.getHolder().getSurface().isValid()) {
        best = sv;
        bestArea = (long) sv.getWidth() * sv.getHeight();
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        SurfaceView candidate = findLargestSurfaceView(group.getChildAt(i));
        if (candidate == null) {
          continue;
        }
        long area = (long) candidate.getWidth() * candidate.getHeight();
        if (area > bestArea) {
          best = candidate;
          bestArea = area;
        }
      }
    }
    return best;
  }
}
