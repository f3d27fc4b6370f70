// Stand-in for Minecraft's ResolvableProfile: a (possibly partial) player profile on an item or in a renderer.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile partialProfile) {}
