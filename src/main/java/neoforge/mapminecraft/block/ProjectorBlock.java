/*
 * Turns the projector into a block entity block. Server-side ticks drive the block entity's
 * serverTick, the redstone strength comes from the block entity, and using the block by hand on
 * the client opens the settings screen.
 */
package neoforge.mapminecraft.block;

import com.mojang.serialization.MapCodec;

import neoforge.mapminecraft.Mapminecraft;
import neoforge.mapminecraft.client.LiveMapClient;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The projector: its block entity scans and serves the map; it outputs the entity count and opens the settings on use. */
public class ProjectorBlock extends BaseEntityBlock {
    /**
     * BaseEntityBlock requires a codec; simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<ProjectorBlock> CODEC = simpleCodec(ProjectorBlock::new);

    public ProjectorBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LiveMapBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client, so scanning runs only on the server. createTickerHelper
        // yields null for any other block entity type.
        return level.isClientSide ? null : createTickerHelper(type, Mapminecraft.LIVE_MAP_BE.get(), (l, pos, s, be) -> be.serverTick());
    }

    /**
     * Being a signal source makes neighbours ask getSignal.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The same strength goes out in every direction; it is 0 while no projector block entity
        // is present.
        return level.getBlockEntity(pos) instanceof LiveMapBlockEntity be ? be.getSignal() : 0;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the client opens the screen; the server side just reports success. A held linker
        // handles a click on a projector before this method is reached.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof LiveMapBlockEntity be) LiveMapClient.openSettings(be);
        // sidedSuccess reports success on the client and consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
