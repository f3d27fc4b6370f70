// Stand-in for Minecraft's Attributes: the vanilla attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /**
     * Minecraft's movement speed and attack damage defaults are 0.7 and 2.
     */
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20), ARMOR = of("armor", 0), ARMOR_TOUGHNESS = of("armor_toughness", 0),
            MOVEMENT_SPEED = of("movement_speed", 0.1), ATTACK_DAMAGE = of("attack_damage", 1);

    private Attributes() {}
    private static Holder<Attribute> of(String id, double d) { return Holder.direct(new Attribute("attribute.name." + id, d)); }
}
