/*
 * Plays a client-side grab effect driven by ability payloads. onFx turns each payload into an
 * entry in one of four static lists: hands, omens, warnings or arrival times. tick plays timed
 * sounds, steers the local player and drops expired entries, while render rebuilds every live hand
 * as a fresh mesh from its elapsed time each frame and submits skin, glow, rift, debris and
 * camera-shell geometry. shake() and the HUD layer read the same lists to derive screen shake and
 * a vignette. Every timeline is measured from System.nanoTime stamps, so the lists are the only
 * shared state, and they are emptied on client join.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.AfterlifeVoidHand;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client effects of the void hand: a dark hand rising from below that grabs a
 * player, holds them through three heartbeats, lets go and dissolves. Also the
 * omen and warning cues, the reclaim variant rising through a rift in the
 * ground, the arrival cue, and the matching screen shake and HUD vignette.
 */
public final class VoidHandFx {
    private VoidHandFx() {}

    public static final Identifier FX = AfterlifeVoidHand.FX;

    /**
     * Milestones in seconds of hand time, measured from Hand.t0: the palm reaches the target at
     * T_CATCH, the fist has closed by T_CLOSED, starts opening at T_OPEN, lets go at T_RELEASE and
     * starts dissolving at T_DISSOLVE.
     */
    private static final float T_CATCH = 0.55F;
    private static final float T_CLOSED = 1.15F;
    private static final float T_OPEN = 2.70F;
    private static final float T_RELEASE = 2.90F;
    private static final float T_DISSOLVE = 3.10F;
    /**
     * Length of the dissolve sweep in dissolve(); with the 1.25 gain and -0.1 offset used there,
     * every quad is gone by T_DISSOLVE + DISSOLVE_S = 4.8 s.
     */
    private static final float DISSOLVE_S = 1.7F;
    /**
     * Hand lifetime in tick() and render(); it ends 0.3 s after the 4.8 s dissolve end, when
     * life() is already 0.
     */
    private static final float LIFE = 5.1000004F;
    /**
     * Omen lifetime in seconds; shell() fades the omen's dark floor out over its last second.
     */
    private static final float OMEN_LIFE = 9.0F;

    /** Heartbeat times and how much each one tightens the fist. */
    private static final float[] BEAT = {1.4F, 2.0F, 2.45F};
    /**
     * Added to the fist closure by beats(); pulse peaks at 1, so 0.07 s after 2.0 s the second
     * beat tightens the fist by 0.20.
     */
    private static final float[] BEAT_AMP = {0.10F, 0.20F, 0.10F};

    /**
     * Hand-space units are multiplied by this in toWorld(), and ring radii by it in rings().
     */
    private static final double SCALE = 1.15;
    /**
     * Depth below the feet at which a normal hand starts; render() subtracts rise * (1 - t /
     * T_CATCH)^2.2, so at t = 0 the anchor is 46.12 below the target.
     */
    private static final double RISE = 46.0;

    /**
     * Textures bound through the FxTypes render types in render(); VIG is only used by hud(), and
     * ROCK, a vanilla block texture, only for the rift debris.
     */
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier STREAK = Ronova.id("textures/entity/fx/soul_streak.png");
    private static final Identifier RING = Ronova.id("textures/entity/fx/soul_ring.png");
    private static final Identifier STAR = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soul_glow.png");
    private static final Identifier VIG = Ronova.id("textures/gui/totem/vignette.png");
    private static final Identifier ROCK =
            Identifier.withDefaultNamespace("textures/block/cobbled_deepslate.png");

    private static final float R_HAND = 2.2F;
    private static final float R_PULL = 3.8F;
    private static final float R_LEAD = 0.2F;

    /**
     * Per-cast state of one hand; the mesh itself is not kept and is rebuilt from these fields by
     * build() every frame.
     */
    private static final class Hand {
        int entityId;
        /**
         * True when the target is the local player: its sounds are non-positional and it drives
         * the player's motion, the shake, the vignette and the shell.
         */
        boolean self;
        /**
         * Set once the release push has been applied, so tick() applies it on one tick only.
         */
        boolean released;
        /**
         * Degrees, from aux.x of the payload; build() turns it into the hand's forward and right
         * axes.
         */
        float yaw;
        /**
         * Hand time at the previous tick, read by crossed(); starting far below 0 lets the cues at
         * 0 s fire on the first tick at or after t = 0.
         */
        float lastT = -99.0F;
        /**
         * Hand times of the last ember, ash and smoke emission in particles(), which throttles
         * each by elapsed hand time rather than by frame count.
         */
        float lastEmber;
        float lastAsh;
        float lastSmoke;
        /**
         * System.nanoTime of hand time 0; for the reclaim variant this is two seconds after
         * riftT0, so hand time is negative while the rift opens.
         */
        long t0;
        /** Last known position of the target. */
        Vec3 last;
        /** Position held once the hand has let go. */
        Vec3 frozen;
        /** Vertical speed the local player is braked from during the catch. */
        float v0 = Float.NaN;
        /**
         * Set by particles() on the first frame at or after T_CATCH, so the impact bursts happen
         * once.
         */
        boolean impact;

        /** Shape seed; each cast gets its own. */
        int seed;

        /** Reclaim variant: the hand rises through a rift in the ground. */
        boolean reclaim;

        /** How far below the anchor the hand starts its rise. */
        double rise = RISE;

        /** Start time of the reclaim rift. */
        long riftT0;

        /** Rift time on the previous tick, for threshold crossings. */
        float lastTr = -99.0F;

        /** Floor height under the rift; NaN until known. */
        double groundY = Double.NaN;

        /** Hand time at which the target disappeared; negative while it is present. */
        float vanish = -1.0F;

        /** Cached rift shape. */
        Rift rift;
    }

    /** Arrival times of the local player's reclaim. */
    private static final List<Long> ARRIVALS = new ArrayList<>();

    /**
     * Seconds a warning stays in WARNS; its shake and vignette have mostly decayed well before.
     */
    private static final float WARN_LIFE = 2.2F;

    /** Warning felt by the local player; k is its strength in [0, 1]. */
    private static final class Warn {
        /**
         * System.nanoTime at which the warning arrived.
         */
        long t0;
        float k;
        /**
         * Negative until tick() has handled the warning once, so the opening sounds play on the
         * first tick only.
         */
        float lastT = -1.0F;
    }

    /** Omen shown to the local player before the hand arrives. */
    private static final class Omen {
        int entityId;
        long t0;
        /**
         * Omen time at the previous tick; starting at -1, with integer truncation in tick(), keeps
         * the first heartbeat from firing before 1.15 s.
         */
        float lastT = -1.0F;
    }

    /**
     * Live hands in arrival order; entries are removed by tick(), by an arrival event and by a
     * client join.
     */
    private static final List<Hand> LIVE = new ArrayList<>();
    private static final List<Omen> OMENS = new ArrayList<>();

    private static final List<Warn> WARNS = new ArrayList<>();

    /**
     * Only draws the per-hand shape seed; particle jitter uses ThreadLocalRandom and rift shapes
     * use a Random seeded from the hand.
     */
    private static final Random RND = new Random();

    /**
     * Palm centre height in hand space; bend() rolls and curls points about lines at this height.
     */
    private static final double PALM_YC = -0.72;

    /**
     * Hooks rendering into level submit collection, ticking into the client tick, the vignette
     * into the HUD, and a reset into client join; meant to be called once during client setup.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(VoidHandFx::render);
        Services.Client.HOOKS.onClientTick(VoidHandFx::tick);
        Services.Client.HOOKS.addHudLayer(Ronova.id("void_hand"), VoidHandFx::hud);
        // Entries hold entity ids and nanoTime stamps from the previous world, so all four lists
        // are emptied on join.
        Services.Client.HOOKS.onClientJoin(mc -> {
            LIVE.clear();
            OMENS.clear();
            WARNS.clear();
            ARRIVALS.clear();
        });
    }

    /**
     * Dispatches a payload on aux.z, compared against half-way thresholds so a small float error
     * still selects the right event. Only the local target records warnings and omens; hands and
     * reclaims are recorded for any entity, so other players see them too.
     */
    public static void onFx(ClientLevel level, AbilityFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        boolean self = mc.player != null && p.entityId() == mc.player.getId();
        // aux.z selects the event: 4 arrival, 3 reclaim, 2 warning, 0 omen, 1 hand.
        if (p.aux().z > 3.5) {
            // An arrival ends the local player's reclaim hand at once, whatever its timeline; the
            // arrival time is recorded whatever entity the payload names.
            LIVE.removeIf(h -> h.self && h.reclaim);
            ARRIVALS.add(System.nanoTime());
            return;
        }
        if (p.aux().z > 2.5) {
            Hand h = new Hand();
            h.entityId = p.entityId();
            h.self = self;
            h.yaw = (float) p.aux().x;
            h.reclaim = true;
            // The reclaim hand rises only 11 units, out of the rift, instead of RISE.
            h.rise = 11.0;
            h.riftT0 = System.nanoTime();
            // Hand time starts two seconds after the rift, so hand time -2 s equals rift time 0
            // and the rift cues in reclaimTick lead the hand by two seconds.
            h.t0 = h.riftT0 + 2_000_000_000L;
            h.last = p.pos();
            // Seed below 2^20; it offsets sway phases and selects the noise patterns and rift
            // shape of this cast.
            h.seed = RND.nextInt(1 << 20);
            LIVE.add(h);
            return;
        }
        if (p.aux().z > 1.5) {
            if (self) {
                Warn w = new Warn();
                w.t0 = System.nanoTime();
                // aux.x is clamped into [0, 1]; a strength above 0.99 adds a shriek in tick().
                w.k = (float) Math.max(0, Math.min(1, p.aux().x));
                WARNS.add(w);
            }
            return;
        }
        if (p.aux().z < 0.5) {
            // only the target sees the omen
            if (self) {
                Omen o = new Omen();
                o.entityId = p.entityId();
                o.t0 = System.nanoTime();
                OMENS.add(o);
            }
            return;
        }
        // A hand replaces any omen shown for the same entity.
        OMENS.removeIf(o -> o.entityId == p.entityId());
        Hand h = new Hand();
        h.entityId = p.entityId();
        h.self = self;
        h.yaw = (float) p.aux().x;
        h.t0 = System.nanoTime();
        h.last = p.pos();
        h.seed = RND.nextInt(1 << 20);
        LIVE.add(h);
    }

    // timeline and easing

    private static float sec(long now, long t0) {
        // Nanoseconds to seconds: 1_500_000_000 ns after t0 gives 1.5. A t0 in the future gives a
        // negative time, which the reclaim timeline relies on.
        return (now - t0) / 1.0E9F;
    }

    private static float clamp01(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Smoothstep of the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or
     * beyond 1 gives 1.
     */
    private static float smooth(double v) {
        float x = clamp01(v);
        return x * x * (3.0F - 2.0F * x);
    }

    /** Short attack, then exponential decay. */
    private static float pulse(float x) {
        // Rises linearly to 1 over 0.07 s, then decays by a factor e every 1/7 s: pulse(0.035) =
        // 0.5, pulse(0.07) = 1, pulse(0.17) is about 0.50.
        if (x < 0) {
            return 0;
        }
        return x < 0.07F ? x / 0.07F : (float) Math.exp(-(x - 0.07F) * 7.0F);
    }

    /** Sum of the heartbeat pulses, weighted by BEAT_AMP. */
    private static float beats(float t) {
        // Example: at t = 2.07 the second beat contributes 0.20 * pulse(0.07) = 0.20 and the first
        // only about 0.0015, so the sum is about 0.20.
        float b = 0;
        for (int i = 0; i < BEAT.length; i++) {
            b += BEAT_AMP[i] * pulse(t - BEAT[i]);
        }
        return b;
    }

    /** Strongest current heartbeat pulse; the second beat counts fully. */
    private static float beatEnv(float t) {
        // Used for the hold sag, the shake, the vignette and ash counts; a max rather than a sum
        // keeps overlapping beats from stacking past 1.
        float b = 0;
        for (int i = 0; i < BEAT.length; i++) {
            b = Math.max(b, pulse(t - BEAT[i]) * (i == 1 ? 1.0F : 0.6F));
        }
        return b;
    }

    /** Fist closure: overshooting close up to T_CLOSED, heartbeat squeezes, then opening to 0.12. */
    private static float closure(float t) {
        // Closing starts at tt = 0.47 s and runs to T_CLOSED with a back ease of overshoot s =
        // 1.4.
        float tt = 0.47000003F, s = 1.4F;
        float c;
        if (t < tt) {
            c = 0;
        } else {
            float u = clamp01((t - tt) / (T_CLOSED - tt));
            // At u = 0 this gives 1 - 2.4 + 1.4 = 0 and at u = 1 it gives 1; in between it peaks
            // near 1.07 at u of about 0.61, about t = 0.885 s, so the fist squeezes past closed
            // before settling.
            c = 1.0F + (s + 1) * (float) Math.pow(u - 1, 3) + s * (float) Math.pow(u - 1, 2);
        }
        // o goes from 0 at T_OPEN to 1 at 3.35 s; from then on closure is exactly 0.12, a slightly
        // curled open hand.
        float o = smooth((t - T_OPEN) / 0.65F);
        return (c + beats(t)) * (1.0F - o) + 0.12F * o;
    }

    /** Overall presence: fades in over 0.35 s and out after T_DISSOLVE. */
    private static float life(float t) {
        // Zero at t = 0, 1 from 0.35 s to T_DISSOLVE, back to 0 at 4.3 s; it scales rim light,
        // veins and particle emission.
        return smooth(t / 0.35F) * (1.0F - smooth((t - T_DISSOLVE) / 1.2F));
    }

    // client tick: sounds, player motion

    private static void tick(Minecraft mc) {
        // Pausing freezes no timeline, since hand time runs on nanoTime; only the tick work is
        // skipped.
        if (mc.isPaused()) {
            return;
        }
        long now = System.nanoTime();
        // A hand ends at LIFE, or 1.6 s after its target vanished; vanish is only set for reclaim
        // hands, by render().
        LIVE.removeIf(h -> sec(now, h.t0) > LIFE
                || (h.vanish >= 0 && sec(now, h.t0) - h.vanish > 1.6F));
        ARRIVALS.removeIf(a -> sec(now, a) > 2.0F);
        OMENS.removeIf(o -> sec(now, o.t0) > OMEN_LIFE);
        WARNS.removeIf(w -> sec(now, w.t0) > WARN_LIFE);
        // Expiry runs first so stale entries leave even without a level; the rest needs mc.level
        // for sounds and entity lookups.
        if (mc.level == null) {
            return;
        }
        // warning: heartbeat sounds and embers rising from below the player
        for (Warn w : WARNS) {
            float t = sec(now, w.t0);
            // First tick of this warning: an opening heartbeat and soul-sand mood, both louder
            // with k.
            if (w.lastT < 0) {
                play(mc, true, null, SoundEvents.WARDEN_HEARTBEAT, 0.7F + 0.8F * w.k, 0.5F);
                play(mc, true, null, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 0.6F + 0.6F * w.k, 0.5F);
                if (w.k > 0.99F) {
                    play(mc, true, null, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.45F, 0.45F);
                }
            }
            // A second heartbeat at 0.55 s of warning time.
            if (crossed(w.lastT, t, T_CATCH)) {
                play(mc, true, null, SoundEvents.WARDEN_HEARTBEAT, 0.5F + 0.7F * w.k, 0.45F);
            }
            w.lastT = t;
            // For 1.4 s, embers start 8 to 26 blocks below the player within 5 blocks sideways and
            // rise at 1.2 to 2.2 blocks per second.
            if (t < 1.4F && mc.player != null) {
                ThreadLocalRandom r = ThreadLocalRandom.current();
                // k = 0.5 gives 2 + 2 = 4 embers per tick, k = 1 gives 6.
                int n = 2 + (int) (4 * w.k);
                Vec3 at = mc.player.position();
                for (int i = 0; i < n; i++) {
                    Vec3 q = at.add(r.nextDouble(-5.0, 5.0), r.nextDouble(-26.0, -8.0), r.nextDouble(-5.0, 5.0));
                    AfterlifeDecayFx.burst(q, 1,
                            r.nextInt(3) == 0 ? new float[] {0.25F, 0.04F, 0.06F} : new float[] {1.0F, 0.14F, 0.2F},
                            0.05, new Vec3(0.0, 1.2 + r.nextDouble(), 0.0));
                }
            }
        }
        for (Hand h : LIVE) {
            float t = sec(now, h.t0);
            // sounds() compares with h.lastT before it is updated here, which is how each cue
            // fires on exactly the tick that passes it.
            sounds(mc, h, t);
            h.lastT = t;
            // Reclaim hands skip the fall braking below and use their own rift cues and hold.
            if (h.reclaim) {
                reclaimTick(mc, h, now, t);
                continue;
            }
            if (h.self && mc.player != null) {
                LocalPlayer pl = mc.player;
                // Captured on the first local tick: the current vertical speed, but at least 0.4
                // downward, so a standing target still gets a visible braking.
                if (Float.isNaN(h.v0)) {
                    h.v0 = (float) Math.min(-0.4, pl.getDeltaMovement().y);
                }
                // brake the fall while caught, hang slowly while held, drop on release
                if (t < T_CATCH) {
                    float u = t / T_CATCH;
                    // Example: v0 = -0.4 at t = 0.275 gives u = 0.5 and vy = -0.4 * 0.75 = -0.3;
                    // horizontal motion is zeroed throughout the catch and hold.
                    pl.setDeltaMovement(0.0, h.v0 * (1.0F - u * u), 0.0);
                } else if (t < T_RELEASE) {
                    // Sinks slowly while held, faster on each heartbeat: at the heavy beat's peak
                    // beatEnv is 1, giving -0.155.
                    pl.setDeltaMovement(0.0, -0.035 - 0.12 * beatEnv(t), 0.0);
                } else if (!h.released) {
                    h.released = true;
                    pl.setDeltaMovement(0.0, -0.35, 0.0);
                }
            }
        }
        for (long a : ARRIVALS) {
            // Arrival sounds play on the ticks that fall within the first 0.06 s after the
            // arrival.
            if (sec(now, a) < 0.06F) {
                play(mc, true, null, SoundEvents.WARDEN_ATTACK_IMPACT, 1.4F, 0.45F);
                play(mc, true, null, SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.5F);
                play(mc, true, null, SoundEvents.WARDEN_HEARTBEAT, 1.6F, 0.45F);
            }
        }
        // omen: a shriek at the start, then a heartbeat every 1.15 s
        for (Omen o : OMENS) {
            float t = sec(now, o.t0);
            if (o.lastT < 0) {
                play(mc, true, null, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.55F, 0.5F);
                play(mc, true, null, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 1.0F, 0.6F);
            }
            // Truncating lastT / 1.15 and t / 1.15 gives the same integer until t passes 1.15,
            // 2.3, 3.45 and so on; -1 / 1.15 truncates to 0, so nothing fires at the start.
            if ((int) (o.lastT / 1.15F) != (int) (t / 1.15F)) {
                play(mc, true, null, SoundEvents.WARDEN_HEARTBEAT, 0.9F, 0.5F);
            }
            o.lastT = t;
        }
    }

    /** True on the tick when time passes the given moment. */
    private static boolean crossed(float prev, float t, float at) {
        // Example: prev 0.50, t 0.60, at 0.55 gives true; the next tick has prev 0.60 and gives
        // false, so a cue plays once.
        return prev < at && t >= at;
    }

    /** Reclaim tick: rift sounds, ash from the rift, and holding the local player still. */
    private static void reclaimTick(Minecraft mc, Hand h, long now, float t) {
        // tr is rift time; lastTr is advanced here so the cues below compare with the previous
        // tick.
        float tr = sec(now, h.riftT0);
        float pr = h.lastTr;
        h.lastTr = tr;
        Entity e = mc.level.getEntity(h.entityId);
        // Falls back to the last position render() recorded when the entity is not loaded.
        Vec3 at = e != null ? e.position() : h.last;
        // Rift cues at 0, 1.1, 1.8 and 3.8 s of rift time; the first three line up with the
        // heartbeat pulses used in shake(), hud() and shell().
        if (crossed(pr, tr, 0.0F)) {
            play(mc, h.self, at, SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.5F);
            play(mc, h.self, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7F, 0.42F);
            play(mc, h.self, at, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), 1.0F, 0.5F);
        }
        if (crossed(pr, tr, 1.1F)) {
            play(mc, h.self, at, SoundEvents.WARDEN_HEARTBEAT, 1.6F, 0.45F);
            play(mc, h.self, at, SoundEvents.SCULK_CATALYST_BLOOM, 1.2F, 0.45F);
        }
        if (crossed(pr, tr, 1.8F)) {
            play(mc, h.self, at, SoundEvents.WARDEN_ROAR, 1.0F, 0.55F);
        }
        if (crossed(pr, tr, 3.8F)) {
            play(mc, h.self, at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.3F, 0.45F);
        }
        // ash rising around the rift
        if (tr < 4.2F && !Double.isNaN(h.groundY)) {
            ThreadLocalRandom r = ThreadLocalRandom.current();
            double rad = riftRadius(h, tr, t);
            // n grows from 2 to 5 as smooth(tr / 2.2) goes from 0 to 1.
            int n = 2 + (int) (3 * smooth(tr / 2.2F));
            for (int i = 0; i < n; i++) {
                // The square root of a uniform number spreads points evenly over the disc area
                // rather than bunching them at the centre; the disc reaches 1.5 past the rift
                // radius.
                double a = r.nextDouble(Math.PI * 2.0), d = Math.sqrt(r.nextDouble()) * (rad + 1.5);
                Vec3 q = new Vec3(at.x + Math.cos(a) * d, h.groundY + 0.1, at.z + Math.sin(a) * d);
                AfterlifeDecayFx.burst(q, 1,
                        r.nextInt(3) == 0 ? new float[] {0.25F, 0.04F, 0.06F} : new float[] {1.0F, 0.14F, 0.2F},
                        0.05, new Vec3(0.0, 0.5 + r.nextDouble() * 0.6, 0.0));
            }
        }
        // Once hand time passes T_CATCH, 2.55 s into the rift, the local player is held fully
        // still each tick.
        if (h.self && mc.player != null) {
            if (t >= T_CATCH) {
                mc.player.setDeltaMovement(0.0, 0.0, 0.0);
            }
            return;
        }
    }

    /** Timeline sounds of a hand, at the target or, for the local player, non-positional. */
    private static void sounds(Minecraft mc, Hand h, float t) {
        // Plays the hand's cues as its time passes each milestone; reclaim hands also run this
        // timeline, starting at hand time 0.
        float p = h.lastT;
        Entity e = mc.level.getEntity(h.entityId);
        // Sounds follow the target until release and then stay at the last recorded position.
        Vec3 at = (e != null && t < T_RELEASE) ? e.position() : h.last;
        if (crossed(p, t, 0.0F)) {
            play(mc, h.self, at, SoundEvents.WARDEN_EMERGE, 1.4F, 0.6F);
            play(mc, h.self, at, SoundEvents.SOUL_ESCAPE.value(), 1.2F, 0.45F);
        }
        if (crossed(p, t, T_CATCH)) {
            play(mc, h.self, at, SoundEvents.WARDEN_ATTACK_IMPACT, 1.6F, 0.5F);
            play(mc, h.self, at, SoundEvents.SCULK_CATALYST_BLOOM, 1.4F, 0.5F);
            play(mc, h.self, at, SoundEvents.CHAIN_PLACE, 1.2F, 0.5F);
        }
        // the second beat is the heavy one
        for (int i = 0; i < BEAT.length; i++) {
            if (crossed(p, t, BEAT[i])) {
                // The heavy beat is louder and lower: volume 2.0 at pitch 0.42 against 1.3 at
                // pitch 0.55.
                play(mc, h.self, at, SoundEvents.WARDEN_HEARTBEAT, i == 1 ? 2.0F : 1.3F, i == 1 ? 0.42F : 0.55F);
                if (i == 1) {
                    play(mc, h.self, at, SoundEvents.SOUL_ESCAPE.value(), 1.6F, 0.5F);
                    play(mc, h.self, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6F, 0.45F);
                }
            }
        }
        if (crossed(p, t, T_OPEN)) {
            play(mc, h.self, at, SoundEvents.WARDEN_DIG, 1.1F, 0.7F);
        }
        if (crossed(p, t, T_RELEASE)) {
            play(mc, h.self, at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0F, 0.5F);
        }
        if (crossed(p, t, T_DISSOLVE)) {
            // The dissolve sound plays where the hand let go when that point is known.
            play(mc, h.self, h.frozen != null ? h.frozen : at, SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.6F);
        }
    }

    /** Non-positional for the local player or without a position, otherwise at the given point. */
    private static void play(Minecraft mc, boolean self, Vec3 at, SoundEvent s, float vol, float pitch) {
        // Non-positional instances use no attenuation and relative coordinates at the origin, so
        // they sound at the listener; otherwise a local sound plays at the point with no distance
        // delay.
        if (self || at == null) {
            mc.getSoundManager().play(new SimpleSoundInstance(
                    s.location(), SoundSource.PLAYERS, vol, pitch,
                    SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        } else {
            mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch, false);
        }
    }

    // screen: shake and vignette

    private static Hand selfHand() {
        // First local hand in LIVE order; a local reclaim hand counts too, with its own hand time.
        for (Hand h : LIVE) {
            if (h.self) {
                return h;
            }
        }
        return null;
    }

    /** Screen shake strength for the local player. */
    public static float shake() {
        // Combines several sources by max, so only the strongest one shows; 0 when nothing is
        // active.
        long now = System.nanoTime();
        float s = 0;
        Hand h = selfHand();
        if (h != null) {
            float t = sec(now, h.t0);
            if (t >= T_CATCH) {
                // Catch jolt: 2.6 at T_CATCH, down to about 0.21 half a second later.
                s = Math.max(s, 2.6F * (float) Math.exp(-(t - T_CATCH) * 5.0F));
            }
            s = Math.max(s, 1.1F * beatEnv(t));
            if (t >= T_RELEASE) {
                s = Math.max(s, 0.6F * (float) Math.exp(-(t - T_RELEASE) * 4.0F));
            }
            // A swell during the rise: it fades in over 0.15 s and out towards T_CATCH, peaking at
            // about 0.41 around 0.15 s.
            s = Math.max(s, 0.5F * (1.0F - smooth(t / T_CATCH)) * smooth(t / 0.15F));
        }
        for (Omen o : OMENS) {
            float t = sec(now, o.t0);
            // Omens shake lightly, rising to 0.18 over 2 s and staying there.
            s = Math.max(s, 0.18F * smooth(t / 2.0F));
        }
        for (Warn w : WARNS) {
            float t = sec(now, w.t0);
            // A warning starts at 0.35 + 0.6k and decays; a second kick scaled by k follows at
            // T_CATCH.
            s = Math.max(s, (0.35F + 0.6F * w.k) * (float) Math.exp(-t * 4.0F)
                    + 0.3F * w.k * pulse(t - T_CATCH));
        }
        for (Hand hr : LIVE) {
            if (hr.self && hr.reclaim) {
                float tr = sec(now, hr.riftT0);
                if (tr < 2.2F) {
                    // During the rift's first 2.2 s: a base rumble that grows with time plus kicks
                    // at the 1.1 s and 1.8 s cues.
                    s = Math.max(s, 0.15F + 0.45F * smooth(tr / 2.2F)
                            + 0.5F * Math.max(pulse(tr - 1.1F), pulse(tr - 1.8F)));
                }
                if (tr >= 3.5F) {
                    // Ramps from 0 at 3.5 s to 1.8 at 3.8 s and holds at 1.8 until the hand leaves
                    // LIVE, for example when an arrival removes it.
                    s = Math.max(s, 1.8F * smooth((tr - 3.8F + 0.3F) / 0.3F));
                }
            }
        }
        for (long a : ARRIVALS) {
            // Arrival: 1.7 at once, decaying by a factor e every quarter second.
            s = Math.max(s, 1.7F * (float) Math.exp(-sec(now, a) * 4.0F));
        }
        return s;
    }

    /** Dark red vignette for the local player. */
    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Builds one alpha from the same sources as shake(), combined by max, and skips drawing
        // below 0.01.
        long now = System.nanoTime();
        float k = 0;
        Hand h = selfHand();
        if (h != null) {
            float t = sec(now, h.t0);
            // The held tint fades in between 0.45 and 0.70 s and out over 0.6 s from T_RELEASE.
            float hold = smooth((t - T_CATCH + 0.1F) / 0.25F) * (1.0F - smooth((t - T_RELEASE) / 0.6F));
            k = 0.38F * hold + 0.5F * beatEnv(t);
            if (t >= T_CATCH) {
                k += 0.6F * (float) Math.exp(-(t - T_CATCH) * 6.0F);
            }
        }
        for (Omen o : OMENS) {
            float t = sec(now, o.t0);
            // sin(t * 5.46) has a period of 2π / 5.46, about 1.15 s, the same interval as the omen
            // heartbeat in tick().
            k = Math.max(k, 0.16F * smooth(t / 2.0F)
                    * (0.6F + 0.4F * (float) Math.pow(0.5 + 0.5 * Math.sin(t * 5.46), 4)));
        }
        for (Warn w : WARNS) {
            float t = sec(now, w.t0);
            k = Math.max(k, (0.3F + 0.35F * w.k) * Math.max(pulse(t), 0.8F * pulse(t - T_CATCH)));
        }
        for (Hand hr : LIVE) {
            if (hr.self && hr.reclaim) {
                float tr = sec(now, hr.riftT0);
                float beat = Math.max(pulse(tr), Math.max(pulse(tr - 1.1F), pulse(tr - 1.8F)));
                k = Math.max(k, 0.2F * smooth(tr / 2.0F) + 0.45F * beat);
            }
        }
        for (long a : ARRIVALS) {
            k = Math.max(k, 0.75F * (float) Math.exp(-sec(now, a) * 3.0F));
        }
        // Below 0.01 the alpha would be at most 2 out of 255.
        if (k < 0.01F) {
            return;
        }
        // the 256px vignette texture is stretched over the whole screen and tinted dark red
        g.pose().pushMatrix();
        // The 256 square is centred on the origin, and the translation and scale map it onto the
        // whole GUI area; a 480 by 270 area uses scales 1.875 and about 1.055.
        g.pose().translate(g.guiWidth() / 2.0F, g.guiHeight() / 2.0F);
        g.pose().scale(g.guiWidth() / 256.0F, g.guiHeight() / 256.0F);
        g.blit(RenderPipelines.GUI_TEXTURED, VIG, -128, -128, 0.0F, 0.0F, 256, 256, 256, 256,
                ARGB.color((int) (255 * Math.min(1.0F, k)), 80, 0, 14));
        g.pose().popMatrix();
    }

    // shapes are ring grids: r rings of n vertices, i along the shape, j around it

    private static final class Surf {
        /**
         * Ring count and vertices per ring; vertex (i, j) lives at index i * n + j in every
         * per-vertex array, and quads lie between rings i and i + 1, so there are (r - 1) * n of
         * them.
         */
        final int r;
        final int n;
        /**
         * Seed for the dissolve noise of this surface.
         */
        final int seed;
        /**
         * Vertex positions: hand space while build() shapes them, camera-relative world space
         * after toWorld().
         */
        final double[] x;
        final double[] y;
        final double[] z;
        /**
         * Unit vertex normals from normals(), rotated but not scaled by toWorld().
         */
        final float[] nx;
        final float[] ny;
        final float[] nz;
        /** Ring centres. */
        final double[] cx;
        final double[] cy;
        final double[] cz;
        /**
         * Per-ring frame: nrm is the ring's up axis and bin its side axis; a vertex at angle a
         * sits at bin * cos(a) * rx + nrm * sin(a) * ry. These and rx, ry stay in hand space after
         * toWorld().
         */
        final double[][] nrm;
        final double[][] bin;
        /**
         * Half-widths of each ring along bin and nrm.
         */
        final float[] rx;
        final float[] ry;
        /** Normalized position along the shape. */
        final float[] s;
        /** Phase of the heartbeat flow along the hand. */
        final float[] g;
        /** Dissolve order: lower values dissolve first. */
        final float[] ord;
        /**
         * Forearm surface: it gets an alpha fade, holes in dissolve() and smoke; cap and capStart
         * close the last and first ring with a fan in body().
         */
        boolean arm;
        boolean cap;
        boolean capStart;
        /** gone[i * n + j]: the quad between rings i and i + 1 is dissolved. */
        boolean[] gone;
        /** Glow of the dissolve edge per quad. */
        float[] edge;

        /**
         * gone and edge are left null here and filled by dissolve(); body(), rim() and particles()
         * need dissolve() to have run.
         */
        Surf(int r, int n, int seed) {
            this.r = r;
            this.n = n;
            this.seed = seed;
            x = new double[r * n];
            y = new double[r * n];
            z = new double[r * n];
            nx = new float[r * n];
            ny = new float[r * n];
            nz = new float[r * n];
            cx = new double[r];
            cy = new double[r];
            cz = new double[r];
            nrm = new double[r][];
            bin = new double[r][];
            rx = new float[r];
            ry = new float[r];
            s = new float[r];
            g = new float[r];
            ord = new float[r];
        }

        /**
         * floorMod wraps j, so at(i, -1) and at(i, n) reach the other end of the ring: with n =
         * 16, at(2, -1) = 2 * 16 + 15 = 47.
         */
        int at(int i, int j) {
            return i * n + Math.floorMod(j, n);
        }
    }

    /** Glowing vein: a strip of points on the surface of a shape. */
    private static final class Vein {
        /**
         * Points, outward normals and flow phases are parallel lists with one entry per point;
         * srcSurf and srcQuad are too.
         */
        final List<double[]> p = new ArrayList<>();
        final List<double[]> nrm = new ArrayList<>();
        final List<Float> g = new ArrayList<>();
        /** Quad under each point; the point is hidden once that quad dissolves. */
        final List<Surf> srcSurf = new ArrayList<>();
        final List<Integer> srcQuad = new ArrayList<>();
        /**
         * vis[k] is false when the quad under point k has dissolved; veins() draws a segment only
         * when both ends are visible.
         */
        boolean[] vis;
        /**
         * Half-width of the strip in hand units; build() multiplies it by SCALE.
         */
        double width;

        /** Records the quad under the given ring at angle a. */
        void src(Surf sf, int ring, double a) {
            // Maps the angle to the nearest of the n vertex columns: a = -π/2 with n = 16 rounds
            // to -4, wrapped to column 12.
            int j = Math.floorMod((int) Math.round(a / (Math.PI * 2) * sf.n), sf.n);
            srcSurf.add(sf);
            // Clamps the ring to the last quad row, r - 2, since a ring past that has no quad
            // above it.
            srcQuad.add(Math.max(0, Math.min(sf.r - 2, ring)) * sf.n + j);
        }
    }

    /**
     * One frame's geometry of a hand; render() builds one per live hand and the submit lambdas
     * read it later in the frame.
     */
    private static final class Built {
        Hand h;
        float t;
        /** [0] palm, [1] forearm, [2..] fingers and thumb. */
        final List<Surf> surfs = new ArrayList<>();
        final List<Vein> veins = new ArrayList<>();
        /**
         * World position of the hand origin and of the target's chest; the surfaces and veins are
         * camera-relative, but anchor, chest and tips are not.
         */
        Vec3 anchor;
        Vec3 chest;
        /**
         * World directions of the hand's x, y and z axes after tilt and roll.
         */
        Vec3 ex;
        Vec3 ey;
        Vec3 ez;
        /** Finger and thumb tips in world space. */
        final List<Vec3> tips = new ArrayList<>();
        /**
         * Raw closure(t), which exceeds 1 during the overshoot, and life(t), kept for the glow
         * passes.
         */
        float closure;
        float life;
    }

    // geometry

    private static double[] v3(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    private static double[] add(double[] a, double[] b, double k) {
        return v3(a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k);
    }

    private static double[] sub(double[] a, double[] b) {
        return v3(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return v3(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    private static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // A near-zero vector comes back as straight up instead of dividing by zero; normals()
        // relies on this for rings of radius zero.
        return l < 1e-9 ? v3(0, 1, 0) : v3(a[0] / l, a[1] / l, a[2] / l);
    }

    /** Uniform Catmull-Rom segment between a1 and a2. */
    private static double[] catmull(double[] a0, double[] a1, double[] a2, double[] a3, double u) {
        // At u = 0 it returns a1 and at u = 1 it returns a2; a0 and a3 only shape the tangents.
        double u2 = u * u, u3 = u2 * u;
        double[] o = new double[3];
        for (int k = 0; k < 3; k++) {
            o[k] = 0.5 * (2 * a1[k] + (-a0[k] + a2[k]) * u
                    + (2 * a0[k] - 5 * a1[k] + 4 * a2[k] - a3[k]) * u2
                    + (-a0[k] + 3 * a1[k] - 3 * a2[k] + a3[k]) * u3);
        }
        return o;
    }

    /** Integer hash mapped to [0, 1). */
    private static float hash(int a, int b, int c) {
        // Multiply-xor mixing of three integers; the low 24 bits over 2^24 give a value in [0, 1).
        int h = a * 374761393 + b * 668265263 + c * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216.0F;
    }

    /** Smooth 2D value noise. */
    private static float vnoise(float x, float y, int seed) {
        // Hash values at the four surrounding lattice corners are blended with smoothstepped
        // fractions, so the noise is continuous across cells.
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        float fx = x - xi, fy = y - yi;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(xi, yi, seed), b = hash(xi + 1, yi, seed),
                c = hash(xi, yi + 1, seed), d = hash(xi + 1, yi + 1, seed);
        // Bilinear blend: lerp along x on the lower and upper edges, then along y between them.
        return a + (b - a) * fx + (c + (d - c) * fx - (a + (b - a) * fx)) * fy;
    }

    /** Three-joint chain: each joint turns by the accumulated flex angle in the f/u plane. */
    private static double[][] chain(double[] base, double[] f, double[] u, double[] flex, double[] len) {
        // j[0] is the base; each of the next three joints steps len[k] along f rotated towards u
        // by the running flex sum. With all flex 0 the chain is straight along f; flex {π/2, 0, 0}
        // points all three segments along u.
        double[][] j = new double[4][];
        j[0] = base;
        double phi = 0.0;
        for (int k = 0; k < 3; k++) {
            phi += flex[k];
            double c = Math.cos(phi), s = Math.sin(phi);
            j[k + 1] = add(j[k], v3(f[0] * c + u[0] * s, f[1] * c + u[1] * s, f[2] * c + u[2] * s), len[k]);
        }
        return j;
    }

    /** Tapered tube along a spline through the joints, rooted inside the palm, with knuckle
     * bulges, a rounded tip and veins along it. */
    private static Surf finger(double[][] j, double[] u0, double rBase, double rTip, double inset,
                               double[] back, int seed, Built b, List<Vein> veins, double[] veinAng) {
        // Builds two root rings inside the palm, six spline samples per segment for three
        // segments, and the tip: 21 rings of 16 vertices.
        int per = 6;
        int n = 16;
        List<double[]> pts = new ArrayList<>();
        int P = 2;
        double[] bk = norm(back);
        // The root is pushed back along the finger's back direction by inset and down by 0.25, so
        // the tube starts buried in the palm and no gap shows at the knuckle.
        double[] root = add(add(j[0], bk, -inset), u0, -0.25);
        pts.add(add(add(root, bk, -0.30), u0, -0.10));
        pts.add(root);
        double[] g4 = add(j[3], sub(j[3], j[2]), 1.0); // extrapolated end point for the last segment
        double[][] q = {root, j[0], j[1], j[2], j[3], g4};
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < per; m++) {
                pts.add(catmull(q[k], q[k + 1], q[k + 2], q[k + 3], m / (double) per));
            }
        }
        pts.add(j[3]);
        // r2 = 2 + 3 * 6 + 1 = 21.
        int r2 = pts.size();

        Surf sf = new Surf(r2, n, seed);
        double[] len = new double[r2];
        // Arc length counts from ring 2, the first spline sample, which is j[0]; the root rings
        // keep length 0, so s is 0 there.
        for (int i = 3; i < r2; i++) {
            len[i] = len[i - 1] + Math.sqrt(dot(sub(pts.get(i), pts.get(i - 1)), sub(pts.get(i), pts.get(i - 1))));
        }
        double total = len[r2 - 1];
        double[] sj = new double[3];
        for (int k = 0; k < 3; k++) {
            // Normalized positions of the three joints, at rings 2, 8 and 14, where the knuckle
            // bulges are centred.
            sj[k] = len[2 + k * per] / total;
        }
        double[] nPrev = null; // frame carried along the spine so the rings do not twist
        for (int i = 0; i < r2; i++) {
            double[] tg = norm(sub(pts.get(Math.min(r2 - 1, i + 1)), pts.get(Math.max(0, i - 1))));
            double[] nn = nPrev == null ? u0 : nPrev;
            // Removes the tangent part of the previous frame's normal, so the frame turns only as
            // much as the spine bends.
            nn = norm(sub(nn, v3(tg[0] * dot(nn, tg), tg[1] * dot(nn, tg), tg[2] * dot(nn, tg))));
            nPrev = nn;
            double[] bb = norm(cross(tg, nn));
            double s = i < 2 ? 0 : len[i] / total;
            // Ring 0 is a point that closes the root, ring 1 is 80% of the base radius, and from
            // ring 2 the radius tapers linearly to rTip.
            double rr = i == 0 ? 0 : i == 1 ? rBase * 0.8 : rBase + (rTip - rBase) * s;
            for (int k = 0; k < 3; k++) {
                // Gaussian bulges about 0.045 wide in s: 5% at the first joint, 13% at the other
                // two.
                rr *= 1 + (k == 0 ? 0.05 : 0.13) * Math.exp(-Math.pow((s - sj[k]) / 0.045, 2));
            }
            if (s > 0.8) { // rounded tip
                // Beyond s = 0.8 the radius shrinks along a power curve, reaching 0 at s = 1 to
                // close the tip.
                rr *= Math.pow(Math.max(0, 1 - (s - 0.8) / 0.2), 0.55);
            }
            double[] c = pts.get(i);
            sf.cx[i] = c[0];
            sf.cy[i] = c[1];
            sf.cz[i] = c[2];
            sf.nrm[i] = nn;
            sf.bin[i] = bb;
            sf.rx[i] = (float) rr;
            // Rings are slightly flattened: the nrm half-width is 86% of the side one.
            sf.ry[i] = (float) (rr * 0.86);
            sf.s[i] = (float) s;
            // Flow phase and dissolve order both fall to 0 at the tip: heartbeat pulses start at
            // the fingertips, and fingertips dissolve first and also form first.
            sf.g[i] = (float) (0.35 * (1 - s));
            sf.ord[i] = (float) (0.30 * (1 - s));
            for (int jj = 0; jj < n; jj++) {
                double a = Math.PI * 2 * jj / n, ca = Math.cos(a), sa = Math.sin(a);
                int id = sf.at(i, jj);
                sf.x[id] = c[0] + bb[0] * ca * sf.rx[i] + nn[0] * sa * sf.ry[i];
                sf.y[id] = c[1] + bb[1] * ca * sf.rx[i] + nn[1] * sa * sf.ry[i];
                sf.z[id] = c[2] + bb[2] * ca * sf.rx[i] + nn[2] * sa * sf.ry[i];
            }
        }
        for (int v = 0; v < veinAng.length; v++) {
            Vein vn = new Vein();
            vn.width = 0.07;
            for (int i = 2; i < r2; i++) {
                // Veins stop at s = 0.86, before the rounded tip.
                if (sf.s[i] > 0.86) {
                    break;
                }
                // The angle snakes by up to 0.28 rad per ring, with a phase taken from the seed
                // and vein index so the fingers differ.
                double a = veinAng[v] + 0.28 * Math.sin(i * 0.55 + seed * 0.37 + v * 2.1);
                ringPoint(sf, i, a, 1.03, vn);
            }
            veins.add(vn);
        }
        // The tip is recorded in hand space; build() moves it to world space.
        b.tips.add(new Vec3(pts.get(r2 - 1)[0], pts.get(r2 - 1)[1], pts.get(r2 - 1)[2]));
        return sf;
    }

    /** Adds a vein point on ring i at angle a, pushed out by factor k. */
    private static void ringPoint(Surf sf, int i, double a, double k, Vein vn) {
        // Same ring formula as the surface, scaled by k so the strip sits slightly above the skin.
        double ca = Math.cos(a), sa = Math.sin(a);
        double[] nn = sf.nrm[i], bb = sf.bin[i];
        double[] p = v3(sf.cx[i] + (bb[0] * ca * sf.rx[i] + nn[0] * sa * sf.ry[i]) * k,
                sf.cy[i] + (bb[1] * ca * sf.rx[i] + nn[1] * sa * sf.ry[i]) * k,
                sf.cz[i] + (bb[2] * ca * sf.rx[i] + nn[2] * sa * sf.ry[i]) * k);
        vn.p.add(p);
        // The outward normal on an elliptical ring is approximated by the circular direction at
        // the same angle.
        vn.nrm.add(norm(v3(bb[0] * ca + nn[0] * sa, bb[1] * ca + nn[1] * sa, bb[2] * ca + nn[2] * sa)));
        vn.g.add(sf.g[i]);
        // Records the quad under this point so the vein hides when that quad dissolves.
        vn.src(sf, i, a);
    }

    /** Maximum curl of the hand front. */
    private static final double BEND = Math.toRadians(36);
    /** Maximum side roll of the outer fingers. */
    private static final double ROLL = Math.toRadians(20);

    /** Curl and side roll angles for a palm point at closure c. */
    private static double[] bendAngles(double x, double z, double c) {
        // c is clamped to [0, 1.1]. th curls points past z = 0.4 and reaches the full BEND at z =
        // 3.0; ph rolls the sides past |x| = 0.6, fading out for z below -2.6. Example: z = 3, c =
        // 1 gives th = 36°.
        double k = Math.max(0, Math.min(1.1, c));
        double th = BEND * k * Math.pow(smooth((z - 0.4) / 2.6), 1.2);
        double ph = ROLL * k * smooth((Math.abs(x) - 0.6) / 2.2) * (x >= 0 ? 1 : -1) * smooth((z + 2.6) / 2.0);
        return new double[] {th, ph};
    }

    /** Rotates a direction by the bend at (x, z). */
    private static double[] bendDir(double[] v, double x, double z, double c) {
        // Rotates a direction by the same angles bend() uses at (x, z), but without the pivot
        // offset, since directions have no position.
        double[] a = bendAngles(x, z, c);
        double cp = Math.cos(a[1]), sp = Math.sin(a[1]);
        double ct = Math.cos(a[0]), st = Math.sin(a[0]);
        // Roll in the x/y plane first, then curl in the y/z plane, matching the order in bend().
        double vx = v[0] * cp - v[1] * sp, vy = v[1] * cp + v[0] * sp, vz = v[2];
        return v3(vx, vy * ct + vz * st, vz * ct - vy * st);
    }

    /** Bends a palm point: side roll about x = +-0.6, then curl about z = 0.4, both at palm height. */
    private static double[] bend(double[] p, double c) {
        // Both angles depend on the point's own x and z, so the palm curves gradually instead of
        // folding along one line.
        double x = p[0], y = p[1], z = p[2];
        double[] a = bendAngles(x, z, c);
        double xp = x >= 0 ? 0.6 : -0.6;
        // Points inside |x| <= 0.6 are not rolled; the roll pivots about x = ±0.6 at palm-centre
        // height.
        if (Math.abs(x) > 0.6) {
            double dx = x - xp, dy = y - PALM_YC;
            x = xp + dx * Math.cos(a[1]) - dy * Math.sin(a[1]);
            y = PALM_YC + dy * Math.cos(a[1]) + dx * Math.sin(a[1]);
        }
        double dz = z - 0.4, dy = y - PALM_YC;
        // Only points in front of z = 0.4 curl; the back of the palm stays flat.
        if (dz > 0) {
            y = PALM_YC + dy * Math.cos(a[0]) + dz * Math.sin(a[0]);
            z = 0.4 + dz * Math.cos(a[0]) - dy * Math.sin(a[0]);
        }
        return v3(x, y, z);
    }

    // thumb: segment lengths and segment directions when open and closed

    private static final double[] THUMB_LEN = {2.3, 1.75, 1.4};
    /**
     * Near-unit directions of each thumb segment in hand space; build() lerps from open to closed
     * by closure and normalizes.
     */
    private static final double[][] THUMB_OPEN = {{0.55, 0.15, 0.82}, {0.78, 0.28, 0.56}, {0.72, 0.38, 0.58}};

    private static final double[][] THUMB_CLOSED = {{0.362, 0.885, -0.291}, {-0.248, 0.872, 0.421}, {-0.597, 0.302, 0.743}};

    /** Knuckle line of the four fingers: x and z of each knuckle. */
    private static final double[] KX = {-2.1, -0.72, 0.72, 2.15};
    /**
     * KX must stay ascending: knuckle() picks a segment by comparing x against it.
     */
    private static final double[] KZ = {2.25, 2.6, 2.75, 2.55};

    /**
     * Forearm axis length in hand units and the number of integration steps behind ARM_Y and
     * ARM_Z.
     */
    private static final double ARM_LEN = 44.0;
    private static final int ARM_N = 400;

    /** Knuckle line z at x, falling off past the outer knuckles. */
    private static double knuckle(double x) {
        // Outside the outer knuckles the line falls off quadratically: x = -2.7 gives 2.25 - 0.9 =
        // 1.35. Between them it is piecewise linear: x = 0 lies in segment 1 and gives 2.6 + 0.15
        // * 0.5 = 2.675.
        if (x <= KX[0]) {
            return KZ[0] - 0.9 * Math.pow((KX[0] - x) / 0.6, 2);
        }
        if (x >= KX[3]) {
            return KZ[3] - 0.6 * Math.pow((x - KX[3]) / 0.8, 2);
        }
        int i = x <= KX[1] ? 0 : x <= KX[2] ? 1 : 2;
        return KZ[i] + (KZ[i + 1] - KZ[i]) * (x - KX[i]) / (KX[i + 1] - KX[i]);
    }

    /** Stretches the front of the palm so its edge follows the knuckle line. */
    private static double frontFit(double x, double z) {
        // Points up to z = 1.2 are unchanged; beyond, z is stretched linearly so z = 3 lands on
        // knuckle(x) - 0.1, which at x = 0 is 2.575.
        if (z <= 1.2) {
            return z;
        }
        double zk = knuckle(x) - 0.1;
        return 1.2 + (z - 1.2) * (zk - 1.2) / 1.8;
    }

    /** Palm half-width at z. */
    private static double palmW(double z) {
        // 2.1 at the wrist end (z = -3), widening to 2.75 at z = 2.2.
        return 2.1 + 0.65 * smooth((z + 3.0) / 5.2);
    }

    /** Height of the palm top: cupping, two pads at the sides and a ridge at the knuckles. */
    private static double palmTop(double x, double z, double w, double cup) {
        // Height added to the top of the palm section. The cup is deepest at the centre and zero
        // at the sides and at zr = ±1, that is z = -3.6 and 3.2.
        double xr = Math.max(-1.0, Math.min(1.0, x / w));
        double zr = (z + 0.2) / 3.4;
        double y = -cup * (1.0 - xr * xr) * Math.max(0.0, 1.0 - zr * zr);
        // Two gaussian pads near the outer edges, the higher one on the +x side.
        y += 0.38 * Math.exp(-((x - 1.85) * (x - 1.85) / 0.9 + (z + 1.0) * (z + 1.0) / 1.8));
        y += 0.2 * Math.exp(-((x + 1.9) * (x + 1.9) / 0.8 + (z + 0.8) * (z + 0.8) / 2.5));
        // A ridge at z = 2.55 under the knuckles, flattened as the cup deepens.
        y += 0.14 * Math.exp(-((z - 2.55) * (z - 2.55) / 0.12)) * (1.0 - xr * xr * 0.5)
                * (1.0 - 0.7 * Math.min(1.0, cup));
        return y;
    }

    /** Palm: rings of rounded-box cross-sections along z, with four tendon veins on top. */
    private static Surf palm(double cup, double c, int seed, List<Vein> veins) {
        // 13 rings from z = -3 to 3, 0.5 apart, each with 24 vertices; both ends are capped.
        int R = 13, N = 24;
        Surf sf = new Surf(R, N, seed);
        sf.cap = true;
        sf.capStart = true;
        for (int i = 0; i < R; i++) {
            double z = -3.0 + 6.0 * i / (R - 1);
            double w = palmW(z);
            // Half-height: thicker towards the wrist and thinner towards the fingers, from 0.74 at
            // z = -3 to about 0.51 at z = 3.
            double hh = (0.62 + 0.12 * Math.max(0, Math.min(1, -z / 3.0))) * (1.0 - 0.18 * smooth((z - 1.0) / 2.0));
            // The ring centre passes through frontFit and bend like the vertices, so it stays
            // inside the bent section for normals().
            double[] cc = bend(v3(0, PALM_YC, frontFit(0, z)), c);
            sf.cx[i] = cc[0];
            sf.cy[i] = cc[1];
            sf.cz[i] = cc[2];
            sf.nrm[i] = v3(0, 1, 0);
            sf.bin[i] = v3(1, 0, 0);
            sf.rx[i] = (float) w;
            sf.ry[i] = (float) hh;
            // s runs 0 to 1 from wrist to front; g runs from 0.70 at the wrist to 0.35 at the
            // front, meeting the finger bases; ord runs 0.48 to 0.42, after the fingers' 0 to 0.30
            // and before the forearm's 0.5 to 1.
            sf.s[i] = (float) ((z + 3.0) / 6.0);
            sf.g[i] = (float) (0.35 + 0.35 * (3.0 - z) / 6.0);
            sf.ord[i] = (float) (0.42 + 0.06 * (3.0 - z) / 6.0);
            for (int j = 0; j < N; j++) {
                double a = Math.PI * 2 * j / N, ca = Math.cos(a), sa = Math.sin(a);
                // superellipse cross-section, top shaped by palmTop
                double px = w * Math.signum(ca) * Math.pow(Math.abs(ca), 0.7692307692307692);
                double py = hh * Math.signum(sa) * Math.pow(Math.abs(sa), 0.7692307692307692);
                // The top half gets palmTop blended in by sqrt(sin a), full at the top and none at
                // the sides; the bottom half is flattened to 85%.
                if (sa > 0) {
                    py += palmTop(px, z, w, cup) * Math.pow(sa, 0.5);
                } else {
                    py *= 0.85;
                }
                int id = sf.at(i, j);
                double[] q = bend(v3(px, PALM_YC + py, frontFit(px, z)), c);
                sf.x[id] = q[0];
                sf.y[id] = q[1];
                sf.z[id] = q[2];
            }
        }
        // One tendon vein per finger, starting near its base and converging towards the wrist.
        double[] fx = {2.15, 0.72, -0.72, -2.1};
        for (int f = 0; f < fx.length; f++) {
            Vein vn = new Vein();
            vn.width = 0.09;
            for (int k = 0; k <= 16; k++) {
                double u = k / 16.0;
                // 17 points from z = 2.4 back to z = -2.9, with x narrowing to 28% of its start
                // and a seeded sideways wiggle.
                double z = 2.4 - 5.3 * u;
                double x = fx[f] * (1.0 - 0.72 * u) + 0.18 * Math.sin(u * 7.0 + f * 1.9 + seed * 0.1);
                double w = palmW(z);
                // Recomputes the palm's top surface height at (x, z), plus 0.035 so the strip lies
                // above the skin.
                double y = PALM_YC + (0.62 + 0.12 * Math.max(0, Math.min(1, -z / 3.0)))
                        * (1.0 - 0.18 * smooth((z - 1.0) / 2.0)) + palmTop(x, z, w, cup) + 0.035;
                vn.p.add(bend(v3(x, y, frontFit(x, z)), c));
                vn.nrm.add(bendDir(v3(0, 1, 0), x, z, c));
                vn.g.add((float) (0.35 + 0.35 * (3.0 - z) / 6.0));
                // The ring comes from z as in palm(), and the column from acos(x / w), which maps
                // x = w to angle 0 and x = 0 to π/2, the top.
                vn.src(sf, (int) Math.round((z + 3.0) / 6.0 * 12.0), Math.acos(Math.max(-1.0, Math.min(1.0, x / w))));
            }
            veins.add(vn);
        }
        return sf;
    }

    /** Arm axis from the wrist: turns from backwards to steeply down, integrated in ARM_N steps. */
    private static final double[] ARM_Y = new double[ARM_N + 1], ARM_Z = new double[ARM_N + 1];

    static {
        // The heading starts straight back (-z) and tilts down, approaching 68° exponentially over
        // the first few units plus 10° spread over the length; positions are integrated with the
        // trapezoid rule.
        double du = ARM_LEN / ARM_N;
        double phi0 = Math.toRadians(68), phi1 = Math.toRadians(10);
        double py = 0, pz = -1;
        for (int i = 1; i <= ARM_N; i++) {
            double u = i * du;
            // Example: at u = 1.2 the heading is 68° * (1 - 1/e) + 10° * 1.2 / 44, about 43.3°.
            double ph = phi0 * (1 - Math.exp(-u / 1.2)) + phi1 * u / ARM_LEN;
            double dy = -Math.sin(ph), dz = -Math.cos(ph);
            ARM_Y[i] = ARM_Y[i - 1] + 0.5 * (py + dy) * du;
            ARM_Z[i] = ARM_Z[i - 1] + 0.5 * (pz + dz) * du;
            py = dy;
            pz = dz;
        }
    }

    /** Point on the arm axis at s in [0, 1]. */
    private static double[] armAxis(double s) {
        // s is clamped and linearly interpolated between samples; s = 1 uses index 399 with f = 1,
        // which lands exactly on sample 400.
        double x = Math.max(0, Math.min(1, s)) * ARM_N;
        int i = Math.min(ARM_N - 1, (int) x);
        double f = x - i;
        // Offsets put s = 0 at (0, PALM_YC, -2.6), inside the back of the palm.
        return v3(0, -0.72 + ARM_Y[i] + (ARM_Y[i + 1] - ARM_Y[i]) * f,
                -2.6 + ARM_Z[i] + (ARM_Z[i + 1] - ARM_Z[i]) * f);
    }

    /** Forearm: a tube along the arm axis, blending from the wrist into a thicker arm. */
    private static Surf forearm(int seed, List<Vein> veins) {
        // 18 rings of 18 vertices; only the wrist end is capped.
        int R = 18, N = 18;
        Surf sf = new Surf(R, N, seed);
        sf.arm = true;
        sf.capStart = true;
        double[] nPrev = null;
        for (int i = 0; i < R; i++) {
            // The 1.35 power packs rings near the wrist, where the shape changes most; ring 1 sits
            // at s of about 0.022.
            double s = Math.pow(i / (double) (R - 1), 1.35);
            double[] c = armAxis(s);
            // Tangent by central difference between neighbouring rings, clamped at the ends.
            double[] tg = norm(sub(armAxis(Math.pow(Math.min(R - 1, i + 1) / (double) (R - 1), 1.35)),
                    armAxis(Math.pow(Math.max(0, i - 1) / (double) (R - 1), 1.35))));
            double[] nn = nPrev == null ? v3(0, 1, 0) : nPrev;
            nn = norm(sub(nn, v3(tg[0] * dot(nn, tg), tg[1] * dot(nn, tg), tg[2] * dot(nn, tg))));
            nPrev = nn;
            double[] bb = norm(cross(tg, nn));
            // ARM_LEN * s is the distance along the arm.
            double bl = smooth(ARM_LEN * s / 3.5); // blend from the wrist shape over ~3.5 units
            sf.cx[i] = c[0];
            sf.cy[i] = c[1];
            sf.cz[i] = c[2];
            sf.nrm[i] = nn;
            sf.bin[i] = bb;
            // Blends from the wrist section, 2.0 by 0.62, to an arm that thickens with s, 1.95 + s
            // by 1.20 + 1.20 s; bl reaches 1 after 3.5 units, at s of about 0.08.
            sf.rx[i] = (float) (2.0 + (1.95 + s - 2.0) * bl);
            sf.ry[i] = (float) (0.62 + (1.20 + 1.20 * s - 0.62) * bl);
            sf.s[i] = (float) s;
            sf.g[i] = (float) (0.7 + 0.3 * s);
            sf.ord[i] = (float) (0.5 + 0.5 * s);
            for (int jj = 0; jj < N; jj++) {
                double a = Math.PI * 2 * jj / N, ca = Math.cos(a), sa = Math.sin(a);
                // A small five-lobed ripple around the ring, present only where bl is non-zero.
                double k = 1.0 + 0.05 * bl * Math.sin(a * 5 + s * 9 + seed);
                int id = sf.at(i, jj);
                sf.x[id] = c[0] + (bb[0] * ca * sf.rx[i] + nn[0] * sa * sf.ry[i]) * k;
                sf.y[id] = c[1] + (bb[1] * ca * sf.rx[i] + nn[1] * sa * sf.ry[i]) * k;
                sf.z[id] = c[2] + (bb[2] * ca * sf.rx[i] + nn[2] * sa * sf.ry[i]) * k;
            }
        }
        // Ring angles of the five forearm veins; each wanders by up to 0.32 rad and stops at s =
        // 0.5.
        double[] ang = {1.0207963267948965, 2.1707963267948966, 0.1207963267948966, 3.0707963267948966,
                -1.1707963267948966};
        for (int v = 0; v < ang.length; v++) {
            Vein vn = new Vein();
            vn.width = 0.15;
            for (int i = 0; i < R; i++) {
                if (sf.s[i] > 0.5) {
                    break;
                }
                ringPoint(sf, i, ang[v] + 0.32 * Math.sin(i * 0.8 + v * 2.4 + seed * 0.2), 1.02, vn);
            }
            veins.add(vn);
        }
        return sf;
    }

    /** Vertex normals from grid neighbours, oriented away from the ring centre. */
    private static void normals(Surf sf) {
        // du runs along the shape and dv around the ring, both by central difference clamped at
        // the end rings; their cross product is flipped if it points towards the ring centre.
        for (int i = 0; i < sf.r; i++) {
            int i0 = Math.max(0, i - 1), i1 = Math.min(sf.r - 1, i + 1);
            for (int j = 0; j < sf.n; j++) {
                int a = sf.at(i1, j), b = sf.at(i0, j), c = sf.at(i, j + 1), d = sf.at(i, j - 1), o = sf.at(i, j);
                double[] du = v3(sf.x[a] - sf.x[b], sf.y[a] - sf.y[b], sf.z[a] - sf.z[b]);
                double[] dv = v3(sf.x[c] - sf.x[d], sf.y[c] - sf.y[d], sf.z[c] - sf.z[d]);
                double[] nn = cross(du, dv);
                double[] out = v3(sf.x[o] - sf.cx[i], sf.y[o] - sf.cy[i], sf.z[o] - sf.cz[i]);
                // On a ring of radius zero both differences can vanish; the spine direction is
                // used instead, and at ring 0, where even that is zero, norm() returns straight
                // up.
                if (dot(nn, nn) < 1e-12) {
                    nn = v3(sf.cx[i] - sf.cx[i0], sf.cy[i] - sf.cy[i0], sf.cz[i] - sf.cz[i0]);
                } else if (dot(nn, out) < 0) {
                    nn = v3(-nn[0], -nn[1], -nn[2]);
                }
                nn = norm(nn);
                sf.nx[o] = (float) nn[0];
                sf.ny[o] = (float) nn[1];
                sf.nz[o] = (float) nn[2];
            }
        }
    }

    /** Darkening of the local player's view while held. */
    private static float darkness(float t) {
        // Reaches 0.92 within 0.14 s and fades out over 0.7 s after release; shell() uses it as
        // the base alpha.
        return 0.92F * smooth(t / 0.14F) * (1.0F - smooth((t - T_RELEASE) / 0.7F));
    }

    /** Hand space to world space relative to o, scaled by SCALE; normals are rotated too. */
    private static void toWorld(Surf sf, Vec3 o, Vec3 ex, Vec3 ey, Vec3 ez) {
        // Positions are scaled, rotated into the hand frame and offset by o; with o = anchor - cam
        // the result is camera-relative. It must run after normals(), which works on hand-space
        // positions.
        for (int k = 0; k < sf.x.length; k++) {
            double lx = sf.x[k] * SCALE, ly = sf.y[k] * SCALE, lz = sf.z[k] * SCALE;
            sf.x[k] = o.x + ex.x * lx + ey.x * ly + ez.x * lz;
            sf.y[k] = o.y + ex.y * lx + ey.y * ly + ez.y * lz;
            sf.z[k] = o.z + ex.z * lx + ey.z * ly + ez.z * lz;
            // Normals are only rotated; the frame axes are orthonormal, so they stay unit length.
            double nx = sf.nx[k], ny = sf.ny[k], nz = sf.nz[k];
            sf.nx[k] = (float) (ex.x * nx + ey.x * ny + ez.x * nz);
            sf.ny[k] = (float) (ex.y * nx + ey.y * ny + ez.y * nz);
            sf.nz[k] = (float) (ex.z * nx + ey.z * ny + ez.z * nz);
        }
        // Ring centres are moved too, but the ring frames and radii stay in hand space.
        for (int i = 0; i < sf.r; i++) {
            double lx = sf.cx[i] * SCALE, ly = sf.cy[i] * SCALE, lz = sf.cz[i] * SCALE;
            sf.cx[i] = o.x + ex.x * lx + ey.x * ly + ez.x * lz;
            sf.cy[i] = o.y + ex.y * lx + ey.y * ly + ez.y * lz;
            sf.cz[i] = o.z + ex.z * lx + ey.z * ly + ez.z * lz;
        }
    }

    /**
     * Point version of the same transform; build() passes anchor - cam for veins and anchor for
     * the world-space tips.
     */
    private static double[] toWorld(double[] p, Vec3 o, Vec3 ex, Vec3 ey, Vec3 ez) {
        double lx = p[0] * SCALE, ly = p[1] * SCALE, lz = p[2] * SCALE;
        return v3(o.x + ex.x * lx + ey.x * ly + ez.x * lz,
                o.y + ex.y * lx + ey.y * ly + ez.y * lz,
                o.z + ex.z * lx + ey.z * ly + ez.z * lz);
    }

    private static double[] dirToWorld(double[] d, Vec3 ex, Vec3 ey, Vec3 ez) {
        return v3(ex.x * d[0] + ey.x * d[1] + ez.x * d[2],
                ex.y * d[0] + ey.y * d[1] + ez.y * d[2],
                ex.z * d[0] + ey.z * d[1] + ez.z * d[2]);
    }

    /** Marks dissolved quads and the glow along the dissolve fronts. */
    private static void dissolve(Surf sf, float t, float vanish) {
        // Recomputed every frame from ord and the seeded noise, so each quad's place in the order
        // is fixed for the whole cast.
        int quads = (sf.r - 1) * sf.n;
        sf.gone = new boolean[quads];
        sf.edge = new float[quads];
        // two fronts: dissolving after T_DISSOLVE and forming at the start
        float f = clamp01((t - T_DISSOLVE) / DISSOLVE_S) * 1.25F - 0.1F;
        if (vanish >= 0) { // the target is gone: dissolve faster
            // After the target vanishes the front sweeps the same range in 0.9 s, if that is
            // further along.
            f = Math.max(f, clamp01((t - vanish) / 0.9F) * 1.25F - 0.1F);
        }
        // birth starts at 1.1 and falls to 0 at 0.385 s. bv is in (0, 1], so at t = 0 every quad
        // is hidden; a quad with bv = 0.5 appears once birth drops below 0.5, at about 0.21 s.
        float birth = 1.1F - t / 0.42F * 1.2F;
        for (int i = 0; i < sf.r - 1; i++) {
            for (int j = 0; j < sf.n; j++) {
                int q = i * sf.n + j;
                float nz = vnoise(i * 0.45F, j * 0.5F, sf.seed);
                // Order weighs 62% and noise 38%, so the front is ragged but still runs from
                // fingertips to forearm.
                float val = sf.ord[i] * 0.62F + 0.38F * nz; // the smaller it is, the sooner it disappears
                float e = 0;
                boolean g = false;
                if (val < f) {
                    g = true;
                } else if (val < f + 0.06F) {
                    // Quads within 0.06 above the front glow, brightest right at it.
                    e = 1.0F - (val - f) / 0.06F;
                }
                float bv = 1.0F - val; // the larger it is, the earlier it appears
                if (bv < birth) {
                    g = true;
                } else if (bv < birth + 0.07F) {
                    e = Math.max(e, 1.0F - (bv - birth) / 0.07F);
                }
                if (sf.arm) { // the far forearm breaks up into holes
                    // Holes start at s = 0.4 and grow; at s = 0.8 the cut is 1.05, above any noise
                    // value, so the far forearm is never drawn.
                    float cut = sf.s[i] < 0.4F ? -1.0F : (sf.s[i] - 0.4F) / 0.4F * 1.05F;
                    float n2 = vnoise(i * 0.8F, j * 0.7F, sf.seed + 77);
                    if (n2 < cut) {
                        g = true;
                    } else if (n2 < cut + 0.10F) {
                        e = Math.max(e, 0.35F * (1.0F - (n2 - cut) / 0.10F));
                    }
                }
                sf.gone[q] = g;
                // A dissolved quad carries no edge glow.
                sf.edge[q] = g ? 0 : e;
            }
        }
    }

    /**
     * Rebuilds the hand's mesh from scratch for hand time t: frame, palm, forearm, four fingers
     * and the thumb in hand space, then normals, dissolve state and vein visibility, then the move
     * to camera-relative world space.
     */
    private static Built build(Hand h, float t, Vec3 anchor, Vec3 cam, Vec3 chest) {
        Built b = new Built();
        b.h = h;
        b.t = t;
        b.anchor = anchor;
        b.chest = chest;
        float c = closure(t);
        b.closure = c;
        b.life = life(t);
        double yaw = Math.toRadians(h.yaw);
        // From the yaw in degrees: yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0).
        Vec3 fw = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 rt = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 up = new Vec3(0, 1, 0);
        // hand frame: tilted back while rising, level when caught, tipping again after release,
        // with a slow sway and a wobble after the catch
        double tilt = Math.toRadians(32.0F - 22.0F * smooth(t / T_CATCH)
                - 14.0F * smooth((t - T_RELEASE) / 1.5));
        // The tilt above is 32° while rising, 10° once caught and -4° 1.5 s after release. Roll
        // sways ±5° and adds a 7° wobble at 13 rad/s that decays after the catch.
        double roll = Math.toRadians(5.0 * Math.sin(t * 1.3 + h.seed)
                + (t > T_CATCH ? 7.0 * Math.exp(-(t - T_CATCH) * 4.0F) * Math.sin((t - T_CATCH) * 13) : 0));
        // The forward axis is tipped up by tilt, then x and y are rolled about it; ex, ey and ez
        // stay orthonormal.
        Vec3 ez0 = fw.scale(Math.cos(tilt)).add(up.scale(Math.sin(tilt)));
        Vec3 ey0 = up.scale(Math.cos(tilt)).subtract(fw.scale(Math.sin(tilt)));
        Vec3 ex = rt.scale(Math.cos(roll)).add(ey0.scale(Math.sin(roll)));
        Vec3 ey = ey0.scale(Math.cos(roll)).subtract(rt.scale(Math.sin(roll)));
        Vec3 ez = ez0;
        b.ex = ex;
        b.ey = ey;
        b.ez = ez;

        List<Vein> veins = new ArrayList<>();
        // The palm cups from 0.25 when open to 0.67 at closure 1.2.
        double cup = 0.25 + 0.35 * Math.max(0, Math.min(1.2, c));
        // closure above 1 bends the hand only half as much
        double cf = c <= 1.0F ? c : 1.0 + (c - 1.0F) * 0.5;
        b.surfs.add(palm(cup, cf, h.seed, veins));
        b.surfs.add(forearm(h.seed + 5, veins));
        // fingers: base, segment lengths, base radius, spread when open/closed, joint flex when open/closed
        double[][] base = {{2.15, -0.50, 2.55}, {0.72, -0.45, 2.75}, {-0.72, -0.50, 2.60}, {-2.10, -0.60, 2.25}};
        double[][] lens = {{2.50, 1.90, 1.45}, {2.75, 2.10, 1.55}, {2.55, 1.95, 1.45}, {2.00, 1.50, 1.15}};
        double[] rb = {0.62, 0.66, 0.60, 0.50};
        double[] spreadOpen = {22, 7, -8, -24};
        double[] spreadClosed = {2, 5, 9, 13};
        double[] open = {Math.toRadians(12), Math.toRadians(18), Math.toRadians(14)};
        double[] closed = {Math.toRadians(56), Math.toRadians(60), Math.toRadians(52)};
        // reach is 0 once closure reaches 1.
        float reach = 1.0F - clamp01(c); // the fingers wiggle only while the hand is open
        for (int f = 0; f < 4; f++) {
            // Spread moves from a fan of 22 to -24 degrees towards nearly parallel fingers as cf
            // goes from 0 to 1.
            double sp = Math.toRadians(spreadOpen[f] + (spreadClosed[f] - spreadOpen[f]) * clamp01(cf));
            double bx = base[f][0], bz = base[f][2];
            double[] fv = bendDir(v3(Math.sin(sp), 0, Math.cos(sp)), bx, bz, cf);
            double[] fu = bendDir(v3(0, 1, 0), bx, bz, cf);
            double[] flex = new double[3];
            for (int k = 0; k < 3; k++) {
                double wig = 0.13 * reach * Math.sin(t * 10.5 + f * 1.7 + k * 0.9 + h.seed);
                // Flex uses cf unclamped, so the overshoot curls the fingers past their closed
                // angles; the last term curls the first finger more and the fourth less, by ±0.105
                // rad at cf = 1.
                flex[k] = open[k] + (closed[k] - open[k]) * cf + wig - 0.07 * (f - 1.5) * cf;
            }
            // The finger base is bent with the palm so it stays on the knuckle line.
            double[][] j = chain(bend(base[f], cf), fv, fu, flex, lens[f]);
            // The tip radius is 55% of the base; an inset of 0.75 buries the root in the palm.
            b.surfs.add(finger(j, fu, rb[f], rb[f] * 0.55, 0.75, fv, h.seed + 11 + f, b, veins,
                    new double[] {-2.0707963267948966, -1.0207963267948965}));
        }
        // thumb
        double tc = Math.max(0, Math.min(1.05, cf));
        List<double[]> tj = new ArrayList<>();
        // The thumb starts low on the +x side near the back of the palm.
        tj.add(bend(v3(1.55, -0.95, -2.10), cf));
        double[] t0 = null;
        for (int k = 0; k < 3; k++) {
            double[] o = THUMB_OPEN[k], cl = THUMB_CLOSED[k];
            double wig = 0.08 * reach * Math.sin(t * 8.0F + k + h.seed);
            double[] d = norm(v3(o[0] + (cl[0] - o[0]) * tc,
                    o[1] + (cl[1] - o[1]) * tc + wig,
                    o[2] + (cl[2] - o[2]) * tc));
            // The first segment direction serves as the thumb's back direction for its root inset.
            if (t0 == null) {
                t0 = d;
            }
            tj.add(add(tj.get(k), d, THUMB_LEN[k]));
        }
        // the thumb pad turns towards the fingers as the fist closes
        double pk = Math.min(1.0, tc);
        // The pad normal moves from straight up towards the fingers as pk goes from 0 to 1; norm
        // keeps it unit length.
        double[] pad = norm(v3(-0.45 * pk, 1.0 - 1.795 * pk, 0.407 * pk));
        b.surfs.add(finger(tj.toArray(new double[0][]), pad, 0.78, 0.46, 0.60, t0,
                h.seed + 23, b, veins, new double[] {-2.0207963267948967, -1.0707963267948966}));
        // normals, dissolve, and vein visibility
        for (Surf sf : b.surfs) {
            normals(sf);
            dissolve(sf, t, h.vanish);
        }
        for (Vein vn : veins) {
            vn.vis = new boolean[vn.p.size()];
            for (int k = 0; k < vn.vis.length; k++) {
                vn.vis[k] = !vn.srcSurf.get(k).gone[vn.srcQuad.get(k)];
            }
        }
        // Surfaces and veins go camera-relative; body(), rim() and veins() emit them with no
        // further camera offset.
        for (Surf sf : b.surfs) {
            toWorld(sf, anchor.subtract(cam), ex, ey, ez);
        }
        Vec3 o = anchor.subtract(cam);
        for (Vein vn : veins) {
            for (int k = 0; k < vn.p.size(); k++) {
                vn.p.set(k, toWorld(vn.p.get(k), o, ex, ey, ez));
                vn.nrm.set(k, dirToWorld(vn.nrm.get(k), ex, ey, ez));
            }
            vn.width *= SCALE;
            b.veins.add(vn);
        }
        // Tips use anchor rather than anchor - cam, so they are world positions like chest;
        // threads() draws them through v(), which subtracts the camera.
        for (int k = 0; k < b.tips.size(); k++) {
            Vec3 p = b.tips.get(k);
            double[] w = toWorld(v3(p.x, p.y, p.z), anchor, ex, ey, ez);
            b.tips.set(k, new Vec3(w[0], w[1], w[2]));
        }
        return b;
    }

    // rendering

    private static void render(LevelRenderHooks.Context ctx) {
        // Nothing to draw when every list is empty.
        if (LIVE.isEmpty() && OMENS.isEmpty() && WARNS.isEmpty() && ARRIVALS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = System.nanoTime();
        // Camera position and orientation; right and upv are used for camera-facing flashes.
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 upv = new Vec3(u3.x(), u3.y(), u3.z());
        // Partial tick for interpolating entity positions between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);

        List<Built> built = new ArrayList<>();
        List<Hand> rifts = new ArrayList<>();
        // For each hand: update its target position, work out the anchor, build the mesh and spawn
        // particles; reclaim hands are also collected for the rift passes.
        for (Hand h : LIVE) {
            float t = sec(now, h.t0);
            if (t > LIFE) {
                continue;
            }
            Entity e = mc.level.getEntity(h.entityId);
            if (h.reclaim) {
                // A reclaim target that disappears once the hand has started sets vanish once,
                // which sinks the hand, shrinks the rift and shortens the hand's life in tick().
                if (e == null && t >= 0 && h.vanish < 0) {
                    h.vanish = t; // the target is gone: the rift and the hand close
                }
                if (e != null) {
                    h.last = e.getPosition(pt);
                }
                // Floor height is recomputed every frame from the last known position.
                h.groundY = groundY(mc.level, h.last);
                rifts.add(h);
                // During the first two rift seconds only the rift draws.
                if (t < 0) {
                    continue; // the rift opens before the hand appears
                }
            }
            // the hand follows the target until release, then stays where it let go
            Vec3 feet = h.reclaim ? h.last
                    : t < T_RELEASE ? (e != null ? e.getPosition(pt) : h.last) : null;
            // Normal hands follow the target until T_RELEASE, then freeze at the last position
            // seen, which is also where the release sound plays.
            if (!h.reclaim) {
                if (feet == null) {
                    if (h.frozen == null) {
                        h.frozen = h.last;
                    }
                    feet = h.frozen;
                } else {
                    h.last = feet;
                }
            }
            // Vertical offset of the anchor below the feet.
            double dy = -0.12;
            if (t < T_CATCH) { // rise from below
                // Example: at t = 0.275 the normal hand is 46 * 0.5^2.2, about 10.0, below its
                // final height; the reclaim hand about 2.4.
                dy -= h.rise * Math.pow(1.0F - t / T_CATCH, 2.2);
            } else { // recoil after the catch
                float u = t - T_CATCH;
                // One damped bounce: the sine reaches 2π at u = 0.571 s and is held at 0 from then
                // on.
                dy -= 0.55 * Math.exp(-u * 5.0F) * Math.sin(Math.min(Math.PI * 2, u * 11));
            }
            if (t > T_RELEASE && !h.reclaim) { // sink after release
                // Sinks quadratically after release, 3 units by one second later.
                dy -= 3.0 * (t - T_RELEASE) * (t - T_RELEASE);
            }
            if (h.vanish >= 0) { // sink fast once the target is gone
                // After the target vanishes the hand sinks three times faster than after a
                // release.
                dy -= 9.0 * (t - h.vanish) * (t - h.vanish);
            }
            Vec3 anchor = feet.add(0, dy, 0);
            // Hands more than 260 blocks from the camera are neither built nor drawn, and spawn no
            // particles.
            if (anchor.distanceToSqr(cam) > 260 * 260) {
                continue;
            }
            // The chest follows the target for reclaim hands and until 3.2 s otherwise, then sits
            // 1 above the feet.
            Vec3 chest = (e != null && (h.reclaim || t < 3.2F) ? e.getPosition(pt) : feet)
                    .add(0, 1.0, 0);
            Built b = build(h, t, anchor, cam, chest);
            built.add(b);
            particles(h, b, t, cam);
        }

        // FxTypes.glowBoost() scales every additive glow this frame.
        float boost = FxTypes.glowBoost();
        // skin
        if (!built.isEmpty()) {
            // Order values passed to the collector: skin and debris 0, camera shell 1, tinted
            // layers 2, rim light and veins 3, additive layers 4.
            RenderType body = FxTypes.softDepthNoSort(WHITE);
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), body, (pose, buf) -> {
                for (Built b : built) {
                    body(pose, buf, b);
                }
            });
            // rim light and veins
            RenderType glow = FxTypes.glow(WHITE);
            // When FxTypes.noCull reports false for a type, every quad is emitted twice with
            // opposite windings.
            boolean both = !FxTypes.noCull(glow);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), glow, (pose, buf) -> {
                for (Built b : built) {
                    rim(pose, buf, b, boost, both);
                    veins(pose, buf, b, boost, both);
                }
            });
        }
        // shell around the camera
        Built selfBuilt = null;
        // The shell is drawn around the camera only when the local player's hand exists and the
        // camera entity is the player.
        for (Built b : built) {
            if (b.h.self && mc.getCameraEntity() == mc.player) {
                selfBuilt = b;
            }
        }
        List<Omen> omens = new ArrayList<>(OMENS);
        boolean selfRift = false;
        for (Hand h : rifts) {
            selfRift |= h.self;
        }
        if (selfBuilt != null || !omens.isEmpty() || !WARNS.isEmpty() || selfRift || !ARRIVALS.isEmpty()) {
            Built sb = selfBuilt;
            RenderType trans = FxTypes.transIris(WHITE);
            // Falls back to FxTypes.lit when FxTypes.transIris returns null.
            RenderType dark = trans != null ? trans : FxTypes.lit(WHITE);
            ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(), dark, (pose, buf) ->
                    shell(pose, buf, cam, sb, omens, now, !FxTypes.noCull(dark)));
        }
        // rift: debris (opaque), then the fill, cracks and glow
        if (!rifts.isEmpty()) {
            RenderType rock = FxTypes.softDepthNoSort(ROCK);
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), rock,
                    (pose, buf) -> riftDebris(pose, buf, cam, rifts, now));
        }
        // Rift pass 0 draws the dark fill (part 0) and the tinted cracks and rim (part 1); pass 1
        // draws the additive cracks, rim and swirl (part 1) and the inner glow and tip flashes
        // (part 2).
        for (int pass = 0; pass < 2 && !rifts.isEmpty(); pass++) {
            boolean add = pass == 1;
            float gain = add ? 1.4F * boost : 1.0F;
            RenderType white = add ? FxTypes.glow(WHITE) : FxTypes.lit(WHITE);
            RenderType streak = add ? FxTypes.glow(STREAK) : FxTypes.lit(STREAK);
            RenderType soft = add ? FxTypes.glow(SOFT) : FxTypes.lit(SOFT);
            int ord = add ? 4 : 2;
            if (!add) {
                ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), white,
                        (pose, buf) -> rifts(pose, buf, cam, rifts, now, 0, false, gain, !FxTypes.noCull(white)));
            }
            ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), streak,
                    (pose, buf) -> rifts(pose, buf, cam, rifts, now, 1, add, gain, !FxTypes.noCull(streak)));
            if (add) {
                ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), soft,
                        (pose, buf) -> rifts(pose, buf, cam, rifts, now, 2, true, gain, !FxTypes.noCull(soft)));
            }
        }
        // Each pass draws threads, rings and flashes, first as tinted layers at order 2, then
        // additive at order 4 with 1.4 times the boost.
        for (int pass = 0; pass < 2 && !built.isEmpty(); pass++) {
            boolean add = pass == 1;
            float gain = add ? 1.4F * boost : 1.0F;
            RenderType streak = add ? FxTypes.glow(STREAK) : FxTypes.lit(STREAK);
            RenderType ring = add ? FxTypes.glow(RING) : FxTypes.lit(RING);
            // The tinted flash uses the soft glow texture instead of the star.
            RenderType star = add ? FxTypes.glow(STAR) : FxTypes.lit(SOFT);
            int ord = add ? 4 : 2;
            ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), streak,
                    (pose, buf) -> threads(pose, buf, cam, built, add, gain, !FxTypes.noCull(streak)));
            ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), ring,
                    (pose, buf) -> rings(pose, buf, cam, built, add, gain, !FxTypes.noCull(ring)));
            ctx.submitNodeCollector().order(ord).submitCustomGeometry(new PoseStack(), star,
                    (pose, buf) -> flashes(pose, buf, cam, right, upv, built, add, gain, !FxTypes.noCull(star)));
        }
    }

    /** Top of the first collision shape up to 8 blocks below, or just below the position. */
    private static double groundY(ClientLevel level, Vec3 at) {
        // Scans the column from the block holding y + 0.2 down through 8 blocks. Example: feet at
        // 64.0 on stone: block 64 is air, block 63 tops out at 64.0 ≤ 64.3, giving 64.0. On a
        // bottom slab with feet at 64.5: y0 = 64 and its top 64.5 ≤ 64.8, giving 64.5.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = (int) Math.floor(at.x), z = (int) Math.floor(at.z);
        int y0 = (int) Math.floor(at.y + 0.2);
        for (int y = y0; y > y0 - 8; y--) {
            p.set(x, y, z);
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = y + shape.max(Direction.Axis.Y);
                // A shape whose top is more than 0.3 above the feet is skipped and the search goes
                // on below.
                if (top <= at.y + 0.3) {
                    return top;
                }
            }
        }
        // No floor within 8 blocks: the rift lies 0.2 below the feet.
        return at.y - 0.2;
    }

    // reclaim rift

    /** Rift shape: edge radius factor and opening delay per edge node, cracks and debris. */
    private static final class Rift {
        /**
         * 48 edge nodes; edge[i] scales the radius at node i and open[i] delays it in seconds.
         */
        static final int EDGE = 48;
        final float[] edge = new float[EDGE];
        final float[] open = new float[EDGE];
        /** Crack paths as (x, z) points from the rift centre. */
        final List<double[][]> crack = new ArrayList<>();
        /** Per crack: {start delay, parent crack index or -1, branch point along the parent}. */
        final List<float[]> crackInfo = new ArrayList<>();
        /** Per stone: {angle, extra distance, launch time, height, size, spin rate, tilt}. */
        final List<float[]> debris = new ArrayList<>();
        /** Stone shapes, one per debris entry. */
        final List<float[][]> rocks = new ArrayList<>();
    }

    /** Stepwise growth: each burst {time, level} eases to its level over 0.16 s. */
    private static float bursts(float[][] b, float x) {
        // Steps through the bursts in time order: before the first it returns 0, between bursts it
        // holds the last level, and during a burst it eases from the previous level with a cubic
        // ease-out. Example with HOLE_BURSTS at x = 1.18: u = 0.5, eased 0.875, giving 0.25 + 0.25
        // * 0.875 = 0.47.
        float prev = 0;
        for (float[] s : b) {
            if (x < s[0]) {
                return prev;
            }
            float u = clamp01((x - s[0]) / 0.16F);
            u = 1.0F - (1.0F - u) * (1.0F - u) * (1.0F - u);
            if (u < 1.0F) {
                return prev + (s[1] - prev) * u;
            }
            prev = s[1];
        }
        return prev;
    }

    /**
     * Crack length as a fraction of the path, growing in four bursts at the rift cue times.
     */
    private static final float[][] CRACK_BURSTS = {
            {0.05F, 0.30F}, {1.10F, 0.58F}, {1.80F, 0.82F}, {2.20F, 1.00F},
    };

    /**
     * Hole radius fraction; its first burst comes later than the cracks', at 0.45 s.
     */
    private static final float[][] HOLE_BURSTS = {
            {0.45F, 0.25F}, {1.10F, 0.50F}, {1.80F, 0.72F}, {2.20F, 1.00F},
    };

    /** Base stone mesh: a once-subdivided icosahedron projected onto the unit sphere. */
    private static final float[][] ROCK_BASE;
    /**
     * 12 icosahedron vertices plus 30 edge midpoints give 42 vertices; each of the 20 faces splits
     * into 4, giving 80.
     */
    private static final int[][] ROCK_FACES;

    static {
        // Golden ratio; the cyclic permutations of (±1, ±g, 0) are the icosahedron's twelve
        // vertices.
        double g = (1 + Math.sqrt(5)) / 2;
        List<double[]> v = new ArrayList<>(List.of(
                new double[] {-1, g, 0}, new double[] {1, g, 0}, new double[] {-1, -g, 0}, new double[] {1, -g, 0},
                new double[] {0, -1, g}, new double[] {0, 1, g}, new double[] {0, -1, -g}, new double[] {0, 1, -g},
                new double[] {g, 0, -1}, new double[] {g, 0, 1}, new double[] {-g, 0, -1}, new double[] {-g, 0, 1}));
        int[][] f0 = {
                {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
                {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
                {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
        };
        Map<Long, Integer> mid = new HashMap<>();
        List<int[]> f1 = new ArrayList<>();
        for (int[] f : f0) {
            int[] m = new int[3];
            for (int e = 0; e < 3; e++) {
                int a = f[e], b = f[(e + 1) % 3];
                // The key names the unordered edge; indices stay under 1000, so min * 1000 + max
                // is unique and each shared edge gets one midpoint.
                long key = (long) Math.min(a, b) * 1000 + Math.max(a, b);
                Integer idx = mid.get(key);
                if (idx == null) {
                    double[] pa = v.get(a), pb = v.get(b);
                    v.add(new double[] {(pa[0] + pb[0]) / 2, (pa[1] + pb[1]) / 2, (pa[2] + pb[2]) / 2});
                    idx = v.size() - 1;
                    mid.put(key, idx);
                }
                m[e] = idx;
            }
            // Three corner triangles and the middle one, keeping the parent's winding.
            f1.add(new int[] {f[0], m[0], m[2]});
            f1.add(new int[] {f[1], m[1], m[0]});
            f1.add(new int[] {f[2], m[2], m[1]});
            f1.add(new int[] {m[0], m[1], m[2]});
        }
        ROCK_FACES = f1.toArray(new int[0][]);
        ROCK_BASE = new float[v.size()][];
        for (int i = 0; i < v.size(); i++) {
            double[] p = v.get(i);
            // Midpoints lie inside the sphere, so every vertex is normalized out to radius 1.
            double l = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            ROCK_BASE[i] = new float[] {(float) (p[0] / l), (float) (p[1] / l), (float) (p[2] / l)};
        }
    }

    /**
     * Radius of the shell sphere around the camera, in blocks.
     */
    private static final float SHELL_R = 15.0F;

    /** Random stone: the base mesh with jittered radius, two planar cuts and uneven scaling. */
    private static float[][] rockShape(Random rnd) {
        // The result depends only on the state of rnd, so the same seeded Random gives the same
        // stones.
        float[][] out = new float[ROCK_BASE.length][];
        // Stones are flatter than wide: y scales by 0.6 to 0.9, x and z by 0.85 to 1.25.
        float sx = 0.85F + 0.40F * rnd.nextFloat();
        float sy = 0.60F + 0.30F * rnd.nextFloat();
        float sz = 0.85F + 0.40F * rnd.nextFloat();
        float[][] cut = new float[2][];
        for (int c = 0; c < 2; c++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double b = (rnd.nextDouble() - 0.5) * Math.PI;
            cut[c] = new float[] {(float) (Math.cos(a) * Math.cos(b)), (float) Math.sin(b),
                    (float) (Math.sin(a) * Math.cos(b)), 0.55F + 0.25F * rnd.nextFloat()};
        }
        int seed = rnd.nextInt();
        for (int i = 0; i < ROCK_BASE.length; i++) {
            float[] p = ROCK_BASE[i];
            // Radius jitter from 0.78 to 1.18 per vertex, hashed from one seed so neighbours
            // differ.
            float k = 0.78F + 0.40F * hash(seed, i, 1);
            float x = p[0] * k, y = p[1] * k, z = p[2] * k;
            for (float[] cp : cut) { // flatten against the cut planes
                float d = x * cp[0] + y * cp[1] + z * cp[2];
                // Vertices past a cut plane are moved back onto it, giving flat facets.
                if (d > cp[3]) {
                    x -= cp[0] * (d - cp[3]);
                    y -= cp[1] * (d - cp[3]);
                    z -= cp[2] * (d - cp[3]);
                }
            }
            out[i] = new float[] {x * sx, y * sy, z * sz};
        }
        return out;
    }

    /** Draws a stone at c with size s, lit from above with a red glow from below. */
    private static void rock(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                             Vec3 c, float[][] shape, double s, double spin, double tilt) {
        // Tiny stones are not drawn; riftDebris shrinks them towards 0 at the end of their flight.
        if (s <= 0.01) {
            return;
        }
        // Rotates the stone by spin about an axis leaning with tilt; riftDebris passes spin rate
        // times flight time.
        Quaternionf q = new Quaternionf().rotateAxis((float) spin, (float) Math.cos(tilt), 0.6F, (float) Math.sin(tilt));
        Vec3[] p = new Vec3[shape.length];
        for (int i = 0; i < shape.length; i++) {
            Vector3f v = new Vector3f(shape[i][0], shape[i][1], shape[i][2]).mul((float) s);
            q.transform(v);
            p[i] = c.add(v.x(), v.y(), v.z());
        }
        for (int[] f : ROCK_FACES) {
            Vec3 a = p[f[0]], b = p[f[1]], d = p[f[2]];
            Vec3 n = b.subtract(a).cross(d.subtract(a));
            if (n.lengthSqr() < 1e-14) {
                continue;
            }
            n = n.normalize();
            // Flips the normal so it points away from the stone centre, whatever the face winding.
            if (n.dot(a.subtract(c)) < 0) { // face the normal outwards
                n = n.scale(-1);
            }
            float top = (float) Math.max(0, n.y);
            float under = (float) Math.max(0, -n.y);
            // Grey shading that brightens on upward faces, with a red cast on downward ones.
            float lr = 0.32F + 0.38F * top + 0.75F * under;
            float lg = 0.30F + 0.36F * top + 0.08F * under;
            float lb = 0.30F + 0.36F * top + 0.10F * under;
            // planar texture mapping along the dominant axis of the face
            double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
            // Triangles go through the quad buffer with the third vertex repeated.
            Vec3[] tri = {a, b, d, d};
            for (Vec3 vtx : tri) {
                // Local offset in units of the stone size, halved so a unit stone spans about one
                // texture tile around 0.5.
                Vec3 l = vtx.subtract(c).scale(0.5 / s);
                float u, vv;
                if (ay >= ax && ay >= az) {
                    u = (float) (0.5 + l.x);
                    vv = (float) (0.5 + l.z);
                } else if (ax >= az) {
                    u = (float) (0.5 + l.z);
                    vv = (float) (0.5 + l.y);
                } else {
                    u = (float) (0.5 + l.x);
                    vv = (float) (0.5 + l.y);
                }
                v(pose, buf, cam, vtx, u, vv, lr, lg, lb, 1.0F);
            }
        }
    }

    /**
     * Stones are thrown out of the rift while it opens and fall back into it; skipped before the
     * floor is known, after the target vanished, or while the hole radius is under 0.4.
     */
    private static void riftDebris(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                   List<Hand> hands, long now) {
        for (Hand h : hands) {
            if (Double.isNaN(h.groundY) || h.vanish >= 0) {
                continue;
            }
            Rift r = rift(h);
            float tr = sec(now, h.riftT0), t = sec(now, h.t0);
            double R = riftRadius(h, tr, t);
            if (R < 0.4) {
                continue;
            }
            Vec3 c = riftCenter(h, cam);
            for (float[] d : r.debris) {
                // x is the stone's flight time; each flies for 1.7 s after its launch delay of 0.7
                // to 3.1 s.
                float x = tr - d[2];
                if (x < 0 || x > 1.7F) {
                    continue;
                }
                // thrown up beyond the edge, then falling back into the rift
                double dist = R + d[1] - 0.3;
                double y;
                // Rises for 0.75 s to height d[3], easing out, with a small wobble.
                if (x < 0.75F) {
                    float u = x / 0.75F;
                    y = d[3] * (1 - (1 - u) * (1 - u)) + 0.08 * Math.sin(x * 9 + d[0]);
                } else {
                    // Then over 0.95 s it falls back to the centre, dropping 1.8 below its base
                    // height by the end.
                    float u = (x - 0.75F) / 0.95F;
                    dist *= 1.0F - u;
                    y = d[3] * (1 - u) - 1.8 * u * u;
                }
                Vec3 p = c.add(Math.cos(d[0]) * dist, y + d[4], Math.sin(d[0]) * dist);
                // Size holds until 1.3 s and shrinks to 0 at 1.7 s; the spin angle grows with
                // flight time.
                rock(pose, buf, cam, p, r.rocks.get(r.debris.indexOf(d)),
                        d[4] * (x > 1.3F ? 1.0F - (x - 1.3F) / 0.4F : 1.0F), d[5] * x, d[6]);
            }
        }
    }

    /** Builds the rift shape once per hand, seeded from the hand. */
    private static Rift rift(Hand h) {
        // Built lazily on first use and kept on the hand; the Random is seeded from the hand seed,
        // so the shape depends only on the seed.
        if (h.rift != null) {
            return h.rift;
        }
        Rift r = new Rift();
        Random rnd = new Random(h.seed * 31L + 7);
        float[] ph = {rnd.nextFloat() * 6.28F, rnd.nextFloat() * 6.28F, rnd.nextFloat() * 6.28F};
        for (int i = 0; i < Rift.EDGE; i++) {
            double a = i * Math.PI * 2 / Rift.EDGE;
            // Three harmonics make a lumpy outline within 0.66 to 1.34 of the radius.
            r.edge[i] = (float) (1.0 + 0.18 * Math.sin(a * 3 + ph[0])
                    + 0.10 * Math.sin(a * 5 + ph[1]) + 0.06 * Math.sin(a * 9 + ph[2]));
            // Opening delays of 0 to 0.25 s make parts of the edge lag behind the rest.
            r.open[i] = (float) (0.25 * (0.5 + 0.5 * Math.sin(a * 2 + ph[1] * 1.7)));
        }
        // main cracks around the circle, each with one or two branches
        int mains = 9;
        for (int c = 0; c < mains; c++) {
            // Nine mains spread around the circle with up to half a slot of jitter; each is 3.0 to
            // 6.8 long and starts at radius 0.9, inside the hole.
            double a = (c + 0.5 * rnd.nextDouble()) / mains * Math.PI * 2;
            double len = 3.0 + 3.8 * rnd.nextDouble();
            r.crack.add(crackPath(rnd, 0.9, a, len, 14));
            // Mains get a start delay of up to 0.18 s.
            r.crackInfo.add(new float[] {rnd.nextFloat() * 0.18F, -1, 0});
            int mainIdx = r.crack.size() - 1;
            int branches = 1 + rnd.nextInt(2);
            for (int k = 0; k < branches; k++) {
                float at = 0.30F + 0.4F * rnd.nextFloat();
                double[][] main = r.crack.get(mainIdx);
                // Branch point as a sample index, at 30% to 70% along the main.
                int idx = (int) (at * (main.length - 1));
                // Branches leave 0.45 to 0.8 rad to either side of the radial direction at that
                // point.
                double ba = Math.atan2(main[idx][1], main[idx][0])
                        + (rnd.nextBoolean() ? 1 : -1) * (0.45 + 0.35 * rnd.nextDouble());
                double[][] br = crackPath(rnd, Math.hypot(main[idx][0], main[idx][1]), ba,
                        len * (1.0F - at) * (0.4 + 0.3 * rnd.nextDouble()), 8);
                // The branch's first point is a copy of the main's sample, so it joins the main
                // exactly.
                br[0] = main[idx].clone();
                r.crack.add(br);
                r.crackInfo.add(new float[] {0, mainIdx, at});
            }
        }
        // Sixteen stones, each with a shape and a parameter row.
        for (int d = 0; d < 16; d++) {
            r.rocks.add(rockShape(rnd));
            r.debris.add(new float[] {
                    rnd.nextFloat() * 6.28F, 0.6F + 1.4F * rnd.nextFloat(), 0.7F + 2.4F * rnd.nextFloat(),
                    0.5F + 0.9F * rnd.nextFloat(), 0.12F + 0.2F * rnd.nextFloat(),
                    (rnd.nextFloat() - 0.5F) * 9, rnd.nextFloat() * 6.28F});
        }
        h.rift = r;
        return r;
    }

    /** Crack starting at radius r0 along angle a, wandering but pulled back towards a. */
    private static double[][] crackPath(Random rnd, double r0, double a, double len, int n) {
        // The heading wanders by up to ±0.35 rad per step and is pulled a quarter of the way back
        // towards a, so the crack keeps its overall direction.
        double[][] p = new double[n][];
        double x = Math.cos(a) * r0, z = Math.sin(a) * r0;
        double dir = a;
        double step = len / (n - 1);
        for (int i = 0; i < n; i++) {
            p[i] = new double[] {x, z};
            dir += (rnd.nextDouble() - 0.5) * 0.7;
            dir += (a - dir) * 0.25;
            x += Math.cos(dir) * step;
            z += Math.sin(dir) * step;
        }
        return p;
    }

    /** Rift radius at rift time tr; shrinks once the target has vanished. */
    private static double riftRadius(Hand h, float tr, float t) {
        // 2.4 times the hole bursts plus a final 1.1 between 2.20 and 2.45 s, so the full radius
        // is 3.5.
        double r = 2.4 * bursts(HOLE_BURSTS, tr) + 1.1 * smooth((tr - 2.20F) / 0.25);
        if (h.vanish >= 0) {
            r *= 1.0F - smooth((t - h.vanish) / 0.9);
        }
        return r;
    }

    /** Rift centre on the floor; with shaders on it is lifted more with distance. */
    private static Vec3 riftCenter(Hand h, Vec3 cam) {
        // Raised 0.03 above the floor, plus 0.004 per block of camera distance when
        // FxTypes.shadersOn() is true.
        double lift = 0.03 + (FxTypes.shadersOn() ? 0.004 * Math.sqrt(h.last.distanceToSqr(cam)) : 0.0);
        return new Vec3(h.last.x, h.groundY + lift, h.last.z);
    }

    /** Edge radius at angle a, interpolated between edge nodes. */
    private static double edgeAt(Hand h, Rift r, double a, float tr, float t) {
        // Angle as a fraction of a turn, wrapped into [0, 1) even for negative input, then scaled
        // to edge nodes: a = -π/2 gives 0.75, so x = 36.
        double x = (a / (Math.PI * 2) % 1 + 1) % 1 * Rift.EDGE;
        int k0 = (int) Math.floor(x) % Rift.EDGE;
        int k1 = (k0 + 1) % Rift.EDGE;
        double f = x - Math.floor(x);
        // Each node uses its own opening delay and a 4% wobble, the same as riftEdge().
        double r0 = riftRadius(h, tr - r.open[k0], t) * r.edge[k0] * (1 + 0.04 * Math.sin(tr * 3 + k0));
        double r1 = riftRadius(h, tr - r.open[k1], t) * r.edge[k1] * (1 + 0.04 * Math.sin(tr * 3 + k1));
        return r0 + (r1 - r0) * f;
    }

    private static Vec3[] riftEdge(Hand h, Rift r, Vec3 c, float tr, float t) {
        // 49 points: the last repeats node 0 to close the loop.
        Vec3[] e = new Vec3[Rift.EDGE + 1];
        for (int i = 0; i <= Rift.EDGE; i++) {
            int k = i % Rift.EDGE;
            double a = k * Math.PI * 2 / Rift.EDGE;
            double rr = riftRadius(h, tr - r.open[k], t) * r.edge[k] * (1 + 0.04 * Math.sin(tr * 3 + k));
            e[i] = c.add(Math.cos(a) * rr, 0.004, Math.sin(a) * rr);
        }
        return e;
    }

    /** Rift parts: 0 dark fill, 1 cracks, rim and swirl, 2 inner glow and crack tip flashes. */
    private static void rifts(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<Hand> hands,
                              long now, int part, boolean add, float gain, boolean both) {
        // Draws one part of every rift; callers choose the part and the pass.
        for (Hand h : hands) {
            if (Double.isNaN(h.groundY)) {
                continue;
            }
            Rift r = rift(h);
            float tr = sec(now, h.riftT0), t = sec(now, h.t0);
            // After the target vanishes the rift fades out over 1.2 s.
            float fade = h.vanish >= 0 ? 1.0F - smooth((t - h.vanish) / 1.2) : 1.0F;
            if (fade <= 0.01F) {
                continue;
            }
            // Pulses at the rift cues plus a weaker one at 2.2 s, when the hole finishes opening.
            float beat = Math.max(pulse(tr), Math.max(pulse(tr - 1.1F), pulse(tr - 1.8F))) + 0.7F * pulse(tr - 2.2F);
            Vec3 c = riftCenter(h, cam);
            double R = riftRadius(h, tr, t);
            if (part == 0) {
                if (add) {
                    continue;
                }
                if (R < 0.05) {
                    continue;
                }
                Vec3[] e = riftEdge(h, r, c, tr, t);
                Vec3 mid = c.add(0, 0.006, 0);
                int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
                for (int i = 0; i < Rift.EDGE; i++) {
                    // Each edge segment with the centre twice makes a triangle in the quad buffer;
                    // the centre is black and the edge dark red.
                    Vec3[] q = {mid, e[i + 1], e[i], mid};
                    for (int o : order) {
                        boolean centre = o == 0 || o == 3;
                        v(pose, buf, cam, q[o], 0.5F, 0.5F, centre ? 0 : 0.06F, 0.0F,
                                centre ? 0 : 0.010F, (centre ? 0.98F : 0.90F) * fade);
                    }
                }
                continue;
            }
            if (part == 1) {
                for (int ci = 0; ci < r.crack.size(); ci++) {
                    double[][] pts = r.crack.get(ci);
                    float[] info = r.crackInfo.get(ci);
                    float f;
                    // Main cracks follow the burst curve from their own delay.
                    if (info[1] < 0) {
                        f = bursts(CRACK_BURSTS, tr - info[0]);
                    } else { // a branch grows once its parent has passed the branch point
                        float pf = bursts(CRACK_BURSTS, tr - r.crackInfo.get((int) info[1])[0]);
                        // A branch starts when its parent passes the branch point and finishes
                        // with it: at = 0.5 with the parent at 0.75 gives 0.5.
                        f = clamp01((pf - info[2]) / (1.0F - info[2]));
                    }
                    f *= fade;
                    if (f <= 0.01F) {
                        continue;
                    }
                    // vis is the fractional sample index of the growing tip.
                    float vis = f * (pts.length - 1);
                    // find where the crack leaves the hole; the part inside the hole is not drawn
                    int n = Math.min(pts.length, (int) Math.ceil(vis) + 1);
                    // k0 becomes the fractional index where the crack leaves the hole; -1 means it
                    // has not left yet.
                    double k0 = -1;
                    for (int k = 0; k < n; k++) {
                        double kk = Math.min(k, vis);
                        int a0 = (int) Math.floor(kk), a1 = Math.min(pts.length - 1, a0 + 1);
                        double fr = kk - a0;
                        double x = pts[a0][0] + (pts[a1][0] - pts[a0][0]) * fr;
                        double z = pts[a0][1] + (pts[a1][1] - pts[a0][1]) * fr;
                        double er = edgeAt(h, r, Math.atan2(z, x), tr, t) + 0.04;
                        // The first sample outside the edge plus 0.04 ends the search; if it is
                        // the first sample, the crack is drawn from its start.
                        if (Math.hypot(x, z) > er) { // outside: bisect the crossing on this segment
                            if (k == 0) {
                                k0 = 0;
                            } else {
                                double lo = Math.min(k - 1, vis), hi = kk;
                                // Six halvings narrow the crossing to 1/64 of a segment.
                                for (int it = 0; it < 6; it++) {
                                    double mid = (lo + hi) / 2;
                                    int b0 = (int) Math.floor(mid), b1 = Math.min(pts.length - 1, b0 + 1);
                                    double fm = mid - b0;
                                    double mx = pts[b0][0] + (pts[b1][0] - pts[b0][0]) * fm;
                                    double mz = pts[b0][1] + (pts[b1][1] - pts[b0][1]) * fm;
                                    if (Math.hypot(mx, mz) > edgeAt(h, r, Math.atan2(mz, mx), tr, t) + 0.04) {
                                        hi = mid;
                                    } else {
                                        lo = mid;
                                    }
                                }
                                k0 = hi;
                            }
                            break;
                        }
                    }
                    // Nothing to draw while the crack is still inside the hole or leaves it within
                    // 0.05 samples of the tip.
                    if (k0 < 0 || k0 >= vis - 0.05) {
                        continue;
                    }
                    // Samples up to the crossing are dropped; the crossing itself becomes the
                    // first point.
                    int skip = (int) Math.ceil(k0);
                    n = n - skip + 1;
                    if (n < 2) {
                        continue;
                    }
                    Vec3[] q = new Vec3[n];
                    float[] w = new float[n];
                    float[] cc = new float[n];
                    for (int k = 0; k < n; k++) {
                        double kk = k == 0 ? k0 : Math.min(skip + k - 1, vis);
                        // A sample that coincides with the crossing is nudged just past it so no
                        // segment has zero length.
                        if (k > 0 && kk <= k0) { // keep the points strictly increasing
                            kk = Math.min(k0 + 0.01 * k, vis);
                        }
                        int a0 = (int) Math.floor(kk), a1 = Math.min(pts.length - 1, a0 + 1);
                        double fr = kk - a0;
                        double x = pts[a0][0] + (pts[a1][0] - pts[a0][0]) * fr;
                        double z = pts[a0][1] + (pts[a1][1] - pts[a0][1]) * fr;
                        q[k] = c.add(x, 0.012, z);
                        double d = Math.hypot(x, z);
                        float u = (float) (kk / (pts.length - 1));
                        // a glow wave runs outwards after each burst
                        float wave = 0;
                        for (float bt : new float[] {CRACK_BURSTS[0][0], CRACK_BURSTS[1][0],
                                CRACK_BURSTS[2][0], CRACK_BURSTS[3][0]}) {
                            float x0 = tr - bt;
                            if (x0 > 0) {
                                // Each burst sends a glow ring outwards at 7 blocks per second,
                                // about 0.7 wide, fading over 1 s.
                                wave += (float) Math.exp(-Math.pow((d - x0 * 7.0F) / 0.7, 2)) * Math.max(0, 1 - x0);
                            }
                        }
                        // Brightness falls off behind the tip by a factor e every 0.625 samples.
                        float tip = (float) Math.exp(-(vis - kk) * 1.6); // the growing tip glows
                        // Mains are wider than branches, and both taper to 35% plus 0.02 at the
                        // far end.
                        w[k] = (float) ((info[1] < 0 ? 0.11 : 0.07) * (1 - 0.65 * u) + 0.020);
                        cc[k] = (0.35F + 0.90F * tip + 1.20F * wave + 0.30F * beat) * fade;
                        // The tinted pass draws a constant dark layer, 1.8 times wider, under the
                        // additive one.
                        if (!add) {
                            cc[k] = 0.85F * fade;
                        }
                    }
                    if (!add) {
                        for (int k = 0; k < n; k++) {
                            w[k] *= 1.8F;
                        }
                    }
                    flatRibbon(pose, buf, cam, q, w, cc, add, both);
                }
                if (R < 0.05) {
                    continue;
                }
                // rim of the hole
                Vec3[] e = riftEdge(h, r, c, tr, t);
                float[] w = new float[e.length];
                float[] cc = new float[e.length];
                for (int i = 0; i < e.length; i++) {
                    int k = i % Rift.EDGE;
                    // freshly opened edge glows brighter
                    float fresh = (float) Math.exp(-Math.max(0, tr - r.open[k] - 0.45F) * 0.8);
                    // The additive rim widens on beats; the tinted one is a wide dark band.
                    w[i] = add ? 0.12F + 0.10F * beat : 0.26F;
                    cc[i] = add ? (0.6F + 0.6F * fresh + 0.8F * beat) * fade * gain : 0.8F * fade;
                }
                flatRibbon(pose, buf, cam, e, w, cc, add, both);
                if (add) {
                    // four spiral streaks swirling into the hole
                    for (int s = 0; s < 4; s++) {
                        int m = 16;
                        Vec3[] q = new Vec3[m];
                        float[] sw = new float[m];
                        float[] sc = new float[m];
                        for (int k = 0; k < m; k++) {
                            float u = k / (float) (m - 1);
                            // Each streak winds 2.6 rad inwards from 95% to 15% of the radius and
                            // turns over time.
                            double a = s * Math.PI / 2 + u * 2.6 - tr * 1.4;
                            double rr = R * (0.95 - 0.8 * u);
                            q[k] = c.add(Math.cos(a) * rr, 0.010, Math.sin(a) * rr);
                            sw[k] = 0.06F + 0.05F * (1.0F - u);
                            float flow = (float) Math.pow(0.5 + 0.5 * Math.sin(u * 9 + tr * 6 + s), 3);
                            sc[k] = (0.15F + 0.35F * flow) * (1.0F - u) * fade * gain;
                        }
                        flatRibbon(pose, buf, cam, q, sw, sc, true, both);
                    }
                }
                continue;
            }
            // part 2: inner glow and flashes at the tips of growing main cracks
            if (add) {
                if (R > 0.05) {
                    // A square of glow 1.2 R across over the hole, pulsing with the beats.
                    float k = (0.30F + 0.50F * beat) * fade * gain;
                    Vec3 ax = new Vec3(R * 0.6, 0, 0), az = new Vec3(0, 0, R * 0.6);
                    quad(pose, buf, cam, c.add(0, 0.008, 0), ax, az, k, 0.040F * k, 0.080F * k, 1.0F, true);
                }
                for (int ci = 0; ci < r.crack.size(); ci++) {
                    float[] info = r.crackInfo.get(ci);
                    if (info[1] >= 0) {
                        continue;
                    }
                    float x = tr - info[0];
                    float f = bursts(CRACK_BURSTS, x);
                    // run measures how much the crack grew in the last 0.06 s; only growing cracks
                    // flash.
                    float run = clamp01((f - bursts(CRACK_BURSTS, x - 0.06F)) * 14.0F);
                    if (run < 0.02F) {
                        continue;
                    }
                    double[][] pts = r.crack.get(ci);
                    double kk = f * (pts.length - 1);
                    int a0 = (int) Math.floor(kk), a1 = Math.min(pts.length - 1, a0 + 1);
                    double fr = kk - a0;
                    double tx = pts[a0][0] + (pts[a1][0] - pts[a0][0]) * fr;
                    double tz = pts[a0][1] + (pts[a1][1] - pts[a0][1]) * fr;
                    // Tips still inside the hole do not flash.
                    if (Math.hypot(tx, tz) < edgeAt(h, r, Math.atan2(tz, tx), tr, t) + 0.10) {
                        continue; // tip still inside the hole
                    }
                    Vec3 tip = c.add(tx, 0.020, tz);
                    float k = run * fade * gain;
                    quad(pose, buf, cam, tip, new Vec3(0.45, 0, 0), new Vec3(0, 0, 0.45),
                            k, 0.35F * k, 0.20F * k, 1.0F, true);
                }
            }
        }
    }

    /** Ribbon lying flat in the horizontal plane, with per-point width and colour. */
    private static void flatRibbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                   Vec3[] p, float[] w, float[] c, boolean add, boolean both) {
        // The side vector is the segment direction turned 90 degrees in the horizontal plane, so
        // the strip lies flat; vertical or zero-length segments are skipped. Texture v runs 0 to 1
        // along the ribbon.
        for (int i = 0; i + 1 < p.length; i++) {
            Vec3 d = p[i + 1].subtract(p[i]);
            Vec3 sd = new Vec3(-d.z, 0, d.x);
            if (sd.lengthSqr() < 1e-10) {
                continue;
            }
            sd = sd.normalize();
            Vec3 sa = sd.scale(w[i]), sb = sd.scale(w[i + 1]);
            float va = i / (float) (p.length - 1), vb = (i + 1) / (float) (p.length - 1);
            Vec3[] q = {p[i].add(sa), p[i].subtract(sa), p[i + 1].subtract(sb), p[i + 1].add(sb)};
            float[][] uv = {{0, va}, {1, va}, {1, vb}, {0, vb}};
            float[] cc = {c[i], c[i], c[i + 1], c[i + 1]};
            int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
            for (int o : order) {
                col(pose, buf, cam, q[o], uv[o][0], uv[o][1], cc[o], add);
            }
        }
    }

    // particles

    private static void particles(Hand h, Built b, float t, Vec3 cam) {
        // Impact bursts once: a large one at the palm and a smaller one at the chest.
        if (!h.impact && t >= T_CATCH) {
            h.impact = true;
            AfterlifeDecayFx.burst(b.anchor.add(0, 0.4, 0), 46,
                    new float[] {1.0F, 0.18F, 0.22F}, 0.55, new Vec3(0, 0.5, 0));
            AfterlifeDecayFx.burst(b.chest, 18, new float[] {1.0F, 0.50F, 0.40F}, 0.3, Vec3.ZERO);
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // embers from the dissolve edges
        if (t - h.lastEmber > 0.03F) {
            h.lastEmber = t;
            int spawned = 0;
            // Up to 4 embers per 0.03 s of hand time, from quads with edge glow above 0.3, in at
            // most 60 random tries; the surfaces are camera-relative, so cam is added back.
            for (int tries = 0; tries < 60 && spawned < 4; tries++) {
                Surf sf = b.surfs.get(r.nextInt(b.surfs.size()));
                int q = r.nextInt(sf.gone.length);
                if (sf.edge[q] > 0.30F) {
                    int i = q / sf.n, j = q % sf.n;
                    int id = sf.at(i, j);
                    Vec3 p = new Vec3(sf.x[id], sf.y[id], sf.z[id]).add(cam);
                    boolean hot = r.nextBoolean();
                    AfterlifeDecayFx.burst(p, 1,
                            hot ? new float[] {1.0F, 0.35F, 0.20F} : new float[] {1.0F, 0.12F, 0.18F},
                            0.12, new Vec3(0, 0.55, 0));
                    spawned++;
                }
            }
        }
        // ash from random points of the skin, more on heartbeats
        if (t - h.lastAsh > 0.05F && b.life > 0.2F) {
            h.lastAsh = t;
            // 1 to 4 ash motes per 0.05 s, more on beats; picks that land on dissolved quads are
            // dropped.
            int n = 1 + (int) (3 * beatEnv(t));
            for (int k = 0; k < n; k++) {
                Surf sf = b.surfs.get(r.nextInt(b.surfs.size()));
                int q = r.nextInt(sf.gone.length);
                if (sf.gone[q]) {
                    continue;
                }
                int id = sf.at(q / sf.n, q % sf.n);
                Vec3 p = new Vec3(sf.x[id], sf.y[id], sf.z[id]).add(cam);
                AfterlifeDecayFx.burst(p, 1,
                        r.nextInt(3) == 0 ? new float[] {1.0F, 0.15F, 0.20F} : new float[] {0.30F, 0.05F, 0.07F},
                        0.06, new Vec3(r.nextDouble(-0.1, 0.1), r.nextDouble(0.05, 0.35), r.nextDouble(-0.1, 0.1)));
            }
        }
        // smoke from the middle of the forearm
        if (t - h.lastSmoke > 0.06F && b.life > 0.1F) {
            h.lastSmoke = t;
            for (Surf sf : b.surfs) {
                if (!sf.arm) {
                    continue;
                }
                for (int k = 0; k < 3; k++) {
                    // Three tries per 0.06 s on the forearm, kept only in the middle band of s
                    // from 0.3 to 0.7.
                    int i = r.nextInt(sf.r);
                    if (sf.s[i] < 0.3F || sf.s[i] > 0.7F) {
                        continue;
                    }
                    int id = sf.at(i, r.nextInt(sf.n));
                    Vec3 p = new Vec3(sf.x[id], sf.y[id], sf.z[id]).add(cam);
                    AfterlifeDecayFx.burst(p, 1,
                            r.nextInt(4) == 0 ? new float[] {0.90F, 0.12F, 0.18F} : new float[] {0.16F, 0.02F, 0.04F},
                            0.12, new Vec3(r.nextDouble(-0.2, 0.2), r.nextDouble(-0.5, 0.1), r.nextDouble(-0.2, 0.2)));
                }
            }
        }
        // sparks drawn from the chest into the hand
        float dr = drain(t);
        // While drain is above 0.3, about half the frames send a spark from around the chest
        // towards the palm.
        if (dr > 0.3F && r.nextFloat() < 0.5F) {
            Vec3 to = b.anchor.add(0, 0.3, 0).subtract(b.chest);
            AfterlifeDecayFx.burst(b.chest.add(r.nextDouble(-0.25, 0.25), r.nextDouble(-0.4, 0.4),
                    r.nextDouble(-0.25, 0.25)), 1, new float[] {1.0F, 0.20F, 0.25F}, 0.04, to.scale(1.4));
        }
    }

    // body, rim and veins

    /** Strength of the drain from the target into the hand. */
    private static float drain(float t) {
        // Rises between 0.90 and 1.20 s and falls between 2.70 and 3.05 s.
        return smooth((t - 0.90F) / 0.30F) * (1.0F - smooth((t - 2.70F) / 0.35F));
    }

    /** The forearm fades out away from the wrist. */
    private static float armAlpha(Surf sf, int i) {
        // 1 up to s = 0.28 and 0 from s = 0.70, so the far forearm never shows.
        return sf.arm ? 1.0F - smooth((sf.s[i] - 0.28F) / 0.42F) : 1.0F;
    }

    /**
     * Dark skin quads of every surface; dissolved quads are skipped, and rows whose ring alphas
     * are both under 0.02 are skipped entirely.
     */
    private static void body(PoseStack.Pose pose, VertexConsumer buf, Built b) {
        for (Surf sf : b.surfs) {
            for (int i = 0; i < sf.r - 1; i++) {
                // The fresnel tint fades along the forearm, down to 15%.
                float fade = sf.arm ? 1.0F - smooth((sf.s[i] - 0.30F) / 0.60F) * 0.85F : 1.0F;
                float a0 = armAlpha(sf, i), a1 = armAlpha(sf, i + 1);
                if (a0 < 0.02F && a1 < 0.02F) {
                    continue;
                }
                for (int j = 0; j < sf.n; j++) {
                    int q = i * sf.n + j;
                    if (sf.gone[q]) {
                        continue;
                    }
                    // Quads near a dissolve edge lose up to 55% of their alpha.
                    float ea = 1.0F - 0.55F * sf.edge[q];
                    int[] ids = {sf.at(i, j), sf.at(i + 1, j), sf.at(i + 1, j + 1), sf.at(i, j + 1)};
                    for (int k = 0; k < 4; k++) {
                        bodyVertex(pose, buf, sf, ids[k], fade, sf.edge[q],
                                (k == 1 || k == 2 ? a1 : a0) * ea);
                    }
                }
            }
            // The palm closes both ends; the forearm only its wrist end.
            if (sf.capStart) {
                capFan(pose, buf, sf, 0, 0);
            }
            if (sf.cap) {
                capFan(pose, buf, sf, sf.r - 1, sf.r - 2);
            }
        }
    }

    /** Closes ring i with quads fanned to its centre, skipping dissolved quads of quadRow. */
    private static void capFan(PoseStack.Pose pose, VertexConsumer buf, Surf sf, int i, int quadRow) {
        // The fan centre is the average of the ring's vertices; each quad repeats the centre,
        // making a triangle.
        double ccx = 0, ccy = 0, ccz = 0;
        for (int j = 0; j < sf.n; j++) {
            int id = sf.at(i, j);
            ccx += sf.x[id];
            ccy += sf.y[id];
            ccz += sf.z[id];
        }
        ccx /= sf.n;
        ccy /= sf.n;
        ccz /= sf.n;
        for (int j = 0; j < sf.n; j++) {
            if (sf.gone[quadRow * sf.n + j]) {
                continue;
            }
            int a = sf.at(i, j), c = sf.at(i, j + 1);
            bodyVertex(pose, buf, sf, a, 1.0F, 0.0F, 1.0F);
            bodyVertex(pose, buf, sf, c, 1.0F, 0.0F, 1.0F);
            buf.addVertex(pose, (float) ccx, (float) ccy, (float) ccz).setColor(0.03F, 0.004F, 0.010F, 1.0F)
                    .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(pose, sf.nx[a], sf.ny[a], sf.nz[a]);
            buf.addVertex(pose, (float) ccx, (float) ccy, (float) ccz).setColor(0.03F, 0.004F, 0.010F, 1.0F)
                    .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(pose, sf.nx[a], sf.ny[a], sf.nz[a]);
        }
    }

    /** Dark skin vertex with a red fresnel tint and a glowing dissolve edge. */
    private static void bodyVertex(PoseStack.Pose pose, VertexConsumer buf, Surf sf, int id, float fade,
                                   float edge, float alpha) {
        // Positions are camera-relative, so position over its length is the view direction; fres
        // is 0 facing the camera and 1 at the silhouette.
        double px = sf.x[id], py = sf.y[id], pz = sf.z[id];
        double l = Math.sqrt(px * px + py * py + pz * pz);
        float fres = l < 1e-6 ? 0.0F : 1.0F - (float) Math.abs(
                -(px * sf.nx[id] + py * sf.ny[id] + pz * sf.nz[id]) / l);
        float f2 = fres * fres;
        // The red rim grows with fres squared; a dissolve edge adds up to 1.0 red and a hot orange
        // tint in green and blue.
        float r = 0.030F + 0.30F * f2 * fade + 1.0F * edge;
        float g = 0.004F + 0.025F * f2 * fade + 0.35F * edge * edge;
        float b = 0.010F + 0.060F * f2 * fade + 0.2F * edge * edge;
        buf.addVertex(pose, (float) px, (float) py, (float) pz)
                .setColor(Math.min(1.0F, r), Math.min(1.0F, g), Math.min(1.0F, b), alpha)
                .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, sf.nx[id], sf.ny[id], sf.nz[id]);
    }

    /** Additive rim light, heartbeat pulses and dissolve edges. */
    private static void rim(PoseStack.Pose pose, VertexConsumer buf, Built b, float boost, boolean both) {
        // Additive layer over the skin: fresnel rim, heartbeat pulses along the flow phase, and
        // dissolve edges.
        float t = b.t, dr = drain(t), lf = b.life;
        for (Surf sf : b.surfs) {
            for (int i = 0; i < sf.r - 1; i++) {
                // The arm fade is the lower of a softer fade and armAlpha.
                float fade = sf.arm ? Math.min(1.0F - smooth((sf.s[i] - 0.25F) / 0.60F), armAlpha(sf, i)) : 1.0F;
                for (int j = 0; j < sf.n; j++) {
                    int q = i * sf.n + j;
                    if (sf.gone[q]) {
                        continue;
                    }
                    int[] ids = {sf.at(i, j), sf.at(i + 1, j), sf.at(i + 1, j + 1), sf.at(i, j + 1)};
                    // quads facing away from the camera are skipped unless they glow on a dissolve edge
                    int a = ids[0];
                    // Camera-relative position dotted with the normal is positive when the quad
                    // faces away from the camera.
                    if (sf.x[a] * sf.nx[a] + sf.y[a] * sf.ny[a] + sf.z[a] * sf.nz[a] > 0.0 && sf.edge[q] <= 0.0F) {
                        continue;
                    }
                    float[] cr = new float[4], cg = new float[4], cb = new float[4];
                    float mx = 0;
                    for (int k = 0; k < 4; k++) {
                        int id = ids[k];
                        int ri = (k == 1 || k == 2) ? i + 1 : i;
                        double px = sf.x[id], py = sf.y[id], pz = sf.z[id];
                        double l = Math.sqrt(px * px + py * py + pz * pz);
                        float fres = l < 1e-6 ? 0.0F : 1.0F - (float) Math.abs(
                                (px * sf.nx[id] + py * sf.ny[id] + pz * sf.nz[id]) / l);
                        // Rim strength: fres^2.6 at 80%, scaled by life.
                        float rimK = (float) Math.pow(fres, 2.6) * 0.80F * fade * lf;
                        // Pulse strength rises from 25% to 100% as drain rises.
                        float pulseK = flow(sf.g[ri], t) * (0.25F + 0.75F * dr) * 0.55F * fade;
                        float e = sf.edge[q];
                        float k1 = (rimK + pulseK) * boost;
                        cr[k] = k1 + 1.60F * e;
                        cg[k] = k1 * 0.09F + 0.55F * e * e;
                        cb[k] = k1 * 0.15F + 0.30F * e * e;
                        mx = Math.max(mx, cr[k]);
                    }
                    if (mx < 0.01F) {
                        continue;
                    }
                    int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
                    for (int o : order) {
                        int id = ids[o];
                        buf.addVertex(pose, (float) sf.x[id], (float) sf.y[id], (float) sf.z[id])
                                .setColor(Math.min(1.0F, cr[o]), Math.min(1.0F, cg[o]),
                                        Math.min(1.0F, cb[o]), 1.0F)
                                .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(15728880)
                                .setNormal(pose, sf.nx[id], sf.ny[id], sf.nz[id]);
                    }
                }
            }
        }
    }

    /** Pulses running along the flow phase g after each heartbeat, plus a steady ripple. */
    private static float flow(float g, float t) {
        // Sum of travelling gaussians, one per beat, plus a ripple.
        float v = 0;
        for (int i = 0; i < BEAT.length; i++) {
            float x = t - BEAT[i] + 0.25F; // the pulse starts slightly before the beat
            if (x < 0) {
                continue;
            }
            // The front moves 0.9 in g per second: for the beat at 2.0 it sits at 0.225 (the
            // fingers) at t = 2.0, at 0.495 (the palm) at 2.3 and at 0.72 (the forearm) at 2.55.
            float front = x * 0.9F;
            float d = g - front;
            v += (float) Math.exp(-d * d / 0.006) * (i == 1 ? 1.3F : 0.9F) * Math.max(0, 1 - x / 1.6F);
        }
        // A sharp ripple with 26 rad per unit of g drifting towards higher g, adding up to 0.35.
        v += 0.35F * (float) Math.pow(0.5 + 0.5 * Math.sin(g * 26 - t * 9.0F), 6);
        return v;
    }

    /** Glowing vein strips over the skin. */
    private static void veins(PoseStack.Pose pose, VertexConsumer buf, Built b, float boost, boolean both) {
        // Each segment between visible points becomes a strip perpendicular to its direction and
        // to the skin normal.
        float t = b.t, dr = drain(t), lf = b.life;
        for (Vein vn : b.veins) {
            int n = vn.p.size();
            for (int k = 0; k + 1 < n; k++) {
                if (!vn.vis[k] || !vn.vis[k + 1]) {
                    continue;
                }
                double[] a = vn.p.get(k), c = vn.p.get(k + 1);
                double[] tg = norm(sub(c, a));
                double[] sa = norm(cross(tg, vn.nrm.get(k)));
                double[] sc = norm(cross(tg, vn.nrm.get(k + 1)));
                float ga = vn.g.get(k), gc = vn.g.get(k + 1);
                // Veins fade out beyond g = 0.85, on the forearm.
                float armA = 1.0F - smooth((ga - 0.85F) / 0.15F);
                float armC = 1.0F - smooth((gc - 0.85F) / 0.15F);
                float ia = (0.32F + 0.40F * dr + 1.5F * flow(ga, t)) * lf * armA * boost;
                float ic = (0.32F + 0.40F * dr + 1.5F * flow(gc, t)) * lf * armC * boost;
                // Width varies along the vein by ±20%.
                double w = vn.width * (0.8 + 0.4 * Math.sin(k * 0.9));
                double[][] q = {add(a, sa, w), add(a, sa, -w), add(c, sc, -w), add(c, sc, w)};
                float[] in = {ia, ia, ic, ic};
                int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
                for (int o : order) {
                    float v = in[o];
                    buf.addVertex(pose, (float) q[o][0], (float) q[o][1], (float) q[o][2])
                            .setColor(Math.min(1.0F, v), Math.min(1.0F, v * v * 0.25F + v * 0.08F),
                                    Math.min(1.0F, v * v * 0.18F + v * 0.10F), 1.0F)
                            .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(15728880).setNormal(pose, 0.0F, 1.0F, 0.0F);
                }
            }
        }
    }

    // threads, rings, flashes

    /** Twisting threads from the target's chest to the fingertips and the palm. */
    private static void threads(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<Built> built,
                                boolean add, float gain, boolean both) {
        // Threads only show while drain is active; they run from the chest to each fingertip and
        // to two palm points.
        Minecraft mc = Minecraft.getInstance();
        for (Built b : built) {
            float t = b.t, dr = drain(t);
            if (dr < 0.01F) {
                continue;
            }
            // For the local player in first person the threads are thinned near their chest end,
            // close to the camera.
            boolean firstPerson = b.h.self && mc.options.getCameraType().isFirstPerson();
            List<Vec3> targets = new ArrayList<>(b.tips);
            // Two extra targets: just above the anchor, and 2.53 back from it along the hand's z
            // axis, slightly below.
            targets.add(b.anchor.add(b.ey.scale(0.1)));
            targets.add(b.anchor.add(b.ez.scale(-2.53)).add(b.ey.scale(-0.2)));
            for (int k = 0; k < targets.size(); k++) {
                Vec3 from = b.chest;
                Vec3 to = targets.get(k);
                Vec3 d = to.subtract(from);
                double len = d.length();
                if (len < 0.2) {
                    continue;
                }
                Vec3 dn = d.scale(1.0 / len);
                // Two axes perpendicular to the thread for the helix; a vertical thread falls back
                // to the x axis.
                Vec3 p1 = dn.cross(new Vec3(0, 1, 0));
                p1 = p1.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : p1.normalize();
                Vec3 p2 = dn.cross(p1).normalize();
                int n = 22;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n];
                float[] c = new float[n];
                float seed = k * 1.7F + (b.h.seed % 100);
                for (int i = 0; i < n; i++) {
                    float u = i / (float) (n - 1);
                    double ph = u * 4.0F * Math.PI + t * 6.0F + seed;
                    // The helix radius is zero at both ends, up to 0.35 in the middle, and
                    // breathes over time.
                    double amp = 0.35 * Math.sin(Math.PI * u) * (0.6 + 0.4 * Math.sin(t * 3.0F + seed));
                    pts[i] = from.add(d.scale(u))
                            .add(p1.scale(Math.cos(ph) * amp)).add(p2.scale(Math.sin(ph) * amp));
                    // in first person the threads are thinner and fainter near the viewer
                    float near = firstPerson ? 0.25F + 0.75F * smooth(u / 0.3F) : 1.0F;
                    w[i] = (0.030F + 0.090F * (float) Math.sin(Math.PI * u)) * near;
                    // Bright blobs run along the thread from the chest towards the hand.
                    float blob = (float) Math.pow(0.5 + 0.5 * Math.sin(u * 14.0F - t * 20.0F + seed), 3);
                    c[i] = dr * (0.35F + 0.65F * blob) * (add ? 0.9F : 0.6F) * gain * near;
                }
                ribbon(pose, buf, cam, pts, w, c, add, both);
            }
        }
    }

    /** Expanding rings at the catch and at the heavy beat. */
    private static void rings(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<Built> built,
                              boolean add, float gain, boolean both) {
        // Two rings at the catch (0.55 and 0.63 s) and one at the heavy beat, each expanding in
        // the palm plane.
        for (Built b : built) {
            float t = b.t;
            for (int i = 0; i < 3; i++) {
                float st = i < 2 ? 0.55F + 0.08F * i : BEAT[1];
                float e = clamp01((t - st) / (i == 2 ? 0.7F : 0.6F));
                if (e <= 0 || e >= 1) {
                    continue;
                }
                float f = (float) Math.pow(1.0F - e, 1.5) * Math.min(1.0F, e * 10) * (i == 0 ? 1.0F : 0.7F)
                        * (add ? 1.0F : 0.8F) * gain;
                // Example: ring 0 halfway through (e = 0.5) has radius (1 + 15 * 0.75) * 1.15,
                // about 14.1 blocks.
                double r = (1.0F + (i == 1 ? 9 : 15) * (1.0F - (1.0F - e) * (1.0F - e))) * SCALE;
                Vec3 c = b.anchor.add(b.ey.scale(0.25 + 0.3 * i));
                disc(pose, buf, cam, c, b.ex.scale(r), b.ez.scale(r), f, add, both);
            }
        }
    }

    /** Flashes at the target's chest on the catch and the heavy beat. */
    private static void flashes(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 right, Vec3 up,
                                List<Built> built, boolean add, float gain, boolean both) {
        // Flashes are skipped for the local player in first person, where the chest is at the
        // camera.
        Minecraft mc = Minecraft.getInstance();
        for (Built b : built) {
            if (b.h.self && mc.options.getCameraType().isFirstPerson()) {
                continue;
            }
            for (float st : new float[] {T_CATCH, BEAT[1]}) {
                // Each flash lasts 0.35 s from the catch or the heavy beat.
                float e = (b.t - st) / 0.35F;
                if (e < 0 || e > 1) {
                    continue;
                }
                float f = (1.0F - e) * (1.0F - e) * Math.min(1.0F, e * 12) * gain;
                if (!add) {
                    quad(pose, buf, cam, b.chest, right.scale(0.80 + 1.6 * e), up.scale(1.0 + 1.8 * e),
                            0.85F, 0.05F, 0.08F, Math.min(1.0F, 0.8F * f), both);
                } else {
                    quad(pose, buf, cam, b.chest, right.scale(0.80 + 2.2 * e), up.scale(0.80 + 2.2 * e),
                            f, 0.16F * f, 0.20F * f, 1.0F, both);
                    quad(pose, buf, cam, b.chest, right.scale(0.35 + 0.6 * e), up.scale(0.35 + 0.6 * e),
                            f, 0.65F * f, 0.60F * f, 1.0F, both);
                }
            }
        }
    }

    /** Sphere around the camera that darkens the view, with a red glow towards the hand and from below. */
    private static void shell(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Built self, List<Omen> omens,
                              long now, boolean both) {
        // dk darkens the whole sphere, gk is the glow towards the hand and ok the glow from below.
        float dk = 0, gk = 0, ok = 0;
        double[] gd = null;
        if (self != null) {
            float t = self.t;
            dk = darkness(t);
            float imp = t >= T_CATCH ? (float) Math.exp(-(t - T_CATCH) * 3.0F) : 0.0F;
            gk = dk * smooth(t / 0.45F) * (0.55F + 0.35F * beatEnv(t) + 0.5F * imp);
            // Direction from the camera to a point below the hand along its y axis.
            Vec3 g = self.anchor.subtract(self.ey.scale(2.875)).subtract(cam);
            gd = norm(v3(g.x, g.y, g.z));
        }
        for (Omen o : omens) {
            float t = sec(now, o.t0);
            // Fades in over 2.2 s and out over the omen's last second; the 5.46 term throbs about
            // every 1.15 s.
            float k = smooth(t / 2.2F) * (1.0F - smooth((t - OMEN_LIFE + 1.0F) / 1.0F));
            double beat = 0.5 + 0.5 * Math.sin(t * 5.46);
            ok = Math.max(ok, k * (0.75F + 0.25F * (float) (beat * beat)));
        }
        for (Hand h : LIVE) {
            if (h.self && h.reclaim) {
                float tr = sec(now, h.riftT0);
                if (tr < 2.0F) {
                    float beat = Math.max(pulse(tr), Math.max(pulse(tr - 1.1F), pulse(tr - 1.8F)));
                    dk = Math.max(dk, 0.45F * smooth(tr / 2.0F) + 0.15F * beat);
                    ok = Math.max(ok, (0.35F + 0.65F * smooth(tr / 2.0F)) * (0.6F + 0.4F * beat));
                }
            }
        }
        for (long a : ARRIVALS) {
            float ta = sec(now, a);
            // Arrival darkness starts at 0.92 and clears over 1.1 s.
            dk = Math.max(dk, 0.92F * (1.0F - smooth(ta / 1.1F)));
        }
        for (Warn w : WARNS) {
            float t = sec(now, w.t0);
            // A strong warning flashes dark briefly, gone by 0.9 s.
            float flash = w.k * pulse(t) * (1.0F - smooth((t - 0.5F) / 0.4F));
            dk = Math.max(dk, 0.75F * flash);
            ok = Math.max(ok, (0.25F + 0.75F * w.k) * Math.max(pulse(t), pulse(t - T_CATCH)));
        }
        if (dk < 0.01F && ok < 0.01F) {
            return;
        }
        // 17 latitude rows from the bottom pole to the top and 32 columns; vertices are relative
        // to the camera, so the sphere stays centred on it.
        int lat = 16, lon = 32;
        float[][] col = new float[(lat + 1) * lon][];
        double[][] pos = new double[(lat + 1) * lon][];
        for (int i = 0; i <= lat; i++) {
            double th = -Math.PI / 2 + Math.PI * i / lat;
            for (int j = 0; j < lon; j++) {
                double ph = Math.PI * 2 * j / lon;
                double[] d = v3(Math.cos(ph) * Math.cos(th), Math.sin(th), Math.sin(ph) * Math.cos(th));
                // A cone of glow towards the hand, sharpened by the fifth power.
                float wg = gd == null ? 0.0F : gk * (float) Math.pow(Math.max(0.0, dot(d, gd)), 5.0);
                float wo = ok * (float) Math.pow(Math.max(0.0, -d[1]), 3.0);
                // Alpha combines the darkness with the glow from below, capped at 1.
                float a = Math.min(1.0F, dk + 0.8F * wo);
                float w = wg + wo;
                col[i * lon + j] = new float[] {0.012F + 0.6F * w, 0.03F * w, 0.004F + 0.07F * w, a};
                pos[i * lon + j] = v3(d[0] * SHELL_R, d[1] * SHELL_R, d[2] * SHELL_R);
            }
        }
        int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                // Columns wrap by modulo so the last column joins the first.
                int[] q = {i * lon + j, (i + 1) * lon + j, (i + 1) * lon + (j + 1) % lon, i * lon + (j + 1) % lon};
                for (int o : order) {
                    float[] c = col[q[o]];
                    double[] p = pos[q[o]];
                    buf.addVertex(pose, (float) p[0], (float) p[1], (float) p[2])
                            .setColor(Math.min(1.0F, c[0]), Math.min(1.0F, c[1]), Math.min(1.0F, c[2]), c[3])
                            .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                            .setNormal(pose, 0.0F, 1.0F, 0.0F);
                }
            }
        }
    }

    /** Camera-facing ribbon with per-point width and colour. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3[] p, float[] w, float[] c,
                               boolean add, boolean both) {
        // The side vector is perpendicular to the segment and to the line to the camera, so the
        // ribbon faces the viewer.
        for (int i = 0; i + 1 < p.length; i++) {
            Vec3 a0 = p[i];
            Vec3 b0 = p[i + 1];
            Vec3 sd = b0.subtract(a0).cross(cam.subtract(a0));
            if (sd.lengthSqr() < 1e-12) {
                continue;
            }
            sd = sd.normalize();
            Vec3 sa = sd.scale(w[i]), sb = sd.scale(w[i + 1]);
            float va = i / (float) (p.length - 1), vb = (i + 1) / (float) (p.length - 1);
            Vec3[] q = {a0.add(sa), a0.subtract(sa), b0.subtract(sb), b0.add(sb)};
            float[][] uv = {{0, va}, {1, va}, {1, vb}, {0, vb}};
            float[] cc = {c[i], c[i], c[i + 1], c[i + 1]};
            int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
            for (int o : order) {
                col(pose, buf, cam, q[o], uv[o][0], uv[o][1], cc[o], add);
            }
        }
    }

    /**
     * Quad centred on c with half-axes ax and ay, coloured through col().
     */
    private static void disc(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float f,
                             boolean add, boolean both) {
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
        for (int o : order) {
            col(pose, buf, cam, q[o], uv[o][0], uv[o][1], f, add);
        }
    }

    /** Additive red glow of strength f, or a dark red tint with alpha f. */
    private static void col(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float f,
                            boolean add) {
        // Additive: red of strength f with green 0.14 f and blue 0.2 f; tinted: constant dark red
        // with alpha f capped at 1.
        if (add) {
            v(pose, buf, cam, p, u, vv, f, 0.14F * f, 0.2F * f, 1.0F);
        } else {
            v(pose, buf, cam, p, u, vv, 0.7F, 0.03F, 0.07F, Math.min(1.0F, f));
        }
    }

    /**
     * Quad centred on c with half-axes ax and ay and one fixed colour.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float r,
                             float g, float b, float a, boolean both) {
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        int[] order = both ? new int[] {0, 1, 2, 3, 3, 2, 1, 0} : new int[] {0, 1, 2, 3};
        for (int o : order) {
            v(pose, buf, cam, q[o], uv[o][0], uv[o][1], r, g, b, a);
        }
    }

    /** One full-bright vertex at world position p, relative to the camera. */
    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float r,
                          float g, float b, float a) {
        // Subtracts the camera from a world position; the skin, veins and shell emit
        // camera-relative vertices directly instead.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1.0F, r), Math.min(1.0F, g), Math.min(1.0F, b), a).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
