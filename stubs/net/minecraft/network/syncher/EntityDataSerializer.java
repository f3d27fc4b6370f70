// Stand-in for Minecraft's EntityDataSerializer: the kind of a synced entity value.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(Class<T> type) {}
