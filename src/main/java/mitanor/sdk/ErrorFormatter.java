package mitanor.sdk;

import mitanor.util.AppLog;

/**
 * Small error-logging helper.
 */
public abstract class ErrorFormatter {

    /** Appends the throwable's message to the builder and logs the result as an error. */
    public static void logError(Throwable throwable, StringBuilder out) {
        // Appends after any text already in the builder; a null message becomes "null".
        out.append(throwable.getMessage());
        AppLog.error(out.toString());
    }
}
