package dev.mian.ronova.client.look;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.BeamFx;
import dev.mian.ronova.client.fx.DoomFreeze;
import dev.mian.ronova.client.mixin.ModelPartAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import traben.entity_model_features.EMFAnimationApi;
import traben.entity_model_features.models.IEMFModel;
import traben.entity_model_features.models.animation.state.EMFState;
import traben.entity_model_features.models.parts.EMFModelPartRoot;

/**
 * The EMF-dependent half of the {@link EmfHeadPose} bridge. Kept in its own
 * class so the {@code EMFAnimationApi} references are only loaded once the
 * bridge is registered.
 */
final class EmfBridge {

    private EmfBridge() {}

    /**
     * Register the end-of-animation callback. Called at most once, and only
     * after {@link EmfHeadPose#LOADED} is true.
     */
    static void register() {
        // A failure while registering marks the bridge broken, so packAnimated answers false from
        // then on and registration is never retried.
        try {
            EMFAnimationApi.registerAnimationHook(new EMFAnimationApi.EMFAnimationHook() {
                @Override
                public void onAnimationEnd(EMFAnimationApi.EMFAnimationHook.AnimationContext ctx, boolean paused) {
                    // Once the bridge has failed it stays down.
                    if (EmfHeadPose.broken) return;
                    try {
                        onEnd(ctx);
                    } catch (Throwable t) {
                        // An incompatible EMF/ETF build disables the bridge for good
                        // instead of crashing the render.
                        EmfHeadPose.broken = true;
                        Ronova.LOGGER.warn("EMF bridge disabled (incompatible EMF/ETF): {}", t.toString());
                    }
                }

                private void onEnd(AnimationContext ctx) {
                    EMFModelPartRoot root = ctx.animatingModelRoot();
                    // Only the main model of a state with an active state is handled; other roots
                    // pass through untouched.
                    if (root == null || !root.isMainModel || ctx.activeState() == null) return;
                    UUID id = ctx.activeState().uuid();

                    // --- Doomed players freeze ------------------------------
                    // Every part of a doomed player's model is handed to the
                    // freeze, so pack animations cannot move it.
                    if (id != null && DoomFreeze.isDoomed(id)) {
                        List<ModelPart> all = new ArrayList<>();
                        collect(root, all);
                        DoomFreeze.freezeParts(id, all);
                        return;
                    }

                    // --- First person: settle the right arm ----------------
                    if (inFirstPersonHand(ctx)) {
                        firstPersonCastArm(root);
                        return;
                    }

                    ModelPart head = (ModelPart) root.getAllVanillaPartsByNameEMF().get("head");
                    // Without a head part or a state UUID there is nothing to pose the arm
                    // against.
                    if (head == null || id == null) return;

                    Minecraft mc = Minecraft.getInstance();
                    Player pl = mc.level == null ? null : mc.level.getPlayerByUUID(id);
                    if (pl == null) return;

                    // --- Apply the cast pose to the pack's right arm --------
                    ModelPart arm = (ModelPart) root.getAllVanillaPartsByNameEMF().get("right_arm");
                    // CastArmPose is keyed by the entity's numeric id, not its UUID.
                    if (arm != null) CastArmPose.apply(pl.getId(), arm, head);
                }
            });
            Ronova.LOGGER.info("EMF present: doomed freeze and cast arm over pack animations");
        } catch (Throwable e) {
            EmfHeadPose.broken = true;
            Ronova.LOGGER.warn("EMF hook not registered, bridge disabled: {}", e.toString());
        }
    }

    /**
     * Depth first, each parent added before its children; children are reached through the
     * accessor mixin.
     */
    private static void collect(ModelPart part, List<ModelPart> out) {
        out.add(part);
        for (ModelPart c : ((ModelPartAccessor) (Object) part).ronova$children().values())
            collect(c, out);
    }

    /**
     * Whether this end-of-animation callback is the first person hand pass,
     * judged by the active state or EMF's global in-hand flag.
     */
    private static boolean inFirstPersonHand(EMFAnimationApi.EMFAnimationHook.AnimationContext ctx) {
        try {
            // A LinkageError covers NoSuchMethodError and NoSuchFieldError from EMF builds lacking
            // these members.
            return ctx.activeState().isFirstPersonHand() || EMFState.isInHand;
        } catch (LinkageError e) {
            return false; // an EMF build without these members
        }
    }

    // Scratch for the arm pose query; only touched on the render thread.
    private static final float[] FP_WT = new float[2];

    /**
     * Blend the local player's right arm toward its initial pose by the
     * weight {@link BeamFx#armPose} reports.
     */
    private static void firstPersonCastArm(EMFModelPartRoot root) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !BeamFx.armPose(mc.player.getId(), FP_WT)) return;

        ModelPart arm = (ModelPart) root.getAllVanillaPartsByNameEMF().get("right_arm");
        if (arm == null) return;
        // w = 0 leaves the arm as the pack posed it and w = 1 snaps it to the initial pose; w =
        // 0.5 lands halfway. Roll heads to 0.1 rather than the initial roll, and scale heads to 1.
        float w = FP_WT[0];
        PartPose v = arm.getInitialPose();
        arm.x = Mth.lerp(w, arm.x, v.x());
        arm.y = Mth.lerp(w, arm.y, v.y());
        arm.z = Mth.lerp(w, arm.z, v.z());
        arm.xRot = Mth.lerp(w, arm.xRot, v.xRot());
        arm.yRot = Mth.lerp(w, arm.yRot, v.yRot());
        arm.zRot = Mth.lerp(w, arm.zRot, 0.1f);
        arm.xScale = Mth.lerp(w, arm.xScale, 1f);
        arm.yScale = Mth.lerp(w, arm.yScale, 1f);
        arm.zScale = Mth.lerp(w, arm.zScale, 1f);
    }

    /** Whether this model is one EMF has taken over. */
    static boolean isEmf(Object model) {
        // False for null and for models that are not IEMFModel.
        return model instanceof IEMFModel emf && emf.emf$isEMFModel();
    }
}
