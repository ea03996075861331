package mitanor.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LRU capped at 256 keys; pending text of a dropped entry is queued on
 * owner.evictedTexts for later reporting.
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
        String text = KeyFlushCache.consumePending(dying);
        if (text != null) owner.evictedTexts.add(text);
        return true;
    }
}
