/*
 * Streams each live map block's snapshot to the players tracking its chunk, one row per packet,
 * pumped once per server tick. sendTo and broadcast queue one transfer per dimension, position and
 * player, unless that player already received the block's current data object or a transfer is
 * already queued. pump takes transfers round-robin and pins a snapshot when a transfer starts. It
 * sends rows until the per-tick byte total, the per-player cap or a 4 ms budget runs out.
 * Completed transfers are remembered by weak reference, and chunk sends, dimension changes,
 * logouts and respawns forget a player's records so the data is sent again.
 */
package neoforge.mapminecraft.net;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import neoforge.mapminecraft.block.LiveMapBlockEntity;
import neoforge.mapminecraft.map.LiveMapData;
import neoforge.mapminecraft.map.RoundRobinQueue;
import neoforge.mapminecraft.map.ServerLimits;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends map snapshots to players row by row, round-robin, under per-tick byte limits. */
@EventBusSubscriber(modid = "mapminecraft")
public final class SnapshotSender {
    /**
     * One block, seen by one player.
     */
    private record Key(ResourceLocation dimension, BlockPos pos, UUID player) {}

    private static final class Transfer {
        final WeakReference<LiveMapBlockEntity> block;
        final WeakReference<ServerPlayer> player;
        /**
         * Null while queued and not yet started; once set, the transfer sends this fixed snapshot
         * even if the block's data changes.
         */
        LiveMapData snapshot;
        BlockPos center;
        int row;
        long revision;
        /**
         * Set when the block's data changed during the transfer, so another transfer is queued
         * once this one finishes.
         */
        boolean latest;

        Transfer(LiveMapBlockEntity be, ServerPlayer player) {
            this.block = new WeakReference<>(be);
            this.player = new WeakReference<>(player);
        }
    }

    private static final RoundRobinQueue<Key, Transfer> PENDING = new RoundRobinQueue<>();
    /**
     * Insertion-ordered, so eviction removes the oldest record first; weak values let delivered
     * data be collected, and a record matches only while that same object is still the block's
     * data.
     */
    private static final Map<Key, WeakReference<LiveMapData>> DELIVERED = new LinkedHashMap<>();
    /**
     * Shared counter giving each started transfer a new number, so the receiver can tell fragments
     * of different transfers apart.
     */
    private static long revision;
    /**
     * Total size of the snapshots pinned by started transfers, kept under the transfer byte limit
     * when new transfers start.
     */
    private static long pinnedBytes;
    private static int lastBytes;
    private static int lastRows;

    private SnapshotSender() {}

    /** Resets delivery state for this block and player, then queues a fresh snapshot. */
    public static void chunkSent(LiveMapBlockEntity be, ServerPlayer player) {
        if (!(be.getLevel() instanceof ServerLevel level))
            return;
        // drop earlier delivery and pending state for this position and player
        forget(key -> key.player().equals(player.getUUID())
                && key.dimension().equals(level.dimension().location())
                && key.pos().equals(be.getBlockPos()));
        sendTo(be, player);
    }

    /** A player who is sent a chunk gets each projector in it afresh. */
    @SubscribeEvent
    public static void chunkSent(ChunkWatchEvent.Sent event) {
        for (var be : event.getChunk().getBlockEntities().values())
            if (be instanceof LiveMapBlockEntity map)
                chunkSent(map, event.getPlayer());
    }

    /** Removes delivery records and pending transfers whose key matches {@code owner}. */
    private static void forget(Predicate<Key> owner) {
        // The queue size is read once so each original entry is polled exactly once; reinserted
        // entries are not revisited, and matching entries are unpinned and dropped.
        DELIVERED.keySet().removeIf(owner);
        int count = PENDING.size();
        for (int i = 0; i < count; i++) {
            var entry = PENDING.poll();
            if (owner.test(entry.getKey()))
                release(entry.getValue());
            else
                PENDING.put(entry.getKey(), entry.getValue(), Integer.MAX_VALUE);
        }
    }

    private static void forgetPlayer(Player player) {
        forget(key -> key.player().equals(player.getUUID()));
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forgetPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        forgetPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        forgetPlayer(event.getEntity());
    }

    /** Queues the current snapshot for every player tracking the block's chunk. */
    public static void broadcast(LiveMapBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level))
            return;
        for (ServerPlayer player : level.getChunkSource().chunkMap
                .getPlayers(new ChunkPos(be.getBlockPos()), false)) {
            sendTo(be, player);
        }
    }

    public static void sendTo(LiveMapBlockEntity be, ServerPlayer player) {
        if (be.isRemoved()
                || !(be.getLevel() instanceof ServerLevel level)
                || !eligible(be, player, level))
            return;
        Key key = new Key(level.dimension().location(), be.getBlockPos(), player.getUUID());
        var delivered = DELIVERED.get(key);
        // Compared by identity: the same data object already delivered means nothing to send.
        if (delivered != null && delivered.get() == be.getData())
            return;
        Transfer old = PENDING.get(key);
        if (old != null) {
            // An unstarted transfer has a null snapshot and is always marked here, but latest is
            // reset when it starts, so the mark only matters for transfers already in flight.
            if (old.snapshot != be.getData())
                old.latest = true;
            return;
        }
        PENDING.put(key, new Transfer(be, player), ServerLimits.get().maxTransfers());
    }

    private static boolean eligible(LiveMapBlockEntity be, ServerPlayer player, ServerLevel level) {
        return !player.hasDisconnected()
                && player.level() == level
                && level.getChunkSource().chunkMap.getPlayers(
                        new ChunkPos(be.getBlockPos()), false).contains(player);
    }

    public static void pump(MinecraftServer server) {
        ServerLimits.Policy limits = ServerLimits.get();
        HashMap<UUID, Integer> playerBytes = new HashMap<>();
        int sentBytes = 0;
        int rows = 0;
        int idle = 0;
        // Wall-clock budget of 4 ms per pump, in addition to the byte limits.
        long deadline = System.nanoTime() + 4_000_000L;
        while (PENDING.size() > 0
                && sentBytes < limits.networkBytesPerTick()
                && System.nanoTime() < deadline) {
            var entry = PENDING.poll();
            Key key = entry.getKey();
            Transfer transfer = entry.getValue();
            LiveMapBlockEntity be = transfer.block.get();
            ServerPlayer player = transfer.player.get();
            // Transfers whose block, player, server or chunk tracking is gone are dropped,
            // together with their delivery record.
            if (be == null
                    || be.isRemoved()
                    || player == null
                    || !(be.getLevel() instanceof ServerLevel level)
                    || level.getServer() != server
                    || !eligible(be, player, level)) {
                release(transfer);
                DELIVERED.remove(key);
                continue;
            }

            if (transfer.snapshot == null) {
                LiveMapData snapshot = be.getData();
                // A new transfer waits if the player already has 8 started transfers or if pinning
                // this snapshot would exceed the byte limit.
                long activeForPlayer = PENDING.values().stream()
                        .filter(t -> t.snapshot != null && t.player.get() == player)
                        .count();
                if (activeForPlayer >= 8L
                        || pinnedBytes + snapshot.bytes() > limits.transferBytes()) {
                    PENDING.put(key, transfer, limits.maxTransfers());
                    idle++;
                    // idle counts consecutive requeues without a send; once it reaches the queue
                    // size, every entry has been tried and blocked, so the loop stops instead of
                    // spinning until the deadline.
                    if (idle >= PENDING.size())
                        break;
                    continue;
                }
                transfer.snapshot = snapshot;
                transfer.center = be.getDataCenter();
                transfer.revision = ++revision;
                pinnedBytes += snapshot.bytes();
                transfer.latest = false;
            }

            LiveMapDataPayload payload = new LiveMapDataPayload(level.dimension().location(), be.getBlockPos(),
                    transfer.center, transfer.revision, transfer.snapshot.height(),
                    transfer.row, transfer.snapshot.row(transfer.row));

            // The row is encoded once only to measure its size, and the buffer is released even if
            // encoding throws.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            int bytes;
            try {
                LiveMapDataPayload.write(payload, buffer);
                // fixed allowance for packet overhead beyond the encoded payload
                bytes = buffer.readableBytes() + 128;
            } finally {
                buffer.release();
            }
            int already = playerBytes.getOrDefault(player.getUUID(), 0);
            if (sentBytes + bytes > limits.networkBytesPerTick()
                    || already + bytes > limits.networkBytesPerPlayer()) {
                PENDING.put(key, transfer, limits.maxTransfers());
                idle++;
                if (idle >= PENDING.size())
                    break;
                continue;
            }

            PacketDistributor.sendToPlayer(player, payload);
            sentBytes += bytes;
            rows++;
            idle = 0;
            playerBytes.put(player.getUUID(), already + bytes);
            transfer.row++;
            // Math.max makes a zero-height snapshot finish after its single row-0 packet: the row
            // becomes 1, which is at least 1.
            if (transfer.row >= Math.max(1, transfer.snapshot.height())) {
                // A follow-up transfer is queued only if a change was flagged and the block's data
                // still differs from what was just sent.
                boolean newer = transfer.latest && be.getData() != transfer.snapshot;
                DELIVERED.put(key, new WeakReference<>(transfer.snapshot));
                // Past 4096 records, the oldest inserted record is evicted.
                if (DELIVERED.size() > 4096)
                    DELIVERED.remove(DELIVERED.keySet().iterator().next());
                release(transfer);
                if (newer)
                    PENDING.put(key, new Transfer(be, player), limits.maxTransfers());
            } else {
                PENDING.put(key, transfer, limits.maxTransfers());
            }
        }
        lastBytes = sentBytes;
        lastRows = rows;
    }

    /**
     * Unpins the snapshot and subtracts its bytes; calling it again does nothing, because the
     * snapshot is already null.
     */
    private static void release(Transfer t) {
        if (t.snapshot != null) {
            pinnedBytes -= t.snapshot.bytes();
            t.snapshot = null;
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        pump(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        clear();
    }

    /**
     * The revision counter is not reset, so transfer numbers keep rising across clears.
     */
    public static void clear() {
        PENDING.clear();
        DELIVERED.clear();
        pinnedBytes = 0L;
        lastRows = 0;
        lastBytes = 0;
    }

    public static int pendingCount() {
        return PENDING.size();
    }

    public static long retainedBytes() {
        return pinnedBytes;
    }

    /** Bytes sent during the last pump. */
    public static int lastBytes() {
        return lastBytes;
    }

    public static int lastRows() {
        return lastRows;
    }
}
