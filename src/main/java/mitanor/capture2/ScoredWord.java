package mitanor.capture2;

/** A recognized string with a confidence. */
public final class ScoredWord {
    public final String text;
    public final float score;
    /**
     * The score range is not checked here.
     */
    public ScoredWord(String text, float score) { this.text = text; this.score = score; }
}
