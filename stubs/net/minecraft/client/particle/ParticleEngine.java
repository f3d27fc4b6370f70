// Stand-in for Minecraft's ParticleEngine: providers by particle type, live particle groups and tracking emitters.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = new LinkedHashMap<>();
    private final Queue<TrackingEmitter> trackingEmitters = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;
    /** Particles asked for whose type has no provider (vanilla types here). */
    public int unprovided;

    public void setLevel(ClientLevel level) { this.level = level; clearParticles(); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> factory) {
        // One placeholder sprite is made per type and all three SpriteSet lookups return it, so
        // animated particles never change frame; Minecraft loads each type's sprites from its
        // particle definition.
        Identifier id = Identifier.withDefaultNamespace("particle/" + providers.size());
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES, id);
        SpriteSet set = new SpriteSet() {
            public TextureAtlasSprite get(int age, int lifetime) { return sprite; }
            public TextureAtlasSprite get(RandomSource r) { return sprite; }
            public TextureAtlasSprite first() { return sprite; }
        };
        providers.put(type, factory.apply(set));
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> p = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (p == null || level == null) { unprovided++; return null; }
        Particle particle = p.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (particle != null) add(particle);
        return particle;
    }

    @SuppressWarnings("unchecked")
    public void add(Particle p) {
        if (p instanceof TrackingEmitter t) { trackingEmitters.add(t); return; }
        ((ParticleGroup<Particle>) particles.computeIfAbsent(p.getGroup(), g -> new ParticleGroup<>())).add(p);
    }

    public void tick() {
        particles.values().forEach(ParticleGroup::tick);
        trackingEmitters.forEach(TrackingEmitter::tick);
        trackingEmitters.removeIf(t -> !t.isAlive());
    }

    public void clearParticles() { particles.clear(); trackingEmitters.clear(); }

    public String countParticles() {
        int n = 0;
        for (ParticleGroup<?> g : particles.values()) n += g.size();
        return String.valueOf(n);
    }
}
