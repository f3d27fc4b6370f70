/*
 * Keeps client-side disguise mappings from a caster's UUID to a target player's UUID and resolves
 * them to skins and names. A payload either applies at once or starts dissolve effects and queues
 * the swap. The client tick applies the swap once the dissolve time has passed and plays the
 * reassembly effect. Both maps are cleared on disconnect.
 */
package dev.mian.ronova.client.look;

import dev.mian.ronova.RonovaNames;
import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.fx.CrowFx;
import dev.mian.ronova.client.fx.RiftJumpFx;
import dev.mian.ronova.client.fx.Sfx;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.DoppelPayload;
import dev.mian.ronova.platform.Services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Doppel {
    private Doppel() {}

    /**
     * Caster UUID to the UUID of the player whose skin and name are shown.
     */
    private static final Map<UUID, UUID> TARGET = new ConcurrentHashMap<>();
    /**
     * Dissolve length in seconds, used for the effects and the swap delay.
     */
    private static final float DISSOLVE = 0.45f;

    public static void register() {
        // Pending swaps are dropped on disconnect along with the mappings.
        Services.Client.HOOKS.onClientDisconnect(c -> {
            TARGET.clear();
            PENDING.clear();
        });
        Services.Client.HOOKS.onClientTick(Doppel::tick);
        // Lets shared naming code ask this class for display names on the client.
        RonovaNames.client = Doppel::name;
    }

    /**
     * Caster to {deadline in nanoTime, entity id, target UUID or null}.
     */
    private static final Map<UUID, Object[]> PENDING = new ConcurrentHashMap<>();

    public static void onPayload(DoppelPayload p) {
        var mc = Minecraft.getInstance();
        UUID to = p.target().orElse(null);

        Entity e = (p.entityId() != 0 && mc.level != null) ? mc.level.getEntity(p.entityId()) : null;
        // With no entity to animate, the mapping applies immediately and any queued swap is
        // cancelled.
        if (e == null) {
            put(p.caster(), to);
            PENDING.remove(p.caster());
            return;
        }

        Vec3 feet = e.position();
        Vec3 look = e.getLookAngle();
        RiftJumpFx.beginSmokeWarp(e.getId(), DISSOLVE, 1f);
        CrowFx.dissolve(feet, look, DISSOLVE);
        Sfx.at(RonovaSounds.RIFT_JUMP, feet.add(0, 1, 0), 0.8f);

        // The deadline is DISSOLVE after now: 0.45 s becomes 450,000,000 ns.
        PENDING.put(p.caster(), new Object[] {System.nanoTime() + (long) (DISSOLVE * 1e9), e.getId(), to});
    }

    /**
     * A null target ends the disguise.
     */
    private static void put(UUID caster, @Nullable UUID to) {
        if (to == null) TARGET.remove(caster);
        else TARGET.put(caster, to);
    }

    private static void tick(Minecraft mc) {
        if (PENDING.isEmpty()) return;
        long now = System.nanoTime();
        // ConcurrentHashMap allows removing entries while iterating over them.
        for (var en : PENDING.entrySet()) {
            Object[] v = en.getValue();
            if (now < (long) v[0]) continue;
            PENDING.remove(en.getKey());
            put(en.getKey(), (UUID) v[2]);
            Entity e = mc.level == null ? null : mc.level.getEntity((int) v[1]);
            // The entity is looked up again, because it may have left the level during the delay.
            if (e != null) CrowFx.assemble(e.position(), e.getLookAngle(), 0f);
        }
    }

    public static boolean disguised(@Nullable Entity p) {
        return p instanceof Player pl && info(pl.getUUID()) != null;
    }

    /**
     * An empty map skips the entity lookup.
     */
    public static boolean disguisedId(int entityId) {
        var mc = Minecraft.getInstance();
        return !TARGET.isEmpty() && mc.level != null && disguised(mc.level.getEntity(entityId));
    }

    /**
     * Null when there is no target, no connection, or the target is not in the player list.
     */
    private static @Nullable PlayerInfo info(UUID caster) {
        UUID t = TARGET.get(caster);
        var mc = Minecraft.getInstance();
        return (t == null || mc.getConnection() == null) ? null : mc.getConnection().getPlayerInfo(t);
    }

    public static @Nullable PlayerSkin skin(Player p) {
        return skin(p.getUUID());
    }

    public static @Nullable PlayerSkin skin(UUID caster) {
        PlayerInfo i = info(caster);
        return i == null ? null : i.getSkin();
    }

    private static @Nullable Component name(Player p) {
        // Returns null for players outside the status check; otherwise the disguise target's
        // profile name, or RONOVA when there is no disguise.
        if (!ClientRonovaStatus.is(p)) return null;
        PlayerInfo i = info(p.getUUID());
        return i != null ? Component.literal(i.getProfile().name()) : RonovaNames.RONOVA;
    }
}
