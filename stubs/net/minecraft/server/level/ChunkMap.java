// Stand-in for Minecraft's ChunkMap: answers which players of a level are near (can see) a chunk.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 8;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** Players of this level whose chunk is within view distance (or exactly on the edge unless onlyOnEdge is false). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        return level.players().stream().filter(p -> {
            ChunkPos c = p.chunkPosition();
            int d = Math.max(Math.abs(c.x() - pos.x()), Math.abs(c.z() - pos.z()));
            return onlyOnEdge ? d == viewDistance : d <= viewDistance;
        }).toList();
    }
}
