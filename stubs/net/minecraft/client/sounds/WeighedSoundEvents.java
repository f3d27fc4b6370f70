// Stand-in for Minecraft's WeighedSoundEvents: the sounds behind one event id.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public record WeighedSoundEvents(Identifier location, String subtitle) {}
