package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Eye / Crow Circle — only usable while Eye / Feathers is active. A wave spreads out from where the caster
 * stood and slays every mortal it reaches, once each. On the ground only horizontal distance counts; in
 * the air the wave is a sphere around the caster's chest.
 */
public final class EyeGazeAbility implements Ability {
    @Override public Identifier id() { return ID; }

    public static final Identifier ID = Ronova.id("eye_gaze");
    /** S2C: origin = center, caster_id = the caster's entity, state.x = airborne flag, state.y = ground y. */
    public static final Identifier FX = Ronova.id("eye_gaze");

    /** Seconds after the cast at which the wave sets out and reaches its full radius. */
    public static final float WAVE_FROM = 0.04f, WAVE_TO = 0.30f;
    /** How far below you the ground-anchor ray looks. */
    public static final double GROUND_REACH = 3;

    private static final java.util.Map<java.util.UUID, Long> LAST = new java.util.HashMap<>();
    private record Cast(java.util.UUID caster, ServerLevel level, net.minecraft.world.phys.Vec3 center,
                        double groundY, boolean air, long t0, java.util.Set<java.util.UUID> done) {}
    private static final java.util.List<Cast> CASTS = new java.util.ArrayList<>();

    @Override
    public void cast(ServerPlayer caster, ServerLevel level) {
        if (!EyeFeathersAbility.isActive(caster)) return;
        long now = level.getGameTime();
        var last = LAST.get(caster.getUUID());
        // A cast during the cooldown is ignored silently and does not restart the cooldown.
        if (last != null && now - last < dev.mian.ronova.config.RonovaConfig.CD_CROW_CIRCLE.ticks()) return;
        LAST.put(caster.getUUID(), now);

        var c = caster.position();
        // The ray runs from 0.5 blocks above the feet to GROUND_REACH below them. If it hits no
        // block, the cast counts as airborne and the centre height becomes the ground height.
        var g = level.clip(new net.minecraft.world.level.ClipContext(c.add(0, 0.5, 0), c.add(0, -GROUND_REACH, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        boolean air = g.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK;
        double groundY = air ? c.y : g.getLocation().y;

        var done = new java.util.HashSet<java.util.UUID>();
        done.add(caster.getUUID()); // the caster is never hit
        CASTS.add(new Cast(caster.getUUID(), level, c, groundY, air, now, done));

        RonovaNetworking.sendFxNear(level, c, 160, caster, new AbilityFxPayload(FX, caster.getId(), c,
                new net.minecraft.world.phys.Vec3(air ? 1 : 0, groundY, 0)));
    }

    /** Moves each wave's front outwards and slays the mortals it has reached. */
    public static void tick(MinecraftServer server) {
        for (var it = CASTS.iterator(); it.hasNext(); ) {
            var c = it.next();
            // Game ticks become seconds at 20 per tick-second; 2 ticks give t = 0.10.
            float t = (c.level.getGameTime() - c.t0) / 20f;
            // A wave is kept 0.10 s past full radius and dropped once t exceeds 0.40 s.
            if (t > WAVE_TO + 0.10f) { it.remove(); continue; }
            if (t < WAVE_FROM) continue; // wave not out yet
            // The front grows linearly from WAVE_FROM to WAVE_TO. At t = 0.17 s it covers (0.17 -
            // 0.04) / 0.26 = half of CROW_RADIUS.
            double front = (double) dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get()
                    * Math.min(1.0f, (t - WAVE_FROM) / (WAVE_TO - WAVE_FROM));

            var casterPlayer = server.getPlayerList().getPlayer(c.caster);
            // Search box: the full sphere in the air; a band from below the ground to above the caster otherwise.
            double y0 = c.air ? c.center.y - dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() : Math.min(c.groundY, c.center.y) - 3;
            double y1 = c.center.y + (c.air ? dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() : 4);
            var box = new net.minecraft.world.phys.AABB(
                    c.center.x - dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() - 1, y0, c.center.z - dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() - 1,
                    c.center.x + dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() + 1, y1, c.center.z + dev.mian.ronova.config.RonovaConfig.CROW_RADIUS.get() + 1);
            // casterPlayer is null when the caster is offline. The done set still keeps the caster from
            // being hit.
            for (var e : c.level.getEntities(casterPlayer, box, AbilityUtil::isMortal)) {
                if (c.done.contains(e.getUUID())) continue;
                double dx = e.getX() - c.center.x, dz = e.getZ() - c.center.z;
                // In the air, distance runs from the caster's chest (0.9 above the centre) to the
                // middle of the target's height.
                double dy = c.air ? e.getY(0.5) - (c.center.y + 0.9) : 0; // height only counts when airborne
                if (Math.sqrt(dx * dx + dy * dy + dz * dz) <= front) {
                    // A mortal is marked before it is slain, so each one is hit at most once per
                    // wave.
                    c.done.add(e.getUUID());
                    RonovaDeath.slay((LivingEntity) e, c.level, ((dev.mian.ronova.mixin.DamageSourcesAccessor) c.level.damageSources())
                            .ronova$source(dev.mian.ronova.RonovaDamageTypes.SPEAR, casterPlayer), dev.mian.ronova.config.RonovaConfig.DMG_CROW_CIRCLE);
                }
            }
        }
    }

    public static void clear() { LAST.clear(); CASTS.clear(); }
}
