package dev.mian.ronova.entity;

import dev.mian.ronova.ability.DeathAuthorityAbility;

import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The Rift's floating eye. It lives only while its owner's ability still owns it;
 * when it dies, it fires
 * {@link dev.mian.ronova.ability.DeathAuthorityAbility#onEyeKilled}.
 *
 * <p>Its owner's own attacks never count; other players' attacks do.</p>
 */
public final class RiftEyeEntity extends Entity {
    /**
     * Health is never synced, so clients always see this value through health().
     */
    public static final float MAX_HEALTH = 500.0F;

    private float health = MAX_HEALTH;
    private UUID owner;

    public RiftEyeEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Server-side: the player this eye belongs to. */
    public void setOwner(ServerPlayer p) { this.owner = p.getUUID(); }

    public UUID owner() { return owner; }
    public float health() { return health; }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel sl)) return;
        ServerPlayer p = owner == null ? null : sl.getServer().getPlayerList().getPlayer(owner);
        // The eye goes away once its owner is offline or the owner's ability no longer claims this
        // eye.
        if (p == null || !DeathAuthorityAbility.ownsEye(p, this)) {
            this.discard();
        }
    }

    @Override public boolean isPickable() { return true; }
    /**
     * With noPhysics set, the eye neither falls nor collides.
     */
    @Override public boolean isNoGravity() { return true; }
    @Override public boolean hurtClient(DamageSource source) { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isRemoved() || damage <= 0.0F) return false;
        // The owner can't damage its own eye.
        if (owner != null && source.getEntity() != null && owner.equals(source.getEntity().getUUID())) return false;
        ServerPlayer p = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        if (p == null) return false; // ownerless eyes are untouchable
        // Damage only lands while the owner's ability leaves the eye vulnerable.
        if (!DeathAuthorityAbility.eyeVulnerable(p)) return false;
        // Health can go below zero on the killing blow.
        this.health -= damage;
        // Every landed hit is reported here, including the killing one, and always before
        // onEyeKilled.
        DeathAuthorityAbility.onEyeHit(p, this, source);
        if (this.health <= 0.0F) {
            // Discard first so that any later hit returns false at the isRemoved check.
            discard();
            DeathAuthorityAbility.onEyeKilled(p);
        }
        return true;
    }

    /**
     * Nothing is synced; owner and health exist only on the server.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
    }

    @Override protected void readAdditionalSaveData(ValueInput input) { /* session-only */ }
    @Override protected void addAdditionalSaveData(ValueOutput output) { /* session-only */ }
}
