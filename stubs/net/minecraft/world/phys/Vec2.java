// Stand-in for Minecraft's Vec2: an immutable float pair (x = pitch, y = yaw for rotations).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0f, 0f);
    public final float x, y;

    public Vec2(float x, float y) { this.x = x; this.y = y; }
}
