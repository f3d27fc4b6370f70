// Stand-in for Minecraft's TextureAtlas: sprites by name (unknown names give the missing sprite).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    public TextureAtlas(Identifier location) { this.location = location; }
    public Identifier location() { return location; }
    public void add(Identifier name) { sprites.put(name, new TextureAtlasSprite(location, name)); }
    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite s = sprites.get(name);
        // Each miss makes a new missing sprite, whereas Minecraft's atlas returns its one stored
        // missing sprite.
        return s != null ? s : new TextureAtlasSprite(location, MissingTextureAtlasSprite.getLocation());
    }
}
