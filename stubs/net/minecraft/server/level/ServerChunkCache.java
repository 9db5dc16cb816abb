// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    final Map<Long, LevelChunk> loaded = new HashMap<>();

    ServerChunkCache(ServerLevel level) { chunkMap = new ChunkMap(level); }

    public LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }
}
