package dev.mian.ronova.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Clamps far-away offsets to a per-frame distance limit, preserving their direction.
 */
public final class FarClamp {
    private FarClamp() {}

    /** Distance limit for the current frame. */
    private static float limit = Float.MAX_VALUE;

    /** The current frame's distance limit. */
    public static float limit() {
        // Called with a zero vector only to refresh the limit for this frame.
        k(0, 0, 0);
        return limit;
    }

    /** Frame time the limit was last computed for. */
    private static long frame = -1;

    /** The factor to scale a center-space vector by: 1.0 inside/at the limit, shorter past it. */
    public static float k(double dx, double dy, double dz) {
        // the limit is recomputed once per frame
        long f = Minecraft.getInstance().getFrameTimeNs();
        // The frame time changes once per frame; until it does, the cached limit is reused.
        if (f != frame) {
            frame = f;
            Minecraft mc = Minecraft.getInstance();
            float rd = mc.options.getEffectiveRenderDistance() * 16;
            if (FxTypes.shadersOn()) {
                // with shaders: just inside the render distance
                limit = (rd - Mth.clamp(rd / 10f, 4f, 64f)) * 0.95f;
            } else {
                // otherwise: the farther of 4x render distance and the cloud range
                limit = Math.max(rd * 4f, mc.options.cloudRange().get() * 16) * 0.95f;
            }
        }
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 <= (double) limit * limit) {
            return 1f;
        }
        // For example, a limit of 100 at distance 200 gives 0.5, which pulls the vector back onto
        // the limit.
        return (float) (limit / Math.sqrt(d2));
    }

}
