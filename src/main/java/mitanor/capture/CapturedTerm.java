package mitanor.capture;

/**
 * An immutable pair of a candidate asset's path and its type.
 */
public final class CapturedTerm {
    public final String path;
    public final int type;

    public CapturedTerm(String path, int type) {
        this.path = path;
        this.type = type;
    }
}
