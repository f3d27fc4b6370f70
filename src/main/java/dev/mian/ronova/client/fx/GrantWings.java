/*
 * Drives a per-entity wing effect on the client: start registers a Wings record in ALL with one
 * scripted feather per quill, and update, called once per frame, advances every record. For each
 * record it interpolates the holder's position and yaw, poses the single shared baked model,
 * smooths its joints with per-record springs, smooths each quill's world frame into its feather,
 * and fires timed sounds and particles. Once a record's age reaches switchS, release launches its
 * feathers outward and the record is dropped. The model, the joint list and the scratch vectors C,
 * A, N, TIP and YAW are shared statics, so records must be posed one after another. submitShroud
 * and submitCore draw the cocoon from a copy of ALL at each record's last position.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaParticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Skeletal quill-wing effect: the wings unfold, close into a cocoon around the
 * holder and, at switchS, release every quill as a free-flying feather.
 */
public final class GrantWings {

    // length-to-width ratio of a plain feather; wider quills are widened relative to it
    private static final float FEATHER_ASPECT = 0.135f;

    /**
     * State for one holder; lc, la and ln hold the smoothed body-relative centre, axis and normal
     * of every quill, three floats per quill at offset j*3.
     */
    private static final class Wings {
        final int id;
        /**
         * Time base from the wall clock, so age keeps advancing while the game is paused.
         */
        final long t0 = System.nanoTime();
        final float switchS;
        final List<FeatherFx.Script> feathers = new ArrayList<>();
        float[] lc, la, ln;
        /**
         * False until the first pose, which snaps the smoothed arrays and the first-person factor
         * instead of easing in.
         */
        boolean init;
        float fp;                // own-eyes factor: 0 = third person, 1 = first person
        // secondary motion: a scalar spring per wing joint
        float[] jx, jv;
        /**
         * Timestamp of the previous update, used to derive the frame's dt.
         */
        long lastNs = System.nanoTime();
        Vec3 last;               // last body position
        float yaw;               // last body yaw
        /**
         * Bitmask of one-shot events that have already fired, one bit per once index.
         */
        int done;
        /**
         * Fractional count of feathers owed to shedding, carried across frames.
         */
        float shedAcc;

        Wings(int id, Vec3 pos, float yaw, float switchS) {
            this.id = id;
            this.last = pos;
            this.yaw = yaw;
            this.switchS = switchS;
        }

        float age() {
            return (System.nanoTime() - t0) / 1e9f;
        }

        /**
         * Returns true exactly once per bit, on the first call with t at or past at. For example,
         * bit 2 at 1.75 gives false at t=1.74, true at 1.76 (which sets mask value 4), then false
         * from then on.
         */
        boolean once(int bit, float t, float at) {
            if (t < at || (done & (1 << bit)) != 0) return false;
            done |= 1 << bit;
            return true;
        }
    }

    /**
     * Active effects; start removes any earlier record for the same id, so each id appears at most
     * once.
     */
    private static final List<Wings> ALL = new ArrayList<>();
    private static final Random RND = new Random();
    /**
     * Baked lazily and shared by every effect; each pose overwrites its parts.
     */
    private static ModelPart root;
    /**
     * Height about which the first-person cocoon is stretched vertically.
     */
    private static final float EYE_Y = 1.62f;

    private GrantWings() {
    }

    /**
     * Drops every effect without releasing feathers or spawning particles.
     */
    public static void clear() {
        ALL.clear();
    }

    private static ModelPart root() {
        if (root == null) root = GrantWingsModel.create().bakeRoot();
        return root;
    }

    /**
     * Yaw comes from the body rotation for living entities, from the entity yaw for others, and is
     * 0 when the entity is not loaded.
     */
    public static void start(int entityId, Vec3 pos, float switchS) {
        Minecraft mc = Minecraft.getInstance();
        var e = mc.level == null ? null : mc.level.getEntity(entityId);
        float yaw = e instanceof LivingEntity le ? le.yBodyRot : e != null ? e.getYRot() : 0f;
        ALL.removeIf(w -> w.id == entityId);
        var w = new Wings(entityId, pos, yaw, switchS);
        // Bakes the shared model now rather than on the first update.
        root();
        for (var q : GrantWingsModel.QUILLS) {
            // Model units divided by 16 give blocks; the 1.1 matches the scale k applied in pose.
            float len = q.length() / 16f * 1.1f;
            // Width relative to a plain feather, e.g. width 2 and length 10 give 2/10/0.135 ≈
            // 1.48, clamped to 1..2.2.
            float widen = Mth.clamp(q.width() / q.length() / FEATHER_ASPECT, 1f, 2.2f);
            w.feathers.add(FeatherFx.scripted(len, widen, q.kind() == 0 ? 0.12f : 0.25f));
        }
        // Feathers and smoothing slots follow QUILLS order; pose relies on the model's quill
        // callback visiting quills in that same order.
        int n = GrantWingsModel.QUILLS.size();
        w.lc = new float[n * 3];
        w.la = new float[n * 3];
        w.ln = new float[n * 3];
        ALL.add(w);
    }

    // -- first person: the shroud and core are skipped for the player whose
    // wings they are while viewing through their own eyes.

    static boolean ownEyes(Minecraft mc, int entityId) {
        // True only in a first-person camera whose camera entity is this holder.
        return mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() != null
                && mc.getCameraEntity().getId() == entityId;
    }

    private static boolean ownEyes(Minecraft mc, Wings w) {
        return ownEyes(mc, w.id);
    }

    // -- cocoon shroud: screen-facing soft quads stacked around the body,
    //    pulsing with a slow ember glow. -------------------------------------

    private static final Identifier MIST = Ronova.id("textures/entity/fx/flame_soft.png");

    /** Live cocoon darkness 0..1 for the given entity, 0 if not wrapping. */
    static float cocoonDark(int entityId) {
        // Ramps from switchS-0.95 over 0.4 s. With switchS=3, age 2.05 gives 0, age 2.25 gives
        // smooth(0.5)=0.5, and age 2.45 gives 1.
        for (var w : ALL) {
            if (w.id == entityId) return smooth((w.age() - (w.switchS - 0.95f)) / 0.4f);
        }
        return 0f;
    }

    /** Camera-facing smoke quads filling the closing cocoon. */
    static void submitShroud(LevelRenderHooks.Context ctx) {
        // Nothing to draw and no geometry submitted when no effect is active.
        if (ALL.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        var rot = ctx.levelState().cameraRenderState.orientation;
        // Camera right and up vectors, so each quad lies in the screen plane.
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());
        // The callback reads this copy, so records removed from ALL by update do not change what
        // it iterates.
        List<Wings> snap = new ArrayList<>(ALL);
        // When shaders are on, darker base colours and half the ember boost are used; both is
        // always true, so each quad is drawn twice.
        boolean iris = FxTypes.shadersOn(), both = true;
        RenderType type = FxTypes.softNoDepth(MIST);
        // each quad is also emitted with reversed winding so it shows from both sides
        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            Minecraft mc = Minecraft.getInstance();
            for (var w : snap) {
                float t = w.age();
                // Uses a 0.45 s ramp, slightly slower than cocoonDark's 0.4 s.
                float k = smooth((t - (w.switchS - 0.95f)) / 0.45f);
                // Skipped while nearly invisible, and for the holder's own first-person view.
                if (k <= 0.01f || ownEyes(mc, w)) continue;
                float r0 = iris ? 0.12f : 0.17f, g0 = iris ? 0.012f : 0.020f, b0 = iris ? 0.025f : 0.040f;
                // 34 quads per holder; hash gives each index fixed random values, so the quads
                // keep their identity from frame to frame.
                for (int i = 0; i < 34; i++) {
                    float h1 = hash(i, 1), h2 = hash(i, 2), h3 = hash(i, 3);
                    float ang = h1 * 6.283f + t * 0.6f * (h2 - 0.5f);                            // slow turning
                    // Base radius 0.06 to 0.22 blocks, widened from 60% to 100% as the cocoon
                    // closes.
                    float rr = (0.06f + 0.16f * h3) * (0.6f + 0.4f * k);
                    // Heights run from 0.12 up to about 1.53 blocks above the feet, bobbing by
                    // ±0.06.
                    float y = 0.12f + 1.45f * (i / 34f) + 0.06f * Mth.sin(t * 1.3f + i);         // stacked up the body
                    float size = (0.7f + 0.3f * h2) * (0.7f + 0.3f * k);
                    float ember = 0.5f + 0.5f * Mth.sin(t * 2.6f + i * 2.1f);
                    float r = r0 + 0.16f * ember * (iris ? 0.5f : 1f), g = g0 + 0.012f * ember, b = b0 + 0.020f * ember;
                    Vec3 p = w.last.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                    float a = k * (0.85f + 0.15f * Mth.sin(t * 2.1f + i * 1.7f));
                    // Spin angle within the screen plane; ax and ay below are the right and up
                    // half-extents rotated by it.
                    float ra = h3 * 6.283f + t * 0.15f * (h1 - 0.5f);
                    float cs = Mth.cos(ra) * size / 2f, sn = Mth.sin(ra) * size / 2f;
                    Vec3 ax = right.scale(cs).add(up.scale(sn)), ay = up.scale(cs).subtract(right.scale(sn));
                    // UVs inset slightly from the texture edges
                    float u0 = 0.002f, v0 = 0.002f, u1 = 0.998f, v1 = 0.998f;
                    // Corners are emitted counter-clockwise as seen from the camera, with the
                    // texture's v flipped along y.
                    var p0 = p.subtract(ax).subtract(ay); shroudV(pose, buf, cam, p0, u0, v1, r, g, b, a);
                    var p1 = p.add(ax).subtract(ay);      shroudV(pose, buf, cam, p1, u1, v1, r, g, b, a);
                    var p2 = p.add(ax).add(ay);           shroudV(pose, buf, cam, p2, u1, v0, r, g, b, a);
                    var p3 = p.subtract(ax).add(ay);      shroudV(pose, buf, cam, p3, u0, v0, r, g, b, a);
                    // Same corners in reverse order, so the quad is also drawn from behind.
                    if (both) {
                        shroudV(pose, buf, cam, p3, u0, v0, r, g, b, a);
                        shroudV(pose, buf, cam, p2, u1, v0, r, g, b, a);
                        shroudV(pose, buf, cam, p1, u1, v1, r, g, b, a);
                        shroudV(pose, buf, cam, p0, u0, v1, r, g, b, a);
                    }
                }
            }
        });
    }

    /** Dark ember-coloured body inside the closed cocoon, shaped by the bud radius. */
    static void submitCore(LevelRenderHooks.Context ctx) {
        // Nothing to draw when no effect is active.
        if (ALL.isEmpty()) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        List<Wings> snap = new ArrayList<>(ALL);
        RenderType type = RenderTypes.entityCutout(CORE_TEX);
        ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(), type, (pose, buf) -> {
            Minecraft mc = Minecraft.getInstance();
            for (var w : snap) {
                float t = w.age();
                float k = smooth((t - (w.switchS - 0.95f)) / 0.45f);
                // Drawn only once the cocoon is more than half closed.
                if (k <= 0.5f || ownEyes(mc, w)) continue;
                // A tube of 24 segments and 8 rings spanning 1.4 to 2.6 blocks above the body
                // position.
                int n = 24, rows = 8;
                float h0 = 1.4f, h1 = 2.6f;
                for (int j = 0; j < rows; j++) {
                    // Ring edges, e.g. j=0 covers 1.4 to 1.55; radii follow the bud profile shrunk
                    // to 82% so the tube stays inside it.
                    float ya = h0 + (h1 - h0) * j / rows, yb = h0 + (h1 - h0) * (j + 1) / rows;
                    float ra = GrantWingsModel.budR(ya) * 0.82f, rb = GrantWingsModel.budR(yb) * 0.82f;
                    for (int i = 0; i < n; i++) {
                        double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                        var p00 = w.last.add(Math.cos(a0) * ra, ya, Math.sin(a0) * ra);
                        var p10 = w.last.add(Math.cos(a1) * ra, ya, Math.sin(a1) * ra);
                        var p11 = w.last.add(Math.cos(a1) * rb, yb, Math.sin(a1) * rb);
                        var p01 = w.last.add(Math.cos(a0) * rb, yb, Math.sin(a0) * rb);
                        // Every vertex samples the texture centre at 0.5,0.5 with one fixed
                        // colour, so the tube is flat-shaded.
                        float r = 0.16f, gg = 0.015f, b = 0.030f; // faint ember glow
                        shroudV(pose, buf, cam, p00, 0.5f, 0.5f, r, gg, b, 1f);
                        shroudV(pose, buf, cam, p10, 0.5f, 0.5f, r, gg, b, 1f);
                        shroudV(pose, buf, cam, p11, 0.5f, 0.5f, r, gg, b, 1f);
                        shroudV(pose, buf, cam, p01, 0.5f, 0.5f, r, gg, b, 1f);
                    }
                }
            }
        });
    }

    private static final Identifier CORE_TEX = Ronova.id("textures/entity/fx/soft_glow_add.png");

    /**
     * Positions are camera-relative; light is packed full brightness and the normal always points
     * up, so shading does not depend on the world.
     */
    private static void shroudV(com.mojang.blaze3d.vertex.PoseStack.Pose pose, VertexConsumer buf,
            Vec3 cam, Vec3 p, float u, float v, float r, float g, float b, float a) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Integer mix of (i, k) into 0..1 using the low 16 bits; int multiplication wraps, and equal
     * inputs always give the same value.
     */
    private static float hash(int i, int k) {
        int h = i * 374761393 + k * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffff) / 65535f;
    }

    /**
     * Returns -1 when the entity has no active effect.
     */
    static float age(int entityId) {
        for (var w : ALL) if (w.id == entityId) return w.age();
        return -1f;
    }

    /**
     * Clamps to 0..1, then smoothstep 3x²-2x³; e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1, x);
        return x * x * (3 - 2 * x);
    }

    /**
     * Scratch vectors reused for every quill, so the values are valid only within one callback.
     */
    private static final Vector3f C = new Vector3f(), A = new Vector3f(), N = new Vector3f(), TIP = new Vector3f();
    private static final Quaternionf YAW = new Quaternionf();
    // -- secondary motion: the animated pose is the target of a damped spring
    // per joint, so the joints lag and settle instead of following keyframes
    // rigidly.
    private static List<Joint> joints;

    /**
     * Walks backwards so that removing the current record does not skip the next one.
     */
    static void update(Minecraft mc) {
        if (ALL.isEmpty() || mc.level == null) return;
        for (int i = ALL.size() - 1; i >= 0; i--) {
            var w = ALL.get(i);
            float t = w.age();
            long now = System.nanoTime();
            // Capped at 0.1 s, so a long stall cannot make the springs or smoothing jump.
            float dt = Math.min(0.1f, (now - w.lastNs) / 1e9f);
            w.lastNs = now;
            Entity e = mc.level.getEntity(w.id);
            // If the entity is gone, the last known position and yaw are kept.
            if (e != null) {
                w.last = Interp.pos(e);
                // Body yaw interpolated between the previous and current tick with the partial
                // tick.
                if (e instanceof LivingEntity le) w.yaw = Mth.rotLerp(Interp.partial(), le.yBodyRotO, le.yBodyRot);
            }
            // Feathers are released on the first frame at or after switchS, and the record is then
            // removed.
            if (t >= w.switchS) {
                release(mc, w);
                ALL.remove(i);
            } else {
                pose(mc, w, t, dt);
                // While paused, events are skipped but the once deadlines keep passing, so missed
                // one-shots fire on unpause.
                if (!mc.isPaused()) events(mc, w, t, dt);
            }
        }
    }

    /** Poses the model and drives every feather from its quill's world transform. */
    private static void pose(Minecraft mc, Wings w, float t, float dt) {
        ModelPart r = root();
        GrantWingsModel.pose(r, t, w.switchS);
        // A zero dt while paused freezes the springs but still writes their held values over the
        // keyframe pose.
        inertia(r, w, mc.isPaused() ? 0f : dt);
        PoseStack ps = new PoseStack();
        // The negative scale turns the model's y-down space upright and mirrors x; the translate
        // then lifts the model origin 1.501 blocks above the base.
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, -1.501f, 0f);
        float k = 1.1f;
        ps.scale(k, k, k);
        // Degrees to radians. Smoothing below happens before this rotation, so turning the body
        // swings the feathers rigidly with no lag.
        YAW.rotationY((180f - w.yaw) * 0.017453292f);
        Vec3 base = w.last;
        boolean first = !w.init;
        w.init = true;
        // Eases toward 1 in first person and toward 0 otherwise at a rate of 6 per second; the
        // next line overrides this on the first frame.
        w.fp += ((ownEyes(mc, w) ? 1 : 0) - w.fp) * Math.min(1f, dt * 6f);
        if (first) w.fp = ownEyes(mc, w) ? 1f : 0f;
        // Wrap factor, ramping from switchS-1.35 over one second.
        float wrapK = smooth((t - (w.switchS - 1.35f)) / 1f);
        float fk = w.fp * wrapK;
        // Holds 1 until 0.15 s, then falls to 0 by 0.75 s, boosting the early glow.
        float emerge = 1f - smooth((t - 0.15f) / 0.6f);
        float closed = smooth((t - (w.switchS - 0.95f)) / 0.45f);
        float beats = GrantWingsModel.heartbeats(t, w.switchS);
        // A one-element array, because the lambda needs a mutable counter; j indexes feathers and
        // the smoothing arrays.
        int[] n = {0};
        GrantWingsModel.quills(r, ps, (q, m) -> {
            int j = n[0]++;
            int o = j * 3;
            FeatherFx.Script f = w.feathers.get(j);
            // length/32 is half the quill length in blocks-per-16 units, so C is the quill's
            // midpoint.
            m.transformPosition(0f, 0f, q.length() / 32f, C);
            m.transformDirection(0f, 0f, 1f, A).normalize();
            m.transformDirection(1f, 0f, 0f, N).normalize().mul(q.side());
            GrantWingsModel.cocoonBlend(q, j, t, w.switchS, C, A, N);
            // in first person the wrapped cocoon is pushed outwards around the eyes
            if (fk > 0.001f) {
                // At fk=1, x and z are scaled by 1.9 and heights are stretched by 1.35 away from
                // EYE_Y.
                float kr = 1f + 0.9f * fk, ky = 1f + 0.35f * fk;
                C.x *= kr;
                C.z *= kr;
                C.y = EYE_Y + (C.y - EYE_Y) * ky;
            }
            f.size(1f + 0.12f * wrapK + 0.55f * fk);
            float h = hash(j, 7);
            float shade = switch (q.kind()) {
                case 0 -> q.bone() == 2 ? 0.68f + 0.14f * h : 0.58f + 0.12f * h;
                case 1 -> 0.82f + 0.1f * h;
                case 2 -> 0.93f + 0.07f * h;
                default -> 0.84f;
            };
            float glow = switch (q.kind()) {
                case 0 -> 0.5f;
                case 1 -> 0.3f;
                case 2 -> 0.24f;
                default -> 0.3f;
            };
            // Glow is raised up to 2.6 times while emerging, and it pulses with the heartbeats
            // once the cocoon is closed.
            glow = glow * (1f + 1.6f * emerge) + closed * (0.12f + 0.5f * beats);
            shade *= (1f - 0.25f * closed) * (1f + 0.3f * closed * beats);
            shade *= 1f - 0.45f * fk;
            glow = glow * (1f - 0.7f * fk) + fk * closed * 0.35f * beats;
            f.look(shade, glow);
            float sway = 0.035f * Mth.sin(t * 7.3f + j * 1.7f) * (q.kind() == 0 ? 1f : 0.6f);
            // Tilts the axis along the normal by up to 0.035; quills of kinds other than 0 sway at
            // 60%.
            A.add(N.x * sway, N.y * sway, N.z * sway).normalize();
            // per-quill lag: outer bones and later primaries trail more
            float tau = 0.02f + 0.015f * q.bone() + (q.kind() == 0 && q.bone() == 2 ? 0.03f * q.index() / 9f : 0.01f);
            // Frame-rate-independent easing: dt=0.016 and tau=0.08 give a ≈ 0.18, while the first
            // frame uses 1 to snap.
            float a = first ? 1f : 1f - (float) Math.exp(-dt / tau);
            follow(w.lc, o, C, a);
            follow(w.la, o, A, a);
            follow(w.ln, o, N, a);
            // Reads the smoothed values back into the scratch vectors for the world transform.
            C.set(w.lc[o], w.lc[o + 1], w.lc[o + 2]);
            A.set(w.la[o], w.la[o + 1], w.la[o + 2]).normalize();
            N.set(w.ln[o], w.ln[o + 1], w.ln[o + 2]).normalize();
            // Body-relative to world: rotate by yaw, then offset by the interpolated body
            // position.
            YAW.transform(C).add((float) base.x, (float) base.y, (float) base.z);
            YAW.transform(A);
            YAW.transform(N);
            // Staggered reveal by bone, index and kind (kind capped at 2); each feather fades in
            // over 0.4 s after its delay.
            float delay = 0.04f + 0.16f * q.bone() + 0.025f * q.index() + 0.12f * Math.min(q.kind(), 2);
            f.pose(C, A.negate(), N, smooth((t - delay) / 0.4f));
        });
    }

    /**
     * One scalar channel of a model part driven by a spring: field 0 to 2 pick x, y and z
     * rotation, and any other value picks z translation.
     */
    private record Joint(ModelPart part, int field, float period, float damping) {
        float get() {
            return switch (field) {
                case 0 -> part.xRot;
                case 1 -> part.yRot;
                case 2 -> part.zRot;
                default -> part.z;   // z-translate joints
            };
        }

        void set(float v) {
            switch (field) {
                case 0 -> part.xRot = v;
                case 1 -> part.yRot = v;
                case 2 -> part.zRot = v;
                default -> part.z = v;
            }
        }
    }

    /**
     * Built once from the first root passed in and cached: 12 channels per side, 24 in all,
     * matching the shared baked root.
     */
    private static List<Joint> joints(ModelPart r) {
        if (joints == null) {
            joints = new ArrayList<>();
            for (String side : new String[]{"right", "left"}) {
                ModelPart wing = r.getChild(side);
                var humerus = wing.getChild("humerus");
                var forearm = humerus.getChild("forearm");
                var hand = forearm.getChild("hand");
                for (var j : new Joint[]{
                        new Joint(wing, 0, .5f, .8f), new Joint(wing, 1, .5f, .8f), new Joint(wing, 2, .55f, .75f), new Joint(wing, 3, .5f, .85f),
                        new Joint(humerus, 2, .6f, .72f), new Joint(forearm, 0, .7f, .65f), new Joint(forearm, 1, .7f, .65f),
                        new Joint(hand, 0, .85f, .55f), new Joint(hand, 1, .85f, .55f),
                        // feather fans on each bone
                        new Joint(humerus.getChild("hf"), 0, .7f, .6f),
                        new Joint(forearm.getChild("ff"), 0, .8f, .55f),
                        new Joint(hand.getChild("pf"), 0, .95f, .5f)})
                    joints.add(j);
            }
        }
        return joints;
    }

    /**
     * Spring state lives per record because the model is shared. The first call only records the
     * current pose and leaves the model untouched.
     */
    private static void inertia(ModelPart r, Wings w, float dt) {
        List<Joint> js = joints(r);
        if (w.jx == null) {
            w.jx = new float[js.size()];
            w.jv = new float[js.size()];
            for (int i = 0; i < js.size(); i++) w.jx[i] = js.get(i).get();
            return;
        }
        // Substeps at about 240 Hz: dt=0.016 gives ceil(3.84)=4 steps of 0.004 s each.
        int steps = Math.max(1, Math.min(48, (int) Math.ceil(dt * 240)));
        float h = dt / steps;
        for (int i = 0; i < js.size(); i++) {
            var j = js.get(i);
            // Angular frequency from the period, e.g. a period of 0.5 gives about 12.57.
            float target = j.get(), om = (float) (Math.PI * 2) / j.period();
            float x = w.jx[i], v = w.jv[i];
            for (int k = 0; k < steps; k++) {
                // Damped spring with damping as the ratio; velocity is updated before position,
                // which keeps the integration stable.
                v += (om * om * (target - x) - 2 * j.damping() * om * v) * h;
                x += v * h;
            }
            w.jx[i] = x;
            w.jv[i] = v;
            // Overrides the keyframe value, so the quill transforms read afterwards see the lagged
            // pose.
            j.set(x);
        }
    }

    /**
     * Moves three consecutive floats from offset o a fraction a toward target.
     */
    private static void follow(float[] arr, int o, Vector3f target, float a) {
        arr[o] += (target.x - arr[o]) * a;
        arr[o + 1] += (target.y - arr[o + 1]) * a;
        arr[o + 2] += (target.z - arr[o + 2]) * a;
    }

    /** World-space position of a feather's outer tip. */
    private static Vector3f tip(Wings w, int j, Vector3f out) {
        // Uses the body-relative smoothed axis and the YAW left by the last pose, which belongs to
        // this record because events runs right after pose for it.
        FeatherFx.Script f = w.feathers.get(j);
        Vector3f c = f.center();
        float h = f.length() / 2f;
        YAW.transform(out.set(w.la[j * 3], w.la[j * 3 + 1], w.la[j * 3 + 2]).normalize()).mul(h);
        return out.add(c);
    }

    /** Sound beats, embers, shed feathers and the inward spark pull. */
    private static void events(Minecraft mc, Wings w, float t, float dt) {
        ClientLevel level = mc.level;
        Vec3 p = w.last, chest = p.add(0, 1.2, 0);
        float sw = w.switchS;
        int n = w.feathers.size();

        // Embers shed from the tips of kind-0 quills, with a rate that follows
        // the phases of motion: the unfold, the spread and the wrap.
        float motion = 0.15f
                + 0.6f * smooth((t - 0.3f) / 0.5f) * (1 - smooth((t - 1.6f) / 0.3f))
                + 1.0f * smooth((t - 1.35f) / 0.2f) * (1 - smooth((t - 2.4f) / 0.3f))
                + 0.5f * smooth((t - (sw - 1.3f)) / 0.3f) * (1 - smooth((t - (sw - 0.3f)) / 0.3f));
        // The first attempt runs whenever rate is positive, and further attempts continue while
        // random draws fall below the fractional part.
        float rate = 70 * motion * dt;
        for (int k = 0; k < rate || RND.nextFloat() < rate - Math.floor(rate); k++) {
            int j = RND.nextInt(n);
            // Rejected draws still count toward k; feathers whose centre is still at the origin
            // are skipped.
            if (GrantWingsModel.QUILLS.get(j).kind() != 0 || w.feathers.get(j).center().lengthSquared() == 0) continue;
            tip(w, j, TIP);
            level.addParticle(RonovaParticles.EMBER, TIP.x, TIP.y, TIP.z,
                    (RND.nextFloat() - .5f) * .03f, .01f + RND.nextFloat() * .03f, (RND.nextFloat() - .5f) * .03f);
            // At most 42 attempts per frame.
            if (k > 40) break; // safety valve against a runaway dt
        }

        // One-shot cues, timed from the start or backwards from switchS.
        if (w.once(0, t, .3f)) Sfx.at(SoundEvents.ENDER_DRAGON_FLAP, chest, .55f, .75f);
        if (w.once(1, t, 1.4f)) Sfx.at(SoundEvents.ENDER_DRAGON_FLAP, chest, 1f, .6f);
        if (w.once(2, t, 1.75f)) gust(level, p);

        if (w.once(3, t, sw - 1.2f)) Sfx.at(SoundEvents.ENDER_DRAGON_FLAP, chest, .8f, .85f);
        if (w.once(4, t, sw - 0.6f)) Sfx.at(SoundEvents.WARDEN_HEARTBEAT, chest, 1.4f, .85f);
        if (w.once(5, t, sw - 0.28f)) Sfx.at(SoundEvents.WARDEN_HEARTBEAT, chest, 1.6f, 1f);

        // loose feathers shed during the spread and the wrap, then sparks
        // drawn inward as the cocoon closes
        float shed = (t > 1.5f && t < 2.1f ? 9 : 0) + (t > sw - 1.2f && t < sw - 0.5f ? 4 : 0);
        // 9 feathers per second during 1.5 to 2.1 s, and 4 per second late in the wrap. At 9/s
        // with dt=0.05, three frames reach 1.35, shed one feather and leave 0.35.
        w.shedAcc += shed * dt;
        while (w.shedAcc >= 1) {
            w.shedAcc -= 1;
            int j = RND.nextInt(n);
            // A draw that is not kind 0 uses up the owed unit without shedding.
            if (GrantWingsModel.QUILLS.get(j).kind() != 0) continue;
            tip(w, j, TIP);
            FeatherFx.burst(new Vec3(TIP.x, TIP.y, TIP.z), 1, .25f, 0.0, .15);
        }
        // Spark pull ramps in from switchS-1.0 over 0.4 s.
        float pull = smooth((t - (sw - 1.0f)) / 0.4f);
        if (pull > 0) {
            float cnt = 40 * pull * dt;
            for (int k = 0; k < cnt || RND.nextFloat() < cnt - Math.floor(cnt); k++) {
                // Sparks start on a ring 2.4 to 3.8 blocks out and 0.2 to 2.4 blocks up.
                double a = RND.nextDouble() * Math.PI * 2, r = 2.4 + RND.nextDouble() * 1.4;
                double y = .2 + RND.nextDouble() * 2.2;
                double x = Math.cos(a) * r, z = Math.sin(a) * r;
                // Velocity is radial inward at r/20*0.9 plus a fixed tangential 0.08, with
                // vertical drift toward 1.2 blocks.
                double vin = (r / 20) * 0.9, vt = 0.08; // mostly radially inward, a touch of swirl
                level.addParticle(RonovaParticles.SPARK, p.x + x, p.y + y, p.z + z,
                        -x / r * vin - z / r * vt, (1.2 - y) / 22, -z / r * vin + x / r * vt);
                if (k > 20) break;
            }
        }
    }

    /** A ring of embers blown outward along the ground. */
    private static void gust(ClientLevel level, Vec3 p) {
        // 48 evenly spaced angles with a small jitter, starting 0.8 blocks out near the ground.
        for (int k = 0; k < 48; k++) {
            double a = Math.PI * 2 * k / 48 + RND.nextDouble() * .1;
            double v = .32 + RND.nextDouble() * .12;
            level.addParticle(RonovaParticles.EMBER, p.x + Math.cos(a) * .8, p.y + .15, p.z + Math.sin(a) * .8,
                    Math.cos(a) * v, .015, Math.sin(a) * v);
        }
    }

    /**
     * Spawns a ground ring of 90 embers, launches every feather, then bursts 70 particles from the
     * chest.
     */
    private static void release(Minecraft mc, Wings w) {
        if (mc.level != null) {
            for (int k = 0; k < 90; k++) {
                double a = Math.PI * 2 * k / 90 + RND.nextDouble() * .05;
                double v = .30 + RND.nextDouble() * .06;
                mc.level.addParticle(RonovaParticles.EMBER, w.last.x + Math.cos(a) * .7, w.last.y + .1 + RND.nextDouble() * .3,
                        w.last.z + Math.sin(a) * .7, Math.cos(a) * v, .01 + RND.nextDouble() * .02, Math.sin(a) * v);
            }
        }
        for (var f : w.feathers) {
            Vector3f p = f.center();
            // Direction from a point one block above the body to the feather centre.
            float dx = (float) (p.x - w.last.x), dz = (float) (p.z - w.last.z), dy = (float) (p.y - w.last.y - 1);
            // A floor of 0.05 keeps a centre near that point from producing a huge direction.
            float l = Math.max(.05f, (float) Math.sqrt(dx * dx + dz * dz + dy * dy));
            dx /= l;
            dy /= l;
            dz /= l;
            // Launch speed between 2.25 and 3.75.
            float u0 = 3f * (0.75f + 0.5f * RND.nextFloat());
            float up = 0.3f + 0.4f * RND.nextFloat();          // upward bias
            f.release(dx * u0 * .5f, (dy + up) * u0 * .4f, dz * u0 * .5f, dx, dy + up, dz, u0);
        }
        // Feathers are released even without a level; only the particles need one.
        if (mc.level == null) return;
        Vec3 c = w.last.add(0, 1.2, 0);
        for (int k = 0; k < 70; k++) {
            // z uniform in -1..1 with a radius of sqrt(1-z²) gives directions uniform over the
            // sphere; every third particle is a spark.
            double z = RND.nextDouble() * 2 - 1, a = RND.nextDouble() * Math.PI * 2, r = Math.sqrt(1 - z * z);
            double v = .25 + RND.nextDouble() * .35;
            mc.level.addParticle(k % 3 == 0 ? RonovaParticles.SPARK : RonovaParticles.EMBER, c.x, c.y, c.z,
                    Math.cos(a) * r * v, z * v * .6 + .05, Math.sin(a) * r * v);
        }
    }
}
