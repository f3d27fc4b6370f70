// Stand-in for Minecraft's ServerChunkCache: a server level's chunks and its chunk map (who sees which chunk).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        chunkMap = new ChunkMap(level);
    }

    /** Chunk tracking follows the player's position on demand, so there is nothing to update. */
    public void move(ServerPlayer player) {}
}
