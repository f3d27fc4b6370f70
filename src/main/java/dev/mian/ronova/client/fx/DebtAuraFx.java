package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.look.LookKey;
import dev.mian.ronova.client.mixin.ModelPartAccessor;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The debt aura: a crimson fire that swells with the debt a player carries.
 *
 * <p>The aura is a <em>layer</em>, not a shell. It registers on the avatar renderer through
 * {@code addAvatarLayer} and submits its own geometry off the posed {@link ModelPart} tree during
 * the entity pass. Rising wisps, sparks and afterimage echoes of fast movement are submitted
 * separately through {@link LevelRenderHooks#onCollectSubmits}.
 *
 * <h2>Debugging</h2>
 * {@link #debug} fakes an aura on an entity so it can be eyeballed standing still.
 */
public final class DebtAuraFx {
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier FLAME = Ronova.id("textures/entity/fx/debt_aura_flame.png");
    private static final Identifier WISP = Ronova.id("textures/entity/fx/debt_aura_wisp.png");
    private static final Identifier SPARK = Ronova.id("textures/entity/fx/debt_aura_spark.png");

    /** Seconds after the last ping before an aura is dropped. */
    private static final float FORGET = 1.6f;
    /** Aura strength fades out between these camera distances. */
    private static final float FADE_NEAR = 40f;
    private static final float FADE_FAR = 80f;

    private static final Random RND = new Random();

    // Colour ramp of the particles.
    //   CORE: the hot centre.
    //   RIM:  the vivid outer band.
    //   HALO: the dark red corona.
    private static final float[] CORE = {1.0f, 0.78f, 0.80f};
    private static final float[] RIM = {1.00f, 0.22f, 0.28f};
    private static final float[] HALO = {0.80f, 0.05f, 0.10f};

    /** One entity's aura: its strength and the nanoTime of the last ping. */
    private record Aura(float k, long seen) {
    }

    private static final Map<Integer, Aura> AURAS = new HashMap<>();

    /**
     * Smoothed world velocity of every body part, keyed by entity id and the part's index in the
     * walk. Driven from the part's own modelview position.
     */
    private static final Map<Long, double[]> PART_VEL = new HashMap<>();

    /**
     * Afterimages of recent movement, kept as posed cube lists so the fire is drawn with the same
     * geometry as the live body.
     */
    private record Piece(Matrix4f pose, List<ModelPart.Cube> cubes, float base, float phase) {
    }

    private record Echo(long born, double cx, double cy, double cz, float[] tune, List<Piece> pieces) {
    }

    private static final List<Echo> ECHOES = new ArrayList<>();
    private static final Map<Integer, double[]> LAST_ECHO = new HashMap<>();
    private static final float ECHO_LIFE = 0.38f;

    /** Rising wisps and sparks, both camera-facing quads positioned relative to their owner. */
    private static final List<double[]> WISPS = new ArrayList<>();
    private static final List<double[]> SPARKS = new ArrayList<>();

    private DebtAuraFx() {
    }

    public static void register() {
        Services.Client.HOOKS.addAvatarLayer((renderer, context) -> new Layer(renderer));
        Services.Client.HOOKS.onClientTick(DebtAuraFx::tick);
        LevelRenderHooks.onCollectSubmits(DebtAuraFx::render);
    }

    public static void onAura(ClientLevel level, AbilityFxPayload payload) {
        float debt = (float) payload.aux().x;
        // Max health is floored at 1 before strengthOf sees it.
        float maxHealth = (float) Math.max(1.0, payload.aux().y);
        // Zero or negative debt removes the aura at once instead of letting it fade.
        if (debt <= 0f) {
            AURAS.remove(payload.entityId());
            return;
        }
        // Each ping replaces the stored strength and restarts the FORGET countdown.
        AURAS.put(payload.entityId(), new Aura(strengthOf(debt, maxHealth), System.nanoTime()));
    }

    /** Debt as a fraction of max health less one, clamped to a visible minimum. */
    static float strengthOf(float debt, float maxHealth) {
        // The floor of 1 keeps the divisor positive. With max health 2 or less, strength is just
        // the debt, clamped.
        float lifeLeft = Math.max(1f, maxHealth - 1f);
        // Example: 5 debt at 20 max health gives 5 / 19 ≈ 0.26. 0.5 debt gives 0.026, which is
        // lifted to the 0.06 floor. Debt of 19 or more gives 1.
        return Mth.clamp(debt / lifeLeft, 0.06f, 1f);
    }

    public static void clear() {
        AURAS.clear();
        PART_VEL.clear();
        ECHOES.clear();
        LAST_ECHO.clear();
        WISPS.clear();
        SPARKS.clear();
    }

    /** Fake an aura on one entity so it can be eyeballed standing still. */
    private static int debugId = -1;
    private static float debugDebt;

    public static void debug(int entityId, float debt) {
        // Positive debt selects the entity. Zero or less turns debug off and drops that entity's
        // aura at once.
        debugId = debt > 0f ? entityId : -1;
        debugDebt = debt;
        if (debt <= 0f) AURAS.remove(entityId);
    }

    /** Current strength, fading out over the last 0.4s before the aura is forgotten. */
    private static float strength(int entityId) {
        Aura a = AURAS.get(entityId);
        if (a == null) return 0f;
        float age = (System.nanoTime() - a.seen()) / 1e9f;
        if (age > FORGET) return 0f;
        float amount = a.k();
        float dying = 0.4f;
        // The last 0.4s of FORGET scale strength linearly to zero. At 1.2s it is still full; at
        // 1.4s it is half.
        amount *= 1f - Mth.clamp((age - FORGET + dying) / dying, 0f, 1f);
        return amount;
    }

    private static float flicker(float x, float y, float z, float time) {
        return Mth.sin(x * 23f + y * 17f + time * 9.1f) * Mth.sin(y * 31f - z * 13f + time * 6.7f) * 0.6f
                + Mth.sin((x + z) * 19f + y * 7f - time * 11.3f) * 0.4f;
    }

    /** The fire around the avatar model. */
    private static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        /**
         * The enclosing bands: {@code {gap, r, g, b, alpha, lean}}. {@code gap} is the offset along
         * the face normal in model pixels, {@code lean} the upward offset.
         */
        private static final float[][] BAND = {
                // gap   r      g      b      alpha  lean
                {0.10f, 1.00f, 0.95f, 0.90f, 1.00f, 0.03f},
                {0.18f, 1.00f, 0.75f, 0.72f, 0.90f, 0.06f},
                {0.28f, 1.00f, 0.50f, 0.50f, 0.80f, 0.10f},
                {0.40f, 1.00f, 0.30f, 0.33f, 0.68f, 0.14f},
                {0.54f, 1.00f, 0.18f, 0.22f, 0.55f, 0.18f},
                {0.70f, 0.95f, 0.10f, 0.14f, 0.42f, 0.24f},
                {0.88f, 0.85f, 0.06f, 0.10f, 0.28f, 0.30f},
                {1.10f, 0.75f, 0.04f, 0.07f, 0.14f, 0.38f},
        };

        /**
         * The tongues of flame: {@code {gap, r, g, b, alpha, lean, v}}. {@code v} picks the row of
         * the flame texture and scales the trailing throw.
         */
        static final float[][] FIRE = {
                // gap   r      g      b      alpha  lean   v
                {0.60f, 1.00f, 0.80f, 0.40f, 0.95f, 0.40f, 0.06f},
                {1.10f, 1.00f, 0.55f, 0.22f, 0.90f, 0.80f, 0.22f},
                {1.70f, 1.00f, 0.35f, 0.15f, 0.80f, 1.30f, 0.40f},
                {2.40f, 1.00f, 0.20f, 0.10f, 0.70f, 1.90f, 0.58f},
                {3.20f, 0.95f, 0.10f, 0.07f, 0.60f, 2.60f, 0.76f},
                {4.10f, 0.85f, 0.05f, 0.05f, 0.50f, 3.40f, 0.93f},
        };

        /** The soft glow halo: {@code {gap, r, g, b, alpha, lean}}. */
        static final float[][] GLOW = {
                // gap   r      g      b      alpha  lean
                {0.30f, 1.00f, 0.40f, 0.45f, 0.35f, 0.30f},
                {0.70f, 1.00f, 0.20f, 0.25f, 0.28f, 0.60f},
                {1.30f, 0.90f, 0.10f, 0.12f, 0.20f, 0.90f},
                {2.00f, 0.80f, 0.05f, 0.08f, 0.12f, 1.20f},
        };

        // Each face's two tangent axes. The normal is axis f / 2, with a sign from the face's
        // parity.
        private static final int[][] TANGENT = {{2, 1}, {1, 2}, {0, 2}, {2, 0}, {1, 0}, {0, 1}};

        /** Faces are subdivided into cells of about this many model pixels. */
        private static final float GRID = 4f;

        /** Cap on a part's tracked speed, in blocks per second. */
        private static final float MAX_SPEED = 9f;
        /** Parts further than this from the model root are skipped. */
        private static final float REACH = 2.5f;
        private static final float PUSH = 0.6f;

        /** Render modes for {@link #shells}. */
        static final int BAND_MODE = 0;
        static final int GLOW_MODE = 1;
        static final int DEPTH_MODE = 2;
        static final int FIRE_MODE = 3;
        static final int FIRE_GLOW_MODE = 4;

        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
            float k = strength(state.id);
            // Nothing is drawn for invisible avatars or during a shadow pass.
            if (k <= 0f || state.isInvisible || FxTypes.shadowPass()) return;

            // Fade out with distance from the camera.
            Matrix4f m0 = pose.last().pose();
            // The translation column of the model-view matrix is the model root relative to the
            // camera, so its length is the camera distance.
            Vector3f root = new Vector3f(m0.m30(), m0.m31(), m0.m32());
            float camera = root.length();
            // Example: at 60 blocks k is halved, and from 80 blocks on it is zero.
            k *= 1f - Mth.clamp((camera - FADE_NEAR) / (FADE_FAR - FADE_NEAR), 0f, 1f);
            if (k <= 0.001f) return;

            PlayerModel m = getParentModel();
            float time = state.ageInTicks / 20f;

            RenderType glow = FxTypes.glowCull(WHITE);
            RenderType band = FxTypes.litCull(WHITE);
            RenderType fire = FxTypes.litCull(FLAME);
            RenderType fireGlow = FxTypes.glowCull(FLAME);

            // Depth occluder behind the fire.
            RenderType depth = FxTypes.depthSolid(WHITE);

            boolean glint = FxTypes.additiveIris();
            // Curve each quantity separately so they ramp at different rates with strength.
            float k13 = (float) Math.pow(k, 1.3);
            float k15 = (float) Math.pow(k, 1.5);
            // A slow breathing pulse, weaker at higher strength.
            float breathe = 0.5f + 0.5f * Mth.sin(time * 2.7f + state.id * 0.9f);
            // At full strength life stays at 1; at k = 0.2 it swings between 0.6 and 1.
            float life = 1f - 0.5f * (1f - k) * breathe;
            // tune holds the gap scale, alpha scale, glow intensity and lean scale, in that order,
            // and vert() reads them by index. Without additive Iris the first three are toned
            // down.
            float[] tune = {
                    (0.25f + 0.75f * k) * (glint ? 1f : 0.85f),
                    (0.08f + 0.92f * k13) * life * (glint ? 1f : 0.7f),
                    k15 * life * FxTypes.glowBoost() * (glint ? 1f : 0.6f),
                    0.10f + 0.90f * k,
            };
            // The camera position turns the camera-relative part matrices into world positions for
            // velocity tracking.
            Vec3 camPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
            double[] cam = {camPos.x, camPos.y, camPos.z};

            Trail trail = new Trail(state.id, cam, System.nanoTime());
            boolean drifting = echoDue(state, k, trail.now);
            // A null echo list tells walk() not to collect pieces this frame.
            trail.echo = drifting ? new ArrayList<>() : null;

            ModelPart[] parts = {m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg};
            pose.pushPose();
            m.root().translateAndRotate(pose);
            for (int i = 0; i < parts.length; i++) {
                // The head gets a wider gap than the body and limbs.
                float base = i == 0 ? 0.5f : 0.25f;
                walk(pose, collector, glow, band, fire, fireGlow, depth, parts[i], base, i * 1.7f, tune, root, time, 0, trail);
            }
            pose.popPose();
            if (trail.echo != null && !trail.echo.isEmpty()) {
                // Stored with the camera position so it stays put in the world; each echo keeps
                // its own copy of {@code tune}.
                ECHOES.add(new Echo(trail.now, cam[0], cam[1], cam[2], tune.clone(), trail.echo));
            }
        }

        /**
         * Should this render collect an echo? Only outside GUIs, at enough strength, and when the
         * entity has moved far enough since the last echo; re-seeded after a teleport.
         */
        private static boolean echoDue(AvatarRenderState state, float k, long now) {
            if (LookKey.inGui || k < 0.12f) return false;
            // The first render of an entity only records where it stood, so an echo needs at least
            // two renders.
            double[] last = LAST_ECHO.get(state.id);
            if (last == null) {
                LAST_ECHO.put(state.id, new double[]{state.x, state.y, state.z, now});
                return false;
            }
            double dx = state.x - last[0];
            double dy = state.y - last[1];
            double dz = state.z - last[2];
            double d2 = dx * dx + dy * dy + dz * dz;
            double dt = (now - (long) last[3]) / 1e9;
            // 16.0 is 4 blocks squared.
            if (d2 > 16.0) {
                // Teleport: re-seed instead of echoing.
                LAST_ECHO.put(state.id, new double[]{state.x, state.y, state.z, now});
                return false;
            }
            // Echo after 0.2 blocks of movement, or after a slower 0.06 blocks once 80ms have passed.
            if (dt < 0.035
                    || (d2 < 0.2 * 0.2 && (dt <= 0.08 || d2 <= 0.0036))) {
                return false;
            }
            LAST_ECHO.put(state.id, new double[]{state.x, state.y, state.z, now});
            return true;
        }

        /** Per-render state shared across the walk of one model. */
        private static final class Trail {
            final int id;
            final double[] cam;
            final long now;
            int part;
            List<Piece> echo;

            Trail(int id, double[] cam, long now) {
                this.id = id;
                this.cam = cam;
                this.now = now;
            }

            /** The next part's smoothed world velocity, tracked across frames. */
            Vector3f velocity(Matrix4f pose) {
                // Parts are numbered in the order velocity() is called, and it is only called for
                // parts with drawable cubes. A key stays tied to the same part only while the walk
                // visits the same qualifying parts in the same order each frame. The low 12 bits
                // hold the index, so a 4097th part would wrap onto the first.
                long key = ((long) id << 12) | (part++ & 0xfff);
                double x = pose.m30() + cam[0];
                double y = pose.m31() + cam[1];
                double z = pose.m32() + cam[2];
                double[] s = PART_VEL.get(key);
                if (s == null) {
                    PART_VEL.put(key, new double[]{x, y, z, 0, 0, 0, now});
                    return new Vector3f();
                }
                double dt = (now - (long) s[6]) / 1e9;
                // A second render of the same entity within 1ms keeps the stored velocity
                // unchanged rather than dividing by a near-zero dt.
                if (dt > 0.001) {
                    double nx = x - s[0];
                    double ny = y - s[1];
                    double nz = z - s[2];
                    // A step of more than 2 blocks (4.0 squared) or a gap over 0.5s resets
                    // velocity to zero, but the position below is still re-anchored.
                    if (nx * nx + ny * ny + nz * nz > 4.0 || dt > 0.5) {
                        // A jump that large or a gap that long is a teleport, not motion.
                        s[3] = s[4] = s[5] = 0;
                    } else {
                        // Exponential smoothing with a 0.07s time constant, which keeps it
                        // independent of frame rate. At 20ms a frame a ≈ 0.25; at 50ms a ≈ 0.51.
                        double a = 1.0 - Math.exp(-dt / 0.07);
                        s[3] += (nx / dt - s[3]) * a;
                        s[4] += (ny / dt - s[4]) * a;
                        s[5] += (nz / dt - s[5]) * a;
                    }
                    s[0] = x;
                    s[1] = y;
                    s[2] = z;
                    s[6] = now;
                }
                Vector3f v = new Vector3f((float) s[3], (float) s[4], (float) s[5]);
                float len = v.length();
                if (len > MAX_SPEED) v.mul(MAX_SPEED / len);
                return v;
            }
        }

        private static void walk(
                PoseStack pose, SubmitNodeCollector collector,
                RenderType glow, RenderType band, RenderType fire, RenderType fireGlow, RenderType depthType,
                ModelPart part, float base, float phase, float[] tune, Vector3f root, float time, int depth, Trail trail) {
            // A hidden part stops the walk for all of its children too. Nesting deeper than 8 is
            // ignored.
            if (!part.visible || depth > 8) return;

            pose.pushPose();
            part.translateAndRotate(pose);
            Matrix4f stack = pose.last().pose();

            // Skip collapsed poses and parts far from the model root.
            boolean degenerate = Math.abs(stack.determinant3x3()) < 1e-7f
                    || root.distanceSquared(stack.m30(), stack.m31(), stack.m32()) > REACH * REACH;
            List<ModelPart.Cube> cubes = degenerate ? List.of() : ((ModelPartAccessor) part).ronova$cubes();
            if (!cubes.isEmpty()) {
                // Called only for parts that draw, and before the piece is recorded, so trail.part
                // advances exactly once per drawn part.
                Vector3f vel = trail.velocity(stack);
                if (trail.echo != null) {
                    // Copy the pose; the live matrix changes as the walk goes on.
                    trail.echo.add(new Piece(new Matrix4f(stack), cubes, base, phase));
                }
                // Occluder shell, pushed away from the camera.
                collector.order(-1).submitCustomGeometry(pose, depthType,
                        GeometryTiming.named("debtDepth", (pose2, vc) -> shells(pose2, vc, cubes, BAND, base, tune, time, phase, DEPTH_MODE, vel)));
                collector.order(-1).submitCustomGeometry(pose, glow,
                        GeometryTiming.named("debtGlow", (pose2, vc) -> shells(pose2, vc, cubes, GLOW, base, tune, time, phase, GLOW_MODE, vel)));
                collector.order(-1).submitCustomGeometry(pose, fire,
                        GeometryTiming.named("debtFire", (pose2, vc) -> shells(pose2, vc, cubes, FIRE, base, tune, time, phase, FIRE_MODE, vel)));
                collector.order(-1).submitCustomGeometry(pose, fireGlow,
                        GeometryTiming.named("debtFireGlow", (pose2, vc) -> shells(pose2, vc, cubes, FIRE, base, tune, time, phase, FIRE_GLOW_MODE, vel)));
                collector.order(-1).submitCustomGeometry(pose, band,
                        GeometryTiming.named("debtBand", (pose2, vc) -> shells(pose2, vc, cubes, BAND, base, tune, time, phase, BAND_MODE, vel)));
            }
            for (Map.Entry<String, ModelPart> e : ((ModelPartAccessor) part).ronova$children().entrySet()) {
                String name = e.getKey();
                // The outer skin (hat/jacket/sleeves/pants) would draw a second, floating surface.
                if (name.contains("hat") || name.contains("jacket") || name.contains("sleeve") || name.contains("pants")) continue;
                // Children inherit base, but each level adds 0.3 to phase so the flame pattern
                // does not line up across joints.
                walk(pose, collector, glow, band, fire, fireGlow, depthType, e.getValue(), base, phase + 0.3f, tune, root, time, depth + 1, trail);
            }
            pose.popPose();
        }

        /** Emits displaced shells around each cube, one per layer of the table, in the given mode. */
        static void shells(
                PoseStack.Pose pose, VertexConsumer wire, List<ModelPart.Cube> cubes,
                float[][] layers, float base, float[] tune, float time, float phase, int mode, Vector3f velocity) {
            Matrix4f m = pose.pose();
            // Only the depth mode needs the inverse, to map its pushed vertices back into model
            // space.
            Matrix4f inv = mode == DEPTH_MODE ? new Matrix4f(m).invert() : null;
            // Vertex order depends on the handedness of the pose.
            boolean flip = m.determinant3x3() > 0f;

            // World up and the horizontal axes, expressed in the part's model space.
            Matrix3f inv3 = new Matrix3f(m).invert();
            // Directions are normalised because the pose may carry scale; a near-zero result is
            // left as is.
            Vector3f up = inv3.transform(new Vector3f(0f, 1f, 0f));
            if (up.lengthSquared() > 1e-8f) up.normalize();
            // Not normalised, because its length is the speed used for the trailing throw.
            Vector3f lv = inv3.transform(new Vector3f(velocity));
            Vector3f sx = inv3.transform(new Vector3f(1f, 0f, 0f));
            Vector3f sz = inv3.transform(new Vector3f(0f, 0f, 1f));
            if (sx.lengthSquared() > 1e-8f) sx.normalize();
            if (sz.lengthSquared() > 1e-8f) sz.normalize();

            float[] lo = new float[3];
            float[] hi = new float[3];
            float[][] quad = new float[4][3];
            Vector3f nrm = new Vector3f();
            Vector3f ctr = new Vector3f();
            for (ModelPart.Cube cube : cubes) {
                lo[0] = cube.minX;
                lo[1] = cube.minY;
                lo[2] = cube.minZ;
                hi[0] = cube.maxX;
                hi[1] = cube.maxY;
                hi[2] = cube.maxZ;
                // Outermost layer first.
                for (int li = layers.length - 1; li >= 0; li--) {
                    float[] l = layers[li];
                    for (int f = 0; f < 6; f++) {
                        int a = f / 2;
                        int ua = TANGENT[f][0];
                        int va = TANGENT[f][1];
                        boolean max = (f & 1) == 1;
                        float fa = max ? hi[a] : lo[a];

                        // The face's outward normal and centre in view space; only faces turned
                        // away from the camera are emitted.
                        nrm.set(a == 0 ? 1f : 0f, a == 1 ? 1f : 0f, a == 2 ? 1f : 0f).mul(max ? 1f : -1f);
                        m.transformDirection(nrm);
                        // Cube bounds are in model pixels, so dividing the sum by 32 gives the
                        // centre in blocks. The face-axis coordinate is then replaced by the face
                        // itself.
                        ctr.set((lo[0] + hi[0]) / 32f, (lo[1] + hi[1]) / 32f, (lo[2] + hi[2]) / 32f);
                        ctr.setComponent(a, fa / 16f);
                        m.transformPosition(ctr);
                        if (nrm.dot(ctr) <= 0f) continue;

                        // Example: a face 8 pixels wide gets 2 cells, 6 pixels also gets 2 (1.5
                        // rounded), and anything under 6 gets 1.
                        int nu = Math.max(1, Math.round((hi[ua] - lo[ua]) / GRID));
                        int nv = Math.max(1, Math.round((hi[va] - lo[va]) / GRID));
                        for (int i = 0; i < nu; i++) {
                            float u0 = Mth.lerp((float) i / nu, lo[ua], hi[ua]);
                            float u1 = Mth.lerp((float) (i + 1) / nu, lo[ua], hi[ua]);
                            for (int j = 0; j < nv; j++) {
                                float v0 = Mth.lerp((float) j / nv, lo[va], hi[va]);
                                float v1 = Mth.lerp((float) (j + 1) / nv, lo[va], hi[va]);
                                // q aliases the shared scratch quad; its corners are rewritten for
                                // each cell before use.
                                float[][] q = quad;
                                for (int v = 0; v < 4; v++) {
                                    float[] o = q[v];
                                    o[a] = fa;
                                    o[ua] = v == 0 || v == 3 ? u0 : u1;
                                    o[va] = v < 2 ? v0 : v1;
                                }
                                for (int v = 0; v < 4; v++) {
                                    // For a positive determinant the corners are emitted 3, 2, 1,
                                    // 0, which reverses the winding.
                                    vert(wire, pose, inv, l, q[flip ? 3 - v : v], lo, hi, up, sx, sz, lv, base, tune, time, phase, mode);
                                }
                            }
                        }
                    }
                }
            }
        }

        /** {@code sx, sy, sz} are -1 at a cube's min face, +1 at its max, 0 mid-span. */
        private static void vert(
                VertexConsumer wire, PoseStack.Pose pose, Matrix4f inv, float[] l,
                float[] q, float[] lo, float[] hi, Vector3f up, Vector3f wx, Vector3f wz, Vector3f lv,
                float base, float[] tune, float time, float phase, int mode) {
            // Vertices lie on a face, so at least the face axis reads ±1. A cube corner reads ±1
            // on two or three axes, which pushes it out diagonally.
            float sx = q[0] <= lo[0] + 1e-3f ? -1f : q[0] >= hi[0] - 1e-3f ? 1f : 0f;
            float sy = q[1] <= lo[1] + 1e-3f ? -1f : q[1] >= hi[1] - 1e-3f ? 1f : 0f;
            float sz = q[2] <= lo[2] + 1e-3f ? -1f : q[2] >= hi[2] - 1e-3f ? 1f : 0f;

            // Tongues climbing up the form.
            float along = q[0] * up.x + q[1] * up.y + q[2] * up.z;
            float lick = 0.5f * Mth.sin(along * 1.1f - time * 7.5f + q[0] * 0.6f + q[2] * 0.4f + phase)
                    + 0.3f * Mth.sin(along * 1.9f - time * 11f + (q[0] - q[2]) * 0.9f + phase * 1.7f)
                    + 0.2f * Mth.sin((q[0] + q[2]) * 1.4f + time * 5.3f + phase);

            // Example: base 0.25, gap 0.40, tune[0] = 1 and lick 0 give an offset of 0.65 model
            // pixels.
            float d = base + l[0] * tune[0] * (1f + 0.45f * lick);
            float lean = l[5] * tune[3] * (0.55f + 0.45f * lick);
            // Converts model pixels to blocks.
            float x = (q[0] + sx * d + up.x * lean) / 16f;
            float y = (q[1] + sy * d + up.y * lean) / 16f;
            float z = (q[2] + sz * d + up.z * lean) / 16f;

            // The velocity in this part's frame drags vertices facing away from the motion
            // backwards, so the fire trails behind a moving body.
            float speed2 = lv.lengthSquared();
            if (speed2 > 1e-4f) {
                float speed = (float) Math.sqrt(speed2);
                float nl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                float facing = sx * lv.x + sy * lv.y + sz * lv.z;
                float aim = nl > 0f ? facing / (nl * speed) : 0f;
                // aim is the cosine between the vertex's outward direction and the velocity. aim
                // -1 (the trailing side) gives 1, aim 0 gives 0.25, and aim 0.2 or more gives 0.
                float front = Mth.clamp(0.25f - aim * 1.25f, 0f, 1f);
                // Each mode has its own maximum throw.
                float cap = switch (mode) {
                    case GLOW_MODE -> 0.02f + 0.025f * l[0];
                    case FIRE_MODE, FIRE_GLOW_MODE -> 0.02f + 0.10f * l[6];
                    default -> 0.012f * l[0];
                };
                // Example: at 1 block per second the throw is 0.05 blocks, under every cap. At
                // MAX_SPEED it would be 0.45, so the cap applies (0.113 for the outermost FIRE
                // layer).
                float dist = Math.min(speed * 0.05f, cap) * front * (0.75f + 0.35f * lick);
                x -= lv.x / speed * dist;
                y -= lv.y / speed * dist;
                z -= lv.z / speed * dist;
            }

            float bright = 0.85f + 0.15f * lick;
            // The default texel for the flat-coloured modes.
            float u = 0.5f;
            float v = 0.5f;
            if (mode == FIRE_MODE || mode == FIRE_GLOW_MODE) {
                // Scroll the flame texture up the body; the layer picks the texture row.
                float hx = q[0] * wx.x + q[1] * wx.y + q[2] * wx.z;
                float hz = q[0] * wz.x + q[1] * wz.y + q[2] * wz.z;
                u = along * 0.06f + (hx + 0.7f * hz) * 0.04f - time * 0.7f + phase * 0.13f;
                v = l[6] + 0.06f * lick;
            }

            if (mode == DEPTH_MODE) {
                // Push the occluder 0.6 blocks away from the camera in view space.
                Vector3f view = pose.pose().transformPosition(new Vector3f(x, y, z));
                float cameraDistance = view.length();
                if (cameraDistance > 1.0e-4f) {
                    // Lengthens the view-space vector by exactly 0.6: a vertex 3 blocks away moves
                    // to 3.6.
                    view.mul(1.0f + 0.60f / cameraDistance);
                }
                // Maps back to model space, because addVertex applies the pose again.
                inv.transformPosition(view);
                x = view.x;
                y = view.y;
                z = view.z;
            }

            VertexConsumer vx = wire.addVertex(pose, x, y, z);
            if (mode == DEPTH_MODE && FxTypes.shadersOn()) {
                // Black occluder with a small fixed alpha where the band is dense enough.
                vx.setColor(0f, 0f, 0f, l[4] * tune[1] * bright >= 0.5f ? 0.12f : 0f);
            }
            else if (mode == FIRE_MODE) {
                vx.setColor(l[1], l[2], l[3], Math.min(1f, l[4] * tune[1] * (0.7f + 0.3f * lick)));
            }
            else if (mode == FIRE_GLOW_MODE) {
                float g = tune[2] * 0.6f * (0.7f + 0.3f * lick);
                vx.setColor(Math.min(1f, l[1] * g), Math.min(1f, l[2] * g), Math.min(1f, l[3] * g), l[4]);
            }
            else if (mode == GLOW_MODE) {
                bright *= tune[2];
                vx.setColor(Math.min(1f, l[1] * bright), Math.min(1f, l[2] * bright), Math.min(1f, l[3] * bright), l[4]);
            }
            else {
                // Band mode lands here, and so does depth mode when shadersOn() is false.
                vx.setColor(l[1], l[2], l[3], Math.min(1f, l[4] * tune[1] * bright));
            }
            vx.setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, up.x, up.y, up.z);
        }
    }


    // ── world particles ────────────────────────────────────────────────────────

    private static void tick(Minecraft mc) {
        // Leaving a world wipes all state, so nothing carries over to the next one.
        if (mc.level == null) {
            clear();
            return;
        }
        // Nothing is spawned or expired while paused.
        if (mc.isPaused()) return;
        long now = System.nanoTime();

        // The debug aura is re-pinged every tick against a max health of 20, so it never reaches
        // FORGET.
        if (debugId >= 0) AURAS.put(debugId, new Aura(strengthOf(debugDebt, 20f), now));

        WISPS.removeIf(w -> (now - (long) w[3]) / 1e9 > w[4]);
        SPARKS.removeIf(s -> (now - (long) s[3]) / 1e9 > s[4]);
        // Auras not pinged within FORGET are dropped; strength() already reads them as zero from
        // that point on.
        AURAS.entrySet().removeIf(e -> (now - e.getValue().seen()) / 1e9 > FORGET);
        // Velocity slots unseen for 2s are dropped. A later render starts that part again from
        // zero velocity.
        PART_VEL.values().removeIf(s -> (now - (long) s[6]) / 1e9 > 2.0);
        ECHOES.removeIf(e -> (now - e.born()) / 1e9 > ECHO_LIFE);
        // Echo tracking ends with the aura, so an aura that comes back starts from a fresh
        // baseline instead of echoing across the whole gap.
        LAST_ECHO.keySet().removeIf(id -> !AURAS.containsKey(id));

        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (Map.Entry<Integer, Aura> e : AURAS.entrySet()) {
            Entity en = mc.level.getEntity(e.getKey());
            // No particles for missing or invisible entities, or for the camera entity in first person.
            float k = strength(e.getKey());
            // k is the fading strength, so an aura in its last 0.4s spawns fewer particles.
            if (en == null || k <= 0f || en.isInvisible()) continue;
            if (firstPerson && en == mc.getCameraEntity()) continue;
            // Same distance fade as the layer.
            Entity camEn = mc.getCameraEntity();
            if (camEn != null) {
                k *= 1f - Mth.clamp((en.distanceTo(camEn) - FADE_NEAR) / (FADE_FAR - FADE_NEAR), 0f, 1f);
                if (k <= 0.001f) continue;
            }
            Vec3 p = en.position();
            double eye = en.getEyeY() - p.y;
            double yaw = Math.toRadians(-en.getYRot());
            // Without a camera entity the camera is taken as 1 block east, so camAng is 0.
            Vec3 camPos = camEn != null ? camEn.getEyePosition() : p.add(1.0, 0.0, 0.0);
            double camAng = Math.atan2(camPos.z - p.z, camPos.x - p.x);

            float k15 = (float) Math.pow(k, 1.5);
            // Up to three wisps a tick, more likely and more numerous at higher strength.
            int n = RND.nextFloat() < 0.05f + 0.95f * k15 ? 1 + (int) (RND.nextFloat() * 2.2f * k15) : 0;
            float sz = 0.5f + 0.5f * k; // bigger on stronger auras
            for (int i = 0; i < n; i++) {
                // A quarter spawn just above the head, the rest on a ring beside the body as seen
                // from the camera.
                double gate;
                double side, up, depth;
                if ((gate = RND.nextDouble()) < 0.25) {
                    side = (RND.nextDouble() - 0.5) * 0.4;
                    up = eye + 0.18 + RND.nextDouble() * 0.08;
                    depth = (RND.nextDouble() - 0.5) * 0.4;
                } else {
                    // An angle a quarter turn either side of the camera direction, jittered by up
                    // to ±0.45 radians.
                    double ang = camAng + (RND.nextBoolean() ? 1 : -1) * (Math.PI / 2 + (RND.nextDouble() - 0.5) * 0.9);
                    double r = 0.26 + RND.nextDouble() * 0.14;
                    double wx = Math.cos(ang) * r;
                    double wz = Math.sin(ang) * r;
                    side = wx * Math.cos(yaw) - wz * Math.sin(yaw);
                    depth = wx * Math.sin(yaw) + wz * Math.cos(yaw);
                    up = 0.10 + RND.nextDouble() * (eye + 0.10);
                }
                // The two rotations undo each other, so a ring wisp ends up at exactly (wx, wz)
                // beside the body as seen from the camera, whatever the yaw. Only the above-head
                // offsets turn with the entity.
                double x = Math.cos(yaw) * side + Math.sin(yaw) * depth;
                double z = -Math.sin(yaw) * side + Math.cos(yaw) * depth;
                // {x, y, z, born, life, width, height, rise, phase, alpha, owner id}; render()
                // resolves the owner's live position by the id.
                WISPS.add(new double[]{
                        x, up, z, now,
                        0.22 + RND.nextDouble() * 0.25,
                        (0.05 + RND.nextDouble() * 0.06) * sz,
                        (0.16 + RND.nextDouble() * 0.20) * sz,
                        0.7 + RND.nextDouble() * 0.9,
                        RND.nextDouble() * 6.28,
                        0.5 + 0.5 * k,
                        e.getKey(),
                });
            }

            // At most one spark per entity each tick, with chance 0.7 * k15 (0.7 at full
            // strength).
            if (RND.nextFloat() < 0.7f * k15) {
                double ang = RND.nextDouble() * Math.PI * 2;
                double r = 0.15 + RND.nextDouble() * 0.28;
                // {x, y, z, born, life, size, phase, alpha, drift x, drift z, owner id}
                SPARKS.add(new double[]{
                        Math.cos(ang) * r, 0.15 + RND.nextDouble() * (eye + 0.2), Math.sin(ang) * r, now,
                        0.5 + RND.nextDouble() * 0.7,
                        0.011 + RND.nextDouble() * 0.014,
                        RND.nextDouble() * 6.28,
                        k,
                        (RND.nextDouble() - 0.5) * 0.05,
                        (RND.nextDouble() - 0.5) * 0.05,
                        e.getKey(),
                });
            }
        }
    }

    private static void render(LevelRenderHooks.Context ctx) {
        if (!ECHOES.isEmpty()) renderEchoes(ctx);
        if (WISPS.isEmpty() && SPARKS.isEmpty()) return;
        long now = System.nanoTime();
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vector3f f3 = rot.transform(new Vector3f(0, 0, -1));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z());
        Vec3 up = new Vec3(u3.x(), u3.y(), u3.z());
        float boost = FxTypes.glowBoost();
        // Resolve each owner's interpolated position once per frame.
        Minecraft mc = Minecraft.getInstance();
        // The partial tick gives positions interpolated between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // A missing entity is stored as null and tested with containsKey. It is looked up only
        // once per frame, and its particles are then skipped at draw time.
        Map<Integer, Vec3> at = new HashMap<>();
        for (List<double[]> list : List.of(WISPS, SPARKS)) {
            for (double[] w : list) {
                int id = (int) w[10];
                if (!at.containsKey(id)) {
                    Entity en = mc.level == null ? null : mc.level.getEntity(id);
                    at.put(id, en == null ? null : en.getPosition(pt));
                }
            }
        }

        if (!WISPS.isEmpty()) {
            RenderType type = FxTypes.glow(WISP);
            // Double-sided unless the render type already draws without culling.
            boolean both = !FxTypes.noCull(type);
            // A snapshot, so the geometry callback sees the list as it stood at submit time even
            // if tick() changes WISPS before the callback runs.
            List<double[]> wisps = List.copyOf(WISPS);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), type,
                    GeometryTiming.named("debtWisps", (pose, wi) -> {
                        for (double[] w : wisps) {
                            float age = (float) ((now - (long) w[3]) / 1e9);
                            float k = age / (float) w[4];
                            if (k < 0f || k > 1f) continue;
                            Vec3 o = at.get((int) w[10]);
                            if (o == null) continue;
                            // Height grows with age, scaled down by up to 30% at the end of life.
                            double rise = w[7] * age * (1.0 - 0.3 * k);
                            double sway = 0.025 * Math.sin(age * 14f + w[8]);
                            Vec3 base = new Vec3(o.x + w[0] + sway, o.y + w[1] + rise, o.z + w[2] + sway * 0.6);
                            Vec3 toCam = cam.subtract(base);
                            // Grows to full size over the first 20% of life. By death the width
                            // has shrunk to 40% and the height has grown to 150%.
                            float grow = Mth.clamp(k / 0.2f, 0f, 1f);
                            double wd = w[5] * (0.5 + 0.5 * grow) * (1.0 - 0.6 * k);
                            double ht = w[6] * (0.4 + 0.6 * grow) * (1.0 + 0.5 * k);
                            // A slightly swaying upright billboard facing the camera.
                            Vec3 upv = new Vec3(0.20 * Math.sin(age * 7f + w[8]), 1.0, 0.0)
                                    .normalize().scale(ht);
                            Vec3 side = toCam.cross(upv);
                            // Looking straight along the wisp needs its own sideways.
                            if (side.lengthSqr() < 1e-8) side = new Vec3(f3.z(), 0, -f3.x());
                            side = side.normalize().scale(wd);
                            // Fades in over the first 12% of life, then out linearly. The fade
                            // lives in the colour because v() fixes alpha at 1.
                            float a = (float) w[9] * (k < 0.12f ? k / 0.12f : 1f) * (1f - k) * boost;
                            quad(pose, wi, cam, base, side, upv, RIM[0] * a, RIM[1] * a, RIM[2] * a, both);
                            // A smaller, brighter core quad inside the rim quad, lifted slightly.
                            quad(pose, wi, cam, base.add(0, ht * 0.05, 0), side.scale(0.45),
                                    upv.scale(0.70), CORE[0] * a * 0.8f, CORE[1] * a * 0.8f, CORE[2] * a * 0.8f, both);
                        }
                    }));
        }

        if (!SPARKS.isEmpty()) {
            RenderType type = FxTypes.glow(SPARK);
            boolean both = !FxTypes.noCull(type);
            List<double[]> sparks = List.copyOf(SPARKS);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), type,
                    GeometryTiming.named("debtSparks", (pose, wi) -> {
                        for (double[] s : sparks) {
                            float age = (float) ((now - (long) s[3]) / 1e9);
                            float k = age / (float) s[4];
                            if (k < 0f || k > 1f) continue;
                            Vec3 o = at.get((int) s[10]);
                            if (o == null) continue;
                            // A slight drift and a slow rise.
                            Vec3 c = new Vec3(o.x + s[0] + s[8] * age, o.y + s[1] + 0.18 * age,
                                    o.z + s[2] + s[9] * age);
                            float tw = 0.55f + 0.45f * Mth.sin(age * 17f + (float) s[6]);
                            // sin(k·π) is zero at birth and death and peaks at mid-life.
                            float a = (float) s[7] * Mth.sin(k * 3.1415927f) * tw * boost;
                            double sz = s[5];
                            Vec3 ax = right.scale(sz);
                            Vec3 ay = up.scale(sz);
                            Vec3 p0 = c.subtract(ax).subtract(ay);
                            Vec3 p1 = c.add(ax).subtract(ay);
                            Vec3 p2 = c.add(ax).add(ay);
                            Vec3 p3 = c.subtract(ax).add(ay);
                            // 80% of the way from RIM to CORE: green is 0.2 × 0.22 + 0.8 × 0.78 ≈
                            // 0.67.
                            float r = Mth.lerp(0.8f, RIM[0], CORE[0]) * a;
                            float g = Mth.lerp(0.8f, RIM[1], CORE[1]) * a;
                            float b = Mth.lerp(0.8f, RIM[2], CORE[2]) * a;
                            v(pose, wi, cam, p0, 0, 1, r, g, b);
                            v(pose, wi, cam, p1, 1, 1, r, g, b);
                            v(pose, wi, cam, p2, 1, 0, r, g, b);
                            v(pose, wi, cam, p3, 0, 0, r, g, b);
                            // The reverse winding makes the quad visible from behind when the type
                            // culls back faces.
                            if (both) {
                                v(pose, wi, cam, p3, 0, 0, r, g, b);
                                v(pose, wi, cam, p2, 1, 0, r, g, b);
                                v(pose, wi, cam, p1, 1, 1, r, g, b);
                                v(pose, wi, cam, p0, 0, 1, r, g, b);
                            }
                        }
                    }));
        }
    }

    /**
     * Same column layouts as FIRE and GLOW.
     */
    private static final float[][] ECHO_FIRE = {
            {1.1f, 1.0f, 0.22f, 0.16f, 0.8f, 0.8f, 0.22f},
            {2.4f, 0.9f, 0.08f, 0.08f, 0.7f, 1.9f, 0.58f},
    };
    private static final float[][] ECHO_GLOW = {{0.7f, 1.0f, 0.12f, 0.15f, 0.28f, 0.6f}};

    /**
     * The afterimages. Each echo redraws its stored posed cubes at the world position it was
     * recorded at, fading and spreading over {@link #ECHO_LIFE}.
     */
    private static void renderEchoes(LevelRenderHooks.Context ctx) {
        long now = System.nanoTime();
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        RenderType fire = FxTypes.litCull(FLAME);
        RenderType fireGlow = FxTypes.glowCull(FLAME);
        RenderType glow = FxTypes.glowCull(WHITE);
        // Flame time from the clock, wrapped to keep float precision.
        float t = (now % 1_000_000_000_000L) / 1e9f;
        // A zero velocity, so echoes never get the trailing throw.
        Vector3f still = new Vector3f();
        for (Echo e : List.copyOf(ECHOES)) {
            float age = (now - e.born()) / 1e9f;
            float f = age / ECHO_LIFE;
            // Skips echoes born after this clock read, and those at or past ECHO_LIFE that tick()
            // has not removed yet.
            if (f < 0f || f >= 1f) continue;
            // Fades in over the first 8%, then out quadratically.
            float fade = (1f - f) * (1f - f) * Mth.clamp(f / 0.08f, 0f, 1f);
            // The echo widens and lifts as it fades.
            float[] tune = {
                    e.tune()[0] * (1f + 1.2f * f),
                    e.tune()[1] * fade,
                    e.tune()[2] * fade,
                    e.tune()[3] * (1f + 3.0f * f),
            };
            for (Piece p : e.pieces()) {
                PoseStack ps = new PoseStack();
                // The piece's pose was camera-relative when recorded. Offsetting it by the
                // recorded camera minus the current camera keeps the echo at the same world
                // position while the camera moves.
                ps.translate(e.cx() - cam.x, e.cy() - cam.y, e.cz() - cam.z);
                ps.mulPose(p.pose());
                List<ModelPart.Cube> cubes = p.cubes();
                float base = p.base();
                float phase = p.phase();
                ctx.submitNodeCollector().order(-1).submitCustomGeometry(ps, fire,
                        GeometryTiming.named("debtEcho", (pose, vc) -> Layer.shells(pose, vc, cubes, ECHO_FIRE, base, tune, t, phase, Layer.FIRE_MODE, still)));
                ctx.submitNodeCollector().order(-1).submitCustomGeometry(ps, fireGlow,
                        GeometryTiming.named("debtEchoGlow", (pose, vc) -> Layer.shells(pose, vc, cubes, ECHO_FIRE, base, tune, t, phase, Layer.FIRE_GLOW_MODE, still)));
                ctx.submitNodeCollector().order(-1).submitCustomGeometry(ps, glow,
                        GeometryTiming.named("debtEchoHalo", (pose, vc) -> Layer.shells(pose, vc, cubes, ECHO_GLOW, base, tune, t, phase, Layer.GLOW_MODE, still)));
            }
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer wire, Vec3 cam, Vec3 base, Vec3 side, Vec3 up,
                             float r, float g, float b, boolean both) {
        Vec3 p0 = base.subtract(side);
        Vec3 p1 = base.add(side);
        Vec3 p2 = base.add(side).add(up);
        Vec3 p3 = base.subtract(side).add(up);
        v(pose, wire, cam, p0, 0, 1, r, g, b);
        v(pose, wire, cam, p1, 1, 1, r, g, b);
        v(pose, wire, cam, p2, 1, 0, r, g, b);
        v(pose, wire, cam, p3, 0, 0, r, g, b);
        if (both) {
            v(pose, wire, cam, p3, 0, 0, r, g, b);
            v(pose, wire, cam, p2, 1, 0, r, g, b);
            v(pose, wire, cam, p1, 1, 1, r, g, b);
            v(pose, wire, cam, p0, 0, 1, r, g, b);
        }
    }

    private static void v(PoseStack.Pose pose, VertexConsumer wire, Vec3 cam, Vec3 p, float u, float vv, float r, float g, float b) {
        wire.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
