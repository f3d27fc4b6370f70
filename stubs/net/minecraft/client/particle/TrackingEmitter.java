// Stand-in for Minecraft's TrackingEmitter: emits particles around an entity for a while.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter extends Particle {
    private final Entity entity;
    public TrackingEmitter(ClientLevel level, Entity entity, int lifetime) {
        super(level, entity.getX(), entity.getY(), entity.getZ());
        this.entity = entity; this.lifetime = lifetime;
    }
    @Override public ParticleRenderType getGroup() { return ParticleRenderType.NO_RENDER; }
    /**
     * Only ages and expires; Minecraft's emitter spawns particles around the entity each tick.
     */
    @Override public void tick() { if (++age >= lifetime) remove(); }
}
