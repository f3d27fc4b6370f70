// Stand-in for Minecraft's ChunkSource: hands out a level's chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** The chunk if it is loaded, never loading it. */
    public LevelChunk getChunkNow(int cx, int cz) { return level.hasChunk(cx, cz) ? level.getChunk(cx, cz) : null; }
    public LevelChunk getChunk(int cx, int cz, boolean load) { return load ? level.getChunk(cx, cz) : getChunkNow(cx, cz); }
}
