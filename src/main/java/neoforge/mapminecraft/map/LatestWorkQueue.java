/*
 * Coalesces keyed background work. A new submit for a key drops that key's older pending task, and
 * the oldest key in insertion order is evicted once `limit` is reached. A single drain loop on the
 * executor runs tasks one at a time. Each action receives a BooleanSupplier that turns true once
 * its version is no longer current, so long work can stop early. Each work's `finished` callback
 * runs once, whether the work ran, was replaced, was evicted or was cleared.
 */
package neoforge.mapminecraft.map;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/** Runs keyed tasks one at a time on the executor, keeping only the newest pending task per key. */
public final class LatestWorkQueue<K> {
    private final Executor executor;
    private final int limit;
    private record Work(long version, Consumer<BooleanSupplier> action, Runnable finished) {}
    private final LinkedHashMap<K, Work> pending = new LinkedHashMap<>();
    /**
     * Latest version per key. It covers the task that is currently running as well as pending
     * ones, which is what cancellation checks against.
     */
    private final Map<K, Long> versions = new HashMap<>();
    private long sequence;
    /**
     * Guards against starting a second drain. Only drain() resets it, and it does so under the
     * lock once the queue is empty, so a later submit starts a fresh loop.
     */
    private boolean running;

    public LatestWorkQueue(Executor executor, int limit) { this.executor = executor; this.limit = limit; }

    public synchronized void submit(K key, Consumer<BooleanSupplier> action) { submit(key, action, () -> {}); }

    public synchronized void submit(K key, Consumer<BooleanSupplier> action, Runnable finished) {
        long version = ++sequence;
        Work replaced = pending.remove(key);
        if (replaced != null) replaced.finished.run();
        while (pending.size() >= limit) {
            K old = pending.keySet().iterator().next();
            pending.remove(old).finished.run(); versions.remove(old);
        }
        versions.put(key, version); pending.put(key, new Work(version, action, finished));
        if (!running) { running = true; executor.execute(this::drain); }
    }

    private void drain() {
        while (true) {
            K key; Work work;
            synchronized (this) {
                if (pending.isEmpty()) { running = false; return; }
                key = pending.keySet().iterator().next(); work = pending.remove(key);
            }
            // The supplier becomes true once a newer submit for the same key or clear() has
            // replaced this version.
            try { work.action.accept(() -> !current(key, work.version)); }
            catch (RuntimeException failure) { LoggerFactory.getLogger(LatestWorkQueue.class).warn("Background work failed for {}", key, failure); }
            finally { synchronized (this) { versions.remove(key, work.version); } work.finished.run(); }
        }
    }

    /**
     * A missing key compares unequal, so it counts as cancelled.
     */
    private synchronized boolean current(K key, long version) { return Long.valueOf(version).equals(versions.get(key)); }
    public synchronized void clear() { pending.values().forEach(work -> work.finished.run()); pending.clear(); versions.clear(); }
    public synchronized int pendingCount() { return pending.size(); }
}
