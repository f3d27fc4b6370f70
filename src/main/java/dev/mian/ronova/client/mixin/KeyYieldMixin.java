package dev.mian.ronova.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mian.ronova.client.ClientRonovaStatus;
import dev.mian.ronova.client.RonovaKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Other key mappings bound to the same key as Ronova's cast or wheel key
/// stay silent while the player has Ronova status.
@Mixin(KeyMapping.class)
abstract class KeyYieldMixin {

    @Shadow private int clickCount;

    /**
     * Cancelled at HEAD, before vanilla reads clickCount.
     */
    @Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
    private void ronova$quietClick(CallbackInfoReturnable<Boolean> cir) {
        if (ronova$yields()) {
            clickCount = 0; // pending clicks are dropped too
            cir.setReturnValue(false);
        }
    }

    /**
     * isDown is silenced too, so held-key checks agree with clicks.
     */
    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void ronova$quietDown(CallbackInfoReturnable<Boolean> cir) {
        if (ronova$yields()) cir.setReturnValue(false);
    }

    /// True when this mapping is neither the cast nor the wheel key but is
    /// bound to the same key as one of them.
    @Unique
    private boolean ronova$yields() {
        KeyMapping self = (KeyMapping) (Object) this;
        KeyMapping cast = RonovaKeys.castKey();
        KeyMapping wheel = RonovaKeys.wheelKey();
        // No cast key means nothing yields. A missing wheel key only drops the wheel comparison.
        if (cast == null || self == cast || self == wheel) return false;
        Minecraft mc = Minecraft.getInstance();
        // With no player, as in menus, or without Ronova status, every mapping behaves normally.
        if (mc.player == null || !ClientRonovaStatus.is(mc.player)) return false;
        InputConstants.Key k =
                ((KeyMappingAccessor) self).ronova$boundKey();
        // Unbound mappings all share UNKNOWN, so they are excluded rather than matched against an
        // unbound cast or wheel key.
        return !k.equals(InputConstants.UNKNOWN)
                && (k.equals(((KeyMappingAccessor) cast).ronova$boundKey())
                || (wheel != null
                && k.equals(((KeyMappingAccessor) wheel).ronova$boundKey())));
    }
}
