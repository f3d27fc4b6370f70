// Stand-in for Minecraft's ClientChunkCache: chunk lookup on the client level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ClientLevel level;
    ClientChunkCache(ClientLevel level) { super(level); this.level = level; }
    @Override public LevelChunk getChunk(int x, int z, boolean create) { return create || level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
}
