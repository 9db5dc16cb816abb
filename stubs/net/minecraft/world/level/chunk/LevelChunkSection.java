// Stand-in for Minecraft's LevelChunkSection.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public LevelChunkSection() { Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    public boolean hasOnlyAir() { return nonEmpty == 0; }
    public BlockState getBlockState(int x, int y, int z) { return states[y << 8 | z << 4 | x]; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states[y << 8 | z << 4 | x];
        states[y << 8 | z << 4 | x] = state;
        // Counts only non-air blocks; Minecraft also counts ticking blocks and fluids.
        nonEmpty += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }
}
