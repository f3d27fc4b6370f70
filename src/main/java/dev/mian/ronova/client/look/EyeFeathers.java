package dev.mian.ronova.client.look;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.FxTypes;
import dev.mian.ronova.client.fx.GeometryTiming;
import dev.mian.ronova.net.AbilityFxPayload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Flame feathers around the eyes, loaded from {@code meshes/eye_feathers.json}: each feather is a base and an
 * ornament layer plus an iris and a pupil, mirrored to both sides via {@code sx}. The base is revealed by a
 * noisy radial front, the layers animate through the fire atlas, and the iris/pupil follow the head's gaze.
 */
public final class EyeFeathers {

    private EyeFeathers() {}

    static final Identifier TEXTURE = Ronova.id("textures/entity/eye_feathers_fire.png");
    private static final int FULL_BRIGHT = 0xF000F0;

    static final float PX = 160f;   // mesh pixels per block
    static final float ROOT_X = 0.06f, ROOT_Y = -0.08f;
    static final float IN_S = 1.3f;
    static final float OUT_S = 0.8f;            // fade-out duration in seconds
    static final float BAND = 0.22f;            // half-width of the reveal front's glow band
    static final float SOFT = 0.1f;             // width of the reveal's alpha ramp
    static final float RAG = 0.24f;             // noise amplitude on the reveal front
    static final float HAZE = 0.070f;           // drift of the lattice vertices near the front
    static final int GRID = 24;                 // cells per side of the base lattice while revealing
    static final float GAZE_YAW = 50f, GAZE_PITCH = 40f;
    static final float GAZE_T = 0.10f;          // gaze smoothing time constant in seconds
    static final float DZ_ORN = 0.060f, DZ_IRIS = 0.100f, DZ_PUPIL = 0.120f;  // depth offsets above the base layer

    // ---------------- mesh data (loaded once from the baked json) ---------------------------------------------

    /** {@code z} = the feather's depth, {@code delay} = its reveal delay, {@code yawDeg} = its fold about the
     *  vertical axis. */
    private record Spec(float z, float delay, float yawDeg) {}
    private static final Map<String, Spec> SPECS = Map.of(
        "top", new Spec(0.960f, 0.00f, 10f),
        "middle", new Spec(1.100f, 0.10f, 8f),
        "lower", new Spec(0.975f, 0.20f, 6f));

    private record Layer(float x0, float y0, float x1, float y1, float dz, float[][] frames, float[][] live, int[][] framePx, int[][] livePx) {}
    private record Part(float x0, float y0, float x1, float y1, float dz, float[] uv) {}
    /** {@code blur} = the atlas cell for the reveal haze, {@code gaze} = the pupil's travel limits. */
    private record Feather(String name, Spec spec, Layer base, Layer orn, Part iris, Part pupil, float[] blur, float[] gaze,
                           /** Nearest and farthest distance of the base rect from the root, the range the
                            *  reveal front sweeps. */
                           float dMin, float dMax) {}

    private static Feather[] feathers;
    /** Every layer in load order (base then orn per feather), indices as used by
     *  {@code EyeFeathersLive.EyeFeathersAtlas}. Filled by {@link #feathers()}. */
    private static Layer[] liveLayers = new Layer[0];
    /** The atlas animation rate, set by {@link #feathers()}. */
    private static float fps = 16f;

    private static Feather[] feathers() {
        if (feathers != null) return feathers;
        // Marking the load as done before parsing means a missing or malformed file is attempted
        // once per run, and every caller then sees zero feathers.
        feathers = new Feather[0];   // cached empty so a failed load isn't retried
        try (var in = EyeFeathers.class.getResourceAsStream("/assets/ronova/meshes/eye_feathers.json")) {
            if (in == null) { Ronova.LOGGER.error("eye_feathers.json missing"); return feathers; }
            var o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            var atlas = o.getAsJsonArray("fire_atlas");
            float aw = atlas.get(0).getAsFloat(), ah = atlas.get(1).getAsFloat();
            var root = o.getAsJsonArray("root");
            float rx = root.get(0).getAsFloat(), ry = root.get(1).getAsFloat();
            fps = o.get("fps").getAsFloat();
            var fs = o.getAsJsonArray("feathers");
            var out = new Feather[fs.size()];
            var lives = new java.util.ArrayList<Layer>();
            for (int i = 0; i < out.length; i++) {
                var f = fs.get(i).getAsJsonObject();
                var name = f.get("name").getAsString();
                var ls = f.getAsJsonArray("layers");
                var base = layer(ls.get(0).getAsJsonObject(), 0f, rx, ry, aw, ah);
                var orn = layer(ls.get(1).getAsJsonObject(), DZ_ORN, rx, ry, aw, ah);
                lives.add(base);
                lives.add(orn);
                var parts = f.getAsJsonObject("parts");
                var iris = part(parts.getAsJsonObject("iris"), DZ_IRIS, rx, ry, aw, ah);
                var pupil = part(parts.getAsJsonObject("pupil"), DZ_PUPIL, rx, ry, aw, ah);
                var gz = f.getAsJsonArray("gaze");
                var gaze = new float[]{gz.get(0).getAsFloat() / PX, gz.get(1).getAsFloat() / PX,
                    gz.get(2).getAsFloat() / PX, gz.get(3).getAsFloat() / PX};
                // distance range: nearest point of the rect to the root, farthest of its corners
                float cx = Mth.clamp(0f, base.x0, base.x1), cy = Mth.clamp(0f, base.y0, base.y1);
                float dMin = Mth.sqrt(cx * cx + cy * cy);
                float dMax = Math.max(Math.max(len(base.x0, base.y0), len(base.x1, base.y0)),
                    Math.max(len(base.x0, base.y1), len(base.x1, base.y1)));
                out[i] = new Feather(name, SPECS.getOrDefault(name, new Spec(1.05f, 0f, 8f)), base, orn, iris, pupil,
                    uv(ls.get(0).getAsJsonObject().getAsJsonArray("fblur"), aw, ah), gaze, dMin, dMax);
            }
            // Assigned only after every feather parsed, so a failed load leaves the atlas count at
            // 0. Layer i of feather k sits at index 2k (base) or 2k+1 (orn).
            liveLayers = lives.toArray(new Layer[0]);
            feathers = out;
        } catch (Exception e) {
            Ronova.LOGGER.error("eye_feathers.json", e);
        }
        return feathers;
    }
    private static float len(float x, float y) { return Mth.sqrt(x * x + y * y); }

    private static Layer layer(JsonObject l, float dz, float rx, float ry, float aw, float ah) {
        var r = l.getAsJsonArray("frect");
        var fr = l.getAsJsonArray("frames");
        var lv = l.getAsJsonArray("live");
        var frames = new float[fr.size()][];
        var framePx = new int[fr.size()][];
        for (int k = 0; k < frames.length; k++) {
            frames[k] = uv(fr.get(k).getAsJsonArray(), aw, ah);
            framePx[k] = px(fr.get(k).getAsJsonArray());
        }
        // Mesh pixels become blocks relative to the root. For example, with an frect x of 200 and
        // a root x of 40, x0 = (200 - 40) / 160 = 1.0 block.
        return new Layer((r.get(0).getAsFloat() - rx) / PX, (r.get(1).getAsFloat() - ry) / PX,
            (r.get(2).getAsFloat() - rx) / PX, (r.get(3).getAsFloat() - ry) / PX, dz, frames,
            new float[][]{uv(lv.get(0).getAsJsonArray(), aw, ah), uv(lv.get(1).getAsJsonArray(), aw, ah)},
            framePx, new int[][]{px(lv.get(0).getAsJsonArray()), px(lv.get(1).getAsJsonArray())});
    }
    private static Part part(JsonObject p, float dz, float rx, float ry, float aw, float ah) {
        var r = p.getAsJsonArray("rect");
        return new Part((r.get(0).getAsFloat() - rx) / PX, (r.get(1).getAsFloat() - ry) / PX,
            (r.get(2).getAsFloat() - rx) / PX, (r.get(3).getAsFloat() - ry) / PX, dz, uv(p.getAsJsonArray("fcell"), aw, ah));
    }

    // ---------------- live atlas ---------------------------------------------------
    private static final EyeFeathersLive LIVE = new EyeFeathersLive(
        "/assets/ronova/textures/entity/eye_feathers_fire.png", TEXTURE, "ronova-feather-fire");
    /** Reads {@link #liveLayers}, filled by {@link #feathers()}. */
    private static final EyeFeathersLive.EyeFeathersAtlas LIVE_ATLAS = new EyeFeathersLive.EyeFeathersAtlas() {
        // Calling feathers() first fills liveLayers; frameCells, liveCells and fps rely on count()
        // having been called before them.
        @Override public int count() { feathers(); return liveLayers.length; }
        @Override public int[][] frameCells(int i) { return liveLayers[i].framePx; }
        @Override public int[][] liveCells(int i) { return liveLayers[i].livePx; }
        @Override public float fps() { return fps; }
    };
    private static int[] px(JsonArray a) {
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()};
    }
    /**
     * Insets the cell by half a texel on each edge so sampling stays inside the cell. For example,
     * x 0..32 in a 256-wide atlas gives u 0.5/256 to 31.5/256.
     */
    private static float[] uv(JsonArray a, float aw, float ah) {
        return new float[]{(a.get(0).getAsFloat() + .5f) / aw, (a.get(1).getAsFloat() + .5f) / ah,
            (a.get(2).getAsFloat() - .5f) / aw, (a.get(3).getAsFloat() - .5f) / ah};
    }

    // ---------------- per-entity state ------------------------

    private static final class State {
        float gx, gy;              // eased gaze in [-1,1]
        long gazeNs;               // gaze last-eased time (0 = snap)
        boolean on;
        float from;                // progress at the last transition
        long changedNs;            // transition start
        long seenNs;
    }
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final float MISSING_S = 6f;

    // ---------------- S2C intake ----------------

    public static void onState(ClientLevel level, AbilityFxPayload p) {
        boolean on = p.aux().x > 0.5, sync = p.aux().y > 0.5;
        long now = System.nanoTime();
        State s = STATES.get(p.entityId());
        if (s == null) {
            if (!on) return;
            s = new State();
            STATES.put(p.entityId(), s);
            s.from = sync ? 1f : 0f;   // a synced state starts fully formed instead of igniting
            s.on = true;
            s.changedNs = now;
        } else if (s.on != on) {
            s.from = progress(s, now);   // mid-animation flip: continue from the current progress
            s.on = on;
            s.changedNs = now;
        }
        if (on) s.seenNs = now;    // keeps the state from timing out
    }

    /** Arrival progress in [0,1]: rises linearly from {@code from} while on, falls over {@link #OUT_S} while off. */
    private static float progress(State s, long now) {
        float dt = (now - s.changedNs) / 1e9f;
        // 1.56 s equals IN_S * 1.2. Because local() scales p by 1.2, even the 0.2-delay feather
        // completes exactly at p = 1. A fade from fully on takes OUT_S = 0.8 s.
        float total = IN_S * 1.2f;
        return s.on ? Math.min(1f, s.from + dt / total) : Math.max(0f, s.from - dt / OUT_S);
    }

    public static void clear() { STATES.clear(); TOP_EYES.clear(); }

    /** The top feather's iris centers in world space, one per side, from the last {@link #submit} frame.
     *  Null until the feathers have rendered. */
    private static final java.util.Map<Integer, Vec3[]> TOP_EYES = new java.util.HashMap<>();

    public static Vec3 topEye(int entityId, int index) {
        Vec3[] e = TOP_EYES.get(entityId);
        return e == null ? null : e[index];
    }

    public static boolean isActive(int entityId) {
        State s = STATES.get(entityId);
        return s != null && s.on;
    }

    // ---------------- submit ----------------

    /** One feather side's draw arguments: the current and next atlas cells of the base and ornament
     *  (no next cell when the live atlas is used), their blend, and the reveal/gaze parameters. */
    private record Draw(Feather f, int side, float p, float[] baseA, float[] baseB, float[] ornA, float[] ornB,
                        float mix, float t, float dim, float gx, float gy) {}

    public static void submit(PoseStack poseStack, SubmitNodeCollector collector, AvatarRenderState state,
                              ModelPart body, WingPhysics.Pose drift, int tint,
                              float headYaw, float headPitch) {
        var s = STATES.get(state.id);
        if (s == null) return;

        long now = System.nanoTime();
        // Without this, an entity whose updates stopped arriving would keep its feathers lit
        // forever; the fade continues from the current progress.
        if (s.on && (now - s.seenNs) / 1e9f > MISSING_S) {   // no state update for too long: fade out
            s.from = progress(s, now);
            s.on = false;
            s.changedNs = now;
        }
        float p = progress(s, now);
        // The state is dropped only once fully faded, so a later "on" starts a fresh ignition.
        if (!s.on && p <= 0f) {
            STATES.remove(state.id);
            return;
        }

        var fs = feathers();
        if (fs.length == 0) return;
        float dim = ARGB.red(tint) / 255f;   // the tint's red channel dims the feathers' alpha
        poseStack.pushPose();
        poseStack.translate(drift.modelOffset().x(), drift.modelOffset().y(), drift.modelOffset().z());
        poseStack.rotateDegrees(Axis.YP, drift.yawDeg());
        poseStack.translate(body.x / 16f, body.y / 16f, body.z / 16f);

        // Float seconds wrap every 1000 s to keep sub-frame precision; the noise and frame phase
        // jump once at each wrap.
        float t = (now % 1_000_000_000_000L) / 1e9f;

        // one smoothed gaze shared by every feather
        float tx = Mth.clamp(-Mth.sin(headYaw * Mth.DEG_TO_RAD) / Mth.sin(GAZE_YAW * Mth.DEG_TO_RAD), -1f, 1f);
        float ty = Mth.clamp(headPitch / GAZE_PITCH, -1f, 1f);
        // A fresh state (gazeNs 0) uses dt = 1 s, giving a factor of 1 - e^-10 ≈ 1, so the gaze
        // snaps. Later steps are capped at 0.2 s, giving a factor of at most 1 - e^-2 ≈ 0.86, so a
        // stall doesn't overshoot.
        float gdt = s.gazeNs == 0 ? 1f : Math.min(0.2f, (now - s.gazeNs) / 1e9f);
        s.gx += (tx - s.gx) * (1f - (float) Math.exp(-gdt / GAZE_T));
        s.gy += (ty - s.gy) * (1f - (float) Math.exp(-gdt / GAZE_T));
        s.gazeNs = now;

        boolean live = LIVE.want(LIVE_ATLAS);

        // the top feather's iris centers, body-local → world, for topEye
        for (var f : fs) {
            if (f.name.equals("top")) {
                Vec3[] eyes = new Vec3[2];
                float yaw = f.spec.yawDeg * Mth.DEG_TO_RAD;
                float lx = (f.iris.x0 + f.iris.x1) * 0.5f, ly = (f.iris.y0 + f.iris.y1) * 0.5f;
                for (int side = 0; side < 2; side++) {
                    float sx = side == 1 ? -1f : 1f;
                    // Same placement as vertex(): x is rotated by the feather's yaw about the root
                    // and mirrored by sx. This must match vertex() or the reported eyes drift off
                    // the drawn irises.
                    var m = new Vector3f((ROOT_X + lx * Mth.cos(yaw)) * sx, ROOT_Y + ly,
                        f.spec.z - lx * Mth.sin(yaw));
                    m.add(body.x / 16f, body.y / 16f, body.z / 16f);
                    m.rotateY(drift.yawDeg() * Mth.DEG_TO_RAD);
                    m.add(drift.modelOffset());
                    // Undoes by hand the renderer's model transform (the 1.501 offset, the 0.9375
                    // scale, the x/y flip) applied to the pose stack around submit. Keep it in
                    // step with that stack.
                    m.add(0f, -1.501f, 0f).mul(0.9375f).mul(-1f, -1f, 1f);
                    m.rotateY((180f - state.bodyRot) * Mth.DEG_TO_RAD);
                    m.mul(state.scale);
                    eyes[side] = new Vec3(state.x + m.x, state.y + m.y, state.z + m.z);
                }
                TOP_EYES.put(state.id, eyes);
            }
        }

        // per side and feather: live atlas cells, or the two hand frames to blend between
        List<Draw> draws = new ArrayList<>(fs.length * 2);
        for (int side = 0; side < 2; side++)
            for (var f : fs) {
                // For example, the lower feather (delay 0.2) appears at p ≈ 0.17 and completes at
                // p = 1.
                float lp = local(p, f, s.on);
                if (lp <= 0f) continue;
                if (live) {
                    draws.add(new Draw(f, side, lp, f.base.live[side], null, f.orn.live[side], null, 0f, t, dim,
                        s.gx, s.gy));
                } else {
                    int n = f.base.frames.length;
                    // With 8 frames, side 1 starts 4 frames ahead, so the two sides never show the
                    // same frame.
                    float ft = t * fps + (side == 1 ? n * 0.5f : 0f);   // the second side runs half a cycle offset
                    int fa = Mth.floor(ft);
                    // floorMod keeps the indices in [0, n), and b wraps to frame 0 after the last
                    // frame.
                    int a = Math.floorMod(fa, n), b = Math.floorMod(fa + 1, n);
                    draws.add(new Draw(f, side, lp, f.base.frames[a], f.base.frames[b], f.orn.frames[a],
                        f.orn.frames[b], ft - fa, t, dim, s.gx, s.gy));
                }
            }

        // the submit order depends on whether the camera is behind the body
        Minecraft mc = Minecraft.getInstance();
        Vec3 camW = mc.gameRenderer.mainCamera().position();
        double yawR = Math.toRadians(state.bodyRot);
        double bx = -Math.sin(yawR), bz = Math.cos(yawR);
        // Dot product of the camera offset with the body's forward direction (-sin, cos); a
        // negative value means the camera is behind.
        boolean behind = (camW.x - state.x) * bx + (camW.z - state.z) * bz < 0;
        // camera and eyes on different sides of a water surface
        boolean split = mc.level != null
            && water(mc, camW.x, camW.y, camW.z) != water(mc, state.x, state.y + 1.6, state.z);
        // plain entity translucency when split; otherwise the iris type if available, else the layered type
        RenderType type = split ? RenderTypes.entityTranslucent(TEXTURE)
            : FxTypes.transIris(TEXTURE) != null ? FxTypes.transIris(TEXTURE) : FxTypes.layered(TEXTURE);
        boolean oneSided = FxTypes.noCull(type);
        collector.order(behind ? 7 : 2).submitCustomGeometry(poseStack, type, GeometryTiming.named("eyeFeathers", (pose, buf) -> {
            // twoSided is a static read by rect() and grid() while this lambda runs. It is reset
            // afterwards so the depth pass below, which doesn't set it, emits both windings.
            twoSided = !oneSided;   // emit both windings only when the type culls
            // Inverting the pose maps the view origin back into feather space, giving the camera
            // position in the same coordinates as the vertices.
            var cam = new Matrix4f(pose.pose()).invert().transformPosition(new Vector3f());
            var order = new ArrayList<>(draws);
            // Sorting by descending distance draws the nearest side and feather last, so
            // translucent layers blend over those behind.
            order.sort((a, b) -> Float.compare(dist2(b, cam), dist2(a, cam)));   // back to front
            for (var d : order) drawFeather(pose, buf, d, cam);
            twoSided = true;
        }));

        // a separate depth-only pass when the type provides one
        RenderType depth = split ? null : FxTypes.depthOnly(TEXTURE);
        if (depth != null) {
            collector.order(20).submitCustomGeometry(poseStack, depth, (pose, buf) -> {
                var cam = new Matrix4f(pose.pose()).invert().transformPosition(new Vector3f());
                for (var d : draws) drawFeather(pose, buf, d, cam);
            });
        }
        poseStack.popPose();
    }

    private static boolean water(Minecraft mc, double x, double y, double z) {
        return mc.level.getFluidState(BlockPos.containing(x, y, z))
            .is(FluidTags.WATER);
    }

    /** Per-feather progress: staggered by the feather's delay while igniting. */
    private static float local(float p, Feather f, boolean on) {
        if (!on) return p;   // fading out: all feathers together
        return Mth.clamp(p * 1.2f - f.spec.delay, 0f, 1f);
    }

    // ---------------- geometry ----------------

    private static float dist2(Draw d, Vector3f cam) {
        var f = d.f;
        float sx = d.side == 1 ? -1f : 1f, yaw = f.spec.yawDeg * Mth.DEG_TO_RAD;
        float lx = (f.base.x0 + f.base.x1) * 0.5f, ly = (f.base.y0 + f.base.y1) * 0.5f;
        float x = (ROOT_X + lx * Mth.cos(yaw)) * sx - cam.x, y = ROOT_Y + ly - cam.y;
        float z = f.spec.z - lx * Mth.sin(yaw) - cam.z;
        return x * x + y * y + z * z;
    }

    /** Smoothed bilinear value noise in [0,1]. */
    static float noise(float x, float y) {
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep of the fractions makes the noise's slope continuous across cell edges.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(ix, iy), b = hash(ix + 1, iy), c = hash(ix, iy + 1), d = hash(ix + 1, iy + 1);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    private static float hash(int x, int y) {
        // int overflow wraps by Java's rules. Only the low 24 bits are kept, scaled so the result
        // lies in [0, 1].
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffffff) / 16777215f;
    }

    /** Alpha of a point under the radial reveal front at progress {@code p}; 1 once fully revealed. */
    private static float frontAlpha(Feather f, float p, float lx, float ly) {
        if (p >= 1f) return 1f;
        float s = p * p * (3 - 2 * p);
        // The front runs from -0.22 at p = 0 to 1.46 at p = 1. Alpha is 0 everywhere at p = 0,
        // since -0.33 < 0, and at p = 1 even r = 1.24 (distance plus full noise) gets (1.35 -
        // 1.24) / 0.1 ≥ 1.
        float front = -BAND + s * 1.6800001f;
        // Distance is normalized to 0 at the nearest point and 1 at the farthest corner. The 0.001
        // floor avoids dividing by zero for a degenerate rect.
        float d = (len(lx, ly) - f.dMin) / Math.max(0.001f, f.dMax - f.dMin);
        return Mth.clamp((front - 0.11f - d) / SOFT, 0f, 1f);
    }

    private static void drawFeather(PoseStack.Pose pose, VertexConsumer buf, Draw d, Vector3f cam) {
        var f = d.f;
        float sx = d.side == 1 ? -1f : 1f, yaw = f.spec.yawDeg * Mth.DEG_TO_RAD;
        float cyw = Mth.cos(yaw), syw = Mth.sin(yaw);
        // which side of the feather plane the camera is on: the layer offsets stack toward it
        float toCam = (cam.z - f.spec.z) * cyw + (cam.x - ROOT_X * sx) * syw * sx < 0 ? -1f : 1f;

        // gaze offset of iris and pupil, mirrored per side
        float mx = d.gx * sx;
        // gaze[0]/gaze[1] scale leftward/rightward travel, gaze[2]/gaze[3] downward/upward; the
        // array is in blocks.
        float ox = mx < 0f ? mx * f.gaze[0] : mx * f.gaze[1];
        float oy = d.gy < 0f ? d.gy * f.gaze[2] : d.gy * f.gaze[3];

        drawBase(pose, buf, d, sx, cyw, syw);
        Layer o = f.orn;
        // The ornament uses one alpha taken at its center, not the base's per-vertex front.
        float a = frontAlpha(f, d.p, (o.x0 + o.x1) * 0.5f, (o.y0 + o.y1) * 0.5f);
        rect(pose, buf, o.x0, o.y0, o.x1, o.y1, d.ornA, a * d.dim, sx, cyw, syw, f.spec.z + o.dz * toCam);
        if (d.ornB != null && d.mix > 0.01f)
            rect(pose, buf, o.x0, o.y0, o.x1, o.y1, d.ornB, a * d.mix * d.dim, sx, cyw, syw, f.spec.z + o.dz * toCam);
        part(pose, buf, f, f.iris, d, ox, oy, sx, cyw, syw, toCam);
        part(pose, buf, f, f.pupil, d, ox, oy, sx, cyw, syw, toCam);
    }

    private static void part(PoseStack.Pose pose, VertexConsumer buf, Feather f, Part pt, Draw d,
                             float ox, float oy, float sx, float cyw, float syw, float toCam) {
        // iris/pupil fade with the reveal front at their center
        float a = frontAlpha(f, d.p, (pt.x0 + pt.x1) * 0.5f, (pt.y0 + pt.y1) * 0.5f) * d.dim;
        rect(pose, buf, pt.x0 + ox, pt.y0 + oy, pt.x1 + ox, pt.y1 + oy, pt.uv, a, sx, cyw, syw, f.spec.z + pt.dz * toCam);
    }

    /** The base layer: plain rects once revealed, otherwise a lattice whose vertex alphas follow a noisy radial
     *  front, with a glowing haze layer along the front and vertices drifting near it. */
    private static void drawBase(PoseStack.Pose pose, VertexConsumer buf, Draw d, float sx, float cyw, float syw) {
        var f = d.f;
        Layer L = f.base;
        if (d.p >= 1f) {   // fully revealed: plain rects
            rect(pose, buf, L.x0, L.y0, L.x1, L.y1, d.baseA, d.dim, sx, cyw, syw, f.spec.z);
            if (d.baseB != null && d.mix > 0.01f) rect(pose, buf, L.x0, L.y0, L.x1, L.y1, d.baseB, d.mix * d.dim, sx, cyw, syw, f.spec.z);
            return;
        }

        float p = d.p;
        float t = d.t;
        // smoothstepped front sweeping from before the nearest edge to past the farthest corner
        float s = p * p * (3 - 2 * p);
        float front = -BAND + s * 1.6800001f;

        // A 24-cell grid has 25 × 25 = 625 vertices and 576 cells, each emitting 4 or 8 vertices.
        int n = GRID + 1;   // vertices per side
        float[] gx = new float[n * n], gy = new float[n * n];
        int[] cS = new int[n * n], cB = new int[n * n];   // revealed layer and haze colors
        float span = Math.max(0.001f, f.dMax - f.dMin);
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                int k = j * n + i;
                float lx = Mth.lerp(i / (float) GRID, L.x0, L.x1);
                float ly = Mth.lerp(j / (float) GRID, L.y0, L.y1);
                // Uses the same normalization as frontAlpha() plus ±RAG noise, so the revealed
                // edge is ragged and moves with t.
                float dd = (len(lx, ly) - f.dMin) / span;
                float r = dd + (noise(lx * 2.2f + t * 0.6f, ly * 2.2f - t * 0.9f) - 0.5f) * 2 * RAG;
                float sharp = Mth.clamp((front - 0.11f - r) / SOFT, 0f, 1f);   // revealed part
                float blur = Math.max(0f, 1f - Math.abs(r - front) / BAND);      // haze along the front
                cS[k] = ARGB.colorFromFloat(sharp * d.dim, 1, 1, 1);   // white, visibility via alpha
                // The haze is at most 0.9 at the front and drops to 40% where the layer is already
                // revealed, so it doesn't wash over the finished feather. At p = 1 it is 0 for all
                // r ≤ 1.24.
                cB[k] = ARGB.colorFromFloat(blur * blur * 0.9f * (1f - sharp * 0.6f) * d.dim, 1, 1, 1);
                // vertices drift near the front
                float h = HAZE * blur;
                gx[k] = lx + h * (noise(lx * 5 + t * 3.1f, ly * 5) - 0.5f) * 2;
                gy[k] = ly + h * (noise(lx * 5 + 17, ly * 5 - t * 2.7f) - 0.5f) * 2;
            }
        // The haze is submitted first, so the revealed layer draws over it.
        grid(pose, buf, f.blur, gx, gy, cB, sx, cyw, syw, f.spec.z);   // haze under the base
        grid(pose, buf, d.baseA, gx, gy, cS, sx, cyw, syw, f.spec.z);
    }

    private static boolean twoSided = true;

    /** One lattice over an atlas cell: grid positions carry the drift, per-vertex colors carry the alpha. */
    private static void grid(PoseStack.Pose pose, VertexConsumer buf, float[] uv, float[] gx, float[] gy, int[] col,
                             float sx, float cyw, float syw, float z) {
        int n = GRID + 1;
        for (int j = 0; j < GRID; j++)
            for (int i = 0; i < GRID; i++) {
                int a = j * n + i, b = a + 1, c = a + n + 1, dd = a + n;
                // skip fully transparent cells
                if (ARGB.alpha(col[a]) < 1 && ARGB.alpha(col[b]) < 1 && ARGB.alpha(col[c]) < 1 && ARGB.alpha(col[dd]) < 1) continue;
                // a, b, c, dd walk the cell's corners in one rotation. The mirrored second half
                // reverses the winding so the cell is also visible from behind when the type
                // culls.
                int[] order = twoSided ? new int[]{a, b, c, dd, dd, c, b, a} : new int[]{a, b, c, dd};
                for (int v : order)
                    vertex(pose, buf, gx[v], gy[v], Mth.lerp((v % n) / (float) GRID, uv[0], uv[2]), Mth.lerp((v / n) / (float) GRID, uv[1], uv[3]), col[v], sx, cyw, syw, z);
            }
    }

    /** Uniform-alpha quad over an atlas cell; skipped when nearly invisible. */
    private static void rect(PoseStack.Pose pose, VertexConsumer buf, float x0, float y0, float x1, float y1,
                             float[] u, float a, float sx, float cyw, float syw, float z) {
        // 0.003 * 255 ≈ 0.77, which is below one 8-bit alpha step.
        if (a <= 0.003f) return;
        int col = ARGB.colorFromFloat(Math.min(1f, a), 1, 1, 1);
        float[][] c = {{x0, y0, u[0], u[1]}, {x1, y0, u[2], u[1]}, {x1, y1, u[2], u[3]}, {x0, y1, u[0], u[3]}};
        for (int w = 0; w < (twoSided ? 2 : 1); w++)   // reversed corner sequence = reversed winding
            for (int i = 0; i < 4; i++) {
                float[] q = c[w == 0 ? i : 3 - i];
                vertex(pose, buf, q[0], q[1], q[2], q[3], col, sx, cyw, syw, z);
            }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, float lx, float ly, float u, float v,
                               int color, float sx, float cyw, float syw, float z) {
        // The local x is rotated by the yaw about the root, pushed back in z by lx*sin(yaw), then
        // mirrored by sx. y is only offset by the root. The normal is fixed at +z.
        buf.addVertex(pose, (ROOT_X + lx * cyw) * sx, ROOT_Y + ly, z - lx * syw)
            .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_BRIGHT).setNormal(pose, 0f, 0f, 1f);
    }
}
