/*
 * Spawns a short-lived particle that drifts with a slight random wobble, flickers, shrinks and
 * fades. The Provider builds one for each spawn request, passing on the requested velocity and a
 * random sprite from its set. The constructor picks a random lifetime, size, warm colour and
 * flicker rate. tick() then recomputes alpha and size from the particle's age on every tick.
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

/**
 * A small glowing ember that drifts, flickers, shrinks and fades over its life.
 */
public final class EmberParticle extends SingleQuadParticle {
    private final float baseSize;
    private final float flickerPhase;
    private final float flickerSpeed;

    private EmberParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double xd,
        double yd,
        double zd,
        TextureAtlasSprite sprite
    ) {
        // Velocity goes to super as zero and is then assigned directly, so the fields hold exactly
        // the xd/yd/zd the caller asked for.
        super(level, x, y, z, 0.0, 0.0, 0.0, sprite);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.hasPhysics = false;
        this.friction = 0.88f;
        this.gravity = 0.0f;
        // Lifetime falls between 70 and 139 ticks.
        this.lifetime = 70 + this.random.nextInt(70);
        this.baseSize = 0.05f + this.random.nextFloat() * 0.05f;
        this.quadSize = this.baseSize;
        // warm orange-red palette
        float g = 0.25f + this.random.nextFloat() * 0.35f;
        // With g between 0.25 and 0.60, blue stays between 0.2 and 0.34 and red is always full.
        this.setColor(1f, g, 0.1f + g * 0.4f);
        this.flickerPhase = this.random.nextFloat() * 6.28f;
        this.flickerSpeed = 0.35f + this.random.nextFloat() * 0.5f;
        this.alpha = 0f; // starts invisible, tick() fades it in
    }

    @Override
    public void tick() {
        super.tick();
        // drift — small random wobble so they don't fly on rails
        this.xd += (double) ((this.random.nextFloat() - 0.5f) * 0.0012f);
        this.yd += (double) ((this.random.nextFloat() - 0.5f) * 0.0008f);
        this.zd += (double) ((this.random.nextFloat() - 0.5f) * 0.0012f);
        // life: quick fade in, long smooth fade out
        float life = (float) this.age / this.lifetime;
        // The particle reaches full opacity after 6 ticks; at age 3 this factor is 0.5.
        float fadeIn = Math.min(1f, this.age / 6f);
        // Fade-out is quadratic in life, so it stays bright for longer: at half life it is 0.75,
        // and it reaches 0 at the lifetime.
        float fadeOut = 1f - life * life;
        // per-particle flicker: 0.7 + 0.3*sin*sin ranges 0.4 to 1.0
        float flicker = 0.7f
            + 0.3f
                * (float) Math.sin(this.flickerPhase + this.age * this.flickerSpeed)
                * (float) Math.sin(this.age * 0.23f + this.flickerPhase * 2f);
        // The clamp holds alpha at zero if age passes lifetime, because fadeOut would turn
        // negative there.
        this.alpha = Math.max(0f, fadeIn * fadeOut * flicker);
        // Size shrinks linearly to 65% of its base by the end of life, for example from 0.08 to
        // 0.052.
        this.quadSize = this.baseSize * (1f - 0.35f * life);
    }

    /** Always full brightness. */
    public int getLightCoords(float partialTicks) {
        return 15728880; // 0xF000F0
    }

    protected Layer getLayer() {
        return FxTypes.particleLayer();
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(
            SimpleParticleType options,
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            RandomSource random
        ) {
            // Each particle gets its own sprite, picked from the set with the random source the
            // caller supplies.
            return new EmberParticle(level, x, y, z, xd, yd, zd, this.sprites.get(random));
        }
    }

}
