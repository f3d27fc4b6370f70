/*
 * Draws the afterlife level's ambience: a camera-centred field of drifting mist billboards, two
 * translucent figures (a still watcher and a runner following a walked path), timed footsteps and
 * ambient sound cues, and a slowly breathing screen vignette. register hooks render into level
 * submit collection, tick into client ticks and hud as a HUD layer. tick schedules, moves and
 * expires the figures and sounds through shared static fields that render reads via renderWatcher,
 * while render publishes the camera in visCam for visibility. All timing uses now(), a wall clock
 * that keeps running while the game is paused. Dev hooks, polled every tenth game tick, can skip
 * the mist, shorten every interval, or force a watcher, a runner or footsteps.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AfterlifeMistFx {

    private static final Identifier MIST = Ronova.id("textures/entity/fx/afterlife_mist.png");
    private static final Identifier WATCHER = Ronova.id("textures/entity/fx/watcher.png");
    private static final Identifier SPARK = Ronova.id("textures/entity/fx/soul_glow.png");
    /**
     * Eye-frame atlas; figure samples a single cell of it, u 3/7 to 4/7 and v 1/3 to 2/3.
     */
    private static final Identifier AE_FRAMES = Ronova.id("textures/gui/death/ae_frames.png");
    private static final Identifier VIG = Ronova.id("textures/gui/totem/vignette.png");

    /**
     * Mist grid cell size in blocks. render scans R_CELLS cells each way horizontally, from
     * Y_BELOW layers below to Y_ABOVE above the camera's cell: 11 × 11 × 5 = 605 cells with two
     * puff slots each, so up to 1210 puffs.
     */
    private static final int CELL = 16;
    private static final int R_CELLS = 5;
    private static final int Y_BELOW = 3;
    private static final int Y_ABOVE = 1;
    /**
     * Puffs fade in between 4 and 11 blocks from the camera and fade out between 60 and 78;
     * visibility also starts its fog at NEAR_FADE0.
     */
    private static final float NEAR_FADE0 = 4, NEAR_FADE1 = 11;
    private static final float FAR_FADE0 = 60, FAR_FADE1 = 78;
    /**
     * Drift in blocks per second of cycle time. A puff is offset by WIND × (ph − 0.5) × period, so
     * over a 24 s period it moves from −12 × WIND to +12 × WIND, about 13 blocks along x.
     */
    private static final Vec3 WIND = new Vec3(0.55, 0.04, 0.22);

    /** Picks the short interval while the fast_test dev flag is set. */
    static float iv(float normal, float fast) { return fastTest ? fast : normal; }
    /**
     * Refreshed from the fast_test dev flag every tenth game tick and read by iv for every
     * scheduling interval.
     */
    private static boolean fastTest = false;

    private AfterlifeMistFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeMistFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeMistFx::tick);
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_vignette"), AfterlifeMistFx::hud);
    }

    /**
     * Clock origin taken when the class initialises; now() returns seconds since then.
     */
    private static final long T_START = System.nanoTime();

    private static float now() {
        return (System.nanoTime() - T_START) / 1e9f;
    }

    /**
     * Stable pseudo-random value in [0, 1) for a cell and a salt k. The inputs are multiplied by
     * fixed constants, xor-mixed, and the top 24 bits are divided by 2^24. Each puff attribute
     * uses its own salt band (10+k, 20+k, … 90+k), so one cell yields unrelated height, period,
     * phase, offset, size, angle and atlas values that stay identical from frame to frame.
     */
    private static float hash(long x, long y, long z, int k) {
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L ^ (long) k * 2870177450012600261L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        return (h >>> 40) / 16777216f;
    }

    // Density by signed vertical offset from the camera: thicker below, thinning above.
    private static float density(double dy) {
        if (dy < -10) return 0.8f;
        // Between −10 and 4 the density ramps linearly with (4 − dy) / 14: dy = 4 gives 0.45, dy =
        // −10 gives 0.8 and meets the branch above, and dy = −3 gives 0.45 + 0.35 × 0.5 = 0.625.
        if (dy < 4) return 0.45f + 0.35f * (float) net.minecraft.util.Mth.clamp((-dy - -4) / 14.0, 0, 1);
        // Above 4 the density falls by 1/16 per block, floored at 0.15 of 0.45 (0.0675) from dy =
        // 17.6 upward; dy = 12 gives 0.225.
        return 0.45f * (float) Math.max(0.15, 1 - (dy - 4) / 16.0);
    }

    /** Camera of the last mist frame, for {@link #visibility}; null while no mist is drawn. */
    private static Vec3 visCam;

    /**
     * How much of a point shows through the mist from the camera, 0..1: the mist starts
     * NEAR_FADE0 out and thickens with the density at the point's height. 1 when no mist is drawn.
     */
    static float visibility(float x, float y, float z) {
        Vec3 c = visCam;
        if (c == null) return 1f;
        double d = Math.sqrt(c.distanceToSqr(x, y, z));
        // Exponential falloff exp(−(d − 4) × density / 40). A point 44 blocks out at camera
        // height, where density(0) = 0.55, gives exp(−0.55) ≈ 0.58.
        return (float) Math.exp(-Math.max(0, d - NEAR_FADE0) * density(y - c.y) / 40.0);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Cleared first so visibility reports 1 on any frame that draws no mist, including outside
        // the afterlife and under the nomist flag.
        visCam = null;
        if (!AfterlifeSkyFx.in(mc)) return;
        // With nomist set the figures still draw, but visCam stays null.
        if (noMist) { renderWatcher(ctx, ctx.levelState().cameraRenderState.pos); return; }
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        visCam = cam;
        // Camera basis from the render rotation.
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());
        float t = now();

        // Under shaders the mist uses the volumetric pipe, otherwise a soft no-depth one.
        boolean iris = FxTypes.shadersOn();
        // Stored for puff, which runs inside the deferred geometry callback and picks the dimmer
        // colour set from this field.
        IRIS = iris;
        RenderType type = iris ? FxTypes.volumeIris(MIST) : FxTypes.softNoDepthNoCull(MIST);
        // Camera cell indices. Mth.floor keeps negative coordinates in the right cell, so x = −5
        // gives cell −1, not 0.
        int ccx = Mth.floor(cam.x / CELL), ccy = Mth.floor(cam.y / CELL), ccz = Mth.floor(cam.z / CELL);
        // The order of −1 is lower than the figures' orders 1, 2 and 5. The PoseStack is fresh, so
        // vtx itself places every vertex relative to the camera.
        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            // The bounds are inclusive on both ends: 11 × 11 columns by 5 layers, with two slots
            // per cell.
            for (int cx = ccx - R_CELLS; cx <= ccx + R_CELLS; cx++)
                for (int cz = ccz - R_CELLS; cz <= ccz + R_CELLS; cz++)
                    for (int cy = ccy - Y_BELOW; cy <= ccy + Y_ABOVE; cy++)
                        for (int k = 0; k < 2; k++)
                            puff(pose, buf, cam, right, up, t, cx, cy, cz, k);
        });
        renderWatcher(ctx, cam);
    }

    private static void puff(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 right, Vec3 up, float t, int cx, int cy, int cz, int k) {
        // Anchor height is the layer base plus a hashed fraction of a cell. Density is taken at
        // this height, before any drift.
        float y0 = (cy + hash(cx, cy, cz, 10 + k)) * CELL;
        float dens = density(y0 - cam.y);
        // A slot draws only when its hash does not exceed the density, so about 80% of slots far
        // below the camera appear, and as few as about 7% high above it.
        if (hash(cx, cy, cz, k) > dens) return; // cell skipped by density

        // Cycle-phase life: each puff fades in and out on its own period, smooth sine —
        // irregular pop/unpop in waves, never a hard cut.
        float period = 24f + 20f * hash(cx, cy, cz, 20 + k);
        // The period runs from 24 to 44 s, and a hashed phase offset desynchronises the puffs.
        // Dropping the integer part keeps ph in [0, 1).
        float ph = t / period + hash(cx, cy, cz, 30 + k);
        ph -= (float) Math.floor(ph);
        float life = net.minecraft.util.Mth.sin(3.1415927f * ph); // 0→1→0 across the cycle shape

        // Drift from anchor along wind, wrapped by cycle so puffs recycle.
        Vec3 p = new Vec3((cx + hash(cx, cy, cz, 40 + k)) * CELL,
                y0,
                (cz + hash(cx, cy, cz, 50 + k)) * CELL)
                .add(WIND.scale((ph - 0.5f) * period));

        double d = p.distanceTo(cam);
        float near = (float) net.minecraft.util.Mth.clamp((d - NEAR_FADE0) / (NEAR_FADE1 - NEAR_FADE0), 0, 1);
        float far = 1f - (float) net.minecraft.util.Mth.clamp((d - FAR_FADE0) / (FAR_FADE1 - FAR_FADE0), 0, 1);
        float below = (float) net.minecraft.util.Mth.clamp((cam.y - p.y) / 24.0, 0, 1);
        // Alpha is life × near fade × far fade, weighted from 0.75 up to 0.95 for puffs 24 or more
        // blocks below. A fully grown puff 30 blocks out at camera height gets 1 × 1 × 1 × 0.75.
        float a = Math.min(1f, life * near * far * (0.75f + 0.2f * below));
        // Nearly invisible puffs emit no vertices.
        if (a < 0.01f) return;

        // Half-size is 9 to 20 blocks, so quads span 18 to 40 blocks. The angle adds a slow hashed
        // spin of at most ±0.015 rad per second.
        double s = 9 + 11 * hash(cx, cy, cz, 60 + k);
        float ang = hash(cx, cy, cz, 70 + k) * 6.283f + t * 0.03f * (hash(cx, cy, cz, 80 + k) - 0.5f);

        // The axes are the camera's right and up rotated by ang within the view plane, so every
        // puff faces the camera.
        Vec3 ax = right.scale(net.minecraft.util.Mth.cos(ang) * s).add(up.scale(net.minecraft.util.Mth.sin(ang) * s));
        Vec3 ay = up.scale(net.minecraft.util.Mth.cos(ang) * s).subtract(right.scale(net.minecraft.util.Mth.sin(ang) * s));

        int v = (int) (hash(cx, cy, cz, 90 + k) * 4); // which quadrant of the atlas
        // Bit 0 picks the left or right half of the atlas and bit 1 the top or bottom half; v = 3
        // gives u0 = 0.5 and v0 = 0.5.
        float u0 = (v & 1) * 0.5f, v0 = (v >> 1) * 0.5f;

        // Colour darkens toward puffs below the camera; under shaders it is dimmer overall.
        float r = net.minecraft.util.Mth.lerp(below, 0.52f, 0.20f);
        float g = net.minecraft.util.Mth.lerp(below, 0.20f, 0.05f);
        float b = net.minecraft.util.Mth.lerp(below, 0.24f, 0.08f);
        if (IRIS) { r = net.minecraft.util.Mth.lerp(below, 0.22f, 0.08f);
            g = net.minecraft.util.Mth.lerp(below, 0.05f, 0.015f);
            b = net.minecraft.util.Mth.lerp(below, 0.08f, 0.03f); }

        // Corners go round p in the rotated frame; p0 gets the bottom-left texture corner (v0 +
        // 0.5) and p3 the top-left.
        Vec3 p0 = p.subtract(ax).subtract(ay);
        Vec3 p1 = p.add(ax).subtract(ay);
        Vec3 p2 = p.add(ax).add(ay);
        Vec3 p3 = p.subtract(ax).add(ay);
        vtx(pose, buf, cam, p0, u0, v0 + 0.5f, r, g, b, a);
        vtx(pose, buf, cam, p1, u0 + 0.5f, v0 + 0.5f, r, g, b, a);
        vtx(pose, buf, cam, p2, u0 + 0.5f, v0, r, g, b, a);
        vtx(pose, buf, cam, p3, u0, v0, r, g, b, a);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                            Vec3 p, float u, float v, float r, float g, float b, float a) {
        // Positions are written relative to the camera with full-bright light, and the normal is
        // fixed straight up for every quad.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }

    // ===== Phantoms =====

    private static float runVanish = -1;
    /** Position the next watcher will appear at (null = placed near the player). */
    private static net.minecraft.world.phys.Vec3 stageAt;
    /**
     * Set by the runner dev hook; tickPhantoms notes the new path back out once a run starts, then
     * clears the flag.
     */
    private static boolean stageRun;
    /** Dev flag: skips the mist; the figures still render. */
    private static boolean noMist;
    /**
     * Feet position of the current watcher, or null when there is none. tick places and clears it,
     * and renderWatcher draws it.
     */
    private static net.minecraft.world.phys.Vec3 watcher;
    /**
     * All values are now() seconds. wT0 is when the watcher appeared, wGone when it began
     * vanishing (−1 while it still stands), and wSeen its accumulated sight score. nextWatcher and
     * nextCue are the next spawn and cue times, with −1 meaning unscheduled.
     */
    private static float wT0, wGone = -1, wSeen, nextWatcher = -1, nextCue = -1;
    private static final java.util.Random RND = new java.util.Random();

    private static void tick(Minecraft mc) {
        if (!AfterlifeSkyFx.in(mc) || mc.player == null) {
            // Leaving the afterlife or losing the player drops every figure and pending footstep
            // and unschedules all timers, so the next entry draws fresh intervals.
            watcher = null; RUN_PTS.clear(); STEPS.clear(); nextSteps = -1; nextRun = nextCue = nextWatcher = -1; runVanish = -1;
            return;
        }
        // Paused ticks change nothing, but now() keeps counting, so timers that came due during a
        // pause fire on the first unpaused tick.
        if (mc.isPaused()) return;
        float t = now();
        // First tick after a reset: the watcher comes in 25–60 s and the cue in 12–32 s, or 5–10 s
        // and 6–12 s under fast_test.
        if (nextWatcher < 0) {
            nextWatcher = t + iv(25 + RND.nextFloat() * 35, 5 + RND.nextFloat() * 5);
            nextCue    = t + iv(12 + RND.nextFloat() * 20, 6 + RND.nextFloat() * 6);
        }
        tickPhantoms(mc, t);

        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition();
        // Dev hooks poll every 10 game ticks.
        if (mc.level.getGameTime() % 10 == 0) {
            DevHooks hooks = DevHooks.get();
            // Flags are sampled only here, so a toggle takes effect at the next tenth tick.
            noMist = hooks.flag("nomist");
            fastTest = hooks.flag("fast_test");
            // A "watcher" value of "x y z" pins the next watcher's position;
            // the resolved position is noted back out.
            String w = hooks.read("watcher");
            if (w != null) {
                // Every read resets the pin. A value that is not three space-separated numbers
                // leaves it null, so the next watcher is placed normally.
                stageAt = null;
                try { java.lang.String[] xyz = w.split(" +"); if (xyz.length == 3)
                        stageAt = new net.minecraft.world.phys.Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])); }
                catch (Exception ignored) { }
                // Taking the hook removes the current watcher. A new one spawns on a later tick,
                // because the spawn check needs t strictly past nextWatcher, and its resolved
                // position is noted back.
                if (hooks.take("watcher")) { watcher = null; nextWatcher = t; stageWatcher = true; }
            }
        }

        // — The Watcher: a still figure that vanishes once seen or approached.
        if (watcher == null && t > nextWatcher && RonovaConfig.SCARES.get()) {
            // A pinned position wins and is used only once; otherwise place searches for a spot
            // and may return null.
            watcher = stageAt != null ? stageAt : place(mc);
            stageAt = null;
            if (stageWatcher && watcher != null) { stageWatcher = false;
                DevHooks.get().note("watcher_pos", watcher.x + " " + watcher.y + " " + watcher.z); }
            wT0 = t; wGone = -1; wSeen = 0;
            // The next watcher comes 45–100 s later (15–25 s under fast_test). When placement
            // failed, the retry comes after only 6 s.
            nextWatcher = t + iv(45 + RND.nextFloat() * 55, 15 + RND.nextFloat() * 10);
            if (watcher == null) nextWatcher = t + 6;
        }
        if (watcher != null) {
            // Vector from the eye to the watcher's head height, its feet plus 1.6.
            net.minecraft.world.phys.Vec3 to = watcher.add(0, 1.6, 0).subtract(eye);
            double dist = to.length();
            // Cosine between the view direction and that vector; 1 means looking straight at the
            // head.
            double look = mc.player.getViewVector(1f).dot(to.normalize());
            float age = t - wT0;
            if (wGone < 0) {
                // A far watcher must be nearer the view center to count as seen;
                // up close, a wider cone counts.
                float trig = (float) net.minecraft.util.Mth.clamp(25 + (34 - dist) * 2.7, 25, 85);
                // The cone half-angle is 25° at 34 blocks and beyond, widening 2.7° per block
                // nearer, capped at 85°; at 20 blocks it is 62.8°. Sightings count only after 0.8
                // s, adding 0.05 per tick, so two ticks in view (0.10 > 0.08) make it leave.
                if (look > Mth.cos(trig * 0.017453292f) && age > 0.8f) wSeen += 0.05f;
                // It also leaves when nearer than 12 blocks or older than 40 s, unless the
                // watcher_hold flag is set.
                if ((wSeen > 0.08f || dist < 12 || age > 40) && !DevHooks.get().flag("watcher_hold")) {
                    wGone = t;
                    // Near watchers vanish faster: 0.12 s within 20 blocks, otherwise 0.3 s. The
                    // soul sound is pitched between 0.55 and 0.7.
                    wGoneDur = dist < 20 ? 0.12f : 0.3f;
                    mc.level.playLocalSound(watcher.x, watcher.y + 1.5, watcher.z,
                            SoundEvents.SOUL_ESCAPE.value(), SoundSource.AMBIENT, 0.9f, 0.55f + RND.nextFloat() * 0.15f, false);
                }
            } else if (t - wGone > wGoneDur + 0.1f) {
                watcher = null;
            }
        }

        // — Psychological cues: worldspace foley around the player.
        if (t > nextCue && RonovaConfig.SCARES.get()) {
            // Cues repeat every 25–60 s (10–20 s under fast_test).
            nextCue = t + iv(25 + RND.nextFloat() * 35, 10 + RND.nextFloat() * 10);
            cue(mc, eye);
        }
    }

    /** Finds a standable spot 20-34 blocks out, to the side of or behind the player. */
    private static net.minecraft.world.phys.Vec3 place(Minecraft mc) {
        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition();
        float yaw = mc.player.getYRot();
        for (int tries = 0; tries < 12; tries++) {
            // Yaw offset of ±95° to ±165°. After 12 failed tries, null tells tick to retry the
            // placement later.
            float off = (RND.nextBoolean() ? 1 : -1) * (95 + RND.nextFloat() * 70); // never ahead
            float a = (yaw + off) * 0.017453292f;
            double d = 20 + RND.nextFloat() * 14;
            // A yaw a points along (−sin a, cos a), the horizontal direction of the player's view
            // vector.
            int x = Mth.floor(eye.x - net.minecraft.util.Mth.sin(a) * d);
            int z = Mth.floor(eye.z + net.minecraft.util.Mth.cos(a) * d);
            // Scans down from 6 above to 13 below eye level. The first height with a sturdy floor
            // and two air blocks above wins, and its block-centre feet position is returned.
            for (int y = Mth.floor(eye.y) + 6; y > Mth.floor(eye.y) - 14; y--) {
                BlockPos fl = new BlockPos(x, y - 1, z);
                if (mc.level.getBlockState(fl).isFaceSturdy(mc.level, fl, Direction.UP)
                        && mc.level.getBlockState(fl.above()).isAir()
                        && mc.level.getBlockState(fl.above(2)).isAir())
                    return new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    /**
     * Plays one of three sounds, chosen evenly, at a random bearing 7–17 blocks out and from 1
     * below to 2 above eye height.
     */
    private static void cue(Minecraft mc, net.minecraft.world.phys.Vec3 eye) {
        float a = RND.nextFloat() * 6.283f;
        double d = 7 + RND.nextFloat() * 10;
        double x = eye.x + Mth.cos(a) * d,
               y = eye.y - 1 + RND.nextFloat() * 3,
               z = eye.z + Mth.sin(a) * d;
        int k = RND.nextInt(3);
        net.minecraft.sounds.SoundEvent s = k == 0 ? SoundEvents.SOUL_ESCAPE.value()
                : k == 1 ? SoundEvents.WARDEN_HEARTBEAT : SoundEvents.AMBIENT_CAVE.value();
        float vol = k == 0 ? 0.8f : k == 1 ? 0.5f : 0.7f;
        float pitch = k == 0 ? 0.5f + RND.nextFloat() * 0.2f
                : k == 1 ? 0.7f : 0.8f + RND.nextFloat() * 0.3f;
        mc.level.playLocalSound(x, y, z, s, SoundSource.AMBIENT, vol, pitch, false);
        // The heartbeat's second, quieter copy passes true for the distance-delay argument, so it
        // lands after the first.
        if (k == 1) mc.level.playLocalSound(x, y, z, s, SoundSource.AMBIENT, vol * 0.8f, pitch, true); // double hit
    }


    /** How long the watcher takes to vanish; set when it leaves. */
    private static float wGoneDur = 0.8f;

    /**
     * Built lazily by figure on first use and reused for every figure after that.
     */
    private static PlayerModel model;
    /**
     * Shader state from the last mist frame, read by puff for its colours.
     */
    private static boolean IRIS;

    // ===== The Runner — moving presences through the distance =====

    private static final java.util.List<Vec3> RUN_PTS = new java.util.ArrayList<>();
    /**
     * runLen is the path length in steps (point count − 1), and the run lasts runLen / RUN_SPEED
     * seconds; 30 steps at 6.5 per second take about 4.6 s.
     */
    private static float runLen, runT0, nextRun = -1;
    private static final float RUN_SPEED = 6.5f;
    /**
     * Set by the watcher dev hook; the next spawned watcher notes its position and clears the
     * flag.
     */
    private static boolean stageWatcher;

    /**
     * Up to 300 random columns 85–165 blocks away are tried, each at walkable heights from a
     * random start down to 70 below eye level. From a start the path walks up to 60 steps over the
     * eight compass neighbours, preferring straight ahead over a 45° turn, and level ground over
     * up or down. It never revisits a block. The first path that passes the checks below fills
     * RUN_PTS and sets the timing.
     */
    private static boolean startRun(Minecraft mc) {
        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition();
        int[][] dirs = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        for (int tries = 0; tries < 300; tries++) {
            float a = RND.nextFloat() * 6.2831855f;
            double d = 85 + RND.nextFloat() * 80;
            int x = Mth.floor(eye.x - net.minecraft.util.Mth.sin(a) * d);
            int z = Mth.floor(eye.z + net.minecraft.util.Mth.cos(a) * d);
            int top = Mth.floor(eye.y) + 70, bottom = Mth.floor(eye.y) - 70;
            for (int y = bottom + RND.nextInt(top - bottom); y > bottom; y--) {
                if (!walkable(mc, x, y, z)) continue;
                int di = RND.nextInt(8);
                java.util.List<Vec3> pts = new java.util.ArrayList<>();
                java.util.Set<Long> seen = new java.util.HashSet<>();
                int cx = x, cy = y, cz = z;
                pts.add(new Vec3(cx + 0.5, cy, cz + 0.5));
                seen.add(BlockPos.asLong(cx, cy, cz));
                for (int step = 0; step < 60; step++) {
                    boolean moved = false;
                    for (int turn : new int[]{0, 1, -1}) {
                        int k = Math.floorMod(di + turn, 8);
                        int nx = cx + dirs[k][0], nz = cz + dirs[k][1];
                        for (int dy : new int[]{0, 1, -1}) {
                            int ny = cy + dy;
                            if (seen.contains(BlockPos.asLong(nx, ny, nz)) || !walkable(mc, nx, ny, nz)) continue;
                            // Steps that would come within 75 blocks of the eye are refused, so
                            // the path stays far out.
                            if (eye.distanceTo(new Vec3(nx + 0.5, ny, nz + 0.5)) > 75) {
                                cx = nx; cy = ny; cz = nz; di = k; moved = true;
                                break;
                            }
                        }
                        if (moved) break;
                    }
                    if (!moved) break;
                    seen.add(BlockPos.asLong(cx, cy, cz));
                    pts.add(new Vec3(cx + 0.5, cy, cz + 0.5));
                }
                // Fewer than 17 points, that is under 16 steps, sends the search on to the next
                // height.
                if (pts.size() < 17) continue;
                Vec3 first = pts.get(0), last = pts.get(pts.size() - 1);
                // Rejects winding paths whose horizontal start-to-end span is under 0.75 block per
                // step (a 20-step path needs 15 blocks), and paths ending more than 2 blocks
                // nearer the eye than they began.
                if (new Vec3(last.x - first.x, 0, last.z - first.z).length() < 0.75 * (pts.size() - 1)
                        || last.distanceTo(eye) < first.distanceTo(eye) - 2) continue;
                RUN_PTS.clear();
                RUN_PTS.addAll(pts);
                runLen = pts.size() - 1;
                runT0 = now();
                return true;
            }
        }
        return false;
    }

    /**
     * Position at path length l in steps, clamped to the ends and interpolated between
     * neighbouring points, plus a flattened heading from one point behind to three ahead. l = 2.4
     * lerps points 2 and 3 by 0.4 and heads from point 1 to point 5. At l = n, i0 is held at n −
     * 1, so f = 1 lands exactly on the last point.
     */
    private static net.minecraft.world.phys.Vec3[] runAt(float l) {
        int n = RUN_PTS.size() - 1;
        float c = net.minecraft.util.Mth.clamp(l, 0, n);
        int i0 = Math.min(n - 1, (int) c);
        float f = c - i0;
        Vec3 a = RUN_PTS.get(i0), b = RUN_PTS.get(i0 + 1);
        Vec3 ahead = RUN_PTS.get(Math.min(n, i0 + 3)).subtract(RUN_PTS.get(Math.max(0, i0 - 1)));
        return new Vec3[]{a.lerp(b, f), new Vec3(ahead.x, 0, ahead.z)};
    }

    /**
     * Same footing test as place: a sturdy top face below, and air at the feet and head.
     */
    private static boolean walkable(Minecraft mc, int x, int y, int z) {
        BlockPos fl = new BlockPos(x, y - 1, z);
        return mc.level.getBlockState(fl).isFaceSturdy(mc.level, fl, Direction.UP)
                && mc.level.getBlockState(fl.above()).isAir()
                && mc.level.getBlockState(fl.above(2)).isAir();
    }

    // ===== Footsteps =====

    private static float nextSteps = -1;

    private static final java.util.List<double[]> STEPS = new java.util.ArrayList<>(); // {time,x,y,z,pitch}

    /**
     * Queues 10 to 18 timed steps along a straight line that starts 14–36 blocks from the player.
     * A third of the walks are runs with 1.1-block strides every 0.27 s; the rest use 0.75-block
     * strides every 0.46 s. Each step keeps the player's current y and gets up to 0.04 s of jitter
     * and a pitch of 0.82–0.98.
     */
    private static void startSteps(Minecraft mc) {
        Vec3 me = mc.player.position();
        float a = RND.nextFloat() * 6.2831855f;
        double d = 14 + RND.nextFloat() * 22;
        Vec3 from = me.add(net.minecraft.util.Mth.cos(a) * d, 0, net.minecraft.util.Mth.sin(a) * d);
        float walkA = RND.nextFloat() * 6.2831855f; // unrelated to facing
        Vec3 dir = new Vec3(net.minecraft.util.Mth.cos(walkA), 0, net.minecraft.util.Mth.sin(walkA));
        boolean run = RND.nextInt(3) == 0;
        int n = 10 + RND.nextInt(9);
        float t = now(), gap = run ? 0.27f : 0.46f;
        for (int i = 0; i < n; i++) {
            Vec3 p = from.add(dir.scale(i * (run ? 1.1 : 0.75)));
            STEPS.add(new double[]{t + i * gap + RND.nextFloat() * 0.04, p.x, me.y, p.z, 0.82 + RND.nextFloat() * 0.16});
        }
    }

    /**
     * Called from tick after its reset and pause checks. It schedules and expires the runner,
     * starts footstep trails and plays steps as they come due.
     */
    private static void tickPhantoms(Minecraft mc, float t) {
        // First call after a reset: the runner comes in 120–300 s and footsteps in 600–1080 s, or
        // 8 s and 20 s under fast_test.
        if (nextRun < 0) {
            nextRun = t + iv(120 + RND.nextFloat() * 180, 8);
            nextSteps = t + iv(600 + RND.nextFloat() * 480, 20);
        }
        if (mc.level.getGameTime() % 10 == 0) {
            if (DevHooks.get().take("runner")) { nextRun = t; stageRun = true; }
            if (DevHooks.get().take("steps")) nextSteps = t;
        }
        // The runner finishes its run — or a player chases it off.
        if (!RUN_PTS.isEmpty() && (t - runT0 > runLen / RUN_SPEED + 0.2f
                || (runVanish >= 0 && t - runVanish > 0.35f))) { RUN_PTS.clear(); runVanish = -1; }
        // A new run starts only after the old one is cleared. On success the next run is 180–420 s
        // away (25–35 s fast); a failed search retries after 20 s (5 s fast).
        if (RUN_PTS.isEmpty() && t > nextRun && RonovaConfig.SCARES.get()) {
            boolean okRun = startRun(mc);
            nextRun = okRun ? t + iv(180 + RND.nextFloat() * 240, 25 + RND.nextFloat() * 10) : t + iv(20, 5);
            // The note lists the start x y z, the middle point's x and z, and the length in steps.
            if (stageRun && !RUN_PTS.isEmpty()) { stageRun = false;
                DevHooks.get().note("runner_pos", RUN_PTS.get(0).x + " " + RUN_PTS.get(0).y + " " + RUN_PTS.get(0).z
                        + " " + RUN_PTS.get(RUN_PTS.size() / 2).x + " " + RUN_PTS.get(RUN_PTS.size() / 2).z + " " + runLen); }
        }
        if (t > nextSteps && RonovaConfig.SCARES.get()) {
            startSteps(mc);
            // Trails recur every 780–1020 s, or 45–60 s under fast_test.
            nextSteps = t + iv(780 + RND.nextFloat() * 240, 45 + RND.nextFloat() * 15);
        }
        // Each due step is removed and played only once; steps not yet due stay queued.
        for (java.util.Iterator<double[]> it = STEPS.iterator(); it.hasNext(); ) {
            double[] s = it.next();
            if (t < s[0]) continue;
            it.remove();
            double d = Math.sqrt(mc.player.distanceToSqr(s[1], s[2], s[3]));
            // Volume grows with distance as d / 16 × 1.5, so a step 16 blocks away plays at 1.5
            // and one 32 blocks away at 3.0.
            mc.level.playLocalSound(s[1], s[2], s[3], net.minecraft.sounds.SoundEvents.STONE_STEP,
                    net.minecraft.sounds.SoundSource.AMBIENT, (float) (d / 16.0 * 1.5), (float) s[4], false);
        }
    }

    /**
     * Draws both figures from the state tick leaves behind. It also sets runVanish itself when the
     * runner comes within 65 blocks of the camera.
     */
    private static void renderWatcher(LevelRenderHooks.Context ctx, Vec3 cam) {
        float t = now();
        // The watcher fades in, then sinks away once it leaves.
        if (watcher != null) {
            float age = t - wT0;
            float in = net.minecraft.util.Mth.clamp(age / 3.0f, 0, 1);          // 3s gathering
            float out = wGone < 0 ? 1 : 1 - net.minecraft.util.Mth.clamp((t - wGone) / wGoneDur, 0, 1);
            Vec3 d = cam.subtract(watcher);
            // Alpha is in² × out, so it is 0.25 at 1.5 s; gone = 1 − out drives the sinking in
            // figure. The yaw turns the figure toward the camera using the same (−sin, cos)
            // convention as place.
            figure(ctx, cam, watcher, (float) Math.toDegrees(Math.atan2(-d.x, d.z)), in * in * out, 1 - out, 0, 0, t);
        }
        // The runner follows its path, fading at the ends or when approached.
        if (!RUN_PTS.isEmpty()) {
            float rt = t - runT0;
            float len = runLen / RUN_SPEED;
            Vec3[] ad = runAt(rt * RUN_SPEED);
            // Once set, the runner fades over 0.3 s, and tickPhantoms clears it 0.35 s after this
            // time.
            if (runVanish < 0 && ad[0].distanceTo(cam) < 65) runVanish = t;
            float a = net.minecraft.util.Mth.clamp(rt / 0.6f, 0, 1) * net.minecraft.util.Mth.clamp((len - rt) / 0.6f, 0, 1)
                    * (runVanish < 0 ? 1 : 1 - net.minecraft.util.Mth.clamp((t - runVanish) / 0.3f, 0, 1));
            // Alpha ramps in over the first 0.6 s and out over the last 0.6 s of the run, times
            // the vanish fade. The walk animation advances 3.2 units per path step.
            figure(ctx, cam, ad[0], (float) Math.toDegrees(Math.atan2(-ad[1].x, ad[1].z)),
                    a, 0, rt * RUN_SPEED * 3.2f, 1, t);
        }
    }

    /**
     * Submits one ghost: the player model tinted to alpha 215 × a, plus two eye layers. The stack
     * mirrors x and y at 0.9375 scale and shifts down 1.501, matching the usual living-entity
     * setup, and the figure sinks gone² × 1.95 blocks.
     */
    private static void figure(LevelRenderHooks.Context ctx, Vec3 cam, Vec3 feet, float yaw, float a, float gone, float walk, float walkSpeed, float t) {
        // Nearly invisible figures submit nothing.
        if (a < 0.01f) return;
        if (model == null) model = new PlayerModel(LayerDefinition
                .create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(), false);
        AvatarRenderState st = new AvatarRenderState();
        st.id = Integer.MIN_VALUE;
        st.walkAnimationPos = walk;
        st.walkAnimationSpeed = walkSpeed;
        PoseStack ps = new PoseStack();
        // Vanishing figures sink into the floor.
        float sink = gone * gone * 1.95f;
        ps.translate(feet.x - cam.x, feet.y - cam.y - sink, feet.z - cam.z);
        ps.rotateDegrees(Axis.YP, 180.0f - yaw);
        // Lean forward while running.
        if (walkSpeed > 0) ps.rotateDegrees(Axis.XP, -12.0f);
        ps.scale(-0.9375f, -0.9375f, 0.9375f);
        ps.translate(0, -1.501f, 0);
        // Full-bright translucent ghost body.
        ctx.submitNodeCollector().order(5).submitModel(model, st, ps,
                RenderTypes.entityTranslucent(WATCHER), 0xF000F0, OverlayTexture.NO_OVERLAY,
                ARGB.color((int) (215 * a), 0xFF, 0xFF, 0xFF), null, 0);

        // — Glowing eyes on the face, pulsing slightly.
        float e = a * (0.85f + 0.15f * net.minecraft.util.Mth.sin(t * 2.3f));
        // Face direction uses the same yaw convention; side is face turned 90° in the horizontal
        // plane.
        Vec3 face = new Vec3(-net.minecraft.util.Mth.sin(yaw * 0.017453292f), 0, net.minecraft.util.Mth.cos(yaw * 0.017453292f));
        Vec3 side = new Vec3(-face.z, 0, face.x);
        // Tilt the face down to match the running lean.
        if (walkSpeed > 0) face = face.add(0, -0.21, 0).normalize();
        // up is perpendicular to both face and side. It points straight up while standing and
        // tilts back with the face during the lean.
        Vec3 up = face.cross(side).scale(-1).normalize();
        // Eyes sit 1.66 above the feet and 0.245 forward. While running they shift a further 0.33
        // forward and 0.04 down to follow the leaning head.
        Vec3 head = feet.add(0, 1.66 - sink, 0).add(face.scale(0.245));
        if (walkSpeed > 0) head = head.add(new Vec3(face.x, 0, face.z).normalize().scale(0.33)).add(0, -0.04, 0);
        // Under shaders the eyes use the lit pipe instead of the glow pipe.
        boolean iris = FxTypes.shadersOn();
        Vec3 hd = head, fc = face, sd = side, upv = up;
        float boost = FxTypes.glowBoost();
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(),
                iris ? FxTypes.lit(SPARK) : FxTypes.glow(SPARK), (pose, buf) -> {
                    float f = e * (iris ? 1 : boost); // overbright for bloom
                    // Without shaders the colour carries the intensity as an overbright dark red.
                    // With shaders the colour is fixed and the alpha carries up to 0.7 × f.
                    float r = iris ? 1 : 0.9f * f, g = iris ? 0.08f : 0.06f * f, b = iris ? 0.12f : 0.09f * f;
                    float al = iris ? Math.min(1, 0.7f * f) : 1;
                    for (int k = -1; k <= 1; k += 2) {
                        // Eyes sit 0.105 to each side, 0.004 in front of the face; each glow quad
                        // is 0.26 wide and 0.18 tall.
                        Vec3 c = hd.add(sd.scale(0.105 * k)).add(fc.scale(0.004));
                        quad(pose, buf, cam, c, sd.scale(0.13), upv.scale(0.09), 0, 0, 1, 1, r, g, b, al);
                    }
                });
        // Eye frame from the atlas over the glow, mirrored for the left eye.
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), FxTypes.lit(AE_FRAMES), (pose, buf) -> {
            // A single atlas cell: the fourth of seven columns, in the middle of three rows.
            float u0 = 3 / 7f, v0 = 1 / 3f, u1 = 4 / 7f, v1 = 2 / 3f;
            for (int k = -1; k <= 1; k += 2) {
                // Placed 0.008 forward, ahead of the glow at 0.004, so the frame layers over it.
                Vec3 c = hd.add(sd.scale(0.105 * k)).add(fc.scale(0.008));
                float ua = k < 0 ? u0 : u1, ub = k < 0 ? u1 : u0;
                // Frame quads are 0.2 wide and 0.1 tall. v1 goes on the lower edge, and swapping
                // ua and ub flips the texture across.
                quad(pose, buf, cam, c, sd.scale(0.1), upv.scale(0.05), ua, v1, ub, v0, 1, 1, 1, Math.min(1, e));
            }
        });
    }

    /**
     * Emits the four corners, then the same four in reverse, so the quad gets both windings and
     * shows from either side. Corners run −ax−ay, +ax−ay, +ax+ay, −ax+ay, with (u0, v0) on the
     * first.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 c, Vec3 ax, Vec3 ay, float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int o : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) vtx(pose, buf, cam, q[o], uv[o][0], uv[o][1], r, g, b, a);
    }

    private static void hud(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only inside the afterlife, and only while the HUD is shown.
        if (!AfterlifeSkyFx.in(mc) || mc.gui.hud.isHidden()) return;
        // breath cycles between 0 and 1 about every 10.5 s (2π / 0.6), which moves the alpha
        // between 95 and 140 of 255.
        float breath = 0.5f + 0.5f * net.minecraft.util.Mth.sin(now() * 0.6f);
        int w = g.guiWidth(), h = g.guiHeight();
        g.pose().pushMatrix();
        // Stretch the vignette over the screen from the center, slightly past the edges;
        // its alpha breathes slowly.
        g.pose().translate(w / 2f, h / 2f);
        // Scaling by w / 256 × 1.1 lets the 256-unit blit centred at −128 cover 110% of the
        // screen; on a 480 × 270 GUI the image spans 528 × 297.
        g.pose().scale(w / 256f * 1.1f, h / 256f * 1.1f);
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, VIG,
                -128, -128, 0, 0, 256, 256, 256, 256,
                net.minecraft.util.ARGB.color((int) (95 + 45 * breath), 40, 2, 10));
        g.pose().popMatrix();
    }
}
