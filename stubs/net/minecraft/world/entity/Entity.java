// Stand-in for Minecraft's Entity: id, UUID, position, motion, rotation, box, tags, fire, removal.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround, noGravity, glowingTag, invulnerable, silent;
    private int remainingFireTicks, ticksFrozen;
    private boolean shiftKeyDown, invisible;
    private RemovalReason removalReason;
    private Component customName;
    private final Set<String> tags = new LinkedHashSet<>();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    /** Set when motion changed server-side and must be sent to the client. */
    public boolean needsSync;
    public double fallDistance;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type; this.level = level;
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        defineSynchedData(b);
        entityData = b.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);
    public boolean hurtClient(DamageSource source) { return false; }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID u) { uuid = u; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level l) { level = l; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    // ---- ticking ----
    public void tick() { baseTick(); }
    public void baseTick() {
        xo = position.x; yo = position.y; zo = position.z; yRotO = yRot; xRotO = xRot;
        tickCount++;
        // Only counts fire down; Minecraft's baseTick also deals fire damage to an entity that is
        // not fire-immune.
        if (remainingFireTicks > 0) remainingFireTicks--;
        // Minecraft sets onGround from collisions while moving; this stub instead re-derives it
        // each tick from the block just below.
        if (level != null) onGround = standsOnBlock();
    }
    /** Whether the feet rest on the top of the collision shape of the block just below them. */
    private boolean standsOnBlock() {
        BlockPos below = BlockPos.containing(position.x, position.y - 1.0E-3, position.z);
        var shape = level.getBlockState(below).getCollisionShape(level, below);
        return !shape.isEmpty() && Math.abs(below.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - position.y) < 1.0E-3;
    }

    // ---- position, motion, rotation ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double f) { return position.y + getBbHeight() * f; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockY() { return (int) Math.floor(position.y); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    /** Position blended between last tick and now. */
    public Vec3 getPosition(float partial) { return new Vec3(xo + (position.x - xo) * partial, yo + (position.y - yo) * partial, zo + (position.z - zo) * partial); }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 v) { position = v; }
    public void setOldPosAndRot() { xo = position.x; yo = position.y; zo = position.z; yRotO = yRot; xRotO = xRot; }
    public void snapTo(double x, double y, double z, float yr, float xr) { setPos(x, y, z); setYRot(yr); setXRot(xr); setOldPosAndRot(); }
    public void snapTo(Vec3 v) { snapTo(v.x, v.y, v.z, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yr, float xr) { snapTo(x, y, z, yr, xr); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    /** Moves to (x,y,z) in the given level; relative parts add to the current values. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> rel, float yr, float xr, boolean resetCamera) {
        if (rel.contains(Relative.X)) x += getX();
        if (rel.contains(Relative.Y)) y += getY();
        if (rel.contains(Relative.Z)) z += getZ();
        if (rel.contains(Relative.Y_ROT)) yr += yRot;
        if (rel.contains(Relative.X_ROT)) xr += xRot;
        if (!rel.contains(Relative.DELTA_X) && !rel.contains(Relative.DELTA_Y) && !rel.contains(Relative.DELTA_Z)) deltaMovement = Vec3.ZERO;
        if (to != level) { if (level != null) level.removeEntity(this); level = to; to.addFreshEntity(this); }
        snapTo(x, y, z, yr, xr);
        return true;
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    public float getYRot() { return yRot; }
    public void setYRot(float r) { yRot = r; }
    public float getXRot() { return xRot; }
    public void setXRot(float r) { xRot = Math.max(-90f, Math.min(90f, r)); }
    /**
     * Returns the body yaw, whereas Minecraft's base Entity returns 0 and only living entities
     * track a head yaw.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float r) {}
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    /**
     * Ignores partial and returns the current look; Minecraft interpolates the rotation between
     * last tick and now.
     */
    public Vec3 getViewVector(float partial) { return getLookAngle(); }
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 d = target.subtract(anchor.apply(this));
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90f);
        setYHeadRot(yRot);
    }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean b) { onGround = b; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public float distanceTo(Entity e) { return (float) position.distanceTo(e.position); }

    // ---- size ----
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    /**
     * Ignores partial; Minecraft blends the eye position between last tick and now.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    public AABB getBoundingBox() { double w = getBbWidth() / 2; return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w); }
    public boolean isPickable() { return false; }

    // ---- state ----
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason r) { if (removalReason == null) removalReason = r; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    /**
     * Leaves out Minecraft's further cases, such as fire damage against a fire-immune entity and
     * creative-mode players ignoring invulnerability.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    public boolean isSpectator() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean b) { glowingTag = b; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String t) { return tags.size() < 1024 && tags.add(t); }
    public boolean removeTag(String t) { return tags.remove(t); }

    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { ticksFrozen = t; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public void resetFallDistance() { fallDistance = 0; }
    /** Ray from the eyes along the look, up to range blocks, against block outlines (and fluids if asked). */
    public net.minecraft.world.phys.HitResult pick(double range, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial);
        return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getViewVector(partial).scale(range)), net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        // No pick-up delay is set here, unlike Minecraft, which gives the dropped item its default
        // delay.
        var e = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(e);
        return e;
    }

    // ---- names ----
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * Returns the bare name; Minecraft's version also applies team formatting and a hover event.
     */
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component c) { customName = c; }
    public String getScoreboardName() { return uuid.toString(); }
    public net.minecraft.world.scores.PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public void sendSystemMessage(Component c) {}

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position + "]"; }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean d) { destroy = d; }
        public boolean shouldDestroy() { return destroy; }
    }
}
