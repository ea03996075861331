/*
 * Stacks two full-size children, the captured bitmap in an ImageView and a TextOverlayView for the
 * blocks, and consumes every touch so nothing beneath the overlay receives it.
 */
package mitanor.capture2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/** Overlay that shows the captured screen image with the translated text drawn over it. */
public final class CaptureOverlayLayout extends FrameLayout {

  public Bitmap bitmap;
  public final ImageView imageView;

  public CaptureOverlayLayout(Context context,
                              Bitmap bitmap,
                              ArrayList blocks,
                              int[] appWindowOrigin) {
    super(context);
    this.bitmap = bitmap;
    setClickable(true);

    imageView = new ImageView(context);
    imageView.setScaleType(ImageView.ScaleType.MATRIX);
    Matrix matrix = new Matrix();
    // The negative translation moves the window's screen origin to view (0,0); with an origin of
    // (0, 63) the image is shifted up 63 pixels.
    matrix.setTranslate(-appWindowOrigin[0], -appWindowOrigin[1]);
    imageView.setImageMatrix(matrix);
    imageView.setImageBitmap(bitmap);
    addView(imageView, new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));

    // Added second, so it draws above the image.
    addView(new TextOverlayView(context, blocks), new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
