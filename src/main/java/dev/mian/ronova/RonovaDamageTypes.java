/*
 * Declares resource keys in the damage-type registry for five custom damage types, each under the
 * mod's namespace through Ronova.id; key("beam"), for example, gives ronova:beam.
 */
package dev.mian.ronova;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/** The mod's custom damage types. */
public final class RonovaDamageTypes {
    public static final ResourceKey<DamageType> BEAM = key("beam");
    public static final ResourceKey<DamageType> DOOM = key("doom");
    public static final ResourceKey<DamageType> ORB = key("orb");
    public static final ResourceKey<DamageType> SPEAR = key("spear");
    public static final ResourceKey<DamageType> BLAST = key("blast");

    private RonovaDamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Ronova.id(name));
    }
}
