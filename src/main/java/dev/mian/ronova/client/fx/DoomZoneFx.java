package dev.mian.ronova.client.fx;

import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Embers drifting inside active doom zones near the camera. Points are sampled around
 * the camera and kept only when they fall inside a zone.
 */
public final class DoomZoneFx {
    private DoomZoneFx() {}

    private record Zone(Vec3 c, double r, long t0, long until) {}

    private static final List<Zone> ZONES = new ArrayList<>();
    private static final Random RND = new Random();
    /** Radius around the camera in which embers are spawned. */
    private static final double AROUND = 26.0;
    /** Base number of embers per zone per tick. */
    private static final int PER_TICK = 5;

    public static void register() {
        Services.Client.HOOKS.onClientTick(DoomZoneFx::tick);
    }

    public static void clear() {
        ZONES.clear();
    }

    public static void onZone(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        // aux.y is in ticks at 20 per second, so 200 ticks give 10 s, or 1e10 ns. This is
        // wall-clock time, so a zone keeps aging while the game is paused.
        long until = now + (long) (p.aux().y / 20.0 * 1e9);
        // a zone at the same spot with the same radius is replaced
        ZONES.removeIf(z -> z.c().distanceToSqr(p.pos()) < 1.0
                && Math.abs(z.r() - p.aux().x) < 0.5);
        // aux: x=radius, y=timer ticks
        ZONES.add(new Zone(p.pos(), p.aux().x, now, until));
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused() || ZONES.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        ZONES.removeIf(z -> now >= z.until());
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Zone z : ZONES) {
            // Here the zone's sphere lies fully outside the sampling ball, so no sample could land
            // in it.
            if (cam.distanceTo(z.c()) > z.r() + AROUND) {
                continue; // too far to see anyways
            }
            // fade in over the first 2s, out over the last 10s
            float age = (now - z.t0()) / 1e9f;
            float left = (z.until() - now) / 1e9f;
            // For example, 1 s in with 5 s left gives 0.5 * 0.5 = 0.25.
            float k = Math.min(1f, age / 2f) * Math.min(1f, left / 10f);
            // At k = 1 this rounds to 5 or 6 embers; at k = 0 it is always 0.
            int n = Math.round(PER_TICK * k + RND.nextFloat() * 0.99f * k);
            for (int i = 0; i < n; i++) {
                // uniform in a ball around the camera, squished vertically
                double u = RND.nextDouble() * 2 - 1;
                double a = RND.nextDouble() * Math.PI * 2;
                // Taking the cube root keeps points uniform by volume instead of bunching them at
                // the center.
                double rr = Math.cbrt(RND.nextDouble()) * AROUND;
                double sq = Math.sqrt(1 - u * u);
                // The vertical offset is scaled by 0.6, so the sampled region is 52 blocks across
                // but 31.2 high.
                Vec3 q = cam.add(sq * Math.cos(a) * rr, u * rr * 0.6, sq * Math.sin(a) * rr);
                // Samples outside the zone are rejected, so a zone smaller than the ball gets
                // fewer embers than n.
                if (q.distanceToSqr(z.c()) > z.r() * z.r()) {
                    continue;
                }
                // small, slow, mostly upward, drifting sideways
                mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z,
                        (RND.nextDouble() - 0.5) * 0.01, (RND.nextDouble() - 0.4) * 0.006,
                        (RND.nextDouble() - 0.5) * 0.01);
            }
        }
    }
}
