// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client's rotation update.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public interface ServerboundMovePlayerPacket extends Packet<Object> {
    record Rot(float yRot, float xRot, boolean onGround, boolean horizontalCollision) implements ServerboundMovePlayerPacket {}
}
