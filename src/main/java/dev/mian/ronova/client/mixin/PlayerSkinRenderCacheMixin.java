/*
 * Replaces each supplier returned by the cache's lookup factory with one that, on every call, gets
 * the original render info and passes it with the cache to the skin hook.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.look.RonovaSkin;

import java.util.function.Supplier;

import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.world.item.component.ResolvableProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps the cache's skin lookups so every resolved head render info passes
 * through {@link RonovaSkin#head} before use.
 */
@Mixin(PlayerSkinRenderCache.class)
public abstract class PlayerSkinRenderCacheMixin {

    @Inject(method = "createLookup", at = @At("RETURN"), cancellable = true)
    private void ronova$disguise(ResolvableProfile profile,
                                 CallbackInfoReturnable<Supplier<PlayerSkinRenderCache.RenderInfo>> cir) {
        Supplier<PlayerSkinRenderCache.RenderInfo> base = cir.getReturnValue();
        // The cast through Object is needed because the compiler sees this as the mixin class; the
        // cache instance is captured for the lambda.
        PlayerSkinRenderCache self = (PlayerSkinRenderCache) (Object) this;
        cir.setReturnValue(() -> RonovaSkin.head(self, base.get()));
    }
}
