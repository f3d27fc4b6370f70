package dev.mian.ronova.client.mixin;

import dev.mian.ronova.client.fx.AfterlifeDebtHud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives {@link AfterlifeDebtHud}: tracks which heart container is being drawn so the
 * debt overlay can be drawn over it.
 *
 * <p>The heart type is coerced to {@link Object} and the container test is done by the
 * enum constant's {@code name()}.
 */
@Mixin(Hud.class)
public abstract class HudHeartsMixin {
    /**
     * This static state carries from extractHearts into each extractHeart call of the same pass.
     */
    @Unique private static int ronova$healthContainers;
    @Unique private static int ronova$next;
    @Unique private static int ronova$current;
    @Unique private static int ronova$maxHalves;

    @Inject(method = "extractHearts", at = @At("HEAD"))
    private void ronova$heartsStart(GuiGraphicsExtractor g, Player player,
                                  int xLeft, int yLineBase, int healthRowHeight, int heartOffsetIndex,
                                  float maxHealth, int currentHealth, int oldHealth, int absorption, boolean blink,
                                  CallbackInfo ci) {
        // maxHealth 20 gives 10 containers, and 19 also gives 10.
        ronova$healthContainers = (int) Math.ceil(maxHealth / 2.0);
        // index of the next container drawn, counting down from the last one (absorption included)
        ronova$next = ronova$healthContainers + (int) Math.ceil(absorption / 2.0) - 1;
        ronova$current = -1; // no container drawn yet
        // A maxHealth of 19.5 counts as 19 halves.
        ronova$maxHalves = (int) Math.floor(maxHealth);
        if (AfterlifeDebtHud.glows(g, ronova$healthContainers, ronova$maxHalves, xLeft, yLineBase, healthRowHeight))
            g.nextStratum(); // keep the hearts above the glow just drawn
    }

    @Inject(method = "extractHeart", at = @At("HEAD"))
    private void ronova$heartHead(GuiGraphicsExtractor g, @Coerce Object type, int xo, int yo,
                                boolean hardcore, boolean blink, boolean half,
                                CallbackInfo ci) {
        // Only container draws take the next index. Fill hearts drawn over that slot keep the same
        // current index.
        if (type instanceof Enum<?> h && "CONTAINER".equals(h.name())) {
            ronova$current = ronova$next--;
        }
    }

    @Inject(method = "extractHeart", at = @At("TAIL"))
    private void ronova$heartTail(GuiGraphicsExtractor g, @Coerce Object type, int xo, int yo,
                                boolean hardcore, boolean blink, boolean half,
                                CallbackInfo ci) {
        // current stays -1 until the first container is drawn. The last argument tells the overlay
        // whether this draw is the container itself.
        if (ronova$current >= 0)
            // drawn after the heart so it sits on top
            AfterlifeDebtHud.over(g, ronova$current, ronova$healthContainers, ronova$maxHalves,
                xo, yo, type instanceof Enum<?> h && "CONTAINER".equals(h.name()));
    }
}
