// Stand-in for Minecraft's FluidTags.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /**
     * Members fixed here; Minecraft's tags come from data packs.
     */
    public static final TagKey<Fluid> WATER = TagKey.<Fluid>create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid")), Identifier.withDefaultNamespace("water")).add("water", "flowing_water");
    private FluidTags() {}
}
