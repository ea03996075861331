package mitanor.util;

import android.util.Log;

/**
 * The SDK's log, under the tag the code already uses. {@link #log} is the verbose channel and
 * only writes when {@link #verbose} is on (GtConfig.verboseLog).
 */
public abstract class AppLog {
    public static final String TAG = "GameTranslation";
    public static volatile boolean verbose;

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        if (verbose) Log.d(TAG, message);
    }
}
