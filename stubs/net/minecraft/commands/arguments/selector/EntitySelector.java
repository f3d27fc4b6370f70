// Stand-in for Minecraft's EntitySelector: a parsed target: a player (@s, @p or a name), or entities (@e[type=TYPE,distance=..R]).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public record EntitySelector(String text) {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public ServerPlayer findSinglePlayer(CommandSourceStack src) throws CommandSyntaxException {
        // Only @s, @p and plain names are known here, so @a, @r or a UUID go to the name lookup
        // and fail, where Minecraft resolves them.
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

    /** The living entities @e picks, of that type and within that distance of the source (then of its level alone, else of every level); a player target as one. */
    public List<Entity> findEntities(CommandSourceStack src) throws CommandSyntaxException {
        if (!text.startsWith("@e")) return List.of(findSinglePlayer(src));
        EntityType<?> type = null;
        double max = -1;
        // Only type and an upper-bounded distance such as ..5 are read, and anything else throws,
        // where Minecraft accepts many more selector options.
        for (String option : text.length() > 2 ? text.substring(3, text.length() - 1).split(",") : new String[0]) {
            String[] kv = option.split("=", 2);
            if (kv[0].equals("type") && kv.length == 2)
                type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(kv[1])).orElseThrow(() -> error("Invalid or unknown entity type '" + kv[1] + "'"));
            else if (kv[0].equals("distance") && kv.length == 2 && kv[1].matches("\\.\\.\\d+(\\.\\d+)?")) max = Double.parseDouble(kv[1].substring(2));
            else throw error("Unknown option '" + kv[0] + "'");
        }
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : max < 0 ? src.getServer().getAllLevels() : List.of(src.getLevel()))
            for (Entity e : level.getAllEntities())
                if (!e.isRemoved() && (type == null || e.getType() == type) && (max < 0 || e.position().distanceToSqr(src.getPosition()) <= max * max)) out.add(e);
        return out;
    }

    private static CommandSyntaxException error(String message) { return new SimpleCommandExceptionType(new LiteralMessage(message)).create(); }
}
