/*
 * Blends the right arm toward a casting pose and reports whether any effect took over the arm. A
 * beam pose wins first, then the raised-arm effect, then the wave charge.
 */
package dev.mian.ronova.client.look;

import dev.mian.ronova.client.fx.BeamFx;
import dev.mian.ronova.client.fx.DeathAuthorityFx;
import dev.mian.ronova.client.fx.DeathWaveFx;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class CastArmPose {
    private CastArmPose() {}

    /**
     * Shared scratch buffer: armPose fills slot 0 with the blend weight and slot 1 with the
     * thrust.
     */
    private static final float[] WT = new float[2];

    public static boolean apply(int entityId, ModelPart rightArm, ModelPart head) {
        if (BeamFx.armPose(entityId, WT)) {
            float w = WT[0], thrust = WT[1];
            float charge = head.xRot - 1.35f;
            float push = head.xRot - Mth.HALF_PI - 0.05f;
            // thrust 0 aims 1.35 rad past the head pitch, and thrust 1 aims about a quarter turn
            // past it; for example, thrust 0.5 lands halfway between.
            float x = Mth.lerp(thrust, charge, push);
            float y = head.yRot - 0.12f * (1f - thrust);
            rightArm.xRot = Mth.lerp(w, rightArm.xRot, x);
            rightArm.yRot = Mth.lerp(w, rightArm.yRot, y);
            rightArm.zRot = Mth.lerp(w, rightArm.zRot, 0f);
            return true;
        }
        float raise = DeathAuthorityFx.raiseArm(entityId);
        // A raise weight this small counts as off, so the charge weight is tried instead.
        if (raise <= 0.001f) {
            float ch = DeathWaveFx.chargeArm(entityId);
            if (ch <= 0.001f) return false;
            rightArm.xRot = Mth.lerp(ch, rightArm.xRot, -3.05f);
            rightArm.yRot = Mth.lerp(ch, rightArm.yRot, 0f);
            rightArm.zRot = Mth.lerp(ch, rightArm.zRot, -0.12f);
            return true;
        }
        rightArm.xRot = Mth.lerp(raise, rightArm.xRot, -3.05f);
        rightArm.yRot = Mth.lerp(raise, rightArm.yRot, 0f);
        rightArm.zRot = Mth.lerp(raise, rightArm.zRot, -0.12f);
        return true;
    }
}
