// Stand-in for Minecraft's Particle: position, motion, age and lifetime with plain physics.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected int age, lifetime;
    protected float gravity, friction = 0.98f;
    protected boolean hasPhysics = true, onGround, removed;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0f / (random.nextFloat() * 0.9f + 0.1f));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }
    /**
     * A fixed full-bright value; Minecraft's particles read the block and sky light at their
     * position.
     */
    public int getLightCoords(float partialTick) { return 0xF000F0; }
    public abstract ParticleRenderType getGroup();

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        // Moves with no collision: hasPhysics is ignored and onGround is never set, unlike
        // Minecraft's move, which stops at blocks and slows particles on the ground.
        x += xd; y += yd; z += zd;
        xd *= friction; yd *= friction; zd *= friction;
    }
}
