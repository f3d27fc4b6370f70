// Stand-in for Minecraft's FluidState: empty or water (source), enough for the mod's checks.
package net.minecraft.world.level.material;

/**
 * Only empty and water source exist here; Minecraft also has lava and flowing amounts below 8.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false), WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) { this.water = water; }
    public Fluid getType() { return water ? Fluid.WATER : Fluid.EMPTY; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return tag.contains(net.minecraft.resources.Identifier.withDefaultNamespace(getType().name())); }
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return water && !level.getFluidState(pos.above()).isEmpty() ? 1f : getOwnHeight(); }
    public boolean isEmpty() { return !water; }
    public boolean isSource() { return water; }
    public int getAmount() { return water ? 8 : 0; }
    public float getOwnHeight() { return water ? 8 / 9f : 0f; }
}
