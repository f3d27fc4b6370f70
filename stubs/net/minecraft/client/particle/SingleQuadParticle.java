// Stand-in for Minecraft's SingleQuadParticle: a camera-facing sprite quad with size, colour and layer.
package net.minecraft.client.particle;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize, rCol = 1f, gCol = 1f, bCol = 1f, alpha = 1f, roll, oRoll;
    protected TextureAtlasSprite sprite;

    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline, OitPipelineSet oit) {
        public static final Layer OPAQUE = new Layer(false, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE, null);
        public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE, RenderPipelines.OIT_PARTICLE);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    protected abstract Layer getLayer();
    @Override public ParticleRenderType getGroup() { return ParticleRenderType.SINGLE_QUADS; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float a) { alpha = a; }
}
