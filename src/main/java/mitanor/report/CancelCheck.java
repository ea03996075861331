package mitanor.report;

/** Asked while a bulk producer waits for room in the report queue. */
public interface CancelCheck {
    boolean isCancelled();
}
