package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.SealBlastHud;
import dev.mian.ronova.client.fx.SealingFx;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the seal blast through level transitions: while a loading screen is
 * shown, the blast is kept going and the HUD blast is painted over it.
 */
@Mixin(LevelLoadingScreen.class)
public abstract class LevelLoadingBlastMixin {

    /**
     * Injected at TAIL so the blast is painted after the loading screen's own content, on top of
     * it.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ronova$blastOverLoading(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float delta, CallbackInfo ci) {
        // Called on every loading-screen frame, so the blast keeps running while no level is
        // rendered.
        SealingFx.carryBlast();
        SealBlastHud.hud(graphics, null);
    }
}
