package dev.mian.ronova.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Interpolated entity positions for FX, using the frame's partial tick the same way the
 * renderer does ({@link Entity#getPosition(float)}), instead of the raw tick position.
 */
public final class Interp {
    private Interp() {}

    /** The frame's game-time delta partial tick. */
    public static float partial() {
        // Read on every call, so pos, eye and look each sample the partial tick at their own call.
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    /** Interpolated position at {@link #partial()}. */
    public static Vec3 pos(Entity e) { return e.getPosition(partial()); }

    /** Interpolated eye position at {@link #partial()}. */
    public static Vec3 eye(Entity e) { return e.getEyePosition(partial()); }

    /** Interpolated view direction at {@link #partial()}. */
    public static Vec3 look(Entity e) { return e.getViewVector(partial()); }
}
