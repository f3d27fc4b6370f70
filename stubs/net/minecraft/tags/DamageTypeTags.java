// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /**
     * Each tag holds only the ids listed here, fixed in code, so data packs cannot change them as
     * they can Minecraft's data-driven tags.
     */
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor").add("fall", "fell_out_of_world", "generic_kill", "magic", "starve", "on_fire", "in_wall", "drown", "wither", "outside_border");
    public static final TagKey<DamageType> BYPASSES_EFFECTS = create("bypasses_effects").add("starve");
    public static final TagKey<DamageType> BYPASSES_ENCHANTMENTS = create("bypasses_enchantments").add("sonic_boom");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability").add("fell_out_of_world", "generic_kill");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance").add("fell_out_of_world", "generic_kill");
    public static final TagKey<DamageType> DAMAGES_HELMET = create("damages_helmet").add("falling_anvil", "falling_block", "falling_stalactite");
    public static final TagKey<DamageType> IS_FALL = create("is_fall").add("fall", "stalagmite");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire").add("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire");

    private DamageTypeTags() {}
    private static TagKey<DamageType> create(String n) { return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(n)); }
}
