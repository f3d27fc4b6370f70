package dev.mian.ronova.mixin;

import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.ability.AfterlifeDebt;
import dev.mian.ronova.ability.RonovaAfterlife;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Players are invulnerable to all damage in the Afterlife; hits there from a
 * ronova on a non-ronova player are recorded as afterlife debt instead.
 * Players in debt always count as hurt while below max health minus the debt.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "isInvulnerableTo", at = @At("HEAD"), cancellable = true)
    private void ronova$afterlifeNoDeath(ServerLevel level, DamageSource source,
                                          CallbackInfoReturnable<Boolean> cir) {
        // Every damage source is refused in this dimension; debt is recorded as a side effect
        // before the result is set.
        if (level.dimension().equals(RonovaAfterlife.KEY)) {
            // A ronova hitting another, non-ronova player adds to the victim's debt.
            if (((Object) this) instanceof ServerPlayer victim
                    && source.getEntity()
                    instanceof ServerPlayer killer
                    && killer != victim && RonovaStatus.is(killer)
                    && !RonovaStatus.is(victim)) {
                // The hit deals no damage; it only becomes debt for the victim.
                AfterlifeDebt.hit(victim, killer, source);
            }
            cir.setReturnValue(true);
        }
    }

    /** With debt, a player is hurt only while alive and below max health minus the debt. */
    @Inject(method = "isHurt", at = @At("HEAD"), cancellable = true)
    private void ronova$debtNotHurt(CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerPlayer p) {
            int d = AfterlifeDebt.debt(p);
            // Dead players at health 0 never count as hurt; for example, with max 20 and debt 6, a
            // player is hurt only below 14.
            if (d > 0) cir.setReturnValue(p.getHealth() > 0 && p.getHealth() < p.getMaxHealth() - d);
        }
    }
}
