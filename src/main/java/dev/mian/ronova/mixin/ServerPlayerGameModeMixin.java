package dev.mian.ronova.mixin;

import dev.mian.ronova.ability.AfterlifeRestore;
import dev.mian.ronova.ability.RonovaAfterlife;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player tagged {@code "ronova_doomed"} cannot use items or use items on
 *  blocks. Item use also gives the Afterlife totem a chance to fire. A player who
 *  places or breaks a block is named to the Afterlife restore for that tick. */
@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeMixin {
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void ronova$frozenNoUse(ServerPlayer player, Level level,
            ItemStack itemStack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Checked before the totem, so a doomed player cannot trigger it.
        if (player.entityTags().contains("ronova_doomed")) {
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // A SUCCESS result here replaces the normal use of the item once the totem fires.
        if (RonovaAfterlife.useTotem(player, hand)) {
            cir.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void ronova$frozenNoUseOn(ServerPlayer player, Level level,
            ItemStack itemStack, InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir) {
        // A block this use places is the player's, in this tick.
        AfterlifeRestore.actor(player);
        // Only block interaction is refused; the check applies to either hand.
        if (player.entityTags().contains("ronova_doomed")) {
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void ronova$breaker(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The block broken next is the player's, in this tick.
        AfterlifeRestore.actor(player);
    }
}
