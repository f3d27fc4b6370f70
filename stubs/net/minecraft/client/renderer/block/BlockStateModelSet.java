// Stand-in for Minecraft's block-state model set: each block's particle sprite (block/<path> in the block atlas).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    public record Material(TextureAtlasSprite sprite) {}
    public Material getParticleMaterial(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return new Material(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, id.withPrefix("block/")));
    }
}
