// Stand-in for Minecraft's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Set<Long> chunks = new HashSet<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /**
     * This stub looks up the map for any position, where Minecraft's Level.getBlockEntity gives
     * null outside the build height before it looks at a chunk.
     */
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public boolean hasChunkAt(BlockPos pos) { return chunks.contains(new ChunkPos(pos).toLong()); }

    /** Only blocks with a block entity are copied to the client here; others read as air. */
    public BlockState getBlockState(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null ? Blocks.AIR.defaultBlockState() : be.getBlockState();
    }

    public void receiveChunk(long chunk) { chunks.add(chunk); }

    public void dropChunk(long chunk) {
        chunks.remove(chunk);
        blockEntities.values().removeIf(be -> new ChunkPos(be.getBlockPos()).toLong() == chunk && setRemoved(be));
    }

    private static boolean setRemoved(BlockEntity be) { be.setRemoved(); return true; }

    public void receiveBlockEntity(BlockPos pos, BlockState state, CompoundTag tag) {
        BlockEntity be = blockEntities.get(pos);
        if (be != null && (tag == null || be.getBlockState() != state) && setRemoved(blockEntities.remove(pos))) be = null;
        if (tag == null || !(state.getBlock() instanceof EntityBlock block)) return;
        if (be == null) {
            be = block.newBlockEntity(pos, state);
            be.setLevel(this);
            blockEntities.put(pos, be);
            be.onLoad();
        }
        be.handleUpdateTag(tag, registryAccess());
    }

    public void receivePacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = blockEntities.get(packet.getPos());
        // Minecraft's client passes the packet only to a block entity of the packet's type at that
        // position; this stub ignores the type and hands it to whatever block entity is stored
        // there.
        if (be != null) be.onDataPacket(connection, packet, registryAccess());
    }
}
