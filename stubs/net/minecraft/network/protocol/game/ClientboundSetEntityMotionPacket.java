// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's new velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements Packet<Object> {
    public ClientboundSetEntityMotionPacket(Entity e) { this(e.getId(), e.getDeltaMovement()); }
}
