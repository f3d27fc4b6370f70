package dev.mian.ronova.client.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * The petals: one quad-grid strip per petal slot (and its mirror when paired), hanging from the
 * waist ring. Each grid point starts at the hip on the ring, pushed outside the dress where there
 * is one, then follows the splay cone or, further down, a trail bent by the ground, the drag,
 * an outward spread and the flutter.
 *
 * <p>Rebuilt on every render; the reused scratch assumes a single render thread.
 */
public final class PetalsMesh {

    /**
     * Model px to blocks, at 16 px per block.
     */
    private static final float PX = 1.0f / 16.0f;
    private static final int NC = 4;      // cross cells, NC+1 = 5 rows (4 quads wide)
    private static final int NV = 14;     // along cells, NV+1 = 15 rows (14 quads long)
    private static final int NT = 12;     // integration steps along the trail
    private static final float DOWN_MIX = 0.03f;
    private static final float SETTLE = 3.0f;
    private static final float DRAG_CAP = 1.35f;
    private static final float DRAG_CAP_FWD = 0.9f;
    private static final float SPREAD = 0.45f;
    private static final float WATER_SPLAY = 0.4f;
    private static final float WATER_AXIS = 0.7f;
    private static final float OVER = 0.35f;        // minimum distance (px) the hip sits outside the dress ring
    private static final float SPLAY_OVER = 3.0f;   // extra splay beyond the dress's own (deg)

    /**
     * A single shared instance, since its scratch arrays are reused on every render.
     */
    private static final PetalsMesh INSTANCE = new PetalsMesh();

    public static PetalsMesh get() {
        return INSTANCE;
    }

    /**
     * Vertex i here is grid point i in px, at (c * (NV + 1) + j), so emit can index both the same
     * way.
     */
    private final float[] v = new float[(NC + 1) * (NV + 1) * 8]; // x,y,z,u,v,nx,ny,nz per grid vertex
    private final float[] px = new float[(NC + 1) * (NV + 1) * 3]; // body-mesh-local positions, rebuilt each side and read back for the normal pass
    private final Vector3f axis = new Vector3f();
    private final Vector3f pt = new Vector3f();
    private final Vector3f pb = new Vector3f();
    private final Vector3f dir = new Vector3f();
    private final Vector3f h = new Vector3f();
    private final Vector3f hFlat = new Vector3f();
    private final Vector3f tan = new Vector3f();
    private final Vector3f tmp = new Vector3f();
    private final Vector3f nU = new Vector3f();
    private final Vector3f dCone = new Vector3f();

    private PetalsMesh() {}

    /** Draw every slot with a valid cell, and its mirror when paired. */
    public void render(SkirtPhysics.Pose phys, SkirtMesh.Frame frame, SkirtMesh dress,
                       PoseStack.Pose pose, VertexConsumer buf, int light, int overlay) {
        PetalLayout lay = PetalLayout.current();
        for (PetalLayout.Petal p : lay.petals) {
            // Cells are numbered from 1. A slot whose cell is out of range is skipped rather than
            // failing.
            if (p.cell() < 1 || p.cell() > lay.cells.size()) continue;
            // Both sides share v and px, so each side must be emitted before the mirror build
            // overwrites it.
            build(lay, p, 1, phys, frame, dress);
            emit(pose, buf, light, overlay);
            if (p.pair()) {
                build(lay, p, -1, phys, frame, dress);
                emit(pose, buf, light, overlay);
            }
        }
    }

    /** Fill {@link #v} for one side of a slot. */
    private void build(PetalLayout lay, PetalLayout.Petal p, int side,
                       SkirtPhysics.Pose phys, SkirtMesh.Frame f, SkirtMesh dress) {
        PetalLayout.Cell cell = lay.cells.get(p.cell() - 1);
        float cw = cell.x1() - cell.x0(), ch = cell.y1() - cell.y0();
        float width = cw / lay.k * p.scale();
        float length = ch / lay.k * p.scale();
        // y grows downward and the ground is at 24. With the default hover of 0.9, petals rest at
        // 22.6.
        float groundRest = 23.5f - lay.hover;
        SkirtPhysics.Ground field = phys.ground();
        float water = phys.water();

        // side -1 mirrors the slot's azimuth.
        float theta = (float) Math.toRadians(side * p.angle());
        float rw0 = ringRadius(lay, theta);

        // Per-slot tilt rotations.
        float yaw = (float) Math.toRadians(p.yaw());
        float roll = (float) Math.toRadians(p.roll());
        float lean = (float) Math.toRadians(p.lean());
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cr = (float) Math.cos(roll), sr = (float) Math.sin(roll);
        float sl = (float) Math.sin(lean);

        // Trail axis: straight down, tilting with the body frame only in water.
        f.a().transform(axis.set(0, 1, 0));
        // With water 0 the axis stays (0, 1, 0). At water 1 it moves 70% of the way to the body's
        // own axis.
        axis.set(new Vector3f(0, 1, 0).lerp(axis, WATER_AXIS * water)).normalize();

        // Splay at this slot's azimuth, used to widen the ring radius down the petal.
        float splayMid = (float) Math.toRadians(splayAt(lay, dress, theta));

        for (int c = 0; c <= NC; c++) {
            // Across the petal, w runs from -width/2 to +width/2 over NC + 1 columns.
            float w = (c / (float) NC - 0.5f) * width;
            for (int j = 0; j <= NV; j++) {
                float l = j / (float) NV * length;
                // Rotate the grid point by the slot's roll and yaw, then turn the sideways offset
                // into an azimuth around the widening ring.
                float wIn = w * cr;
                float u = wIn * cy + l * sy;
                float vv = l * cy - wIn * sy;
                // The ring widens only below the hip, by sin(splay) per px down.
                float r = rw0 + Math.max(0, vv) * (float) Math.sin(splayMid);
                // Arc length becomes an angle around the ring. Flooring r at 1 keeps a tiny ring
                // from turning a small offset into a large angle.
                float phi = theta + (side >= 0 ? 1 : -1) * u / Math.max(1f, r);
                surfacePoint(lay, p, phi, vv, phys, f, groundRest, dress);
                // Offset along the outward normal by the slot's roll and lean.
                pt.fma(w * sr + Math.max(0, vv) * sl, nU);
                // Keep the point above the ground.
                float ground = Math.max(groundRest,
                        field.px(pt.x, pt.z) - (24.0f - groundRest));
                if (pt.y > ground) pt.y = ground;
                // Let SkirtMesh.legs adjust the point, then bring it into the body-mesh-local frame.
                SkirtMesh.legs(pt, f, tmp);
                pb.set(pt).sub(f.c());
                f.at().transform(pb);
                put(side >= 0 ? c : NC - c, j, pb);
            }
        }

        // UVs from the cell rect and smooth normals from central differences over the grid.
        float u0 = cell.x0() / (float) lay.sheetW, u1 = cell.x1() / (float) lay.sheetW;
        float v0 = cell.y0() / (float) lay.sheetH, v1 = cell.y1() / (float) lay.sheetH;
        for (int c = 0; c <= NC; c++) for (int j = 0; j <= NV; j++) {
            // d/du across and d/dv along the body-local grid, crossed into the normal.
            int a = idx(Math.min(NC, c + 1), j), b = idx(Math.max(0, c - 1), j);
            int cc = idx(c, Math.min(NV, j + 1)), d = idx(c, Math.max(0, j - 1));
            float dux = px[a] - px[b], duy = px[a + 1] - px[b + 1], duz = px[a + 2] - px[b + 2];
            float dvx = px[cc] - px[d], dvy = px[cc + 1] - px[d + 1], dvz = px[cc + 2] - px[d + 2];
            float nx = duy * dvz - duz * dvy, ny = duz * dvx - dux * dvz, nz = dux * dvy - duy * dvx;
            // The tiny term avoids dividing by zero when neighbouring points coincide.
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9f;
            int o = (c * (NV + 1) + j) * 8;
            int pi = idx(c, j);
            v[o] = px[pi] * PX;          // x, px to blocks
            v[o + 1] = px[pi + 1] * PX;  // y
            v[o + 2] = px[pi + 2] * PX;  // z
            v[o + 3] = u0 + (u1 - u0) * (side >= 0 ? c : NC - c) / NC;
            v[o + 4] = v0 + (v1 - v0) * j / NV;
            v[o + 5] = nx / nl;
            v[o + 6] = ny / nl;
            v[o + 7] = nz / nl;
        }
    }

    /** The waist ring radius (player px) at outward azimuth {@code phi}: the superellipse with
     *  semi-axes {@code waistRx}, {@code waistRz} and exponent {@code waistN}. */
    private static float ringRadius(PetalLayout lay, float phi) {
        float hx = (float) Math.sin(phi), hz = (float) Math.cos(phi);
        // At phi 0 this gives waistRz, and at phi PI/2 it gives waistRx. n = 2 is an ellipse, and
        // larger n gives a squarer ring.
        return (float) (1.0 / Math.pow(Math.pow(Math.abs(hx) / lay.waistRx, lay.waistN)
                + Math.pow(Math.abs(hz) / lay.waistRz, lay.waistN), 1.0 / lay.waistN));
    }

    /** Place {@link #pt} at distance {@code vv} down the petal at azimuth {@code phi}: from the hip on
     *  the ring, straight along the splay cone when {@code vv <= 0}, else stepped down a trail bent by
     *  the ground, the drag, an outward spread and the flutter. Also sets {@link #nU}. */
    private void surfacePoint(PetalLayout lay, PetalLayout.Petal p, float phi, float vv, SkirtPhysics.Pose phys, SkirtMesh.Frame f, float groundRest, SkirtMesh dress) {
        SkirtPhysics.Ground field = phys.ground();
        // With a dress, the drag is offset by the dress's rest lift and rest back.
        Vector3f drag = dress != null
                ? new Vector3f(phys.drag()).add(0f, -dress.restLift(), dress.restBack()) : phys.drag();
        float flutter = phys.flutter();
        float time = phys.time();
        float water = phys.water();
        float hx = (float) Math.sin(phi), hz = (float) Math.cos(phi);
        float rw = ringRadius(lay, phi);
        float splay = (float) Math.toRadians(splayAt(lay, dress, phi)) + WATER_SPLAY * water;

        // Outward direction in the body frame, its horizontal part, and its part across the trail axis.
        f.a().transform(nU.set(hx, 0, hz));
        h.set(nU);
        hFlat.set(h.x, 0, h.z);
        // If the body turns the outward direction vertical, the untransformed azimuth is used.
        if (hFlat.lengthSquared() < 1e-6f) hFlat.set(hx, 0, hz);
        hFlat.normalize();
        tmp.set(axis).mul(h.dot(axis));
        h.sub(tmp);
        // h is made perpendicular to the trail axis, falling back to hFlat when it is parallel.
        if (h.lengthSquared() < 1e-6f) h.set(hFlat);
        h.normalize();
        axis.cross(h, tan).normalize();          // tangent around the ring
        float sp = splay;
        dCone.set(axis).mul((float) Math.cos(sp)).fma((float) Math.sin(sp), h).normalize();
        // Dividing by fl keeps (gx, gy, gz) unit length. DOWN_MIX 0.03 tilts it about 1.7 degrees
        // down.
        float fl = (float) Math.sqrt(1.0 + DOWN_MIX * DOWN_MIX);
        // Near-horizontal outward direction, with a slight downward mix, taken where the trail meets the ground.
        float gx = hFlat.x / fl, gy = DOWN_MIX / fl, gz = hFlat.z / fl;

        float out = p.out();
        // Within the dress span, plus a 0.05 rad margin, the hip is pushed to at least OVER px
        // outside the dress ring.
        if (dress != null && Math.abs(wrap(phi)) <= dress.spanRad() + 0.05f) {
            out = Math.max(out, dress.ringRadius(phi) - rw + OVER);
        }
        pt.set(hx * rw, p.y(), hz * rw).fma(out, new Vector3f(hx, 0, hz)); // the hip: on the ring, pushed out
        f.a().transform(pt).add(f.c()); // to world

        if (vv <= 0) {
            // Above the hip: straight along the splay cone.
            pt.fma(vv, dCone);
            return;
        }

        // Below the hip: the trail, blending from the cone to the ground direction near the ground.
        float ds = vv / NT;  // step length
        for (int i = 1; i <= NT; i++) {
            // s is the fraction of a nominal 15 px petal (times scale) reached so far. With vv 15
            // and scale 1, the last step gives s = 1. The floor guards a zero scale.
            float s = i / (float) NT * vv / Math.max(0.001f, 15.0f * p.scale());
            float ground = Math.max(groundRest,
                    field.px(pt.x, pt.z) - (24.0f - groundRest));
            // The blend is 1 while the point is at least SETTLE px above the ground and 0 at the
            // ground. For example, 1.5 px above gives 0.5.
            float wg = clamp((ground - pt.y) / SETTLE);
            dir.set(dCone.x * wg + gx * (1f - wg), dCone.y * wg + gy * (1f - wg), dCone.z * wg + gz * (1f - wg));
            float sw = 0.45f + 0.55f * s;     // the drag takes hold from the hip, strongest toward the tip
            float dl = drag.length();
            // fwd is 1 when the drag points along -z, and 0 when it points sideways or backward.
            float fwd = dl > 1e-6f ? clamp(-drag.z / dl) : 0f;
            // The drag's length is capped, and the cap drops from 1.35 to 0.9 as it turns forward.
            // For example, a backward drag of length 2 gives kd = 0.675.
            float cap = DRAG_CAP + (DRAG_CAP_FWD - DRAG_CAP) * fwd;
            float kd = dl > cap ? cap / dl : 1f;
            dir.add(drag.x * kd * sw, drag.y * kd * sw, drag.z * kd * sw);
            float spread = SPREAD * sw * Math.min(1f, dl) * (1f - fwd);
            dir.add(hFlat.x * spread, 0, hFlat.z * spread);   // spread outward in the floor plane, less when the drag points forward
            if (flutter > 0f) {
                float ph = (float) (Math.PI * 2.0 * (0.45 * (1.0 - 0.5 * water) * time)
                        + phi * 2f + s * 4f);
                // Flutter grows with s squared, so the hip stays still and the tip moves most.
                // Water 1 halves its frequency.
                float a = flutter * s * s * ((float) Math.sin(ph) + 0.40f * (float) Math.sin(ph * 2.1f + 0.8f));
                float b = SPREAD * flutter * s * s * (float) Math.sin(ph * 0.60f + 1.0f);
                dir.add(tan.x * a + h.x * b, tan.y * a + h.y * b, tan.z * a + h.z * b);
            }
            // Normalizing makes every step exactly ds long, whatever was added.
            dir.normalize().mul(ds);
            pt.add(dir);
            // Clamping after each step makes the trail slide along the ground instead of passing
            // through it.
            if (pt.y > ground) pt.y = ground;
        }
    }

    /** The splay angle (deg) at azimuth {@code phi}: within the dress's span, the dress's own splay
     *  interpolated from front to edge plus {@link #SPLAY_OVER}; otherwise the layout's splay
     *  interpolated from front to back. */
    private static float splayAt(PetalLayout lay, SkirtMesh dress, float phi) {
        float a = Math.abs(wrap(phi));
        if (dress != null && a <= dress.spanRad()) {
            float k = a / dress.spanRad();
            return (float) Math.toDegrees(dress.splayC() + (dress.splayS() - dress.splayC()) * k) + SPLAY_OVER;
        }
        // Outside the dress, splay goes linearly from splayC at the front (0) to splayS at the
        // back (PI).
        float k = Math.min(1.0f, a / (float) Math.PI);
        return lay.splayC + (lay.splayS - lay.splayC) * k;
    }

    /** Wrap an angle to [-PI, PI] for the skirt-span test. */
    private static float wrap(float a) {
        while (a > Math.PI) a -= 2.0f * (float) Math.PI;
        while (a < -Math.PI) a += 2.0f * (float) Math.PI;
        return a;
    }

    /**
     * Each grid cell is drawn as one quad: (c, j), (c+1, j), (c+1, j+1), (c, j+1).
     */
    private void emit(PoseStack.Pose pose, VertexConsumer buf, int light, int overlay) {
        int row = NV + 1;
        for (int c = 0; c < NC; c++) for (int j = 0; j < NV; j++) {
            int a = c * row + j;
            vertex(a, pose, buf, light, overlay);
            vertex(a + NV + 1, pose, buf, light, overlay);
            vertex(a + NV + 2, pose, buf, light, overlay);
            vertex(a + 1, pose, buf, light, overlay);
        }
    }

    private static int idx(int c, int j) {
        return (c * (NV + 1) + j) * 3;
    }

    private void put(int c, int j, Vector3f p) {
        int o = idx(c, j);
        px[o] = p.x;
        px[o + 1] = p.y;
        px[o + 2] = p.z;
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    private void vertex(int i, PoseStack.Pose pose, VertexConsumer buf, int light, int overlay) {
        int o = i * 8;
        buf.addVertex(pose, v[o], v[o + 1], v[o + 2]).setColor(SkirtMesh.tint).setUv(v[o + 3], v[o + 4])
                .setOverlay(overlay).setLight(light).setNormal(pose, v[o + 5], v[o + 6], v[o + 7]);
    }
}
