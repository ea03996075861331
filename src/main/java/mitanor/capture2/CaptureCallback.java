package mitanor.capture2;

import android.graphics.Bitmap;

/** Receives the result of a {@link ScreenCapture}: the captured bitmap, which it then owns, or an error. */
public interface CaptureCallback {
    void onCaptured(Bitmap bitmap);

    void onError(String message);
}
