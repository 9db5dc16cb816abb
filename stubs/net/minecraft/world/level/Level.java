// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Fixed here; Minecraft takes both build heights from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public long getGameTime() { return gameTime; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public abstract boolean hasChunkAt(BlockPos pos);
    /** The stand-in has no spawn protection and the default world border. */
    public boolean mayInteract(Player player, BlockPos pos) { return Math.abs(pos.getX()) < 29999984 && Math.abs(pos.getZ()) < 29999984; }
    /**
     * Does nothing; in Minecraft the server level sends the change to watching clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public int getSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }
}
