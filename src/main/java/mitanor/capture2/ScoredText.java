package mitanor.capture2;

/**
 * A recognized string together with its confidence.
 */
public final class ScoredText {
    public final String text;
    public final float score;

    /**
     * Texts from ScoredTextParser are trimmed and non-empty, with scores clamped to 0..1.
     */
    public ScoredText(String text, float score) {
        this.text = text;
        this.score = score;
    }
}
