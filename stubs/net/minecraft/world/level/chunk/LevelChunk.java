// Stand-in for Minecraft's LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[24];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level; this.pos = pos;
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    /**
     * A fixed offset of 4 for a -64 floor; Minecraft asks the level for its minimum section.
     */
    public int getSectionIndex(int y) { return (y >> 4) + 4; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public BlockState getBlockState(BlockPos p) { return sections[getSectionIndex(p.getY())].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15); }
    public BlockState setBlockState(BlockPos p, BlockState state) { return sections[getSectionIndex(p.getY())].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state); }

    /** The y of the highest block that the type counts, or -65 for a column without one. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans sections from the top on each call, where Minecraft reads a stored heightmap.
        for (int index = sections.length - 1; index >= 0; index--)
            for (int y = 15; y >= 0 && !sections[index].hasOnlyAir(); y--)
                if (type.isOpaque().test(sections[index].getBlockState(x, y, z))) return (index - 4) * 16 + y;
        return -65;
    }
}
