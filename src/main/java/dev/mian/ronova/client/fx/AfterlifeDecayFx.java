/*
 * Client-side afterlife visuals for a decay ability and a reborn flash. onDecay queues a timed
 * decay entry, reborn queues a flash entry plus petal motes, and burst adds free mote sprays.
 * Every tick, tick() spawns vanilla particles and mote records for each decay entry and prunes
 * expired ones. Each frame, render() draws the motes, flashes, shockwave rings and light beams as
 * textured quads. All state lives in three static lists of double arrays stamped with
 * System.nanoTime, so ages run on wall-clock time; register() must install both hooks for anything
 * to advance or draw.
 */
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
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Static-only holder; all effect state is class-level and shared by every caller.
 */
public final class AfterlifeDecayFx {

    /**
     * The one soft texture used for every mote, ring and column quad drawn here.
     */
    private static final Identifier SOFT =
        Ronova.id("textures/entity/fx/flame_soft.png");

    /** [x, y, z, startedAtNanos, durationS, breakBurstFired(0/1)] */
    private static final List<double[]> ACTIVE = new ArrayList<>();
    /** [x, y, z, vx, vy, vz, startedNs, lifeS, r, g, b, size] */
    private static final List<double[]> MOTES = new ArrayList<>();
    /** Mote palette, picked at random: [r, g, b]. */
    private static final float[][] LIFE = {
        {1f, 0.86f, 0.40f},  // warm ember gold
        {0.75f, 1f, 0.45f},  // soft new-green
        {1f, 0.60f, 0.85f},  // rose petal
        {1f, 0.95f, 0.75f}   // pale blossom
    };
    /**
     * One unseeded generator shared by every spawn path, so patterns differ between runs.
     */
    private static final Random RND = new Random();
    private static final float PULL = 1.3f;
    private static final float RISE = 1.6f;

    private AfterlifeDecayFx() {}

    /**
     * Render hook draws, tick hook spawns and prunes; without both, queued entries would never
     * appear or expire.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeDecayFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeDecayFx::tick);
    }

    /**
     * Starts a reborn flash (expanding ring and rising column) below {@code top},
     * with a spray of rising petal motes.
     */
    public static void reborn(Vec3 top) {
        // Entry layout is [x, y, z, startNs]; the base sits 3.9 below top, so for top.y = 70 the
        // ring is drawn at 68.18 and the column starts at 68.5 and rises to 86.5.
        REBORN.add(new double[] { top.x, top.y - 3.9, top.z, System.nanoTime() });
        // petals rise along the reborn tree
        for (int i = 0; i < 40; i++) {
            // Forty petals start 1.6 below top with vertical speed 1.2 to 3.6; because render
            // damps velocity, a petal climbs at most vy/1.2, about 3 blocks for the fastest.
            mote(top.x + RND.nextGaussian() * 0.6, top.y - 1.6,
                top.z + RND.nextGaussian() * 0.6,
                RND.nextGaussian() * 0.5, 1.2 + RND.nextDouble() * 2.4, RND.nextGaussian() * 0.5,
                1.4f + RND.nextFloat() * 1.2f, 0.07 + RND.nextDouble() * 0.08, System.nanoTime());
        }
    }

    /**
     * Reborn flash entries; pruned only in render after 2.5 seconds, never by tick.
     */
    private static final List<double[]> REBORN = new ArrayList<>();

    /** True while a decay is playing within one block (x/z) of this spot. */
    public static boolean dying(Vec3 top) {
        // Height is ignored, so a query at (11.2, 90, 10.0) matches a decay at (10.5, 64, 10.5).
        for (double[] a : ACTIVE) {
            if (Math.abs(a[0] - top.x) < 1.0 && Math.abs(a[2] - top.z) < 1.0) return true;
        }
        return false;
    }

    public static void onDecay(ClientLevel level, AbilityFxPayload p) {
        // aux.x is divided by 20 to get seconds and floored at one second: aux.x 60 gives 3 s,
        // aux.x 0 gives 1 s; the last slot is the end-burst flag.
        ACTIVE.add(new double[] { p.pos().x, p.pos().y, p.pos().z,
            System.nanoTime(), Math.max(1.0, p.aux().x / 20.0), 0 });
    }

    private static float age(double[] a, long now) {
        // Index 3 holds the start timestamp in both the decay and reborn layouts, so this works
        // for either.
        return (float) ((now - (long) a[3]) / 1_000_000_000.0);
    }

    /**
     * Scatter a burst of float-away ember motes. {@code speed} scales the random
     * velocity on each axis, with an extra upward lift. A null {@code col} picks
     * from the palette per mote; a color gives a single-hue burst.
     */
    public static void burst(Vec3 c, int n, float[] col, double speed) {
        burst(c, n, col, speed, Vec3.ZERO);
    }

    /** {@link #burst} plus a shared drift added to every mote's velocity. */
    public static void burst(Vec3 c, int n, float[] col, double speed, Vec3 drift) {
        // One timestamp for the whole burst, so its motes fade on the same clock.
        long now = System.nanoTime();
        for (int k = 0; k < n; k++) {
            double vx = RND.nextGaussian() * speed + drift.x;
            // The vertical mean is shifted up by 0.4 times speed; with speed 1.0 motes drift
            // upward at 0.4 on average.
            double vy = RND.nextGaussian() * speed + speed * 0.4 + drift.y; // + rise jet
            double vz = RND.nextGaussian() * speed + drift.z;
            // A supplied colour must hold at least three channels, read as r, g, b.
            float[] cc = col != null ? col : LIFE[RND.nextInt(LIFE.length)];
            // Burst motes live 0.6 to 1.3 s and are 0.07 to 0.16 in size, shorter-lived than the
            // decay motes.
            MOTES.add(new double[]{c.x, c.y, c.z, vx, vy, vz, now,
                0.6 + RND.nextDouble() * 0.7, cc[0], cc[1], cc[2],
                0.07 + RND.nextDouble() * 0.09});
        }
    }

    private static void mote(double x, double y, double z, double vx, double vy, double vz,
                             float life, double size, long now) {
        // Colour is always drawn from the palette; callers wanting a fixed hue use burst instead.
        float[] c = LIFE[RND.nextInt(LIFE.length)];
        MOTES.add(new double[]{x, y, z, vx, vy, vz, now, life, c[0], c[1], c[2], size});
    }

    private static void tick(Minecraft mc) {
        long now = System.nanoTime();
        // Expired motes are pruned before the afterlife check so this runs every tick, even while
        // paused.
        MOTES.removeIf(m -> (now - (long) m[6]) / 1_000_000_000.0 > m[7]);
        // Leaving the afterlife sky or losing the level drops decays and motes; reborn flashes are
        // left for render to expire.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) {
            ACTIVE.clear(); MOTES.clear(); return;
        }
        // Pausing stops spawning, but ages keep advancing on the wall clock, so a decay can finish
        // unseen during a pause.
        if (mc.isPaused()) return;

        // Walks backwards so remove(i) does not shift entries not yet visited.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            double[] a = ACTIVE.get(i);
            // k is progress through the decay duration; entries stay until k reaches 1.4 so
            // post-decay effects can still play, e.g. a 3 s decay is removed after 4.2 s.
            float age = age(a, now), dur = (float) a[4], k = age / dur;
            if (k > 1.4f) { ACTIVE.remove(i); continue; }
            double cx = a[0], h = a[1], cz = a[2];
            // Far decays spawn nothing but still age and expire; their end-burst flag stays 0
            // until the player comes within 96 blocks.
            if (mc.player.distanceToSqr(cx, h, cz) > 96 * 96) continue;
            ClientLevel l = mc.level;

            // DECAY phase
            if (k < 1f) {
                // Rate falls from 7 at k = 0 to 1 at k = 1; the random half-unit jitter in the
                // loop bound dithers fractions, so rate 3.4 yields 4 motes 40% of the time and 3
                // otherwise.
                float rate = 6f * (1f - k) + 1f;                              // slows as k grows
                for (int n = 0; n < rate + RND.nextFloat() - 0.5f; n++) {
                    double x, y, z;
                    // One mote in three goes to one of four corner spots 3 blocks out and 6.5 to
                    // 8.5 up.
                    if (RND.nextInt(3) == 0) {                                 // column corners
                        int sx = RND.nextBoolean() ? 1 : -1, sz = RND.nextBoolean() ? 1 : -1;
                        x = cx + sx * 3 + RND.nextGaussian() * 1.1;
                        z = cz + sz * 3 + RND.nextGaussian() * 1.1;
                        y = h + 6.5 + RND.nextDouble() * 2.0;
                    } else {                                                  // canopy
                        // Square root of the random radius spreads points evenly over the disk
                        // area instead of bunching at the centre.
                        double r = Math.sqrt(RND.nextDouble()) * 5.5;
                        double ang = RND.nextDouble() * Math.PI * 2;
                        x = cx + Math.cos(ang) * r; z = cz + Math.sin(ang) * r;
                        y = h + 2.1 + RND.nextDouble() * 0.6;
                    }
                    // Decay motes are larger (0.12 to 0.26) and longer-lived (1.6 to 3.2 s) than
                    // burst motes.
                    mote(x, y, z, RND.nextGaussian() * 0.15, 0.6 + RND.nextDouble() * 0.9,
                        RND.nextGaussian() * 0.15, 1.6f + RND.nextFloat() * 1.6f,
                        0.12 + RND.nextDouble() * 0.14, now);
                }
                // leaves falling from each corner (~55% chance per corner): pink
                // blossom early, brown later, none at the very end.
                for (int sx2 = -1; sx2 <= 1; sx2 += 2) for (int sz2 = -1; sz2 <= 1; sz2 += 2) {
                    // Each corner independently gets a leaf 55% of the time, so zero to four
                    // leaves per tick.
                    if (RND.nextFloat() > 0.55f) continue;
                    double x = cx + sx2 * 3 + (RND.nextDouble() - 0.5) * 3,
                           z = cz + sz2 * 3 + (RND.nextDouble() - 0.5) * 3, y = h + 7 + RND.nextDouble() * 1.5;
                    if (k < 0.45f) l.addParticle(ParticleTypes.CHERRY_LEAVES, x, y, z, 0, 0, 0);        // pink blossom burst
                    else if (k < 0.95f) {                                      // canopy rotting brown
                        // Two packed RGB browns, picked at random per leaf.
                        int brown = RND.nextBoolean() ? 0x8A6A3A : 0x6E5530;
                        l.addParticle(ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, brown), x, y, z, 0, 0, 0);
                    }
                }
                // Ash starts after a quarter of the decay and keeps falling, 80% of ticks, until
                // the decay phase ends.
                if (k > 0.25f && RND.nextFloat() < 0.8f) {                     // ash flake
                    double r = Math.sqrt(RND.nextDouble()) * 6, ang = RND.nextDouble() * Math.PI * 2;
                    l.addParticle(ParticleTypes.WHITE_ASH, cx + Math.cos(ang) * r, h + 2.2 + RND.nextDouble() * 2,
                        cz + Math.sin(ang) * r, 0, 0, 0);
                }
                // Cloud puffs appear only between k 0.45 and 0.85, drifting slowly upward from
                // within 1.5 blocks of the centre.
                if (k > 0.45f && k < 0.85f && RND.nextFloat() < 0.5f) {        // rot miasma over the platform
                    double r = RND.nextDouble() * 1.5, ang = RND.nextDouble() * Math.PI * 2;
                    l.addParticle(ParticleTypes.CLOUD, cx + Math.cos(ang) * r, h + 2.1, cz + Math.sin(ang) * r,
                        0, 0.03 + RND.nextDouble() * 0.03, 0);
                }
            }

            // rising motes while the beam is up
            if (age > 1.3f && age < 2.9f) {
                // Runs on absolute age, not k, so it continues after the decay phase; vertical
                // speeds of 4 to 8 mean climbs of at most about 3.3 to 6.7 blocks.
                for (int n = 0; n < 5; n++) {
                    mote(cx + RND.nextGaussian() * 0.35, h + 2.5 + RND.nextDouble(),
                        cz + RND.nextGaussian() * 0.35, RND.nextGaussian() * 0.1,
                        4.0 + RND.nextDouble() * 4.0, RND.nextGaussian() * 0.1, 1.2f + RND.nextFloat() * 0.8f,
                        0.08 + RND.nextDouble() * 0.08, now);
                }
            }
            if (k >= 1f && a[5] == 0) {                                        // one-time burst when decay ends
                // The flag is written into the shared array, so the 44-mote burst fires once even
                // though the entry lingers until k = 1.4.
                a[5] = 1;
                for (int n = 0; n < 44; n++) {
                    mote(cx + RND.nextGaussian() * 0.5, h + 2.5, cz + RND.nextGaussian() * 0.5,
                        RND.nextGaussian() * 0.6, 1.5 + RND.nextDouble() * 2.5, RND.nextGaussian() * 0.6,
                        1.2f + RND.nextFloat() * 1.2f, 0.06 + RND.nextDouble() * 0.06, now);
                }
            }
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Skips all work when nothing is queued or the player is outside the afterlife sky.
        if (mc.level == null || (ACTIVE.isEmpty() && MOTES.isEmpty() && REBORN.isEmpty())
            || !AfterlifeSkyFx.in(mc)) return;
        long now = System.nanoTime();
        net.minecraft.world.phys.Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Camera right and up axes let mote quads face the viewer.
        org.joml.Vector3f r3 = rot.transform(new org.joml.Vector3f(1, 0, 0));
        org.joml.Vector3f u3 = rot.transform(new org.joml.Vector3f(0, 1, 0));
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(r3.x(), r3.y(), r3.z());
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(u3.x(), u3.y(), u3.z());
        final float boost = FxTypes.glowBoost();
        final RenderType type = FxTypes.glow(SOFT);
        // When the render type culls back faces, each quad is also emitted with reversed winding
        // so it shows from both sides.
        final boolean both = !FxTypes.noCull(type);
        // Flashes expire here after 2.5 s, outlasting the 2.2 s column fade.
        REBORN.removeIf(r -> (now - (long) r[3]) / 1e9 > 2.5);
        // The collector gets a callback; copying the lists keeps later adds and removals by tick,
        // reborn or burst from affecting its iteration.
        final java.util.List<double[]> motes = java.util.List.copyOf(MOTES);
        final java.util.List<double[]> active = java.util.List.copyOf(ACTIVE);
        final java.util.List<double[]> reborn = java.util.List.copyOf(REBORN);
        // A fresh identity pose is used because v already makes every position camera-relative.
        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            // motes: camera-facing sprites with a wider, dimmer halo
            for (double[] m : motes) {
                float age = (float) ((now - (long) m[6]) / 1e9);
                float k = age / (float) m[7];
                if (k < 0f || k > 1f) continue;
                // Position integrates a velocity decaying as e^(-1.2t): offset = v·(1 -
                // e^(-1.2t))/1.2, so vy 2.4 climbs 1.40 blocks after 1 s and never more than 2.
                double drag = 1 - Math.exp(-age * 1.2);
                // The sine and cosine sway uses size as a phase seed so neighbouring motes wobble
                // out of step.
                net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(
                    m[0] + m[3] * drag / 1.2 + 0.15 * Math.sin(age * 3f + m[11] * 90),
                    m[1] + m[4] * drag / 1.2,
                    m[2] + m[5] * drag / 1.2 + 0.15 * Math.cos(age * 2.6 + m[11] * 70));
                // Brightness ramps up over the first 15% of life, then scales by (1 - k) and a 0.7
                // to 1.0 flicker; at k = 0.5 it is half strength before flicker.
                float a = (k < 0.15f ? k / 0.15f : 1f) * (1f - k)
                    * (0.7f + 0.3f * Mth.sin(age * 11f + (float) m[11] * 200)) * boost;
                // Sprites shrink from 1.6 times base size at birth to 1.0 times at death.
                double sz = m[11] * (1.6 - 0.6 * k);
                board(pose, buf, cam, c, right.scale(sz), up.scale(sz), (float) m[8] * a, (float) m[9] * a, (float) m[10] * a, both);
                // A second quad 3.5 times larger at 40% brightness forms the halo.
                board(pose, buf, cam, c, right.scale(sz * 3.5), up.scale(sz * 3.5), (float) m[8] * a * 0.4f, (float) m[9] * a * 0.4f, (float) m[10] * a * 0.4f, both); // glow halo
            }
            // REBORN flash: expanding gold ring and a rising column
            for (double[] rb : reborn) {
                float age = (float) ((now - (long) rb[3]) / 1e9);
                double cx = rb[0], h = rb[1], cz = rb[2];
                // Smoothstep over 1.4 s grows the ring radius from 0.6 to 7.6 while the sine term
                // peaks brightness at 0.7 s.
                float u = Mth.clamp(age / 1.4f, 0f, 1f); float e = u * u * (3 - 2 * u);
                float a = Mth.sin(u * (float) Math.PI) * 0.9f * boost;
                ring(pose, buf, cam, cx, h + 2.08, cz, 0.6 + 7.0f * e, 1.2 + 0.6 * e, a, 0.90f * a, 0.50f * a, both);
                // Column brightness ramps in over 0.3 s and is gone by 2.2 s; its height reaches
                // 18 blocks after two thirds of a second.
                float ca = Mth.clamp(1f - age / 2.2f, 0f, 1f) * Mth.clamp(age / 0.3f, 0f, 1f) * boost;
                column(pose, buf, cam, cx, h + 2.4, h + 2.4 + 18.0 * Math.min(1.0, age * 1.5), cz, 1.6, ca, 0.85f * ca, 0.50f * ca, both);
                column(pose, buf, cam, cx, h + 2.4, h + 2.4 + 18.0 * Math.min(1.0, age * 1.5), cz, 0.4, ca, 0.97f * ca, 0.90f * ca, both);
            }
            for (double[] al : active) {
                float age = age(al, now); double cx = al[0], h = al[1], cz = al[2];
                // Drawing uses a 128-block cutoff, wider than the 96 blocks tick uses for
                // spawning.
                if (cam.distanceToSqr(cx, h, cz) > 128 * 128) continue;
                // shrinking shockwave ring
                if (age < 1.3f) {
                    // The decay ring shrinks inward, from radius 8.1 to 0.6 over 1.3 s, the
                    // reverse of the reborn ring.
                    float u = age / 1.3f, e = u * u * (3 - 2 * u);
                    double rad = 7.5 * (1 - e) + 0.6;
                    float a = Mth.sin(u * (float) Math.PI) * 0.9f * boost;
                    // Drawing the wide ring twice at the same spot stacks its colour for a
                    // brighter band.
                    for (int rep = 0; rep < 2; rep++)
                        ring(pose, buf, cam, cx, h + 2.08, cz, rad, 1.4 + 0.8 * (1 - e), 1.0f * a, 0.85f * a, 0.45f * a, both);
                    ring(pose, buf, cam, cx, h + 2.1, cz, rad, 0.45, a, 0.97f * a, 0.85f * a, both); // bright inner front
                }
                // rising beam of light
                if (age > 1.105f && age < 2.9f) {
                    // The divisor equals the window length 2.9 - 1.105, so u runs 0 to 1 across
                    // the beam's life.
                    float u = (age - 1.105f) / 1.7950001f;
                    // Brightness rises along a quarter sine until u = 0.625, then the (1 - u)
                    // factor fades it; height hits its full 22 blocks at u = 0.5.
                    float a = Mth.sin(Math.min(1f, u * 1.6f) * (float) Math.PI * 0.5f) * (1f - u) * boost;
                    double topY = h + 2.4 + 22.0f * Math.min(1f, u * 2.0f);
                    // Three nested widths, widest and warmest outside, narrow near-white core
                    // inside.
                    column(pose, buf, cam, cx, h + 2.4, topY, cz, 2.6 + 1.4 * u, 1.0f * a, 0.75f * a, 0.40f * a, both);
                    column(pose, buf, cam, cx, h + 2.4, topY, cz, 1.2 + 0.6 * u, 1.0f * a, 0.88f * a, 0.55f * a, both);
                    column(pose, buf, cam, cx, h + 2.4, topY, cz, 0.45, 1.0f * a, 0.97f * a, 0.90f * a, both); // core
                }
            }
        });
    }

    private static void ring(PoseStack.Pose pose, VertexConsumer buf, net.minecraft.world.phys.Vec3 cam,
                             double cx, double y, double cz, double rad, double w, float r, float g, float b, boolean both) {
        // 48 segments; each is a flat quad at height y spanning radius rad - w to rad + w.
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            net.minecraft.world.phys.Vec3 i0 = new net.minecraft.world.phys.Vec3(cx + Math.cos(a0) * (rad - w), y, cz + Math.sin(a0) * (rad - w));
            net.minecraft.world.phys.Vec3 o0 = new net.minecraft.world.phys.Vec3(cx + Math.cos(a0) * (rad + w), y, cz + Math.sin(a0) * (rad + w));
            net.minecraft.world.phys.Vec3 i1 = new net.minecraft.world.phys.Vec3(cx + Math.cos(a1) * (rad - w), y, cz + Math.sin(a1) * (rad - w));
            net.minecraft.world.phys.Vec3 o1 = new net.minecraft.world.phys.Vec3(cx + Math.cos(a1) * (rad + w), y, cz + Math.sin(a1) * (rad + w));
            v(pose, buf, cam, i0, 0, 0.5f, r, g, b); v(pose, buf, cam, o0, 1, 0.5f, r, g, b); v(pose, buf, cam, o1, 1, 0.5f, r, g, b); v(pose, buf, cam, i1, 0, 0.5f, r, g, b);
            if (both) { v(pose, buf, cam, i1, 0, 0.5f, r, g, b); v(pose, buf, cam, o1, 1, 0.5f, r, g, b); v(pose, buf, cam, o0, 1, 0.5f, r, g, b); v(pose, buf, cam, i0, 0, 0.5f, r, g, b); }
        }
    }

    /** Vertical camera-facing ribbon on the horizontal axis facing the camera. */
    private static void column(PoseStack.Pose pose, VertexConsumer buf, net.minecraft.world.phys.Vec3 cam,
                               double x, double y0, double y1, double z, double w, float r, float g, float b, boolean both) {
        // Side runs perpendicular to the horizontal direction to the camera, so the ribbon faces
        // it from any bearing.
        net.minecraft.world.phys.Vec3 toCam = new net.minecraft.world.phys.Vec3(cam.x - x, 0, cam.z - z);
        // With the camera within 0.01 blocks horizontally, the x axis is used instead of
        // normalising a near-zero vector.
        net.minecraft.world.phys.Vec3 side = toCam.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(w, 0, 0)
            : new net.minecraft.world.phys.Vec3(-toCam.z, 0, toCam.x).normalize().scale(w);
        net.minecraft.world.phys.Vec3 b0 = new net.minecraft.world.phys.Vec3(x, y0, z), t0 = new net.minecraft.world.phys.Vec3(x, y1, z);
        v(pose, buf, cam, b0.subtract(side), 0, 0.5f, r, g, b); v(pose, buf, cam, b0.add(side), 1, 0.5f, r, g, b);
        v(pose, buf, cam, t0.add(side), 1, 0, r, g, b); v(pose, buf, cam, t0.subtract(side), 0, 0, r, g, b);
        if (both) { v(pose, buf, cam, t0.subtract(side), 0, 0, r, g, b); v(pose, buf, cam, t0.add(side), 1, 0, r, g, b); v(pose, buf, cam, b0.add(side), 1, 0.5f, r, g, b); v(pose, buf, cam, b0.subtract(side), 0, 0.5f, r, g, b); }
    }

    private static void board(PoseStack.Pose pose, VertexConsumer buf, net.minecraft.world.phys.Vec3 cam,
                              net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 ax, net.minecraft.world.phys.Vec3 ay, float r, float g, float b, boolean both) {
        // Corners go counter-clockwise from bottom-left with UVs matched to the texture's corners.
        net.minecraft.world.phys.Vec3 p0 = c.subtract(ax).subtract(ay), p1 = c.add(ax).subtract(ay),
            p2 = c.add(ax).add(ay), p3 = c.subtract(ax).add(ay);
        v(pose, buf, cam, p0, 0, 1, r, g, b); v(pose, buf, cam, p1, 1, 1, r, g, b); v(pose, buf, cam, p2, 1, 0, r, g, b); v(pose, buf, cam, p3, 0, 0, r, g, b);
        if (both) { v(pose, buf, cam, p3, 0, 0, r, g, b); v(pose, buf, cam, p2, 1, 0, r, g, b); v(pose, buf, cam, p1, 1, 1, r, g, b); v(pose, buf, cam, p0, 0, 1, r, g, b); }
    }

    private static void v(PoseStack.Pose pose, VertexConsumer buf, net.minecraft.world.phys.Vec3 cam,
                          net.minecraft.world.phys.Vec3 p, float u, float vv, float r, float g, float b) {
        // Vertices are camera-relative; colours are capped at 1 since boost can push them higher,
        // and alpha stays 1 so every fade is done by scaling colour.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
            .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
            .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
            .setNormal(pose, 0, 1, 0);
    }
}
