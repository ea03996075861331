package mitanor.report;

/** One collected term waiting to be reported; count grows when it is seen again. */
public final class TermItem {
    public final String source;
    public final String targetLanguage;
    public final String screen;
    public final String captureMode;
    public final long firstSeen = System.currentTimeMillis();
    public int count = 1;

    public TermItem(String source, String targetLanguage, String screen, String captureMode) {
        this.source = source;
        this.targetLanguage = targetLanguage;
        this.screen = screen;
        this.captureMode = captureMode;
    }
}
