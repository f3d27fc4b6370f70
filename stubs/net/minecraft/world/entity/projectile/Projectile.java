// Stand-in for Minecraft's Projectile: an entity with an owner that flies by its motion until a block stops it.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner != null && !owner.isRemoved() ? owner : ownerId == null || level() == null ? null : level().getEntity(ownerId); }
    public void setOwner(Entity e) { owner = e; ownerId = e == null ? null : e.getUUID(); }
    @Override public void tick() {
        super.tick();
        // Flies along its motion and stops where it meets a block.
        var hit = level().clip(new net.minecraft.world.level.ClipContext(position(), position().add(getDeltaMovement()),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        setPos(hit.getLocation());
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.05, 0));
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource s, float amount) { return false; }
}
