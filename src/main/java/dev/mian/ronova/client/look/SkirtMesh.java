/*
 * Builds a skirt surface each frame as a grid of nth+1 columns by nv+1 rows, then draws it as
 * quads. Frame.of turns the render state and the body and leg parts into a rotation and center for
 * the skirt. build starts each column on a superellipse waist ring and steps it down nv equal
 * segments, steering each step with splay, ground, drag, spread and flutter, then pushing it out
 * of the leg box and out of an optional under-skirt. Grid points are stored in body space in pos,
 * and a second pass writes scaled positions and smooth normals into verts for render to emit.
 * pushOutside reads another instance's pos, so an under-skirt must be built earlier in the same
 * frame for its data to be current.
 */
package dev.mian.ronova.client.look;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/** Skirt mesh, rebuilt every frame from the physics pose. */
public final class SkirtMesh {
    private static final float PX = 1f / 16f;
    /**
     * DOWN_MIX tilts the flat outward direction; SETTLE is the height band over which steps blend
     * from splayed to flat as a point nears the ground.
     */
    private static final float DOWN_MIX = 0.03f, SETTLE = 3.0f;
    private static final float DRAG_CAP = 1.35f, DRAG_CAP_FWD = 0.9f;
    private static final float SPREAD = 0.45f, LEG_X = 4.6f, LEG_Z = 2.4f;
    private static final float WATER_SPLAY = 0.4f, WATER_AXIS = 0.7f;
    private static final float OVER_MARGIN = 0.6f;
    private static final Vector3f T_MODEL = new Vector3f(0f, -24.016f, 0f);

    /**
     * nth is the number of column gaps across the span and nv the number of segments down each
     * column, so the grid has (nth+1)*(nv+1) points.
     */
    private final int nth, nv;
    private final float waistY, waistRx, waistRz, waistN;
    private final float restBack, restLift;
    private final float spanRad, splayC, splayS, lMax, hover, groundRest;
    private final int[] quads;
    /**
     * Per-vertex records of 8 floats: position at 0 to 2, UV at 3 and 4 (kept from the group
     * data), normal at 5 to 7.
     */
    private final float[] verts;
    /**
     * Body-space grid positions, 3 floats per point, laid out by idx.
     */
    private final float[] pos;

    /**
     * a maps skirt space to model space and at is its transpose, which inverts it because it is a
     * pure rotation. q and qt are the same for the spin alone, without body angles; c is the body
     * center and u0 the rotation pivot offset.
     */
    public record Frame(Matrix3f a, Matrix3f at, Vector3f c,
                        Matrix3f q, Matrix3f qt, Vector3f u0, float legZ) {
        /**
         * Shared result for the unrotated case; callers must not mutate its matrices or vectors.
         */
        private static final Frame IDENTITY = new Frame(new Matrix3f(), new Matrix3f(), new Vector3f(),
                new Matrix3f(), new Matrix3f(), new Vector3f(), 0f);

        public static Frame of(AvatarRenderState state, ModelPart body, ModelPart leg) {
            Matrix3f spin = new Matrix3f();
            Vector3f shift = new Vector3f();
            boolean rotated = false;
            if (state.isFallFlying) {
                float sc = state.fallFlyingScale();
                if (!state.isAutoSpinAttack) spin.rotateX((float) Math.toRadians(sc * (-90f - state.xRot)));
                if (state.shouldApplyFlyingYRot) spin.rotateY(state.flyingYRot);
                rotated = true;
            } else if (state.swimAmount > 0f) {
                float target = state.isInWater ? -90f - state.xRot : -90f;
                spin.rotateX((float) Math.toRadians(state.swimAmount * target));
                if (state.isVisuallySwimming) shift.set(0f, -16f, 4.8f);
                rotated = true;
            }
            // body-bone pose rotates the whole torso group too
            boolean bodyMoved = body.x != 0f || body.y != 0f || body.z != 0f
                    || body.xRot != 0f || body.yRot != 0f || body.zRot != 0f;
            // Nothing rotated or moved, so the identity frame gives the same result without
            // allocating.
            if (!rotated && !bodyMoved && leg.z == 0f) return IDENTITY;
            Matrix3f flip = new Matrix3f().scaling(-1f, -1f, 1f);
            // Conjugating by diag(-1,-1,1) carries the spin into the model's axes, whose x and y
            // point the other way.
            Matrix3f rot = new Matrix3f(flip).mul(spin).mul(flip);
            Vector3f shiftRot = new Vector3f(shift);
            spin.transform(shiftRot);
            flip.transform(shiftRot);
            Vector3f pivot = new Vector3f(T_MODEL);
            rot.transform(pivot);
            // pivot = rot·T - T + rotated shift, so a point p maps to rot·(p - T) + T + shift, a
            // rotation about T_MODEL plus the swim shift.
            pivot.add(shiftRot).sub(T_MODEL);
            // a = q · ZYX(body angles)
            Matrix3f bodyAngles = new Matrix3f().rotationZYX(body.zRot, body.yRot, body.xRot);
            Matrix3f full = new Matrix3f(rot).mul(bodyAngles);
            Vector3f center = new Vector3f(body.x, body.y, body.z);
            rot.transform(center);
            center.add(pivot);
            return new Frame(full, new Matrix3f(full).transpose(), center, rot, new Matrix3f(rot).transpose(),
                    pivot, leg.z);
        }
    }

    /**
     * Missing required keys make p.get return null, so construction fails; angles arrive in
     * degrees. verts is cloned because build overwrites it, while quads stays shared with the
     * group.
     */
    SkirtMesh(JsonObject p, WingMesh.Group g) {
        nth = p.get("nth").getAsInt();
        nv = p.get("nv").getAsInt();
        waistY = p.get("waist_y").getAsFloat();
        waistRx = p.get("waist_rx").getAsFloat();
        waistRz = p.get("waist_rz").getAsFloat();
        waistN = p.has("waist_n") ? p.get("waist_n").getAsFloat() : 2f;
        restBack = p.has("rest_back") ? p.get("rest_back").getAsFloat() : 0f;
        restLift = p.has("rest_lift") ? p.get("rest_lift").getAsFloat() : 0f;
        spanRad = (float) Math.toRadians(p.get("span").getAsDouble());
        splayC = (float) Math.toRadians(p.get("splay_c").getAsDouble());
        splayS = (float) Math.toRadians(p.get("splay_s").getAsDouble());
        lMax = p.get("l_max").getAsFloat();
        hover = p.get("hover").getAsFloat();
        // ground level relative to the hover height
        groundRest = p.get("ground").getAsFloat() - hover;
        quads = g.q();
        verts = g.v().clone();
        pos = new float[(nth + 1) * (nv + 1) * 3];
    }

    /**
     * Single lazily created instance, with one pos and verts buffer reused by every render call.
     */
    private static SkirtMesh instance;
    public static SkirtMesh get() {
        if (instance == null) {
            WingMesh m = WingMesh.skirt();
            instance = new SkirtMesh(m.params(), m.group("skirt"));
        }
        return instance;
    }

    public void render(SkirtPhysics.Pose phys, Frame frame, SkirtMesh under,
                       PoseStack.Pose pose, VertexConsumer buf, int light, int overlay) {
        build(phys, frame, under);
        int[] q = quads;
        for (int i = 0; i < q.length; i += 4) {
            vertex(q[i], pose, buf, light, overlay);
            vertex(q[i + 1], pose, buf, light, overlay);
            vertex(q[i + 2], pose, buf, light, overlay);
            vertex(q[i + 3], pose, buf, light, overlay);
        }
    }

    /**
     * Fills pos column by column, then derives verts. An under-skirt passed here must already hold
     * this frame's pos, and must not be this same instance.
     */
    private void build(SkirtPhysics.Pose phys, Frame frame, SkirtMesh under) {
        SkirtPhysics.Ground field = phys.ground();
        // rest offsets: lift and pull back
        Vector3f drag = new Vector3f(phys.drag()).add(0f, -restLift, restBack);
        float flutter = phys.flutter(), time = phys.time(), water = phys.water();
        float ds = lMax / nv;

        // cone axis: vertical, blended toward body-up in water
        Vector3f axisBody = new Vector3f(0f, 1f, 0f);
        frame.a().transform(axisBody);
        // Blends world up toward body up by 0.7 × water, so fully submerged skirts follow the
        // torso 70%.
        Vector3f axis = new Vector3f(0f, 1f, 0f).lerp(axisBody, WATER_AXIS * water).normalize();
        Vector3f up = new Vector3f(0f, 1f, 0f);
        Vector3f p = new Vector3f(), pb = new Vector3f(), dir = new Vector3f(), h = new Vector3f(),
                hFlat = new Vector3f(), tan = new Vector3f(), tmp = new Vector3f();

        for (int i = 0; i <= nth; i++) {
            // Columns are evenly spaced in theta from -span to +span; e.g. nth = 8 puts column 4
            // at theta = 0, where hx = 0 and hz = 1.
            float theta = -spanRad + 2f * spanRad * i / nth;
            float hx = (float) Math.sin(theta), hz = (float) Math.cos(theta);
            float k = Math.abs(theta) / spanRad;
            // k runs from 0 at the middle column to 1 at the edges, so splay goes from splayC to
            // splayS, plus 0.4 rad when fully in water.
            float splay = splayC + (splayS - splayC) * k + WATER_SPLAY * water;
            h.set(hx, 0f, hz);
            frame.a().transform(h);
            hFlat.set(h.x, 0f, h.z);
            // If the rotated direction points nearly straight up or down, its horizontal part
            // vanishes, so the unrotated direction is used instead.
            if (hFlat.lengthSquared() < 1e-6f) hFlat.set(hx, 0f, hz);
            hFlat.normalize();
            // horizontal outward, orthogonalised against the cone axis (splay in axis plane)
            tmp.set(axis).mul(h.dot(axis));
            h.sub(tmp);
            if (h.lengthSquared() < 1e-6f) h.set(hFlat);
            h.normalize();
            axis.cross(h, tan).normalize();   // tangent = across the span
            float sinS = (float) Math.sin(splay), cosS = (float) Math.cos(splay);
            // f is the cone direction: axis tilted by the splay angle toward h.
            float fx = axis.x * cosS + h.x * sinS, fy = axis.y * cosS + h.y * sinS, fz = axis.z * cosS + h.z * sinS;
            float fl = (float) Math.sqrt(1 + DOWN_MIX * DOWN_MIX);
            float gx = hFlat.x / fl, gy = DOWN_MIX / fl, gz = hFlat.z / fl;   // flat outward with a slight down-mix
            float w = waistY;
            // superellipse waist ring (N=2 by default = ellipse; higher N = flatter side walls)
            float rw = (float) (1.0 / Math.pow(Math.pow(Math.abs(hx) / waistRx, waistN)
                                              + Math.pow(Math.abs(hz) / waistRz, waistN), 1.0 / waistN));
            p.set(hx * rw, w, hz * rw);
            frame.a().transform(p).add(frame.c());
            putBody(i, 0, p, frame, pb);
            for (int j = 1; j <= nv; j++) {
                float s = (float) j / nv;
                // Ground is the larger of the rest level and the sampled field height, and it caps
                // y below (p.y is clamped to it), so larger y is lower.
                float ground = Math.max(groundRest, field.px(p.x, p.z) - (24f - groundRest));
                // w2 is 1 when a point is SETTLE or more above ground and 0 at the ground; e.g.
                // 1.5 units above gives 0.5, half cone and half flat.
                float w2 = clamp((ground - p.y) / SETTLE);
                dir.set(fx * w2 + gx * (1f - w2), fy * w2 + gy * (1f - w2), fz * w2 + gz * (1f - w2));
                // Drag weight grows down the column, from 0.45 near the waist to 1 at the hem.
                float sw = 0.45f + 0.55f * s;
                float dl = drag.length();
                float fwd = dl > 1e-6f ? clamp(-drag.z / dl) : 0f;
                // drag cap shrinks from 1.35 to 0.9 as the drag points forward
                float cap = DRAG_CAP + (DRAG_CAP_FWD - DRAG_CAP) * fwd;
                // kd scales the drag so its length is at most cap; e.g. length 2.7 against cap
                // 1.35 gives kd = 0.5.
                float kd = dl > cap ? cap / dl : 1f;
                dir.add(drag.x * kd * sw, drag.y * kd * sw, drag.z * kd * sw);
                // sideways spread scales with drag speed and fades as the drag points forward
                float spread = SPREAD * sw * Math.min(1f, dl) * (1f - fwd);
                dir.add(hFlat.x * spread, 0f, hFlat.z * spread);
                if (flutter > 0f) {
                    // The phase advances with time, across columns (theta × 2) and down rows (s ×
                    // 4); water slows the rate by up to half.
                    float ph = (float) (Math.PI * 2 * (0.45 * (1 - 0.5 * water) * time) + theta * 2 + s * 4);
                    // Amplitudes scale with s², so the waist stays still and the hem moves most.
                    float amp = flutter * s * s * ((float) Math.sin(ph) + 0.4f * (float) Math.sin(ph * 2.1f + 0.8f));
                    float bulge = SPREAD * flutter * s * s * (float) Math.sin(ph * 0.6f + 1f);
                    dir.add(tan.x * amp + h.x * bulge, tan.y * amp + h.y * bulge, tan.z * amp + h.z * bulge);
                }
                // Every step is exactly ds long before clamps and pushes, so an unobstructed
                // column reaches lMax.
                dir.normalize().mul(ds);
                p.add(dir);
                if (p.y > ground) p.y = ground;
                legs(p, frame, tmp);
                // push out of the under-skirt's surface
                putBody(i, j, p, frame, pb);
                if (under != null && under.pushOutside(pb)) {
                    // The pushed body-space point goes back into model space so the next step
                    // starts from it, and the pushed position replaces the stored one.
                    p.set(pb);
                    frame.a().transform(p).add(frame.c());
                    put(i, j, pb);
                }
            }
        }

        // pass 2 — per-vertex smooth normal from central difference tangents on the grid (du × dv)
        for (int i = 0; i <= nth; i++) {
            for (int j = 0; j <= nv; j++) {
                // Neighbour indices are clamped at the grid edges, turning the central difference
                // into a one-sided one there.
                int ia = idx(Math.min(nth, i + 1), j), ib = idx(Math.max(0, i - 1), j);
                int ic = idx(i, Math.min(nv, j + 1)), id = idx(i, Math.max(0, j - 1));
                float dux = pos[ia] - pos[ib], duy = pos[ia+1] - pos[ib+1], duz = pos[ia+2] - pos[ib+2];
                float dvx = pos[ic] - pos[id], dvy = pos[ic+1] - pos[id+1], dvz = pos[ic+2] - pos[id+2];
                float nx = duy * dvz - duz * dvy, ny = duz * dvx - dux * dvz, nz = dux * dvy - duy * dvx;
                // The tiny addend keeps a degenerate patch from dividing by zero.
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9f;
                // Assumes verts lists grid points in the same column-major order as pos.
                int o = (i * (nv + 1) + j) * 8;
                int pi = idx(i, j);
                verts[o + 0] = pos[pi] * PX;
                verts[o + 1] = pos[pi + 1] * PX;
                verts[o + 2] = pos[pi + 2] * PX;
                verts[o + 5] = nx / nl;
                verts[o + 6] = ny / nl;
                verts[o + 7] = nz / nl;
            }
        }
    }

    /** Keeps a vertex out of the leg box by pushing it out along the shallower axis. */
    static void legs(Vector3f p, Frame frame, Vector3f act) {
        act.set(p).sub(frame.u0());
        frame.qt().transform(act);
        if (act.y <= 11f || act.y > 24.5f) return;
        float dx = LEG_X - Math.abs(act.x);
        float dz = LEG_Z - Math.abs(act.z - frame.legZ());
        if (dx <= 0 || dz <= 0) return;
        if (dz < dx) act.z = frame.legZ() + Math.copySign(LEG_Z, act.z - frame.legZ() == 0 ? 1 : act.z - frame.legZ());
        else act.x = Math.copySign(LEG_X, act.x == 0 ? 1 : act.x);
        frame.q().transform(act);
        p.set(act).add(frame.u0());
    }

    /** In body space: pushes pb out horizontally if it lies inside this skirt's surface at its azimuth. */
    boolean pushOutside(Vector3f pb) {
        // atan2(x, z) matches the sin/cos column layout of build; a margin of 0.02 rad still
        // accepts points just past the edge columns.
        float theta = (float) Math.atan2(pb.x, pb.z);
        if (Math.abs(theta) > spanRad + 0.02f) return false;
        // nearest column for this azimuth (columns are evenly spaced in theta)
        int i = Math.round((theta + spanRad) / (2 * spanRad) * nth);
        i = Math.max(0, Math.min(nth, i));
        int base = idx(i, 0);
        float r;
        float y = pb.y;
        // above the waist: waist radius; below it: interpolate the radius along the column at this height
        if (y <= pos[base + 1]) {
            r = (float) Math.hypot(pos[base], pos[base + 2]);
        } else {
            r = -1f;
            // Finds the first row at or below y and interpolates the radius between it and the row
            // before; this assumes y grows down the column.
            for (int j = 1; j <= nv; j++) {
                int o = idx(i, j), o0 = idx(i, j - 1);
                float y1 = pos[o + 1], y0 = pos[o0 + 1];
                if (y <= y1) {
                    float t = y1 - y0 > 1e-4f ? (y - y0) / (y1 - y0) : 1f;
                    float r0 = (float) Math.hypot(pos[o0], pos[o0 + 2]);
                    float r1 = (float) Math.hypot(pos[o], pos[o + 2]);
                    r = r0 + (r1 - r0) * t;
                    break;
                }
            }
            if (r < 0f) return false;   // below the skirt bottom — not inside
        }
        float rp = (float) Math.hypot(pb.x, pb.z);
        float need = r + OVER_MARGIN;
        if (rp >= need || rp < 1e-4f) return false;
        // Scales the point radially to sit OVER_MARGIN outside; e.g. r = 5, rp = 4 gives need 5.6
        // and k = 1.4. Points on the axis are skipped to avoid dividing by zero.
        float k = need / rp;
        pb.x *= k;
        pb.z *= k;
        return true;
    }

    /**
     * Column-major: column i holds rows 0..nv consecutively, 3 floats each.
     */
    private int idx(int i, int j) {
        return (i * (nv + 1) + j) * 3;
    }

    float restBack() { return restBack; }
    float restLift() { return restLift; }
    float splayC() { return splayC; }
    float splayS() { return splayS; }
    float spanRad() { return spanRad; }
    /**
     * Must stay in step with the waist formula in build.
     */
    float ringRadius(float theta) {   // same shape as build(): superellipse in x/z
        float hx = (float) Math.sin(theta), hz = (float) Math.cos(theta);
        return (float) (1.0 / Math.pow(Math.pow(Math.abs(hx) / waistRx, waistN)
                                     + Math.pow(Math.abs(hz) / waistRz, waistN), 1.0 / waistN));
    }

    /** model → body space (origin at body center) */
    private void putBody(int i, int j, Vector3f pU, Frame frame, Vector3f pb) {
        pb.set(pU).sub(frame.c());
        frame.at().transform(pb);
        put(i, j, pb);
    }

    private void put(int i, int j, Vector3f p) {
        int o = idx(i, j);
        pos[o] = p.x;
        pos[o + 1] = p.y;
        pos[o + 2] = p.z;
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : Math.min(x, 1f);
    }

    /**
     * Shared by every skirt vertex of every instance.
     */
    public static int tint = 0xFFFFFFFF;

    /**
     * idx is a vertex number into the 8-float records, not a grid index.
     */
    private void vertex(int idx, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay) {
        int o = idx * 8;
        buf.addVertex(pose, verts[o + 0], verts[o + 1], verts[o + 2])
                .setColor(tint)
                .setUv(verts[o + 3], verts[o + 4])
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, verts[o + 5], verts[o + 6], verts[o + 7]);
    }
}
