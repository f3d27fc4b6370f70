/*
 * Exposes both source overloads of DamageSources as callable methods. Callers cast a DamageSources
 * to this interface and build a damage source from a damage type key, with or without an attacking
 * entity.
 */
package dev.mian.ronova.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DamageSources.class)
public interface DamageSourcesAccessor {
    @Invoker("source")
    DamageSource ronova$source(ResourceKey<DamageType> type, @Nullable Entity attacker);

    @Invoker("source")
    DamageSource ronova$source(ResourceKey<DamageType> type);
}
