package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Client-side feather effects, two behaviours:
 *
 * Free: thrown by beams and bursts, drift on a procedural wind, settle onto terrain and fade.
 * Orbiting: circle an entity and spiral in towards it until their switch time, then vanish.
 *
 * Each feather is drawn as a bent, cambered quad lattice in up to four layers
 * (glow, body, ember bed, burning rim), unlit at full brightness.
 */
public final class FeatherFx {
    // ---- tuning --------------------------------------------------------------
    private static final Identifier TEX = Ronova.id("textures/entity/fx/feather.png");
    private static final int NL = 10;          // max spanwise segments
    private static final int NW = 4;           // max segments across the width
    private static final int MAX = 260;        // recycle oldest past this

    private static final float LIFE = 14f;     // hard cap for a free-flying feather (s)
    private static final float FADE = 1.5f;
    /**
     * Seconds a landed feather lingers while fading out.
     */
    private static final float REST = 1.6f;
    /**
     * Packed light value set on every vertex for full brightness.
     */
    private static final int FULL = 15728880;

    // ---- one flying feather --------------------------------------------------
    // Charred feathers cool with age:
    //   ember(age) = 1 fresh, falling to 0 as the char cools
    //   body       greyscale tint of the blade
    //   heat       strength of the red ember bed
    //   rim        strength of the glowing burning edge
    private static final class Feather {
        final FeatherSim.Body b;
        final boolean charred;
        float age;
        /**
         * Negative means still flying; otherwise it is the number of seconds since landing.
         */
        float rest = -1f;
        /**
         * When set, the feather is positioned by fly() and never by the physics step.
         */
        Orbit orbit;

        Feather(FeatherSim.Body b, boolean charred) {
            this.b = b;
            this.charred = charred;
        }

        /**
         * Char begins cooling at 0.3 s and is cold at 5.3 s. At age 2.8 ember is 0.5, so body is
         * 0.56 and heat 0.16.
         */
        float ember() { return charred ? 1f - smooth((age - 0.3f) / 5.0f) : 0f; }
        float body()  { return charred ? 0.12f + 0.88f * ember() : 1f; }
        float heat()  { return charred ? 0.32f * ember() : 0f; }
        float rim()   { return charred ? ember() * (0.85f + 0.15f * (float) Math.sin(age * 13f + b.seed)) : 0f; }
        float alpha() {
            // This fades in over 0.6 s after the stagger delay and fades out over the last 0.35 s,
            // reaching 0 exactly at switchS.
            if (orbit != null) return smooth((age - orbit.delay) / 0.6f)
                    * (1f - smooth((age - (orbit.switchS - 0.35f)) / 0.35f));
            float in = smooth(age / 0.5f);
            // Landed feathers fade linearly over REST seconds. Flying ones fade over the last FADE
            // seconds before LIFE; at age 13 the factor is (14 − 13) / 1.5, about 0.67.
            float out = rest >= 0f ? 1f - rest / REST : Math.min(1f, (LIFE - age) / FADE);
            return Math.max(0f, in * out);
        }
    }

    private static final class Orbit {
        final int entityId;
        Vec3 center;         // entity position, updated while the entity is present
        final float phase, r0, h0, h1, dir;
        final float switchS; // time at which the orbit ends and the feather is removed
        final float delay;   // fade-in stagger so the flock does not appear in sync

        Orbit(int entityId, Vec3 center, float phase, float r0, float h0, float h1,
                float dir, float switchS, float delay) {
            this.entityId = entityId; this.center = center; this.phase = phase;
            this.r0 = r0; this.h0 = h0; this.h1 = h1; this.dir = dir;
            this.switchS = switchS; this.delay = delay;
        }

        // position at orbit-age t: spiral inward while easing from the start height to h1
        Vector3f at(float t, Vector3f out) {
            float u = Math.min(1f, Math.max(0f, t / switchS));
            float su = smooth(u);
            // The radius shrinks from r0 + 0.15 at t 0 to 0.15 at switch time. For example, r0 = 3
            // goes from 3.15 to 0.15.
            float r = r0 * (1f - (float) Math.pow(su, 1.3)) + 0.15f;
            float h = h0 + (h1 - h0) * su + 0.18f * (float) Math.sin(t * 2.1f + phase);
            // Besides the steady 0.8 rad/s, an extra 3 rad is added over the orbit, quadratic in
            // u, so the circling speeds up as it tightens.
            double a = phase + dir * (0.8 * t + 3.0 * u * u);
            return out.set((float) (center.x + Math.cos(a) * r), (float) (center.y + h),
                    (float) (center.z + Math.sin(a) * r));
        }
    }

    // ---- public emitters -----------------------------------------------------

    /**
     * Spawns feathers that circle an entity and spiral in towards it until
     * {@link Orbit#switchS}. Their motion is kinematic (see {@link #fly}).
     */
    public static void orbit(int entityId, Vec3 initialCenter, float switchSeconds, int count) {
        for (int i = 0; i < count; i++) {
            if (LIVE.size() >= MAX) LIVE.remove(0);
            Orbit o = new Orbit(entityId, initialCenter,
                    (float) (i * (Math.PI * 2) / count + RND.nextDouble() * 0.3),
                    3.0f + RND.nextFloat() * 1.8f,   // orbit radius
                    0.3f + RND.nextFloat() * 3.4f,   // start height above the feet
                    1.1f,                            // common height at switch time
                    1f, switchSeconds, RND.nextFloat() * 1.2f); // staggered fade-in
            Vector3f p = o.at(0, new Vector3f());
            Feather f = new Feather(FeatherSim.spawn(RND, variants(), p.x, p.y, p.z, 0, 0, 0), false);
            f.orbit = o;
            LIVE.add(f);
        }
    }

    /**
     * Scratch shared by every fly() call, so orbit steps must run one at a time.
     */
    private static final Vector3f OA = new Vector3f(), OB = new Vector3f(),
            ON = new Vector3f(), OC = new Vector3f();

    /**
     * Kinematic orbit step: the position is sampled on the spiral, the velocity is the
     * finite difference to a slightly later sample, and the orientation is built from
     * the flight tangent and a normal banked towards the orbit centre.
     */
    private static void fly(Minecraft mc, Feather f) {
        Orbit o = f.orbit;
        // If the entity is gone, the last known centre is kept and the spiral continues around it.
        Entity e = mc.level == null ? null : mc.level.getEntity(o.entityId);
        if (e != null) o.center = Interp.pos(e);
        float t = f.age;
        o.at(t, OA); o.at(t + 0.03f, OB); // sample slightly ahead for the tangent
        f.b.p.set(OA);
        f.b.v.set(OB).sub(OA).div(0.03f);
        // sub() mutates OB in place, so after this line OB and a are the same vector: the unit
        // tangent. Any later use of OB sees the tangent, not the second sample.
        Vector3f a = OB.sub(OA).normalize(); // flight-path tangent
        float bank = 1.15f + 0.25f * (float) Math.sin(t * 4.3f + o.phase);
        float cx = (float) (o.center.x - OA.x), cz = (float) (o.center.z - OA.z);
        float cl = (float) Math.sqrt(cx * cx + cz * cz);
        // When the feather is over the centre, cx and cz stay near zero and the normal comes out
        // almost vertical.
        if (cl > 1e-4f) { cx /= cl; cz /= cl; }         // toward the centre, horizontal
        // The bank is measured from vertical, wobbling 1.15 ± 0.25 rad and tilted towards the
        // centre.
        ON.set(cx * (float) Math.sin(bank), (float) Math.cos(bank), cz * (float) Math.sin(bank));
        ON.sub(a.x * ON.dot(a), a.y * ON.dot(a), a.z * ON.dot(a)).normalize(); // make the normal perpendicular to the tangent
        ON.cross(a, OC);                                // normal × tangent = width axis
        // The columns are length, width and normal axes, in the same order shape() reads back
        // through fb.axis(0..2).
        f.b.q.setFromNormalized(new Matrix3f(a, OC, ON));
    }
    /** A feather queued to spawn at a given time. */
    private record Pending(long at, Vec3 pos, Vec3 vel, Vec3 gustDir, float gustU0, float gustTau) {}
    private static final List<Feather> LIVE = new ArrayList<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final Random RND = new Random();

    // ---- atlas meta (cell size + per-variant boxes, read from meshes/feather.json) ----
    private static int variants = -1;
    private static int cellW = 128, cellH = 256;
    private static int[][] boxes = {{47, 6, 80, 250}}; // [u0,v0,u1,v1] per variant; fallback box
    private static final int GLOW_M = 14; // px margin around the box for the glow row

    private static long lastNs = -1;
    private static float acc;

    /** Drop every live and pending feather. */
    public static void clear() {
        LIVE.clear();
        PENDING.clear();
        acc = 0;
    }
    private static RenderType type;
    private static Vec3 cam = Vec3.ZERO;
    private static float pxPerBlock = 1000f;

    private FeatherFx() {}

    public static void register() {
        // Simulation is driven from the render hook, so feathers advance only while the level is
        // drawn.
        LevelRenderHooks.onCollectSubmits(FeatherFx::render);
    }

    /**
     * Scatters feathers along a beam, each released when the beam front reaches its
     * point along the path. A full beam throws more and stronger, plus a burst of 50
     * around the end point when the beam arrives there.
     */
    public static void onBeam(Vec3 start, Vec3 end, boolean full, double beamSpeed) {
        Vec3 d = end.subtract(start);
        double len = d.length();
        if (len < 0.5) return;
        Vec3 dir = d.normalize();
        // A vertical beam would make the cross product degenerate, so the x axis is used as "up"
        // instead.
        Vec3 up = Math.abs(dir.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 s1 = dir.cross(up).normalize(), s2 = dir.cross(s1).normalize();
        long now = System.nanoTime();
        // At least 2 are always thrown. Example: a 20-block beam gives min(46, 18) + 2 = 20 when
        // full, and min(14, 7) + 2 = 9 otherwise.
        int n = (int) Math.min(full ? 46 : 14, len * (full ? 0.9 : 0.35)) + 2;
        for (int i = 0; i < n; i++) {
            double t = 0.04 + 0.96 * RND.nextDouble(); // fraction along the beam
            double ang = RND.nextDouble() * Math.PI * 2;
            double r = (full ? 0.35 : 0.2) + RND.nextDouble() * (full ? 0.9 : 0.4);
            Vec3 off = s1.scale(Math.cos(ang) * r).add(s2.scale(Math.sin(ang) * r));
            Vec3 pos = start.add(d.scale(t)).add(off);
            Vec3 radial = off.normalize();
            // outward from the beam, a little along it and upward
            Vec3 gd = radial.add(dir.scale(0.35)).add(0, 0.3, 0);
            float u0 = (float) ((full ? 3.6 : 2.4) * (0.75 + 0.5 * RND.nextDouble()));
            // Release happens when the beam front, moving at beamSpeed blocks/s, reaches this
            // point, plus up to 0.12 s jitter. The start velocity is half the gust speed.
            PENDING.add(new Pending(now + (long) ((t * len / beamSpeed + RND.nextDouble() * 0.12) * 1e9),
                    pos, gd.normalize().scale(u0 * 0.5), gd, u0, 0.7f));
        }
        if (full) {
            // extra burst near the end point when the beam arrives
            long at = now + (long) (len / beamSpeed * 1e9);
            Vec3 c0 = end.subtract(dir.scale(0.6));
            for (int i = 0; i < 50; i++) {
                double ang = RND.nextDouble() * Math.PI * 2, el = 0.1 + RND.nextDouble() * 0.8;
                Vec3 gd = new Vec3(Math.cos(ang) * Math.cos(el), Math.sin(el) + 0.3, Math.sin(ang) * Math.cos(el));
                double r = 0.3 + 0.9 * RND.nextDouble(); // upward-biased hemisphere
                Vec3 p = c0.add(gd.normalize().scale(r)).add(0, 0.3, 0);
                float u0 = (float) (7.0 * (0.75 + 0.5 * RND.nextDouble()));
                PENDING.add(new Pending(at + (long) (RND.nextDouble() * 0.2e9), p,
                        gd.normalize().scale(u0 * 0.5), gd, u0, 1.2f));
            }
        }
    }

    /**
     * Releases n feathers from an upward-biased hemisphere around c0, between radii r0
     * and r1, over the next 0.15 s.
     */
    public static void burst(Vec3 c0, int n, float u0base, double r0, double r1) {
        long now = System.nanoTime();
        for (int i = 0; i < n; i++) {
            double ang = RND.nextDouble() * Math.PI * 2, el = 0.1 + RND.nextDouble() * 0.9;
            Vec3 gd = new Vec3(Math.cos(ang) * Math.cos(el), Math.sin(el) + 0.3, Math.sin(ang) * Math.cos(el));
            Vec3 p = c0.add(gd.normalize().scale(r0 + (r1 - r0) * RND.nextDouble()));
            float u0 = (float) (u0base * (0.75 + 0.5 * RND.nextDouble()));
            PENDING.add(new Pending(now + (long) (RND.nextDouble() * 0.15e9), p,
                    gd.normalize().scale(u0 * 0.5), gd, u0, 1.0f));
        }
    }

    private static Vec3 gentle() {
        return new Vec3((RND.nextDouble() * 2 - 1) * 0.15, 0.05 + RND.nextDouble() * 0.2, (RND.nextDouble() * 2 - 1) * 0.15);
    }

    private static void spawn(Vec3 p, Vec3 v, Vec3 gd, float u0, float tau) {
        if (LIVE.size() >= MAX) LIVE.remove(0);
        FeatherSim.Body b = FeatherSim.spawn(RND, variants(), (float) p.x, (float) p.y, (float) p.z,
                (float) v.x, (float) v.y, (float) v.z);
        // A non-positive gust speed spawns a feather with no gust and no kick.
        if (u0 > 0) {
            FeatherSim.gust(b, (float) gd.x, (float) gd.y, (float) gd.z, u0, tau, 0.10f, 1.2f + 1.5f * tau);
            b.kick(RND, 6f);
        }
        // Every feather spawned from the queue is charred; only orbiting feathers are not.
        LIVE.add(new Feather(b, true));
    }

    /** Parse once: variant count, cell size and per-variant boxes. */
    static int variants() {
        // variants is set to 1 before the file is read. A missing or unreadable file is then never
        // retried and keeps the fallback cell and box. A failure part-way keeps whatever fields
        // were read before it.
        if (variants < 0) {
            variants = 1;
            var rm = Minecraft.getInstance().getResourceManager();
            rm.getResource(Ronova.id("meshes/feather.json")).ifPresent(res -> {
                try (Reader r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    variants = Math.max(1, o.get("count").getAsInt());
                    cellW = o.getAsJsonArray("cell").get(0).getAsInt();
                    cellH = o.getAsJsonArray("cell").get(1).getAsInt();
                    JsonArray arr = o.getAsJsonArray("box");
                    boxes = new int[arr.size()][4];
                    for (int i = 0; i < boxes.length; i++)
                        for (int k = 0; k < 4; k++) boxes[i][k] = arr.get(i).getAsJsonArray().get(k).getAsInt();
                } catch (Exception e) {
                    Ronova.LOGGER.warn("feather.json: {}", e.toString());
                }
            });
        }
        return variants;
    }

    // ---- sim: 240 Hz fixed step over rendered dt ------------------------------
    private static final Vector3f WIND = new Vector3f();
    private static void wind(Vector3f p, float t, float seed) {
        float x = p.x * 0.35f, z = p.z * 0.35f;
        WIND.set(
            0.18f * (float) (Math.sin(t * 0.7 + z + seed) + 0.5 * Math.sin(t * 1.9 + x * 2.1)),
            0.06f * (float) Math.sin(t * 1.3 + x + z),
            0.18f * (float) (Math.cos(t * 0.6 + x * 1.3 + seed) + 0.5 * Math.sin(t * 2.3 + z * 1.7)));
    }

    private static void simulate(Minecraft mc) {
        long now = System.nanoTime();
        // The first frame gets dt 0. A long hitch counts as at most 0.1 s, so the sim never jumps
        // far in one frame.
        float dt = lastNs < 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        // lastNs is still updated while paused, so the time spent paused is not fed into the next
        // frame's dt.
        if (mc.isPaused()) return;

        // spawn queued feathers whose time has come
        Iterator<Pending> pendingIt = PENDING.iterator();
        while (pendingIt.hasNext()) {
            Pending p = pendingIt.next();
            if (now >= p.at()) { spawn(p.pos(), p.vel(), p.gustDir(), p.gustU0(), p.gustTau()); pendingIt.remove(); }
        }

        acc += dt;
        float t = (float) ((now / 1e9) % 10000.0);
        // One step is 1/240 s. Because dt is capped at 0.1 s, a frame runs at most 24 steps, and
        // the remainder below one step carries over in acc.
        while (acc >= 0.004166667f) {
            acc -= 0.004166667f;
            // Landed and orbiting feathers skip physics. WIND is shared scratch, filled just
            // before each step.
            for (Feather f : LIVE) if (f.rest < 0 && f.orbit == null) { wind(f.b.p, t, f.b.seed); FeatherSim.step(f.b, WIND); }
        }
        Iterator<Feather> liveIt = LIVE.iterator();
        while (liveIt.hasNext()) {
            Feather f = liveIt.next();
            f.age += dt;
            if (f.orbit != null) {
                if (f.age > f.orbit.switchS) { liveIt.remove(); continue; } // orbit over: out of the pool
                fly(mc, f); continue;
            }
            if (f.rest >= 0) f.rest += dt;
            else if (touching(mc, f.b.p)) { f.rest = 0f; f.b.v.zero(); }
            // A landed feather is removed once rest passes REST, which is when its alpha has
            // reached 0.
            if (f.age > LIFE || f.rest > REST) liveIt.remove();
        }
    }

    private static boolean touching(Minecraft mc, Vector3f p) {
        if (mc.level == null) return false;
        // The probe point is 0.02 below the feather, so a feather resting on a surface still
        // registers.
        BlockPos bp = BlockPos.containing(p.x, p.y - 0.02, p.z);
        BlockState st = mc.level.getBlockState(bp);
        if (!st.getFluidState().isEmpty()) return true; // fluid counts as ground
        VoxelShape shape = st.getCollisionShape(mc.level, bp);
        // A block counts only if the probe point's height within it is at or below the top of its
        // collision shape.
        return !shape.isEmpty() && (p.y - 0.02 - bp.getY() <= shape.max(Direction.Axis.Y));
    }

    // ---- render --------------------------------------------------------------
    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the level drops every feather, live and queued.
        if (mc.level == null) { LIVE.clear(); PENDING.clear(); return; }
        simulate(mc);
        if (LIVE.isEmpty()) return;
        type = FxTypes.softNoCull(TEX);
        float tanHalf = (float) Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        // Projection scale in pixels per block at distance 1. Example: a window 1080 px high with
        // 70° FOV gives 540 / tan 35°, about 771. The 0.2 floor bounds the scale at very narrow
        // FOV.
        pxPerBlock = (mc.getWindow().getHeight() / 2f) / Math.max(0.2f, tanHalf); // projection scale
        cam = ctx.levelState().cameraRenderState.pos;

        // The geometry callback may run after this method returns, so it iterates over a copy.
        List<Feather> snap = new ArrayList<>(LIVE); // render state outlives this frame's list mutations
        float time = (float) ((System.nanoTime() / 1e9) % 10000.0);
        PoseStack ps = new PoseStack();
        ctx.submitNodeCollector().order(2).submitCustomGeometry(ps, type, (pose, buf) -> {
            for (Feather f : snap) {
                if (f.orbit != null && f.alpha() <= 0.004f) continue; // orbiting feather not visible
                float body = f.body(), rim = f.rim();
                // Layer order: 1) glow bleed  2) body blade  3) ember bed  4) burning edge.
                float glowA = f.charred ? 0.15f + 0.45f * f.ember() : 0.6f;
                mesh(pose, buf, f, time, 1, 0.95f, 0.08f, 0.10f, glowA);   // glow bleed
                mesh(pose, buf, f, time, 0, body, body, body, 1.0f);        // body blade
                float heat = f.heat();
                if (heat > 0.01f) mesh(pose, buf, f, time, 3, 0.85f, 0.10f, 0.08f, heat); // ember bed
                if (rim > 0.01f) mesh(pose, buf, f, time, 2, 1.0f, 0.16f, 0.10f, rim);   // glowing burning edge
            }
        });
    }

    // vertex lattice scratch, reused for every mesh
    private static final Vector3f[][] P = new Vector3f[NL + 1][NW + 1];
    static {
        for (int i = 0; i <= NL; i++) for (int j = 0; j <= NW; j++) P[i][j] = new Vector3f();
    }
    private static final Vector3f A = new Vector3f(), C = new Vector3f(), N = new Vector3f(),
            T0 = new Vector3f(), T1 = new Vector3f(), NRM = new Vector3f();

    static final int ROW_FEATHER = 0, ROW_GLOW = 1, ROW_RIM = 2, ROW_HOT = 3, ROWS = 4;
    static int[] atlasSize() { variants(); return new int[] {cellW * boxes.length, cellH * ROWS}; }

    /** A row's UV rectangle in the atlas and the blade's world-space size and camber. */
    record Frame(float u0, float u1, float vTop, float vBot, float length, float width, float phiMax) {}

    /** UV/geometry mapping for one feather variant and atlas row. */
    static Frame frame(FeatherSim.Body fb, int layer) {
        variants();
        // There may be fewer boxes than variants, so higher variant indices reuse the last box.
        int variant = Math.min(fb.variant, boxes.length - 1);
        int[] bx = boxes[variant];
        float bw = bx[2] - bx[0], bh = bx[3] - bx[1];
        // Only the glow row is padded, giving the blurred bleed room beyond the blade.
        float m = layer == 1 ? GLOW_M : 0f;
        float pu0 = Math.max(0, bx[0] - m), pu1 = Math.min(cellW, bx[2] + m);
        float pv0 = Math.max(0, bx[1] - m), pv1 = Math.min(cellH, bx[3] + m);
        // Example with the fallback box (33 by 244 px) on the glow row: the padded height is 256
        // px, so L is about 1.05 × length. The padded width is 61 px, so W is 0.25 × length,
        // against about 0.135 × length for the unpadded body.
        float L = fb.length * (pv1 - pv0) / bh;             // plane length scaled with the padded box
        float W = fb.length * (bw / bh) * (pu1 - pu0) / bw; // width keeps the box's aspect ratio
        // The last factor is the padding ratio, so the body row gets 1.25 × curl and the wider
        // glow row bends proportionally more.
        float phiMax = 1.25f * fb.curl * W / (fb.length * bw / bh);
        // Variants sit side by side across the atlas and the four rows are stacked vertically,
        // each one cell high.
        float row = layer * cellH, ATL_W = cellW * boxes.length, ATL_H = cellH * ROWS;
        return new Frame((variant * cellW + pu0) / ATL_W, (variant * cellW + pu1) / ATL_W,
                (row + pv0) / ATL_H, (row + pv1) / ATL_H, L, W, phiMax);
    }

    /**
     * Builds the (nl+1)×(nw+1) lattice of a feather: the spine bends along the normal
     * with constant segment length plus a speed-dependent wave, and across the width
     * the blade is cambered on a circular arc. The lattice is centred on the body position.
     */
    static void shape(FeatherSim.Body fb, float time, Frame fr, int nl, int nw, Vector3f[][] out) {
        fb.axis(0, SA); // length axis
        fb.axis(1, SC); // width axis
        fb.axis(2, SN); // normal

        float L = fr.length(), W = fr.width(), phiMax = fr.phiMax();
        float bend = (0.25f + 0.9f * fb.curl) * fb.bendSign;
        // The wave amplitude grows with speed and saturates at 1.2 blocks/s.
        float wave = 0.18f * Math.min(1f, fb.v.length() / 1.2f);
        float ds = L / nl, ax = 0, nz = 0, mx, mz;
        float[] ca = new float[nl + 1], cn = new float[nl + 1], be = new float[nl + 1];
        for (int i = 0; i <= nl; i++) {
            float t = (float) i / nl;
            float beta = bend * t * t + wave * (float) Math.sin(6f * t - 9f * time + fb.seed) * t;
            be[i] = beta; ca[i] = ax; cn[i] = nz;
            // Each segment keeps length ds whatever its angle, so the spine length stays L however
            // far it bends. ca and cn hold each point before advancing, so point 0 sits at the
            // origin.
            ax += ds * (float) Math.cos(beta); nz += ds * (float) Math.sin(beta);
        }
        // Half the spine's end point is used as the centre, so fb.p lands midway along the chord.
        mx = ax / 2; mz = nz / 2;

        for (int i = 0; i <= nl; i++) {
            float cosB = (float) Math.cos(be[i]), sinB = (float) Math.sin(be[i]);
            for (int j = 0; j <= nw; j++) {
                float u = (float) j / nw * 2 - 1;
                float lc, ln;
                if (phiMax > 1e-3f) {
                    // An arc of angle phiMax on radius 1/k has length phiMax/k = W/2, so bending
                    // does not stretch the width.
                    float k = phiMax / (W / 2); // arc curvature: the half-width stays W/2 along the arc
                    float ph = u * phiMax;
                    lc = (float) Math.sin(ph) / k;
                    ln = (1 - (float) Math.cos(ph)) / k * fb.bendSign; // camber on the bend side
                } else {
                    lc = u * W / 2; ln = 0;
                }
                // The camber offset is rotated into the spine's local frame at this point, so it
                // stays perpendicular to a bent spine.
                float pa = ca[i] - mx - ln * sinB;   // rotate the camber by the spine's own angle
                float pn = cn[i] - mz + ln * cosB;
                out[i][j].set(fb.p).add(S0.set(SA).mul(pa)).add(S1.set(SC).mul(lc)).add(S2.set(SN).mul(pn));
            }
        }
    }
    // scratch vectors for shape()
    private static final Vector3f SA = new Vector3f(), SC = new Vector3f(), SN = new Vector3f(),
            S0 = new Vector3f(), S1 = new Vector3f(), S2 = new Vector3f();

    /**
     * Emits one atlas row of a feather as a quad grid, coloured r,g,b with the
     * feather's alpha scaled by aMul.
     */
    private static void mesh(PoseStack.Pose pose, VertexConsumer buf, Feather f, float time,
                             int layer, float r, float g, float b, float aMul) {
        boolean glow = layer == 1;
        float alpha = f.alpha() * aMul;
        if (alpha <= 0.01f) return;
        FeatherSim.Body fb = f.b;
        Frame fr = frame(fb, layer);

        // adaptive tessellation: spend segments on the feathers that are big on screen
        float dist = (float) Math.sqrt((fb.p.x - cam.x) * (fb.p.x - cam.x)
                + (fb.p.y - cam.y) * (fb.p.y - cam.y) + (fb.p.z - cam.z) * (fb.p.z - cam.z));
        float px = fb.length / Math.max(0.3f, dist) * pxPerBlock;
        // Example: a feather spanning 30 px gets ceil(30/6) = 5 spanwise segments. It needs 54 px
        // or more for all 10, and it never gets fewer than 3.
        int nl = Math.max(3, Math.min(NL, (int) Math.ceil(px / 6f)));
        int nw = px > 48f ? NW : px > 20f ? 3 : 2;
        shape(fb, time, fr, nl, nw, P);

        // Offset the extra layers along the view ray so they don't z-fight the body:
        // the glow sits behind it, the ember bed and the rim slightly in front.
        if (layer != 0) {
            // T0 points from the camera to the feather. A positive offset pushes the glow away
            // from the viewer, and negative offsets pull the ember bed and rim towards it, with
            // the rim the nearest.
            float off = glow ? 0.04f : (layer == 3 ? -0.005f : -0.01f);
            T0.set((float) (fb.p.x - cam.x), (float) (fb.p.y - cam.y), (float) (fb.p.z - cam.z)).normalize(off);
            for (int i = 0; i <= nl; i++) for (int j = 0; j <= nw; j++) P[i][j].add(T0);
        }

        float u0 = fr.u0(), u1 = fr.u1(), vTop = fr.vTop(), vBot = fr.vBot();
        for (int i = 0; i < nl; i++) {
            // Spine point 0 samples vBot, so the texture runs bottom to top along the spine.
            float v0 = vBot + (vTop - vBot) * i / nl, v1 = vBot + (vTop - vBot) * (i + 1) / nl;
            for (int j = 0; j < nw; j++) {
                float uu0 = u0 + (u1 - u0) * j / nw, uu1 = u0 + (u1 - u0) * (j + 1) / nw;
                // face normal from the quad diagonals
                Vector3f p00 = P[i][j], p01 = P[i][j + 1], p11 = P[i + 1][j + 1], p10 = P[i + 1][j];
                T0.set(p11).sub(p00); T1.set(p01).sub(p10);
                T0.cross(T1, NRM).normalize();
                vtx(pose, buf, p00, uu0, v0, NRM, 1f, r, g, b, alpha);
                vtx(pose, buf, p10, uu0, v1, NRM, 1f, r, g, b, alpha);
                vtx(pose, buf, p11, uu1, v1, NRM, 1f, r, g, b, alpha);
                vtx(pose, buf, p01, uu1, v0, NRM, 1f, r, g, b, alpha);
            }
        }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vector3f p, float u, float v,
                            Vector3f n, float s, float r, float g, float b, float a) {
        // Positions are made camera-relative here, against a fresh identity pose.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Clamped smoothstep: 0.25 maps to about 0.156, and 0.5 maps to 0.5.
     */
    private static float smooth(float x) { x = x < 0 ? 0 : Math.min(1, x); return x * x * (3 - 2 * x); }
}
