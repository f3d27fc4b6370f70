package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Ash storms in the Afterlife: while enabled and players are present, a storm starts
 * at a randomized interval and lasts a random time. The state is kept server-side;
 * clients are sent the remaining ticks and the wind direction.
 */
public final class AfterlifeStorm {

    private AfterlifeStorm() {}

    /** FX: storm state. aux.x = ticks left (0 = ended), aux.y = wind angle. */
    public static final Identifier FX_STORM = Ronova.id("afterlife_ash_storm");

    /**
     * -1 means not scheduled or no storm running.
     */
    private static long next = -1, end = -1;   // gameTime: next start / storm end
    private static float wind;

    static void clear() { next = end = -1; }

    /** Configured interval in ticks, at least 60 seconds. */
    private static long interval() {
        // Converts seconds to ticks. A configured 600 s gives 12000 ticks; anything under 60 s
        // gives 1200.
        return (long) (20.0 * Math.max(60, RonovaConfig.ASH_STORM_INTERVAL.get()));
    }

    static void tickWorld(ServerLevel al, long now) {
        boolean on = RonovaConfig.ASH_STORMS.get();
        // A running storm is handled before the empty-level check, so it still runs out and is
        // ended when everyone has left.
        if (end >= 0) {
            if (on && now < end) {
                if (now % 100 == 0) broadcast(al, end - now);   // keeps clients in sync
            } else {
                // Ended, or storms were turned off: schedule the next one.
                end = -1;
                // Randomized interval: 60% to 140% of the configured one.
                next = now + (long) (interval() * (0.6 + 0.8 * al.getRandom().nextDouble()));
                broadcast(al, 0);
            }
            return;
        }
        if (!on || al.players().isEmpty()) return;
        // The first storm is scheduled sooner, at 30% to 100% of the interval.
        if (next < 0) next = now + (long) (interval() * (0.3 + 0.7 * al.getRandom().nextDouble()));
        if (now >= next)
            start(al, now, 20L * (150 + al.getRandom().nextInt(120)));  // 150–269 s
    }

    /** Starts a storm lasting {@code ticks} with a random wind direction. */
    static void start(ServerLevel al, long now, long ticks) {
        end = now + ticks;
        // The wind angle is in radians, in [0, 2π).
        wind = (float) (al.getRandom().nextDouble() * Math.PI * 2);
        broadcast(al, ticks);
    }

    /** Sends the current storm state to every player in the level. */
    private static void broadcast(ServerLevel al, long ticksLeft) {
        for (ServerPlayer p : al.players())
            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_STORM,
                    p.getId(), p.position(), new Vec3(ticksLeft, wind, 0)));
    }
}
