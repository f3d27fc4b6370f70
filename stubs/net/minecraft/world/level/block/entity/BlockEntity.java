// Stand-in for Minecraft's BlockEntity: extra data attached to a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    protected BlockEntity(BlockPos pos, BlockState state) { worldPosition = pos.immutable(); blockState = state; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level l) { level = l; }
    public void setChanged() {}
    /** Called once per level tick while loaded. */
    public void tick(Level level) {}
    /** Its own data, as /data shows it. */
    public net.minecraft.nbt.CompoundTag saveCustomOnly() { return new net.minecraft.nbt.CompoundTag(); }
}
