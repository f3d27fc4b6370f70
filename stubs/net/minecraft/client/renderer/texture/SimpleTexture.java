// Stand-in for Minecraft's SimpleTexture: a texture loaded by name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    public final Identifier location;
    public SimpleTexture(Identifier location) { this.location = location; }
}
