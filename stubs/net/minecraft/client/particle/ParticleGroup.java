// Stand-in for Minecraft's ParticleGroup: the live particles of one render type.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {
    private final Queue<P> particles = new ArrayDeque<>();
    public void add(P p) { particles.add(p); }
    public int size() { return particles.size(); }
    public void tick() {
        for (P p : particles) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }
    public void clear() { particles.clear(); }
}
