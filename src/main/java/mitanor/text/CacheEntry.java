/*
 * Mutable per-key state: text, access time, version, unreported flag.
 */
package mitanor.text;

public final class CacheEntry {
        public long version;
        public long lastAccess;
        public String text = "";

        public boolean pending;
    }
