package dev.mian.ronova.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Fan-out for the level render collect phase: registered listeners get the frame's
 * {@link LevelRenderState} and {@link SubmitNodeCollector} to submit their geometry.
 */
public final class LevelRenderHooks {
    private LevelRenderHooks() {}

    /**
     * Listeners run in registration order; registering the same listener twice runs it twice per
     * frame.
     */
    private static final List<Consumer<Context>> LISTENERS = new ArrayList<>();

    /** Register a collect-phase listener ({@link SubmitNodeCollector#submitCustomGeometry}). */
    public static void onCollectSubmits(Consumer<Context> listener) { LISTENERS.add(listener); }

    /** Runs every registered listener with this frame's state. */
    public static void fire(LevelRenderState levelState, SubmitNodeCollector collector) {
        // No Context is allocated on frames without listeners.
        if (LISTENERS.isEmpty()) return;
        Context ctx = new Context(levelState, collector);
        // All listeners share one Context for the frame.
        for (Consumer<Context> l : LISTENERS) l.accept(ctx);
    }

    public record Context(LevelRenderState levelState, SubmitNodeCollector submitNodeCollector) {}
}
