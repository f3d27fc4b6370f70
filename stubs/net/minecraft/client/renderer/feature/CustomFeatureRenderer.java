// Stand-in for Minecraft's CustomFeatureRenderer: custom-geometry submits, run into a counting sink.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public class CustomFeatureRenderer {
    public record Submit(PoseStack.Pose pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {}

    public static class Storage {
        public final List<Submit> submits = new ArrayList<>();
        public void submit(Submit s) { submits.add(s); }
        public void clear() { submits.clear(); }
    }

    /** Vertices each submitting class drew since the start last read it (the start prints them per frame). */
    public static final java.util.Map<String, Long> DRAWN = new java.util.TreeMap<>();

    /** Runs every submit's renderer into the sink. */
    public void render(Storage storage, VertexConsumer sink) {
        for (Submit s : storage.submits) {
            long before = sink instanceof net.minecraft.client.renderer.CountingVertexConsumer c ? c.vertices : 0;
            s.customGeometryRenderer().render(s.pose(), sink);
            if (sink instanceof net.minecraft.client.renderer.CountingVertexConsumer c)
                DRAWN.merge(name(s.customGeometryRenderer()), c.vertices - before, Long::sum);
        }
    }

    /** The mod's renderer wrappers (split, timing); the count goes to the class of the renderer they wrap. */
    private static final java.util.Set<String> WRAPPERS = java.util.Set.of("WaterSplit", "GeometryTiming", "DevHooks");

    private static String name(Object r) {
        for (int depth = 0; depth < 4 && WRAPPERS.contains(outer(r)); depth++) {
            Object next = null;
            for (java.lang.reflect.Field f : r.getClass().getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(r);
                    if (v instanceof SubmitNodeCollector.CustomGeometryRenderer || next == null && v != null && WRAPPERS.contains(outer(v))) next = v;
                } catch (ReflectiveOperationException | RuntimeException e) { /* not readable: keep looking */ }
            }
            if (next == null) break;
            r = next;
        }
        return outer(r);
    }

    private static String outer(Object o) {
        String n = o.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1).split("\\$")[0];
    }
}
