/*
 * Hooks the end of the HUD's render-state extraction so that overlay effects still draw after the
 * player hides the HUD. Each effect gets the same graphics extractor and delta tracker. The two
 * groups check the hidden state separately, so the first group depends on nothing else.
 */
package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.fx.AfterlifePhrasesFx;
import dev.mian.ronova.client.fx.BeamFx;
import dev.mian.ronova.client.fx.DeathCinematic;
import dev.mian.ronova.client.fx.DeathWaveFx;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.client.fx.RiftJumpFx;
import dev.mian.ronova.client.fx.RonovaTitle;
import dev.mian.ronova.client.fx.SealBlastHud;
import dev.mian.ronova.client.fx.TotemDoomFx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the full-screen effects at the end of HUD extraction while the HUD is hidden,
 * so they still show then; the title-over-HUD group additionally needs
 * {@code DevHooks#titleOverHud}.
 */
@Mixin(Hud.class)
public abstract class HudTitleMixin {
    /**
     * Runs at TAIL, after vanilla has extracted everything. When the HUD is visible, neither group
     * runs here.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ronova$titleOverHiddenHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker,
                                            CallbackInfo ci) {
        // The cast to Hud through Object reaches the target's own methods, because this mixin
        // class is not a Hud at compile time.
        if (((Hud) (Object) this).isHidden()) {
            AfterlifePhrasesFx.hud(graphics, deltaTracker);
            SealBlastHud.hud(graphics, deltaTracker);
        }
        var dev = DevHooks.get();
        // If titleOverHud is off, this group is skipped even while the HUD is hidden.
        if (dev.titleOverHud() && ((Hud) (Object) this).isHidden()) {
            DeathCinematic.render(graphics, deltaTracker);
            DeathWaveFx.hud(graphics, deltaTracker);
            BeamFx.hudFlash(graphics, deltaTracker);

            RiftJumpFx.hud(graphics, deltaTracker);
            RealmFx.hud(graphics, deltaTracker);
            TotemDoomFx.render(graphics, deltaTracker);
            AimAssist.frame(graphics, deltaTracker);
            RonovaTitle.render(graphics, deltaTracker);
        }
    }
}
