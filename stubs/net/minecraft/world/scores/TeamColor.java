// Stand-in for Minecraft's TeamColor: colours a team can have.
package net.minecraft.world.scores;

public enum TeamColor { BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE }
