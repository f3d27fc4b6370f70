// Stand-in for Minecraft's TextureManager: textures by name; unknown names load as a plain texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    public void register(Identifier id, AbstractTexture t) { AbstractTexture old = textures.put(id, t); if (old != null && old != t) old.close(); }
    /**
     * Unknown ids get an unloaded SimpleTexture; Minecraft's also loads its image.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.computeIfAbsent(id, SimpleTexture::new); }
    public void release(Identifier id) { AbstractTexture t = textures.remove(id); if (t != null) t.close(); }
    public boolean has(Identifier id) { return textures.containsKey(id); }
}
