package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.FxTypes;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Swaps Ronova's own water colour for another one while shaders are on,
/// keeping the top byte of the returned colour.
@Mixin(Biome.class)
public abstract class BiomeWaterTintMixin {

    @Unique private static final int RONOVA$WATER = 0x3F0C18;
    @Unique private static final int RONOVA$WATER_SHADERS = 0xB2636F;

    @Inject(method = "getWaterColor", at = @At("RETURN"), cancellable = true)
    private void ronova$shaderWater(CallbackInfoReturnable<Integer> cir) {
        int c = cir.getReturnValueI();
        // Only the low 24 bits are compared, so the colour matches whatever its top byte. Other
        // colours pass through unchanged.
        if ((c & 0xFFFFFF) == RONOVA$WATER && FxTypes.shadersOn()) {
            // The top byte is kept: 0xFF3F0C18 becomes 0xFFB2636F.
            cir.setReturnValue(c & 0xFF000000 | RONOVA$WATER_SHADERS);
        }
    }
}
