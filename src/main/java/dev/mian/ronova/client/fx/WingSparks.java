package dev.mian.ronova.client.fx;

import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.look.Doppel;
import dev.mian.ronova.client.look.LookMode;
import dev.mian.ronova.client.look.WingMesh;
import dev.mian.ronova.client.look.WingPhysics;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Spark particles for players showing wings: some drift in the air around the player, the rest start at
 * points of the wing glow group.
 */
public final class WingSparks {
    private WingSparks() {}

    /** Expected sparks per player per client tick. */
    private static final float PER_TICK = 0.45f;
    /** Share of sparks that spawn around the player instead of on the wing edge. */
    private static final float AROUND_SHARE = 0.45f;
    /** Radius added to the base distance of sparks around the player. */
    private static final float AROUND_R = 3f;
    private static final RandomSource RANDOM = RandomSource.create();

    public static void register() {
        Services.Client.HOOKS.registerParticleProvider(RonovaParticles.SPARK, SparkParticle.Provider::new);
        Services.Client.HOOKS.registerParticleProvider(RonovaParticles.EMBER, EmberParticle.Provider::new);
        Services.Client.HOOKS.onClientTick(WingSparks::tick);
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused()) return;
        // Without a wing_glow group, no player gets sparks.
        WingMesh.Group edge = WingMesh.customWings().group("wing_glow");
        if (edge == null) return;
        for (Player p : mc.level.players()) {
            if (p.isInvisible() || !ClientRonovaStatus.is(p)
                    || Doppel.disguised(p)) continue;
            if (!LookMode.wings(p)) continue;
            // Each whole unit of the rate spawns one spark; the fractional rest is a chance.
            for (float n = PER_TICK; n > 0; n -= 1f) {
                if (RANDOM.nextFloat() < Math.min(1f, n)) {
                    if (RANDOM.nextFloat() < AROUND_SHARE) spawnAround(mc, p);
                    else spawn(mc, p, edge);
                }
            }
        }
    }

    /** A slowly rising mote in the air around the player. */
    private static void spawnAround(Minecraft mc, Player p) {
        // Squared radius keeps most motes near the player; farther ones spawn lower.
        float u = RANDOM.nextFloat();
        // u = 0.5 gives r = 1.1; r spans 0.35 to 3.35.
        float r = 0.35f + AROUND_R * u * u;
        double a = RANDOM.nextDouble() * Math.PI * 2;
        double x = p.getX() + Math.cos(a) * r;
        double z = p.getZ() + Math.sin(a) * r;
        // The height range shrinks by up to 40% at the largest radius.
        double y = p.getY() + 0.2 + RANDOM.nextFloat() * (p.getBbHeight() + 0.8) * (1 - 0.4 * u);
        // Drift is at most 0.003 sideways, with a rise of 0.004 to 0.014 per tick.
        double vx = (RANDOM.nextFloat() - 0.5f) * 0.006;
        double vz = (RANDOM.nextFloat() - 0.5f) * 0.006;
        double vy = 0.004 + RANDOM.nextFloat() * 0.010;
        mc.level.addParticle(RonovaParticles.SPARK, x, y, z, vx, vy, vz);
    }

    private static void spawn(Minecraft mc, Player p, WingMesh.Group edgeGroup) {
        float[] v = edgeGroup.v();
        // The group stores 8 floats per vertex, and the position is the first three.
        int count = v.length / 8;
        int i = RANDOM.nextInt(count) * 8;
        // The product of two randoms keeps most sparks close to the edge vertex.
        float spread = 0.22f * RANDOM.nextFloat() * RANDOM.nextFloat();
        // Each axis is offset by up to plus or minus spread, which is at most 0.22.
        float mx = v[i] + (RANDOM.nextFloat() - 0.5f) * 2 * spread;
        float my = v[i + 1] + (RANDOM.nextFloat() - 0.5f) * 2 * spread;
        float mz = v[i + 2] + (RANDOM.nextFloat() - 0.5f) * 2 * spread;
        // Follow the wing physics pose, if there is one.
        WingPhysics.Pose drift = WingPhysics.last(p.getId());
        Vector3f m = new Vector3f(mx, my, mz);
        if (drift != null) {
            m.rotateY((float) Math.toRadians(drift.yawDeg()));
            m.add(drift.modelOffset());
        }
        m.add(0, -1.501f, 0); // model space to the player's origin
        // The scale and the x and y flip move model space into the entity's frame before the body
        // yaw is applied.
        m.mul(0.9375f).mul(-1, -1, 1);
        m.rotateY((float) Math.toRadians(180f - p.yBodyRot)); // body turn to world yaw
        m.mul(p.getScale());
        double x = p.getX() + m.x, y = p.getY() + m.y, z = p.getZ() + m.z;
        double vx = (RANDOM.nextFloat() - 0.5f) * 0.006;
        double vz = (RANDOM.nextFloat() - 0.5f) * 0.006;
        double vy = 0.004 + RANDOM.nextFloat() * 0.010;
        mc.level.addParticle(RonovaParticles.SPARK, x, y, z, vx, vy, vz);
    }
}
