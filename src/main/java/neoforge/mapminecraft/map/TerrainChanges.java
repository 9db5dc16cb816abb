/*
 * Tracks which chunks each projector covers so that block, explosion and chunk load or unload
 * events mark only the affected projectors dirty. register computes a projector's footprint and
 * adds one weak reference to it under each chunk in a per-level index. unregister takes that
 * reference back out, and changedChunk walks the references for one chunk and calls markChunkDirty
 * on each. PROJECTORS keeps each registration, so register can tell whether anything moved and
 * unregister knows which chunks to clean.
 */
package neoforge.mapminecraft.map;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import neoforge.mapminecraft.block.LiveMapBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "mapminecraft")
public final class TerrainChanges {
    /**
     * The same WeakReference object is stored in every chunk set, and WeakReference compares by
     * identity, so unregister removes exactly this projector's entries.
     */
    private record Registration(WeakReference<ServerLevel> level, BlockPos center, int radius,
                                List<Long> chunks, WeakReference<LiveMapBlockEntity> block) {}
    private static final Map<LiveMapBlockEntity, Registration> PROJECTORS = new WeakHashMap<>();
    /**
     * Maps level to chunk key to the projectors whose footprint includes that chunk; empty sets
     * and maps are pruned.
     */
    private static final Map<ServerLevel, Map<Long, Set<WeakReference<LiveMapBlockEntity>>>> INDEX =
            new WeakHashMap<>();

    public static void register(LiveMapBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        Registration previous = PROJECTORS.get(be);
        // The radius is capped by the server's maxRadius, so a larger setting registers a smaller
        // footprint.
        int radius = Math.min(be.getSettings().radius(), ServerLimits.get().maxRadius());
        BlockPos center = be.getScanCenter();
        // When level, radius and center are unchanged, the existing index entries stay; otherwise
        // the old footprint is removed before the new one is added.
        if (previous != null && previous.level.get() == level && previous.radius == radius
                && previous.center.equals(center)) return;
        unregister(be);
        List<Long> chunks = ProjectorScan.footprint(center, radius);
        WeakReference<LiveMapBlockEntity> reference = new WeakReference<>(be);
        Map<Long, Set<WeakReference<LiveMapBlockEntity>>> byChunk = INDEX.computeIfAbsent(level, ignored -> new HashMap<>());
        for (long chunk : chunks)
            byChunk.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(reference);
        PROJECTORS.put(be, new Registration(new WeakReference<>(level), center, radius, chunks, reference));
    }

    public static void unregister(LiveMapBlockEntity be) {
        Registration previous = PROJECTORS.remove(be);
        if (previous == null) return;
        // A level that has been collected gives null here, which matches no INDEX key, so cleanup
        // stops at the next check.
        var level = previous.level.get();
        var byChunk = INDEX.get(level);
        if (byChunk == null) return;
        for (long chunk : previous.chunks) {
            var blocks = byChunk.get(chunk);
            if (blocks == null) continue;
            blocks.remove(previous.block);
            if (blocks.isEmpty()) byChunk.remove(chunk);
        }
        if (byChunk.isEmpty()) INDEX.remove(level);
    }

    public static void changed(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives, e.g. x = -1 gives chunk -1 and x = 17 gives chunk 1.
        changedChunk(level, ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }
    public static void changedChunk(ServerLevel level, long chunk) {
        var byChunk = INDEX.get(level);
        if (byChunk == null) return;
        var blocks = byChunk.get(chunk);
        if (blocks == null) return;
        Iterator<WeakReference<LiveMapBlockEntity>> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            var be = iterator.next().get();
            // Dead or removed projectors are pruned here as they are met, not only in unregister.
            if (be == null || be.isRemoved()) { iterator.remove(); continue; }
            // The level check skips a projector whose current level differs from the one this
            // index entry belongs to.
            if (be.getLevel() == level) be.markChunkDirty(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        }
        if (blocks.isEmpty()) byChunk.remove(chunk);
    }

    private static void block(BlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) changed(level, event.getPos());
    }
    @SubscribeEvent public static void broken(BlockEvent.BreakEvent event) { block(event); }
    @SubscribeEvent public static void placed(BlockEvent.EntityPlaceEvent event) { block(event); }
    @SubscribeEvent public static void neighbors(BlockEvent.NeighborNotifyEvent event) { block(event); }
    @SubscribeEvent public static void fluid(BlockEvent.FluidPlaceBlockEvent event) { block(event); }
    @SubscribeEvent public static void trampled(BlockEvent.FarmlandTrampleEvent event) { block(event); }
    @SubscribeEvent public static void portal(BlockEvent.PortalSpawnEvent event) { block(event); }
    @SubscribeEvent public static void tool(BlockEvent.BlockToolModificationEvent event) { block(event); }
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var chunks = new HashSet<Long>();
        // Collecting the keys into a set first notifies each chunk once, even when an explosion
        // destroys many blocks in it.
        for (BlockPos pos : event.getAffectedBlocks()) chunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        for (long chunk : chunks) changedChunk(level, chunk);
    }
    private static void chunk(ChunkEvent event) {
        // The chunk's world position lies inside that chunk, so changed maps it back to the same
        // chunk key.
        if (event.getLevel() instanceof ServerLevel level)
            changed(level, event.getChunk().getPos().getWorldPosition());
    }
    @SubscribeEvent public static void loaded(ChunkEvent.Load event) { chunk(event); }
    @SubscribeEvent public static void unloaded(ChunkEvent.Unload event) { chunk(event); }
    /**
     * Dropping both maps on stop keeps a later server in the same process from seeing stale
     * registrations.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { PROJECTORS.clear(); INDEX.clear(); }
}
