package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.client.ReplayCompat;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client FX for the afterlife altars' shards: a shard floating over each
 * living, untaken altar, shards flying from an altar to the player, the
 * shards orbiting the player and their star-merge, and a distant guide
 * glint over each altar.
 */
public final class AfterlifeAltarFx {

    private static final Identifier SOFT = Ronova.id("textures/entity/fx/flame_soft.png");
    private static final Identifier GLINT = Ronova.id("textures/entity/fx/guide_glint.png");
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    /** Full-bright packed light. */
    private static final int FULL = 0x00F000F0;
    /** Seconds a shard flies to the player. */
    public static final float FLY = 0.9f;
    /** Seconds the three orbiting shards take to merge into the alignment star. */
    public static final float MERGE = 1.6f;
    private static final Random RND = new Random();

    /** Altar columns whose shard has been taken; those altars draw no shard. */
    private static final Set<Long> TAKEN = new HashSet<>();
    /** Shards currently flying to the player (world start pos, local start time, death flag). */
    private static final List<double[]> FLYING = new ArrayList<>();
    private static int orbiting;                 // 0..3 — shards orbiting you
    private static float mergeAt = -1f;          // start of the star-merge, or <0
    /** Orbiting shard centres from the last render, for the shatter. */
    private static final List<Vec3> LAST_SHARDS = new ArrayList<>();

    /** An altar's shard came back: show it again with a short drop-in. */
    public static void onReborn(ClientLevel level, AbilityFxPayload payload) {
        long k = key(payload.pos());
        DEAD.remove(k);
        TAKEN.remove(k);
        REBORN.put(k, now());
        AfterlifeDecayFx.reborn(payload.pos());
    }

    /** Altar tops whose shard was reborn, with the time — drawn as a short
     *  "drop into place" ease. */
    private static final Map<Long, Float> REBORN = new HashMap<>();
    /** Altar tops whose shard is dying or dead; hidden until reborn. Wiped on level change. */
    private static final Set<Long> DEAD = new HashSet<>();
    private static int mergeSnd;
    private static Vec3[] orbitPos = new Vec3[3];
    private static ClientLevel lastLevel;
    /**
     * All local times are measured from here, which keeps the float values small.
     */
    private static final long T0 = System.nanoTime();

    private AfterlifeAltarFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeAltarFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeAltarFx::tick);
    }

    /**
     * Seconds since this class loaded, on the local clock rather than game ticks. Every stored
     * start time (flights, merge, reborn) must come from this same clock.
     */
    private static float now() { return (System.nanoTime() - T0) / 1e9f; }

    private static long key(Vec3 pos) {
        // Packs the block column into one key: floor(x) in the high 32 bits and floor(z) in the
        // low 32. The mask stops a negative z from sign-extending over x. For example, x=3, z=-1
        // gives 0x00000003_FFFFFFFF. Height is ignored, so every y in a column shares a key.
        return ((long) Math.floor(pos.x) << 32) ^ ((long) Math.floor(pos.z) & 0xFFFFFFFFL);
    }

    // ---- net ----

    /** Payload entry point, called from the client net layer. */
    public static void onShard(ClientLevel level, AbilityFxPayload payload) {
        // -1.5 <= aux.y < -0.5: reset everything.
        if (payload.aux().y < -0.5 && payload.aux().y >= -1.5) {
            TAKEN.clear();
            FLYING.clear();
            orbiting = 0;
            mergeAt = -1f;
            return;
        }
        if (payload.aux().y < -1.5) {
            // Shatter each orbiting shard right where it floats.
            for (Vec3 s : LAST_SHARDS) LifeShatterFx.shatter(s, 0.17, false);
            FLYING.clear();
            orbiting = 0;
            mergeAt = -1f;
            orbitPos = new Vec3[3];
            return;
        }
        // Marked before the branches, so a death shard or a count restore also hides this altar's
        // floating shard.
        TAKEN.add(key(payload.pos()));
        // aux: x = orbit count the server derived; y > 2.5 = death shard,
        // y > 0.5 = restore the orbit count without animation.
        int n = (int) payload.aux().x;
        if (payload.aux().y > 2.5) {
            FLYING.add(new double[]{payload.pos().x, payload.pos().y, payload.pos().z, now(), 1});
            // Marked so tick() bursts it on landing instead of adding it to the orbit.
            return;
        } else if (payload.aux().y > 0.5) {
            // Sets the count straight with no flight, landing sound or merge. The caller is
            // trusted to send 0..3.
            orbiting = n; // corrective count restore, no animation
            return;
        }
        FLYING.add(new double[]{payload.pos().x, payload.pos().y, payload.pos().z, now(), 0});
        // The 3rd shard completes the star, and it merges once the flight
        // lands (so the merge reads after the shard arrives, not during it).
        if (n >= 3) { mergeAt = now() + FLY; mergeSnd = 0; }
    }

    /** Star-merge sounds, played as the merge progresses (k = 0..1). */
    private static void mergeSound(Minecraft mc, float k) {
        double x = ReplayCompat.self(mc).getX(), y = ReplayCompat.self(mc).getEyeY(), z = ReplayCompat.self(mc).getZ();
        if (mergeSnd == 0) {
            mergeSnd = 1;
            mc.level.playLocalSound(x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1f, 0.8f, false);
            mc.level.playLocalSound(x, y, z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.9f, 0.7f, false);
        }
        float[] at = {0.25f, 0.48f, 0.68f};
        float[] pitch = {1.0f, 1.26f, 1.5f}; // rising triad, then a resolving beat
        // This is a while loop, so if one tick jumps past several thresholds, every chime it
        // skipped still plays, in order. mergeSnd goes 0 (opening) through 1..3 (chimes at
        // 25/48/68%) to 4 (finale at 80%) and then 5 (done).
        while (mergeSnd >= 1 && mergeSnd <= 3 && k >= at[mergeSnd - 1]) {
            mc.level.playLocalSound(x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, pitch[mergeSnd - 1], false);
            mergeSnd++;
        }
        if (mergeSnd == 4 && k >= 0.8f) {
            mergeSnd = 5;
            mc.level.playLocalSound(x, y, z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9f, 1.5f, false);
            mc.level.playLocalSound(x, y, z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.4f, false);
        }
    }

    /** Delay before the cast sphere: the star-merge plus a shard's flight. */
    public static float sphereDelay() {
        return MERGE + 0.9f;
    }

    // ---- merge point ----

    /** The merge gathers in front of the player, slightly above eye level. */
    private static Vec3 mergePoint(Minecraft mc) {
        Vec3 look = ReplayCompat.self(mc).getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // If the player looks straight up or down, the flattened look has almost no length. In
        // that case the point defaults to +z instead of normalising a near-zero vector.
        if (flat.lengthSqr() < 1e-4) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        return ReplayCompat.self(mc).getEyePosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true))
                .add(flat.scale(2.6)).add(0, 0.25, 0);
    }

    // ---- shards ----

    private static void tick(Minecraft mc) {
        // A new level wipes all altar state, including DEAD. Old keys would otherwise hide or show
        // shards at the same coordinates in the new world.
        if (mc.level != lastLevel) { lastLevel = mc.level; DEAD.clear(); TAKEN.clear(); FLYING.clear(); orbiting = 0; mergeAt = -1f; orbitPos = new Vec3[3]; }
        if (ReplayCompat.self(mc) == null) return;
        if (!AfterlifeSkyFx.in(mc)) {
            // Outside the afterlife sky — drop state so the next visit starts clean.
            TAKEN.clear(); FLYING.clear(); orbiting = 0; mergeAt = -1f; return;
        }
        // Flights are timed in local time.
        float t = now();
        // Walks backwards so remove(i) does not shift entries that have not been visited yet.
        for (int i = FLYING.size() - 1; i >= 0; i--) {
            if (t - FLYING.get(i)[3] >= FLY) {
                double[] f = FLYING.remove(i);
                if (f.length > 4 && f[4] > 0.5) {
                    // Death shard landed: burst at the player instead of joining the orbit.
                    AfterlifeDecayFx.burst(ReplayCompat.self(mc).getEyePosition()
                            .add(0, -0.6, 0), 26, null, 1.2);
                } else {
                    // Capped at 3 because a full orbit is the star. Extra landings past three do
                    // not raise the count.
                    orbiting = Math.min(3, orbiting + 1);
                    mc.level.playLocalSound(ReplayCompat.self(mc).getX(), ReplayCompat.self(mc).getY() + 1, ReplayCompat.self(mc).getZ(),
                            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.8f, false);
                }
            }
        }
        // k runs from 0 toward 1 here. Line 198 ends the merge on the tick that k reaches 1.
        if (mergeAt >= 0 && t >= mergeAt) mergeSound(mc, (t - mergeAt) / MERGE);
        // Once the merge completes, the orbit is consumed. The star replaces the three shards.
        if (mergeAt >= 0 && t >= mergeAt + MERGE) { mergeAt = -1f; orbiting = 0; orbitPos = new Vec3[3]; }
    }

    // ---- rendering ----

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (ReplayCompat.self(mc) == null) return;
        if (mc.level == null || !AfterlifeSkyFx.in(mc)) return;
        float t = now();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;

        // Camera basis for the camera-facing quads.
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());

        // Untaken living shards float one per altar.
        List<Vec3> shards = new ArrayList<>();
        List<Vec3> beams = new ArrayList<>();
        LAST_SHARDS.clear();
        List<LifeOrb.Orb> orbs = new ArrayList<>();
        for (int[] altar : RonovaAfterlife.altarsNear(cam.x, cam.z, 2)) {
            Vec3 top = RonovaAfterlife.altarTop(altar[0], altar[1]);
            // Once an altar is seen dying, it stays hidden until onReborn or a level change. This
            // holds even if dying() later reports false.
            if (AfterlifeDecayFx.dying(top)) DEAD.add(key(top));
            if (TAKEN.contains(key(top)) || DEAD.contains(key(top))) continue;
            // Altars past 300 blocks draw nothing, not even the guide glint, because the glint
            // reads from beams.
            if (top.distanceTo(cam) > 300) continue;
            // A loaded altar must be alive to show its shard; unloaded ones are drawn anyway.
            if (mc.level.hasChunkAt(BlockPos.containing(top))
                    && !RonovaAfterlife.altarAlive(mc.level, altar[0], altar[1])) continue;
            // A reborn shard drops into place over ~1.5s.
            Float rb = REBORN.get(key(top));
            // The drop-in waits 0.5s, then eases in over 1.5s; the extra 0.2s holds it at full
            // size. At t-rb = 1.25, u = 0.5 and e = 0.5, so the shard sits 0.7 below the top at
            // half size.
            if (rb != null && t - rb < 2.2f) {
                float u = Mth.clamp((t - rb - 0.5f) / 1.5f, 0f, 1f);
                // Smoothstep 3u²-2u³: it starts and ends with zero speed.
                float e = u * u * (3f - 2f * u);
                if (e > 0.01f) orbs.add(new LifeOrb.Orb(top.add(0, -1.4 * (1f - e), 0),
                        0.17 * e, (float) top.x, 1f));
                // A reborn shard gets no beam entry during its drop-in, so its guide glint appears
                // only after the 2.2s window.
                continue;
            }
            beams.add(top);
            Vec3 c = top.add(0, 0.18 * Mth.sin(t * 1.6f + (float) top.x), 0); // gentle bob
            shards.add(c);
        }
        // Flying shards travel from their altar to your chest.
        Vec3 eye = ReplayCompat.self(mc).getEyePosition(pt);
        for (double[] f : FLYING) {
            float u = Mth.clamp((t - (float) f[3]) / FLY, 0f, 1f);
            float e = u * u * (3f - 2f * u);
            Vec3 from = new Vec3(f[0], f[1], f[2]);
            Vec3 to = eye.add(0, -0.4, 0);
            // The arc peaks at mid-flight (u = 0.5), 2.2 blocks above the straight path, and
            // returns to zero at both ends.
            Vec3 c = from.lerp(to, e).add(0, Math.sin(u * Math.PI) * 2.2, 0); // arc up and over
            shards.add(c);
        }
        // Orbiting shards circle just under your chest. Once the merge
        // starts, the orbit tightens, moves to the merge point and the spin
        // winds up.
        int n = Math.min(3, orbiting);
        Vec3 burstOrigin = mergeAt >= 0 ? mergePoint(mc) : null;
        for (int i = 0; i < n; i++) {
            float radius = 1.25f;
            // Three shards spaced 2π/3 apart, so 120° each.
            double ang = t * 1.4 + i * 6.2831855f / 3f;
            Vec3 centre = eye.add(0, -0.9, 0);
            double bob = 0.15 * Math.sin(t * 2.3 + i);
            if (burstOrigin != null && t >= mergeAt) {
                float k = Mth.clamp((t - mergeAt) / MERGE, 0f, 1f);
                float ks = k * k * (3f - 2f * k);
                centre = centre.lerp(burstOrigin, ks);
                // The radius shrinks from 1.27 to 0.02 rather than to zero, so the shards never
                // quite coincide.
                radius = 1.25f * (1 - ks) + 0.02f;
                // The extra angle grows as 14.4·k³. At the end of the merge that is 14.4 rad,
                // about 2.3 extra turns, mostly in the last third.
                ang += (double) 4.8f * k * k * k * 3.0; // the spin winds up
                bob *= 1 - ks;
            }
            Vec3 c = centre.add(Math.cos(ang) * radius, bob, Math.sin(ang) * radius);
            shards.add(c);
            // Kept so a shatter can burst each shard where it was last drawn.
            LAST_SHARDS.add(c);
        }

        // Read before any vertex() call in this frame, because vertex() scales colours by it.
        boost = FxTypes.glowBoost();
        RenderType add = FxTypes.glow(SOFT);
        // Emit back faces too when the glow type culls.
        final boolean both = !FxTypes.noCull(add);
        for (int i = 0; i < shards.size(); i++) {
            Vec3 s = shards.get(i);
            // Skip shards within half a block of the camera.
            if (s.distanceToSqr(cam) > 0.25) {
                // The phase is offset per shard so neighbouring orbs do not pulse in step.
                orbs.add(new LifeOrb.Orb(s, 0.17, (float) (s.x * 0.37 + i), 1f));
            }
        }

        LifeOrb.submit(ctx, cam, right, up, t, orbs);

        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), add, (pose, buf) -> {
            // Merge: a glow growing at the merge point, ending in a flash.
            if (burstOrigin != null && t >= mergeAt) {
                float a = Mth.clamp((t - mergeAt) / MERGE, 0f, 1f);
                float ks = a * a * (3f - 2f * a);
                double reach = 0.25 + 1.4 * ks;
                board(pose, buf, cam, burstOrigin, right.scale(reach), up.scale(reach), 0.55f * ks, 0.45f * ks, 0.30f * ks, 1f, both);

                // Flash over the last 22% of the merge.
                float f = Mth.clamp((a - 0.78f) / 0.22f, 0f, 1f);
                if (f > 0) {
                    float fa = (float) Math.sin(f * Math.PI);
                    double fs = 0.60 + 3.2 * f;
                    board(pose, buf, cam, burstOrigin, right.scale(fs), up.scale(fs), fa, 0.92f * fa, 0.80f * fa, 1f, both);
                }
            }
        });

        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), FxTypes.glow(WHITE), (pose, buf) -> {
            for (Vec3 b : beams) {
            }
        });

        // Distant altars get a guide glint, nudged toward the camera, fading
        // in past 10 blocks and growing with distance.
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.glow(GLINT), (pose, buf) -> {
            for (Vec3 b : beams) {
                double d = b.distanceTo(cam);
                // The fade runs from 0 at 10 blocks to 1 at 34 blocks.
                float k = Mth.clamp((float) (d - 10f) / 24f, 0f, 1f);
                k = k * k * (3f - 2f * k);
                if (k <= 0.01f) continue;
                // The size grows linearly with distance so the glint keeps a roughly steady size
                // on screen. At 40 blocks it is 2.0, ±15%.
                double size = d * 0.05 * (0.85 + 0.15 * Mth.sin(t * 5f + (float) b.z));
                // Pulled 0.6 toward the camera so the glint sits in front of the altar top.
                board(pose, buf, cam, b.add(cam.subtract(b).normalize().scale(0.6)),
                        right.scale(size), up.scale(size), k, 0.80f * k, 0.95f * k, k, both);
            }
        });
    }

    /** A glowing shard: layered camera-facing glows plus six spinning rays. */
    private static void shard(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 right, Vec3 up, float t,
                              boolean both) {
        float br = 0.85f + 0.15f * Mth.sin(t * 3.1f + (float) c.x);
        board(pose, buf, cam, c, right.scale(1.1 * br), up.scale(1.1 * br), 1f, 0.72f, 0.3f, 0.4f, both);
        board(pose, buf, cam, c, right.scale(0.5), up.scale(0.5), 1f, 0.88f, 0.55f, 0.75f, both);
        board(pose, buf, cam, c, right.scale(0.22), up.scale(0.22), 1f, 0.98f, 0.92f, 1f, both);
        for (int k = 0; k < 6; k++) {
            // Even rays turn at +0.8 rad/s and odd ones at -0.5, so alternate rays counter-rotate.
            float a = k * 6.2831855f / 6f + t * (k % 2 == 0 ? 0.8f : -0.5f);
            Vec3 dir = right.scale(Mth.cos(a)).add(up.scale(Mth.sin(a)));
            // This is the in-plane perpendicular to the ray, used to give its base a width.
            Vec3 normal = right.scale(-Mth.sin(a)).add(up.scale(Mth.cos(a)));
            double len = 0.55 + 0.25 * Mth.sin(t * 2.4f + k);
            Vec3 base = c.add(dir.scale(0.12));
            Vec3 tip = c.add(dir.scale(0.12 + len));
            Vec3 w = normal.scale(0.035);
            float[] col = {1f, 0.9f, 0.6f};
            vertex(pose, buf, cam, base.subtract(w), 0.5f, 0.5f, col, 0.55f);
            vertex(pose, buf, cam, base.add(w), 0.5f, 0.5f, col, 0.55f);
            // The tip is emitted twice, so each ray is a quad collapsed into a triangle that fades
            // to zero alpha.
            vertex(pose, buf, cam, tip, 0.5f, 0.5f, col, 0f);
            vertex(pose, buf, cam, tip, 0.5f, 0.5f, col, 0f);
            // The same vertices in reverse order form the back face, needed when the render type
            // culls.
            if (both) {
                vertex(pose, buf, cam, tip, 0.5f, 0.5f, col, 0f);
                vertex(pose, buf, cam, tip, 0.5f, 0.5f, col, 0f);
                vertex(pose, buf, cam, base.add(w), 0.5f, 0.5f, col, 0.55f);
                vertex(pose, buf, cam, base.subtract(w), 0.5f, 0.5f, col, 0.55f);
            }
        }
    }

    /** A vertical beam sheet rising from {@code base}, turned side-on to the camera. */
    private static void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 base, float t, boolean both) {
        Vec3 view = new Vec3(base.x - cam.x, 0, base.z - cam.z);
        // The sheet runs perpendicular to the horizontal view direction. When the camera is
        // directly above the base, it falls back to the x axis.
        Vec3 side = view.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-view.z, 0, view.x).normalize();
        double h = 7.0;
        float pulse = 0.8f + 0.2f * Mth.sin(t * 1.3f + (float) base.x);
        for (int k = 1; k < 2; k++) {
            double w = k == 0 ? 0.7 : 0.1;
            float[] c = k == 0 ? new float[]{0.85f, 0.6f, 1f} : new float[]{1f, 0.92f, 0.98f};
            float a = (k == 0 ? 0.18f : 0.45f) * pulse;
            Vec3 b = base.add(0, -0.3, 0);
            Vec3 top = base.add(0, h, 0);
            vertex(pose, buf, cam, b.add(side.scale(-w)), 0f, 0f, c, 0f);
            vertex(pose, buf, cam, b, 0f, 0f, c, a);
            vertex(pose, buf, cam, top, 0f, 0f, c, 0f);
            vertex(pose, buf, cam, top.add(side.scale(-w)), 0f, 0f, c, 0f);
            vertex(pose, buf, cam, b, 0f, 0f, c, a);
            vertex(pose, buf, cam, b.add(side.scale(w)), 0f, 0f, c, 0f);
            vertex(pose, buf, cam, top.add(side.scale(w)), 0f, 0f, c, 0f);
            vertex(pose, buf, cam, top, 0f, 0f, c, 0f);
            if (both) {
                vertex(pose, buf, cam, top.add(side.scale(-w)), 0f, 0f, c, 0f);
                vertex(pose, buf, cam, top, 0f, 0f, c, 0f);
                vertex(pose, buf, cam, b, 0f, 0f, c, a);
                vertex(pose, buf, cam, b.add(side.scale(-w)), 0f, 0f, c, 0f);
                vertex(pose, buf, cam, top, 0f, 0f, c, 0f);
                vertex(pose, buf, cam, top.add(side.scale(w)), 0f, 0f, c, 0f);
                vertex(pose, buf, cam, b.add(side.scale(w)), 0f, 0f, c, 0f);
                vertex(pose, buf, cam, b, 0f, 0f, c, a);
            }
        }
    }

    /** A quad at {@code c} spanned by {@code ax}/{@code ay}; mirrored on the
     *  back too when {@code both}. */
    private static void board(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                              Vec3 c, Vec3 ax, Vec3 ay,
                              float r, float g, float b, float a, boolean both) {
        float[] col = {r, g, b};
        // Corners are c±ax±ay. The order p0..p3 runs counter-clockwise as seen from the side the
        // axes span.
        Vec3 p0 = c.subtract(ax).subtract(ay);
        Vec3 p1 = c.add(ax).subtract(ay);
        Vec3 p2 = c.add(ax).add(ay);
        Vec3 p3 = c.subtract(ax).add(ay);
        vertex(pose, buf, cam, p0, 0, 1, col, a);
        vertex(pose, buf, cam, p1, 1, 1, col, a);
        vertex(pose, buf, cam, p2, 1, 0, col, a);
        vertex(pose, buf, cam, p3, 0, 0, col, a);
        // Reversed winding, giving the same quad seen from behind.
        if (both) {
            vertex(pose, buf, cam, p3, 0, 0, col, a);
            vertex(pose, buf, cam, p2, 1, 0, col, a);
            vertex(pose, buf, cam, p1, 1, 1, col, a);
            vertex(pose, buf, cam, p0, 0, 1, col, a);
        }
    }

    /** Glow boost for vertex colours, refreshed each render. */
    private static float boost = 1f;

    /** One full-bright vertex, camera-relative, colour scaled by the glow boost. */
    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 point, float u, float v, float[] c, float a) {
        // Positions are made camera-relative in doubles before the float cast, which keeps
        // precision far from the origin. Boosted colours are clamped to 1, and alpha is clamped to
        // 0..1.
        buf.addVertex(pose, (float) (point.x - cam.x), (float) (point.y - cam.y), (float) (point.z - cam.z))
           .setColor(Math.min(1f, c[0] * boost), Math.min(1f, c[1] * boost), Math.min(1f, c[2] * boost), Mth.clamp(a, 0f, 1f))
           .setUv(u, v)
           .setOverlay(OverlayTexture.NO_OVERLAY)
           .setLight(FULL)
           .setNormal(pose, 0f, 1f, 0f);
    }

}
