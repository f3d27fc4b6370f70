// Stand-in for Minecraft's Mob: a living entity with AI on/off, a target and despawning.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi, persistenceRequired;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean b) { noAi = b; }
    public void setTarget(LivingEntity t) { target = t; }
    public boolean removeWhenFarAway(double distSqr) { return true; }
    /** Removes a mob far from every player (128 blocks), unless it must persist. */
    public void checkDespawn() {
        if (persistenceRequired || hasCustomName()) return;
        var near = level().getNearestPlayer(this, -1);
        if (near == null || near.distanceToSqr(this) > 128 * 128 && removeWhenFarAway(near.distanceToSqr(this))) discard();
    }
    @Override public void tick() { super.tick(); if (!level().isClientSide() && isAlive()) checkDespawn(); }
}
