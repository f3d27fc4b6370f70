// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of its player's actions on blocks and items; in the
// single-player run each goes to the integrated server's ServerPlayerGameMode for that player, whose answer it returns.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private ServerPlayer server(Player p) {
        var s = minecraft.getSingleplayerServer();
        return s == null ? null : s.getPlayerList().getPlayer(p.getUUID());
    }

    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer sp = server(player);
        return sp == null ? InteractionResult.PASS : sp.gameMode.useItemOn(sp, sp.level(), sp.getItemInHand(hand), hand, hit);
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer sp = server(player);
        return sp == null ? InteractionResult.PASS : sp.gameMode.useItem(sp, sp.level(), sp.getItemInHand(hand), hand);
    }

    /** Starts breaking the block; it breaks at once. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ServerPlayer sp = server(minecraft.player);
        return sp != null && sp.gameMode.destroyBlock(pos);
    }
}
