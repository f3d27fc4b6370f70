package dev.mian.ronova.client.mixin;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.fx.RiftVortex;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the sky blackout is up (see {@link RiftVortex#cloudHide}), skip the
 * vanilla cloud draw. Every call is counted for {@link RiftVortex}, and the
 * first skip is logged.
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRenderMixin {
    /**
     * This is static, so the message is logged once per game run and not once per renderer.
     */
    private static boolean ronova$logged;

    @Inject(method = "render(Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)V", at = @At("HEAD"), cancellable = true)
    private void ronova$skipClouds(CallbackInfo ci) {
        float hide = RiftVortex.cloudHide();
        // The counter goes up before the hide check, so skipped draws are counted as well.
        RiftVortex.cloudRenderCalls++;
        // This uses the same 0.5 threshold as the cancel below, so the log line fires on the first
        // skipped draw.
        if (!ronova$logged && hide > 0.5F) {
            ronova$logged = true;
            Ronova.LOGGER.info("rift vortex: vanilla clouds hidden under the dome");
        }
        if (hide > 0.5F) {
            ci.cancel();
        }
    }
}
