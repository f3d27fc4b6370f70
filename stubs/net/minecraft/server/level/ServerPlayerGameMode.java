// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, item use, use on blocks and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

    public void tick() {}

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack itemStack, InteractionHand hand) {
        return gameModeForPlayer == GameType.SPECTATOR ? InteractionResult.PASS : itemStack.getItem().use(level, player, hand);
    }

    /** The block's use with the held item, else its use by hand (main hand only), else the held item's use on it (a spawn egg's), else the held block item is placed against the face. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack itemStack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        InteractionResult r = state.useItemOn(itemStack, level, player, hand, hit);
        if (r.consumesAction()) return r;
        if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
            r = state.useWithoutItem(level, player, hit);
            if (r.consumesAction()) return r;
        }
        r = itemStack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        if (r.consumesAction()) return r;
        if (itemStack.getItem() instanceof BlockItem item && gameModeForPlayer != GameType.ADVENTURE)
            return item.place(new BlockPlaceContext(level, player, hand, itemStack, hit));
        return InteractionResult.PASS;
    }

    /** The player breaks the block at once: the block reacts to the player, then is removed. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }
}
