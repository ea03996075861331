/*
 * Holds mutable capture tallies: seen keys, asset count and bytes read.
 */
package mitanor.capture;

import java.util.HashSet;

public final class CaptureStats {
    public final HashSet<String> seenKeys = new HashSet<>();
    public int assetCount;
    public long bytesRead;
}
