/*
 * Keeps keyed work in insertion order so that poll takes the oldest entry and a caller that puts
 * it back sends it to the end, giving each key a turn in rotation. Putting a key that is already
 * present replaces its value but keeps its place.
 */
package neoforge.mapminecraft.map;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RoundRobinQueue<K, V> {
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>();

    /**
     * Refuses only new keys once size reaches limit; replacing the value of a present key succeeds
     * even when the queue is over the limit.
     */
    public boolean put(K key, V value, int limit) {
        if (!entries.containsKey(key) && entries.size() >= limit) return false;
        entries.put(key, value);
        return true;
    }

    public Map.Entry<K, V> poll() {
        if (entries.isEmpty()) return null;
        Iterator<Map.Entry<K, V>> iterator = entries.entrySet().iterator();
        var e = iterator.next();
        // The entry is copied before the iterator removes it; Map.entry throws on a null key or
        // value, so neither may be stored.
        var copy = Map.entry(e.getKey(), e.getValue());
        iterator.remove();
        return copy;
    }

    public V get(K key) { return entries.get(key); }
    public V remove(K key) { return entries.remove(key); }
    public int size() { return entries.size(); }
    public void clear() { entries.clear(); }
    public Collection<V> values() { return entries.values(); }
}
