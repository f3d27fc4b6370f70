package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Afterlife effect: staring down into still water shows a reflection standing farther out on the surface, with
 * glowing eyes and ripple rings, and sometimes a figure appears behind the player afterwards.
 */
public final class AfterlifeMirrorFx {

    /** Reflection silhouette. */
    private static final Identifier GHOST = Ronova.id("textures/entity/fx/mirror_ghost.png");

    /** Ripple ring texture. */
    private static final Identifier RIPPLE = Ronova.id("textures/entity/fx/mirror_ripple.png");
    /** Eye glow drawn over the reflection's eye cells. */
    private static final Identifier EYE = Ronova.id("textures/entity/fx/mirror_eye.png");

    /** Reflection length, figure height and figure width (width keeps the art's 15:33 aspect). */
    private static final float LEN = 56.0f / 10.0f;
    private static final float FIG_H = 23.0f / 10.0f;
    /**
     * FIG_H times the art's 15:33 aspect: 2.3 * 15 / 33 = 1.0454545.
     */
    private static final float FIG_W = 1.0454545f;

    /** Seconds of steady gaze at water before a reflection may start. */
    private static final float GAZE = 1.3f;

    /** Ghost art size in pixels and the pixel cells of the eyes (row counted from the top). */
    private static final int PX_W = 15;
    private static final int PX_H = 33;
    private static final int EYE_COL_L = 6;
    private static final int EYE_COL_R = 8;
    private static final int EYE_ROW = 6;
    /**
     * One mesh cell per art pixel, so the eye cells index straight into the mesh.
     */
    private static final int NU = 15; // mesh resolution follows the art
    private static final int NV = 33;

    private static final Random RND = new Random();

    /** Debug override: 1 lets the next short gaze start a reflection, 2 also forces the figure behind. */
    public static int force;

    private static BlockPos gazePos;
    private static float gazeT;
    private static float lostT;
    /**
     * No reflection can start before the effect clock reaches 20 s.
     */
    private static float nextAllowed = 20;

    /** Reflection state; negative t0 means idle. Water height, gaze point and reflected feet are fixed at start. */
    private static float t0 = -1;
    private static double wY;
    private static double gx, gz;
    private static double qx, qz;
    private static int wBlockY;
    private static boolean behind, whispered, splashed;

    /** Figure behind the player, drawn with the procession body. sGone is when it starts fading after being looked
     *  at, negative until then. */
    private static float s0 = -1;
    private static float sGone = -1;
    private static double sx, sy, sz;
    private static float sYaw;

    /** Camera basis, refreshed every render submit and read again at geometry-build time. */
    private static Vec3 cam = Vec3.ZERO;
    private static Vec3 camRight = new Vec3(1, 0, 0);
    private static Vec3 camUp = new Vec3(0, 1, 0);

    private AfterlifeMirrorFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeMirrorFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeMirrorFx::tick);
    }

    public static String stage(String rest) {
        Minecraft mc = Minecraft.getInstance();
        if (rest.contains("off")) {
            force = 0;
            // Clears both running effects immediately, not only the override.
            s0 = t0 = -1;
        } else if (rest.contains("now") && mc.player != null) {
            spawnBehind(mc, FxClock.sec());
        } else {
            // Any other argument arms the next gaze.
            force = rest.contains("behind") ? 2 : 1;
        }
        String pick = "";
        if (mc.player != null && mc.level != null) {
            // The pick includes fluids, so water surfaces register as hits.
            HitResult hr = mc.player.pick(6, 1, true);
            pick = String.format(" xrot=%.1f pick=%s", mc.player.getXRot(), hr.getType());
            if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
                BlockPos p = bh.getBlockPos();
                pick += " " + p.toShortString() + " " + mc.level.getBlockState(p).getBlock().getDescriptionId()
                        + " source=" + mc.level.getFluidState(p).isSource()
                        + " airAbove=" + mc.level.getBlockState(p.above()).isAir();
            }
        }
        return "force=" + force + " reflection=" + (t0 >= 0) + " behind=" + (s0 >= 0) + pick
                + (t0 >= 0 ? String.format(" water=%.2f gaze=%.1f,%.1f feet=%.1f,%.1f", wY, gx, gz, qx, qz) : "")
                + (s0 >= 0 ? String.format(" silhouette=%.1f,%.1f,%.1f", sx, sy, sz) : "");
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep. It gives 0 for x <= 0, 1 for x >= 1, and 0.5 at x = 0.5.
        return x * x * (3 - 2 * x);
    }

    /** Open still water: a water source block with air above it. */
    private static boolean water(Minecraft mc, double x, int by, double z) {
        BlockPos p = BlockPos.containing(x, by, z);
        FluidState fs = mc.level.getFluidState(p);
        return fs.is(FluidTags.WATER) && fs.isSource() && mc.level.getBlockState(p.above()).isAir();
    }

    /** Fraction of five samples around (x,z), at the accepted water layer, that are open standing water. */
    private static float waterFrac(Minecraft mc, double x, double z) {
        float n = 0;
        for (int k = 0; k < 5; k++) {
            double ox = k == 1 ? 0.3 : k == 2 ? -0.3 : 0;
            double oz = k == 3 ? 0.3 : k == 4 ? -0.3 : 0;
            // Samples only the layer accepted at start, so water at other heights never counts.
            if (water(mc, x + ox, wBlockY, z + oz)) {
                n++;
            }
        }
        return n / 5;
    }

    private static void tick(Minecraft mc) {
        // Leaving the afterlife or spectating drops both effects at once. nextAllowed is kept.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc) || mc.player.isSpectator()) {
            t0 = s0 = -1;
            gazeT = 0;
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        float t = FxClock.sec();

        tickBehind(mc, t);

        if (t0 >= 0) { // reflection running: timed cues, then cooldown
            float u = t - t0;
            if (!whispered && u > 1.8f) {
                whispered = true;
                mc.level.playLocalSound(qx, wY, qz, RonovaSounds.PROCESSION_WHISPER, SoundSource.AMBIENT,
                        0.7f, 0.72f, false);
            }
            if (!splashed && u > 4.3f) {
                splashed = true;
                mc.level.playLocalSound(gx, wY, gz, SoundEvents.GENERIC_SPLASH, SoundSource.AMBIENT,
                        0.18f, 1.5f, false);
            }
            // Happens at most once per reflection, and only if no figure is already standing
            // behind.
            if (u > 4.6f && behind && s0 < 0) {
                behind = false;
                spawnBehind(mc, t); // the surface gives up a second body
            }
            // Ends at 5.6 s, after the fade-out that finishes at 4.3 + 1.1 = 5.4 s. The next start
            // waits 40 to 80 s.
            if (u > 5.6f) {
                t0 = -1;
                nextAllowed = t + 40 + RND.nextFloat() * 40;
            }
            return;
        }

        HitResult hr = mc.player.pick(6, 1, true);
        BlockPos hit = null;
        // Requires looking more than 15 degrees below horizontal.
        if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK && mc.player.getXRot() > 15) {
            BlockPos p = bh.getBlockPos();
            FluidState fs = mc.level.getFluidState(p);
            if (fs.is(FluidTags.WATER) && fs.isSource() && mc.level.getBlockState(p.above()).isAir()) {
                hit = p;
            }
        }
        if (hit == null) {
            // One tick adds 0.05 s. Misses shorter than about 0.4 s keep the accumulated gaze
            // time.
            if ((lostT += 0.05f) > 0.4f) {
                gazeT = 0; // the glance broke
            }
            return;
        }
        lostT = 0;
        // Hits within 3 blocks (Manhattan) count as the same gaze, so a drifting look keeps
        // building.
        if (gazePos != null && gazePos.distManhattan(hit) <= 3) {
            gazeT += 0.05f;
        } else {
            gazePos = hit;
            gazeT = 0.05f;
        }
        // Forcing drops the gaze needed to 0.2 s and ignores the cooldown. Normally it is 1.3 s,
        // about 26 ticks.
        if (gazeT < (force > 0 ? 0.2f : GAZE) || (force == 0 && t < nextAllowed)) {
            return;
        }
        gazeT = 0;
        // A long gaze fails one time in four, and the next try waits 12 s.
        if (force == 0 && RND.nextFloat() > 0.75f) {
            nextAllowed = t + 12;
            return;
        }
        start(mc, hr.getLocation(), hit, t);
    }

    private static void start(Minecraft mc, Vec3 hitLoc, BlockPos pos, float t) {
        FluidState fs = mc.level.getFluidState(pos);
        // The surface height is the block y plus the fluid's own height inside the block.
        double w = pos.getY() + fs.getHeight(mc.level, pos);
        Vec3 e = mc.player.getEyePosition();
        double H = e.y - w;
        // Eyes less than 0.8 above the water give no reflection. gazeT was already reset, so a
        // full new gaze is needed.
        if (H < 0.8) {
            return;
        }
        double hx = hitLoc.x - e.x, hz = hitLoc.z - e.z;
        double dG = Math.sqrt(hx * hx + hz * hz);
        // In Minecraft's yaw convention the facing direction is (-sin yaw, cos yaw).
        if (dG < 0.6) { // close up the glance is nearly vertical, so fall back to the facing direction
            float yr = mc.player.getYRot() * Mth.DEG_TO_RAD;
            hx = -Mth.sin(yr);
            hz = Mth.cos(yr);
            dG = 0.6;
        } else {
            hx /= dG;
            hz /= dG;
        }
        // Walk out along the gaze while open water continues, up to 7 blocks past the gaze point;
        // the reflection stands at least 2 blocks beyond it.
        double D = dG;
        // Steps of 0.25 s test 0.3 ahead on the hit block's layer, so the walk stops just before
        // the water ends.
        while (D < dG + 7 && water(mc, e.x + hx * (D + 0.3), pos.getY(), e.z + hz * (D + 0.3))) {
            D += 0.25;
        }
        // The feet are placed at least 2 blocks past the gaze point even over land. waterFrac then
        // fades the parts that are not over water.
        D = Math.max(D, dG + 2);

        wY = w;
        wBlockY = pos.getY();
        gx = hitLoc.x;
        gz = hitLoc.z;
        qx = e.x + hx * D;
        qz = e.z + hz * D;
        behind = force == 2 || RND.nextFloat() < 0.35f;
        // A forced start uses up the override.
        force = 0;
        t0 = t;
        splashed = false;
        whispered = false;
        mc.level.playLocalSound(gx, wY, gz, SoundEvents.WATER_AMBIENT, SoundSource.AMBIENT,
                0.6f, 0.6f, false);
    }

    /** Place the figure behind the player: the first spot, over three distances and three angles, that is dry,
     *  free at feet and head height and stands on sturdy ground. */
    private static void spawnBehind(Minecraft mc, float t) {
        Vec3 look = mc.player.getViewVector(1);
        double lx = look.x, lz = look.z;
        double ll = Math.sqrt(lx * lx + lz * lz);
        // When looking straight up or down there is no horizontal direction, so no figure is
        // placed.
        if (ll < 1e-3) {
            return;
        }
        lx /= ll;
        lz /= ll;
        double px = mc.player.getX(), py = mc.player.getY(), pz = mc.player.getZ();
        // Tries 2.2 first, then 1.8, then 2.8. Angles are 0 and ±0.45 rad, about 26 degrees.
        for (double d : new double[]{2.2, 1.8, 2.8}) {
            for (double a : new double[]{0, 0.45, -0.45}) {
                double ca = Math.cos(a), sa = Math.sin(a);
                double bx = -(lx * ca - lz * sa), bz = -(lx * sa + lz * ca); // behind, rotated by a
                double cx = px + bx * d, cz = pz + bz * d;
                // The 0.01 lift makes a player standing exactly on a block top resolve to the cell
                // above it.
                BlockPos feet = BlockPos.containing(cx, py + 0.01, cz);
                BlockState f0 = mc.level.getBlockState(feet);
                BlockState f1 = mc.level.getBlockState(feet.above());
                BlockState below = mc.level.getBlockState(feet.below());
                if (f0.getCollisionShape(mc.level, feet).isEmpty()
                        && f1.getCollisionShape(mc.level, feet.above()).isEmpty()
                        && f0.getFluidState().isEmpty()
                        && below.isFaceSturdy(mc.level, feet.below(), Direction.UP)) {
                    sx = cx;
                    sy = feet.getY();
                    sz = cz;
                    double fx = px - cx, fz = pz - cz;
                    // Faces the player, using the same yaw convention as the -sin/cos facing
                    // vector.
                    sYaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
                    s0 = t;
                    sGone = -1;
                    mc.level.playLocalSound(sx, sy + 1.5, sz, RonovaSounds.PROCESSION_WHISPER, SoundSource.AMBIENT,
                            1.0f, 0.8f, false);
                    return;
                }
            }
        }
    }

    private static void tickBehind(Minecraft mc, float t) {
        if (s0 < 0) {
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 to = new Vec3(sx - eye.x, sy + 1.3 - eye.y, sz - eye.z);
        double dist = to.length();
        // A 0.25 s grace period, then a look within 38 degrees (cos ≈ 0.79) of a point 1.3 above
        // its feet counts as seen.
        if (sGone < 0 && t - s0 > 0.25f && dist > 0.1
                && mc.player.getViewVector(1).dot(to.scale(1 / dist)) > Math.cos(Math.toRadians(38))) {
            sGone = t + 0.3f; // glanced: cue the step back, and exhale
            mc.level.playLocalSound(sx, sy + 1.3, sz, SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.AMBIENT, 0.6f, 0.6f, false);
        }
        // Removed 0.6 s after sGone (0.9 s after the glance), at 6.5 s of life, or once the player
        // is more than 12 away.
        if ((sGone >= 0 && t - sGone > 0.6f) || t - s0 > 6.5f || dist > 12) {
            s0 = -1;
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || (t0 < 0 && s0 < 0)) {
            return;
        }
        float t = FxClock.sec();
        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        var r3 = rot.transform(new Vector3f(1, 0, 0));
        var u3 = rot.transform(new Vector3f(0, 1, 0));
        camRight = new Vec3(r3.x(), r3.y(), r3.z());
        camUp = new Vec3(u3.x(), u3.y(), u3.z());

        if (s0 >= 0) {
            // Fade in, fade out after 5.5 s, and rise while vanishing once it has been looked at.
            float a = smooth((t - s0) / 0.35f) * (1 - smooth((t - s0 - 5.5f) / 1.0f));
            float lift = 0;
            if (sGone >= 0) {
                // The vanish takes 0.55 s from sGone, so it finishes just before tickBehind
                // removes the figure at 0.6 s.
                float g = smooth((t - sGone) / 0.55f);
                a *= 1 - g;
                lift = 0.3f * g;
            }
            if (a > 0.01f) {
                AfterlifeProcessionFx.figure(ctx, sx, sy + lift, sz, sYaw, a, Mth.sin(t * 1.3f));
            }
        }
        if (t0 < 0 || cam.y < wY + 0.2) { // underwater already: nothing above to reflect
            return;
        }

        float u = t - t0;
        float aIn = smooth((u - 0.3f) / 1.0f);
        float m = smooth((u - 1.5f) / 1.0f); // colour shift, 1.5 to 2.5 s
        float out = 1 - smooth((u - 4.3f) / 1.1f);
        // Peak opacity rises from 0.55 to 0.66 as the colour shifts.
        float alpha = aIn * out * (0.55f + 0.11f * m);
        // The outline wobbles 0.06 while arriving and up to 0.20 while leaving.
        float wob = 0.06f * (1 - aIn) + 0.20f * (1 - out);
        float cr = Mth.lerp(m, 0.34f, 0.52f), cg = Mth.lerp(m, 0.28f, 0.50f), cb = Mth.lerp(m, 0.36f, 0.59f);
        // Lifted 0.012 so the quads do not coincide with the water surface.
        double ys = wY + 0.012;

        double fx = qx - cam.x, fz = qz - cam.z;
        double fl = Math.sqrt(fx * fx + fz * fz);
        if (fl < 1e-3) {
            return; // arrived under our own feet
        }
        // This is the horizontal unit vector to the right of camera-to-feet, so the figure's width
        // lies across the line of sight.
        double rx = -fz / fl, rz = fx / fl;

        // Project every mesh node once and sample the water under it, then build the quads from those.
        Vec3[][] P = new Vec3[NU + 1][NV + 1];
        float[][] A = new float[NU + 1][NV + 1];
        if (alpha > 0.005f) {
            for (int i = 0; i <= NU; i++) {
                for (int j = 0; j <= NV; j++) {
                    float uu = (float) i / NU, vv = (float) j / NV;
                    P[i][j] = project(uu, vv, wob, t, rx, rz, ys);
                    // Per-vertex alpha follows water coverage, so parts projected over land
                    // vanish.
                    A[i][j] = alpha * waterFrac(mc, P[i][j].x, P[i][j].z);
                }
            }
            ctx.submitNodeCollector().order(6).submitCustomGeometry(
                    new PoseStack(), FxTypes.haze(GHOST), (pose, buf) -> {
                        for (int i = 0; i < NU; i++) {
                            for (int j = 0; j < NV; j++) {
                                float u0 = (float) i / NU, u1 = (float) (i + 1) / NU;
                                float v0 = 1 - (float) j / NV, v1 = 1 - (float) (j + 1) / NV;
                                Vec3 p00 = P[i][j], p10 = P[i + 1][j];
                                Vec3 p11 = P[i + 1][j + 1], p01 = P[i][j + 1];
                                // Each cell is emitted twice, the second time in reverse winding,
                                // so it shows whichever side faces the camera.
                                vtx(pose, buf, p00, u0, v0, cr, cg, cb, A[i][j]);
                                vtx(pose, buf, p10, u1, v0, cr, cg, cb, A[i + 1][j]);
                                vtx(pose, buf, p11, u1, v1, cr, cg, cb, A[i + 1][j + 1]);
                                vtx(pose, buf, p01, u0, v1, cr, cg, cb, A[i][j + 1]);
                                vtx(pose, buf, p01, u0, v1, cr, cg, cb, A[i][j + 1]);
                                vtx(pose, buf, p11, u1, v1, cr, cg, cb, A[i + 1][j + 1]);
                                vtx(pose, buf, p10, u1, v0, cr, cg, cb, A[i + 1][j]);
                                vtx(pose, buf, p00, u0, v0, cr, cg, cb, A[i][j]);
                            }
                        }
                    });
        }

        // Eyes fade in from 2.1 s, flicker, and show only where water lies under them.
        float eyes = smooth((u - 2.1f) / 0.5f) * out * (0.85f + 0.15f * Mth.sin(t * 9.0f));
        // 33 - 1 - 6 = 26. Mesh row 26 spans v from 7/33 to 6/33, which is pixel row 6 counted
        // from the top.
        int er = NV - 1 - EYE_ROW; // mesh row for the eye pixel row, since v runs bottom-up
        // P is filled only when alpha > 0.005, so the eyes never read an unprojected node.
        if (eyes > 0.01f && alpha > 0.005f && P[EYE_COL_L][er] != null) {
            // Both eyes take the water fraction sampled under the left eye cell.
            float wf = waterFrac(mc, P[EYE_COL_L][er].x, P[EYE_COL_L][er].z) * eyes;
            float kr = 0.55f * wf, kg = 0.85f * wf, kb = 1.0f * wf;
            ctx.submitNodeCollector().order(7).submitCustomGeometry(
                    new PoseStack(), FxTypes.glow(EYE), (pose, buf) -> {
                        for (int i : new int[]{EYE_COL_L, EYE_COL_R}) {
                            Vec3 p00 = P[i][er], p10 = P[i + 1][er];
                            Vec3 p11 = P[i + 1][er + 1], p01 = P[i][er + 1];
                            vtx(pose, buf, p00.add(0, 0.002, 0), 0, 1, kr, kg, kb, 1);
                            vtx(pose, buf, p10.add(0, 0.002, 0), 1, 1, kr, kg, kb, 1);
                            vtx(pose, buf, p11.add(0, 0.002, 0), 1, 0, kr, kg, kb, 1);
                            vtx(pose, buf, p01.add(0, 0.002, 0), 0, 0, kr, kg, kb, 1);
                            vtx(pose, buf, p01.add(0, 0.002, 0), 0, 0, kr, kg, kb, 1);
                            vtx(pose, buf, p11.add(0, 0.002, 0), 1, 0, kr, kg, kb, 1);
                            vtx(pose, buf, p10.add(0, 0.002, 0), 1, 1, kr, kg, kb, 1);
                            vtx(pose, buf, p00.add(0, 0.002, 0), 0, 1, kr, kg, kb, 1);
                        }
                    });
        }

        // Ripple rings at the gaze point, between it and the reflected feet, and at the feet.
        double hx = Mth.lerp(0.75, gx, qx), hz = Mth.lerp(0.75, gz, qz);
        double[][] rings = {
                {0.0, gx, gz, 1.3}, {0.5, hx, hz, 0.9},
                {4.2, gx, gz, 1.7}, {4.5, qx, qz, 1.2}, {4.8, hx, hz, 1.0},
        };
        ctx.submitNodeCollector().order(6).submitCustomGeometry(
                new PoseStack(), FxTypes.haze(RIPPLE), (pose, buf) -> {
                    for (double[] rg : rings) {
                        // Each ring lives 1.8 s from its start time rg[0]. Its radius grows from
                        // 0.1 to 0.1 + rg[3].
                        float p = (float) ((u - rg[0]) / 1.8);
                        if (p <= 0 || p >= 1) {
                            continue;
                        }
                        float r = (float) (0.1 + rg[3] * smooth(p));
                        float a = 0.4f * (float) Math.pow(1 - p, 1.5) * waterFrac(mc, rg[1], rg[2]); // dies over land
                        // Sits 0.004 above the reflection plane.
                        Vec3 c = new Vec3(rg[1], ys + 0.004, rg[2]);
                        Vec3 p0 = c.add(-r, 0, -r), p1 = c.add(r, 0, -r);
                        Vec3 p2 = c.add(r, 0, r), p3 = c.add(-r, 0, r);
                        vtx(pose, buf, p0, 0, 0, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p3, 0, 1, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p2, 1, 1, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p1, 1, 0, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p1, 1, 0, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p2, 1, 1, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p3, 0, 1, 0.9f, 0.8f, 0.85f, a);
                        vtx(pose, buf, p0, 0, 0, 0.9f, 0.8f, 0.85f, a);
                    }
                });
    }

    /** Project quad point (uu,vv) of the reflected upright plane onto the water surface along the camera ray. */
    private static Vec3 project(float uu, float vv, float wob, float t, double rx, double rz, double ys) {
        // Sideways wobble of the figure's outline.
        double wv = wob * Mth.sin(vv * 9 + t * 4.5f) + 0.4 * wob * Mth.sin(vv * 23 - t * 7.0f);
        double off = (uu - 0.5) * FIG_W + wv;
        double mx = qx + rx * off, mz = qz + rz * off;
        double my = wY - vv * FIG_H;
        // Scales the ray from the camera to the mirrored point so it meets the surface height ys.
        // With cam.y = wY + 1.6 and vv = 1 (my = wY - 2.3), s = 1.588 / 3.9 ≈ 0.41. Because render
        // only gets here with cam.y >= wY + 0.2, the denominator stays positive.
        double s = (cam.y - ys) / (cam.y - my); // scale the camera ray to that point down to the water height
        return new Vec3(cam.x + (mx - cam.x) * s, ys, cam.z + (mz - cam.z) * s);
    }

    /** One tessellated vertex: world point placed relative to the camera. */
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
            float r, float g, float b, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }
}
