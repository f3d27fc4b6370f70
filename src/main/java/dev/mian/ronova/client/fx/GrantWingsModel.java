package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Articulated wing model: humerus, forearm and hand bones per side, each carrying a fan of feathers with coverts.
 * pose() animates spread, beats and the closing wrap; every built feather is recorded in QUILLS so quills() can walk
 * the same transform chain the mesh uses.
 */
public final class GrantWingsModel {
    private static final float DEG = (float) Math.PI / 180f;
    /** Layout values are in half-units and doubled into model units. */
    static final float WD = 2f;

    /** Scale applied to the primary lengths and to the cocoon leaf lengths. */
    public static final float RENDER_SCALE = 1.1f;
    /** How far the wing root is raised in pose(). */
    private static final float LIFT = 11f;

    /** One built feather. bone: 0 humerus, 1 forearm, 2 hand. carrier/name: the group part and feather part names under that bone. length/width: modeled size. kind: 0 flight feather, 1 greater covert, 2 middle covert, 3 alula. index: position within its group. */
    public record Quill(int side, int bone, String carrier, String name, float length, float width, int kind, int index) {}

    /** Receives each registered feather with its pose matrix. */
    public interface QuillSink { void accept(Quill quill, Matrix4f worldPose); }

    /** Filled by create(); cleared and rebuilt with the model. */
    public static final List<Quill> QUILLS = new ArrayList<>();
    private static final float BONES = 1f;
    private static final float SECONDARIES = 1f;
    private static final float PRIMARIES = 1.1f;
    private static final float WIDTH = 0.95f;
    private static final float PRIMARY_SPACING = 0.6f;
    private static final float SLOT_GAP = 1.4f;
    private static final int SLOTS = 4;

    /** Walks every registered feather through its part chain and hands its pose to the sink. */
    public static void quills(ModelPart root, PoseStack ps, QuillSink sink) {
        // Walks the same nesting create() builds (side, humerus, optional forearm and hand,
        // carrier, feather), so part names here must match those registered there. Each feather
        // gets its own push/pop, so ps is unchanged afterwards.
        for (Quill q : QUILLS) {
            ps.pushPose();
            ModelPart part = root.getChild(q.side() < 0 ? "right" : "left");
            part.translateAndRotate(ps);
            part = part.getChild("humerus");
            part.translateAndRotate(ps);
            if (q.bone() >= 1) {
                part = part.getChild("forearm");
                part.translateAndRotate(ps);
            }
            if (q.bone() >= 2) {
                part = part.getChild("hand");
                part.translateAndRotate(ps);
            }
            part = part.getChild(q.carrier());
            part.translateAndRotate(ps);
            part.getChild(q.name()).translateAndRotate(ps);
            sink.accept(q, ps.last().pose());
            ps.popPose();
        }
    }

    /** Feather width outline from base to tip, half-units; each feather scales it. */
    private static final float[] OUTLINE = {1f, 2f, 2.6f, 2.7f, 2.2f, 1.4f, 0.5f};
    /** Bone lengths (half-units): humerus, forearm, hand. */
    private static final float[] WING_BONE_LEN = {5f, 8f, 6f};
    /** Rest pitch (degrees) per bone. */
    private static final float[] WING_BONE_PITCH = {15f, -10f, -25f};
    private static final float[] WING_TER_LEN = {7f, 8f, 9f};
    private static final float[] WING_SEC_LEN = {9.5f, 9.7f, 9.9f, 10.1f, 10.3f, 10.4f, 10.5f, 10.6f, 10.7f, 10.8f};
    private static final float[] WING_PRI_LEN = {11f, 12f, 13f, 14f, 15f, 15.5f, 15.5f, 15f, 13.5f, 11.5f};
    /** Feather count per group (ter, sec, pri). */
    static final int[] GROUP_COUNT = {3, 10, 10};
    /** Sweep range per group {first, last}, in degrees. */
    private static final float[][] GROUP_SWEEP = {{0f, 6f}, {6f, 16f}, {20f, 62f}};
    /** Covert outlines from base to tip. */
    private static final float[] COVERT_WIDTHS = {1.4f, 2.2f, 2.0f, 1.0f};
    private static final float[] COVERT_SMALL_WIDTHS = {1.2f, 1.8f, 0.9f};
    /** Bend between consecutive slabs of a feather, in degrees. */
    private static final float FEATHER_BEND = 2.5f;
    static final float BUD_TOP = 2.85f;

    private GrantWingsModel() {}

    /**
     * Spreads a group's feathers evenly between its first and last sweep. With a single feather, t
     * is 0, which avoids dividing by zero. Example: primary 3 gives 20 + 42 * 3/9 = 34 degrees.
     */
    private static float sweep(int group, int i) {
        int n = GROUP_COUNT[group];
        float t = n == 1 ? 0f : (float) i / (n - 1);
        return GROUP_SWEEP[group][0] + (GROUP_SWEEP[group][1] - GROUP_SWEEP[group][0]) * t;
    }

    /** Multiplies every value by factor. */
    private static float[] scaled(float[] values, float factor) {
        float[] r = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = values[i] * factor;
        }
        return r;
    }

    /** A box textured from the 32 px atlas cell k (four cells per row). */
    private static CubeListBuilder cube(int k, float x, float y, float z, float w, float h, float d, boolean mirror) {
        // Example: cell 11 starts at texture offset (96, 64).
        CubeListBuilder b = CubeListBuilder.create().texOffs(32 * (k % 4), 32 * (k / 4));
        if (mirror) {
            b.mirror();
        }
        return b.addBox(x, y, z, w, h, d);
    }

    /** Builds both wings and refills QUILLS. */
    public static LayerDefinition create() {
        // Cleared first so that calling create() again does not duplicate entries.
        QUILLS.clear();
        MeshDefinition mesh = new MeshDefinition();
        float scale = 1f;
        // s is -1 for the right wing and +1 for the left. The left wing's boxes are mirrored.
        for (int s = -1; s <= 1; s += 2) {
            boolean mirror = s > 0;
            PartDefinition wing = mesh.getRoot().addOrReplaceChild(s < 0 ? "right" : "left", CubeListBuilder.create(), PartPose.offsetAndRotation(2.2f * s * WD, 3f, 5.2f, 0f, 1.3962634f * s, 0f));
            PartDefinition humerus = wing.addOrReplaceChild("humerus", cube(8, -1.6f, -1.6f, 0f, 3.2f, 6.4f, WING_BONE_LEN[0] * scale * WD, mirror), PartPose.rotation(WING_BONE_PITCH[0] * DEG, 0f, 0f));
            // The forearm is two textured boxes of 4 half-units each, so it spans
            // WING_BONE_LEN[1]. Each child is offset by its parent's bone length, so every joint
            // sits at the end of the previous bone.
            PartDefinition forearm = humerus.addOrReplaceChild("forearm", CubeListBuilder.create().texOffs(32, 64).mirror(mirror).addBox(-1.3f, -1.4f, 0f, 2.6f, 5.6f, 4f * scale * WD).texOffs(64, 64).addBox(-1.3f, -1.4f, 4f * scale * WD, 2.6f, 5.6f, 4f * scale * WD), PartPose.offsetAndRotation(0f, 0f, WING_BONE_LEN[0] * scale * WD, WING_BONE_PITCH[1] * DEG, 0f, 0f));
            PartDefinition hand = forearm.addOrReplaceChild("hand", cube(11, -1f, -1.2f, 0f, 2f, 4.4f, WING_BONE_LEN[2] * scale * WD, mirror), PartPose.offsetAndRotation(0f, 0f, WING_BONE_LEN[1] * scale * WD, WING_BONE_PITCH[2] * DEG, 0f, 0f));

            // Empty carrier parts that hold each bone's feather group.
            PartDefinition hf = humerus.addOrReplaceChild("hf", CubeListBuilder.create(), PartPose.ZERO);
            PartDefinition ff = forearm.addOrReplaceChild("ff", CubeListBuilder.create(), PartPose.ZERO);
            PartDefinition pf = hand.addOrReplaceChild("pf", CubeListBuilder.create(), PartPose.ZERO);
            // Primaries are scaled twice, by RENDER_SCALE and then by k. Example: the outermost is
            // 11.5 * 1.1 * 1.30 = 16.445.
            float[] primaries = scaled(WING_PRI_LEN, RENDER_SCALE);
            // Outer primaries get extra length.
            float[] k = {1.00f, 1.00f, 1.00f, 1.00f, 1.02f, 1.05f, 1.08f, 1.10f, 1.18f, 1.30f};
            for (int i = 0; i < primaries.length; i++) {
                primaries[i] *= k[i];
            }
            // The layer values 0, 3 and 13 are the number of feathers in earlier groups. This
            // keeps the x stagger continuous from tertials through primaries. The array lengths
            // must match GROUP_COUNT, or foldFan misses or skips feathers.
            wingGroup(hf, "ter", scaled(WING_TER_LEN, 1f), 0.8f * scale, 1.6f * scale, GROUP_SWEEP[0][0], GROUP_SWEEP[0][1], s, 0, 0, "hf");
            wingGroup(ff, "sec", scaled(WING_SEC_LEN, 1f), 0.5f * scale, 0.8f * scale, GROUP_SWEEP[1][0], GROUP_SWEEP[1][1], s, 3, 1, "ff");
            wingGroup(pf, "pri", primaries, 0.3f * scale, 0.6f * scale, GROUP_SWEEP[2][0], GROUP_SWEEP[2][1], s, 13, 2, "pf");
            // Alula: a small feather at the front of the hand.
            wingFeather(pf, "alula", 0f, -0.7f, 0.3f, 80f, 4f, 0.55f, COVERT_WIDTHS, 12, false, s);
            // Registered by hand with model-unit sizes: length 4 * WD = 8 and width 2.2 * 0.55 *
            // WD = 2.42.
            QUILLS.add(new Quill(s, 2, "pf", "alula", 8f, 2.42f, 3, 0));
        }

        return LayerDefinition.create(mesh, 192, 128);
    }

    /** Builds one feather group with its coverts and registers each feather. */
    private static void wingGroup(PartDefinition carrier, String prefix, float[] lengths, float z0, float spacing,
                                  float a0, float a1, int s, int layer, int bone, String carrierName) {
        int n = lengths.length;
        boolean primariesGroup = "pri".equals(prefix);
        float slotShift = 0f;
        for (int i = 0; i < n; i++) {
            float t = n == 1 ? 0f : (float) i / (n - 1);
            // The last four primaries (i = 6..9) get cumulative extra spacing of 0.24 each,
            // reaching 0.96 at i = 9. They also get 3, 6, 9 and 12 extra degrees of sweep.
            boolean slotted = primariesGroup && i >= n - 4;
            if (slotted) {
                slotShift += spacing * 0.39999998f; // Widen only the gaps of the last four primaries.
            }
            float z = z0 + i * spacing + slotShift;
            float a = a0 + (a1 - a0) * t + (slotted ? 3f * (i - (n - 4) + 1) : 0f);
            // Only primaries are lifted, toward the side opposite s.
            float lift = primariesGroup ? 0.85f * -s : 0f;
            float x = -0.45f + 0.04f * (layer + i) + lift;
            float vane = 0.95f * (slotted ? 0.74f : 1f);
            wingFeather(carrier, prefix + i, x, 1f, z, a, lengths[i], vane, OUTLINE, 0, true, s);
            // Registered sizes are in model units. The width is the OUTLINE peak 2.7 times vane
            // times WD.
            QUILLS.add(new Quill(s, bone, carrierName, prefix + i, lengths[i] * WD, 2.7f * vane * WD, 0, i));
            // Only one face of each covert row is registered.
            String upper = -s < 0 ? "a" : "b";
            // Example: 3.344 is the covert peak 2.2 * 0.76 * WD. 2.394 below is 1.8 * 0.665 * WD.
            QUILLS.add(new Quill(s, bone, carrierName, prefix + "gc" + upper + i, lengths[i] * 0.45f * WD, 3.344f, 1, i));
            QUILLS.add(new Quill(s, bone, carrierName, prefix + "mc" + upper + i, lengths[i] * 0.25f * WD, 2.394f, 2, i));
            // Greater and middle coverts on both faces of the feather.
            for (int side = -1; side <= 1; side += 2) {
                // A covert on the face where side * s is negative takes the primaries' lift, so it
                // stays on its feather. For other groups the lift is 0.
                float raise = side * s < 0 ? lift : 0f;
                wingFeather(carrier, prefix + "gc" + (side < 0 ? "a" : "b") + i, 0.38f * side + raise, 0.6f, z, a, lengths[i] * 0.45f, 0.76f, COVERT_WIDTHS, 12, false, s);
                wingFeather(carrier, prefix + "mc" + (side < 0 ? "a" : "b") + i, 0.62f * side + raise, 0.3f, z + spacing * 0.5f, a, lengths[i] * 0.25f, 0.66499996f, COVERT_SMALL_WIDTHS, 12, false, s);
            }
        }
    }

    /** One feather: a pivot part holding a chain of slabs, each bent slightly from the last, with an optional shaft. */
    private static void wingFeather(PartDefinition parent, String name, float x, float y, float z,
                                    float sweep, float length, float widthScale, float[] widths, int cell, boolean shaft, int s) {
        boolean mirror = s > 0;
        PartDefinition quill = parent.addOrReplaceChild(name, CubeListBuilder.create(),
                PartPose.offsetAndRotation(x * WD, y * WD, z * WD, (-90f + sweep) * DEG, 0f, 0f));
        // Roll the blade a quarter turn, mirrored per side.
        PartDefinition node = quill.addOrReplaceChild("blade", CubeListBuilder.create(), PartPose.rotation(0f, 0f, 90 * (s < 0 ? 1 : -1) * DEG));
        // Each slab covers an equal share of the length. Example: a 16.445 primary over 7 outline
        // steps gives about 2.35 per slab.
        float len = length / widths.length;
        if (shaft) {
            // The shaft starts 3.2 slab lengths along and runs 2.8 more, ending at 6 of 7 slabs.
            node.addOrReplaceChild("shaft", cube(7, -0.2f, -0.8f, 3.2f * len * WD, 0.4f, 0.4f, 2.8f * len * WD, mirror), PartPose.ZERO);
        }
        // Each slab is a child of the previous one, so bends accumulate. Seven slabs give 6 * 2.5
        // = 15 degrees at the tip. Slab j takes atlas cell cell + j.
        for (int j = 0; j < widths.length; j++) {
            float w = widths[j] * widthScale;
            node = node.addOrReplaceChild("slab" + j, cube(cell + j, -w / 2 * WD, -0.4f, 0f, w * WD, 0.8f, len * WD, mirror),
                    j == 0 ? PartPose.ZERO : PartPose.offsetAndRotation(0f, 0f, len * WD, FEATHER_BEND * DEG, 0f, 0f));
        }
    }

    /** Quintic smoothstep (6x^5 - 15x^4 + 10x^3) with the input clamped to [0, 1]. */
    private static float smooth(float x) {
        // Smoothstep maps 0 to 0 and 1 to 1, with flat slopes at both ends, so phases ease in and
        // out without jumps.
        x = x < 0f ? 0f : Math.min(1f, x);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /** Animates spread, wing beats and the closing wrap at time t; the wrap finishes around switchS. */
    public static void pose(ModelPart root, float t, float switchS) {
        // Timeline: spread rises over 0.15 to 1.55. Beats fade in over 0.75 to 1.35 and out over
        // 2.3 to 2.8. phi runs from pi/2 to 5pi/2 between 1.15 and 2.6, so elev starts and ends at
        // 1. Wrap runs from switchS - 1.35 to switchS - 0.35, and tight covers the last 0.55
        // before switchS.
        float spread = smooth((t - 0.15f) / 1.4f);
        float beat = smooth((t - 0.75f) / 0.6f) * (1f - smooth((t - 2.3f) / 0.5f));
        // Stroke phase: one full cycle over the beat window.
        float phi = (float) (Math.PI / 2 + 2 * Math.PI * smooth((t - 1.15f) / 1.45f));
        float w0 = switchS - 1.35f;
        float wrap = smooth((t - w0) / 1f);
        float tight = smooth((t - (switchS - 0.55f)) / 0.55f);
        float hover = 3f * Mth.sin(t * 2.2f) * spread * (1f - wrap);
        float flutter = Mth.sin(t * 6.2f) * 1.5f * (1f - beat) * spread;
        float stroke = beat * spread;
        float elev = Mth.sin(phi);
        float down = 0.5f - 0.5f * Mth.cos(phi - 0.3f);
        float up = 1f - down;
        float lag = Mth.cos(phi - 0.7f);
        for (int s = -1; s <= 1; s += 2) {
            ModelPart wing = root.getChild(s < 0 ? "right" : "left");
            // Resetting to the rest pose first keeps the offsets below from accumulating across
            // frames.
            wing.resetPose();

            wing.y -= LIFT;
            wing.z += 10f * wrap;
            wing.xRot = Mth.lerp(spread, -95f, 0f) * DEG;
            float yaw = Mth.lerp(spread, 35f, 72f + 12f * down * beat - 10f * up * beat);
            yaw = Mth.lerp(wrap, yaw, 116f + 6f * tight);
            // Angles are multiplied by s so both wings move as mirror images.
            wing.yRot = yaw * DEG * s;
            float elevation = (16f + 22f * elev * beat + 12f * (1f - beat)) * spread + hover;
            elevation = Mth.lerp(wrap, elevation, 18f);
            wing.zRot = -elevation * DEG * s;

            ModelPart humerus = wing.getChild("humerus");
            ModelPart forearm = humerus.getChild("forearm");
            ModelPart hand = forearm.getChild("hand");
            float tilt = ((18f + 8f * (1f - beat)) * spread + 24f * down * stroke) * DEG;
            tilt = Mth.lerp(wrap, tilt, 0f);
            // Each bone is reset before its += adjustments for the same reason.
            humerus.resetPose();
            humerus.zRot = tilt * s;
            forearm.resetPose();
            forearm.xRot += Mth.lerp(spread, 175f, 0f) * DEG;
            hand.resetPose();
            hand.xRot += Mth.lerp(spread, -135f, 0f) * DEG;
            // Recovery flexion: forearm and hand fold on the upstroke, the hand more steeply.
            forearm.xRot -= 14f * up * stroke * DEG;
            hand.xRot -= 22f * up * stroke * DEG;
            bendDown(forearm, (8f * down + 6f * lag) * stroke, tilt, s);
            bendDown(hand, (16f * down + 8f * lag + 6f * (1f - beat)) * spread, tilt, s);
            // Closing wrap: forearm and hand swing in around the body.
            forearm.yRot += (48f + 8f * tight) * wrap * DEG * s;
            hand.yRot += (74f + 16f * tight) * wrap * DEG * s;
            hand.xRot += 22f * wrap * DEG;
            setRot(humerus.getChild("hf"), 0f);
            setRot(forearm.getChild("ff"), -12f * up * stroke + flutter);
            setRot(hand.getChild("pf"), 30f * up * stroke - flutter);

            float fold = 1f - spread;
            // When spread is 0, each feather is turned fully to its fold angle plus stagger.
            foldFan(humerus.getChild("hf"), "ter", 0, 84f, 4f, fold);
            foldFan(forearm.getChild("ff"), "sec", 1, -80f, -4f, fold);
            foldFan(hand.getChild("pf"), "pri", 2, 85f, 8f, fold);
        }
    }

    /** Blends a feather's centre c, axis a and normal n toward its place on the cocoon as the wings wrap. */
    public static void cocoonBlend(Quill q, int j, float t, float switchS, Vector3f c, Vector3f a, Vector3f n) {
        // Changes c, a and n in place. When w is not yet positive they are left untouched.
        float u = span(q);
        float raw = (t - (switchS - 1.35f)) / 1.0f;
        // Feathers near the shoulder start blending first, the tips last.
        float w = smooth((raw - 0.25f * (1f - u)) / 0.75f);
        if (w <= 0f) {
            return;
        }
        float s = q.side();
        float tight = smooth((t - (switchS - 0.55f)) / 0.55f);
        float breathe = 1f + 0.05f * (heart(t, switchS - 0.6f) + 1.3f * heart(t, switchS - 0.28f));
        // Per-feather jitter in [-0.5, 0.5]. It is deterministic in j, so a feather lands in the
        // same spot every frame.
        float j1 = hash(j, 1) - 0.5f;
        float j2 = hash(j, 2) - 0.5f;
        float j3 = hash(j, 3) - 0.5f;
        float len = q.length() / 16f * RENDER_SCALE;
        float phi = -0.22f + u * 3.5015926f + 0.22f * j1 + 0.12f * tight * u;
        float f = hash(j, 4);
        // Base height on the bud per feather kind.
        float hBase;
        switch (q.kind()) {
            case 0:
                hBase = 1.55f + 0.54999995f * f;
                break;
            case 1:
                hBase = 2.23f + 0.38f * f;
                break;
            case 2:
                hBase = 2.85f - 0.06f * f;
                break;
            default:
                hBase = 1.9499999f;
                break;
        }
        float slant = 0.36f + 0.18f * j2 + 0.12f * f;
        // For the shorter flight feathers, the base is capped at the feather's vertical reach plus
        // 0.04.
        if (q.kind() == 0 && f < 0.55f) {
            hBase = Math.min(hBase, len * (float) Math.cos(slant) + 0.04f);
        }
        // Tilt at least enough that the tip does not drop below the bud's base.
        float need = (float) Math.acos(Math.min(1f, (hBase - 0.06f) / Math.max(0.05f, len)));
        slant = Math.max(slant, need);
        float drop = len * (float) Math.cos(slant);
        float hTip = hBase - drop;
        float out = (q.kind() == 2 ? 0.05f : 0.03f * q.kind()) + 0.02f * j2 + 0.025f * f;
        float rB = budR(hBase) * breathe + out;
        float rT = budR(hTip) * breathe + out;
        if (q.kind() == 2) {
            rB -= 0.09f + 0.04f * f;
        }
        // The tip angle advances by horizontal arc length over the mean radius. The 0.35 floor
        // limits the turn where the bud narrows.
        float phiT = phi + len * (float) Math.sin(slant) / Math.max(0.35f, (rB + rT) / 2f);
        float bx = -s * (float) Math.sin(phi) * rB;
        float bz = (float) Math.cos(phi) * rB;
        float tx = -s * (float) Math.sin(phiT) * rT;
        float tz = (float) Math.cos(phiT) * rT;

        float ax = tx - bx, ay = hTip - hBase, az = tz - bz;
        float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        float hm = (hBase + hTip) / 2f;
        float pm = (phi + phiT) / 2f;
        float rm = budR(hm) * breathe + out + 0.03f; // Nudge the centre slightly outward.
        float cx = -s * (float) Math.sin(pm) * rm;
        float cz = (float) Math.cos(pm) * rm;
        // A horizontal unit normal pointing inward, opposite the centre's radial direction.
        float nx = (float) Math.sin(pm) * s, nz = -(float) Math.cos(pm);

        // Blend angle and radius around the body rather than moving in a straight line.
        float ps = (float) Math.atan2(-s * c.x, c.z);
        float rs = (float) Math.sqrt(c.x * c.x + c.z * c.z);
        float pc = (float) Math.atan2(-s * cx, cz);
        float rc = (float) Math.sqrt(cx * cx + cz * cz);
        if (pc < ps - (float) Math.PI) {
            pc += 2 * (float) Math.PI; // Never sweep the wrong way.
        }
        float pb = ps + (pc - ps) * w;
        float rb = rs + (rc - rs) * w;
        c.set(-s * (float) Math.sin(pb) * rb, c.y + (hm - c.y) * w, (float) Math.cos(pb) * rb);
        // Both blends are renormalized because lerping unit vectors shortens them.
        a.lerp(new Vector3f(ax, ay, az), w).normalize();
        n.lerp(new Vector3f(nx, 0f, nz), w).normalize();
    }

    /** Position of the feather along the wing: 0 at the shoulder, 1 at the tip. */
    private static float span(Quill q) {
        // Ranges: humerus 0 to 0.12, forearm 0.15 to 0.55, hand 0.55 to 1, alula 0.55. The
        // divisors 2 and 9 assume group counts of 3 and 10.
        return switch (q.bone()) {
            case 0 -> 0.12f * q.index() / 2f;
            case 1 -> 0.15f + 0.4f * q.index() / 9f;
            default -> q.kind() == 3 ? 0.55f : 0.55f + 0.45f * q.index() / 9f;
        };
    }

    /** Radius of the cocoon bud at height h. */
    static float budR(float h) {
        // Below 1.1 the profile is an ellipse, 0.82 wide at h = 1.1 and 0 at h = -0.8. Above it a
        // cosine falls to a floor of 0.82 * 0.03 at h = 2.85, matching BUD_TOP.
        if (h <= 1.1f) {
            float e = (1.1f - h) / 1.9f;
            return 0.82f * (float) Math.sqrt(Math.max(0f, 1f - e * e));
        }
        return 0.82f * Math.max(0.03f, (float) Math.cos((Math.PI / 2) * Math.min(1f, (h - 1.1f) / 1.7499999f)));
    }

    /** The two heartbeat pulses leading up to switchS. */
    static float heartbeats(float t, float switchS) {
        // Must stay in step with the breathe term in cocoonBlend, which repeats this sum.
        return heart(t, switchS - 0.6f) + 1.3f * heart(t, switchS - 0.28f);
    }

    private static float heart(float t, float at) {
        float x = t - at;
        // Peaks at 1 when t equals at. It rises as a narrow Gaussian before that and decays with
        // time constant 0.12 after.
        return x < 0 ? (float) Math.exp(-x * x / 0.002) : (float) Math.exp(-x / 0.12);
    }

    private static float hash(int j, int k) {
        // Relies on int multiplication wrapping. The low 16 bits give a value in [0, 1].
        int h = j * 374761393 + k * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /** Bends a bone down, split between pitch and yaw by the humerus tilt. */
    private static void bendDown(ModelPart bone, float degrees, float tilt, int s) {
        // With tilt 0 the bend is pure pitch. As the humerus rolls, part of it moves into yaw,
        // mirrored by s.
        bone.xRot -= degrees * Mth.cos(tilt) * DEG;
        bone.yRot += degrees * Mth.sin(tilt) * DEG * s;
    }

    /** Turns a feather group from its sweep toward foldAngle by the fold amount. */
    private static void foldFan(ModelPart carrier, String prefix, int group, float foldAngle, float stagger, float fold) {
        int n = GROUP_COUNT[group];
        for (int i = 0; i < n; i++) {
            float t = n == 1 ? 0f : (float) i / (n - 1);
            float turn = (foldAngle + stagger * t - sweep(group, i)) * fold * DEG;
            foldFeather(carrier, prefix + i, turn, 1f - 0.3f * fold);
            // Coverts shorten less than the feathers as the wing closes.
            for (String row : new String[] {"gca", "gcb", "mca", "mcb"}) {
                foldFeather(carrier, prefix + row + i, turn, 1f - 0.2f * fold);
            }
        }
    }

    /** Rotates one feather part and scales its length, if the part exists. */
    private static void foldFeather(ModelPart carrier, String name, float turn, float lengthScale) {
        // Missing names are skipped silently, so a renamed part simply stops folding.
        if (!carrier.hasChild(name)) {
            return;
        }
        ModelPart quill = carrier.getChild(name);
        quill.resetPose();
        quill.xRot += turn;
        // zScale also shortens every child slab, since they hang off this part.
        quill.zScale = lengthScale;
    }

    private static void setRot(ModelPart part, float xDegrees) {
        part.resetPose();
        part.xRot = xDegrees * DEG;
    }
}
