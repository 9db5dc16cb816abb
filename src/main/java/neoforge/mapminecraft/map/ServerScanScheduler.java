/*
 * Runs projector scans from the server tick a few columns at a time, under one cap on snapshot
 * memory. request admits a scan into the rotating queue; pump polls scans in turn, reserves bytes
 * for a scan before its first step, steps it within the tick's column and time budgets, and on
 * completion swaps that reservation for the result's retained size. The sum of RETAINED values
 * plus reserved is what is checked against snapshotBytes. cancel, remove and clear release queue
 * entries and reservations.
 */
package neoforge.mapminecraft.map;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.net.SettingsService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Single-threaded projector scan scheduler with a hard retained-byte budget. */
@EventBusSubscriber(modid = "mapminecraft")
public final class ServerScanScheduler {
    private static final RoundRobinQueue<LiveMapBlockEntity, ProjectorScan> QUEUE = new RoundRobinQueue<>();
    /**
     * Weak keys let projectors that are dropped without remove stop counting; values are the byte
     * sizes of each projector's stored data.
     */
    private static final Map<LiveMapBlockEntity, Long> RETAINED = new WeakHashMap<>();
    /**
     * Projectors whose scan holds a grant, with the granted bytes; reserved tracks the sum of
     * these values.
     */
    private static final Map<LiveMapBlockEntity, Long> ACTIVE = new HashMap<>();
    private static long reserved;
    private static long lastNanos;
    private static int lastColumns;
    /**
     * Ring of the last 256 pump durations in nanoseconds; sampleCount keeps growing and & 255
     * picks the slot.
     */
    private static final long[] samples = new long[256];
    private static int sampleCount;
    private ServerScanScheduler() {}

    /**
     * Returns true when a scan is already queued for this projector, and then the new chunks and
     * surfaces are not used. Status 2 means the projector count is full, 3 means the byte budget
     * is exceeded, and 1 means queued.
     */
    public static boolean request(LiveMapBlockEntity be, List<Long> chunks,
                                  Map<Long, Integer> surfaces, boolean full) {
        if (QUEUE.get(be) != null) return true;
        if (!(be.getLevel() instanceof ServerLevel level) || be.isRemoved()) return false;
        ServerLimits.Policy limits = ServerLimits.get();
        if (!RETAINED.containsKey(be) && RETAINED.size() >= limits.maxProjectors()) {
            be.setScanStatus(2); return false;
        }
        ProjectorScan scan = new ProjectorScan(be, level, chunks, surfaces, full);
        // This check leaves out the reserved bytes of running scans; pump checks again with them
        // included before it grants.
        long used = RETAINED.values().stream().mapToLong(Long::longValue).sum();
        if (used + scan.reservedBytes() > limits.snapshotBytes()) {
            be.setScanStatus(3);
            return false;
        }
        if (!QUEUE.put(be, scan, limits.maxProjectors())) {
            be.setScanStatus(2); return false;
        }
        // putIfAbsent keeps an earlier size and otherwise seeds the entry with the current data
        // size, so a queued projector counts toward maxProjectors and the budget.
        RETAINED.putIfAbsent(be, be.getData().bytes());
        be.setScanStatus(1);
        return true;
    }

    /**
     * Releases a running scan's grant but keeps its RETAINED entry, because the projector still
     * holds its data.
     */
    public static void cancel(LiveMapBlockEntity be) {
        QUEUE.remove(be);
        var held = ACTIVE.remove(be);
        if (held != null) reserved -= held;
    }
    public static void remove(LiveMapBlockEntity be) { cancel(be); RETAINED.remove(be); }
    public static boolean pending(LiveMapBlockEntity be) { return QUEUE.get(be) != null; }

    public static void pump(MinecraftServer server) {
        ServerLimits.Policy limits = ServerLimits.get();
        long started = System.nanoTime(), deadline = started + limits.scanNanos();
        int columns = 0, stalled = 0;
        while (QUEUE.size() > 0 && columns < limits.columnsPerTick() && System.nanoTime() < deadline) {
            var entry = QUEUE.poll();
            var be = entry.getKey();
            var scan = entry.getValue();
            // Projectors that were removed, moved level or belong to another server are dropped
            // together with their grant and retained size; poll has already taken them off the
            // queue.
            if (be.isRemoved() || !(be.getLevel() instanceof ServerLevel level) || level.getServer() != server) {
                var held = ACTIVE.remove(be);
                if (held != null) reserved -= held;
                RETAINED.remove(be); continue;
            }
            // A scan that already holds a grant continues with it; only scans without one go
            // through the budget checks below.
            if (!ACTIVE.containsKey(be)) {
                long used = RETAINED.values().stream().mapToLong(Long::longValue).sum();
                // Only first captures that the budget can take now hold verification work back.
                if (!scan.initial() && QUEUE.values().stream().anyMatch(s -> s.initial() && used + reserved + s.reservedBytes() <= limits.snapshotBytes())) {
                    QUEUE.put(be, scan, limits.maxProjectors()); // verification work must not delay first captures
                    // stalled counts re-queues without progress; once it reaches the queue size,
                    // every entry has been tried, so the tick ends instead of rotating forever.
                    stalled++; if (stalled >= QUEUE.size()) break; continue;
                }
                // Example: budget 256 MiB, 200 retained, 40 reserved and a scan that needs 20
                // makes 260 > 256, so the scan waits with status 3.
                if (used + reserved + scan.reservedBytes() > limits.snapshotBytes()) {
                    be.setScanStatus(3);
                    QUEUE.put(be, scan, limits.maxProjectors());
                    stalled++; if (stalled >= QUEUE.size()) break; continue;
                }
                long held = scan.reservedBytes();
                reserved += held; ACTIVE.put(be, held); scan.grant(held); be.setScanStatus(1);
            }
            // Steps at most 64 columns or whatever remains of this tick's column budget, e.g. 4096
            // - 4070 leaves 26.
            int work = scan.step(Math.min(64, limits.columnsPerTick() - columns), deadline);
            columns += work;
            if (work > 0) stalled = 0;
            if (scan.done()) {
                // The grant is released before the result's size is stored, so the bytes move from
                // reserved into RETAINED.
                reserved -= ACTIVE.remove(be);
                var result = scan.result();
                RETAINED.put(be, result.bytes());
                be.completeScan(result, scan.center(), scan.scannedColumns());
            } else {
                long held = ACTIVE.get(be);
                // If the scan now needs more than it was granted, it drops the grant and must pass
                // the budget checks again on its next turn.
                if (scan.reservedBytes() > held) {
                    reserved -= held; ACTIVE.remove(be); scan.grant(0L);
                }
                QUEUE.put(be, scan, limits.maxProjectors());
            }
            // A step without progress also counts as a stall; more than maxProjectors of them in a
            // row ends the tick.
            if (work == 0 && ++stalled > limits.maxProjectors()) break;
        }
        lastColumns = columns;
        lastNanos = System.nanoTime() - started;
        samples[sampleCount++ & 255] = lastNanos;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) { pump(event.getServer()); }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        // Clearing before loading keeps a new server from inheriting queue, budget and settings
        // state from an earlier one in the same process.
        clear();
        ServerLimits.load(FMLPaths.CONFIGDIR.get().resolve("mapminecraft-server.properties"));
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { clear(); }

    public static void clear() {
        QUEUE.clear(); ACTIVE.clear(); RETAINED.clear(); lastNanos = 0; reserved = 0; sampleCount = 0; lastColumns = 0;
        SettingsService.clear();
    }
    /**
     * Includes reserved grants, so the result covers stored data plus scans in progress.
     */
    public static long retainedBytes() { return RETAINED.values().stream().mapToLong(Long::longValue).sum() + reserved; }
    public static int lastColumns() { return lastColumns; }
    public static long lastNanos() { return lastNanos; }
    /**
     * Sorts a copy of the recorded samples and indexes at length times percentile, clamped to the
     * last slot; e.g. 100 samples at 0.5 gives index 50. With no samples it returns 0.
     */
    public static long percentile(double percentile) {
        var copy = Arrays.copyOf(samples, Math.min(sampleCount, samples.length));
        Arrays.sort(copy);
        return copy.length == 0 ? 0 : copy[Math.min(copy.length - 1, (int) (copy.length * percentile))];
    }
}
