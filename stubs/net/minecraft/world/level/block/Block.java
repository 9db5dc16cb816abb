// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;
    public static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        // Each block gets a single state; Minecraft builds one per property combination.
        defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.indexOf(state); }

    public final BlockState defaultBlockState() { return defaultState; }

    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }
}
