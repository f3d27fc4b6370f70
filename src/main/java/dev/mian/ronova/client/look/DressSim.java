package dev.mian.ronova.client.look;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Verlet chain physics for skinned dresses: every bone head plus one extra tip per leaf bone
 * becomes a chain node with a length constraint to its parent. Free nodes are pulled toward a
 * blend of a floor shape and a hanging shape (the hanging one gains weight as the model rises
 * above the ground), held apart by layer links, pushed out of an elliptic body collider and kept
 * above the ground. The node chains then skin the dress vertices.
 */
public final class DressSim {

    // --- knobs (read live) ---
    public static float AIR = 13.5f;
    public static float OMEGA_ROOT = 30f;
    public static float OMEGA_FALL = 0.80f;
    public static float OMEGA_HEM = 11f;
    public static float FLOAT_SPREAD = 0.25f;
    public static float MOON_OMEGA = 0.6f;   // stiffness factor (as omega) at full air
    public static float MOON_AIR = 0.5f;     // ...and the air drag factor there
    // light sway while in the air, added to the pull target of hanging nodes
    public static float SWAY_PX = 1.4f;      // max sway amplitude in units (16 = 1 block)
    public static float SWAY_HZ = 0.32f;     // swing speed
    public static float HANG_DOWN = 0.7f;

    private static final float AIR_T = 0.12f;   // time constant of the air ease
    private static final float HANG_MAX = 0.9f;
    public static float HANG = HANG_MAX;
    private static final float PIVOT_Y = 10f;
    private static final float HANG_LEN = 16f;
    public static float GROUND_FRICTION = 0.2f;
    public static float LAYER_LIFT = 0.025f;    // extra ground clearance per unit of radius above 4

    private static final float H = 1 / 120f;
    private static final int ITER = 5;

    // --- rest pose, mesh-local ---
    private final float[] restV;            // cloth vertices
    private final int[] wBone;              // 4 per vertex, -1 padded
    private final float[] wVal;
    private final int nodes;
    private final float[] restN;            // x,y,z per node
    private final int[] parent;             // -1 = root
    private final boolean[] fixed;          // pinned nodes: follow the body directly
    private final float[] len;              // rest length to parent
    private final float[] omega2;           // pull stiffness per node
    private final float[] hangN, floorN;    // hanging shape / on-the-floor shape
    private static final float FEET = 24f;  // feet line (body-local y)
    private final int[] link;               // linked node pairs
    private final float[] linkMax;          // max allowed distance
    private static final float LINK_SLACK = 1.04f; // slack on the widest spacing of a link
    public static float SQUASH = 0.6f;      // shortest fraction of its length a chain link may compress to

    private final float hangRoom;      // how far the hang shape reaches below the feet (air scale)
    private final float[] hang;        // per node: how strongly the target follows the upright hang

    private final float[] rest01;           // rest value of the collider ellipse per node
    private final int bones;
    private final int[] boneHead, boneNext; // head node and next node per bone (skinning)
    private final float[] restR;            // per vertex: radius at rest (ground offset scaling)
    private float[] restNrm, outNrm;        // rest normals + transformed output

    // --- state: node positions in the entity frame (16 units per block) ---
    private static final float HOVER = 0.15f;   // skinned vertices stay this far above the ground
    private final float[] pos, prev;
    private boolean started;
    private float air;             // 0 = on the ground, 1 = high in the air
    private double lastT;
    private final float[] lastM = new float[9];
    private double lex, ley, lez;
    private float lastH;           // last sub-step length, for velocity rescale on dt change
    private final float[] lastA = new float[9], lastC = new float[3];
    private final Config cfg;
    private float[] rootRel, rootOff;
    private float[] skinRot, skinHeadU, skinHeadR;

    /**
     * Returns the ground y at a simulation-frame x,z. Larger y is lower.
     */
    public interface Ground { float px(float bx, float bz); }

    /** Tuning bag so one engine can drive unlike garments. */
    public static final class Config {
        public float pivotY = PIVOT_Y;          // hang weight starts at this body-local y
        public float hangLen = HANG_LEN;        // ^and reaches full over this length
        // band over which the hang shape bends downward
        public float hangFromY = 12f;
        public float hangFromLen = 10f;
        public float hangDown = HANG_DOWN;
        public float floatSpread = FLOAT_SPREAD;
        // minimum blend toward the hang shape, also on the ground
        public float groundHang = 0f;
        public float bandY0 = 6f, bandY1 = 25f; // collider band around the body
        public float ellX = 4.4f, ellZ = 2.6f;
        public float hangMax = 0.9f;
        // hang shape nodes behind this z are pulled back toward it (NaN = off)
        public float hugBack = Float.NaN;
        public float hugKeep = 0.25f;
        // nodes with a rest y below this are pinned as well
        public float pinAboveY = Float.NEGATIVE_INFINITY;

        public static Config veil() {
            Config c = new Config();
            c.pivotY = 0f;
            c.hangLen = 6.0f;
            c.hangFromY = 0f;
            c.hangFromLen = 8f;
            c.floatSpread = 0.08f;
            c.groundHang = 1f;
            c.bandY0 = -2.0f;
            c.bandY1 = 25f;
            c.ellX = 5.2f;
            c.ellZ = 3.0f;
            c.hangMax = 0.3f;
            c.hangDown = 0.35f;
            c.pinAboveY = 0.5f;
            return c;
        }
    }

    public DressSim(float[] restV, float[][] bindW, float[][] restBones, int[] boneParent) {
        this(restV, bindW, restBones, boneParent, new Config());
    }

    /** Frame for the pinned nodes: rel maps body space to the root frame, off is its offset. */
    public void setRootFrame(float[] rel, float[] off) { rootRel = rel; rootOff = off; }

    public DressSim(float[] restV, float[][] bindW, float[][] restBones, int[] boneParent, Config cfg) {
        this.cfg = cfg;
        int nv = restV.length / 3;
        this.restV = restV.clone();
        wBone = new int[nv * 4];
        wVal = new float[nv * 4];
        Arrays.fill(wBone, -1);
        for (int i = 0; i < nv; i++)
            for (int k = 0; k < 4 && k * 2 + 1 < bindW[i].length; k++) {
                wBone[i * 4 + k] = (int) bindW[i][k * 2];
                wVal[i * 4 + k] = bindW[i][k * 2 + 1];
            }
        bones = restBones.length;
        // every leaf bone gets one extra tip node past the centroid of the vertices it skins
        int[] childCount = new int[bones];
        for (int b = 0; b < bones; b++) if (boneParent[b] >= 0) childCount[boneParent[b]]++;
        int leaves = 0;
        for (int b = 0; b < bones; b++) if (childCount[b] == 0) leaves++;
        nodes = bones + leaves;
        restN = new float[nodes * 3];
        parent = new int[nodes];
        boneHead = new int[bones];
        boneNext = new int[bones];
        int[] level = new int[nodes];
        for (int b = 0; b < bones; b++) {
            restN[b * 3] = restBones[b][0];
            restN[b * 3 + 1] = restBones[b][1];
            restN[b * 3 + 2] = restBones[b][2];
            parent[b] = boneParent[b];
            boneHead[b] = b;
        }
        for (int b = 0; b < bones; b++) {
            int d = 0;
            for (int p = boneParent[b]; p >= 0; p = boneParent[p]) d++;
            level[b] = d;
        }
        int tip = bones;
        for (int b = 0; b < bones; b++) {
            if (childCount[b] > 0) continue;
            double sx = 0, sy = 0, sz = 0, wsum = 0;
            for (int i = 0; i < nv; i++)
                for (int k = 0; k < 4; k++)
                    if (wBone[i * 4 + k] == b && wVal[i * 4 + k] >= 0.4f) {
                        sx += restV[i * 3] * wVal[i * 4 + k];
                        sy += restV[i * 3 + 1] * wVal[i * 4 + k];
                        sz += restV[i * 3 + 2] * wVal[i * 4 + k];
                        wsum += wVal[i * 4 + k];
                    }
            float ox = restBones[b][0], oy = restBones[b][1], oz = restBones[b][2];
            float cx = wsum > 0 ? (float) (sx / wsum) : ox;
            float cy = wsum > 0 ? (float) (sy / wsum) : oy + 3;
            float cz = wsum > 0 ? (float) (sz / wsum) : oz;
            // The tip sits 1.6 times the distance to the weighted centroid past the bone head. A
            // leaf with no weights at or above 0.4 gets a centroid 3 below, which puts the tip 4.8
            // down.
            float dx = (cx - ox) * 1.6f, dy = (cy - oy) * 1.6f, dz = (cz - oz) * 1.6f;
            // too short a tip: use a straight-down one instead of a near zero-length link
            if (dx * dx + dy * dy + dz * dz < 1.0f) dy = 3f;
            restN[tip * 3] = ox + dx;
            restN[tip * 3 + 1] = oy + dy;
            restN[tip * 3 + 2] = oz + dz;
            parent[tip] = b;
            level[tip] = level[b] + 1;
            boneNext[b] = tip;
            tip++;
        }
        // bones with children point along their farthest child
        for (int b = 0; b < bones; b++) {
            if (childCount[b] == 0) continue;
            int best = -1;
            float bestD = -1;
            // Of several children, the one farthest away at rest sets the bone direction.
            for (int c = 0; c < bones; c++) if (boneParent[c] == b) {
                float d = dist(restN, c, b);
                if (d > bestD) { bestD = d; best = c; }
            }
            boneNext[b] = best;
        }
        fixed = new boolean[nodes];
        // Roots are always pinned. The veil config also pins every node whose rest y is below 0.5.
        for (int n = 0; n < nodes; n++) fixed[n] = parent[n] < 0 || restN[n * 3 + 1] < cfg.pinAboveY;
        len = new float[nodes];
        omega2 = new float[nodes];
        hang = new float[nodes];
        rest01 = new float[nodes];

        for (int n = 0; n < nodes; n++) {
            len[n] = parent[n] >= 0 ? dist(restN, n, parent[n]) : 0;
            // stiffness falls off per level down the chain, floored at OMEGA_HEM
            float om = Math.max(OMEGA_HEM, OMEGA_ROOT * (float) Math.pow(OMEGA_FALL, Math.max(0, level[n] - 1)));
            omega2[n] = om * om;
            float k = Math.max(0, Math.min(1, (restN[n * 3 + 1] - cfg.pivotY) / cfg.hangLen));
            // This is a smoothstep from pivotY over hangLen. With the defaults, a node at y 18 has
            // k 0.5 and gets 0.9 * 0.5 = 0.45.
            hang[n] = cfg.hangMax * k * k * (3 - 2 * k);
            rest01[n] = ellipse(restN[n * 3], restN[n * 3 + 2]);
        }
        // hanging shape: the rest chain bent downward and spread outward below hangFromY
        hangN = restN.clone();
        // Each node is placed from its parent's current hang position. After pass k, every node at
        // most k levels deep is final whatever the index order, so 12 passes settle chains up to
        // 12 levels.
        for (int pass = 0; pass < 12; pass++)
            for (int n = 0; n < nodes; n++) {
                int p = parent[n];
                if (p < 0 || fixed[n]) continue;
                float dx = restN[n * 3] - restN[p * 3], dy = restN[n * 3 + 1] - restN[p * 3 + 1],
                        dz = restN[n * 3 + 2] - restN[p * 3 + 2], l = len[n] + 1e-6f;
                float k = Math.max(0, Math.min(1, (restN[n * 3 + 1] - cfg.hangFromY) / cfg.hangFromLen));
                float f = cfg.hangDown * k * k * (3 - 2 * k);
                float rx = restN[n * 3], rz = restN[n * 3 + 2];
                float rl = (float) Math.sqrt(rx * rx + rz * rz) + 1e-6f;
                float sp = cfg.floatSpread * k;
                float nx = dx / l * (1 - f) + rx / rl * sp;
                // Adding f to y bends the link downward, since larger y is lower here. At full k
                // and hangDown 0.7, the direction is 30% rest direction and 70% straight down,
                // before normalising.
                float ny = dy / l * (1 - f) + f;
                float nz = dz / l * (1 - f) + rz / rl * sp;
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6f;
                hangN[n * 3] = hangN[p * 3] + nx / nl * l;
                hangN[n * 3 + 1] = hangN[p * 3 + 1] + ny / nl * l;
                hangN[n * 3 + 2] = hangN[p * 3 + 2] + nz / nl * l;
            }
        if (!Float.isNaN(cfg.hugBack)) {
            // pull the hang shape back toward hugBack, keeping the link lengths
            float[] h0 = hangN.clone();
            for (int n = 0; n < nodes; n++) {
                int p = parent[n];
                if (p < 0 || fixed[n]) continue;
                // z beyond hugBack keeps only hugKeep of its excess. For example, hugBack 2 with z
                // 6 gives 3. This runs as a single pass and reads parents already moved in it.
                float tz = h0[n * 3 + 2] > cfg.hugBack ? cfg.hugBack + (h0[n * 3 + 2] - cfg.hugBack) * cfg.hugKeep
                        : h0[n * 3 + 2];
                float dx = h0[n * 3] - hangN[p * 3], dy = h0[n * 3 + 1] - hangN[p * 3 + 1], dz = tz - hangN[p * 3 + 2];
                float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-6f;
                hangN[n * 3] = hangN[p * 3] + dx / dl * len[n];
                hangN[n * 3 + 1] = hangN[p * 3 + 1] + dy / dl * len[n];
                hangN[n * 3 + 2] = hangN[p * 3 + 2] + dz / dl * len[n];
            }
        }
        // on-the-floor shape: the rest chain, with links that would pass the feet line laid flat on it
        floorN = restN.clone();
        for (int pass = 0; pass < 12; pass++)
            for (int n = 0; n < nodes; n++) {
                int p = parent[n];
                if (p < 0 || fixed[n]) continue;
                float dx = restN[n * 3] - restN[p * 3], dy = restN[n * 3 + 1] - restN[p * 3 + 1],
                        dz = restN[n * 3 + 2] - restN[p * 3 + 2];
                float px0 = floorN[p * 3], py0 = floorN[p * 3 + 1], pz0 = floorN[p * 3 + 2];
                float l = len[n];
                float ny = py0 + dy;
                // This is the link that would cross the feet line. It drops only to FEET and lays
                // the rest of its length flat along its rest heading. For example, l = 5 with the
                // parent at y 21 gives down = 3 and a horizontal run of 4.
                if (ny > FEET) {
                    float down = Math.max(0, FEET - py0);
                    float hl = (float) Math.sqrt(dx * dx + dz * dz) + 1e-6f;
                    float rest = (float) Math.sqrt(Math.max(0, l * l - down * down));
                    floorN[n * 3] = px0 + dx / hl * rest;
                    floorN[n * 3 + 1] = py0 + down;
                    floorN[n * 3 + 2] = pz0 + dz / hl * rest;
                } else {
                    floorN[n * 3] = px0 + dx;
                    floorN[n * 3 + 1] = ny;
                    floorN[n * 3 + 2] = pz0 + dz;
                }
            }

        // layer links between unrelated bones that share enough vertex weight
        float[] share = new float[bones * bones];
        for (int i = 0; i < nv; i++)
            for (int k1 = 0; k1 < 4; k1++)
                for (int k2 = k1 + 1; k2 < 4; k2++) {
                    int b1 = wBone[i * 4 + k1], b2 = wBone[i * 4 + k2];
                    if (b1 < 0 || b2 < 0) continue;
                    float m = Math.min(wVal[i * 4 + k1], wVal[i * 4 + k2]);
                    share[b1 * bones + b2] += m;
                    share[b2 * bones + b1] += m;
                }
        List<int[]> pairs = new ArrayList<>();
        for (int b1 = 0; b1 < bones; b1++)
            for (int b2 = b1 + 1; b2 < bones; b2++) {
                // A shared weight below 1.5 summed over vertices, or a direct parent-child pair,
                // makes no link.
                if (share[b1 * bones + b2] < 1.5f || boneParent[b1] == b2 || boneParent[b2] == b1) continue;
                int[][] cand = { { boneHead[b1], boneHead[b2] }, { boneNext[b1], boneNext[b2] } };
                for (int[] pr : cand)
                    if (pr[0] != pr[1] && (parent[pr[0]] >= 0 || parent[pr[1]] >= 0)) pairs.add(pr);
            }
        link = new int[pairs.size() * 2];
        linkMax = new float[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            int na = pairs.get(i)[0], nb = pairs.get(i)[1];
            link[i * 2] = na;
            link[i * 2 + 1] = nb;
            // The largest spacing across the rest, floor and hang shapes, plus slack, is used, so
            // none of the three target shapes violates a link.
            linkMax[i] = Math.max(dist(restN, na, nb), Math.max(dist(floorN, na, nb), dist(hangN, na, nb))) * LINK_SLACK;
        }
        // Starting at 28 keeps hangRoom at 4 or more, so airTarget never divides by zero or a
        // negative number.
        float low = 28f;
        for (int n = 0; n < nodes; n++) low = Math.max(low, hangN[n * 3 + 1]);
        hangRoom = low - FEET;

        restR = new float[nv];
        for (int i = 0; i < nv; i++)
            restR[i] = (float) Math.sqrt(restV[i * 3] * restV[i * 3] + restV[i * 3 + 2] * restV[i * 3 + 2]);
        pos = new float[nodes * 3];
        prev = new float[nodes * 3];
        skinRot = new float[bones * 9];
        skinHeadU = new float[bones * 3];
        skinHeadR = new float[bones * 3];
    }

    private static float dist(float[] p, int a, int b) {
        float dx = p[a * 3] - p[b * 3], dy = p[a * 3 + 1] - p[b * 3 + 1], dz = p[a * 3 + 2] - p[b * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The value is 1 on the collider outline and below 1 inside it.
     */
    private float ellipse(float bx, float bz) {
        float ex = bx / cfg.ellX, ez = bz / cfg.ellZ;
        return ex * ex + ez * ez;
    }

    /** live node positions from the last step() */
    public float[] nodes() { return pos; }

    /** rest normals (mesh-local); output follows the skinning rotation */
    public void setNormals(float[] norm) {
        restNrm = norm.clone();
        outNrm = new float[norm.length];
    }

    /**
     * This is null until setNormals has been called.
     */
    public float[] normals() { return outNrm; }

    public int linkCount() { return linkMax.length; }
    public int nodeCount() { return nodes; }

    /**
     * Advances the simulation to time t and skins the dress into out. aIn/cIn map body space
     * into the simulation frame, m is the entity rotation and (ex,ey,ez) the entity position.
     */
    public void step(float[] aIn, float[] cIn, float[] m, double ex, double ey, double ez,
                     double t, Ground ground, float[] out) {
        // first call, time rewound, a long gap or a big jump: cold start
        if (!started || t < lastT - 0.01 || t - lastT > 0.5 || sq(ex - lex) + sq(ey - ley) + sq(ez - lez) > 64)
            reset(aIn, cIn, m, ex, ey, ez, t);
        // Repeat calls at the same time only re-skin and leave the state untouched.
        if (t - lastT < 1e-6) { skin(aIn, cIn, ground, out); return; } // same time again: skin only
        double ox = lex, oy = ley, oz = lez;
        // These are copies because lastM and the stored frames are overwritten during the
        // sub-steps.
        float[] m0 = lastM.clone(), a0 = lastA.clone(), c0 = lastC.clone();
        float[] a = new float[9], c = new float[3], ms = new float[9], tmp = new float[3];
        // The gap is capped at 0.1 s and split into equal sub-steps no longer than H. For example,
        // 0.02 s gives 3 sub-steps of about 0.0067 s.
        double dtAll = Math.min(0.1, t - lastT);
        lastT = t;
        int steps = (int) Math.ceil(dtAll / H);
        float h = steps > 0 ? (float) (dtAll / steps) : 0f;
        // At air 0 with AIR 13.5 and h = 1/120 this is exp(-0.1125), about 0.894 kept per
        // sub-step. At air 1 the drag halves, to about 0.945.
        float damp = (float) Math.exp(-AIR * (1 - (1 - MOON_AIR) * air) * h);
        // This goes from 1 on the ground to MOON_OMEGA squared (0.36) at full air, which scales
        // omega itself by MOON_OMEGA.
        float moon = 1 - (1 - MOON_OMEGA * MOON_OMEGA) * air;
        float swayT = (float) (2 * Math.PI * SWAY_HZ * t);
        // Friction is normalised to 60 Hz. With 0.2 and h = 1/120 this gives 0.8^0.5, about 0.894
        // of the sliding speed kept per sub-step.
        float fr = (float) Math.pow(1 - GROUND_FRICTION, h * 60f); // ground friction per sub-step
        // height of the ground below the pivot under the feet line
        float height = ground.px(aIn[1] * 10f + cIn[0], aIn[7] * 10f + cIn[2])
                - (aIn[4] * 10f + cIn[1] + FEET - 10f);
        // This takes air from before this call's ease below, so the shape blend lags the air value
        // by one frame.
        float shapeMix = Math.max(air, cfg.groundHang);
        float airTarget = Math.max(0, Math.min(1, height / hangRoom));
        // This eases toward a smoothstep of airTarget with time constant AIR_T. A 0.05 s frame
        // covers 1 - exp(-0.05 / 0.12), about 34% of the gap.
        air += (airTarget * airTarget * (3 - 2 * airTarget) - air) * (1 - (float) Math.exp(-dtAll / AIR_T));
        for (int s = 0; s < steps; s++) {
            // f reaches 1 on the last sub-step, so the final sub-step uses exactly this call's
            // inputs.
            float f = (s + 1f) / steps;
            for (int k = 0; k < 9; k++) {
                ms[k] = m0[k] + (m[k] - m0[k]) * f;
                a[k] = a0[k] + (aIn[k] - a0[k]) * f;
            }
            for (int k = 0; k < 3; k++) c[k] = c0[k] + (cIn[k] - c0[k]) * f;
            double sx = ox + (ex - ox) * f, sy = oy + (ey - oy) * f, sz = oz + (ez - oz) * f;
            // carry free nodes over into the interpolated entity frame
            for (int n = 0; n < nodes; n++) if (!fixed[n]) {
                toNewU(pos, n, ms, sx, sy, sz, tmp);
                toNewU(prev, n, ms, sx, sy, sz, tmp);
            }
            // toNewU reads lastM and lex..lez as the old frame. They must move to this sub-step's
            // frame after the carry-over and before the next sub-step.
            System.arraycopy(ms, 0, lastM, 0, 9);
            lex = sx;
            ley = sy;
            lez = sz;
            float pvx = a[1] * cfg.pivotY + c[0], pvy = a[4] * cfg.pivotY + c[1], pvz = a[7] * cfg.pivotY + c[2];
            // rescale the stored velocity when the sub-step length changed
            float scale = (s == 0 && lastH > 0 ? h / lastH : 1) * damp;
            for (int n = 0; n < nodes; n++) {
                int o = n * 3;
                // Pinned nodes are placed from the frame each sub-step with zero velocity.
                if (fixed[n]) {
                    rootToU(a, c, restN, n, pos, o);
                    prev[o] = pos[o];
                    prev[o + 1] = pos[o + 1];
                    prev[o + 2] = pos[o + 2];
                    continue;
                }
                float vx = (pos[o] - prev[o]) * scale, vy = (pos[o + 1] - prev[o + 1]) * scale,
                        vz = (pos[o + 2] - prev[o + 2]) * scale;
                prev[o] = pos[o];
                prev[o + 1] = pos[o + 1];
                prev[o + 2] = pos[o + 2];
                pos[o] += vx;
                pos[o + 1] += vy;
                pos[o + 2] += vz;
                // At the default OMEGA_ROOT of 30 and h = 1/120, k = 900 / 14400 = 0.0625 per
                // sub-step. A hem node at 11 gets about 0.0084. Keep k well below 1, or the pull
                // overshoots its target.
                float k = omega2[n] * moon * h * h;
                float bx = floorN[o] + (hangN[o] - floorN[o]) * shapeMix;
                float by = floorN[o + 1] + (hangN[o + 1] - floorN[o + 1]) * shapeMix;
                float bz = floorN[o + 2] + (hangN[o + 2] - floorN[o + 2]) * shapeMix;
                tmp[0] = a[0] * bx + a[1] * by + a[2] * bz + c[0];
                tmp[1] = a[3] * bx + a[4] * by + a[5] * bz + c[1];
                tmp[2] = a[6] * bx + a[7] * by + a[8] * bz + c[2];
                // blend the target toward the unrotated shape hanging from the pivot
                float hw = hang[n];
                // This target is the shape offset from the pivot without the body rotation a, so
                // heavily weighted nodes hang straight however the body tilts.
                tmp[0] += (bx + pvx - tmp[0]) * hw;
                tmp[1] += (by - cfg.pivotY + pvy - tmp[1]) * hw;
                tmp[2] += (bz + pvz - tmp[2]) * hw;
                if (air > 0.01f && hw > 0) {
                    float rx = restN[o], rz = restN[o + 2];
                    float rl = (float) Math.sqrt(rx * rx + rz * rz) + 1e-6f;
                    // The doubled angle gives nodes straight in front and straight behind the same
                    // phase, while the left and right sides swing opposite each other. The rest y
                    // adds 0.08 radians per unit of lag.
                    float ph = swayT + 2f * (float) Math.atan2(rx, rz) + restN[o + 1] * 0.08f;
                    // Amplitude peaks at SWAY_PX when air is 1 and hw is HANG_MAX. For example,
                    // air 0.5 and hw 0.45 give 1.4 * 0.5 * 0.5 = 0.35 units.
                    float amp = SWAY_PX * air * hw / HANG_MAX;
                    float sw = (float) Math.sin(ph) * amp;
                    tmp[0] += rx / rl * sw;
                    tmp[2] += rz / rl * sw;
                    tmp[1] -= (float) Math.cos(ph) * amp * 0.5f;
                }
                pos[o] += (tmp[0] - pos[o]) * k;
                pos[o + 1] += (tmp[1] - pos[o + 1]) * k;
                pos[o + 2] += (tmp[2] - pos[o + 2]) * k;
            }
            for (int it = 0; it < ITER; it++) {
                // chain lengths: stretch back to len, compress no further than len * SQUASH
                for (int n = 0; n < nodes; n++) {
                    int p = parent[n];
                    if (fixed[n]) continue;
                    int o = n * 3, op = p * 3;
                    float dx = pos[o] - pos[op], dy = pos[o + 1] - pos[op + 1], dz = pos[o + 2] - pos[op + 2];
                    float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-6f;
                    // Inside the band from len * SQUASH to len the target equals d, so diff is 0
                    // and the link is left alone. With len 5 and SQUASH 0.6, a distance of 2 is
                    // pushed out to 3 and a distance of 7 is pulled in to 5.
                    float target = d > len[n] ? len[n] : Math.max(d, len[n] * SQUASH);
                    float diff = (d - target) / d;
                    if (diff == 0) continue;
                    if (fixed[p]) {
                        pos[o] -= dx * diff;
                        pos[o + 1] -= dy * diff;
                        pos[o + 2] -= dz * diff;
                    } else {
                        // When the parent is free, the child takes 75% of the correction and the
                        // parent 25%, so corrections spread up the chain more weakly than down it.
                        pos[o] -= dx * diff * 0.75f;
                        pos[o + 1] -= dy * diff * 0.75f;
                        pos[o + 2] -= dz * diff * 0.75f;
                        pos[op] += dx * diff * 0.25f;
                        pos[op + 1] += dy * diff * 0.25f;
                        pos[op + 2] += dz * diff * 0.25f;
                    }
                }
                // layer links only limit the distance
                for (int i = 0; i < linkMax.length; i++) {
                    int na = link[i * 2], nb = link[i * 2 + 1];
                    int oa = na * 3, ob = nb * 3;
                    float dx = pos[ob] - pos[oa], dy = pos[ob + 1] - pos[oa + 1], dz = pos[ob + 2] - pos[oa + 2];
                    float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-6f;
                    if (d <= linkMax[i]) continue;
                    float diff = (d - linkMax[i]) / d * 0.5f;
                    float wa = fixed[na] ? 0f : 1f, wb = fixed[nb] ? 0f : 1f;
                    float sum = wa + wb;
                    pos[oa] += dx * diff * 2f * wa / sum;
                    pos[oa + 1] += dy * diff * 2f * wa / sum;
                    pos[oa + 2] += dz * diff * 2f * wa / sum;
                    pos[ob] -= dx * diff * 2f * wb / sum;
                    pos[ob + 1] -= dy * diff * 2f * wb / sum;
                    pos[ob + 2] -= dz * diff * 2f * wb / sum;
                }
                for (int n = 0; n < nodes; n++) if (!fixed[n]) collide(a, c, n, ground, tmp);
            }
            // friction for nodes resting on the ground
            for (int n = 0; n < nodes; n++) {
                int o = n * 3;
                // A node within 0.05 of the ground loses vertical velocity entirely and keeps fr
                // of its horizontal velocity.
                if (!fixed[n] && pos[o + 1] >= ground.px(pos[o], pos[o + 2]) - 0.05f) {
                    prev[o] = pos[o] + (prev[o] - pos[o]) * fr;
                    prev[o + 2] = pos[o + 2] + (prev[o + 2] - pos[o + 2]) * fr;
                    prev[o + 1] = pos[o + 1];
                }
            }
        }
        // lastH is kept only when sub-steps ran, so a skin-only call does not clear it.
        if (steps > 0) lastH = h;
        System.arraycopy(aIn, 0, lastA, 0, 9);
        System.arraycopy(cIn, 0, lastC, 0, 3);
        lex = ex;
        ley = ey;
        lez = ez;
        skin(aIn, cIn, ground, out);
    }

    private static double sq(double x) {
        return x * x;
    }

    /**
     * A cold start lays every node on the floor shape at rest, with air at 0 and no stored
     * sub-step length.
     */
    private void reset(float[] a, float[] c, float[] m, double ex, double ey, double ez, double t) {
        started = true;
        lastT = t;
        air = 0f;
        System.arraycopy(a, 0, lastA, 0, 9);
        System.arraycopy(c, 0, lastC, 0, 3);
        lastH = 0f;
        for (int n = 0; n < nodes; n++) {
            bodyToU(a, c, floorN, n, pos, n * 3);
            prev[n * 3] = pos[n * 3];
            prev[n * 3 + 1] = pos[n * 3 + 1];
            prev[n * 3 + 2] = pos[n * 3 + 2];
        }
        System.arraycopy(m, 0, lastM, 0, 9);
        lex = ex;
        ley = ey;
        lez = ez;
    }

    /** moves a node from the last entity frame (lastM, lex..) into the frame m at (ex,ey,ez) */
    private void toNewU(float[] arr, int n, float[] m, double ex, double ey, double ez, float[] tmp) {
        int o = n * 3;
        // Positions are in sixteenths of a block. lastM's transpose maps back to world, which
        // again assumes a pure rotation.
        float ux = arr[o] / 16f, uy = arr[o + 1] / 16f, uz = arr[o + 2] / 16f;
        double wx = lastM[0] * ux + lastM[3] * uy + lastM[6] * uz + lex;
        double wy = lastM[1] * ux + lastM[4] * uy + lastM[7] * uz + ley;
        double wz = lastM[2] * ux + lastM[5] * uy + lastM[8] * uz + lez;
        double rx = wx - ex, ry = wy - ey, rz = wz - ez;
        arr[o] = (float) (16.0 * (m[0] * rx + m[1] * ry + m[2] * rz));
        arr[o + 1] = (float) (16.0 * (m[3] * rx + m[4] * ry + m[5] * rz));
        arr[o + 2] = (float) (16.0 * (m[6] * rx + m[7] * ry + m[8] * rz));
    }

    private void rootToU(float[] a, float[] c, float[] src, int n, float[] dst, int o) {
        if (rootRel == null) {
            bodyToU(a, c, src, n, dst, o);
            return;
        }
        float[] r = rootRel;
        float x = src[n * 3], y = src[n * 3 + 1], z = src[n * 3 + 2];
        float bx = r[0] * x + r[1] * y + r[2] * z + rootOff[0];
        float by = r[3] * x + r[4] * y + r[5] * z + rootOff[1];
        float bz = r[6] * x + r[7] * y + r[8] * z + rootOff[2];
        dst[o] = a[0] * bx + a[1] * by + a[2] * bz + c[0];
        dst[o + 1] = a[3] * bx + a[4] * by + a[5] * bz + c[1];
        dst[o + 2] = a[6] * bx + a[7] * by + a[8] * bz + c[2];
    }

    private static void bodyToU(float[] a, float[] c, float[] src, int n, float[] dst, int o) {
        float x = src[n * 3], y = src[n * 3 + 1], z = src[n * 3 + 2];
        dst[o] = a[0] * x + a[1] * y + a[2] * z + c[0];
        dst[o + 1] = a[3] * x + a[4] * y + a[5] * z + c[1];
        dst[o + 2] = a[6] * x + a[7] * y + a[8] * z + c[2];
    }

    /** pushes a node out of the body ellipse (in body space) and above the ground */
    private void collide(float[] a, float[] c, int n, Ground ground, float[] tmp) {
        int o = n * 3;
        float ux = pos[o] - c[0], uy = pos[o + 1] - c[1], uz = pos[o + 2] - c[2];
        // The transpose of a is used as its inverse, which holds only if a is a pure rotation.
        float bx = a[0] * ux + a[3] * uy + a[6] * uz;
        float by = a[1] * ux + a[4] * uy + a[7] * uz;
        float bz = a[2] * ux + a[5] * uy + a[8] * uz;
        if (by > cfg.bandY0 && by < cfg.bandY1) {
            float e = ellipse(bx, bz);
            // Nodes that start inside the ellipse are held out only to 97% of their own rest
            // value, while the rest are held on the unit ellipse. For example, rest01 0.5 gives
            // lim 0.485.
            float lim = Math.min(1f, rest01[n] * 0.97f);
            if (e < lim && e > 1e-5f) {
                // e is quadratic in the scale, so multiplying x and z by sqrt(lim / e) puts e
                // exactly at lim. The e > 1e-5 test above keeps a node on the axis from dividing
                // by near zero.
                float k = (float) Math.sqrt(lim / e);
                bx *= k;
                bz *= k;
                pos[o] = a[0] * bx + a[1] * by + a[2] * bz + c[0];
                pos[o + 1] = a[3] * bx + a[4] * by + a[5] * bz + c[1];
                pos[o + 2] = a[6] * bx + a[7] * by + a[8] * bz + c[2];
            }
        }
        float g = ground.px(pos[o], pos[o + 2]);
        // Larger y is lower, so this keeps the node at or above the ground.
        if (pos[o + 1] > g) pos[o + 1] = g;
    }

    private void skin(float[] a, float[] c, Ground ground, float[] out) {
        float[] rot = skinRot;
        float[] headU = skinHeadU;
        float[] headR = skinHeadR;
        float[] tmp = new float[3];
        // per bone: rotation from the rest direction to the simulated head->next direction
        for (int b = 0; b < bones; b++) {
            int hn = boneHead[b], nn = boneNext[b];
            bodyToU(a, c, restN, hn, tmp, 0);
            float r0x = tmp[0], r0y = tmp[1], r0z = tmp[2];
            bodyToU(a, c, restN, nn, tmp, 0);
            float ax = tmp[0] - r0x, ay = tmp[1] - r0y, az = tmp[2] - r0z;
            float bx = pos[nn * 3] - pos[hn * 3], by = pos[nn * 3 + 1] - pos[hn * 3 + 1],
                    bz = pos[nn * 3 + 2] - pos[hn * 3 + 2];
            rotationBetween(ax, ay, az, bx, by, bz, rot, b * 9);
            headU[b * 3] = pos[hn * 3];
            headU[b * 3 + 1] = pos[hn * 3 + 1];
            headU[b * 3 + 2] = pos[hn * 3 + 2];
            headR[b * 3] = r0x;
            headR[b * 3 + 1] = r0y;
            headR[b * 3 + 2] = r0z;
        }
        int nv = restV.length / 3;
        for (int i = 0; i < nv; i++) {
            bodyToU(a, c, restV, i, tmp, 0);
            float vx = tmp[0], vy = tmp[1], vz = tmp[2];
            rootToU(a, c, restV, i, tmp, 0);
            float qx = tmp[0], qy = tmp[1], qz = tmp[2];
            float sx = 0, sy = 0, sz = 0, sw = 0;
            for (int k = 0; k < 4; k++) {
                int b = wBone[i * 4 + k];
                if (b < 0) break;
                float w = wVal[i * 4 + k];
                float dx = vx - headR[b * 3], dy = vy - headR[b * 3 + 1], dz = vz - headR[b * 3 + 2];
                int r = b * 9;
                // Each weighted bone carries the rest vertex offset from its rest head, rotated,
                // onto its simulated head.
                sx += w * (headU[b * 3] + rot[r] * dx + rot[r + 1] * dy + rot[r + 2] * dz);
                sy += w * (headU[b * 3 + 1] + rot[r + 3] * dx + rot[r + 4] * dy + rot[r + 5] * dz);
                sz += w * (headU[b * 3 + 2] + rot[r + 6] * dx + rot[r + 7] * dy + rot[r + 8] * dz);
                sw += w;
            }
            // missing weight follows the root frame
            float rest = Math.max(0, 1 - sw);
            float ux = sx + qx * rest, uy = sy + qy * rest, uz = sz + qz * rest;
            if (sw > 1) {
                ux = sx / sw;
                uy = sy / sw;
                uz = sz / sw;
            }
            if (restNrm != null) {
                float nx0 = restNrm[i * 3], ny0 = restNrm[i * 3 + 1], nz0 = restNrm[i * 3 + 2];
                // Normals are rotated into the simulation frame, turned by the bone rotations and
                // mapped back through the transpose.
                float nx = a[0] * nx0 + a[1] * ny0 + a[2] * nz0;
                float ny = a[3] * nx0 + a[4] * ny0 + a[5] * nz0;
                float nz = a[6] * nx0 + a[7] * ny0 + a[8] * nz0;
                float mx = nx * rest, my = ny * rest, mz = nz * rest;
                for (int k = 0; k < 4; k++) {
                    int b = wBone[i * 4 + k];
                    if (b < 0) break;
                    float w = wVal[i * 4 + k];
                    int r = b * 9;
                    mx += w * (rot[r] * nx + rot[r + 1] * ny + rot[r + 2] * nz);
                    my += w * (rot[r + 3] * nx + rot[r + 4] * ny + rot[r + 5] * nz);
                    mz += w * (rot[r + 6] * nx + rot[r + 7] * ny + rot[r + 8] * nz);
                }
                float ml = (float) Math.sqrt(mx * mx + my * my + mz * mz) + 1e-9f;
                mx /= ml;
                my /= ml;
                mz /= ml;
                outNrm[i * 3] = a[0] * mx + a[3] * my + a[6] * mz;
                outNrm[i * 3 + 1] = a[1] * mx + a[4] * my + a[7] * mz;
                outNrm[i * 3 + 2] = a[2] * mx + a[5] * my + a[8] * mz;
            }
            // Vertices farther than 4 units from the axis stay higher above the ground. For
            // example, a radius of 10 gives 0.15 + 0.025 * 6 = 0.3.
            float g = ground.px(ux, uz) - HOVER - LAYER_LIFT * Math.max(0, restR[i] - 4);
            if (uy > g) uy = g;
            // The output goes back to body space through the transpose of a.
            float px = ux - c[0], py = uy - c[1], pz = uz - c[2];
            out[i * 3] = a[0] * px + a[3] * py + a[6] * pz;
            out[i * 3 + 1] = a[1] * px + a[4] * py + a[7] * pz;
            out[i * 3 + 2] = a[2] * px + a[5] * py + a[8] * pz;
        }
    }

    /** rotation matrix turning direction a onto direction b, written to r at o */
    private static void rotationBetween(float ax, float ay, float az, float bx, float by, float bz, float[] r, int o) {
        float la = (float) Math.sqrt(ax * ax + ay * ay + az * az) + 1e-9f;
        float lb = (float) Math.sqrt(bx * bx + by * by + bz * bz) + 1e-9f;
        ax /= la;
        ay /= la;
        az /= la;
        bx /= lb;
        by /= lb;
        bz /= lb;
        float vx = ay * bz - az * by, vy = az * bx - ax * bz, vz = ax * by - ay * bx;
        float cos = ax * bx + ay * by + az * bz;
        // This clamp keeps k finite for opposite directions. At the limit k is 10000.
        if (cos < -0.9999f) cos = -0.9999f;
        float k = 1f / (1f + cos);
        // This is the axis-angle rotation built from the cross product v and the cosine. The
        // unnormalised v makes k = 1 / (1 + cos) the right factor.
        r[o] = vx * vx * k + cos;
        r[o + 1] = vx * vy * k - vz;
        r[o + 2] = vx * vz * k + vy;
        r[o + 3] = vy * vx * k + vz;
        r[o + 4] = vy * vy * k + cos;
        r[o + 5] = vy * vz * k - vx;
        r[o + 6] = vz * vx * k - vy;
        r[o + 7] = vz * vy * k + vx;
        r[o + 8] = vz * vz * k + cos;
    }
}
