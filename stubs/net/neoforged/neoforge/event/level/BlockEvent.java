// Stand-in for NeoForge's BlockEvent and the block changes the mod follows.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    /**
     * The state is dropped here, while NeoForge's event keeps it for getState.
     */
    protected BlockEvent(Level level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    public static class BreakEvent extends BlockEvent {
        /**
         * Takes no player, unlike NeoForge's break event.
         */
        public BreakEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        public EntityPlaceEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class NeighborNotifyEvent extends BlockEvent {
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class FluidPlaceBlockEvent extends BlockEvent {
        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class FarmlandTrampleEvent extends BlockEvent {
        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class PortalSpawnEvent extends BlockEvent {
        public PortalSpawnEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class BlockToolModificationEvent extends BlockEvent {
        public BlockToolModificationEvent(Level level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }
}
