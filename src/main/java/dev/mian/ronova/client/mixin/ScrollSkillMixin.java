package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.RonovaKeys;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers vertical scrolling to the skill loadout first; if
 * {@link RonovaKeys#scroll} takes it, vanilla's handling is skipped.
 */
@Mixin(MouseHandler.class)
public abstract class ScrollSkillMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void ronova$scrollSkills(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Horizontal-only scrolls go straight to vanilla; vertical ones are cancelled only when
        // RonovaKeys.scroll returns true.
        if (yOffset != 0 && RonovaKeys.scroll(yOffset)) ci.cancel();
    }
}
