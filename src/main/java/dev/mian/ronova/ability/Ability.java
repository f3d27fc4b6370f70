package dev.mian.ronova.ability;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// A server-side ability, identified by its id and registered in Abilities.
public interface Ability {
    /**
     * Key in the Abilities registry. It must be unique, or registration throws.
     */
    Identifier id();

    void cast(ServerPlayer player, ServerLevel level);

    // Optional counterpart to cast; does nothing by default.
    default void release(ServerPlayer caster, ServerLevel level) {}
}
