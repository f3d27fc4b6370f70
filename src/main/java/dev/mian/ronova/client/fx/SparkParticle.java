/*
 * Ember particle that starts invisible and drifts mostly upward. The constructor randomises its
 * lifetime, size, colour and flicker, and each tick then recomputes alpha and size from age. The
 * nested provider builds one spark per spawn request, each with a sprite drawn at random from the
 * set.
 */
package dev.mian.ronova.client.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Slow drifting, flickering ember spark (self-lit). */
public final class SparkParticle extends SingleQuadParticle {
    private final float baseSize, flickerPhase, flickerSpeed;

    private SparkParticle(ClientLevel level, double x, double y, double z,
                          double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, 0, 0, 0, sprite);
        // The given velocity is stored directly after the super call, which was passed zeros.
        this.xd = xd; this.yd = yd; this.zd = zd;
        this.hasPhysics = false;
        this.friction = 0.965F;        // drag bleeds the initial velocity out gently
        this.gravity = -0.012F;        // embers drift slowly upward
        // Lifetime is 35 to 79 ticks.
        this.lifetime = 35 + random.nextInt(45);
        this.baseSize = 0.018F + random.nextFloat() * 0.018F;
        this.quadSize = baseSize;
        float g = 0.06F + random.nextFloat() * 0.16F;   // hot orange -> orange-red
        this.setColor(1.0F, g, 0.03F + g * 0.2F);
        this.flickerPhase = random.nextFloat() * 6.28F;
        this.flickerSpeed = 0.35F + random.nextFloat() * 0.5F; // rad/tick
        // Alpha stays zero until the first tick computes it, so a new spark is not visible before
        // then.
        this.alpha = 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        xd += (random.nextFloat() - 0.5F) * 0.0025F;   // faint air wander
        zd += (random.nextFloat() - 0.5F) * 0.0025F;
        // Example with age 3 and lifetime 60: life is 0.05, fadeIn is 0.5 and fadeOut is 0.9975.
        // The flicker swings between 0.3 and 1.0, so alpha is roughly 0.15 to 0.5.
        float life = age / (float) lifetime;
        float fadeIn = Math.min(1.0F, age / 6.0F);
        float fadeOut = 1.0F - life * life;
        float flicker = 0.65F + 0.35F * (float) Math.sin(flickerPhase + age * flickerSpeed);
        this.alpha = Math.max(0.0F, fadeIn * fadeOut * flicker);
        // Size shrinks linearly, reaching half of baseSize at the end of life.
        this.quadSize = baseSize * (1.0F - 0.5F * life);
    }

    /** Always fullbright. */
    @Override
    public int getLightCoords(float partialTick) {
        // The packed value 0x00F000F0 gives maximum block and sky light.
        return 15728880;
    }

    @Override
    protected Layer getLayer() {
        return FxTypes.particleLayer();
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level,
                                       double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new SparkParticle(level, x, y, z, xd, yd, zd, sprites.get(random));
        }
    }
}
