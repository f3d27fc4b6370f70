// Stand-in for Minecraft's Packet: a message crossing a Connection.
package net.minecraft.network.protocol;

public interface Packet<T> {}
