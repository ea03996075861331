/*
 * Holds three final counts set once in the constructor and read as public fields, as the example
 * does after translateCurrentScreen reports success.
 */
package com.gt.translate.core;

/** Line counts of one screen translation. */
public final class ScreenTranslationSummary {
    public final int blocksRecognized;
    public final int blocksTranslated;
    public final int blocksMissing;

    public ScreenTranslationSummary(int blocksRecognized, int blocksTranslated, int blocksMissing) {
        this.blocksRecognized = blocksRecognized;
        this.blocksTranslated = blocksTranslated;
        this.blocksMissing = blocksMissing;
    }
}
