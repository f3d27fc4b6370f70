package dev.mian.ronova.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Picks the players a packet is sent to.
 */
public final class Viewers {

    private Viewers() {}

    /**
     * The players watching the chunk {@code entity} is in; empty when the
     * level has no server chunk cache.
     */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (entity.level().getChunkSource() instanceof ServerChunkCache chunks) {
            // Viewers are chosen by the entity's chunk position. The result changes when the
            // entity crosses a chunk border.
            return chunks.chunkMap.getPlayers(entity.chunkPosition(), false);
        }
        // A client level's chunk source is not a ServerChunkCache, so calls there return this
        // empty list.
        return List.of();
    }

    /**
     * Players within {@code r} of a world point — for FX whose anchor is a
     * position, not an entity.
     */
    public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double r) {
        List<ServerPlayer> out = new ArrayList<>();
        // Comparing squared distances avoids a square root. For example, r=16 compares against
        // 256, and a player exactly at r is included.
        double r2 = r * r;
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceToSqr(pos) <= r2) {
                out.add(p);
            }
        }
        return out;
    }
}
