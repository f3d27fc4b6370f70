package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.platform.Services;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/** Screen fade when entering or leaving the Afterlife dimension. */
public final class AfterlifeArrivalFx {
    /** Entering the afterlife: a white flash that darkens to a deep red
     *  cast, then fades out over 2s. */
    private static final float IN_END = 2f;
    /** Return to the living world: quick clearing whiteout. */
    private static final float OUT_END = 1f;

    private static ResourceKey<Level> lastDim;
    /**
     * Negative means no fade is running; otherwise it holds the nanoTime the fade started.
     */
    private static long t0 = -1;
    private static boolean entering;

    private AfterlifeArrivalFx() {}

    public static void register() {
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_arrival"), AfterlifeArrivalFx::hud);
        Services.Client.HOOKS.onClientTick(AfterlifeArrivalFx::tick);
    }

    private static void tick(Minecraft mc) {
        ResourceKey<Level> dim = mc.level == null ? null : mc.level.dimension();
        // Transitions involving the Soul Realm (or while peeking into it)
        // are left to RealmFx.
        boolean viaRealm = dim != null && lastDim != null
                && (dim.equals(RonovaRealm.KEY)
                || lastDim.equals(RonovaRealm.KEY)
                || RealmFx.isPeeking());
        // A null level never updates lastDim below, so a change is still caught when the next
        // level appears.
        if (dim != null && lastDim != null && dim != lastDim && !viaRealm) {
            if (dim.equals(RonovaAfterlife.KEY)) {
                t0 = System.nanoTime();
                entering = true;
            } else if (lastDim.equals(RonovaAfterlife.KEY)) {
                t0 = System.nanoTime();
                entering = false;
            }
        }
        if (dim != null) lastDim = dim;
        // Hold the fade at its start while a loading screen is shown.
        if (t0 >= 0 && loading(mc)) t0 = System.nanoTime();
    }

    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (t0 < 0) return;
        // No arrival fade while SealBlastHud is carrying.
        if (entering && SealBlastHud.carrying()) {
            // This cancels the arrival fade outright rather than deferring it.
            t0 = -1;
            return;
        }
        // Render frames also reset the start while loading, so no time elapses before the first
        // visible frame.
        if (loading(Minecraft.getInstance())) {
            t0 = System.nanoTime();
        }
        float t = (System.nanoTime() - t0) / 1e9f;
        float r, gr, b, a;
        if (entering) {
            if (t > IN_END) { t0 = -1; return; }
            // Starts white, shifts to a dark red cast...
            float toDark = Mth.clamp((t - 0.35f) / 0.4f, 0, 1);
            // ...then fades out.
            r = Mth.lerp(toDark, 1.0f, 0.13f);
            gr = Mth.lerp(toDark, 0.96f, 0.01f);
            b = Mth.lerp(toDark, 0.98f, 0.04f);
            // Full opacity until 0.75s, then a smoothstep fade over 1.25s, reaching zero at 2.0s,
            // which matches IN_END.
            a = t < 0.75f ? 1 : 1 - smooth((t - 0.75f) / 1.25f);
        } else {
            if (t > OUT_END) { t0 = -1; return; }
            r = 1f; gr = 0.97f; b = 0.99f;
            // Held for 0.15s, then faded over 0.85s, ending exactly at OUT_END.
            a = t < 0.15f ? 1 : 1 - smooth((t - 0.15f) / 0.85f);
        }
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), ARGB.color((int) (255 * a),
                (int) (255 * r), (int) (255 * gr), (int) (255 * b)));
    }

    private static boolean loading(Minecraft mc) {
        // Matches any screen whose simple class name contains "Loading".
        return mc.gui.screen() != null
                && mc.gui.screen().getClass().getSimpleName().contains("Loading");
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }
}
