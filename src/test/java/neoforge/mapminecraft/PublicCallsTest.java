/*
 * Exercises three helpers with no game running. CompositeVolume is tried over small built maps,
 * WeightedCache weighs strings by their length, and LatestWorkQueue uses a list as its executor,
 * run by hand.
 */
package neoforge.mapminecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import neoforge.mapminecraft.map.CompositeVolume;
import neoforge.mapminecraft.map.LatestWorkQueue;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.WeightedCache;

import org.junit.jupiter.api.Test;

/** CompositeVolume, WeightedCache and LatestWorkQueue, which the mod offers but does not call itself. */
class PublicCallsTest {
    /**
     * A 4 by 4 map whose every column holds id in its lowest voxel; the assertions find that voxel
     * at height - 8, so map(70, 1) puts 1 at y 62.
     */
    static LiveMapData map(int height, int id) {
        LiveMapData.Builder builder = new LiveMapData.Builder(4, 4, 4, -8);
        for (int i = 0; i < 16; i++) builder.setColumn(i, height, new int[] {id, 0, 0, 0}, 0, 0, 0);
        return builder.build();
    }

    @Test void compositeVolumeAnswersAsOneSpaceWhereTheFirstSourceWins() {
        CompositeVolume volume = new CompositeVolume(List.of(new CompositeVolume.Source(map(70, 1), 0, 0), new CompositeVolume.Source(map(80, 2), 2, 0)));
        // (1, 1) lies in both sources and goes to the first; (4, 0) lies in neither, so -1.
        assertEquals(List.of(0, 0, 1, -1), List.of(volume.owner(-2, -2), volume.owner(1, 1), volume.owner(3, 0), volume.owner(4, 0)));
        // (3, 62) is owned by the second source, which has nothing there, so the first map does
        // not show through.
        assertEquals(List.of(1, 0, 2, 0, 0), List.of(volume.voxel(0, 62, 0), volume.voxel(0, 63, 0), volume.voxel(3, 72, 0), volume.voxel(3, 62, 0), volume.voxel(9, 62, 0)));
    }

    @Test void weightedCacheEvictsTheLeastRecentlyUsedAndDisposesEachValueOnce() {
        List<String> disposed = new ArrayList<>();
        // The cache holds at most 10 bytes and 3 entries. a, b and c fill 9 bytes. After get(a), d
        // makes 4 entries and evicts b, and e brings the total to 13 and evicts c. Replacing a
        // disposes aaa, and putting d's own value back disposes nothing.
        WeightedCache<String, String> cache = new WeightedCache<>(10, 3, String::length, disposed::add);
        cache.put("a", "aaa"); cache.put("b", "bbb"); cache.put("c", "ccc");
        cache.get("a");
        cache.put("d", "d");
        cache.put("e", "eeeeee");
        cache.put("a", "AA");
        cache.put("d", cache.get("d"));
        // An 11-byte value can never fit: put refuses it and disposes it.
        assertFalse(cache.put("big", "x".repeat(11)));
        assertEquals(List.of(9L, 3), List.of(cache.bytes(), cache.size()));
        // e is now the oldest, so it goes; clear then disposes AA and d.
        assertTrue(cache.evictOldest());
        cache.clear();
        assertEquals(List.of("bbb", "ccc", "aaa", "x".repeat(11), "eeeeee", "AA", "d"), disposed);
        assertEquals(List.of(0L, 0), List.of(cache.bytes(), cache.size()));
    }

    @Test void latestWorkQueueRunsTheNewestWorkOfEachKeyOneAtATime() {
        List<Runnable> executor = new ArrayList<>();
        List<String> log = new ArrayList<>();
        LatestWorkQueue<String> queue = new LatestWorkQueue<>(executor::add, 2);
        queue.submit("a", cancelled -> log.add("a1"), () -> log.add("a1 done"));
        queue.submit("a", cancelled -> log.add("a2"), () -> log.add("a2 done"));
        queue.submit("b", cancelled -> log.add("b"), () -> log.add("b done"));
        queue.submit("c", cancelled -> log.add("c"), () -> log.add("c done"));
        executor.remove(0).run();
        // Neither a1 nor a2 ran, yet both got their done callbacks; b and c then ran in turn
        // within one executor task.
        assertEquals(List.of("a1 done", "a2 done", "b", "b done", "c", "c done"), log);
        assertTrue(executor.isEmpty());
    }

    @Test void runningWorkSeesItselfCancelledAndFailingWorkStillFinishes() {
        List<Runnable> executor = new ArrayList<>();
        List<Object> log = new ArrayList<>();
        LatestWorkQueue<String> queue = new LatestWorkQueue<>(executor::add, 4);
        queue.submit("a", cancelled -> {
            log.add(cancelled.getAsBoolean());
            queue.submit("a", newer -> log.add("newer ran"), () -> log.add("newer done"));
            log.add(cancelled.getAsBoolean());
        }, () -> log.add("a done"));
        queue.submit("b", cancelled -> { queue.clear(); log.add(cancelled.getAsBoolean()); throw new IllegalStateException("fails"); }, () -> log.add("b done"));
        executor.remove(0).run();
        // a sees itself cancelled once a newer a is submitted. b's clear drops that newer work
        // while still calling its done, and b's exception neither stops b done nor escapes the
        // executor task.
        assertEquals(List.of(false, true, "a done", "newer done", true, "b done"), log);
        assertEquals(List.of(0, 0), List.of(queue.pendingCount(), executor.size()));
    }
}
