// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockItem extends Item {
    private final Block block;
    private final boolean blockPrefix;

    public BlockItem(Block block, Item.Properties p) { super(p); this.block = block; blockPrefix = p.blockPrefix; Block.BY_ITEM.put(block, this); }
    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return blockPrefix ? block.getDescriptionId() : super.getDescriptionId(); }

    /**
     * Places the block where the context says, in the state the block picks for it, unless that spot can't be
     * replaced, the block refuses (null), can't stand there or would enclose a player; one is taken from the stack
     * unless the player builds without using up.
     */
    public InteractionResult place(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = level.getBlockState(pos).canBeReplaced(ctx) ? block.getStateForPlacement(ctx) : null;
        if (state == null || !state.canSurvive(level, pos) || encloses(level, state, pos) || !level.setBlock(pos, state, Block.UPDATE_ALL))
            return InteractionResult.FAIL;
        block.setPlacedBy(level, pos, state, ctx.getPlayer(), ctx.getItemInHand());
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    private static boolean encloses(Level level, BlockState state, BlockPos pos) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        for (Player p : level.players()) if (!p.isSpectator() && p.getBoundingBox().intersects(shape.bounds().move(pos))) return true;
        return false;
    }
}
