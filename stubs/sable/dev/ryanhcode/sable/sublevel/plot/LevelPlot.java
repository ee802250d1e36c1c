/*
 * Stand-in for the optional Sable mod's LevelPlot: the chunks of the level that hold one vessel's
 * blocks, a square from origin. The plot keeps these chunks itself, so the level's chunk source
 * never holds them.
 */
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class LevelPlot {
    private final ChunkPos origin;
    private final LevelChunk[][] chunks;

    public LevelPlot(Level level, ChunkPos origin, int size) {
        this.origin = origin;
        this.chunks = new LevelChunk[size][size];
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) chunks[x][z] = new LevelChunk(level, new ChunkPos(origin.x + x, origin.z + z));
    }

    /** A chunk position of the level to one counted from the plot's origin. */
    public ChunkPos toLocal(ChunkPos chunk) {
        return new ChunkPos(chunk.x - origin.x, chunk.z - origin.z);
    }

    /** The plot's chunk at a local position, or null outside the plot. */
    public LevelChunk getChunk(ChunkPos local) {
        return local.x < 0 || local.z < 0 || local.x >= chunks.length || local.z >= chunks.length ? null : chunks[local.x][local.z];
    }
}
