// Stand-in for the game's RenderPipeline: the settings a builder collects (snippets are partial settings).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    public final Identifier location;
    public final String vertexShader, fragmentShader;
    public final Map<String, Object> defines;
    public final List<Object> bindGroupLayouts;
    public final ColorTargetState colorTarget;
    public final DepthStencilState depthStencil;
    public final boolean cull;
    public final PrimitiveTopology topology;
    public final VertexFormat vertexFormat;

    private RenderPipeline(Builder b) {
        location = b.location; vertexShader = b.vertexShader; fragmentShader = b.fragmentShader;
        defines = b.defines; bindGroupLayouts = b.layouts; colorTarget = b.color; depthStencil = b.depth;
        cull = b.cull; topology = b.topology; vertexFormat = b.format;
    }

    public Identifier getLocation() { return location; }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.settings);
        return b;
    }

    public record Snippet(Builder settings) {}

    public static final class Builder {
        Identifier location;
        String vertexShader, fragmentShader;
        final Map<String, Object> defines = new LinkedHashMap<>();
        final List<Object> layouts = new ArrayList<>();
        ColorTargetState color;
        DepthStencilState depth;
        boolean cull = true;
        PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        VertexFormat format;

        void apply(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            defines.putAll(o.defines); layouts.addAll(o.layouts);
            if (o.color != null) color = o.color;
            if (o.depth != null) depth = o.depth;
            cull = o.cull; topology = o.topology;
            if (o.format != null) format = o.format;
        }
        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withLocation(String id) { return withLocation(Identifier.parse(id)); }
        public Builder withVertexShader(Identifier id) { vertexShader = id.toString(); return this; }
        public Builder withVertexShader(String id) { vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id.toString(); return this; }
        public Builder withFragmentShader(String id) { fragmentShader = id; return this; }
        public Builder withShaderDefine(String name, float v) { defines.put(name, v); return this; }
        public Builder withShaderDefine(String name, int v) { defines.put(name, v); return this; }
        public Builder withShaderDefine(String name) { defines.put(name, true); return this; }
        public Builder withBindGroupLayout(Object layout) { layouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState s) { color = s; return this; }
        public Builder withDepthStencilState(DepthStencilState s) { depth = s; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology t) { topology = t; return this; }
        public Builder withVertexBinding(int slot, VertexFormat f) { format = f; return this; }
        public Snippet buildSnippet() { return new Snippet(this); }
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
