package dev.mian.ronova.ability;

/**
 * Doom zones: spheres in a dimension inside which spawns of certain kinds are refused until the zone
 * expires. Each zone is also sent to clients so it can be drawn.
 */
public final class DoomZones {
    private DoomZones() {}

    /** True for the spawn reasons a zone refuses. */
    private static boolean blockedReason(net.minecraft.world.entity.EntitySpawnReason r) {
        return switch (r) {
            case NATURAL, CHUNK_GENERATION, SPAWNER, PATROL, REINFORCEMENT, TRIAL_SPAWNER, EVENT -> true;
            default -> false;
        };
    }

    private record Zone(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level,
                        net.minecraft.world.phys.Vec3 c, double r2, long until) {}

    private static final java.util.List<Zone> ZONES = new java.util.ArrayList<>();

    /** A Doom reach visualised on clients (radius in blocks; ticks remaining). */
    public static final net.minecraft.resources.Identifier FX = dev.mian.ronova.Ronova.id("doom_zone");

    public static void add(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 center,
                           double radius) {
        // The setting is read as minutes and turned into ticks at 20 per second, so 5 gives 5 × 60
        // × 20 = 6000 ticks. Zero or less disables new zones.
        int duration = dev.mian.ronova.config.RonovaConfig.DOOM_ZONE.get().intValue() * 60 * 20;
        if (duration <= 0) return;
        // The radius is stored squared so the in-zone test needs no square root. The expiry is an
        // absolute game time of this level.
        ZONES.add(new Zone(level.dimension(), center, radius * radius, level.getGameTime() + duration));
        for (var p : level.players()) send(p, center, radius, duration);
    }

    private static void send(net.minecraft.server.level.ServerPlayer p, net.minecraft.world.phys.Vec3 c,
                             double radius, long ticksLeft) {
        // The third vector carries the radius in x and the remaining ticks in y.
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p,
                new dev.mian.ronova.net.AbilityFxPayload(FX, -1, c, new net.minecraft.world.phys.Vec3(radius, ticksLeft, 0)));
    }

    /** Existing zones of the player's dimension are re-sent shortly after a join, a dimension change or a
     *  respawn. */
    public static void register() {
        dev.mian.ronova.platform.Services.SERVER.onPlayerJoin(h -> later(h));
        dev.mian.ronova.platform.Services.SERVER.onPlayerChangeLevel(p -> later(p));
        dev.mian.ronova.platform.Services.SERVER.onPlayerRespawn(n -> later(n));
        // Counts down each pending player and sends them the live zones of their level once it runs out.
        dev.mian.ronova.platform.Services.SERVER.onServerTick(srv -> {
            for (var it = LATER.iterator(); it.hasNext(); ) {
                var r = it.next();
                // Each entry starts at 10, so the send happens on the tenth server tick after the
                // event.
                if (--((int[]) r[1])[0] > 0) continue;
                it.remove();
                var p = (net.minecraft.server.level.ServerPlayer) r[0];
                // A player who has gone, or is not in a server level, is dropped without any send.
                if (p.isRemoved() || !(p.level() instanceof net.minecraft.server.level.ServerLevel lv)) continue;
                long now = lv.getGameTime();
                for (var z : ZONES) if (z.level().equals(lv.dimension()) && z.until() > now)
                    send(p, z.c(), Math.sqrt(z.r2()), z.until() - now);
            }
        });
    }

    private static final java.util.List<Object[]> LATER = new java.util.ArrayList<>();

    private static void later(net.minecraft.server.level.ServerPlayer p) {
        LATER.add(new Object[]{p, new int[]{10}});
    }

    public static void clear() { ZONES.clear(); LATER.clear(); }

    public static boolean blocks(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                 net.minecraft.world.entity.EntitySpawnReason reason) {
        // A null reason skips the reason check and only asks whether the position is in a zone.
        if (reason != null && !blockedReason(reason)) return false;
        return inZone(level, pos);
    }

    public static boolean inZone(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // Client levels never report a zone.
        if (ZONES.isEmpty() || level == null || level.isClientSide()) return false;
        long now = level.getGameTime();
        // Expired zones are pruned only here, on a query; add never prunes.
        ZONES.removeIf(z -> now >= z.until());
        var key = level.dimension();
        // The block's centre is tested, so a block counts when its middle lies inside the sphere.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        for (var zn : ZONES) {
            if (!zn.level().equals(key)) continue;
            double dx = x - zn.c().x, dy = y - zn.c().y, dz = z - zn.c().z;
            if (dx * dx + dy * dy + dz * dz <= zn.r2()) return true;
        }
        return false;
    }
}
