// Stand-in for Minecraft's EnchantmentHelper: no enchantments exist here, so values pass through.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * getDamageProtection always gives 0 here, while Minecraft's adds up protection from the entity's
 * enchanted gear.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }
    public static float getDamageProtection(ServerLevel level, LivingEntity e, DamageSource source) { return 0f; }
}
