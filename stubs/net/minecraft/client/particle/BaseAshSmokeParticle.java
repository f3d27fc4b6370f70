// Stand-in for Minecraft's BaseAshSmokeParticle: drifting ash (mixin target tick).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BaseAshSmokeParticle extends SingleQuadParticle {
    protected BaseAshSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd, sprite);
        // The lifetime is fixed at 40 ticks; Minecraft's ash and smoke particles take a random
        // lifetime scaled by their size.
        friction = 0.96f; gravity = 0.1f; lifetime = 40;
    }
    @Override protected Layer getLayer() { return Layer.OPAQUE; }
    @Override public void tick() { super.tick(); }
}
