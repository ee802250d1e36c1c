/* Stand-in for Minecraft's ServerChunkCache: loaded chunks, and unloaded ones kept to load again. */
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Map<Long, LevelChunk> unloaded = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Never loads: null for a chunk that is not in memory. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** Loads the chunk (new and empty the first time) and posts ChunkEvent.Load. */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        chunk = unloaded.remove(key);
        boolean reloaded = chunk != null;
        if (chunk == null) chunk = new LevelChunk(level, new ChunkPos(x, z));
        loaded.put(key, chunk);
        if (reloaded) for (BlockEntity entity : chunk.getBlockEntities()) entity.onLoad();
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        return chunk;
    }

    public void unloadChunk(int x, int z) {
        LevelChunk chunk = loaded.remove(ChunkPos.asLong(x, z));
        if (chunk == null) return;
        for (BlockEntity entity : chunk.getBlockEntities()) entity.onChunkUnloaded();
        unloaded.put(ChunkPos.asLong(x, z), chunk);
    }
}
