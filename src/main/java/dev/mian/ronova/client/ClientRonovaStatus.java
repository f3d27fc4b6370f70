/*
 * Holds the set of player UUIDs the server last reported, replaced whole by each status payload
 * and emptied on disconnect; the helpers test an entity, a UUID or a level entity id against it.
 */
package dev.mian.ronova.client;

import dev.mian.ronova.net.RonovaStatusPayload;
import dev.mian.ronova.platform.Services;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class ClientRonovaStatus {

    /**
     * Swapped for a new unmodifiable set instead of being edited, so volatile readers always see
     * one complete set.
     */
    private static volatile Set<UUID> ronovas = Set.of();

    private ClientRonovaStatus() {}

    public static void register() {
        Services.Client.HOOKS.onClientDisconnect(client -> ronovas = Set.of());
    }

    public static void handle(RonovaStatusPayload payload) {
        ronovas = Set.copyOf(payload.ronovas());
    }

    public static boolean is(@Nullable Entity e) {
        return e instanceof Player p && ronovas.contains(p.getUUID());
    }

    public static boolean isUuid(@Nullable UUID id) {
        return id != null && ronovas.contains(id);
    }

    public static boolean isId(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // An empty set returns false before the level lookup; entities that are not players never
        // match.
        return !ronovas.isEmpty() && mc.level != null && is(mc.level.getEntity(entityId));
    }
}
