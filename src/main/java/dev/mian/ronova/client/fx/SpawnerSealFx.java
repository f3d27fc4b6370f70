/*
 * Keeps a client-side list of sealed spawner positions and draws a timed effect around each one.
 * onSeal adds or extends a seal from a network payload and mirrors its [t0, until] nanosecond
 * window into SpawnerSeal.CLIENT. tick runs each client tick: it shortens seals whose block is no
 * longer a spawner, spawns world particles and a one-time closing burst, and drops seals 0.4 s
 * after they end. render captures the camera basis into static fields, then submits mist, leaf,
 * feather and glow geometry, all computed from elapsed time and a per-seal seed rather than stored
 * particle state.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.SpawnerSeal;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side visuals for sealed spawners: mist puffs, orbiting leaves and feathers, glows and ambient
 * particles, each seal bounded by its [t0, until] time window.
 */
public final class SpawnerSealFx {

    private static final Identifier MIST = Ronova.id("textures/entity/fx/afterlife_mist.png");

    private static final Identifier FEATHER = Ronova.id("textures/entity/fx/feather.png");

    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soft_glow_add.png");

    /**
     * Number of small orbiting glow dots drawn per seal in the glow pass.
     */
    private static final int MOTES = 10;

    /**
     * Leaf textures; leaf index i is drawn with texture i % 4, because leaves() starts at its
     * variant and steps by LEAF.length.
     */
    private static final Identifier[] LEAF = {
            Identifier.withDefaultNamespace("textures/particle/red_poplar_1.png"),
            Identifier.withDefaultNamespace("textures/particle/red_poplar_2.png"),
            Identifier.withDefaultNamespace("textures/particle/red_poplar_3.png"),
            Identifier.withDefaultNamespace("textures/particle/red_poplar_4.png")
    };

    /**
     * These four values bound the feather's region of a 128x512 texture: 60 px wide and 122 px
     * tall, an aspect that feathers() keeps when sizing the quad.
     */
    private static final float FEATHER_U0 = 34F / 128F;

    private static final float FEATHER_U1 = 94F / 128F;

    private static final float FEATHER_V0 = 3F / 512F;

    private static final float FEATHER_V1 = 125F / 512F;

    /**
     * Packed light value passed to every vertex in vtx.
     */
    private static final int FULL = 0xF000F0;

    /**
     * 22 leaves split over 4 textures, so variants 0 and 1 draw 6 leaves each and variants 2 and 3
     * draw 5.
     */
    private static final int LEAVES = 22;

    private static final int FEATHERS = 5;

    private static final int PUFFS = 8;

    /**
     * Height in blocks of the column that leaves, feathers and ambient particles climb through
     * above the spawner's base.
     */
    private static final float H = 1.7F;

    /**
     * Seconds after t0 over which the mist, orbit radius and core glow ramp up through smooth().
     */
    private static final float SPIN_UP = 1.3F;

    /**
     * Seconds before until at which the closing phase starts: ambient particles stop, loose()
     * begins rising and the burst fires 0.24 s later.
     */
    private static final float OPEN = 1.2F;

    /**
     * Draw radius in blocks; tick uses the same 96 for its particle cutoff.
     */
    private static final double DRAW = 96.0;

    private static final class Seal {
        final BlockPos pos;
        /**
         * Bottom centre of the block, the origin every effect is offset from.
         */
        final Vec3 c;
        final long t0;
        /**
         * End of the seal in System.nanoTime() units; it only grows, except when tick cuts it
         * short for a vanished spawner.
         */
        long until;
        /**
         * nanoTime of the last fresh re-seal of an existing seal, or 0 if there was none; mist()
         * uses it for a half-second brightness twitch.
         */
        long restab;
        final int seed;
        /**
         * Set once the closing burst has been emitted, so tick spawns it at most once per seal.
         */
        boolean burst;

        Seal(BlockPos pos, long t0, long until, int seed) {
            this.pos = pos;
            this.c = Vec3.atBottomCenterOf(pos);
            this.t0 = t0;
            this.until = until;
            this.seed = seed;
        }
    }

    /**
     * Shared by onSeal, tick and render; entries are kept in step with SpawnerSeal.CLIENT, keyed
     * by pos.asLong().
     */
    private static final List<Seal> SEALS = new ArrayList<>();

    /**
     * Used only for the non-repeating world particles in tick; the drawn geometry uses hash() so
     * it stays stable from frame to frame.
     */
    private static final Random RND = new Random();

    /**
     * Camera position and basis, rewritten at the start of each render; vtx subtracts cam and the
     * billboard helpers build quads from camRight and camUp, so they rely on render having run
     * first.
     */
    private static Vec3 cam = Vec3.ZERO;

    private static Vec3 camRight = new Vec3(1, 0, 0);

    private static Vec3 camUp = new Vec3(0, 1, 0);

    private SpawnerSealFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(SpawnerSealFx::render);
        Services.Client.HOOKS.onClientTick(SpawnerSealFx::tick);
    }

    /**
     * Empties both the local list and the shared map so neither keeps seals the other no longer
     * tracks.
     */
    public static void clear() {
        SEALS.clear();
        SpawnerSeal.CLIENT.clear();
    }

    public static void onSeal(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        BlockPos pos = BlockPos.containing(p.pos());
        // aux().x counts 50 ms units, so a value of 200 gives a window ending 10 s from now.
        long until = now + (long) (p.aux().x * 50_000_000.0);
        // aux().y above 0.5 marks a freshly placed seal, as opposed to one being resent for an
        // existing seal.
        boolean fresh = p.aux().y > 0.5;
        for (Seal s : SEALS) {
            if (s.pos.equals(pos)) {
                // A repeated seal for the same block only extends the window; t0 and the seed are
                // kept so the animation does not restart.
                s.until = Math.max(s.until, until);
                if (fresh) {
                    s.restab = now;
                }
                SpawnerSeal.CLIENT.put(pos.asLong(), new long[]{s.t0, s.until});
                return;
            }
        }
        // A seal that is not fresh is backdated 5 s so that its age is already past SPIN_UP and
        // the 0.5 s opening flash; it appears fully formed and silent.
        long t0 = fresh ? now : now - 5_000_000_000L;
        // The seed mixes position and time and is truncated to int; it feeds every hash() call for
        // this seal.
        Seal s = new Seal(pos, t0, until, (int) (pos.asLong() * 31L + now));
        SEALS.add(s);
        SpawnerSeal.CLIENT.put(pos.asLong(), new long[]{t0, until});
        if (fresh) {
            Sfx.at(RonovaSounds.REALM_DIVE, p.pos(), 0.55f, 0.8f);
            Sfx.at(SoundEvents.TRIAL_SPAWNER_CLOSE_SHUTTER, p.pos(), 0.6f, 0.7f);
        }
    }

    private static boolean isSpawner(BlockState st) {
        return st.is(Blocks.SPAWNER) || st.is(Blocks.TRIAL_SPAWNER);
    }

    private static void tick(Minecraft mc) {
        // Paused or empty states skip all work, including expiry, so remaining time keeps counting
        // down while paused and resumes from the wall clock.
        if (mc.level == null || SEALS.isEmpty() || mc.isPaused()) {
            return;
        }
        long now = System.nanoTime();
        Iterator<Seal> it = SEALS.iterator();
        while (it.hasNext()) {
            Seal s = it.next();
            // The spawner is gone: cut the seal short so it plays out its closing phase.
            if (!isSpawner(mc.level.getBlockState(s.pos)) && s.until - now > 1_200_000_047L) {
                // Writing the shortened window back into SpawnerSeal.CLIENT keeps it matching the
                // local seal.
                s.until = now + 1_200_000_047L;
                SpawnerSeal.CLIENT.put(s.pos.asLong(), new long[]{s.t0, s.until});
            }
            float left = (s.until - now) / 1e9f;
            // A seal stays for 0.4 s after until so the closing visuals, which reach zero at left
            // = 0, finish before it is removed.
            if (left < -0.4f) {
                it.remove();
                SpawnerSeal.CLIENT.remove(s.pos.asLong());
                continue;
            }
            // Seals beyond 96 blocks still expire above but spawn no particles.
            if (s.c.distanceToSqr(mc.gameRenderer.mainCamera().position()) > 96 * 96) {
                continue;
            }
            float age = (now - s.t0) / 1e9f;
            // Ambient spores and leaves run only in the steady phase: after 0.4 s of age and
            // before the closing phase starts at left = OPEN.
            if (left > OPEN && age > 0.4f) {
                if (RND.nextFloat() < 0.5f) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double r = 0.6 + RND.nextDouble() * 1.1;
                    double y = RND.nextDouble() * H;
                    mc.level.addParticle(ParticleTypes.CRIMSON_SPORE, s.c.x + Math.cos(a) * r,
                            s.c.y + y, s.c.z + Math.sin(a) * r, 0, 0, 0);
                }
                if (RND.nextFloat() < 0.35f) {
                    mc.level.addParticle(ParticleTypes.CRIMSON_SPORE, s.c.x + (RND.nextDouble() - 0.5) * 0.8,
                            s.c.y + 0.1 + RND.nextDouble() * 0.8, s.c.z + (RND.nextDouble() - 0.5) * 0.8,
                            0, 0.004, 0);
                }
                if (RND.nextFloat() < 0.08f) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double r = 0.5 + RND.nextDouble() * 0.6;
                    mc.level.addParticle(ParticleTypes.RED_POPLAR_LEAVES, s.c.x + Math.cos(a) * r,
                            s.c.y + H * (0.8 + 0.2 * RND.nextDouble()), s.c.z + Math.sin(a) * r, 0, 0, 0);
                }
            }
            // Fires once when 0.96 s remain (OPEN - 0.24), spraying 20 leaves and 24 spores that
            // drift outward along their spawn angle.
            if (!s.burst && left <= OPEN - 0.24f) {
                s.burst = true;
                for (int i = 0; i < 20; i++) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double r = 0.6 + RND.nextDouble() * 0.9;
                    mc.level.addParticle(ParticleTypes.RED_POPLAR_LEAVES, s.c.x + Math.cos(a) * r,
                            s.c.y + RND.nextDouble() * H, s.c.z + Math.sin(a) * r, 0, 0, 0);
                }
                for (int i = 0; i < 24; i++) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    double r = 0.4 + RND.nextDouble() * 0.8;
                    mc.level.addParticle(ParticleTypes.CRIMSON_SPORE, s.c.x + Math.cos(a) * r,
                            s.c.y + 0.2 + RND.nextDouble() * 0.8, s.c.z + Math.sin(a) * r,
                            Math.cos(a) * 0.02, 0.01, Math.sin(a) * 0.02);
                }
                Sfx.at(RonovaSounds.ASH, s.c.add(0, 0.6, 0), 0.5f, 0.9f);
            }
        }
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, for example x = 0.25 gives 0.0625 *
     * 2.5 = 0.15625.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3 - 2 * x);
    }

    /** Deterministic pseudo-random value in [0, 1) from seed, index and salt. */
    private static float hash(int seed, int i, int salt) {
        // Mixes seed, index and salt into 64 bits; callers vary salt to get independent values for
        // the same particle.
        long h = seed * -7046029254386353131L ^ i * -4417276706812531889L
                ^ salt * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) with float
        // precision.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Heartbeat pulse with a 1.15 s period offset per seed: a Gaussian peak of about 1 at phase
     * 0.08 s and a smaller 0.6 peak at 0.30 s.
     */
    private static float beat(float age, int seed) {
        float ph = (age + hash(seed, 0, 7) * 1.15f) % 1.15f;
        float a = (ph - 0.08f) / 0.07f;
        float b = (ph - 0.30f) / 0.08f;
        return (float) (Math.exp(-a * a) + 0.6 * Math.exp(-b * b));
    }

    /**
     * Fade factor for the mist and core glows: rises over SPIN_UP after t0 and falls as left goes
     * from 1.1 to -0.1, for example age 0.65 gives smooth(0.5) = 0.5.
     */
    private static float hold(float age, float left) {
        return smooth(age / SPIN_UP) * smooth((left + 0.1f) / OPEN);
    }

    /**
     * 0 while more than OPEN seconds remain and 1 once left reaches 0; left = 0.6 gives 1 -
     * smooth(0.5) = 0.5.
     */
    private static float loose(float left) {
        return 1f - smooth(left / OPEN);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        if (SEALS.isEmpty()) {
            return;
        }
        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // Rotating the unit X and Y axes by the camera orientation gives the screen right and up
        // directions in world space for billboarding.
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        camRight = new Vec3(r3.x(), r3.y(), r3.z());
        camUp = new Vec3(u3.x(), u3.y(), u3.z());
        long now = System.nanoTime();
        // The visible list is built once and captured by every callback below, so all passes draw
        // the same seals at the same instant `now`.
        List<Seal> vis = new ArrayList<>();
        for (Seal s : SEALS) {
            if (s.c.distanceToSqr(cam) < DRAW * DRAW) {
                vis.add(s);
            }
        }
        if (vis.isEmpty()) {
            return;
        }
        boolean iris = FxTypes.shadersOn();
        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(), FxTypes.soft(MIST),
                (pose, buf) -> {
                    for (Seal s : vis) {
                        mist(pose, buf, s, now, iris);
                    }
                });
        // Each leaf texture gets its own pair of submissions because a render type is tied to one
        // texture; the same geometry goes out with two render types at orders 1 and 2.
        for (int v = 0; v < LEAF.length; v++) {
            int vv = v;
            ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(),
                    FxTypes.depthOnlyAny(LEAF[v]), (pose, buf) -> {
                        for (Seal s : vis) {
                            leaves(pose, buf, s, now, vv);
                        }
                    });
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(),
                    FxTypes.softNoDepthNoCull(LEAF[v]), (pose, buf) -> {
                        for (Seal s : vis) {
                            leaves(pose, buf, s, now, vv);
                        }
                    });
        }
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(),
                FxTypes.depthOnlyAny(FEATHER), (pose, buf) -> {
                    for (Seal s : vis) {
                        feathers(pose, buf, s, now);
                    }
                });
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(),
                FxTypes.softNoDepthNoCull(FEATHER), (pose, buf) -> {
                    for (Seal s : vis) {
                        feathers(pose, buf, s, now);
                    }
                });
        ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(),
                FxTypes.glow(SOFT), (pose, buf) -> {
                    for (Seal s : vis) {
                        float age = (now - s.t0) / 1e9f;
                        float left = (s.until - now) / 1e9f;
                        // Opening flash that fades over the first 0.5 s while its size grows from
                        // 1.2 to 3.8 over 0.3 s; it is pushed 0.8 toward the camera from the
                        // centre.
                        float flash = 1f - smooth(age / 0.5f);
                        Vec3 mid = s.c.add(0, 0.5, 0);
                        if (flash > 0.01f) {
                            glow(pose, buf, mid.add(cam.subtract(mid).normalize().scale(0.8)),
                                    1.2f + 2.6f * smooth(age / 0.3f), 0.9f, 0.2f, 0.3f, 0.8f * flash);
                        }
                        float k = hold(age, left);
                        // Core glow sits 0.3 behind the centre as seen from the camera, with alpha
                        // pulsing between about 0.25 and 0.5 times hold().
                        glow(pose, buf, mid.subtract(cam.subtract(mid).normalize().scale(0.3)),
                                0.9f, 0.9f, 0.1f, 0.14f, (0.25f + 0.25f * beat(age, s.seed)) * k);
                        for (int i = 0; i < MOTES; i++) {
                            // Each mote circles at radius 0.28 to 0.42 with its own speed, bobbing
                            // height and twinkle, all from fixed hash salts.
                            float w = 1.2f + 0.8f * hash(s.seed, i, 301);
                            float th = hash(s.seed, i, 300) * 6.283f + age * w;
                            float rr = 0.28f + 0.14f * hash(s.seed, i, 302);
                            float y = 0.25f + 0.5f * hash(s.seed, i, 303)
                                    + 0.12f * Mth.sin(age * (0.7f + hash(s.seed, i, 304)) + i);
                            float tw = 0.5f + 0.5f * Mth.sin(age * (2f + 2f * hash(s.seed, i, 305)) + i * 1.3f);
                            glow(pose, buf,
                                    s.c.add(Mth.cos(th) * rr, y, Mth.sin(th) * rr),
                                    0.2f + 0.12f * tw, 1f, 0.45f, 0.5f, (0.7f + 0.3f * tw) * k);
                        }
                    }
                });
    }

    private static void mist(PoseStack.Pose pose, VertexConsumer buf, Seal s, long now, boolean iris) {
        float age = (now - s.t0) / 1e9f;
        float left = (s.until - now) / 1e9f;
        float k = hold(age, left);
        // Skips all mist for a seal once hold() has faded it out, before any puffs are computed.
        if (k <= 0.004f) {
            return;
        }
        // Decays linearly from 1 to 0 over 0.5 s after a fresh re-seal and boosts puff alpha by up
        // to 40%.
        float twitch = s.restab == 0L ? 0f : Math.max(0f, 1f - (now - s.restab) / 500_000_000f);
        // Darker mist colours are used when shaders are reported on.
        float r = iris ? 0.26f : 0.55f, g = iris ? 0.06f : 0.20f, b = iris ? 0.09f : 0.25f;
        float spin = smooth(age / SPIN_UP);
        for (int i = 0; i < PUFFS; i++) {
            float a0 = hash(s.seed, i, 1) * 6.283f
                    + age * (0.10f + 0.06f * hash(s.seed, i, 2));
            // Radius starts at 30% and reaches full size with spin, then expands up to 2.5 times
            // as loose() reaches 1 in the closing phase.
            float rr = (0.6f + 0.4f * hash(s.seed, i, 3)) * (0.3f + 0.7f * spin)
                    * (1f + 1.5f * loose(left));
            float y = 0.12f + 0.40f * hash(s.seed, i, 4)
                    + 0.06f * Mth.sin(age * 0.9f + i);
            float size = (1.7f + 0.8f * hash(s.seed, i, 5)) * (0.5f + 0.5f * spin)
                    * (1f + 0.4f * loose(left));
            float life = 0.75f + 0.25f * Mth.sin(age * (0.5f + 0.3f * hash(s.seed, i, 6)) + i * 1.9f);
            Vec3 p = s.c.add(Mth.cos(a0) * rr, y, Mth.sin(a0) * rr);
            // i & 3 picks one of the four quadrants of the mist texture, cycling through them over
            // the puffs.
            puff(pose, buf, p, size, hash(s.seed, i, 7) * 6.283f + age * 0.05f, i & 3,
                    r, g, b, 0.95f * k * life * (1f + 0.4f * twitch));
        }
        // Three flat horizontal layers of mist near the base, slowly rotating, beneath the
        // camera-facing puffs.
        for (int i = 0; i < 3; i++) {
            float a0 = i * 2.1f + age * 0.04f;
            Vec3 p = s.c.add(Mth.cos(a0) * 0.35, 0.15 + 0.02 * i, Mth.sin(a0) * 0.35);
            flat(pose, buf, p, 3f * (0.4f + 0.6f * spin),
                    hash(s.seed, 20 + i, 7) * 6.283f - age * 0.03f, (i + 1) & 3, r, g, b, 0.45f * k);
        }
        // One central camera-facing puff at half brightness fills the middle of the ring.
        puff(pose, buf, s.c.add(0, 0.5, 0), 1.15f, age * 0.2f, 2,
                r * 0.5f, g * 0.5f, b * 0.5f, 0.7f * k);
    }

    private static void flat(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float size,
            float ang, int cell, float r, float g, float b, float a) {
        if (a <= 0.004f) {
            return;
        }
        // Unlike puff, the quad lies in the horizontal XZ plane, rotated by ang around the
        // vertical axis.
        float cs = Mth.cos(ang) * size / 2f, sn = Mth.sin(ang) * size / 2f;
        Vec3 ax = new Vec3(cs, 0, sn), ay = new Vec3(-sn, 0, cs);
        // The texture is a 2x2 atlas: cell 3 gives u0 = 0.5 and v0 = 0.5, the bottom-right
        // quarter; passing v0 + 0.5 then v0 flips it vertically.
        float u0 = (cell & 1) * 0.5f, v0 = (cell >> 1) * 0.5f;
        quad(pose, buf, p.subtract(ax).subtract(ay), p.add(ax).subtract(ay),
                p.add(ax).add(ay), p.subtract(ax).add(ay), u0, u0 + 0.5f, v0 + 0.5f, v0, r, g, b, a);
    }

    private static void puff(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float size,
            float ang, int cell, float r, float g, float b, float a) {
        if (a <= 0.004f) {
            return;
        }
        float cs = Mth.cos(ang) * size / 2f, sn = Mth.sin(ang) * size / 2f;
        // Rotates the camera right/up pair by ang so the quad always faces the viewer while
        // spinning in screen space.
        Vec3 ax = camRight.scale(cs).add(camUp.scale(sn));
        Vec3 ay = camUp.scale(cs).subtract(camRight.scale(sn));
        float u0 = (cell & 1) * 0.5f, v0 = (cell >> 1) * 0.5f;
        quad(pose, buf, p.subtract(ax).subtract(ay), p.add(ax).subtract(ay),
                p.add(ax).add(ay), p.subtract(ax).add(ay), u0, u0 + 0.5f, v0 + 0.5f, v0, r, g, b, a);
    }

    /**
     * Returns x, y, z, visibility, rise phase and the horizontal tangent (-sin, cos) of the
     * circular path, used by leaves and feathers.
     */
    private static float[] orbit(Seal s, int i, int salt, float age, float left, float omega, float rise) {
        float w = omega * (0.8f + 0.4f * hash(s.seed, i, salt + 1));
        float th = hash(s.seed, i, salt) * 6.283f + age * w;
        // Phase loops 0 to 1 as the particle climbs the column; for leaves (rise 0.2) a full climb
        // takes H / 0.2 = 8.5 s.
        float ph = (hash(s.seed, i, salt + 2) + age * rise / H) % 1f;
        float spin = smooth(age / SPIN_UP);
        float lo = loose(left);
        float rr = (0.78f + 0.38f * hash(s.seed, i, salt + 3)
                + 0.08f * Mth.sin(age * 0.8f + i)) * (1f - 0.15f * ph);
        // While spinning up the radius starts at 15% of its value; during closing lo squared
        // pushes particles up to 2.5 blocks outward.
        rr = rr * (0.15f + 0.85f * spin) + lo * lo * 2.5f;
        float y = ph * H + lo * 1.2f;
        float vis = Mth.sin(ph * 3.1416f);
        // sqrt of sin(phase * pi) fades particles in at the bottom and out at the top, and the (1
        // - lo) factor makes them vanish by left = 0.
        vis = (float) Math.sqrt(vis) * spin * (1f - lo);
        return new float[]{(float) s.c.x + Mth.cos(th) * rr, (float) s.c.y + y, (float) s.c.z + Mth.sin(th) * rr,
                vis, ph, -Mth.sin(th), Mth.cos(th)};
    }

    private static void leaves(PoseStack.Pose pose, VertexConsumer buf, Seal s, long now, int variant) {
        float age = (now - s.t0) / 1e9f;
        float left = (s.until - now) / 1e9f;
        for (int i = variant; i < LEAVES; i += LEAF.length) {
            float[] o = orbit(s, i, 100, age, left, 0.24f, 0.20f);
            if (o[3] <= 0.01f) {
                continue;
            }
            Vec3 p = new Vec3(o[0], o[1], o[2]);
            float size = (0.10f + 0.07f * hash(s.seed, i, 110)) * o[3];
            float spinA = hash(s.seed, i, 111) * 6.283f
                    + age * (0.6f + 0.8f * hash(s.seed, i, 112))
                    * (hash(s.seed, i, 113) < 0.5f ? -1 : 1);
            // Tumble squashes the quad's width between 35% and 100% to fake a leaf turning
            // edge-on.
            float tumble = 0.35f + 0.65f * Math.abs(Mth.cos(age * (0.8f + 0.6f * hash(s.seed, i, 114)) + i));
            float cs = Mth.cos(spinA) * size / 2f, sn = Mth.sin(spinA) * size / 2f;
            Vec3 ax = camRight.scale(cs).add(camUp.scale(sn)).scale(tumble);
            Vec3 ay = camUp.scale(cs).subtract(camRight.scale(sn));
            float shade = 0.8f + 0.2f * hash(s.seed, i, 115);
            quad(pose, buf, p.subtract(ax).subtract(ay), p.add(ax).subtract(ay),
                    p.add(ax).add(ay), p.subtract(ax).add(ay), 0, 1, 1, 0, shade, shade, shade, 1f);
        }
    }

    private static void feathers(PoseStack.Pose pose, VertexConsumer buf, Seal s, long now) {
        float age = (now - s.t0) / 1e9f;
        float left = (s.until - now) / 1e9f;
        for (int i = 0; i < FEATHERS; i++) {
            float[] o = orbit(s, i, 200, age, left, 0.20f, 0.16f);
            if (o[3] <= 0.01f) {
                continue;
            }
            Vec3 p = new Vec3(o[0], o[1], o[2]);
            // Tangent of the orbit tilted upward with a slow wobble, so the feather leans along
            // its rising path.
            Vec3 tan = new Vec3(o[5], 0.35 + 0.2 * Mth.sin(age * 1.1f + i), o[6]).normalize();
            double ex = tan.dot(camRight), ey = tan.dot(camUp);
            // Angle of the tangent as projected onto the screen, turned a quarter turn; along and
            // across are then built from it in screen space.
            float ang = (float) Math.atan2(ey, ex) + 1.5708f;
            float len = (0.40f + 0.10f * hash(s.seed, i, 210)) * o[3];
            // Width keeps the 60:122 pixel aspect of the feather's texture region.
            float wid = len * (60f / 128f) / (122f / 128f);
            float tumble = 0.35f + 0.65f * Math.abs(Mth.cos(age * (0.9f + 0.5f * hash(s.seed, i, 211)) + i * 2));
            float cs = Mth.cos(ang), sn = Mth.sin(ang);
            Vec3 along = camRight.scale(cs).add(camUp.scale(sn)).scale(len / 2f);
            Vec3 across = camUp.scale(cs).subtract(camRight.scale(sn)).scale(wid / 2f * tumble);
            // Corners run so that texture u follows across and v follows along, with the V1/V0
            // order flipping the texture vertically.
            quad(pose, buf, p.subtract(along).subtract(across), p.subtract(along).add(across),
                    p.add(along).add(across), p.add(along).subtract(across),
                    FEATHER_U0, FEATHER_U1, FEATHER_V1, FEATHER_V0, 0.95f, 0.60f, 0.65f, 1f);
        }
    }

    /** Emits the quad in both windings so it is visible from either side. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 corner0, Vec3 corner1,
            Vec3 corner2, Vec3 corner3, float u0, float u1, float v0, float v1,
            float r, float g, float b, float a) {
        // UVs go corner0 (u0,v0), corner1 (u1,v0), corner2 (u1,v1), corner3 (u0,v1); the second
        // four vertices repeat them in reverse order.
        vtx(pose, buf, corner0, u0, v0, r, g, b, a);
        vtx(pose, buf, corner1, u1, v0, r, g, b, a);
        vtx(pose, buf, corner2, u1, v1, r, g, b, a);
        vtx(pose, buf, corner3, u0, v1, r, g, b, a);
        vtx(pose, buf, corner3, u0, v1, r, g, b, a);
        vtx(pose, buf, corner2, u1, v1, r, g, b, a);
        vtx(pose, buf, corner1, u1, v0, r, g, b, a);
        vtx(pose, buf, corner0, u0, v0, r, g, b, a);
    }

    private static void glow(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, float size,
            float r, float g, float b, float a) {
        if (a <= 0.004f || size <= 0.001f) {
            return;
        }
        Vec3 R = camRight.scale(size / 2f);
        Vec3 U = camUp.scale(size / 2f);
        // Alpha is folded into the colour and the vertex alpha is passed as 1, so fading darkens
        // the glow rather than changing its alpha.
        float cr = r * a, cg = g * a, cb = b * a;
        Vec3 p0 = c.subtract(R).add(U);
        Vec3 p1 = c.add(R).add(U);
        Vec3 p2 = c.add(R).subtract(U);
        Vec3 p3 = c.subtract(R).subtract(U);
        // UVs are inset 0.002 from the edges of the texture on every side.
        quad(pose, buf, p0, p1, p2, p3, 0.002f, 0.998f, 0.002f, 0.998f, cr, cg, cb, 1f);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
            float r, float g, float b, float a) {
        // Positions are written relative to the camera, using the cam captured by render; every
        // vertex gets the same upward normal and light value.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
