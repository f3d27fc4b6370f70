// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: tells the client a chunk's content changed (by position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelChunkWithLightPacket(int x, int z) implements Packet<Object> {}
