/*
 * Plays a short client-side "knock" effect: a posed player model is flung along a push direction,
 * dissolves through a sequence of texture frames and sheds embers. When a knock payload arrives,
 * onKnock records a Knock in LIVE with the origin, direction, body yaw, seeded random pose
 * parameters and skin. Every frame, render, which register hooks into the level render, drops
 * expired knocks and submits body, glow and afterimage models for the rest. It fires one-shot
 * particle bursts through AfterlifeDecayFx and queues per-knock jobs in GLOW_JOBS. The trail,
 * tendril, ring and flash geometry is then drawn from those jobs in a lit pass and an additive
 * pass.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Knock: a live player model flung out along its push, then a
 * dissolve into embers.
 */
public final class SoulKnockFx {
    /**
     * Lifetime in seconds; render drops a knock once its elapsed time passes this, unless it has a
     * hold time, which keeps it for 20 seconds instead.
     */
    private static final float LIFE = 1.0f;

    /**
     * The dissolve starts at 0.30s and its input ramps over 0.65s, so the last frame is reached at
     * about t = 0.93s and the body stops drawing just before LIFE.
     */
    private static final float DISSOLVE_AT = 0.30f;
    private static final float DISSOLVE_S = 0.65f;
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");

    /**
     * Number of dissolve frames for both the body and glow textures; the last index is never
     * drawn, because render skips a knock once it reaches it.
     */
    private static final int FRAMES = 16;
    private static final Identifier STREAK = Ronova.id("textures/entity/fx/soul_streak.png");
    private static final Identifier RING = Ronova.id("textures/entity/fx/soul_ring.png");
    private static final Identifier STAR = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soul_glow.png");
    /**
     * Tendrils per knock; each one keeps five floats in Knock.tendril.
     */
    private static final int TENDRILS = 7;
    /**
     * Number of afterimage copies drawn behind the body.
     */
    private static final int ECHOES = 3;
    private static final float TRAIL_S = 0.32f; // seconds of travel the streak remembers

    /**
     * Filled by the static block: index 3 maps to soul_dissolve_03.png and
     * soul_dissolve_glow_03.png.
     */
    private static final Identifier[] BODY = new Identifier[FRAMES];
    private static final Identifier[] GLOW = new Identifier[FRAMES];

    static {
        for (int i = 0; i < FRAMES; i++) {
            BODY[i] = Ronova.id(String.format("textures/entity/fx/soul_dissolve_%02d.png", i));
            GLOW[i] = Ronova.id(String.format("textures/entity/fx/soul_dissolve_glow_%02d.png", i));
        }
    }

    /**
     * Per-knock data. onKnock sets most fields once; render later flips impact and burst and
     * updates lastEmber so each one-shot effect fires a single time.
     */
    private static final class Knock {
        Vec3 at;
        Vec3 dir;
        float yaw;
        /**
         * Start time in System.nanoTime units; every effect time t is measured in seconds from
         * here.
         */
        long t0;
        Identifier skin;
        boolean slimModel;
        boolean burst;
        float lastEmber;
        /**
         * Frozen effect time in seconds, or -1 for normal playback; while it is 0 or more, the
         * impact, ember and final bursts are never fired.
         */
        float hold;
        float fwd, side, up;  // push direction, relative to the body's facing
        float lean;           // how hard the body snaps out of vertical (degrees)
        float tiltX, tiltZ;   // roll & slide, component-wise
        float spin;           // a small push-following turn (degrees)
        float dist;           // how far it's flung
        float tumble;         // end-over-end flip for upward pushes (degrees)
        final float[] limb = new float[7];              // per-limb randomness, component-wise
        final float[][] tendril = new float[TENDRILS][5]; // origin offset (xyz), phase, snap time
        int entityId;
        boolean impact;
    }

    /**
     * Model render state carrying the pose blend k, the push components and the per-limb factors
     * into SoulModel.setupAnim.
     */
    private static final class SoulState extends AvatarRenderState {
        float k, fwd, side, up;
        float[] limb = new float[7];
    }

    /**
     * Player model built from a fresh mesh on a 64x64 texture, with an extra flung pose on top of
     * the normal animation.
     */
    private static final class SoulModel extends PlayerModel {
        SoulModel(boolean slimArms) {
            super(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slimArms), 64, 64).bakeRoot(),
                    slimArms);
        }

        @Override
        public void setupAnim(AvatarRenderState state) {
            // Vanilla animation runs first, and the rotations below overwrite it; states that are
            // not SoulState keep the vanilla pose.
            super.setupAnim(state);
            if (!(state instanceof SoulState s)) return;
            // k blends from the rest pose (0) to the full pose (1); up is clamped at 0, so
            // downward pushes add no arm or leg raise. For example, with fwd = 1, k = 1 and r[1] =
            // 1, rightArm.xRot is 0.9 rad.
            float k = s.k, fwd = s.fwd, side = s.side, up = Math.max(0, s.up);
            float[] r = s.limb;

            // Per-limb factors keep the arms and legs out of sync.
            head.xRot = (-0.45f * fwd + r[0]) * k;
            head.zRot = 0.25f * side * k;
            rightArm.xRot = (0.9f * fwd * r[1] - 1.7f * up * r[1]) * k;
            leftArm.xRot = (0.9f * fwd * r[2] - 1.3f * up * r[2]) * k;
            rightLeg.xRot = (0.5f * fwd * r[3] - 0.7f * up * r[3]) * k;
            leftLeg.xRot = (0.5f * fwd * r[4] + 0.35f * up * r[4]) * k;

            // Splay grows with upward push; with up = 0 and r[5] = 0, armOut is 0.3 rad.
            float armOut = 0.3f + r[5] + 0.6f * up;
            float legOut = 0.1f + r[6] + 0.2f * up;
            // side is subtracted from both the left and right rotations, so the limbs all lean the
            // same way, not mirrored.
            rightArm.zRot = (armOut - 0.6f * side) * k;
            leftArm.zRot = (-armOut - 0.6f * side) * k;
            rightLeg.zRot = (legOut - 0.3f * side) * k;
            leftLeg.zRot = (-legOut - 0.3f * side) * k;
        }
    }

    /**
     * Active knocks: onKnock adds to it and render removes from it.
     */
    private static final List<Knock> LIVE = new ArrayList<>();
    /**
     * Lazily built by model(); one instance per arm width is shared by all knocks.
     */
    private static PlayerModel wide, slim;
    /**
     * Cache of energy-swirl render types per texture, used when shaders are off.
     */
    private static final Map<Identifier, RenderType> SWIRL = new HashMap<>();

    private SoulKnockFx() {
    }

    /**
     * Must run before any knock can draw, since render is only reached through this hook.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(SoulKnockFx::render);
    }

    /**
     * Payload pos is the origin, aux is the push vector and entityId is the knocked entity.
     */
    public static void onKnock(ClientLevel level, AbilityFxPayload p) {
        Knock k = new Knock();
        k.at = p.pos();
        Vec3 d = p.aux();
        // Degenerate aux -> default toward +Z.
        k.dir = d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
        // Yaw that faces back against the push: dir (0,0,1) gives atan2(0,1) = 0, so yaw is 180. A
        // living entity's own body yaw replaces it.
        k.yaw = (float) Math.toDegrees(Math.atan2(-k.dir.x, k.dir.z)) + 180.0f;
        if (level.getEntity(p.entityId()) instanceof LivingEntity le) k.yaw = le.yBodyRot;
        k.t0 = System.nanoTime();

        // Degrees to radians.
        float yr = k.yaw * 0.017453292f;
        // Push projected onto the body's forward and side axes. With yaw 180 and dir (0,0,1), sin
        // is 0 and cos is -1, so fwd = -1 (pushed backward) and side = 0.
        k.fwd = (float) (k.dir.x * -Mth.sin(yr) + k.dir.z * Mth.cos(yr));
        k.side = (float) (k.dir.x * -Mth.cos(yr) + k.dir.z * -Mth.sin(yr));
        k.up = (float) k.dir.y;

        // Seeds from the start time mixed with the entity id, so knocks in the same instant still
        // get different poses.
        Random rnd = new Random(k.t0 ^ (p.entityId() * 0x9E3779B97F4A7C15L));
        // Ranges: lean 18–32°, tilts ±7°, spin ±25°, fling distance 2.2–3.1 blocks.
        k.lean = 18 + rnd.nextFloat() * 14;
        k.tiltX = (rnd.nextFloat() - 0.5f) * 14;
        k.tiltZ = (rnd.nextFloat() - 0.5f) * 14;
        k.spin = (rnd.nextFloat() - 0.5f) * 50;
        k.dist = 2.2f + rnd.nextFloat() * 0.9f; // spreads the crowd so not everyone lands in one spot
        // Flip direction is picked at random.
        k.tumble = ((rnd.nextBoolean() ? 1 : -1)) * (30f + rnd.nextFloat() * 25f);
        k.limb[0] = (rnd.nextFloat() - 0.5f) * 0.4f;                // head jitter
        for (int i = 1; i < 5; i++) k.limb[i] = 0.7f + rnd.nextFloat() * 0.6f; // arm/leg swing amplitude
        k.limb[5] = (rnd.nextFloat() - 0.3f) * 0.4f;  // arms splay out
        k.limb[6] = rnd.nextFloat() * 0.15f;          // legs displace only a little

        // Each tendril gets an x/z offset of ±0.25, a height of 0.55–1.5 above the origin, a phase
        // of 0–6.28 rad and a snap time of 0.26–0.46s.
        for (float[] td : k.tendril) {
            td[0] = (rnd.nextFloat() - 0.5f) * 0.5f;
            td[1] = 0.55f + rnd.nextFloat() * 0.95f;
            td[2] = (rnd.nextFloat() - 0.5f) * 0.5f;
            td[3] = rnd.nextFloat() * 6.28f;
            td[4] = 0.26f + rnd.nextFloat() * 0.20f;
        }
        k.entityId = p.entityId();
        // A "soul_hold" dev value freezes the effect at that time; a value that does not parse
        // falls back to 0.30, the moment the dissolve begins.
        String hold = DevHooks.get().read("soul_hold");
        k.hold = -1;
        if (hold != null) try {
            k.hold = Float.parseFloat(hold);
        } catch (Exception e) {
            k.hold = 0.30f;
        }
        // Uses the knocked player's own skin and arm width; any other entity, or none, falls back
        // to the default skin.
        Entity e = level.getEntity(p.entityId());
        if (e instanceof AbstractClientPlayer pl) {
            PlayerSkin skin = pl.getSkin();
            k.skin = skin.body().texturePath();
            k.slimModel = skin.model() == PlayerModelType.SLIM;
        } else {
            PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
            k.skin = skin.body().texturePath();
            k.slimModel = skin.model() == PlayerModelType.SLIM;
        }
        LIVE.add(k);
    }

    /**
     * Returns the shared model for the requested arm width and builds it on first use.
     */
    private static PlayerModel model(boolean slimArms) {
        if (slimArms) return slim == null ? (slim = new SoulModel(true)) : slim;
        return wide == null ? (wide = new SoulModel(false)) : wide;
    }

    /** An additive glow layer: the eyes pass when shaders are on, the
     *  energy swirl otherwise. */
    static RenderType glowType(Identifier tex) {
        // energySwirl is created with zero scroll offsets.
        return FxTypes.shadersOn() ? RenderTypes.eyes(tex)
                : SWIRL.computeIfAbsent(tex, t -> RenderTypes.energySwirl(t, 0.0f, 0.0f));
    }

    /** Cubic ease-out of the fling, starting at 0.08s. */
    private static float out(float t) {
        // The fling starts 0.08s in and eases over 0.9s: t = 0.53 gives u = 0.5 and 1 - 0.5³ =
        // 0.875, and it reaches 1 at t = 0.98.
        final float hitAt = 0.08f;
        float u = Math.max(0, Math.min(1, (t - hitAt) / 0.9f));
        return 1 - (float) Math.pow(1 - u, 3);
    }

    /**
     * Position of the body root: flung along the push, with a small rise
     * that only applies to non-vertical pushes.
     */
    private static Vec3 pos(Knock k, float t) {
        // Example: a horizontal push with dist 2.5 at t = 0.53 moves 2.5 × 0.875 ≈ 2.19 blocks
        // along dir and rises 0.30 × 0.875 + 0.20 × 0.53² ≈ 0.32.
        float u = t / LIFE;
        float out = out(t);
        // 1 for a flat push, 0 for a straight up or down one.
        float airborne = 1 - Math.abs(k.up);
        return k.at
                .add(k.dir.scale(k.dist * out))
                .add(0, (0.30 * out + 0.20 * u * u) * airborne, 0);
    }

    private static float lean(Knock k, float t) {
        float out = out(t);
        float u = t / LIFE;
        // Vertical pushes don't lean.
        float flatten = (float) Math.sqrt(Math.max(0, 1 - k.up * k.up));
        return (k.lean * out + 6.0f * u) * flatten;
    }

    /** The chest's world position, following the body's lean. */
    private static Vec3 chest(Knock k, float t) {
        // Horizontal push direction; a purely vertical push gives zero, leaving the chest straight
        // above the hips.
        Vec3 h = new Vec3(k.dir.x, 0, k.dir.z);
        h = h.lengthSqr() < 1e-4 ? Vec3.ZERO : h.normalize();
        // The chest sits 0.5 up from the 0.9 hip pivot, tipped by the lean angle toward the push.
        double l = Math.toRadians(lean(k, t));
        return pos(k, t).add(0, 0.90, 0)
                .add(h.scale(Math.sin(l) * 0.5))
                .add(0, Math.cos(l) * 0.5, 0);
    }

    /**
     * Builds a camera-relative pose in this order: move to the flung position, turn to body yaw
     * plus spin, pitch and roll about the hips, then flip and scale into model space.
     */
    private static PoseStack pose(Knock k, float t, Vec3 cam) {
        Vec3 at = pos(k, t);
        float out = out(t);
        float u = t / LIFE;
        float lean = lean(k, t);
        PoseStack ps = new PoseStack();
        ps.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        ps.rotateDegrees(Axis.YP, 180.0f - k.yaw + k.spin * out);
        float hl = (float) Math.sqrt(k.fwd * k.fwd + k.side * k.side);
        // Unit horizontal push in body space; both are 0 when the push is almost vertical.
        float nf = hl < 1e-3f ? 0 : k.fwd / hl, ns = hl < 1e-3f ? 0 : k.side / hl;
        ps.translate(0, 0.90, 0); // pivot at the hips
        // Tumble applies only to upward pushes and keeps growing through the 0.4u term after the
        // fling eases out.
        ps.rotateDegrees(Axis.XP, -nf * lean + k.tiltX * out + k.tumble * Math.max(0, k.up) * (out + 0.4f * u));
        ps.rotateDegrees(Axis.ZP, -ns * lean + k.tiltZ * out);
        ps.translate(0, -0.90, 0);
        // Negative x and y scales flip the model from its own axes into world orientation.
        ps.scale(-0.9375f, -0.9375f, 0.9375f);
        // Lift the model so its feet rest at the origin.
        ps.translate(0, -1.501f, 0);
        return ps;
    }

    private static SoulState state(Knock k, float t) {
        SoulState st = new SoulState();
        st.id = Integer.MIN_VALUE;
        // The limb pose blends in from 0 at 0.05s to 1 at 0.23s.
        st.k = Math.max(0, Math.min(1, (t - 0.05f) / 0.18f));
        st.fwd = k.fwd;
        st.side = k.side;
        st.up = k.up;
        // Shares the knock's array rather than copying it.
        st.limb = k.limb;
        return st;
    }

    /** Quadratic ease: slow at first, then faster. */
    private static float dissolve(float t) {
        // Example: t = 0.625 gives a linear 0.5, eased to 0.5 × 0.8 = 0.4.
        float dv = Math.max(0, Math.min(1, (t - DISSOLVE_AT) / DISSOLVE_S));
        return dv * (0.6f + 0.4f * dv);
    }

    private static int frame(float dv) {
        // Rounds to the nearest frame: dv 0.4 gives 6.5, so frame 6; dv 1 gives frame 15.
        return Math.min(FRAMES - 1, (int) (dv * (FRAMES - 1) + 0.5f));
    }

    /** Queued jobs for the custom geometry: knock, t, alpha, dissolve,
     *  first-person flag, body point. */
    private static final List<Object[]> GLOW_JOBS = new ArrayList<>();

    private static void render(LevelRenderHooks.Context ctx) {
        if (LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // Expiry uses real elapsed time even when a hold is set, so held knocks last 20 seconds.
        LIVE.removeIf(k -> (k.hold < 0 && (now - k.t0) / 1.0e9f > LIFE)
                || (k.hold >= 0 && (now - k.t0) / 1.0e9f > 20));
        Vec3 cam = ctx.levelState().cameraRenderState.pos;

        // Camera right and up vectors, used to build the camera-facing flash sprites.
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());

        for (Knock k : LIVE) {
            float t = k.hold >= 0 ? k.hold : (now - k.t0) / 1.0e9f;
            Vec3 at = pos(k, t);
            float dv = dissolve(t);
            int frame = frame(dv);
            // Alpha fades in over 0.06s and falls to 0.7 at full dissolve.
            float a = (t < 0.06f ? t / 0.06f : 1f) * (1f - 0.30f * dv);
            // Fully dissolved knocks and those more than 96 blocks from the camera draw nothing
            // and queue no job, but stay in LIVE until they expire.
            if (frame >= FRAMES - 1 || at.distanceToSqr(cam) > 96 * 96) continue;
            // True when the knocked entity is the camera entity in first person; those knocks skip
            // tendrils, rings and flashes but keep the body and trail.
            boolean fp = k.entityId == (mc.getCameraEntity() == null ? -1 : mc.getCameraEntity().getId())
                    && mc.options.getCameraType().isFirstPerson();
            // Fixed point at the knock origin, where the impact effects centre.
            Vec3 body = k.at.add(0, 1.05, 0);

            // Fires once, on the first frame the knock renders, and not in hold mode.
            if (!k.impact && k.hold < 0) {
                k.impact = true;
                AfterlifeDecayFx.burst(body, 22, new float[]{1f, 0.20f, 0.25f}, 0.35, k.dir.scale(1.3).add(0, 0.2, 0));
            }
            // Ember trickle once the dissolve has started.
            if (dv > 0 && k.hold < 0 && t - k.lastEmber > 0.035f) {
                k.lastEmber = t;
                ThreadLocalRandom r = ThreadLocalRandom.current();
                // Early embers spawn over the whole body, later ones around its middle.
                double y = dv < 0.45f ? r.nextDouble(0.0, 1.9) : r.nextDouble(0.5, 1.5);
                Vec3 c = at.add(r.nextDouble(-0.35, 0.35), y, r.nextDouble(-0.35, 0.35));
                AfterlifeDecayFx.burst(c, 2, r.nextBoolean()
                                ? new float[]{1f, 0.15f, 0.20f} : new float[]{1f, 0.45f, 0.30f}, 0.12,
                        k.dir.scale(0.5).add(0, 0.45, 0));
            }
            // One larger burst when the dissolve passes 0.80.
            if (!k.burst && dv > 0.80f) {
                k.burst = true;
                AfterlifeDecayFx.burst(at.add(0, 1.0, 0), 18, new float[]{1f, 0.15f, 0.20f}, 0.5, k.dir.scale(0.4).add(0, 0.3, 0));
            }

            PlayerModel m = model(k.slimModel);
            PoseStack ps = pose(k, t, cam);
            SoulState st = state(k, t);

            // Fullbright translucent body with the glow mask layered on top.
            float hot = a * (1f + 0.5f * Math.min(1f, dv * 3));
            // Submit order is echoes 4, body 5 and glow 6, above the custom geometry at 0 and 1;
            // light 15728880 equals 0xF000F0, the full-bright value also used in v.
            ctx.submitNodeCollector().order(5).submitModel(m, st, ps, RenderTypes.entityTranslucent(BODY[frame]),
                    15728880, OverlayTexture.NO_OVERLAY, ARGB.color((int) (85f * a), 255, 40, 55), null, 0);
            ctx.submitNodeCollector().order(6).submitModel(m, st, ps, glowType(GLOW[frame]),
                    15728880, OverlayTexture.NO_OVERLAY,
                    ARGB.color(255, Math.min(255, (int) (255 * hot)), (int) (30 * hot), (int) (38 * hot)), null, 0);

            // Afterimages: earlier poses trailing behind, fading out the
            // further back they are; gone by 0.7s.
            float echoK = Math.max(0, Math.min(1, (0.7f - t) / 0.3f)) * Math.min(1, (t - 0.1f) / 0.08f);
            for (int i = 1; i <= ECHOES && echoK > 0; i++) {
                // Each echo is 0.055s older; the loop stops once an echo would fall before the
                // 0.08s start of the fling.
                float te = t - 0.055f * i;
                if (te < 0.08f) break;
                // Echo weights fall by index: 0.75, 0.5 and 0.25 of echoK × a.
                float e = echoK * (1f - i / (ECHOES + 1f)) * a;
                SoulState se = state(k, te);
                PoseStack pe = pose(k, te, cam);
                int fe = frame(dissolve(te));
                ctx.submitNodeCollector().order(4).submitModel(m, se, pe, RenderTypes.entityTranslucent(BODY[fe]),
                        15728880, OverlayTexture.NO_OVERLAY, ARGB.color((int) (55f * e), 255, 30, 45), null, 0);
                ctx.submitNodeCollector().order(4).submitModel(m, se, pe, glowType(GLOW[fe]),
                        15728880, OverlayTexture.NO_OVERLAY,
                        ARGB.color(255, (int) (255 * e), (int) (22 * e), (int) (32 * e)), null, 0);
            }

            GLOW_JOBS.add(new Object[]{k, t, a, dv, fp, body});
        }
        if (GLOW_JOBS.isEmpty()) return;
        // The callbacks run after this method returns, so they get their own copy while GLOW_JOBS
        // is reused on the next frame.
        List<Object[]> jobs = new ArrayList<>(GLOW_JOBS);
        GLOW_JOBS.clear();
        float boost = FxTypes.glowBoost();

        // Two passes: a lit base layer, then an additive glow layer.
        for (int pass = 0; pass < 2; pass++) {
            boolean add = (pass == 1);
            RenderType streak = add ? FxTypes.glow(STREAK) : FxTypes.lit(STREAK);
            RenderType star = add ? FxTypes.glow(STAR) : FxTypes.lit(SOFT);
            RenderType ring = add ? FxTypes.glow(RING) : FxTypes.lit(RING);
            float gain = add ? 1.5f * boost : 1.0f;
            ctx.submitNodeCollector().order(add ? 1 : 0).submitCustomGeometry(new PoseStack(), streak,
                    (pose, buf) -> streaks(pose, buf, cam, jobs, add, gain, !FxTypes.noCull(streak)));
            ctx.submitNodeCollector().order(add ? 1 : 0).submitCustomGeometry(new PoseStack(), ring,
                    (pose, buf) -> rings(pose, buf, cam, jobs, add, gain, !FxTypes.noCull(ring)));
            ctx.submitNodeCollector().order(add ? 1 : 0).submitCustomGeometry(new PoseStack(), star,
                    (pose, buf) -> flashes(pose, buf, cam, right, up, jobs, add, gain, !FxTypes.noCull(star)));
        }
    }

    /**
     * Draws each job's trail ribbon and, unless it is first-person, its tendrils.
     */
    private static void streaks(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<Object[]> jobs, boolean add, float gain, boolean both) {
        for (Object[] j : jobs) {
            Knock k = (Knock) j[0];
            float t = (float) j[1], a = (float) j[2], dv = (float) j[3];
            boolean fp = (boolean) j[4];

            // The trail through the air: the last TRAIL_S of the body's path,
            // just below the chest, widening toward the body.
            int n = 14;
            // Example: at t = 0.5 the tail is 0.18, so 14 samples cover the path from 0.18s to
            // 0.5s; the tail never goes before 0.06s.
            float tail = Math.max(0.06f, t - TRAIL_S);
            // The trail fades out with the dissolve and fades in between 0.08s and 0.14s.
            float trailK = a * (1f - dv) * Math.min(1f, (t - 0.08f) / 0.06f);
            // Skipped when faint or when the sampled span is under 0.02s.
            if (trailK > 0.01f && t > tail + 0.02f) {
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], c = new float[n];
                for (int i = 0; i < n; i++) {
                    float sx = i / (float) (n - 1);
                    float ti = tail + (t - tail) * sx; // older toward the tail
                    pts[i] = chest(k, ti).add(0.0, -0.20, 0.0);
                    w[i] = 0.10f + 0.45f * sx * sx;     // fat at the body, to a point behind
                    c[i] = trailK * sx * (add ? 0.80f : 0.55f) * gain;
                }
                ribbon(pose, buf, cam, pts, w, c, add, both);
            }

            if (fp) continue;
            Vec3 end = chest(k, t);
            // Tendrils from around the knock origin to the chest, each with
            // its own phase; after its snap time the start reels in to the chest.
            for (float[] td : k.tendril) {
                float snap = td[4];
                float life = 0.16f;
                // A tendril shows from 0.06s until 0.16s after its snap time.
                if (t < 0.06f || t > snap + life) continue;
                // rs goes from 0 to 1 over 0.16s after the snap; for example, halfway through it
                // is 0.5, which smoothstep keeps at 0.5.
                float rs = t < snap ? 0 : (t - snap) / life;
                rs = rs * rs * (3 - 2 * rs); // smoothstep
                Vec3 b0 = k.at.add(td[0], td[1], td[2]);
                Vec3 start = b0.add(end.subtract(b0).scale(rs));
                Vec3 d = end.subtract(start);
                double len = d.length();
                // Skipped once the start has reeled almost onto the chest.
                if (len < 0.05) continue;
                // Wave axis perpendicular to both the tendril and vertical, with a fixed x axis
                // when the tendril is vertical.
                Vec3 side = d.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
                float ten = Math.min(1f, t / 0.12f) * (1f - rs) * a;
                // A wave and a sag, both pinned at the ends.
                int nn = 16;
                Vec3[] q = new Vec3[nn];
                float[] qw = new float[nn], qc = new float[nn];
                for (int i = 0; i < nn; i++) {
                    float sx = i / (float) (nn - 1);
                    // The sin(πsx) factor makes both the wave and the sag zero at the two ends.
                    double wave = Math.sin(sx * 9.0f - t * 26.0f + td[3]) * 0.14 * len * Math.sin(Math.PI * sx);
                    double sag = -0.16 * len * Math.sin(Math.PI * sx);
                    q[i] = start.add(d.scale(sx)).add(side.scale(wave)).add(0, sag, 0);
                    // Thinnest in the middle and 1.6 times wider as it fully reels in.
                    qw[i] = (0.07f + 0.11f * Math.abs(2f * sx - 1f)) * (1f + 0.6f * rs);
                    qc[i] = ten * (0.6f + 0.4f * sx) * (add ? 0.9f : 0.75f) * gain;
                }
                ribbon(pose, buf, cam, q, qw, qc, add, both);
            }
        }
    }

    /**
     * Skipped for first-person knocks and after 0.60s.
     */
    private static void rings(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, List<Object[]> jobs, boolean add, float gain, boolean both) {
        for (Object[] j : jobs) {
            Knock k = (Knock) j[0];
            float t = (float) j[1];
            if ((boolean) j[4] || t > 0.60f) continue;
            Vec3 body = (Vec3) j[5];
            // ax and ay span the plane facing the push; the helper axis switches to x when dir is
            // nearly vertical, so the cross product does not vanish.
            Vec3 ax = k.dir.cross(Math.abs(k.dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 ay = k.dir.cross(ax).normalize();
            // Two expanding rings moving out along the push: the first
            // larger and brighter, the second delayed.
            for (int i = 0; i < 2; i++) {
                // Ring 0 runs from 0.03s to 0.45s and ring 1 from 0.12s to 0.46s.
                float e = Math.max(0, Math.min(1, (t - 0.03f - 0.09f * i) / (0.42f - 0.08f * i)));
                if (e <= 0 || e >= 1) continue;
                // Fades in over the first eighth of the ring's progress, then falls off as
                // (1-e)^1.4.
                float f = (float) Math.pow(1 - e, 1.4) * Math.min(1, e * 8f)
                        * (i == 0 ? 1.0f : 0.75f) * (add ? 1.0f : 0.8f) * gain;
                // Radius eases out from 0.25 to 2.15 for ring 0 and to 1.45 for ring 1.
                double r = 0.25 + (i == 0 ? 1.9 : 1.2) * (1 - (1 - e) * (1 - e));
                // The centre slides along the push, up to 1.05 blocks for ring 0 and 1.95 for ring
                // 1.
                Vec3 c = body.add(k.dir.scale(0.15 + 0.9 * e * (i + 1)));
                disc(pose, buf, cam, c, ax.scale(r), ay.scale(r), f, add, both);
            }
        }
    }

    private static void flashes(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 right, Vec3 up, List<Object[]> jobs, boolean add, float gain, boolean both) {
        for (Object[] j : jobs) {
            float t = (float) j[1];
            if ((boolean) j[4] || t > 0.30f) continue;
            Vec3 body = (Vec3) j[5];
            // Example: at t = 0.15, e = 0.5, so f = 0.25 × gain.
            float e = t / 0.30f;
            float f = (1 - e) * (1 - e) * Math.min(1, t / 0.03f) * gain;
            if (add) {
                // Two camera-facing sprites: a wide outer flash and a smaller, hotter core.
                v4(pose, buf, cam, body, right.scale(0.6 + 1.6 * e), up.scale(0.6 + 1.6 * e), f, 0.18f * f, 0.22f * f, 1f, both);
                v4(pose, buf, cam, body, right.scale(0.3 + 0.5 * e), up.scale(0.3 + 0.5 * e), f, 0.70f * f, 0.65f * f, 1f, both);
            } else {
                // The lit pass draws one dark red backing sprite, taller than it is wide, with f
                // as its alpha.
                v4(pose, buf, cam, body, right.scale(0.7 + 1.3 * e), up.scale(0.9 + 1.5 * e), 0.85f, 0.05f, 0.08f, Math.min(1f, 0.85f * f), both);
            }
        }
    }

    /** A camera-facing ribbon through points, one color per vertex. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3[] p, float[] w, float[] c, boolean add, boolean both) {
        for (int i = 0; i + 1 < p.length; i++) {
            Vec3 a0 = p[i], b0 = p[i + 1];
            // Offset axis perpendicular to the segment and to the line of sight, so each quad
            // faces the camera; a segment pointing straight at the camera is skipped.
            Vec3 sd = b0.subtract(a0).cross(cam.subtract(a0));
            if (sd.lengthSqr() < 1e-12) continue;
            sd = sd.normalize();
            Vec3 sa = sd.scale(w[i]), sb = sd.scale(w[i + 1]);
            // v runs 0 to 1 along the whole ribbon and u across it.
            float va = i / (float) (p.length - 1), vb = (i + 1) / (float) (p.length - 1);
            Vec3[] q = {a0.add(sa), a0.subtract(sa), b0.subtract(sb), b0.add(sb)};
            float[][] uv = {{0, va}, {1, va}, {1, vb}, {0, vb}};
            float[] cc = {c[i], c[i], c[i + 1], c[i + 1]};
            // Repeating the quad in reverse order makes it visible from both sides.
            int[] order = both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3};
            for (int o : order) col(pose, buf, cam, q[o], uv[o][0], uv[o][1], cc[o], add);
        }
    }

    /**
     * Flat quad centred on c with half-axes ax and ay.
     */
    private static void disc(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float f, boolean add, boolean both) {
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        int[] order = both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3};
        for (int o : order) col(pose, buf, cam, q[o], uv[o][0], uv[o][1], f, add);
    }

    /**
     * Additive vertices scale their color by f with blue fixed at 1; lit vertices use a fixed dark
     * red with f, capped at 1, as alpha.
     */
    private static void col(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float f, boolean add) {
        if (add) v(pose, buf, cam, p, u, vv, f, 0.16f * f, 0.22f * f, 1f);
        else v(pose, buf, cam, p, u, vv, 0.75f, 0.03f, 0.07f, Math.min(1f, f));
    }

    /**
     * Like disc, but with an explicit color and always colored directly.
     */
    private static void v4(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float r, float g, float b, float a, boolean both) {
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        int[] order = both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3};
        for (int o : order) v(pose, buf, cam, q[o], uv[o][0], uv[o][1], r, g, b, a);
    }

    /**
     * Positions are made camera-relative, RGB is capped at 1, light is full-bright and the normal
     * points up.
     */
    private static void v(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vv, float r, float g, float b, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), a)
                .setUv(u, vv).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }

}
