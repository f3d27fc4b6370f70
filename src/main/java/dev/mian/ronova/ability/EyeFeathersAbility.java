package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Eye / Feathers — a toggle. While it is on, the state is re-sent every {@link #HEARTBEAT_TICKS} ticks to
 * the caster and everyone tracking them; it switches off when the caster loses the status or dies.
 */
public final class EyeFeathersAbility implements Ability {
    @Override public Identifier id() { return ID; }

    public static final Identifier ID = Ronova.id("eye_feathers");
    /** S2C state: caster_id = the caster's entity; state.x = on/off, state.y = 1 for a heartbeat re-send. */
    public static final Identifier FX_STATE = Ronova.id("eye_feathers");

    /** How often an active state is re-sent. */
    private static final int HEARTBEAT_TICKS = 40;

    private static final java.util.Set<java.util.UUID> ACTIVE = new java.util.HashSet<>();

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        // remove reports whether the toggle was on, so one call reads and clears the state.
        boolean on = !ACTIVE.remove(caster.getUUID());
        if (on) ACTIVE.add(caster.getUUID());
        send(caster, on, false);
    }

    public static boolean isActive(ServerPlayer p) { return ACTIVE.contains(p.getUUID()); }

    private static void send(ServerPlayer p, boolean on, boolean sync) {
        var payload = new dev.mian.ronova.net.AbilityFxPayload(FX_STATE, p.getId(), p.position(),
                new net.minecraft.world.phys.Vec3(on ? 1 : 0, sync ? 1 : 0, 0));
        // Existing comment holds; the caster is also sent the heartbeat directly.
        if (sync) { // heartbeat: everyone re-applies the current state (covers joins and lost toggles)
            dev.mian.ronova.net.RonovaNetworking.sendFxTracking(p, payload);
            dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, payload); // the caster always hears it
        } else { // the toggle itself goes to those around the caster
            dev.mian.ronova.net.RonovaNetworking.sendFxAround(p, p, payload);
        }
    }

    /** Drop offline casters; switch off those who lost the status or died; re-confirm the rest to everyone
     *  tracking them. */
    public static void tick(MinecraftServer server) {
        for (var id : new java.util.ArrayList<>(ACTIVE)) {
            var p = server.getPlayerList().getPlayer(id);
            // An offline caster is dropped silently; no switch-off is sent.
            if (p == null) { ACTIVE.remove(id); continue; }
            if (dev.mian.ronova.RonovaStatus.is(p) && p.isAlive()) {
                // The heartbeat goes out on game times that are multiples of 40. All casters in
                // one level therefore re-send on the same tick.
                if (p.level().getGameTime() % HEARTBEAT_TICKS == 0) send(p, true, true);
            } else {
                ACTIVE.remove(id);
                // The switch-off goes out like a toggle, to those around the caster.
                send(p, false, false);
            }
        }
    }

    /** Drops the player from the active set without notifying clients. */
    public static void forget(java.util.UUID id) { ACTIVE.remove(id); }

    public static void clear() { ACTIVE.clear(); }
}
