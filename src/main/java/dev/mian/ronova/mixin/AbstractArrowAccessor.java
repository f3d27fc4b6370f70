/*
 * Exposes an arrow's baseDamage field as a read-only getter through a Mixin accessor interface.
 */
package dev.mian.ronova.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Accessor("baseDamage")
    double ronova$baseDamage();
}
