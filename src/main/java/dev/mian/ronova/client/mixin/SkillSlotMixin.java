package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.RonovaKeys;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the skill slots are armed, the hotbar slot keys are consumed here,
 * ahead of {@code Minecraft.handleKeybinds} using them for item selection.
 */
@Mixin(Minecraft.class)
public abstract class SkillSlotMixin {
    /**
     * Runs at HEAD, before vanilla reads the slot keys; clicks consumed here are no longer there
     * for item selection.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void ronova$skillSlots(CallbackInfo ci) {
        if (!RonovaKeys.slotsArmed()) return;

        KeyMapping[] slots = ((Minecraft) (Object) this).options.keyHotbarSlots;
        // The while loop drains every queued press, so several presses within one tick each reach
        // RonovaKeys.slot.
        for (int i = 0; i < slots.length; i++) {
            while (slots[i].consumeClick()) RonovaKeys.slot(i, slots[i]);
        }
    }
}
