/*
 * Spawns pale figures released from a sarcophagus. onSoul records one soul per payload with a walk
 * direction perpendicular to the payload's aux vector. Each frame, render drops souls older than
 * 7.3 seconds (rise, stand and walk together) and draws the rest through
 * AfterlifeProcessionFx.figure, with height, offset and alpha all derived from the soul's age.
 */
package dev.mian.ronova.client.fx;

import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Souls released from a sarcophagus: a pale figure rises in place, stands a
 *  moment, then walks sideways to the given direction (randomly left or right)
 *  while fading out. */
public final class AfterlifeSarcoSoulFx {
    /**
     * Appended by onSoul and pruned only by render.
     */
    private static final List<double[]> SOULS = new ArrayList<>();
    private static final float RISE = 1.8f, STAND = 1.0f, WALK = 4.5f; // phase durations, seconds

    private AfterlifeSarcoSoulFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeSarcoSoulFx::render);
    }

    public static void onSoul(ClientLevel level, AbilityFxPayload p) {
        Vec3 c = p.pos();
        double fx = p.aux().x, fz = p.aux().z;
        double sgn = level.getRandom().nextBoolean() ? 1 : -1;
        // {x, y, z, walkDirX, walkDirZ, t0}
        SOULS.add(new double[]{c.x, c.y, c.z, -fz * sgn, fx * sgn, FxClock.sec()});
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        if (SOULS.isEmpty()) return;
        float t = FxClock.sec();
        SOULS.removeIf(s -> t - s[5] > 7.3f);
        for (double[] s : SOULS) {
            float u = (float) (t - s[5]);
            float rise = smooth(u / RISE);
            float walk = smooth((u - RISE - STAND) / WALK);
            // Fades in over 0.8 seconds and fades out across the last 45% of the walk phase.
            float a = smooth(u / 0.8f) * (1 - smooth((u - RISE - STAND - WALK * 0.55f) / (WALK * 0.45f)));
            if (a <= 0.01f) continue;
            // Walks 5 times the length of aux's horizontal part.
            double x = s[0] + s[3] * walk * 5.0, z = s[2] + s[4] * walk * 5.0;
            // Starts 1.2 blocks below the given position and rises 1.3, with a slight hover.
            double y = s[1] - 1.2 + 1.3 * rise + 0.05 * Mth.sin(u * 2.2f);
            float yaw = (float) Math.toDegrees(Math.atan2(-s[3], s[4]));
            AfterlifeProcessionFx.figure(ctx, x, y, z, yaw, a, Mth.sin(u * 1.5f));
        }
    }
}
