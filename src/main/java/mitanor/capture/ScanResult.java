/*
 * Holds what one scanStream call read and passed to its sink.
 */
package mitanor.capture;

public final class ScanResult {
    public final long bytesRead;
    public final int runCount;

    public ScanResult(long b, int r) {
        bytesRead = b;
        runCount = r;
    }
}
