// Stand-in for Minecraft's Projectile: an entity with an owner that flies by its motion until a block stops it or it hits a living entity.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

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
        // On the server, the first living entity whose box (a bit inflated) the path enters before that point is hit there.
        Entity target = null;
        Vec3 at = hit.getLocation();
        if (!level().isClientSide())
            for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity)) {
                double t = e.getBoundingBox().inflate(0.3).clipT(position(), at);
                if (t > 0) { target = e; at = position().lerp(at, t); }
            }
        setPos(at);
        if (target != null) { onHitEntity(target); return; }
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS) setDeltaMovement(Vec3.ZERO);
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.05, 0));
    }
    /** A living entity: not the owner, a spectator or a dead one. */
    protected boolean canHitEntity(Entity e) { return e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e != getOwner(); }
    protected void onHitEntity(Entity target) {}
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
    @Override public boolean hurtServer(ServerLevel level, DamageSource s, float amount) { return false; }
}
