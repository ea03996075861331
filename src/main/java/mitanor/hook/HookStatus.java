/*
 * Integer codes for the outcome of a native hook install attempt, with a lookup from each code to
 * its constant's name for logging.
 */
package mitanor.hook;

public abstract class HookStatus {
    public static final int DISABLED = 1;
    public static final int NOT_APPLICABLE = 2;
    public static final int NO_ADAPTER = 3;
    public static final int ACTIVE = 4;
    public static final int FAILED = 5;

    /**
     * Only the five codes above map to a name; callers must pass one of them, since any other
     * value throws instead of returning.
     */
    public static String statusName(int status) {
        if (status == DISABLED) {
            return "DISABLED";
        }
        if (status == NOT_APPLICABLE) {
            return "NOT_APPLICABLE";
        }
        if (status == NO_ADAPTER) {
            return "NO_ADAPTER";
        }
        if (status == ACTIVE) {
            return "ACTIVE";
        }
        if (status != FAILED) {
            throw new NullPointerException();
        }
        return "FAILED";
    }
}
