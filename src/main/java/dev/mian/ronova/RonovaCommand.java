/*
 * Builds the /ronova command tree: grant, revoke, who, and afterlife release, each limited to
 * gamemaster permission. Grant and revoke first refuse while RonovaStatus is mid-transition, then
 * resolve a target and call beginGrant or beginRevoke. They also send the revoke effect near an
 * online outgoing Ronova. Each handler returns 0 on failure after sending a failure message; on
 * success it returns 1, or for who, the number of Ronovas.
 */
package dev.mian.ronova;

import com.mojang.brigadier.CommandDispatcher;

import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.platform.Services;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The grant/revoke command and its FX ids. Grant and revoke only start a
 * transition in {@link RonovaStatus}; a failed command says why and does
 * nothing.
 */
public final class RonovaCommand {
    /**
     * Effect ids ronova:title, ronova:grant and ronova:revoke; FX_REVOKE is the one this class
     * sends in an AbilityFxPayload.
     */
    public static final Identifier FX_TITLE = Ronova.id("title");
    public static final Identifier FX_GRANT = Ronova.id("grant");
    public static final Identifier FX_REVOKE = Ronova.id("revoke");

    private RonovaCommand() {
    }

    /** Hooked through platform services so both loaders route it alike. */
    public static void register() {
        // The lambda delegates to the private overload, which adds the tree to whatever dispatcher
        // the platform passes in.
        Services.SERVER.onRegisterCommands(dispatcher -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("ronova")
                // The root has no requires(); each child is gated instead.
                .then(Commands.literal("grant")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> grant(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> grant(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("revoke")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> revoke(c.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> revoke(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("who")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> who(c.getSource())))
                .then(Commands.literal("afterlife")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("release")
                                        .executes(c -> releaseAfterlife(c.getSource(),
                                                EntityArgument.getPlayer(c, "player")))))));
    }

    /**
     * Returns 0 with a failure message when releaseByCommand reports the player is not in the
     * Afterlife. On success it returns 1 and passes true so the message is also logged to other
     * operators.
     */
    private static int releaseAfterlife(CommandSourceStack src, ServerPlayer target) {
        if (!RonovaAfterlife.releaseByCommand(target)) {
            src.sendFailure(Component.translatableWithFallback("ronova.afterlife.not_there",
                    "%s is not in the Afterlife", target.getDisplayName()));
            return 0;
        }
        src.sendSuccess(() -> Component.translatableWithFallback("ronova.afterlife.released",
                "%s was released from the Afterlife", target.getDisplayName()), true);
        return 1;
    }

    /**
     * Any phase other than NONE blocks the command. The message names the phase in progress: the
     * granting key for GRANTING, and the revoking key for every other phase.
     */
    private static boolean busy(CommandSourceStack src) {
        RonovaStatus.Phase ph = RonovaStatus.phase();
        if (ph == RonovaStatus.Phase.NONE) {
            return false;
        }
        src.sendFailure(Component.translatable(
                ph == RonovaStatus.Phase.GRANTING ? "ronova.status.granting"
                        : "ronova.status.revoking"));
        return true;
    }

    /**
     * For example, in single mode with Ronova A online, granting B calls beginGrant(B, true) and
     * sends the revoke effect near A. If A is offline, beginGrant(B, false) runs and the grant
     * effect goes to B instead.
     */
    private static int grant(CommandSourceStack src, ServerPlayer target) {
        if (busy(src)) {
            return 0;
        }
        if (RonovaStatus.is(target)) {
            src.sendFailure(Component.translatable("ronova.status.already", target.getDisplayName()));
            return 0;
        }
        // Single mode replaces the current Ronova if she is online; multi mode
        // just adds.
        UUID cur = RonovaStatus.multiple() ? null : RonovaStatus.get();
        // An offline current Ronova resolves to null and is treated like having none.
        ServerPlayer old = cur == null ? null : src.getServer().getPlayerList().getPlayer(cur);
        RonovaStatus.beginGrant(target, old != null);
        if (old != null) {
            RonovaNetworking.sendFxNear(old.level(), old.position(), 256, old,
                    new AbilityFxPayload(FX_REVOKE, old.getId(), old.position()));
        } else {
            RonovaStatus.sendGrantFx(target);
        }
        src.sendSuccess(() -> Component.translatable("ronova.status.granting_started",
                target.getDisplayName()), true);
        return 1;
    }

    /**
     * Returns the count so command chaining can read how many Ronovas exist; with none it returns
     * 0.
     */
    private static int who(CommandSourceStack src) {
        java.util.List<UUID> all = RonovaStatus.all();
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.translatable("ronova.status.none"), false);
            return 0;
        }
        net.minecraft.network.chat.MutableComponent names = Component.empty();
        for (int i = 0; i < all.size(); i++) {
            ServerPlayer p = src.getServer().getPlayerList().getPlayer(all.get(i));
            names.append(i > 0 ? Component.literal(", ") : Component.empty())
                    // Online Ronovas are shown by name; offline ones by UUID.
                    .append(p != null ? Component.literal(p.getGameProfile().name())
                            : Component.literal(all.get(i).toString()));
        }
        src.sendSuccess(() -> Component.translatable("ronova.status.who", names), false);
        return all.size();
    }

    private static int revoke(CommandSourceStack src, @Nullable ServerPlayer target) {
        if (busy(src)) {
            return 0;
        }
        UUID cur;
        if (target != null) {
            // A named player who is not a Ronova leaves cur null, which is reported as not_ronova
            // below.
            cur = RonovaStatus.is(target) ? target.getUUID() : null;
        } else {
            // Bare /ronova revoke only resolves an unambiguous target — with
            // several Ronovas the player must be named.
            java.util.List<UUID> all = RonovaStatus.all();
            if (all.size() > 1) {
                src.sendFailure(Component.translatableWithFallback("ronova.status.which",
                        "There are several Ronovas — name the player: /ronova revoke <player>"));
                return 0;
            }
            // With exactly one Ronova, the bare command targets her even if she is offline.
            cur = all.isEmpty() ? null : all.get(0);
        }
        if (cur == null) {
            src.sendFailure(Component.translatable("ronova.status.not_ronova"));
            return 0;
        }
        // An offline target still has her revoke started by UUID; only the effect, which needs a
        // position, is skipped.
        ServerPlayer old = src.getServer().getPlayerList().getPlayer(cur);
        RonovaStatus.beginRevoke(cur);
        if (old != null && old.level() instanceof ServerLevel sl) {
            RonovaNetworking.sendFxNear(sl, old.position(), 256, old,
                    new AbilityFxPayload(FX_REVOKE, old.getId(), old.position()));
        }
        src.sendSuccess(() -> Component.translatable("ronova.status.revoking_started"), true);
        return 1;
    }
}
