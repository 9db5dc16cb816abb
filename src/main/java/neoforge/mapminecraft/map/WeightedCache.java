/*
 * Holds values in access order, keeps their summed weight within limit and their count below
 * countLimit, evicts the least recently used entries first, and passes every value it removes,
 * evicts or rejects to dispose.
 */
package neoforge.mapminecraft.map;

import java.util.LinkedHashMap;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/** Bounded total-byte LRU with disposal of evicted resources. */
public final class WeightedCache<K, V> {
    /**
     * Access order (true) makes get move an entry to the end, so the first key is the least
     * recently used.
     */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final long limit;
    private final int countLimit;
    private final ToLongFunction<V> weight;
    private final Consumer<V> dispose;
    /**
     * Sum of the weights of held values; weight must give the same result for a value every time,
     * or this total drifts.
     */
    private long bytes;

    public WeightedCache(long limit, int countLimit, ToLongFunction<V> weight, Consumer<V> dispose) {
        this.limit = limit; this.countLimit = countLimit; this.weight = weight; this.dispose = dispose;
    }
    public V get(K key) { return entries.get(key); }
    public boolean put(K key, V value) {
        // The same value put again is kept, not disposed.
        if (entries.get(key) == value) return true;
        // Removing first disposes a different old value under this key and takes its weight out of
        // bytes before the eviction loop measures.
        remove(key);
        long size = weight.applyAsLong(value);
        // A value heavier than the whole limit is disposed at once and not stored, and put returns
        // false.
        if (size > limit) { dispose.accept(value); return false; }
        // Using >= countLimit leaves room for the new entry, e.g. with countLimit 4 entries are
        // evicted until 3 remain.
        while (!entries.isEmpty() && (bytes + size > limit || entries.size() >= countLimit))
            remove(entries.keySet().iterator().next());
        entries.put(key, value); bytes += size;
        return true;
    }
    public void remove(K key) {
        var old = entries.remove(key);
        if (old != null) { bytes -= weight.applyAsLong(old); dispose.accept(old); }
    }
    public void clear() { entries.values().forEach(dispose); entries.clear(); bytes = 0; }
    public long bytes() { return bytes; }
    public int size() { return entries.size(); }
    public boolean evictOldest() {
        if (entries.isEmpty()) return false;
        remove(entries.keySet().iterator().next());
        return true;
    }
}
