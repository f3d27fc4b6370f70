/*
 * Builds the /ronova config command tree and routes each branch to a handler that reads or changes
 * the shared settings in RonovaConfig and answers with chat components. Rows and headings in those
 * answers carry click events that feed back into the same command, so a user can browse by
 * clicking. Run bare by a player, the command instead sends a packet that opens the settings menu
 * on their client. register() only hands the tree to the platform's command-registration hook, so
 * it must be called before commands are registered.
 */
package dev.mian.ronova.config;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * /ronova config — view, change, reset and reload the persistent settings through clickable chat
 * messages. Tab completion suggests sections, groups and setting keys, and the value argument
 * suggests the values a setting allows.
 */
final class ConfigCommand {
    /** "<section, group or setting>" — section names, group names and leaf keys. */
    private static final SuggestionProvider<CommandSourceStack> KEYS = (c, b) -> {
        // The LinkedHashSet keeps suggestions in order (sections, then groups, then leaf keys) and
        // drops a name that appears in more than one list.
        Set<String> all = new LinkedHashSet<>(RonovaConfig.categories());
        all.addAll(RonovaConfig.groups());
        RonovaConfig.all().forEach(s -> all.add(s.key));
        return SharedSuggestionProvider.suggest(all, b);
    };
    /** "<setting>" — leaf keys only. */
    private static final SuggestionProvider<CommandSourceStack> SETTINGS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    RonovaConfig.all().stream().map(s -> s.key), b);
    /**
     * Reads the already typed "setting" argument. If it names neither a leaf key nor a group with
     * an enabled flag, an empty suggestion future is returned instead of failing.
     */
    private static final SuggestionProvider<CommandSourceStack> VALUES = (c, b) -> {
        Setting<?> s = resolve(StringArgumentType.getString(c, "setting"));
        return s == null ? b.buildFuture() : SharedSuggestionProvider.suggest(s.suggestions(), b);
    };

    /** A leaf key, or the enabled flag behind a group of that name. */
    private static Setting<?> resolve(String key) {
        // Exact key first, then the group's flag, e.g. "dash" falls back to "dash.enabled".
        Setting<?> s = RonovaConfig.get(key);
        return s != null ? s : RonovaConfig.get(key + ".enabled");
    }

    private ConfigCommand() {
    }

    static void register() {
        Services.SERVER.onRegisterCommands(ConfigCommand::register);
    }

    @SuppressWarnings("unchecked")
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Bare "config" has no permission check here because open() does its own. Every other
        // branch needs gamemaster level. Brigadier tries literal children before the "setting"
        // argument, so "list", "reload" and "reset" cannot be used as setting names. The word()
        // argument accepts dots, so dotted keys pass as one token.
        d.register(Commands.literal("ronova")
                .then(Commands.literal("config")
                        .executes(c -> open(c.getSource()))
                        .then(Commands.literal("list")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> overview(c.getSource())))
                        .then(Commands.literal("reload")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> reload(c.getSource())))
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("all").executes(c -> resetAll(c.getSource())))
                                .then(Commands.argument("setting", StringArgumentType.word())
                                        .suggests(SETTINGS)
                                        .executes(c -> reset(c.getSource(),
                                                StringArgumentType.getString(c, "setting")))))
                        .then(Commands.argument("setting", StringArgumentType.word())
                                .suggests(KEYS).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> show(c.getSource(), StringArgumentType.getString(c, "setting")))
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .suggests(VALUES)
                                        .executes(ConfigCommand::set)))));
    }

    /** Players get the settings menu opened on their client; other sources see the chat
     *  overview if they have gamemaster rights. */
    private static int open(CommandSourceStack src) {
        // Console and command-block sources have no player, so they get the chat overview instead
        // of the menu.
        ServerPlayer p = src.getPlayer();
        if (p == null) {
            // Returning 0 marks the command as not successful for sources without rights.
            return Commands.LEVEL_GAMEMASTERS.check(src.permissions()) ? overview(src) : 0;
        }
        // Reuses the ability effect packet with the menu-open id, a zero amount and the zero
        // vector, so the client side decides what FX_OPEN_MENU does.
        Services.NETWORK.sendToPlayer(p,
                new AbilityFxPayload(RonovaConfig.FX_OPEN_MENU, 0, Vec3.ZERO));
        return 1;
    }

    /** Translatable text with an English fallback. */
    private static MutableComponent t(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args);
    }

    /** One setting row: hover shows title, description, key and range; click puts the set
     *  command into chat. The value turns gold once changed from the default. */
    private static Component row(Setting<?> s, boolean full) {
        MutableComponent hover = s.title().withStyle(ChatFormatting.GOLD)
                .append("\n").append(Component.translatable(s.descKey()).withStyle(ChatFormatting.GRAY))
                .append("\n").append(Component.literal(s.key + "  [" + s.range() + "]")
                        .withStyle(ChatFormatting.DARK_GRAY));
        // Compares formatted text of current and default values, so two values that format the
        // same count as unchanged.
        boolean changed = !s.formatValue().equals(format(s));
        // The full view shows the title; list views use the shorter name key.
        MutableComponent name = full ? s.title() : Component.translatable(s.nameKey());
        // SuggestCommand only fills the chat box, and the trailing space leaves the cursor ready
        // for the value.
        return Component.literal("  ").append(name.withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" = ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(s.formatValue())
                        .withStyle(changed ? ChatFormatting.GOLD : ChatFormatting.WHITE))
                .withStyle(st -> st
                        .withClickEvent(new ClickEvent.SuggestCommand("/ronova config " + s.key + " "))
                        .withHoverEvent(new HoverEvent.ShowText(hover)));
    }

    /**
     * Capturing the wildcard as T lets def() be passed back to format(T); on a Setting<?> that
     * call would not type-check.
     */
    private static <T> String format(Setting<T> s) {
        return s.format(s.def());
    }

    /** Every heading links to exactly what it shows. */
    private static Component categoryTitle(String cat) {
        return link(Component.translatable("ronova.config.category." + cat)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), cat);
    }

    private static Component groupTitle(String group) {
        return link(Component.translatable("ronova.config." + group).withStyle(ChatFormatting.RED), group);
    }

    /**
     * RunCommand executes on click, unlike a row's SuggestCommand, which only fills the chat box.
     */
    private static MutableComponent link(MutableComponent text, String key) {
        return text.withStyle(st -> st
                .withClickEvent(new ClickEvent.RunCommand("/ronova config " + key))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("/ronova config " + key))));
    }

    private static int overview(CommandSourceStack src) {
        // Passing false keeps these replies private to the sender rather than echoing them to
        // other operators.
        src.sendSuccess(() -> t("ronova.config.cmd.header",
                "Ronova settings (%s) — click a section or a setting:",
                RonovaConfig.file().toString()).withStyle(ChatFormatting.RED), false);
        // All section links go on one line, each followed by three spaces.
        MutableComponent line = Component.literal("  ");
        for (String cat : RonovaConfig.categories()) {
            line.append(categoryTitle(cat)).append(Component.literal("   "));
        }
        src.sendSuccess(() -> line, false);
        return 1;
    }

    /**
     * A name is checked as a section first, then as a group, then as a leaf key, so a name that is
     * both a section and a group shows as a section.
     */
    private static int show(CommandSourceStack src, String key) {
        if (RonovaConfig.categories().contains(key)) {
            src.sendSuccess(() -> categoryTitle(key), false);
            MutableComponent links = Component.literal("  ");
            boolean any = false;
            for (String g : RonovaConfig.groups()) {
                // Groups belong to a section by the "<section>." prefix: section "combat" lists
                // "combat.dash" but not "combatx".
                if (g.startsWith(key + ".")) {
                    links.append(groupTitle(g)).append(Component.literal("   "));
                    any = true;
                }
            }
            // Settings filed directly under the section print as rows before the line of group
            // links.
            for (Setting<?> s : RonovaConfig.all()) {
                if (s.group().equals(key)) {
                    src.sendSuccess(() -> row(s, false), false);
                }
            }
            // The group link line is sent only when at least one group matched, so no blank
            // indented line appears.
            if (any) {
                src.sendSuccess(() -> links, false);
            }
            return 1;
        }
        if (RonovaConfig.groups().contains(key)) {
            src.sendSuccess(() -> groupTitle(key), false);
            for (Setting<?> s : RonovaConfig.all()) {
                if (s.group().equals(key)) {
                    src.sendSuccess(() -> row(s, false), false);
                }
            }
            return 1;
        }
        // Leaf keys only at this point; there is no ".enabled" fallback here, because group names
        // were already handled above.
        Setting<?> s = RonovaConfig.get(key);
        if (s == null) {
            src.sendFailure(t("ronova.config.cmd.unknown", "Unknown setting %s", key));
            return 0;
        }
        src.sendSuccess(() -> row(s, true), false);
        src.sendSuccess(() -> Component.literal("  ").append(Component.translatable(s.descKey()))
                .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> t("ronova.config.cmd.range", "  allowed: %s, default: %s",
                s.range(), format(s)).withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        String key = StringArgumentType.getString(c, "setting");
        String value = StringArgumentType.getString(c, "value");
        // a group name stands for its enabled flag
        if (RonovaConfig.get(key) == null && RonovaConfig.get(key + ".enabled") != null) {
            key = key + ".enabled";
        }
        // Any result other than UNKNOWN or INVALID is treated as success.
        switch (RonovaConfig.set(key, value)) {
            case UNKNOWN -> {
                src.sendFailure(t("ronova.config.cmd.unknown", "Unknown setting %s", key));
                return 0;
            }
            case INVALID -> {
                var s = RonovaConfig.get(key);
                // The failure names the rejected value and the allowed range so the user can
                // retry.
                src.sendFailure(t("ronova.config.cmd.invalid",
                        "%s: «%s» is not allowed (%s)", s.title(), value, s.range()));
                return 0;
            }
            default -> {
                Setting<?> s = RonovaConfig.get(key);
                // Passing true also echoes the change to other operators and the server log.
                src.sendSuccess(() -> t("ronova.config.cmd.set", "%s = %s",
                        s.title(), s.formatValue()).withStyle(ChatFormatting.GOLD), true);
                return 1;
            }
        }
    }

    /**
     * Takes a leaf key only. A group name has no fallback here and is reported as unknown.
     */
    private static int reset(CommandSourceStack src, String key) {
        Setting<?> s = RonovaConfig.get(key);
        if (s == null) {
            src.sendFailure(t("ronova.config.cmd.unknown", "Unknown setting %s", key));
            return 0;
        }
        RonovaConfig.reset(s);
        // formatValue is read after the reset, so the message shows the restored default.
        src.sendSuccess(() -> t("ronova.config.cmd.set", "%s = %s",
                s.title(), s.formatValue()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Restores every setting to its default. */
    private static int resetAll(CommandSourceStack src) {
        RonovaConfig.resetAll();
        src.sendSuccess(() -> t("ronova.config.cmd.reset_all", "All Ronova settings are back to defaults")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int reload(CommandSourceStack src) {
        // Settings are read again from the same file path shown in the reply.
        RonovaConfig.reload();
        src.sendSuccess(() -> t("ronova.config.cmd.reload",
                "Ronova settings reloaded from %s", RonovaConfig.file().toString())
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
