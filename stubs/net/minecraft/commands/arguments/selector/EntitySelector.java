// Stand-in for Minecraft's EntitySelector: a parsed player target (@s, @p or a name).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String text) {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public ServerPlayer findSinglePlayer(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = switch (text) {
            case "@s" -> src.getPlayer();
            case "@p" -> src.getServer().getPlayerList().getPlayers().stream()
                    .filter(q -> q.level() == src.getLevel())
                    .min(Comparator.comparingDouble(q -> q.position().distanceToSqr(src.getPosition()))).orElse(null);
            default -> src.getServer().getPlayerList().getPlayerByName(text);
        };
        if (p == null) throw NO_PLAYER.create();
        return p;
    }
}
