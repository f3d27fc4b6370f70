package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Feather Rain visuals. Each feather flies in a straight line from its spawn point to its
 * target, using the spear model with an ember-shedding contrail.
 *
 * On landing: a burst of spike and shard ribbons, embers and dust, a glowing crack decal on
 * the supporting surface, then the feather sinks and fades. If the supporting block goes
 * away the feather shatters. Water crossed on the way triggers a splash.
 */
public final class FeatherRainFx {

    private FeatherRainFx() {}

    private static final Identifier CRACK = Ronova.id("textures/entity/fx/rain_crack.png");
    private static final Identifier BLOOM = Ronova.id("textures/entity/fx/soul_wisp.png");
    private static final Identifier TRAIL = Ronova.id("textures/entity/fx/trail_soft.png");
    private static final float TRAIL_LIFE = 1.1f, TRAIL_STEP = 0.5f;
    private static final boolean CONTRAIL = true;
    private static final float SCALE = 1.25f;
    private static final float TRAIL_S = 0.16f;
    private static final float IMPACT_S = 0.50f;
    private static final float STUCK_S = 7.0f;
    private static final float OUT_S = 0.7f;
    private static final float CRACK_SIZE = 1.9f;

    /**
     * Packed full-brightness light, so the effects ignore world lighting.
     */
    private static final int FULL = 0xF000F0;

    private static final Random RND = new Random();

    private static final class Drop {
        Vec3 from, to, dir;
        long bornNs;
        float fall, rot, sparkAcc, hazeAcc, phase, roll;
        Vec3 water;    // surface point if the straight line crosses water
        float waterT = -1f; // seconds after spawn
        boolean splashed;
        /**
         * Cells are stored row-major at index j * CRACK_N + i.
         */
        boolean[] crackMask; // 10x10: which crack cells rest on a solid surface
        BlockPos support;    // block the feather is stuck in
        boolean landed;
        Vec3[] spikes;    // impact burst directions, baked once per landing
        float[] spikeLen;
        Vec3[] shards;    // flatter, shorter impact shards
        float[] shardLen;
    }

    private static final List<Drop> DROPS = new ArrayList<>();
    private static long lastNs = -1L;
    private static int count;
    private static int splashes;
    private static int hits;
    private static final int CRACK_N = 10;

    public static void register() {
        LevelRenderHooks.onCollectSubmits(FeatherRainFx::render);
    }

    public static void clear() {
        DROPS.clear();
    }

    public static void onSpawn(ClientLevel level, AbilityFxPayload p) {
        Drop d = new Drop();
        d.from = p.pos();
        d.to = p.aux();
        Vec3 v = d.to.subtract(d.from);
        // A zero-length path falls back to straight down. It also gives fall = 0, so the feather
        // lands on its first rendered frame.
        d.dir = v.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : v.normalize();
        // Flight time is the path length over 48 blocks per second. For example, a 24-block path
        // takes 0.5 s.
        d.fall = (float) (v.length() / 48.0); // flight time at 48 blocks per second
        d.bornNs = System.nanoTime();
        d.rot = RND.nextFloat() * 6.283f;
        d.phase = RND.nextFloat() * 6.283f;
        d.roll = RND.nextFloat() * 6.283f;
        findWater(level, d);
        DROPS.add(d);
        // The fly-by sound plays for the 1st, 7th, 13th feather and so on.
        if (count++ % 6 == 0) // fly-by sound only for every 6th feather
            Sfx.at(RonovaSounds.BEAM_FLYBY, d.from.lerp(d.to, 0.5), 0.12f, 1.5f + RND.nextFloat() * 0.3f);
    }

    private static void findWater(ClientLevel level, Drop d) {
        float total = (float) d.from.distanceTo(d.to);
        // The path is sampled every 0.25 blocks. The first water block found ends the search even
        // when the line passes above that block's fluid surface, and in that case no splash is
        // recorded.
        for (float s = 0; s <= total; s += 0.25f) {
            Vec3 p = d.from.add(d.dir.scale(s));
            BlockPos bp = BlockPos.containing(p);
            var fs = level.getFluidState(bp);
            if (fs.is(FluidTags.WATER)) {
                double top = bp.getY() + fs.getHeight(level, bp);
                if (p.y <= top + 0.01) {
                    d.water = new Vec3(p.x, top, p.z);
                    // Converts the sample distance into seconds after spawn. For example, with
                    // total = 24, s = 12 and fall = 0.5, the splash fires at 0.25 s.
                    d.waterT = d.fall * s / total;
                }
                return; // stop at the first water block on the path
            }
        }
    }

    private static void splash(ClientLevel level, Drop d) {
        d.splashed = true;
        Vec3 w = d.water;
        for (int i = 0; i < 36; i++) {
            double a = RND.nextDouble() * Math.PI * 2;
            double sp = 0.08 + RND.nextDouble() * 0.22;
            level.addParticle(ParticleTypes.SPLASH, w.x + Math.cos(a) * 0.3, w.y + 0.05, w.z + Math.sin(a) * 0.3,
                    Math.cos(a) * sp, 0.25 + RND.nextDouble() * 0.35, Math.sin(a) * sp);
        }
        for (int i = 0; i < 14; i++) { // bubbles below the surface
            level.addParticle(ParticleTypes.BUBBLE, w.x + RND.nextGaussian() * 0.25,
                    w.y - 0.3 - RND.nextDouble() * 0.8, w.z + RND.nextGaussian() * 0.25,
                    0, 0.05, 0);
        }
        for (int i = 0; i < 10; i++) { // ring
            double a = i * Math.PI * 2 / 10;
            level.addParticle(ParticleTypes.FISHING, w.x + Math.cos(a) * 0.6, w.y + 0.02, w.z + Math.sin(a) * 0.6,
                    Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
        }
        if (splashes++ % 2 == 0) // splash sound only for every 2nd splash
            Sfx.at(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, w, 1.6f, 1.15f + RND.nextFloat() * 0.2f);
    }

    private static float smooth(float x) {
        // Input is clamped to 0..1, so callers can pass out-of-range ratios freely.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    // --- impact ---

    private static void impact(Drop d, long now) {
        d.landed = true;
        d.crackMask = crackMask(d);
        // the block just past the landing point; if it has no collision, use the one below
        d.support = BlockPos.containing(d.to.add(d.dir.scale(0.05)));
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // When there is no level, the support block is left unadjusted.
        if (level != null && level.getBlockState(d.support).getCollisionShape(level, d.support).isEmpty())
            d.support = d.support.below();
        SpearFx.burst(d.to, d.dir, false, now);
        // 16 spikes fanned around the vertical, tilted between nearly up and nearly flat
        Vec3 up = new Vec3(0, 1, 0);
        int n = 16;
        d.spikes = new Vec3[n];
        d.spikeLen = new float[n];
        for (int i = 0; i < n; i++) {
            double a = (i * Math.PI * 2 / n) + RND.nextDouble() * 0.4;
            // Tilt is measured from vertical, from 0.15 to 1.2 rad. Spikes under 0.5 rad get 1.3×
            // length, so the longest reach about 4.2 blocks.
            double tilt = 0.15 + RND.nextDouble() * 1.05; // 0=up .. pi/2 flat
            Vec3 side = new Vec3(Math.cos(a), 0, Math.sin(a));
            d.spikes[i] = up.scale(Math.cos(tilt)).add(side.scale(Math.sin(tilt))).normalize();
            d.spikeLen[i] = 1.4f + RND.nextFloat() * 1.8f;
            // steeper spikes are longer
            d.spikeLen[i] *= tilt < 0.5 ? 1.3f : 1.0f;
        }
        // 10 short, flatter shards at random angles
        int m = 10;
        d.shards = new Vec3[m];
        d.shardLen = new float[m];
        for (int i = 0; i < m; i++) {
            double a = RND.nextDouble() * Math.PI * 2;
            // Shard tilt runs from 1.0 to 1.45 rad, close to horizontal.
            double tilt = 1.0 + RND.nextDouble() * 0.45;
            d.shards[i] = up.scale(Math.cos(tilt)).add(new Vec3(Math.cos(a), 0, Math.sin(a)).scale(Math.sin(tilt))).normalize();
            d.shardLen[i] = 0.6f + RND.nextFloat() * 0.7f;
        }
        // embers thrown upward and outward
        for (int i = 0; i < 40; i++) {
            Vec3 v = new Vec3(RND.nextGaussian(), Math.abs(RND.nextGaussian()) + 0.5, RND.nextGaussian())
                    .normalize().scale(3.0 + RND.nextDouble() * 6.0);
            SpearFx.ember(d.to.add(0, 0.1, 0), v, now);
        }
        // dust plume
        for (int i = 0; i < 6; i++) {
            Vec3 v = new Vec3(RND.nextGaussian() * 0.8, 0.6 + RND.nextDouble() * 1.2, RND.nextGaussian() * 0.8);
            SpearFx.puff(d.to.add(0, 0.2, 0), v, now, true, 0.8f + RND.nextFloat() * 0.5f, 0.35f, 1.3f + RND.nextFloat() * 0.6f);
        }
        // landing sound from the struck block, only for every 2nd landing
        if (hits++ % 2 == 0) {
            ClientLevel sl = Minecraft.getInstance().level;
            if (sl != null) {
                BlockPos bp = BlockPos.containing(d.to.add(d.dir.scale(0.05)));
                BlockState bs = sl.getBlockState(bp);
                // Sound falls back to the block below only when the struck block is air, which is
                // a different test from the collision check used for the support block.
                if (bs.isAir()) bs = sl.getBlockState(bp.below());
                var st = bs.getSoundType();
                // place sound for the strike, hit sound pitched down underneath it
                Sfx.at(st.getPlaceSound(), d.to, st.getVolume() * 2.6f, st.getPitch() * (0.6f + RND.nextFloat() * 0.1f));
                Sfx.at(st.getHitSound(), d.to, st.getVolume() * 2.4f, st.getPitch() * 0.55f);
            }
        }
    }

    private static void shatter(Drop d, long now) {
        // the support block is gone: embers along the buried part, a few puffs, a crumble sound
        for (int i = 0; i < 22; i++) {
            // Embers are spread back from the tip along roughly the buried half of the model.
            Vec3 p = d.to.subtract(d.dir.scale(RND.nextDouble() * SpearFx.modelLen * 1.25 * 0.55));
            Vec3 v = new Vec3(RND.nextGaussian(), RND.nextGaussian() + 0.6, RND.nextGaussian())
                    .scale(1.5 + RND.nextDouble() * 2.0);
            SpearFx.ember(p, v, now);
        }
        for (int i = 0; i < 4; i++)
            SpearFx.puff(d.to.add(0, 0.3 + i * 0.15, 0), new Vec3(RND.nextGaussian() * 0.3, 0.4, RND.nextGaussian() * 0.3), now, true, 0.7f, 0.25f, 0.8f);
        Sfx.at(RonovaSounds.ASH, d.to, 0.45f, 1.2f + RND.nextFloat() * 0.2f);
    }

    // --- frame render ---

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // The frame delta is capped at 0.1 s so a long gap between frames does not release a burst
        // of embers or dust from the accumulators. The first frame gets 0.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        // lastNs is updated before the early return so the first frame after a quiet period
        // measures from the last frame, not from the last frame that had feathers.
        lastNs = now;
        if (mc.level == null || DROPS.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Camera state is handed to SpearFx before any drop is processed this frame. camRight and
        // camUp are reused for the bloom sprites.
        SpearFx.cam = cam;
        SpearFx.camRight = rot.transform(new Vector3f(1, 0, 0));
        SpearFx.camUp = rot.transform(new Vector3f(0, 1, 0));
        SpearFx.loadModel();
        boolean paused = mc.isPaused();
        // These lists are filled during the update loop and read later by the submit lambdas. The
        // element positions in each Object[] must match the casts used there.
        List<Object[]> models = new ArrayList<>();   // {tip, dir, scale, roll, alpha}
        List<Object[]> trails = new ArrayList<>();   // {drop, t}
        List<Object[]> flashes = new ArrayList<>();  // {drop, k}
        List<Object[]> cracks = new ArrayList<>();   // {drop, glow}

        Iterator<Drop> it = DROPS.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Age uses wall-clock time, so flight, landing and fading continue while the game is
            // paused. Only particle emission below is gated on paused.
            float t = (now - d.bornNs) / 1_000_000_000f;
            // The splashed flag makes the splash fire once, on the first frame at or after the
            // water crossing time.
            if (d.waterT >= 0 && !d.splashed && t >= d.waterT && mc.level != null) splash(mc.level, d);
            if (t < d.fall) {
                // flight: straight line at constant speed
                Vec3 head = d.from.lerp(d.to, t / d.fall);
                models.add(new Object[]{head, d.dir, SCALE, d.roll, 1f});
                trails.add(new Object[]{d, t});
                if (!paused) FeatherAuraFx.track(d, head, d.dir, SpearFx.rolledNormal(d.dir, d.roll), SCALE, now);
                // embers shed behind the feather
                if (!paused) {
                    // Embers are emitted at 35 per second. The accumulator keeps the fractional
                    // remainder, so at dt = 0.016 about one ember comes out every other frame.
                    d.sparkAcc += dt * 35;
                    // The spread of shed embers is capped at 48 × 0.16 ≈ 7.7 blocks behind the
                    // feather.
                    float len = (float) Math.min(head.distanceTo(d.from), 48f * TRAIL_S);
                    while (d.sparkAcc >= 1) {
                        Vec3 p = head.subtract(d.dir.scale(SpearFx.modelLen * SCALE * 0.6 + RND.nextFloat() * len * 0.7));
                        Vec3 v = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).scale(0.7)
                                .add(d.dir.scale(-2.5));
                        SpearFx.ember(p, v, now);
                        d.sparkAcc -= 1;
                    }
                }
            } else {
                // landed: impact burst, then stay stuck, sink into the block and fade out
                if (!d.landed) impact(d, now);
                float ts = t - d.fall;
                // A drop is removed 7.7 s after landing (STUCK_S + OUT_S).
                if (ts > STUCK_S + OUT_S) {
                    it.remove();
                    FeatherAuraFx.forget(d);
                    continue;
                }
                // support block gone: shatter and drop the feather
                if (d.support != null && mc.level != null
                        && mc.level.getBlockState(d.support).getCollisionShape(mc.level, d.support).isEmpty()) {
                    shatter(d, now);
                    it.remove();
                    FeatherAuraFx.forget(d);
                    continue;
                }
                // This stays 1 until STUCK_S because smooth clamps negative input to 0. It then
                // eases to 0 over OUT_S.
                float out = 1f - smooth((ts - STUCK_S) / OUT_S);
                // The scale shrinks from full size down to 35% of SCALE as the feather fades.
                float sc = SCALE * (0.35f + 0.65f * out);
                // model anchor moves further along the flight direction as the feather fades, sinking it
                Vec3 tip = d.to.add(d.dir.scale(SpearFx.modelLen * SCALE * 0.45 + SpearFx.modelLen * SCALE * 0.55 * (1 - out)));
                // The fifth entry reaches 0 within 0.45 s of landing. It is exactly 1 only in
                // flight and on the landing frame, and the model pass relies on that to darken
                // stuck feathers.
                models.add(new Object[]{tip, d.dir, sc, d.roll, 1f - smooth(ts / 0.45f)});
                if (ts < TRAIL_LIFE) trails.add(new Object[]{d, t}); // let the contrail finish fading
                if (ts < IMPACT_S) flashes.add(new Object[]{d, ts / IMPACT_S});
                // The glow reaches 0.7 within 0.08 s, climbs toward 1.0 over 1.5 s, and pulses
                // ±10% with a per-drop phase. It is scaled by out, so it dies with the fade.
                float glow = smooth(ts / 0.08f) * (0.7f + 0.3f * smooth(ts / 1.5f)) * out
                        * (0.9f + 0.1f * (float) Math.sin(ts * 6f + d.phase)); // quick rise, slow pulse
                cracks.add(new Object[]{d, glow});
                // dust rising from the hole
                if (!paused && ts < STUCK_S) {
                    d.hazeAcc += dt * 7;
                    while (d.hazeAcc >= 1) {
                        Vec3 p = d.to.add((RND.nextDouble() - 0.5) * 0.5, 0.05, (RND.nextDouble() - 0.5) * 0.5);
                        Vec3 v = new Vec3((RND.nextDouble() - 0.5) * 0.15, 0.25 + RND.nextDouble() * 0.3, (RND.nextDouble() - 0.5) * 0.15);
                        SpearFx.puff(p, v, now, RND.nextFloat() < 0.6f, 1.2f + RND.nextFloat() * 0.6f, 0.22f, 0.8f + RND.nextFloat() * 0.4f);
                        d.hazeAcc -= 1;
                    }
                }
            }
        }

        // submit 1: feather models
        if (SpearFx.modelV != null && !models.isEmpty())
            ctx.submitNodeCollector().submitCustomGeometry(new PoseStack(),
                    RenderTypes.armorCutoutNoCull(SpearFx.MODEL_TEX), (pose, buf) -> {
                        for (Object[] m : models)
                            SpearFx.modelRolled(pose, buf, (Vec3) m[0], (Vec3) m[1], (float) m[2], (float) m[3],
                                    (float) m[4] < 1f ? 0.45f : 1.0f); // darker once stuck
                    });
        // submit 2: feather aura shell
        if (!models.isEmpty())
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(),
                    FeatherAuraFx.type(), (pose, buf) -> {
                        // Wrapping the time at 10000 s keeps the float fine-grained enough for
                        // smooth animation.
                        float time = (float) ((System.nanoTime() / 1_000_000_000.0) % 10000.0);
                        for (Object[] m : models) {
                            Vec3 dir = (Vec3) m[1];
                            // The aura is skipped once the stuck feather's alpha has faded out.
                            if ((float) m[4] > 0.01f)
                                FeatherAuraFx.aura(pose, buf, cam, (Vec3) m[0], dir,
                                        SpearFx.rolledNormal(dir, (float) m[3]), (float) m[2], (float) m[4], time, (int) ((float) m[3] * 100));
                        }
                    });
        // submit 3: contrails
        if (CONTRAIL && !trails.isEmpty()) {
            // With shaders on, the Iris translucent type is preferred. The soft no-sort type is
            // used when that returns null.
            RenderType trailType = FxTypes.shadersOn()
                    ? (FxTypes.transIris(TRAIL) != null ? FxTypes.transIris(TRAIL) : FxTypes.softNoSort(TRAIL))
                    : FxTypes.layered(TRAIL);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), trailType, (pose, buf) -> {
                for (Object[] tr : trails)
                    contrail(pose, buf, cam, (Drop) tr[0], (float) tr[1]);
            });
        }
        // submit 4: impact flash — spike and shard ribbons, then bloom sprites
        if (!flashes.isEmpty()) {
            Vector3f cr = SpearFx.camRight, cu = SpearFx.camUp;
            ctx.submitNodeCollector().order(8).submitCustomGeometry(new PoseStack(), FxTypes.layered(SpearFx.TRAIL_TEX), (pose, buf) -> {
                for (Object[] f : flashes) {
                    Drop drop = (Drop) f[0];
                    float k = (float) f[1];
                    // k runs from 0 to 1 over IMPACT_S. Ribbons grow during the first quarter and
                    // fade over the remaining three quarters.
                    float grow = smooth(k / 0.25f), fade = 1f - smooth((k - 0.25f) / 0.75f);
                    // spikes: near-white at the base fading to red at the ends
                    for (int i = 0; i < drop.spikes.length; i++) {
                        // The direction is negated because ribbon extends from start against dir.
                        // This way each spike points along its baked direction.
                        ribbon(pose, buf, cam, drop.to, drop.spikes[i].scale(-1), drop.spikeLen[i] * grow,
                                0.42f * (1f - 0.4f * k), i * 1.7f, fade, new float[]{1f, 0.95f, 0.92f}, new float[]{0.95f, 0.06f, 0.08f});
                    }
                    // shards: thick red ribbons that grow quickly and fade early
                    float sg = smooth(k / 0.18f);
                    float sf = 1f - smooth((k - 0.1f) / 0.6f);
                    for (int i = 0; i < drop.shards.length; i++) {
                        ribbon(pose, buf, cam, drop.to.add(0, 0.05, 0), drop.shards[i].scale(-1),
                                drop.shardLen[i] * sg, 0.7f, i * 2.3f, sf * 0.95f,
                                new float[]{0.85f, 0.05f, 0.07f}, new float[]{0.25f, 0.0f, 0.02f});
                    }
                }
            });
            boolean add = FxTypes.additiveIris();
            ctx.submitNodeCollector().order(9).submitCustomGeometry(new PoseStack(), add ? FxTypes.glowIris(BLOOM) : FxTypes.glowAdd(BLOOM), (pose, buf) -> {
                for (Object[] f : flashes) {
                    Drop drop = (Drop) f[0];
                    float k = (float) f[1];
                    float in = smooth(k / 0.08f); // quick rise
                    float a = in * (1f - smooth((k - 0.08f) / 0.6f));
                    Vec3 at = drop.to.add(0, 0.3, 0);
                    // Intensity is carried in the colour with alpha fixed at 1, so a darker colour
                    // means a fainter additive glow.
                    quadAdd(pose, buf, cam, at, cr, cu, 7.5f * (0.7f + 0.5f * k), 7.5f * (0.7f + 0.5f * k), a, 0.15f * a, 0.12f * a); // wide red glow
                    quadAdd(pose, buf, cam, at, cr, cu, 3.6f * (0.8f + 0.3f * k), 3.6f * (0.8f + 0.3f * k), a, 0.85f * a, 0.80f * a); // warm mid tone
                    quadAdd(pose, buf, cam, at, cr, cu, 1.6f, 1.6f, a, a, a); // white core
                    // flat glow on the ground
                    quadAdd(pose, buf, cam, drop.to.add(0, 0.03, 0), new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                            4.5f, 4.5f, 0.9f * a, 0.10f * a, 0.08f * a);
                }
            });
        }
        // submit 5: crack decals
        if (!cracks.isEmpty()) {
            boolean add = FxTypes.additiveIris();
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), add ? FxTypes.glowIris(CRACK) : FxTypes.glowAdd(CRACK), (pose, buf) -> {
                for (Object[] c : cracks)
                    crack(pose, buf, cam, (Drop) c[0], (float) c[1]);
            });
        }
    }

    /** Camera-facing ribbon along the flight path behind the feather; each segment ages,
     *  drifts upward, widens, cools from white to red and fades out. */
    private static void contrail(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Drop d, float t) {
        float total = (float) d.from.distanceTo(d.to);
        if (d.fall <= 0) return; // zero-length path: no contrail to draw
        float speed = total / d.fall;
        // the ribbon starts behind the model, not at its tip
        float headS = Math.min(total, t * speed) - SpearFx.modelLen * SCALE * 0.80f;
        // Nothing is drawn until the path behind the model is longer than 0.1 blocks.
        if (headS <= 0.1f) return;
        Vec3 prevL = null, prevR = null;
        float prevA = 0, prevU = 0;
        float[] prevC = null;
        // Segments are at most TRAIL_STEP long, with at least two.
        int n = Math.max(2, (int) Math.ceil(headS / TRAIL_STEP));
        for (int i = 0; i <= n; i++) {
            // i = 0 is the end nearest the feather. Higher i moves back toward the spawn point, so
            // ages only grow along the loop.
            float sAlong = headS * (1f - (float) i / n);
            // age of the segment since the feather passed this point
            float age = t - sAlong / speed - SpearFx.modelLen * SCALE * 0.80f / speed;
            if (age > TRAIL_LIFE) break; // all remaining segments are older
            age = Math.max(0, age);
            float q = age / TRAIL_LIFE;
            // rises and sways as it ages
            Vec3 p = d.from.add(d.dir.scale(sAlong))
                    .add(0.12 * Math.sin(sAlong * 0.9 + d.phase) * q, 0.35 * q,
                            0.12 * Math.cos(sAlong * 0.7 + d.phase) * q);
            Vec3 side = d.dir.cross(cam.subtract(p));
            // A degenerate side vector skips the point. The next quad then spans from the last
            // valid point.
            if (side.lengthSqr() < 1e-9) continue;
            // taper near the start of the path and at the end of the segment's life
            float ends = smooth(sAlong / 3f) * smooth((TRAIL_LIFE - age) / 0.385f);
            float s = (0.12f + 0.85f * smooth(q * 1.4f)) * (0.25f + 0.75f * ends) * (i == 0 ? 0.4f : 1f);
            float a = (1f - smooth(q)) * (i == 0 ? 0.3f : 0.9f) * (0.55f + 0.45f * (1 - q)) * ends;
            // white-hot when fresh, cooling to dark red
            float jj = 1f - smooth(age / 0.18f);
            float[] c = {0.06f + 0.94f * jj, 0.02f + 0.10f * jj, 0.03f + 0.09f * jj};
            Vec3 half = side.normalize().scale(s / 2);
            Vec3 l = p.add(half), r = p.subtract(half);
            // texture scrolls along the path over time
            float u = sAlong * 0.18f + t * 0.15f;
            if (prevL != null) {
                // segment quad, emitted for both windings
                tv(pose, buf, cam, prevL, prevU, 0, prevA, prevC);
                tv(pose, buf, cam, prevR, prevU, 1, prevA, prevC);
                tv(pose, buf, cam, r, u, 1, a, c);
                tv(pose, buf, cam, l, u, 0, a, c);
                tv(pose, buf, cam, l, u, 0, a, c);
                tv(pose, buf, cam, r, u, 1, a, c);
                tv(pose, buf, cam, prevR, prevU, 1, prevA, prevC);
                tv(pose, buf, cam, prevL, prevU, 0, prevA, prevC);
            }
            prevL = l; prevR = r; prevA = a; prevU = u; prevC = c;
        }
    }

    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 start, Vec3 dir,
            float len, float w0, float time, float a0, float[] c0, float[] c1) {
        // Ribbons that are too short or too faint are skipped entirely.
        if (len < 0.05f || a0 <= 0.01f) return;
        int n = 10;
        Vec3 prevL = null, prevR = null;
        float prevU = 0, prevA = 0;
        float[] pc = c0;
        for (int i = 0; i <= n; i++) {
            float x = (float) i / n;
            Vec3 p = start.subtract(dir.scale(len * x));
            Vec3 side = dir.cross(cam.subtract(p));
            if (side.lengthSqr() < 1e-9) continue;
            // width wobble travelling along the ribbon
            float wob = 1f + 0.25f * (float) Math.sin(x * 13f - time * 15f);
            // The 0.02 floor keeps the far end from collapsing to zero width.
            float w = w0 * (float) Math.pow(1 - x, 0.6) * wob + 0.02f;
            Vec3 half = side.normalize().scale(w / 2);
            Vec3 l = p.add(half), r = p.subtract(half);
            float a = a0 * (float) Math.pow(1 - x, 0.8);
            float u = x + time * 2.2f;
            float[] c = {c0[0] + (c1[0] - c0[0]) * x, c0[1] + (c1[1] - c0[1]) * x, c0[2] + (c1[2] - c0[2]) * x};
            if (prevL != null) {
                tv(pose, buf, cam, prevL, prevU, 0, prevA, pc);
                tv(pose, buf, cam, prevR, prevU, 1, prevA, pc);
                tv(pose, buf, cam, r, u, 1, a, c);
                tv(pose, buf, cam, l, u, 0, a, c);
                tv(pose, buf, cam, l, u, 0, a, c);
                tv(pose, buf, cam, r, u, 1, a, c);
                tv(pose, buf, cam, prevR, prevU, 1, prevA, pc);
                tv(pose, buf, cam, prevL, prevU, 0, prevA, pc);
            }
            prevL = l; prevR = r; prevU = u; prevA = a; pc = c;
        }
    }

    private static void tv(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float v, float a, float[] c) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(c[0], c[1], c[2], Math.max(0, Math.min(1, a))).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
    }

    /** Double-sided quad spanned by ax/ay around c; the colour carries the intensity, alpha stays 1. */
    private static void quadAdd(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
            Vec3 c, Vector3f ax, Vector3f ay, float w, float h, float red, float g, float b) {
        // Near-black quads add nothing under additive blending, so they are skipped.
        if (red + g + b <= 0.01f) return;
        float hw = w / 2, hh = h / 2;
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        float[][] sgn = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        for (int pass = 0; pass < 2; pass++) { // front and back faces
            for (int i = 0; i < 4; i++) {
                // The second pass reverses the vertex order to form the back face.
                int k = pass == 0 ? i : 3 - i;
                double x = c.x + ax.x * hw * sgn[k][0] + ay.x * hh * sgn[k][1] - cam.x;
                double y = c.y + ax.y * hw * sgn[k][0] + ay.y * hh * sgn[k][1] - cam.y;
                double z = c.z + ax.z * hw * sgn[k][0] + ay.z * hh * sgn[k][1] - cam.z;
                buf.addVertex(pose, (float) x, (float) y, (float) z)
                        .setColor(Math.min(1, red), Math.min(1, g), Math.min(1, b), 1f)
                        .setUv(uv[k][0], uv[k][1]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(FULL).setNormal(pose, 0, 1, 0);
            }
        }
    }

    /** Marks the crack cells that lie on a collision surface at the landing height;
     *  cells over empty or differently-levelled space stay dark. */
    private static boolean[] crackMask(Drop d) {
        boolean[] m = new boolean[CRACK_N * CRACK_N];
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, every cell is lit.
        if (level == null) { Arrays.fill(m, true); return m; }
        for (int j = 0; j < CRACK_N; j++) {
            for (int i = 0; i < CRACK_N; i++) {
                double[] xz = crackAt(d, (i + 0.5) / CRACK_N, (j + 0.5) / CRACK_N);
                // sample just under the landing point so a top face at that height counts
                BlockPos bp = BlockPos.containing(xz[0], d.to.y - 0.05, xz[1]);
                VoxelShape sh = level.getBlockState(bp).getCollisionShape(level, bp);
                // A cell is lit only if its collision top lies within 0.08 of the landing height.
                // Cells over steps, gaps or ledges stay dark.
                m[j * CRACK_N + i] = !sh.isEmpty()
                        && Math.abs((bp.getY() + sh.max(Direction.Axis.Y)) - d.to.y) < 0.08;
            }
        }
        return m;
    }

    /** Decal (u,v) in 0..1 -> world x,z, rotated by the drop's rot, half-size 0.95. */
    private static double[] crackAt(Drop d, double u, double v) {
        float h = 0.95f;
        float cs = (float) Math.cos(d.rot) * h, sn = (float) Math.sin(d.rot) * h;
        // (u, v) = (0.5, 0.5) maps to the landing point. With rot = 0, x = to.x − 0.95 + 1.9u and
        // z = to.z − 0.95 + 1.9v, giving a 1.9-block square.
        double x = d.to.x + (-cs + sn) + 2 * cs * u - 2 * sn * v;
        double z = d.to.z + (-sn - cs) + 2 * sn * u + 2 * cs * v;
        return new double[]{x, z};
    }

    /** Crack decal: each horizontal run of supported cells is one quad, wound to face
     *  the camera's side of the surface. */
    private static void crack(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Drop d, float glow) {
        if (glow <= 0.01f || d.crackMask == null) return;
        double y = d.to.y + 0.015; // slightly above the surface to avoid z-fighting
        // The winding flips with the camera's side of the decal plane so the face is visible from
        // either side.
        boolean above = cam.y >= y;
        for (int j = 0; j < CRACK_N; j++) {
            for (int i = 0; i < CRACK_N; i++) {
                if (!d.crackMask[j * CRACK_N + i]) continue;
                int i1 = i;
                while (i1 + 1 < CRACK_N && d.crackMask[j * CRACK_N + i1 + 1]) i1++;
                float u0 = i / (float) CRACK_N, u1 = (i1 + 1) / (float) CRACK_N;
                float v0 = j / (float) CRACK_N, v1 = (j + 1) / (float) CRACK_N;
                float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                for (int c = 0; c < 4; c++) {
                    int k = above ? c : 3 - c;
                    double[] xz = crackAt(d, uv[k][0], uv[k][1]);
                    buf.addVertex(pose, (float) (xz[0] - cam.x), (float) (y - cam.y), (float) (xz[1] - cam.z))
                            .setColor(glow, glow, glow, 1f).setUv(uv[k][0], uv[k][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(FULL).setNormal(pose, 0, 1, 0);
                }
                // The loop increment then moves past the merged run.
                i = i1;
            }
        }
    }

}
