/*
 * Exposes a render setup's private OIT pipeline set; the collection mixin treats a null result as
 * a type without OIT support.
 */
package dev.mian.ronova.client.mixin;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a render setup's {@code oitPipelineSet}.
 */
@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {

    @Accessor("oitPipelineSet")
    OitPipelineSet ronova$oit();
}
