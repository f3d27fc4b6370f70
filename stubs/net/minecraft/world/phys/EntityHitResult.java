// Stand-in for Minecraft's EntityHitResult: a ray hit on an entity.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity e, Vec3 loc) { super(loc); entity = e; }
    public EntityHitResult(Entity e) { this(e, e.position()); }
    public Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
