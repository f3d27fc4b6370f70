// Stand-in for Minecraft's DamageTypes: keys of vanilla damage types, and the type table (created on demand).
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic"), GENERIC_KILL = key("generic_kill"), STARVE = key("starve"),
            IN_FIRE = key("in_fire"), ON_FIRE = key("on_fire"), LAVA = key("lava"), FALL = key("fall"), MAGIC = key("magic"),
            ARROW = key("arrow"), TRIDENT = key("trident"), PLAYER_ATTACK = key("player_attack"), MOB_ATTACK = key("mob_attack"),
            FELL_OUT_OF_WORLD = key("out_of_world"), EXPLOSION = key("explosion"), FIREBALL = key("fireball"), FALLING_ANVIL = key("falling_anvil");
    private static final Map<ResourceKey<DamageType>, DamageType> TYPES = new ConcurrentHashMap<>();

    private DamageTypes() {}
    private static ResourceKey<DamageType> key(String n) { return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(n)); }
    /** Registers a type under a key (e.g. one read from a data pack). */
    public static void register(ResourceKey<DamageType> k, DamageType t) { TYPES.put(k, t); }
    /** The type for a key; unknown keys get a type whose message id is the key's path. */
    public static DamageType get(ResourceKey<DamageType> k) { return TYPES.computeIfAbsent(k, x -> new DamageType(x.identifier().getPath())); }
}
