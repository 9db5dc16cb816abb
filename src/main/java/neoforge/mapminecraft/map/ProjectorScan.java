/*
 * Builds LiveMapData for a projector across repeated step() calls. The first phase records each
 * chunk's lowest surface height into the shared `surfaces` map. From those heights it derives a
 * base, then waits until grant() has allowed reservedBytes(). The second phase reads block columns
 * up to 256 tall starting at that base. Callers step until done() and only then call result().
 */
package neoforge.mapminecraft.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import neoforge.mapminecraft.block.LiveMapBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** Incremental scan: per-chunk surface heights first, then block columns. */
public final class ProjectorScan {
    private final LiveMapBlockEntity projector;
    private final ServerLevel level;
    private final BlockPos center;
    private final int size, originX, originZ, minY, maxY;
    private final Map<Long, Integer> surfaces;
    private List<Long> chunks;
    private final List<Long> allChunks;
    private final LiveMapData previous;
    private LiveMapData.Builder builder;
    private final int[] column = new int[256];
    private int chunkCursor, cellCursor, chunkMinimum, base, scannedColumns;
    private boolean heightsPhase = true, full, done;
    private LiveMapData result;
    private long granted;

    public ProjectorScan(LiveMapBlockEntity projector, ServerLevel level, List<Long> selected, Map<Long, Integer> surfaces, boolean requested) {
        // size is twice the radius capped by the server limit, and originX/originZ are the
        // footprint's lower corner.
        this.projector = projector; this.level = level; this.center = projector.getScanCenter(); this.size = Math.min(projector.getSettings().radius(), ServerLimits.get().maxRadius()) * 2;
        this.originX = center.getX() - size / 2; this.originZ = center.getZ() - size / 2; this.minY = level.getMinBuildHeight(); this.maxY = level.getMaxBuildHeight();
        this.surfaces = surfaces; previous = projector.getData(); allChunks = footprint(center, size / 2);
        // A full rescan happens when requested, when there is no previous data, or when the size
        // or center changed; otherwise only the selected chunks are visited.
        full = requested || previous.isEmpty() || previous.width() != size || !projector.getDataCenter().equals(center);
        chunks = full ? allChunks : List.copyOf(selected);
        // Drops heights of chunks outside the new footprint so they cannot lower the minimum.
        if (full) surfaces.keySet().retainAll(new HashSet<>(allChunks));
        chunkMinimum = maxY - 1;
    }

    /**
     * Covers center - radius to center + radius - 1. For center x 0 and radius 20, that is x -20
     * to 19, which is chunks -2 to 1.
     */
    public static List<Long> footprint(BlockPos center, int radius) {
        List<Long> chunks = new ArrayList<>();
        // The arithmetic shift floors, so negative coordinates map to the correct chunk.
        for (int z = center.getZ() - radius >> 4; z <= center.getZ() + radius - 1 >> 4; z++)
            for (int x = center.getX() - radius >> 4; x <= center.getX() + radius - 1 >> 4; x++) chunks.add(ChunkPos.asLong(x, z));
        return chunks;
    }

    /**
     * The quota counts only cells inside the footprint. The deadline is compared with
     * System.nanoTime().
     */
    public int step(int quota, long deadline) {
        int visited = 0;
        while (!done && visited < quota && System.nanoTime() < deadline) {
            if (chunkCursor >= chunks.size()) {
                if (heightsPhase) {
                    // Includes heights kept from earlier scans when this scan is not full; if
                    // there are none, it uses maxY - 1.
                    int lowest = surfaces.values().stream().min(Integer::compare).orElse(maxY - 1);
                    base = LiveMapBlockEntity.scanBase(projector.getBlockPos().getY(), lowest, minY, maxY);
                    // Forces a full rescan when the previous data's stored height plus floor at
                    // cell 0 differs from the new base.
                    full |= previous.isEmpty() || previous.heightAt(0) + previous.floor() != base;
                    // Returns without advancing, so the next call recomputes the base and checks
                    // the grant again. grant() sets an absolute amount.
                    if (granted < reservedBytes()) return visited;
                    // Reuses the previous data only when size, center and base all match;
                    // otherwise it starts an empty builder 256 tall with floor -8.
                    builder = !previous.isEmpty() && previous.width() == size && previous.height() == size && projector.getDataCenter().equals(center) && previous.heightAt(0) + previous.floor() == base ? new LiveMapData.Builder(previous) : new LiveMapData.Builder(size, size, 256, -8);
                    if (full) chunks = allChunks; heightsPhase = false; cellCursor = 0; chunkCursor = 0; continue;
                }
                result = builder.build(); done = true; continue;
            }
            long packed = chunks.get(chunkCursor); int chunkX = ChunkPos.getX(packed), chunkZ = ChunkPos.getZ(packed);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            // The low 4 bits of cellCursor give x and the high 4 bits give z; cell 37 is x offset
            // 5, z offset 2.
            int x = (chunkX << 4) + (cellCursor & 15), z = (chunkZ << 4) + (cellCursor >> 4);
            // Edge chunks extend past the footprint; their outside cells are skipped and not
            // counted.
            if (!(x < originX || x >= originX + size || z < originZ || z >= originZ + size)) {
                visited++;
                if (heightsPhase) {
                    // getChunkNow returns null for chunks that are not loaded. Such a chunk adds
                    // nothing and keeps its minimum at maxY - 1.
                    if (chunk != null) chunkMinimum = Math.min(chunkMinimum, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15));
                } else {
                    // The column is cleared first, so a chunk that is not loaded writes an all-air
                    // column.
                    scannedColumns++; Arrays.fill(column, 0); int grass = 0, foliage = 0, water = 0;
                    if (chunk != null) {
                        int biomeY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
                        Biome biome = level.getBiome(new BlockPos(x, biomeY, z)).value(); grass = biome.getGrassColor(x, z); foliage = biome.getFoliageColor(); water = biome.getWaterColor();
                        // Scans from base up to 256 blocks, clipped to the world height.
                        for (int y = Math.max(minY, base); y < Math.min(maxY, base + 256); ) {
                            // end is the next 16-block section boundary or the scan limit,
                            // whichever comes first. An all-air section jumps straight to it.
                            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y)); int end = Math.min(Math.min(maxY, base + 256), (y & ~15) + 16);
                            if (section.hasOnlyAir()) { y = end; continue; }
                            for (; y < end; y++) { BlockState state = section.getBlockState(x & 15, y & 15, z & 15); if (!state.isAir()) column[y - base] = Block.getId(state); }
                        }
                    }
                    builder.setColumn((z - originZ) * size + x - originX, base + 8, column, grass, foliage, water);
                }
            }
            // After all 256 cells of a chunk, the first phase stores that chunk's minimum and the
            // scan moves to the next chunk.
            if (++cellCursor == 256) { if (heightsPhase) surfaces.put(packed, chunkMinimum); chunkCursor++; cellCursor = 0; chunkMinimum = maxY - 1; }
        }
        return visited;
    }

    public boolean done() { return done; }
    public LiveMapData result() { if (!done) throw new IllegalStateException("Scan incomplete"); return result; }
    public BlockPos center() { return center; } public int scannedColumns() { return scannedColumns; }
    public boolean initial() { return previous.isEmpty(); } public void grant(long bytes) { granted = bytes; }
    /**
     * A full scan reserves the maximum for a 256-tall map. Otherwise the estimate grows with the
     * total columns and with the updated columns, which are capped at 256 per visited chunk.
     */
    public long reservedBytes() { if (full) return LiveMapData.maximumBytes(size, size, 256); long columns = (long) size * size, updated = Math.min(columns, chunks.size() * 256L); return 128L + columns * 20L + updated * 1072L; }
}
