/*
 * Builds and caches render types for textured visual effects, choosing per call between custom
 * pipelines and vanilla or Iris-bound ones, based on whether an Iris shader pack is in use. Each
 * public factory takes a texture id, checks shadersOn (which reuses its answer for 100 ms), and
 * memoizes one RenderType per texture in its own map, passing each new type through LateGlow.late
 * or LateGlow.solid before storing it. Iris support is reached only by reflection: bindIris and
 * bindTrans assign pipelines to Iris shader keys once, and a failed binding makes factories fall
 * back to vanilla types, to simpler factories here, or to null. noCull lets callers test whether a
 * type came from one of four culling-off maps.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.look.LateGlow;
import dev.mian.ronova.client.mixin.RenderPipelinesAccessor;
import dev.mian.ronova.client.mixin.RenderTypeAccessor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Holds only static state; every map starts empty, gains one entry per distinct texture on first
 * request, and nothing here removes entries.
 */
public final class FxTypes {
    private FxTypes() {}

    /**
     * Base translucent recipe: entity snippet, core/fx fragment shader, cutout define 0.06,
     * translucent blend, depth compare GREATER_THAN_OR_EQUAL with depth writes on, and culling
     * left as the snippet sets it. soft and softNoSort use it, and most pipelines below change
     * only one or two of these settings.
     */
    private static final RenderPipeline SOFT = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.06F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .build();

    /**
     * Non-shader soft types, keyed by texture.
     */
    private static final Map<Identifier, RenderType> SOFT_TYPES = new HashMap<>();
    /**
     * Vanilla entityTranslucentCull types used while a pack is active; soft, softNoDepth and
     * softDepth all read this one map, so under shaders the three return the very same object for
     * a given texture.
     */
    private static final Map<Identifier, RenderType> VANILLA = new HashMap<>();

    /**
     * Under shaders returns vanilla entityTranslucentCull; otherwise builds on SOFT with the
     * culled OIT pipelines, lightmap, overlay and sortOnUpload. Both results are wrapped by
     * LateGlow.late inside computeIfAbsent, so the wrapped value is what gets cached and returned
     * on later calls.
     */
    public static RenderType soft(final Identifier texture) {
        if (shadersOn()) return VANILLA.computeIfAbsent(texture, t -> LateGlow.late(RenderTypes.entityTranslucentCull(t)));
        // The type name is the same for every texture; only the Sampler0 binding differs, and it
        // is the same texture used as the map key.
        return SOFT_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft",
                RenderSetup.builder(SOFT)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY_CULL)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /**
     * SOFT with withCull(false) added, so back faces are drawn too; softNoCull and
     * softNoSortNoCull build on it.
     */
    private static final RenderPipeline SOFT_NOCULL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft_nocull"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.06F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    /**
     * Non-shader softNoCull types, keyed by texture.
     */
    private static final Map<Identifier, RenderType> NOCULL_TYPES = new HashMap<>();
    /**
     * Shader-mode softNoCull types; softDepthNoCull, softNoDepthNoCull, softDepthNoSort and haze
     * all delegate to softNoCull under shaders, so their types end up here.
     */
    private static final Map<Identifier, RenderType> IRIS_NOCULL = new HashMap<>();

    /**
     * Uses the core/fx_add fragment shader with translucent blend, depth writes off, no culling,
     * and a cutout of 0.002, the lowest value set anywhere in this class.
     */
    private static final RenderPipeline GUI_SOFT = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_gui_soft"))
            .withFragmentShader(Ronova.id("core/fx_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.002F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    private static final Map<Identifier, RenderType> GUI_SOFT_TYPES = new HashMap<>();

    /**
     * Has no shader branch, so the same GUI_SOFT type comes back whether or not a pack is active;
     * unlike soft it sets no OIT pipelines and no sortOnUpload.
     */
    public static RenderType guiSoft(final Identifier texture) {
        return GUI_SOFT_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_gui_soft",
                RenderSetup.builder(GUI_SOFT).withTexture("Sampler0", t).useLightmap().useOverlay().createRenderSetup()
        )));
    }

    /**
     * Under shaders builds on vanilla ENTITY_TRANSLUCENT, the non-cull variant, with OIT_ENTITY;
     * otherwise on SOFT_NOCULL with OIT_ENTITY. Both branches sort on upload and both keep culling
     * off.
     */
    public static RenderType softNoCull(final Identifier texture) {
        if (shadersOn()) {
            return IRIS_NOCULL.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                    "ronova_fx_iris_nocull",
                    RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                            .setOitPipelines(RenderPipelines.OIT_ENTITY)
                            .withTexture("Sampler0", t)
                            .useLightmap().useOverlay().sortOnUpload()
                            .createRenderSetup()
            )));
        }
        return NOCULL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nocull",
                RenderSetup.builder(SOFT_NOCULL)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /**
     * Sets no fragment shader of its own, so it keeps whatever the entity snippet supplies; cutout
     * 0.02, depth writes on, culling off.
     */
    private static final RenderPipeline SOFT_DEPTH_NOCULL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft_depth_nocull"))
            .withShaderDefine("ALPHA_CUTOUT", 0.02F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> DEPTH_NOCULL_TYPES = new HashMap<>();

    /**
     * While a pack is active this returns exactly softNoCull(texture), so the depth-writing
     * variant exists only without shaders.
     */
    public static RenderType softDepthNoCull(final Identifier texture) {
        if (shadersOn()) return softNoCull(texture);
        return DEPTH_NOCULL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_depth_nocull",
                RenderSetup.builder(SOFT_DEPTH_NOCULL)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay().sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /**
     * core/fx with depth writes off and culling off, cutout 0.01; a depth compare op is still set,
     * so depth is tested but not written.
     */
    private static final RenderPipeline SOFT_NODEPTH_NOCULL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft_nodepth_nocull"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.01F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> NODEPTH_NOCULL_TYPES = new HashMap<>();

    /**
     * Unlike softNoCull, the non-shader type sets no OIT pipelines; under shaders it falls back to
     * softNoCull.
     */
    public static RenderType softNoDepthNoCull(final Identifier texture) {
        if (shadersOn()) return softNoCull(texture);
        return NODEPTH_NOCULL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nodepth_nocull",
                RenderSetup.builder(SOFT_NODEPTH_NOCULL)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay().sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /**
     * Particle-snippet pipeline with translucent blend and depth writes off; it sets no cutout
     * define or bind group layout of its own.
     */
    private static final RenderPipeline PARTICLE_NODEPTH = RenderPipeline.builder(RenderPipelinesAccessor.ronova$particleSnippet())
            .withLocation(Ronova.id("pipeline/particle_nodepth"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * Pairs the particle atlas with PARTICLE_NODEPTH and vanilla's OIT_PARTICLE pipeline.
     */
    public static final SingleQuadParticle.Layer PARTICLES_NODEPTH =
            new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES,
                    PARTICLE_NODEPTH, RenderPipelines.OIT_PARTICLE);

    /**
     * Picks vanilla's TRANSLUCENT layer while a pack is active, else PARTICLES_NODEPTH; the choice
     * follows shadersOn at the moment of the call, so a layer kept from an earlier call may no
     * longer match.
     */
    public static SingleQuadParticle.Layer particleLayer() {
        return shadersOn() ? SingleQuadParticle.Layer.TRANSLUCENT : PARTICLES_NODEPTH;
    }

    /**
     * Same as SOFT_NODEPTH_NOCULL but with culling left as the snippet sets it; softNoDepth and
     * the non-shader path of litCull build on it.
     */
    private static final RenderPipeline SOFT_NODEPTH = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft_nodepth"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.01F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    private static final Map<Identifier, RenderType> NODEPTH_TYPES = new HashMap<>();

    /**
     * Under shaders returns the same vanilla object as soft for this texture; without a pack uses
     * SOFT_NODEPTH with sortOnUpload but no OIT pipelines.
     */
    public static RenderType softNoDepth(final Identifier texture) {
        if (shadersOn()) return VANILLA.computeIfAbsent(texture, t -> LateGlow.late(RenderTypes.entityTranslucentCull(t)));
        return NODEPTH_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nodepth",
                RenderSetup.builder(SOFT_NODEPTH)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay().sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /** Like SOFT_NOCULL, but leaves the depth buffer alone, so stacked puffs don't cut each other. */
    private static final RenderPipeline HAZE = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_haze"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /** Shader and non-shader haze types share this map, so {@link #noCull} knows both. */
    private static final Map<Identifier, RenderType> HAZE_TYPES = new HashMap<>();
    /**
     * Holds the softNoCull results that haze hands out under shaders; the same objects also sit in
     * IRIS_NOCULL, and because noCull checks this map, such a type answers true there once haze
     * has returned it.
     */
    private static final Map<Identifier, RenderType> IRIS_HAZE_TYPES = new HashMap<>();

    /** Soft translucent smoke, mist and dust: depth-tested, no depth write, no culling. */
    public static RenderType haze(final Identifier texture) {
        // The method reference runs softNoCull, which fills IRIS_NOCULL; that is a different map,
        // so the nested computeIfAbsent does not modify the map being computed.
        if (shadersOn()) return IRIS_HAZE_TYPES.computeIfAbsent(texture, FxTypes::softNoCull);
        // Without a pack uses HAZE with OIT_ENTITY and sortOnUpload; the result goes into
        // HAZE_TYPES, which noCull checks.
        return HAZE_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_haze",
                RenderSetup.builder(HAZE)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay().sortOnUpload()
                        .createRenderSetup()
        )));
    }

    private static final Map<Identifier, RenderType> NOSORT_TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> IRIS_NOSORT_TYPES = new HashMap<>();

    /**
     * Neither branch calls sortOnUpload. Under shaders builds on vanilla ENTITY_TRANSLUCENT_CULL
     * with OIT_ENTITY_CULL and affectsCrumbling; without a pack reuses SOFT with no OIT pipelines.
     * layered falls back here when a pack is active but Iris binding failed.
     */
    public static RenderType softNoSort(final Identifier texture) {
        if (shadersOn()) {
            return IRIS_NOSORT_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                    "ronova_fx_iris_nosort",
                    RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_CULL)
                            .setOitPipelines(RenderPipelines.OIT_ENTITY_CULL)
                            .withTexture("Sampler0", t)
                            .useLightmap().useOverlay().affectsCrumbling()
                            .createRenderSetup()
            )));
        }
        return NOSORT_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nosort",
                RenderSetup.builder(SOFT)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }
    private static final Map<Identifier, RenderType> NOSORT_NOCULL_TYPES = new HashMap<>();

    /**
     * Returns null while a pack is active, so callers must check for null; otherwise builds on
     * SOFT_NOCULL without sorting or OIT.
     */
    public static RenderType softNoSortNoCull(final Identifier texture) {
        if (shadersOn()) return null;
        return NOSORT_NOCULL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nosort_nocull",
                RenderSetup.builder(SOFT_NOCULL)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    private static final Map<Identifier, RenderType> DEPTH_NOSORT_TYPES = new HashMap<>();

    /**
     * Reuses SOFT_DEPTH_NOCULL, the pipeline of softDepthNoCull, but without OIT or sortOnUpload;
     * under shaders returns softNoCull(texture).
     */
    public static RenderType softDepthNoSort(final Identifier texture) {
        if (shadersOn()) return softNoCull(texture);
        return DEPTH_NOSORT_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_depth_nosort",
                RenderSetup.builder(SOFT_DEPTH_NOCULL)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Differs from SOFT only in its location and its cutout, 0.02 instead of 0.06.
     */
    private static final RenderPipeline SOFT_DEPTH = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_soft_depth"))
            .withFragmentShader(Ronova.id("core/fx"))
            .withShaderDefine("ALPHA_CUTOUT", 0.02F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .build();

    private static final Map<Identifier, RenderType> SOFT_DEPTH_TYPES = new HashMap<>();

    /**
     * Same shape as soft, including the shared VANILLA map under shaders, but built on SOFT_DEPTH.
     */
    public static RenderType softDepth(final Identifier texture) {
        if (shadersOn()) return VANILLA.computeIfAbsent(texture, t -> LateGlow.late(RenderTypes.entityTranslucentCull(t)));
        return SOFT_DEPTH_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_depth",
                RenderSetup.builder(SOFT_DEPTH)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY_CULL)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .sortOnUpload()
                        .createRenderSetup()
        )));
    }

    /**
     * Iris-mode types for glowIris, keyed by texture.
     */
    private static final Map<Identifier, RenderType> IRIS_GLOW_TYPES = new HashMap<>();
    /**
     * Iris-mode types for fireIris, keyed by texture.
     */
    private static final Map<Identifier, RenderType> IRIS_FIRE_TYPES = new HashMap<>();

    /**
     * Additive blend, depth writes off, culling as the snippet sets it, no fragment shader of its
     * own. bindIris assigns it to Iris' ENTITIES_EYES key, and glowIris and the shader path of
     * glowCull build on it.
     */
    private static final RenderPipeline GLOW_ADD = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_glow_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * Additive with core/fx_add, depth writes off, culling off; its types are stored in
     * AURA_ADD_TYPES, which noCull checks.
     */
    private static final RenderPipeline AURA_ADD = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_aura_add"))
            .withFragmentShader(Ronova.id("core/fx_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /**
     * AURA_ADD with the core/fx_add_premul fragment shader in place of core/fx_add.
     */
    private static final RenderPipeline ADD_PREMUL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_add_premul"))
            .withFragmentShader(Ronova.id("core/fx_add_premul"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    private static final Map<Identifier, RenderType> ADD_PREMUL_TYPES = new HashMap<>();

    /**
     * Returns null while a pack is active; otherwise an ADD_PREMUL type without sorting or OIT.
     */
    public static RenderType glowAddPremul(final Identifier texture) {
        if (shadersOn()) return null;
        return ADD_PREMUL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_add_premul",
                RenderSetup.builder(ADD_PREMUL)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Translucent blend, depth writes off, culling as the snippet sets it, snippet fragment
     * shader. bindIris assigns it to ENTITIES_EYES; fireIris, litCull and layered build on it.
     */
    private static final RenderPipeline FIRE_IRIS = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_fire_iris"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * FIRE_IRIS plus culling off; bindTrans assigns it to ENTITIES_TRANSLUCENT rather than
     * ENTITIES_EYES.
     */
    private static final RenderPipeline TRANS_IRIS = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_trans_iris"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /**
     * Types built by transIris; noCull checks this map.
     */
    private static final Map<Identifier, RenderType> TRANS_IRIS_TYPES = new HashMap<>();
    /**
     * Set on the first bindTrans call and never cleared.
     */
    private static boolean transTried;
    /**
     * True only if the reflective assignment in bindTrans completed without throwing.
     */
    private static boolean transOk;

    // Registers TRANS_IRIS with Iris' translucent entity program, once.
    private static boolean bindTrans() {
        // Every call after the first returns the stored outcome, so a failure is neither retried
        // nor logged again.
        if (transTried) return transOk;
        // Set before the attempt, so a thrown error still counts as tried.
        transTried = true;
        try {
            final Class<?> ip = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            final Class<?> keys = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderKey");
            // Looks up the enum constant by name; a missing class or constant throws and lands in
            // the catch below.
            final Object k = Enum.valueOf(keys.asSubclass(Enum.class), "ENTITIES_TRANSLUCENT");
            // The null receiver makes this a static call of assignPipeline.
            ip.getMethod("assignPipeline", RenderPipeline.class, keys).invoke(null, TRANS_IRIS, k);
            transOk = true;
        } catch (final Throwable t) {
            // transOk stays false, so transIris returns null from here on.
            Ronova.LOGGER.warn("iris translucent bind failed: {}", t.toString());
        }
        return transOk;
    }

    /**
     * True only for types held in TRANS_IRIS_TYPES, AURA_ADD_TYPES, HAZE_TYPES or IRIS_HAZE_TYPES,
     * and false for null. containsValue scans every value, so the cost grows with the number of
     * cached textures. Types from other culling-off pipelines, such as SOFT_NOCULL or VOL_MUL, are
     * not in these maps and answer false.
     */
    public static boolean noCull(final RenderType t) {
        return t != null && (TRANS_IRIS_TYPES.containsValue(t) || AURA_ADD_TYPES.containsValue(t)
                || HAZE_TYPES.containsValue(t) || IRIS_HAZE_TYPES.containsValue(t));
    }

    /**
     * Needs both an active pack and a successful bindTrans; otherwise returns null. shadersOn is
     * evaluated first, so without a pack bindTrans never runs.
     */
    public static RenderType transIris(final Identifier texture) {
        if (shadersOn() && bindTrans()) {
        return TRANS_IRIS_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_trans_iris",
                RenderSetup.builder(TRANS_IRIS)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
        }
        return null;
    }

    /**
     * Non-shader glowAdd types; noCull checks this map.
     */
    private static final Map<Identifier, RenderType> AURA_ADD_TYPES = new HashMap<>();
    /**
     * Vanilla eyes types that glowAdd returns under shaders.
     */
    private static final Map<Identifier, RenderType> VANILLA_EYES = new HashMap<>();

    /**
     * Under shaders returns vanilla eyes for the texture; otherwise AURA_ADD without sorting or
     * OIT.
     */
    public static RenderType glowAdd(final Identifier texture) {
        if (shadersOn()) return VANILLA_EYES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypes.eyes(t)));
        return AURA_ADD_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_aura_add",
                RenderSetup.builder(AURA_ADD)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Additive with core/fx_add and depth writes off, but culling left as the snippet sets it; the
     * culled counterpart of AURA_ADD.
     */
    private static final RenderPipeline GLOW_ADD_CULL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_glow_add_cull"))
            .withFragmentShader(Ronova.id("core/fx_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    private static final Map<Identifier, RenderType> GLOW_CULL_TYPES = new HashMap<>();

    private static final Map<Identifier, RenderType> IRIS_GLOW_SOLID = new HashMap<>();

    /**
     * Wraps with LateGlow.solid rather than late. Under shaders, a failed Iris binding returns
     * vanilla eyes built on every call and never cached; a successful one uses GLOW_ADD. Without a
     * pack it uses GLOW_ADD_CULL.
     */
    public static RenderType glowCull(final Identifier texture) {
        if (shadersOn()) {
            if (!bindIris()) return RenderTypes.eyes(texture);
            return IRIS_GLOW_SOLID.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                    "ronova_fx_glow_add_solid",
                    RenderSetup.builder(GLOW_ADD)
                            .withTexture("Sampler0", t)
                            .useLightmap().useOverlay()
                            .createRenderSetup()
            )));
        }
        return GLOW_CULL_TYPES.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                "ronova_fx_glow_add_cull",
                RenderSetup.builder(GLOW_ADD_CULL)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    private static final Map<Identifier, RenderType> DEPTH_SOLID_TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> IRIS_DEPTH_SOLID = new HashMap<>();

    /**
     * Without a pack builds on DEPTH_ONLY, the same pipeline as depthOnlyAny, but wraps it with
     * LateGlow.solid and caches it in its own map, so the two return different objects for one
     * texture. Under shaders uses vanilla ENTITY_TRANSLUCENT_CULL with no OIT or sorting.
     */
    public static RenderType depthSolid(final Identifier texture) {
        if (shadersOn()) {
            return IRIS_DEPTH_SOLID.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                    "ronova_fx_iris_depth_solid",
                    RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_CULL)
                            .withTexture("Sampler0", t)
                            .useLightmap().useOverlay()
                            .createRenderSetup()
            )));
        }
        // DEPTH_ONLY is declared further down the class; the lambda only runs when this method is
        // called, after static initialization has set it.
        return DEPTH_SOLID_TYPES.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                "ronova_fx_depth_solid",
                RenderSetup.builder(DEPTH_ONLY)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Reflective handles and a tried flag used only by shadowPass; they are separate from the
     * shadersOn fields, so each method resolves IrisApi on its own.
     */
    private static Method irisApi;
    private static Method irisShadowPass;
    private static boolean shadowTried;

    /**
     * Resolves IrisApi.getInstance and isRenderingShadowPass on the first call only, then invokes
     * them on every call without caching the answer. Returns false when Iris is absent, when the
     * lookup failed, or when the call throws.
     */
    public static boolean shadowPass() {
        if (!shadowTried) {
            shadowTried = true;
            try {
                final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance");
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (final Throwable t) {
                // Clearing irisApi also covers getInstance resolving while the second lookup
                // fails, so the null check below disables both from then on.
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        try {
            // The Boolean is unboxed for the return; a null result would throw there and be caught
            // as false.
            return (Boolean) irisShadowPass.invoke(irisApi.invoke(null));
        } catch (final Throwable t) {
            return false;
        }
    }

    private static final Map<Identifier, RenderType> LIT_CULL_TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> IRIS_FIRE_SOLID = new HashMap<>();

    /**
     * Wraps with LateGlow.solid. Under shaders, a failed Iris binding returns vanilla
     * entityTranslucentCull built on every call and never cached; a successful one uses FIRE_IRIS.
     */
    public static RenderType litCull(final Identifier texture) {
        if (shadersOn()) {
            if (!bindIris()) return RenderTypes.entityTranslucentCull(texture);
            return IRIS_FIRE_SOLID.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                    "ronova_fx_fire_iris_solid",
                    RenderSetup.builder(FIRE_IRIS)
                            .withTexture("Sampler0", t)
                            .useLightmap().useOverlay()
                            .createRenderSetup()
            )));
        }
        // The non-shader path reuses SOFT_NODEPTH, the pipeline of softNoDepth, but without
        // sorting.
        return LIT_CULL_TYPES.computeIfAbsent(texture, t -> LateGlow.solid(RenderTypeAccessor.ronova$create(
                "ronova_fx_soft_nodepth_solid",
                RenderSetup.builder(SOFT_NODEPTH)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Multiplicative blend: result = src·dst + dst·src = 2·src·dst per channel. Example: dst 0.6
     * with src 0.5 gives 0.3 + 0.3 = 0.6, unchanged; src 0.25 gives 0.3, darker; src 0.75 gives
     * 0.9, brighter. So a texel color of 0.5 leaves the scene as it was.
     */
    private static final RenderPipeline VOL_MUL = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_vol_mul"))
            .withFragmentShader(Ronova.id("core/fx_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(
                    new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.SRC_COLOR)))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /**
     * Translucent blend, depth writes off, culling off, snippet fragment shader; bindIris assigns
     * it to ENTITIES_EYES and volumeIris builds on it.
     */
    private static final RenderPipeline VOL_IRIS = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_vol_iris"))
            .withShaderDefine("ALPHA_CUTOUT", 0.004F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> VOL_MUL_TYPES = new HashMap<>();
    private static final Map<Identifier, RenderType> VOL_IRIS_TYPES = new HashMap<>();

    /**
     * Set on the first bindIris call and never cleared.
     */
    private static boolean irisTried;
    /**
     * True once the three ENTITIES_EYES assignments in bindIris have succeeded.
     */
    private static boolean irisOk;

    /**
     * core/fx_add with translucent rather than additive blend, depth writes on, culling off,
     * cutout 0.02.
     */
    private static final RenderPipeline SKY_DEPTH = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_sky_depth"))
            .withFragmentShader(Ronova.id("core/fx_add"))
            .withShaderDefine("ALPHA_CUTOUT", 0.02F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> SKY_DEPTH_TYPES = new HashMap<>();

    /**
     * Has no shader branch and sets no sorting or OIT.
     */
    public static RenderType skyDepthNoSort(final Identifier texture) {
        return SKY_DEPTH_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_sky_depth",
                RenderSetup.builder(SKY_DEPTH)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Built on the globals snippet rather than the entity snippet, adding projection and
     * dynamic-transform bind groups, vanilla core/position_tex_color shaders and
     * POSITION_TEX_COLOR quads, with the SAMPLER0 layout where the others use SAMPLER1. bindIris
     * assigns it to SKY_TEXTURED_COLOR.
     */
    private static final RenderPipeline SKY_IRIS = RenderPipeline.builder(
                    RenderPipelinesAccessor.ronova$globalsSnippet())
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withLocation(Ronova.id("pipeline/fx_sky_iris"))
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withShaderDefine("ALPHA_CUTOUT", 0.05F)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> SKY_IRIS_TYPES = new HashMap<>();
    /**
     * Set only inside bindIris, after the sky assignment succeeds.
     */
    private static boolean skyIrisOk;

    /**
     * The left-to-right || runs bindIris before skyIrisOk is read, which matters because only
     * bindIris sets that flag; returns null if either test fails. It does not check shadersOn, and
     * its setup has no lightmap or overlay.
     */
    public static RenderType skyIris(final Identifier texture) {
        if (!bindIris() || !skyIrisOk) return null;
        return SKY_IRIS_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_sky_iris",
                RenderSetup.builder(SKY_IRIS)
                        .withTexture("Sampler0", t)
                        .createRenderSetup()
        )));
    }

    // Registers the custom pipelines with Iris shader programs, once; the sky pipeline is optional.
    private static boolean bindIris() {
        // After the first attempt the stored outcome is returned; nothing is retried or logged
        // again.
        if (irisTried) return irisOk;
        irisTried = true;
        try {
            final Class<?> ip = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            final Class<?> keys = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderKey");
            // All three main pipelines share the ENTITIES_EYES key.
            final Object eyes = Enum.valueOf(keys.asSubclass(Enum.class), "ENTITIES_EYES");
            final var assign = ip.getMethod("assignPipeline", RenderPipeline.class, keys);
            // If a later one of these three calls throws, assignments already made stay in place
            // while irisOk stays false.
            assign.invoke(null, GLOW_ADD, eyes);
            assign.invoke(null, FIRE_IRIS, eyes);
            assign.invoke(null, VOL_IRIS, eyes);
            // Set before the sky step, so a sky failure cannot clear it.
            irisOk = true;
            try {
                // In its own try, so a failure here only leaves skyIrisOk false.
                assign.invoke(null, SKY_IRIS, Enum.valueOf(keys.asSubclass(Enum.class), "SKY_TEXTURED_COLOR"));
                skyIrisOk = true;
            } catch (final Throwable t) {
                Ronova.LOGGER.warn("iris sky pipeline bind failed: {}", t.toString());
            }
        } catch (final Throwable t) {
            Ronova.LOGGER.warn("iris pipeline bind failed, falling back to vanilla types under shaders: {}", t.toString());
        }
        return irisOk;
    }

    /**
     * shadersOn is checked first, so without a pack this never attempts Iris binding.
     */
    public static boolean additiveIris() {
        return shadersOn() && bindIris();
    }

    /**
     * Uses the GLOW_ADD type when Iris binding holds under shaders, else glowAdd.
     */
    public static RenderType glow(final Identifier texture) {
        return additiveIris() ? glowIris(texture) : glowAdd(texture);
    }

    /**
     * Uses the FIRE_IRIS type when Iris binding holds under shaders, else soft.
     */
    public static RenderType lit(final Identifier texture) {
        return additiveIris() ? fireIris(texture) : soft(texture);
    }

    /**
     * Returns 1.6 while additiveIris holds and 1.0 otherwise, using the same test as glow and lit.
     */
    public static float glowBoost() {
        return additiveIris() ? 1.6F : 1.0F;
    }

    /**
     * Does not check shadersOn; on a failed binding it returns soft(texture), which then picks its
     * own branch.
     */
    public static RenderType glowIris(final Identifier texture) {
        if (!bindIris()) return soft(texture);
        return IRIS_GLOW_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_glow_add",
                RenderSetup.builder(GLOW_ADD)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    public static RenderType fireIris(final Identifier texture) {
        // Same fallback as glowIris: soft(texture) when Iris binding failed, else a cached
        // FIRE_IRIS type.
        if (!bindIris()) return soft(texture);
        return IRIS_FIRE_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_fire_iris",
                RenderSetup.builder(FIRE_IRIS)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Types built by layered, all on FIRE_IRIS, whether or not a pack is active.
     */
    private static final Map<Identifier, RenderType> LAYERED_TYPES = new HashMap<>();

    /**
     * The color target has an empty blend option and a zero final argument; depth writes are on,
     * culling is off and the cutout is 0.5.
     */
    private static final RenderPipeline DEPTH_ONLY = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_depth_only"))
            .withShaderDefine("ALPHA_CUTOUT", 0.5F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(
                    java.util.Optional.empty(), ColorTargetState.DEFAULT.format(), 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> DEPTH_ONLY_TYPES = new HashMap<>();

    /**
     * Identical to DEPTH_ONLY except for its location and a much higher cutout, 0.92 instead of
     * 0.5.
     */
    private static final RenderPipeline DEPTH_CORE = RenderPipeline.builder(RenderPipelinesAccessor.ronova$entitySnippet())
            .withLocation(Ronova.id("pipeline/fx_depth_core"))
            .withShaderDefine("ALPHA_CUTOUT", 0.92F)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(
                    java.util.Optional.empty(), ColorTargetState.DEFAULT.format(), 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> DEPTH_CORE_TYPES = new HashMap<>();

    /**
     * Has no shader branch; the same type comes back with or without a pack.
     */
    public static RenderType depthCore(final Identifier texture) {
        return DEPTH_CORE_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_depth_core",
                RenderSetup.builder(DEPTH_CORE)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Returns null while a pack is active, otherwise the depthOnlyAny result.
     */
    public static RenderType depthOnly(final Identifier texture) {
        if (shadersOn()) return null;
        return depthOnlyAny(texture);
    }

    /**
     * Ignores shader state; depthOnly and this share DEPTH_ONLY_TYPES, so both return the same
     * object for a given texture.
     */
    public static RenderType depthOnlyAny(final Identifier texture) {
        return DEPTH_ONLY_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_depth_only",
                RenderSetup.builder(DEPTH_ONLY)
                        .withTexture("Sampler0", t)
                        .useLightmap().useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Falls back to softNoSort only when a pack is active and Iris binding failed. Without a pack
     * bindIris is never called, yet the FIRE_IRIS type is still built and returned.
     */
    public static RenderType layered(final Identifier texture) {
        if (shadersOn() && !bindIris()) return softNoSort(texture);
        return LAYERED_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_layered",
                RenderSetup.builder(FIRE_IRIS)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Has no shader branch; always the VOL_MUL type for the texture.
     */
    public static RenderType volumeMul(final Identifier texture) {
        return VOL_MUL_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_vol_mul",
                RenderSetup.builder(VOL_MUL)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Does not check shadersOn; on a failed binding returns soft(texture), else a cached VOL_IRIS
     * type.
     */
    public static RenderType volumeIris(final Identifier texture) {
        if (!bindIris()) return soft(texture);
        return VOL_IRIS_TYPES.computeIfAbsent(texture, t -> LateGlow.late(RenderTypeAccessor.ronova$create(
                "ronova_fx_vol_iris",
                RenderSetup.builder(VOL_IRIS)
                        .withTexture("Sampler0", t)
                        .useLightmap()
                        .useOverlay()
                        .createRenderSetup()
        )));
    }

    /**
     * Reflective handles for shadersOnUncached, resolved on its first call.
     */
    private static Method irisInstance;
    private static Method irisInUse;
    /**
     * Set before the lookup, so a failed lookup is not repeated.
     */
    private static boolean irisChecked;
    /**
     * The nanoTime of the last uncached lookup.
     */
    private static long shadersCheckedNs;
    /**
     * The answer from that lookup, returned until it is 100 ms old.
     */
    private static boolean shadersCached;
    /**
     * Forces the first call through, since shadersCheckedNs starts at 0 and nanoTime's origin is
     * arbitrary.
     */
    private static boolean shadersEverChecked;

    // Caches the shader pack state for 100 ms between lookups.
    public static boolean shadersOn() {
        final long now = System.nanoTime();
        // Example: a lookup at time 0 serves every call until 99.999 ms; the first call at 100 ms
        // or later looks again. Subtracting before comparing keeps the test correct even if
        // nanoTime wraps.
        if (shadersEverChecked && now - shadersCheckedNs < 100_000_000L) return shadersCached;
        shadersEverChecked = true;
        shadersCheckedNs = now;
        shadersCached = shadersOnUncached();
        return shadersCached;
    }

    /**
     * Resolves IrisApi.getInstance and isShaderPackInUse on the first call, then asks Iris
     * directly on each call; any failure yields false.
     */
    private static boolean shadersOnUncached() {
        try {
            if (!irisChecked) {
                irisChecked = true;
                final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisInUse = api.getMethod("isShaderPackInUse");
            }
            // Once irisInstance is null, every later call returns false without asking Iris again.
            return irisInstance != null && (Boolean) irisInUse.invoke(irisInstance.invoke(null));
        } catch (final Throwable ignored) {
            // Clearing the handle makes the failure permanent for this class, because irisChecked
            // is already true and the lookup will not be redone.
            irisInstance = null;
            return false;
        }
    }
}
