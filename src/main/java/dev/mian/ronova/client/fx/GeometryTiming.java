package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Dev;
import dev.mian.ronova.client.PerfLog;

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

    /**
     * While the perf log runs, wraps {@code r} so that each render reports its time and vertex
     * count to {@link PerfLog#geom} under {@link Named#key()} or the renderer's class name;
     * otherwise returns {@code r} itself.
     */
    public static SubmitNodeCollector.CustomGeometryRenderer wrap(SubmitNodeCollector.CustomGeometryRenderer r) {
        if (r == null || !PerfLog.on()) return r;
        String n = r.getClass().getSimpleName();
        // Lambdas carry a generated suffix; only the declaring class is kept.
        String key = r instanceof Named nm ? nm.key() : n.contains("$$") ? n.substring(0, n.indexOf("$$")) : n;
        return (pose, buf) -> {
            Counting c = new Counting(buf);
            long t0 = System.nanoTime();
            try { r.render(pose, c); }
            finally { PerfLog.geom(key, System.nanoTime() - t0, c.verts); }
        };
    }

    /** Passes every call through and counts the vertices. */
    private static final class Counting implements VertexConsumer {
        private final VertexConsumer d;
        int verts;
        Counting(VertexConsumer d) { this.d = d; }
        @Override public VertexConsumer addVertex(float x, float y, float z) { verts++; d.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { d.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setColor(int argb) { d.setColor(argb); return this; }
        @Override public VertexConsumer setUv(float u, float v) { d.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setUv3(float u, float v) { d.setUv3(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
        @Override public VertexConsumer setLineWidth(float w) { d.setLineWidth(w); return this; }
    }

    /** Wraps {@code r} under {@code key} in dev builds, else returns {@code r} itself. */
    public static SubmitNodeCollector.CustomGeometryRenderer named(String key, SubmitNodeCollector.CustomGeometryRenderer r) {
        // Outside dev builds no wrapper is allocated and key goes unused.
        return Dev.BUILD ? new Named(key, r) : r;
    }
}
