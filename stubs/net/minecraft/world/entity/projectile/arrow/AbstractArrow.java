// Stand-in for Minecraft's AbstractArrow: a projectile with base damage and the weapon it came from; it hurts what it hits.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean critArrow;
    private ItemStack weapon = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    public void setBaseDamage(double d) { baseDamage = d; }
    public boolean isCritArrow() { return critArrow; }
    public ItemStack getWeaponItem() { return weapon; }
    /** Base damage times speed, rounded up, as an arrow (direct) of its owner (cause); the arrow is gone if it lands. */
    @Override protected void onHitEntity(Entity target) {
        int damage = Mth.ceil(getDeltaMovement().length() * baseDamage);
        if (target.hurtServer((ServerLevel) level(), level().damageSources().arrow(this, getOwner()), damage)) discard();
    }
}
