package dev.mian.ronova.entity;

import dev.mian.ronova.ability.RealmPeekAbility;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Peek's floating eye: it follows a peeking player, opens while they stand still,
 * and can be shot (5 HP) — which fires {@link RealmPeekAbility#onEyeKilled}.
 *
 * <p>No physics, no save data (it exists only while its owner is peeking).</p>
 */
public final class PeekEyeEntity extends Entity {
    /**
     * Hits add up against this total, and the eye dies once health reaches zero or less. Because
     * the entity type is never saved, every new eye starts at full health.
     */
    public static final float MAX_HEALTH = 5.0F;

    /**
     * The owner's network id is synced so the client can find the owning player; -1 means no owner
     * has been set yet.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(PeekEyeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> OPEN =
            SynchedEntityData.defineId(PeekEyeEntity.class, EntityDataSerializers.BOOLEAN);

    private float health = MAX_HEALTH;
    /**
     * Kept on the server only. It stays null until setOwner runs, and tick discards an eye that
     * has no owner.
     */
    private UUID owner;
    /**
     * Null on the first tick, so the eye starts out counted as still.
     */
    private Vec3 ownerPrev;

    public PeekEyeEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public void setOwner(ServerPlayer p) {
        this.owner = p.getUUID();
        this.entityData.set(OWNER_ID, p.getId());
    }

    public int ownerId() { return this.entityData.get(OWNER_ID); }

    /** Open while the owner stands still; shut while they move. */
    public boolean isOpen() { return this.entityData.get(OPEN); }

    public UUID owner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        // Only the server decides the eye's lifetime and pose; clients just read the synced flags.
        if (!(this.level() instanceof ServerLevel sl)) return;
        ServerPlayer p = owner == null ? null : sl.getServer().getPlayerList().getPlayer(owner);
        // The eye goes away once its owner is offline, stops peeking or moves to another level.
        if (p == null || !RealmPeekAbility.isPeeking(p) || p.level() != sl) {
            this.discard();
            return;
        }
        // Shut while the owner moves, open otherwise.
        boolean moving = ownerPrev != null && p.position().distanceTo(ownerPrev) > 0.03;
        // Store the position after the comparison, so the next tick measures one tick of movement
        // against the 0.03 threshold.
        ownerPrev = p.position();
        this.entityData.set(OPEN, !moving);
        // Look where the owner looks; while they stand still, centre on their eye line.
        this.setYRot(p.getYRot());
        this.setXRot(p.getXRot());
        if (!moving) {
            Vec3 c = p.getEyePosition();
            // The entity's position is the bottom of its box, so this centres the box on the eye
            // line. With a height of 0.5 the position sits 0.25 below the eye.
            this.setPos(c.x, c.y - getBbHeight() / 2.0F, c.z);
        }
    }

    // Pickable so attacks hit it.
    @Override
    public boolean isPickable() { return true; }

    /**
     * On the client every hit counts as landed; the server decides the damage.
     */
    @Override
    public boolean hurtClient(DamageSource source) { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Zero or negative damage is ignored. A removed eye takes no further hits, so onEyeKilled
        // fires only once.
        if (isRemoved() || damage <= 0.0F) return false;
        this.health -= damage;
        if (this.health <= 0.0F) {
            // Look up the owner before discarding. Discarding before the callback lets any later
            // hit in the same tick stop at the isRemoved check.
            ServerPlayer p = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            discard();
            if (p != null) RealmPeekAbility.onEyeKilled(p);
        }
        // Any positive hit counts as taken, even one that doesn't kill.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        entityData.define(OWNER_ID, -1);
        entityData.define(OPEN, true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) { /* session-only */ }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) { /* session-only */ }
}
