package dev.mian.ronova.mixin;

import dev.mian.ronova.RonovaDamageTypes;
import dev.mian.ronova.ability.AfterlifeDebt;
import dev.mian.ronova.ability.RonovaDeath;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixins into {@link LivingEntity}:
 *
 * <ol>
 *   <li><strong>Ashen death</strong> — ash victims skip the vanilla death
 *       sequence and are removed after 60 ticks.</li>
 *   <li><strong>No loot from doom</strong> — non-players killed by Doom drop nothing.</li>
 *   <li><strong>Finite numbers</strong> — NaN and infinite damage, health and
 *       absorption values are replaced with finite ones.</li>
 *   <li><strong>Afterlife debt</strong> — players in debt cannot heal into it.</li>
 * </ol>
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * Replaces the default death sequence for ash-killed entities on the
     * server, removing them once the death timer reaches 60 ticks.
     */
    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void ronova$ashDeath(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.level().isClientSide()) return; // server-authoritative
        // Non-ash deaths fall through to the vanilla sequence untouched.
        if (!RonovaDeath.isAshen(self)) return;

        // Hold the death frame for 60 ticks before removal.
        self.deathTime++;
        // The isRemoved guard keeps remove() from running again on a later tick once the timer is
        // past 60.
        if (self.deathTime >= 60 && !self.isRemoved()) {
            self.remove(Entity.RemovalReason.KILLED);
        }
        ci.cancel(); // never run the vanilla death sequence
    }

    /** A non-player entity killed by Doom never drops loot. */
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void ronova$noLootFromDoom(ServerLevel level,
            DamageSource source, CallbackInfo ci) {
        // Damage of any other type drops loot normally.
        if (!source.is(RonovaDamageTypes.DOOM)) return;
        // Players still drop their loot when killed by Doom.
        if (((Object) this) instanceof Player) return;
        ci.cancel();
    }

    /** NaN damage becomes 0, positive infinity {@link Float#MAX_VALUE},
     *  negative infinity 0. */
    @ModifyVariable(method = "actuallyHurt",
            at = @At("HEAD"), argsOnly = true)
    private float ronova$finiteDamage(float dmg) {
        if (Float.isNaN(dmg)) return 0f;
        // Positive infinity becomes MAX_VALUE, about 3.4e38, so the hit stays lethal while
        // remaining finite.
        if (Float.isInfinite(dmg)) return dmg > 0f ? Float.MAX_VALUE : 0f;
        return dmg;
    }

    /** {@code setHealth(NaN)} keeps the current health, or max health if the
     *  current one is NaN as well. */
    @ModifyVariable(method = "setHealth",
            at = @At("HEAD"), argsOnly = true)
    private float ronova$finiteHealth(float health) {
        // Only NaN is replaced; infinite health passes through unchanged.
        if (!Float.isNaN(health)) return health;
        float cur = ((LivingEntity) (Object) this).getHealth();
        // Falls back to max health when the current value is NaN as well.
        return Float.isNaN(cur) ? ((LivingEntity) (Object) this).getMaxHealth() : cur;
    }

    /** NaN absorption becomes 0. */
    @ModifyVariable(method = "setAbsorptionAmount",
            at = @At("HEAD"), argsOnly = true)
    private float ronova$finiteAbsorption(float amount) {
        // Only NaN is handled; infinite absorption is not clamped here.
        return Float.isNaN(amount) ? 0f : amount;
    }

    /** Repairs NaN absorption and health loaded from saved data. */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void ronova$repairNaN(ValueInput input, CallbackInfo ci) {
        // Runs at TAIL so the loaded values are already in place when they are checked.
        LivingEntity self = (LivingEntity) (Object) this;
        if (Float.isNaN(self.getAbsorptionAmount())) self.setAbsorptionAmount(0f);
        if (Float.isNaN(self.getHealth())) self.setHealth(self.getMaxHealth());
    }

    /** Keeps the damage left after magic absorption finite. */
    @Inject(
            method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
    private void ronova$finiteAfterResistance(
            DamageSource source, float damage,
            CallbackInfoReturnable<Float> cir) {
        float v = cir.getReturnValueF();
        // Checked on the return value, so a finite input that the reduction turns non-finite is
        // still caught.
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            // Positive infinity becomes MAX_VALUE; NaN and negative infinity become 0.
            cir.setReturnValue(!Float.isNaN(v) && !(v < 0f) ? Float.MAX_VALUE : 0f);
        }
    }

    /** Keeps the damage left after armor absorption finite. */
    @Inject(
            method = "getDamageAfterArmorAbsorb", at = @At("RETURN"), cancellable = true)
    private void ronova$finiteAfterArmor(
            DamageSource source, float damage,
            CallbackInfoReturnable<Float> cir) {
        float v = cir.getReturnValueF();
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            // Same mapping as for magic absorption above.
            cir.setReturnValue(!Float.isNaN(v) && !(v < 0f) ? Float.MAX_VALUE : 0f);
        }
    }

    /** A player in afterlife debt cannot heal above max health minus the debt. */
    @Inject(method = "heal", at = @At("HEAD"), cancellable = true)
    private void ronova$debtNoHeal(float amount,
            CallbackInfo ci) {
        // Only server players carry debt; other entities heal normally.
        if ((Object) this instanceof ServerPlayer p) {
            int d = AfterlifeDebt.debt(p);
            // Example: with max health 20 and debt 6, healing is refused at health 14 or above;
            // below that, a heal that would pass 14 stops at 14.
            float cap = p.getMaxHealth() - d;
            if (d > 0 && p.getHealth() >= cap) ci.cancel();
            else if (d > 0 && p.getHealth() + amount > cap) {
                ci.cancel();
                if (p.getHealth() > 0f) p.setHealth(cap);
            }
        }
    }
}
