// Stand-in for Minecraft's RegistryAccess: access to the game's registries (nothing is looked up through it here).
package net.minecraft.core;

public interface RegistryAccess {}
