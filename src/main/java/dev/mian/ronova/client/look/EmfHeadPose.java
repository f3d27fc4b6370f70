package dev.mian.ronova.client.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bridge to Entity Model Features: registers the animation hook when EMF is
 * loaded and provides pose helpers for pack animated models.
 */
public final class EmfHeadPose {

    /**
     * Evaluated once when the class loads; a mod loaded later is not seen.
     */
    public static final boolean LOADED = Services.PLATFORM.isModLoaded("entity_model_features");

    private static boolean registered;

    /** Set when the hook proves incompatible; the bridge then stays down. */
    static volatile boolean broken;

    private EmfHeadPose() {}

    public static void init() {
        // registered is set before register() runs, so a throwing register is not retried either.
        if (!LOADED || broken || registered) return;
        registered = true;
        EmfBridge.register();
    }

    /** Nothing to reset. */
    public static void clear() {}

    /** Whether this model is driven by EMF. */
    static boolean packAnimated(Model<?> model) {
        if (!LOADED || broken) return false;
        // Registration happens lazily on the first query.
        init();
        try {
            return EmfBridge.isEmf(model);
        } catch (Throwable t) {
            broken = true;
            Ronova.LOGGER.warn("EMF bridge disabled (incompatible EMF/ETF): {}", t.toString());
            return false;
        }
    }

    /** Parts whose poses were folded, with the poses to restore afterwards. */
    record Folded(ModelPart[] parts, PartPose[] saved) {}

    /** Fold the root's pose into the parts; null when the root is identity and there is nothing to do. */
    static Folded foldRoot(Model<?> model, ModelPart... parts) {
        ModelPart root = model.root();
        // Exact float compare: any nonzero offset or rotation, or any scale other than 1, triggers
        // the fold.
        if (root.x == 0 && root.y == 0 && root.z == 0
                && root.xRot == 0 && root.yRot == 0 && root.zRot == 0
                && root.xScale == 1 && root.yScale == 1 && root.zScale == 1) return null;
        Matrix4f r = local(root);
        PartPose[] saved = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Saved before overwriting; unfold restores the same parts in the same order.
            saved[i] = parts[i].storePose();
            // r is copied because mul works in place and would otherwise accumulate across parts.
            parts[i].loadPose(pose(new Matrix4f(r).mul(local(parts[i]))));
        }
        return new Folded(parts, saved);
    }

    static void unfold(Folded f) {
        if (f == null) return;
        for (int i = 0; i < f.parts().length; i++) f.parts()[i].loadPose(f.saved()[i]);
    }

    /** Apply a pack animated body's offset from its initial pose to the pose stack. */
    static void applyBodyDelta(PoseStack poseStack, ModelPart body, boolean pack) {
        if (!pack) return;
        // Body times the inverse of its initial pose: the identity when the body is at rest.
        Matrix4f m = local(body).mul(local(body.getInitialPose()).invert());
        poseStack.mulPose(m);
    }

    private static Matrix4f local(ModelPart p) {
        return local(p.storePose());
    }

    private static Matrix4f local(PartPose p) {
        Matrix4f m = new Matrix4f()
                .translate(p.x() / 16f, p.y() / 16f, p.z() / 16f);
        if (p.xRot() != 0 || p.yRot() != 0 || p.zRot() != 0)
            m.rotate(new Quaternionf().rotationZYX(p.zRot(), p.yRot(), p.xRot()));
        return m.scale(p.xScale(), p.yScale(), p.zScale());
    }

    private static PartPose pose(Matrix4f m) {
        Vector3f t = m.getTranslation(new Vector3f());
        Vector3f s = m.getScale(new Vector3f());
        // Normalised to strip the scale the rotation part carries.
        Quaternionf q = m.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f e = q.getEulerAnglesZYX(new Vector3f());
        return PartPose.offsetAndRotation(t.x * 16f, t.y * 16f, t.z * 16f, e.x, e.y, e.z)
                .scaled(s.x, s.y, s.z);
    }
}
