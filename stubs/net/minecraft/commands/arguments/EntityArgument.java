// Stand-in for Minecraft's EntityArgument: a single-player argument (@s, @p or a player name), or an entities one (@e[type=TYPE,distance=..R]).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    /**
     * Both factories build the same argument here, so nothing limits a target to one player or to
     * players, unlike Minecraft.
     */
    public static EntityArgument player() { return new EntityArgument(); }
    public static EntityArgument entities() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    /** The entities the target picks (none is no error). */
    public static java.util.Collection<? extends net.minecraft.world.entity.Entity> getOptionalEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
    }

    /**
     * Takes raw text up to the next space without checking it, so a bad selector fails only when
     * it is resolved.
     */
    @Override public EntitySelector parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        return new EntitySelector(r.getString().substring(start, r.getCursor()));
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder b) {
        // Only online player names are suggested here; Minecraft also suggests selectors.
        if (ctx.getSource() instanceof CommandSourceStack s)
            return SharedSuggestionProvider.suggest(s.getServer().getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()), b);
        return b.buildFuture();
    }
}
