// Stand-in for Minecraft's WrittenBookItem: a written book, whose use asks the user's client to open it.
package net.minecraft.world.item;

import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Properties p) { super(p); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp && sp.connection != null) sp.connection.send(new ClientboundOpenBookPacket(hand));
        return InteractionResult.SUCCESS;
    }
}
