// Stand-in for Minecraft's DamageSources: builds damage sources of the common types.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;

public class DamageSources {
    /**
     * Types come from DamageTypes' on-demand table, not the level's registry, which throws for an
     * unknown key.
     */
    private DamageSource source(ResourceKey<DamageType> type) { return new DamageSource(Holder.direct(DamageTypes.get(type), type)); }
    private DamageSource source(ResourceKey<DamageType> type, Entity attacker) { return new DamageSource(Holder.direct(DamageTypes.get(type), type), attacker); }
    private DamageSource source(ResourceKey<DamageType> type, Entity direct, Entity causing) { return new DamageSource(Holder.direct(DamageTypes.get(type), type), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource arrow(AbstractArrow a, Entity owner) { return source(DamageTypes.ARROW, a, owner); }
    public DamageSource trident(Entity t, Entity owner) { return source(DamageTypes.TRIDENT, t, owner); }
}
