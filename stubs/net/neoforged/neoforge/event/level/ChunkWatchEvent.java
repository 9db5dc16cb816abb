// Stand-in for NeoForge's ChunkWatchEvent.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkWatchEvent extends Event {
    private final ServerPlayer player;

    protected ChunkWatchEvent(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    /** A chunk was sent to the player, who now tracks it. */
    public static class Sent extends ChunkWatchEvent {
        private final LevelChunk chunk;

        public Sent(ServerPlayer player, LevelChunk chunk) { super(player); this.chunk = chunk; }

        public LevelChunk getChunk() { return chunk; }
    }
}
