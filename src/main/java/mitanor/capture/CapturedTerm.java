package mitanor.capture;

/**
 * An immutable pair of a captured label and its count.
 */
public final class CapturedTerm {
    public final String label;
    public final int count;

    public CapturedTerm(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
