// Stand-in for Minecraft's TextureAtlasSprite: a named region of an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    public record Contents(Identifier name, int width, int height) {}
    private final Identifier atlas;
    private final Contents contents;
    private final float u0, u1, v0, v1;

    /**
     * Fixed 16×16 size and whole-texture UVs; Minecraft's sprites map their atlas region.
     */
    public TextureAtlasSprite(Identifier atlas, Identifier name) { this(atlas, new Contents(name, 16, 16), 0, 1, 0, 1); }
    public TextureAtlasSprite(Identifier atlas, Contents c, float u0, float u1, float v0, float v1) {
        this.atlas = atlas; this.contents = c; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }
    public Contents contents() { return contents; }
}
