// Stand-in for Minecraft's ChunkMap.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ChunkMap {
    /**
     * Fixed at ten chunks here; the game takes the view distance from the server's settings.
     */
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        // onlyOnBoundary is ignored, so every tracking player is returned, where the game can keep
        // to those at the edge of their view.
        return level.players().stream().filter(player -> player.trackedChunks.contains(pos.toLong())).toList();
    }

    /** The player tracks the loaded chunks within the view distance: a new one goes to the client with its block entities. */
    public void move(ServerPlayer player) {
        ChunkPos at = new ChunkPos(player.blockPosition());
        Set<Long> seen = new HashSet<>();
        for (LevelChunk chunk : level.getChunkSource().loaded.values())
            if (Math.max(Math.abs(chunk.getPos().x - at.x), Math.abs(chunk.getPos().z - at.z)) <= VIEW_DISTANCE) seen.add(chunk.getPos().toLong());
        for (Long chunk : List.copyOf(player.trackedChunks))
            if (!seen.contains(chunk) && player.trackedChunks.remove(chunk) && player.connection != null)
                player.connection.send(() -> player.connection.getClient().level.dropChunk(chunk));
        for (Long chunk : seen) {
            if (!player.trackedChunks.add(chunk)) continue;
            LevelChunk sent = level.getChunkSource().loaded.get(chunk);
            if (player.connection != null) player.connection.send(() -> player.connection.getClient().level.receiveChunk(chunk));
            sent.getBlockEntities().keySet().forEach(pos -> level.sendBlockEntity(player, pos));
            NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, sent));
        }
    }
}
