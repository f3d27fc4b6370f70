// Stand-in for Minecraft's DeathProtection component (the totem's "saves from death" mark).
package net.minecraft.world.item.component;

public record DeathProtection() {}
