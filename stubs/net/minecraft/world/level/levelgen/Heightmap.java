// Stand-in for Minecraft's Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /**
         * Counts any non-air block but oak leaves, unlike Minecraft.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> !state.isAir() && !state.is(Blocks.OAK_LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
