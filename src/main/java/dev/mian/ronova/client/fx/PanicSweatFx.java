package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Panic sweat: villagers inside an active panic zone shed cyan sweat drops
 * from the sides of the head. The drops fly up and outward along that side,
 * then fade.
 */
public final class PanicSweatFx {
    private static final Identifier DROP = Ronova.id("textures/entity/fx/sweat_drop.png");
    private static final int FULL = 0x00F000F0;
    private static final Random RND = new Random();

    // Zone {x y z radius endGameTime} + drop {x y z vx vy vz ageTicks maxAge size px py pz}
    private static final List<double[]> ZONES = new ArrayList<>();
    private static final List<double[]> DROPS = new ArrayList<>();
    private static ClientLevel lastLevel;

    private PanicSweatFx() {
    }

    public static void register() {
        Services.Client.HOOKS.onClientTick(PanicSweatFx::tick);
        LevelRenderHooks.onCollectSubmits(PanicSweatFx::render);
    }

    public static void onPanic(ClientLevel level, AbilityFxPayload p) {
        // aux.x is used as the zone radius, and aux.y as a duration in ticks that becomes an
        // absolute end time.
        ZONES.add(new double[]{p.pos().x, p.pos().y, p.pos().z,
                p.aux().x, level.getGameTime() + (long) p.aux().y});
    }

    private static void tick(Minecraft mc) {
        // A level change drops all zones and drops, since zone end times are game times of the old
        // level. This runs before the null check so that leaving a world also clears them.
        if (mc.level != lastLevel) {
            ZONES.clear();
            DROPS.clear();
            lastLevel = mc.level;
        }
        // While paused, drops neither age nor move, and no new ones spawn.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // A zone stays active through its end tick and is removed the tick after.
        ZONES.removeIf(z -> now > z[4]);
        // Walking backwards means removing by index doesn't skip the next drop.
        for (int k = DROPS.size() - 1; k >= 0; k--) {
            double[] d = DROPS.get(k);
            // Age is incremented before the test, so a drop survives exactly maxAge ticks (11-16).
            if (++d[6] > d[7]) {
                DROPS.remove(k);
                continue;
            }
            // The previous position is stored before moving, and render interpolates between the
            // two.
            d[9] = d[0];
            d[10] = d[1];
            d[11] = d[2];
            d[0] += d[3];
            d[1] += d[4];
            d[2] += d[5];
            // Only horizontal speed has drag (7% per tick). Vertical speed just loses 0.035 each
            // tick to gravity.
            d[3] *= 0.93;
            d[5] *= 0.93;
            d[4] -= 0.035; // light gravity
        }
        if (ZONES.isEmpty()) return;
        // Only villagers within 48 blocks of the player's bounding box are checked.
        AABB box = mc.player.getBoundingBox().inflate(48);
        for (Villager v : mc.level.getEntitiesOfClass(Villager.class, box, LivingEntity::isAlive)) {
            if (!inZone(v.position())) continue;
            // One burst every 7 ticks.
            if ((now + v.getId()) % 7 != 0) continue;

            // Drops start beside the head, off to one side of the face, and
            // travel outward along that same side.
            float yaw = v.getYHeadRot() * Mth.DEG_TO_RAD;
            // This is the horizontal axis across the face. It is perpendicular to the facing
            // direction (-sin yaw, 0, cos yaw) because their dot product is -sin·cos + cos·sin =
            // 0.
            Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 head = new Vec3(v.getX(), v.getEyeY() + 0.32, v.getZ());
            int n = 2 + RND.nextInt(2); // 2-3 drops per burst
            for (int i = 0; i < n; i++) {
                double side = RND.nextBoolean() ? 1 : -1;
                // Spawn offset to a side of the brow + a small random scatter.
                Vec3 p = head.add(right.scale(side * (0.28 + RND.nextDouble() * 0.06)))
                        .add(0, RND.nextDouble() * 0.12, 0);
                // Velocity fans out along that same side (never toward the face).
                Vec3 vel = right.scale(side * (0.07 + RND.nextDouble() * 0.06))
                        .add(0, 0.13 + RND.nextDouble() * 0.08, 0);
                // {x y z vx vy vz age maxAge size prevx prevy prevz}
                DROPS.add(new double[]{p.x, p.y, p.z, vel.x, vel.y, vel.z,
                        0, 11 + RND.nextInt(6), 0.07 + RND.nextDouble() * 0.03,
                        p.x, p.y, p.z});
            }
        }
    }

    /**
     * True if p lies in any zone's sphere, boundary included. False when there are no zones.
     */
    private static boolean inZone(Vec3 p) {
        for (double[] z : ZONES) {
            double dx = p.x - z[0];
            double dy = p.y - z[1];
            double dz = p.z - z[2];
            if (dx * dx + dy * dy + dz * dz <= z[3] * z[3]) return true;
        }
        return false;
    }

    private static void render(LevelRenderHooks.Context ctx) {
        if (DROPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        RenderType type = FxTypes.soft(DROP);
        boolean both = !FxTypes.noCull(type);
        List<double[]> drops = new ArrayList<>(DROPS);
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(), type,
                (pose, buf) -> {
                    for (double[] d : drops) {
                        Vec3 c = new Vec3(Mth.lerp(pt, d[9], d[0]), Mth.lerp(pt, d[10], d[1]), Mth.lerp(pt, d[11], d[2]));
                        // pt of one tick's gravity is taken off, matching the interpolated
                        // position.
                        Vec3 vel = new Vec3(d[3], d[4] - 0.035 * pt, d[5]);
                        // k can slightly exceed 1. With maxAge 11, age 11 and pt 0.9 it is about
                        // 1.08, so a turns negative and v clamps it to 0.
                        float k = (float) ((d[6] + pt) / d[7]);
                        float a = Math.min(1f, (1f - k) * 3f); // fade over the last third
                        // Oriented droplet: long axis along the velocity, short
                        // axis perpendicular to it and to the view direction.
                        Vec3 along = vel.lengthSqr() < 1e-6
                                ? new Vec3(0, -1, 0) : vel.normalize();
                        // side is perpendicular to both the motion and the line to the camera.
                        // When those are parallel the cross product vanishes and the drop is
                        // skipped for this frame.
                        Vec3 side = along.cross(cam.subtract(c));
                        if (side.lengthSqr() < 1e-9) continue;
                        side = side.normalize();
                        double s = d[8];
                        // Blue outer drop.
                        drop(pose, buf, cam, c, along.scale(s * 1.8), side.scale(s * 1.2),
                                0.18f, 0.5f, 1.0f, a, both);
                        // Pale inner highlight, nudged toward the camera so it
                        // doesn't z-fight with the outer drop.
                        drop(pose, buf, cam, c.add(cam.subtract(c).normalize().scale(0.01))
                                        .add(along.scale(s * 0.15)),
                                along.scale(s * 1.35), side.scale(s * 0.8),
                                0.78f, 0.93f, 1.0f, a, both);
                    }
                });
    }

    private static void drop(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c,
            Vec3 ax, Vec3 ay, float r, float g, float b, float a, boolean both) {
        // ax is the half-extent along the motion and ay across it, so the quad spans twice each.
        Vec3 p0 = c.subtract(ax).subtract(ay), p1 = c.subtract(ax).add(ay);
        Vec3 p2 = c.add(ax).add(ay), p3 = c.add(ax).subtract(ay);
        v(pose, buf, cam, p0, 0, 1, r, g, b, a);
        v(pose, buf, cam, p1, 1, 1, r, g, b, a);
        v(pose, buf, cam, p2, 1, 0, r, g, b, a);
        v(pose, buf, cam, p3, 0, 0, r, g, b, a);
        if (both) {
            v(pose, buf, cam, p3, 0, 0, r, g, b, a);
            v(pose, buf, cam, p2, 1, 0, r, g, b, a);
            v(pose, buf, cam, p1, 1, 1, r, g, b, a);
            v(pose, buf, cam, p0, 0, 1, r, g, b, a);
        }
    }

    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p,
            float u, float vv, float r, float g, float b, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, Mth.clamp(a, 0f, 1f))
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL)
                .setNormal(pose, 0f, 1f, 0f);
    }

}
