// Stand-in for Minecraft's UvMapping: the sprite a model's UVs are remapped into.
package net.minecraft.client.renderer.texture;

public record UvMapping(TextureAtlasSprite sprite) {}
