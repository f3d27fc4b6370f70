// Stand-in for Minecraft's AvatarRenderState: a player-like entity's render snapshot.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    public int id;
    public float flyingYRot, fallFlyingTimeInTicks;
    public boolean shouldApplyFlyingYRot, isSpectator;
    public String name;

    public float fallFlyingScale() { return Math.min(1f, fallFlyingTimeInTicks * fallFlyingTimeInTicks / 100f); }
}
