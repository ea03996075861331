/*
 * Reports each read text once it stops growing: when a later text for the key is neither an
 * extension nor a shortening of it, when more than 400 ms pass between accesses, or when the LRU
 * map drops the entry. recordRead marks text pending and schedules an expire check tagged with the
 * entry version, and any later change bumps the version. recordWrite tracks text without marking
 * it pending. All state changes run under the instance lock, and the listener is called after it.
 */
package mitanor.text;

import android.os.SystemClock;

import mitanor.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本去抖跟踪缓存。
 *
 * <p>按 key 追踪最后看到的完整文本，
 * 只有在文本不再扩展（过期或切换）时才上报，
 * 否则一律静默。</p>
 */
public final class KeyFlushCache {

    private static final long ENTRY_TTL_MS = 400L;

    public final EvictionListener listener;
    public final ClockSource clock;
    public final Scheduler scheduler;
    /**
     * The LRU map fills this when it drops a pending entry; only recordRead drains it, after
     * reporting its own replaced text.
     */
    public final ArrayList<String> evictedTexts = new ArrayList<>(2);
    public final EntryLruMap entries = new EntryLruMap(this);

    public KeyFlushCache(EvictionListener listener) {
        this(listener, () -> SystemClock.uptimeMillis(), ThreadUtils::postToMainDelayed);
    }

    public KeyFlushCache(EvictionListener listener, ClockSource clock, Scheduler scheduler) {
        this.listener = listener;
        this.clock = clock;
        this.scheduler = scheduler;
    }

    public boolean recordRead(long key, String source) {
        if (source == null || source.isEmpty()) return false;
        String evicted;
        List<String> stale;
        long v;
        synchronized (this) {
            long now = clock.now();
            CacheEntry entry = entries.get(key);
            // The same text again only refreshes the access time: no version bump, no new check,
            // nothing reported.
            if (entry != null && source.equals(entry.text)) {
                entry.lastAccess = now;
                return true;
            }
            evicted = null;
            stale = null;
            if (entry == null) {
                entry = new CacheEntry();
                entries.put(key, entry);
            } else {
                // Texts continue when one is a prefix of the other; e.g. stored "abc" followed by
                // "abcd" or "ab" continues, while "xy" replaces it and its pending text is
                // reported.
                String stored = entry.text;
                // 不是前缀扩展（或无法比较）时视为被替换
                boolean replaced = stored == null || stored.isEmpty() || source.isEmpty()
                        || stored.equals(source)
                        || (stored.length() < source.length()
                                ? !source.startsWith(stored) : !stored.startsWith(source));
                // E.g. lastAccess 1000 and now 1401 give a gap of 401 > 400, so the old text is
                // reported even if extended.
                boolean expired = now - entry.lastAccess > ENTRY_TTL_MS;
                if (replaced || expired) {
                    evicted = consumePending(entry);
                }
            }
            entry.text = source;
            entry.pending = true;
            entry.lastAccess = now;
            // The captured version ties the scheduled check to this exact text; any later read or
            // write makes that check return early.
            v = ++entry.version;
            if (!evictedTexts.isEmpty()) {
                stale = new ArrayList<>(evictedTexts);
                evictedTexts.clear();
            }
        }
        // Both reports run outside the lock, so listener work never holds the cache monitor.
        if (evicted != null) listener.onEvicted(evicted);
        if (stale != null) for (String k : stale) listener.onEvicted(k);
        // The check fires 500 ms later, 100 ms past the lifetime, and reports the text if no
        // change followed.
        scheduler.postDelayed(() -> expire(key, v), ENTRY_TTL_MS + 100L);
        return true;
    }

    private void expire(long key, long v) {
        String evicted;
        synchronized (this) {
            CacheEntry entry = entries.get(key);
            // A missing entry or a newer version means this check no longer applies.
            if (entry == null || entry.version != v) return;
            evicted = consumePending(entry);
        }
        if (evicted != null) listener.onEvicted(evicted);
    }

    /**
     * 记录已翻译写入：用 trackKey 追踪最后完整文本，
     * 以便 {@link #recordRead} 判断是否重复。本次文本不会标记为待上报。
     */
    public void recordWrite(long key, String text) {
        if (text == null || text.isEmpty()) return;
        String evicted = null;
        synchronized (this) {
            long now = clock.now();
            CacheEntry entry = entries.get(key);
            if (entry == null) {
                entry = new CacheEntry();
                entries.put(key, entry);
            } else {
                if (text.equals(entry.text)) {
                    entry.lastAccess = now;
                    return;
                }
                String stored = entry.text;
                boolean replaced = stored == null || stored.isEmpty() || text.isEmpty()
                        || stored.equals(text)
                        || (stored.length() < text.length()
                                ? !text.startsWith(stored) : !stored.startsWith(text));
                boolean expired = now - entry.lastAccess > ENTRY_TTL_MS;
                if (replaced || expired) {
                    evicted = consumePending(entry);
                }
            }
            entry.text = text;
            // Written text is not pending, so an extending write within 400 ms also discards the
            // earlier pending read text unreported.
            entry.pending = false;
            entry.lastAccess = now;
            // The bump stops any check scheduled by an earlier read.
            entry.version++;
        }
        if (evicted != null) listener.onEvicted(evicted);
    }

    public static String consumePending(CacheEntry entry) {
        // Clearing the flag makes each pending text reportable once; empty text yields null.
        if (!entry.pending || entry.text.isEmpty()) return null;
        entry.pending = false;
        return entry.text;
    }
}
