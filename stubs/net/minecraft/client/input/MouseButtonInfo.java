// Stand-in for Minecraft's MouseButtonInfo: button number and modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
