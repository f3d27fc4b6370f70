package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Dev;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Tags a {@link SubmitNodeCollector.CustomGeometryRenderer} with a name key in dev builds;
 * other builds get the renderer back unchanged.
 */
public final class GeometryTiming {
    private GeometryTiming() {}

    /** Named passthrough that forwards rendering to {@code r}. */
    public record Named(String key, SubmitNodeCollector.CustomGeometryRenderer r) implements SubmitNodeCollector.CustomGeometryRenderer {
        /**
         * Draws exactly what r draws; key only rides along with the renderer.
         */
        @Override public void render(PoseStack.Pose pose, VertexConsumer buf) {
            r.render(pose, buf);
        }
    }

    /** Wraps {@code r} under {@code key} in dev builds, else returns {@code r} itself. */
    public static SubmitNodeCollector.CustomGeometryRenderer named(String key, SubmitNodeCollector.CustomGeometryRenderer r) {
        // Outside dev builds no wrapper is allocated and key goes unused.
        return Dev.BUILD ? new Named(key, r) : r;
    }
}
