// Stand-in for Minecraft's LivingEntityRenderState: pose and animation values of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, scale = 1f, deathTime, walkAnimationPos, walkAnimationSpeed, swimAmount, attackTime;
    public boolean hasRedOverlay, isCrouching, isFallFlying, isAutoSpinAttack, isVisuallySwimming, isInWater, isUpsideDown, isBaby;
}
