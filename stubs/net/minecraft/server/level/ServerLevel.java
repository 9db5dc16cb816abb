// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Biome biome = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public List<ServerPlayer> players() { return players; }
    /**
     * One fixed biome for every position; the position is ignored.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(biome); }
    private LevelChunk chunkAt(BlockPos pos) { return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunkAt(BlockPos pos) { return chunkAt(pos) != null; }
    public BlockEntity getBlockEntity(BlockPos pos) { return hasChunkAt(pos) ? chunkAt(pos).getBlockEntities().get(pos) : null; }

    public BlockState getBlockState(BlockPos pos) {
        // Unloaded chunks and heights outside the world give plain air here; the game loads the
        // chunk, and gives void air outside the build height.
        boolean inside = hasChunkAt(pos) && pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight();
        return inside ? chunkAt(pos).getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /** The chunk, made empty on first use; the load event follows. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunkSource.getChunkNow(x, z);
        if (chunk != null) return chunk;
        chunkSource.loaded.put(ChunkPos.asLong(x, z), chunk = new LevelChunk(this, new ChunkPos(x, z)));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
        return chunk;
    }

    @SuppressWarnings("unchecked")
    private void addBlockEntity(LevelChunk chunk, BlockEntity be) {
        be.setLevel(this);
        chunk.getBlockEntities().put(be.getBlockPos(), be);
        var ticker = ((EntityBlock) be.getBlockState().getBlock()).getTicker(this, be.getBlockState(), (BlockEntityType<BlockEntity>) be.getType());
        if (ticker != null) tickers.put(be, ticker);
        be.onLoad();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * flags are ignored: every change posts the neighbor event and resends block entities to
     * tracking players.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk.setBlockState(pos, state) == state) return false;
        BlockEntity old = chunk.getBlockEntities().remove(pos);
        if (old != null) old.setRemoved();
        BlockEntity be = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
        if (be != null) addBlockEntity(chunk, be);
        if (old != null || be != null) chunkSource.chunkMap.getPlayers(chunk.getPos(), false).forEach(player -> sendBlockEntity(player, pos));
        updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    void sendBlockEntity(ServerPlayer player, BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        BlockState state = getBlockState(pos);
        CompoundTag tag = be == null ? null : be.getUpdateTag(registryAccess());
        if (player.connection != null) player.connection.send(() -> player.connection.getClient().level.receiveBlockEntity(pos, state, tag));
    }

    /**
     * Only the NeoForge event is posted and block is ignored; the game also tells the six
     * neighbours of the change.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) { NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos))); }

    /**
     * oldState, newState and flags are ignored, and only the block entity's update packet goes
     * out, at once, instead of the block change queued for the chunk's watchers.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        if (be == null || !(be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet)) return;
        for (ServerPlayer player : chunkSource.chunkMap.getPlayers(new ChunkPos(pos), false)) {
            ClientboundBlockEntityDataPacket sent = packet.copy();
            if (player.connection != null) player.connection.send(() -> player.connection.getClient().level.receivePacket(player.connection, sent));
        }
    }

    /**
     * No EntityJoinLevelEvent is posted, so nothing can cancel the join as it can in NeoForge.
     */
    public boolean addFreshEntity(Entity entity) { entity.setLevel(this); return entities.add(entity); }
    public void addNewPlayer(ServerPlayer player) { players.add(player); addFreshEntity(player); }
    public void removePlayerImmediately(ServerPlayer player) { players.remove(player); entities.remove(player); }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB bounds, AbortableIterationConsumer<U> consumer) {
                for (Entity entity : List.copyOf(entities)) {
                    U match = test.tryCast(entity);
                    if (match != null && entity.getBoundingBox().intersects(bounds) && consumer.accept(match) == AbortableIterationConsumer.Continuation.ABORT) return;
                }
            }
        };
    }

    /**
     * Ticks only block entities and chunk tracking; entities, players included, do not tick.
     */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        players.forEach(chunkSource.chunkMap::move);
        tickers.keySet().removeIf(BlockEntity::isRemoved);
        for (var entry : List.copyOf(tickers.entrySet())) if (!entry.getKey().isRemoved()) entry.getValue().tick(this, entry.getKey().getBlockPos(), entry.getKey().getBlockState(), entry.getKey());
    }
}
