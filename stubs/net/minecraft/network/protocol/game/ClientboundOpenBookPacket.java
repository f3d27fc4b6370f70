// Stand-in for Minecraft's ClientboundOpenBookPacket: the client opens the book held in that hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ClientboundOpenBookPacket(InteractionHand hand) implements Packet<Object> {}
