package mitanor.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LRU capped at 256 keys; pending text of a dropped entry is queued on
 * owner.pendingKeys for later reporting.
 */
public final class EntryLruMap extends LinkedHashMap<Long, CacheEntry> {
    public EntryLruMap(KeyFlushCache owner) {
        super(64, 0.75f, true);
        this.owner = owner;
    }

    public final KeyFlushCache owner;

    @Override
    public boolean removeEldestEntry(Map.Entry<Long, CacheEntry> eldest) {
        if (size() <= 256) return false;
        CacheEntry dying = eldest.getValue();
        String key = KeyFlushCache.consumePending(dying);
        if (key != null) owner.pendingKeys.add(key);
        return true;
    }
}
