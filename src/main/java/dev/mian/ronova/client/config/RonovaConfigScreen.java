/*
 * Draws and drives a settings screen with one tab per config category plus a “For me” tab of
 * per-computer choices, where each row is a toggle, a choice, a number slider or a button. init
 * picks a Mode from the world and the player's permissions, then build turns the config's Settings
 * into Opts grouped into Tab, Group and Section records. layout recomputes the geometry every
 * frame and rebuilds the flat Item list when the tab, group, query or size changes; the mouse
 * handlers call it first so they hit-test the same rectangles. Setting edits are held in pending,
 * and shown, until the config reports the same value or three seconds pass, while apply routes
 * them to the local config, the integrated server or the server as a payload.
 */
package dev.mian.ronova.client.config;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.look.LookMode;
import dev.mian.ronova.client.skills.SkillBinds;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.config.Setting;
import dev.mian.ronova.net.ConfigEditPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public final class RonovaConfigScreen extends Screen {
    /**
     * Packed ARGB colours shared by the fill, outline and text calls throughout the screen.
     */
    private static final int PANEL = 0xEE0F0709;
    private static final int LINE = 0xFF3A1016;
    private static final int LINE_HI = 0xFF5E1A24;
    private static final int ACCENT = 0xFFE23347;
    private static final int ACCENT_DIM = 0xFF8E1C2A;
    private static final int TEXT = 0xFFF4DEDE;
    private static final int MUTED = 0xFFB59A9C;
    private static final int DIM = 0xFF7A6466;
    private static final int ROW_HOVER = 0x24FF3A50;
    private static final int FIELD = 0xFF1D0E12;
    private static final int FIELD_HI = 0xFF2E141B;
    private static final int GOLD = 0xFFE8B04A;
    private static final int POPUP = 0xFF150A0D;

    /**
     * Chosen by mode(): LOCAL edits the config with no world loaded, HOST edits it on the
     * integrated server's thread, REMOTE sends edits to the server as payloads, and VIEW shows
     * server values read-only.
     */
    private enum Mode { LOCAL, HOST, REMOTE, VIEW }
    /**
     * Decides how a row draws and reacts to clicks; BUTTON rows run an action instead of holding a
     * value.
     */
    private enum Kind { TOGGLE, CHOICE, NUMBER, BUTTON }

    /** What one row renders. */
    private static final class Opt {
        final String key;
        /**
         * Null for the “For me” rows, which write through their own consumer; setValue does not
         * track them as pending and commitEdit ignores them.
         */
        final @Nullable Setting<?> setting;
        final Kind kind;
        Component name = Component.empty();
        @Nullable Component group;
        Component desc = Component.empty();
        /**
         * get reads the confirmed value as a string and set hands a new one on; value() prefers a
         * pending edit over get.
         */
        Supplier<String> get = () -> "";
        Consumer<String> set = v -> {};
        String def = "";
        String range = "";
        List<String> values = List.of();
        Function<String, Component> valueName = Component::literal;
        /**
         * min and max bound a typed number and are shown as the allowed range; lo and hi bound the
         * slider, which may stop short of max; step is the slider's snapping grid.
         */
        double min, max, lo, hi, step;
        boolean integer;
        /**
         * Formats a number for the value box, the default text and the range line.
         */
        DoubleFunction<String> show = v -> fmt(v);
        /**
         * Choices failing this test are dimmed and skipped by clicks, by the popup and by next().
         */
        Predicate<String> allowed = v -> true;
        Runnable action = () -> {};
        /**
         * Set on server settings in VIEW mode; locked rows swallow clicks and setValue ignores
         * them.
         */
        boolean locked;

        Opt(String key, @Nullable Setting<?> setting, Kind kind) {
            this.key = key;
            this.setting = setting;
            this.kind = kind;
        }
    }

    /** A titled run of rows. */
    private record Section(@Nullable Component title, List<Opt> opts) {}

    /** One ability (or subgroup) with its own switch and sections. */
    private record Group(String id, Component name, @Nullable Identifier icon, @Nullable Opt enabled, List<Section> sections) {}

    /** A tab: “For me” or one config category. */
    private record Tab(String id, Component name, boolean sidebar, List<Group> groups) {}

    /** A row in the scrolling, possibly filtered list. */
    private record Item(int kind, int y, int h, @Nullable Component text, @Nullable Identifier icon, @Nullable Opt opt) {}

    /**
     * Static, so the open tab, the chosen ability and the scroll offsets survive closing and
     * reopening the screen; SCROLLS is keyed by scrollKey() plus a separate "side" entry for the
     * sidebar.
     */
    private static String tabId = "client";
    private static String abilityId = "";
    private static final Map<String, Double> SCROLLS = new HashMap<>();

    private static final Identifier EMBLEM = Ronova.id("textures/gui/title/ornament.png");
    private static final int TABS_H = 18;
    private static final int ROW_H = 22;
    private static final int TITLE_H = 26;
    private static final int SECTION_H = 18;
    private static final int SIDE_ROW = 20;
    private static final int POP_ROW = 14;
    /**
     * Age in milliseconds after which an unconfirmed edit is dropped and the row shows the real
     * value again.
     */
    private static final long PENDING_MS = 3000L;
    /**
     * Window in which a second click on Reset all confirms the first one.
     */
    private static final long ARM_MS = 3000L;

    private final Screen lastScreen;
    private final List<Tab> tabs = new ArrayList<>();
    private Mode mode = Mode.LOCAL;
    /**
     * Lets the first init in VIEW mode jump to the “For me” tab, while later inits (after a resize
     * or a return from Controls) keep the user's tab.
     */
    private boolean opened;

    /**
     * Rectangles recomputed by layout(): p is the panel, c the scrolling content area and s the
     * sidebar, which is zero-wide when hidden; the three heights shrink in compact windows.
     */
    private int px0, py0, px1, py1, cx0, cy0, cx1, cy1, sx0, sx1, headerH, infoH, footH;
    private boolean compact;
    private final List<Item> items = new ArrayList<>();
    /**
     * One {x0, y0, x1, y1} per tab, in the same order as tabs, so one index addresses both lists.
     */
    private final List<int[]> tabRects = new ArrayList<>();
    /**
     * Total height of the item list in pixels, including a four-pixel tail; it drives scroll
     * clamping and the scrollbar.
     */
    private int contentH;
    /**
     * Cache key of the last buildItems(); emptying it forces a rebuild on the next layout().
     */
    private String itemsFor = "";

    private EditBox search;
    private EditBox number;

    private @Nullable Opt editing;
    private @Nullable Opt dragging;
    private @Nullable Opt popup;
    private @Nullable Opt hovered;
    /**
     * Row whose reset arrow is under the mouse; info() then shows the reset text instead of the
     * default.
     */
    private @Nullable Opt hoveredReset;
    /** Dev hooks hover a row without moving the real mouse. */
    private @Nullable Opt forced;
    /**
     * Screen rectangle of the open choice popup; its height follows from the number of values.
     */
    private int popupX, popupY, popupW;
    /**
     * Live slider value while dragging; the setting is only written on mouse release.
     */
    private double dragValue;

    /** What was asked, until it comes back. An edit that never does snaps back after a while. */
    private final Map<String, String> pending = new HashMap<>();
    /**
     * When each pending edit was asked for, in Util.getMillis() time.
     */
    private final Map<String, Long> pendingAt = new HashMap<>();
    /**
     * Animated knob position per toggle key, from 0 (off) to 1 (on).
     */
    private final Map<String, Float> knob = new HashMap<>();
    /**
     * Time Reset all was first clicked, or -1 when it is not armed.
     */
    private long resetArmedAt = -1L;

    public RonovaConfigScreen(Screen lastScreen) {
        super(tr("ronova.config.title", "Ronova — settings"));
        this.lastScreen = lastScreen;
    }

    // ── Catalogue ──

    private static Component tr(String key, String fallback, Object... args) {
        // Translatable text that falls back to the given English when the language has no entry.
        return Component.translatableWithFallback(key, fallback, args);
    }

    /**
     * Rebuilds the whole catalogue; init calls it after choosing the mode, so each Opt's locked
     * flag follows the current mode. “For me” is always the first tab, followed by one tab per
     * RonovaConfig category in the order categories() returns.
     */
    private void build() {
        tabs.clear();

        // “For me”: only what this computer chose.
        List<Opt> mine = new ArrayList<>();
        // Offered looks end at the server's ceiling; anything stricter is off the list.
        List<String> looks = LookMode.VALUES;
        // Index into LookMode.VALUES that the self-look row treats as its floor: the shown value
        // is clamped up to it, picking it or an earlier value stores "full", and allowed rejects
        // anything earlier. Example: with ceil 1, a stored value at index 0 shows VALUES[1].
        int ceil = LookMode.ceiling();
        Opt self = clientChoice("client.self_look", looks,
                () -> looks.get(Math.max(ceil, Math.max(0, looks.indexOf(LookMode.SELF.get())))),
                v -> LookMode.setSelf(looks.indexOf(v) <= ceil ? "full" : v), looks.get(ceil), "ronova.config.value.general.look.");
        self.allowed = v -> looks.indexOf(v) >= ceil;
        mine.add(self);
        mine.add(clientChoice("client.look", LookMode.VALUES, LookMode::mine, LookMode::setMine, "full", "ronova.config.value.general.look."));
        ClientChoice aim = AimAssist.MODE;
        mine.add(clientChoice("client.aim", aim.values, aim::get, aim::set, aim.def, "ronova.config.value.client.aim."));
        mine.add(clientChoice("client.binds", SkillBinds.VALUES, SkillBinds::mode, SkillBinds::setMode,
                "cast", "ronova.config.value.client.binds."));
        Opt keys = new Opt("client.keys", null, Kind.BUTTON);
        keys.name = tr("ronova.config.client.keys", "Ronova keys");
        keys.desc = tr("ronova.config.client.keys.desc", "Skill wheel, skill key and the rest are set in Minecraft’s Controls.");
        keys.valueName = v -> tr("ronova.config.client.keys.open", "Controls…");
        // Opens Minecraft's key binding screen with this screen as its parent, so leaving it comes
        // back here.
        keys.action = () -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options));
        mine.add(keys);
        Component me = tr("ronova.config.client", "For me (this computer)");
        tabs.add(new Tab("client", tr("ronova.config.tab.client", "For me"), false,
                List.of(new Group("client", me, null, null, List.of(new Section(null, mine))))));

        // A group belongs to a category when its id equals the category or starts with the
        // category plus a dot, so "abilities" collects "abilities.realm" but not "abilitiesx".
        for (String cat : RonovaConfig.categories()) {
            List<Group> gs = new ArrayList<>();
            for (String g : RonovaConfig.groups()) {
                if (!g.equals(cat) && !g.startsWith(cat + ".")) continue;
                List<Opt> opts = new ArrayList<>();
                Opt en = null;
                for (Setting<?> s : RonovaConfig.all()) {
                    if (!s.group().equals(g)) continue;
                    Opt o = opt(s);
                    opts.add(o);
                    // An in-group setting named "enabled" becomes the group's switch, which drives
                    // the sidebar dot and icon dimming; it also stays in the row list.
                    if (s.inGroup() && s.name().equals("enabled")) en = o;
                }
                Component name = g.equals(cat)
                        ? Component.translatable("ronova.config.category." + cat)
                        : Component.translatable("ronova.config." + g);
                // Only the "general" group is split into titled sections; every other group is one
                // untitled section.
                gs.add(new Group(g, name, icon(g), en, g.equals("general") ? generalSections(opts) : List.of(new Section(null, opts))));
            }
            // Only the "abilities" tab gets the sidebar, which shows one group at a time.
            tabs.add(new Tab(cat, Component.translatable("ronova.config.category." + cat), cat.equals("abilities"), gs));
        }
        // Falls back to the first tab when the remembered tab id no longer exists.
        if (tabs.stream().noneMatch(t -> t.id.equals(tabId))) tabId = tabs.get(0).id;
    }

    /**
     * Section name mapped to setting names for the "general" group; LinkedHashMap keeps the listed
     * display order.
     */
    private static final Map<String, List<String>> GENERAL_SECTIONS = new LinkedHashMap<>();
    static {
        GENERAL_SECTIONS.put("ronova", List.of("abilities", "flight", "multiple", "look"));
        GENERAL_SECTIONS.put("nature", List.of("nature_death", "nature_regrow_seconds"));
        GENERAL_SECTIONS.put("targets", List.of("totem_bypass", "hit_players", "hit_animals", "hit_monsters"));
    }

    /**
     * Collects each section's Opts by setting name in the listed order and removes them from the
     * leftovers; any leftovers become a final untitled section. Sections with no matching setting
     * are left out, and the section title falls back to its map key.
     */
    private static List<Section> generalSections(List<Opt> opts) {
        List<Section> out = new ArrayList<>();
        List<Opt> rest = new ArrayList<>(opts);
        for (var e : GENERAL_SECTIONS.entrySet()) {
            List<Opt> in = new ArrayList<>();
            for (String n : e.getValue()) {
                for (Opt o : opts) if (o.setting != null && o.setting.name().equals(n)) in.add(o);
            }
            rest.removeAll(in);
            if (!in.isEmpty()) out.add(new Section(tr("ronova.config.section." + e.getKey(), e.getKey()), in));
        }
        if (!rest.isEmpty()) out.add(new Section(null, rest));
        return out;
    }

    /**
     * Builds a CHOICE row for a per-computer option with no Setting behind it; labels come from
     * "ronova.config." + key and value names from valuePrefix + value.
     */
    private Opt clientChoice(String key, List<String> values, Supplier<String> get, Consumer<String> set, String def, String valuePrefix) {
        Opt o = new Opt(key, null, Kind.CHOICE);
        o.name = Component.translatable("ronova.config." + key);
        o.desc = Component.translatable("ronova.config." + key + ".desc");
        o.values = values;
        o.valueName = v -> Component.translatable(valuePrefix + v);
        o.get = get;
        o.set = set;
        o.def = def;
        return o;
    }

    /**
     * Maps each Setting subtype to a row kind and copies bounds for numbers, then fills the shared
     * fields; writes go through apply() with the setting's key.
     */
    private Opt opt(Setting<?> s) {
        Opt o = switch (s) {
            case Setting.Bool b -> new Opt(b.key, b, Kind.TOGGLE);
            case Setting.Choice c -> {
                Opt x = new Opt(c.key, c, Kind.CHOICE);
                x.values = c.values;
                x.valueName = v -> Component.translatable("ronova.config.value." + c.key + "." + v);
                yield x;
            }
            case Setting.Int i -> {
                Opt x = new Opt(i.key, i, Kind.NUMBER);
                x.min = i.min;
                x.max = i.max;
                x.lo = i.min;
                // The slider spans at least one unit, so (val - lo) / (hi - lo) never divides by
                // zero.
                x.hi = Math.max(i.min + 1, uiMax(i));
                x.step = 1;
                x.integer = true;
                x.show = v -> intLabel(i, (int) Math.round(v));
                yield x;
            }
            case Setting.Dec d -> {
                Opt x = new Opt(d.key, d, Kind.NUMBER);
                x.min = d.min;
                x.max = d.max;
                x.lo = d.min;
                x.hi = Math.max(d.min + 0.1, uiMax(d));
                // The step grows with the slider's span.
                double span = x.hi - x.lo;
                // Example: a 0..60 span steps by 0.5, a 0..10 span by 0.1 and a 0..600 span by 1.
                x.step = span <= 20 ? 0.1 : span <= 100 ? 0.5 : 1;
                x.show = v -> fmt(v) + unit(d.unit);
                yield x;
            }
        };
        o.name = Component.translatable(s.nameKey());
        o.group = s.inGroup() ? Component.translatable(s.groupKey()) : null;
        o.desc = Component.translatable(s.descKey());
        o.get = s::formatValue;
        o.def = def(s);
        o.range = s.range();
        o.set = v -> apply(s.key, v);
        o.locked = mode == Mode.VIEW;
        return o;
    }

    /**
     * Generic helper so s.format accepts s.def() with the same type parameter T, which a
     * Setting<?> alone would not allow.
     */
    private static <T> String def(Setting<T> s) {
        return s.format(s.def());
    }

    /**
     * Maps a group id to its skill texture; unlisted groups have no icon and draw text only.
     */
    private static @Nullable Identifier icon(String group) {
        String file = switch (group) {
            case "abilities.eye_spear" -> "spear";
            case "abilities.eye_feathers" -> "feathers";
            case "abilities.feather_rain" -> "rain";
            case "abilities.crow_circle" -> "gaze";
            case "abilities.death_wave" -> "death";
            case "abilities.rift_jump" -> "jump";
            case "abilities.realm" -> "realm";
            case "abilities.mortification" -> "mortify";
            case "abilities.doppelganger" -> "doppel";
            case "abilities.death_authority", "abilities.realm_peek" -> "authority";
            case "abilities.aim_assist" -> "aim";
            case "abilities.shield", "passive.auto_shield" -> "shield";
            case "abilities.beam" -> "beam";
            case "abilities.orb" -> "orb";
            case "passive.escape" -> "escape";
            default -> null;
        };
        return file == null ? null : Ronova.id("textures/gui/skills/" + file + ".png");
    }

    /** Slider ceiling shown in the UI. */
    private static int uiMax(Setting.Int i) {
        if (i.name().equals("damage")) return 200;
        return switch (i.key) {
            case "abilities.shield.durability" -> 2000;
            case "abilities.shield.regen_per_second" -> 1000;
            case "abilities.death_wave.max_radius" -> 1000;
            case "abilities.death_wave.dead_land_minutes" -> 60;
            case "afterlife.chat_radius" -> 500;
            case "afterlife.debt_per_hit", "afterlife.totem_pays_debt" -> 40;
            case "passive.auto_shield.threshold" -> 100;
            default -> i.max;
        };
    }

    /**
     * Decimal slider top: listed keys get their own value, otherwise the setting's max capped at
     * 60.
     */
    private static double uiMax(Setting.Dec d) {
        return switch (d.key) {
            case "abilities.shield.broken_cooldown" -> 300;
            case "abilities.mortification.cooldown", "passive.escape.cooldown", "general.nature_regrow_seconds" -> 600;
            default -> Math.min(d.max, 60);
        };
    }

    private static String intLabel(Setting.Int i, int v) {
        // A negative damage value is labelled with the kill text; otherwise the number gets the hp
        // unit.
        if (i.name().equals("damage")) return v < 0 ? tr("ronova.config.value.kill_short", "Kill").getString() : v + unit("hp");
        // Zero minutes of dead land reads as Off.
        if ("abilities.death_wave.dead_land_minutes".equals(i.key) && v == 0) return CommonComponents.OPTION_OFF.getString();
        return v + unit(i.unit);
    }

    /** The English fallback is the catalogue's own symbol. */
    private static String unit(String u) {
        // Example: "hp" is appended as " hp", while "/s" looks up key per_s and, when the
        // translation starts with a slash, is glued on directly as in "5/s".
        if (u.isEmpty()) return "";
        String key = u.equals("/s") ? "per_s" : u;
        String t = tr("ronova.config.unit." + key, u).getString();
        return t.startsWith("/") ? t : " " + t;
    }

    private static String fmt(double v) {
        // Whole values print without decimals and others with one decimal in the root locale, so
        // the separator is always a dot: 3.0 gives "3", 2.25 gives "2.3".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Checks in order: the dev flag forces VIEW, no level or player means LOCAL, a single-player
     * server means HOST; otherwise gamemaster permission plus a sendable ConfigEditPayload channel
     * gives REMOTE, and anything less gives VIEW.
     */
    private static Mode mode(Minecraft mc) {
        if (DevHooks.get().flag("config_view")) return Mode.VIEW;
        if (mc.level == null || mc.player == null) return Mode.LOCAL;
        if (mc.hasSingleplayerServer()) return Mode.HOST;
        boolean op = Commands.LEVEL_GAMEMASTERS.check(mc.player.permissions());
        return op && Services.NETWORK.canSendToServer(ConfigEditPayload.TYPE) ? Mode.REMOTE : Mode.VIEW;
    }

    @Override
    protected void init() {
        // init runs on every open and resize, so the mode and the catalogue are recomputed each
        // time.
        mode = mode(minecraft);
        if (!opened && mode == Mode.VIEW) tabId = "client";
        opened = true;
        // In LOCAL mode RonovaConfig.restoreLocal runs before the catalogue reads any values.
        if (mode == Mode.LOCAL) RonovaConfig.restoreLocal();
        build();

        // The old search box is replaced, so its text is carried over to keep the filter across
        // resizes.
        String q = search != null ? search.getValue() : "";
        search = new EditBox(font, 0, 0, 120, 12, tr("ronova.config.search", "Search…"));
        search.setBordered(false);
        search.setMaxLength(40);
        search.setTextColor(TEXT);
        search.setHint(tr("ronova.config.search", "Search…").copy().withColor(DIM));
        search.setValue(q);
        addRenderableWidget(search);

        // Hidden box reused for typing an exact number; positionNumberBox moves it over the row
        // being edited.
        number = new EditBox(font, 0, 0, 40, 10, Component.empty());
        number.setBordered(false);
        number.setMaxLength(12);
        number.setTextColor(TEXT);
        number.setVisible(false);
        addRenderableWidget(number);

        // The widgets were just replaced, so an edit, popup or drag in progress is dropped, and
        // emptying itemsFor forces a fresh item list.
        editing = null;
        popup = null;
        dragging = null;
        itemsFor = "";
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    /** Drops pending edits that have come back or run out. */
    void refresh() {
        // Runs the same check as each frame: drops pending values the config now reports or that
        // are older than PENDING_MS.
        expirePending(true);
    }

    // ── Layout ──

    private Tab tab() {
        // Falls back to the first tab if tabId matches none.
        for (Tab t : tabs) if (t.id.equals(tabId)) return t;
        return tabs.get(0);
    }

    private String query() {
        // Trimmed, lower-cased search text; an empty string means no filter.
        return search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
    }

    private Group selected(Tab t) {
        // Falls back to the tab's first group and remembers it, so a stale abilityId left from
        // another tab resolves here; the tab needs at least one group.
        for (Group g : t.groups) if (g.id.equals(abilityId)) return g;
        abilityId = t.groups.get(0).id;
        return t.groups.get(0);
    }

    private boolean sideOn() {
        // A search shows hits from every tab as one list, so the sidebar is hidden while the query
        // is non-empty.
        return tab().sidebar && query().isEmpty();
    }

    private void layout() {
        // The panel leaves six pixels at each side and is capped at 540 wide.
        int w = Math.min(width - 12, 540);
        // Small windows trade the decorative bands for the rows — on all three sides.
        compact = height < 420;
        headerH = compact ? 22 : 32;
        infoH = compact ? 36 : 40;
        footH = compact ? 22 : 26;
        px0 = (width - w) / 2;
        px1 = px0 + w;
        py0 = compact ? 4 : 6;
        py1 = height - py0;

        // Content starts under the header and the tab strip.
        int top = py0 + headerH + TABS_H + 4;
        Tab t = tab();
        boolean side = sideOn();
        sx0 = px0 + 6;
        sx1 = side ? sx0 + sideWidth(t) : sx0;
        cx0 = side ? sx1 + 8 : px0 + 8;
        cx1 = px1 - 12;
        cy0 = top + 2;
        // Content ends above the info bar and the footer.
        cy1 = py1 - footH - infoH - 4;

        // The search field follows a quarter of the panel width, kept within 90..150; the
        // magnifier is drawn in the 16 pixels left of the text box.
        int sw = Mth.clamp(w / 4, 90, 150);
        search.setWidth(sw - 20);
        search.setX(px1 - 10 - sw + 16);
        search.setY(compact ? py0 + 7 : py0 + 12);

        layoutTabs();

        String key0 = itemsFor;
        // Items depend on the tab, the selected group or the query, the content width and the
        // height, e.g. "abilities/abilities.realm|400|480" or "?spear|400|480"; any change
        // rebuilds them.
        String key = (query().isEmpty() ? tabId + "/" + (side ? selected(t).id : "") : "?" + query())
                + "|" + (cx1 - cx0) + "|" + height;
        if (!key.equals(itemsFor)) {
            itemsFor = key;
            buildItems();
            // After the first build a new list moves the rows, so an open popup closes and a
            // number edit is cancelled rather than committed.
            if (!key0.isEmpty()) {
                popup = null;
                if (editing != null) cancelEdit();
            }
        }
    }

    private int sideWidth(Tab t) {
        int w = 0;
        for (Group g : t.groups) w = Math.max(w, font.width(g.name));
        // Widest group name plus room for the icon and the dot, clamped to 110 and to the smaller
        // of 170 and a third of the panel.
        return Mth.clamp(w + 36, 110, Math.min(170, (px1 - px0) / 3));
    }

    private void layoutTabs() {
        tabRects.clear();
        int pad = 16;
        int total = 0;
        // Locked tabs reserve 11 pixels for the padlock.
        for (Tab t : tabs) total += font.width(t.name) + pad + (locked(t) ? 11 : 0);
        int avail = px1 - px0 - 16;
        // When the tabs overflow, the padding shrinks by each tab's share of the overflow, never
        // below 6. Example: total 500, avail 400 and 5 tabs give max(6, 16 - 20 - 1) = 6.
        if (total > avail) pad = Math.max(6, pad - (total - avail) / tabs.size() - 1);
        int x = px0 + 8;
        int y = py0 + headerH;
        for (Tab t : tabs) {
            // Each tab is also capped at an even share of the bar plus 40 pixels; tabsBar
            // ellipsizes names that no longer fit.
            int tw = Math.min(font.width(t.name) + pad + (locked(t) ? 11 : 0), avail / tabs.size() + 40);
            tabRects.add(new int[] { x, y, x + tw, y + TABS_H });
            x += tw + 2;
        }
    }

    private String scrollKey() {
        // One scroll offset per tab and per sidebar group, plus a single shared one for search
        // results.
        return query().isEmpty() ? tabId + (sideOn() ? "/" + abilityId : "") : "?";
    }

    private double scroll() {
        // Clamps the stored offset to 0..(contentH minus visible height) and stores it back, so a
        // shorter list or a wheel overshoot corrects itself.
        double max = Math.max(0, contentH - (cy1 - cy0));
        double s = Mth.clamp(SCROLLS.getOrDefault(scrollKey(), 0.0), 0, max);
        SCROLLS.put(scrollKey(), s);
        return s;
    }

    /**
     * Flattens the current view into Items with y offsets from the list top; kind 0 is a group
     * title, 1 a section title, 2 a setting row and 3 the empty-search message.
     */
    private void buildItems() {
        items.clear();
        int y = 0;
        String q = query();
        if (!q.isEmpty()) {
            for (Tab t : tabs) {
                for (Group g : t.groups) {
                    List<Opt> hits = new ArrayList<>();
                    for (Section s : g.sections) for (Opt o : s.opts) if (matches(o, g, q)) hits.add(o);
                    if (hits.isEmpty()) continue;
                    // Search titles name the tab, plus the group when it is a subgroup, since hits
                    // from different tabs are mixed.
                    Component title = g.id.equals(t.id) ? t.name : t.name.copy().append(" · ").append(g.name);
                    items.add(new Item(0, y, TITLE_H, title, g.icon, null));
                    y += TITLE_H;
                    for (Opt o : hits) {
                        items.add(new Item(2, y, ROW_H, null, null, o));
                        y += ROW_H;
                    }
                    y += 6;
                }
            }
            if (items.isEmpty()) {
                items.add(new Item(3, 0, 40, tr("ronova.config.search.none", "Nothing found"), null, null));
                y = 40;
            }
        } else {
            Tab t = tab();
            if (t.sidebar) {
                y = addGroup(selected(t), y, true);
            } else for (Group g : t.groups) {
                // Top-level groups and the “For me” group get no title row, since the tab already
                // names them.
                y = addGroup(g, y, !g.id.equals(t.id) && !t.id.equals("client"));
            }
        }
        contentH = y + 4;
    }

    /**
     * Appends one group's rows from y and returns the next free y after a 6-pixel gap.
     */
    private int addGroup(Group g, int y, boolean title) {
        if (title) {
            items.add(new Item(0, y, TITLE_H, g.name, g.icon, null));
            y += TITLE_H;
        }
        for (Section s : g.sections) {
            if (s.title != null) {
                items.add(new Item(1, y, SECTION_H, s.title, null, null));
                y += SECTION_H;
            }
            for (Opt o : s.opts) {
                items.add(new Item(2, y, ROW_H, null, null, o));
                y += ROW_H;
            }
        }
        return y + 6;
    }

    private static boolean matches(Opt o, Group g, String q) {
        // Matches the query against the row name, the group name, the description or the raw key,
        // all lower-cased.
        return o.name.getString().toLowerCase(Locale.ROOT).contains(q)
                || g.name.getString().toLowerCase(Locale.ROOT).contains(q)
                || o.desc.getString().toLowerCase(Locale.ROOT).contains(q)
                || o.key.toLowerCase(Locale.ROOT).contains(q);
    }

    /** What the row should show: an edit in flight beats the last confirmed value. */
    private String value(Opt o) {
        String p = pending.get(o.key);
        return p != null ? p : o.get.get();
    }

    private double num(Opt o) {
        // While dragging, the live slider value wins over pending and confirmed values.
        if (o == dragging) return dragValue;
        try {
            return Double.parseDouble(value(o));
        } catch (NumberFormatException e) {
            // Unparsable values draw at the slider's low end.
            return o.lo;
        }
    }

    // ── Persistence ──

    private void setValue(Opt o, String v) {
        // Locked rows never write; only Setting-backed rows are tracked as pending, since only
        // they have a RonovaConfig value for expirePending to compare with.
        if (o.locked) return;
        if (o.setting != null) {
            pending.put(o.key, v);
            pendingAt.put(o.key, Util.getMillis());
        }
        o.set.accept(v);
    }

    /** Drop an edit once what was asked matches what came back — and forget it if nothing ever does. */
    private void expirePending(boolean confirmed) {
        long now = Util.getMillis();
        // An entry goes when the setting's formatted value equals the asked string or when it is
        // older than PENDING_MS; a key without a timestamp counts as expired.
        pending.entrySet().removeIf(e -> {
            Setting<?> s = RonovaConfig.get(e.getKey());
            boolean same = s != null && s.formatValue().equals(e.getValue());
            return same || now - pendingAt.getOrDefault(e.getKey(), 0L) > PENDING_MS;
        });
    }

    /**
     * Routes an edit by mode; the key "*" means reset everything. VIEW does nothing, and locked
     * rows never get this far.
     */
    private void apply(String key, String value) {
        switch (mode) {
            case LOCAL -> {
                if ("*".equals(key)) RonovaConfig.resetAll();
                else RonovaConfig.set(key, value);
            }
            case HOST -> {
                // Applied on the integrated server's thread.
                IntegratedServer server = minecraft.getSingleplayerServer();
                // With no integrated server the edit is dropped.
                if (server != null) server.execute(() -> {
                    if ("*".equals(key)) RonovaConfig.resetAll();
                    else RonovaConfig.set(key, value);
                });
            }
            // The server receives the same key and value, including "*" for a full reset.
            case REMOTE -> Services.NETWORK.sendToServer(new ConfigEditPayload(key, value));
            case VIEW -> {}
        }
    }

    /**
     * Clears pending so the rows show confirmed values, resets the config through apply, then sets
     * every “For me” choice row back to its default.
     */
    private void resetAll() {
        pending.clear();
        apply("*", "");
        // The “For me” choices go back to their defaults too.
        for (Tab t : tabs) {
            if (!t.id.equals("client")) continue;
            for (Group g : t.groups) {
                for (Section s : g.sections) for (Opt o : s.opts) if (o.kind == Kind.CHOICE) o.set.accept(o.def);
            }
        }
    }

    // ── Rendering ──

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Layout runs every frame, so the geometry follows resizes, tab switches and search edits
        // without separate listeners.
        layout();
        expirePending(false);
        // The reset confirmation lapses after ARM_MS, and drawing is what disarms it.
        boolean armed = resetArmedAt >= 0 && Util.getMillis() - resetArmedAt < ARM_MS;
        if (!armed) resetArmedAt = -1;

        g.fill(px0, py0, px1, py1, PANEL);
        g.fillGradient(px0 + 1, py0 + 1, px1 - 1, py0 + headerH + TABS_H, 0x40B01830, 0x00B01830);
        g.outline(px0, py0, px1 - px0, py1 - py0, LINE);
        g.horizontalLine(px0 + 1, px1 - 2, py0, ACCENT_DIM);

        header(g);
        tabsBar(g, mx, my);
        if (sideOn()) sidebar(g, mx, my);
        content(g, mx, my);
        info(g);
        footer(g, mx, my, armed);
        // Must follow content(), which has just placed the rows for this frame.
        positionNumberBox();
        // The search and number boxes draw after the hand-drawn panel, so they sit on top of it.
        super.extractRenderState(g, mx, my, partialTick);
        if (popup != null) {
            // The popup goes into a later stratum so it covers both the rows and the widgets.
            g.nextStratum();
            popupDraw(g, mx, my);
        }
    }

    private void header(GuiGraphicsExtractor g) {
        icon(g, EMBLEM, px0 + 20, py0 + headerH / 2 - 1, compact ? 18 : 22, 416, 311, 0xFFFFFFFF);
        g.text(font, title, px0 + 36, compact ? py0 + 7 : py0 + 7, TEXT, true);
        // Compact windows leave out the status line.
        if (!compact) {
            // The status line may use the space up to the search field minus a margin.
            int room = search.getX() - 24 - (px0 + 36);
            g.text(font, ellipsize(modeText(), room), px0 + 36, py0 + 19, mode == Mode.VIEW ? GOLD : DIM, false);
        }

        // Search sits in the header.
        int x0 = search.getX() - 16;
        int y0 = search.getY() - 3;
        int x1 = search.getX() + search.getWidth() + 4;
        int y1 = search.getY() + 11;
        g.fill(x0, y0, x1, y1, search.isFocused() ? FIELD_HI : FIELD);
        g.outline(x0, y0, x1 - x0, y1 - y0, search.isFocused() ? ACCENT_DIM : LINE_HI);
        magnifier(g, x0 + 5, y0 + 4, search.isFocused() ? ACCENT : MUTED);
    }

    private Component modeText() {
        return switch (mode) {
            case LOCAL -> tr("ronova.config.mode.local", "File config/ronova.jsonc — for your single-player and LAN worlds");
            case HOST -> tr("ronova.config.mode.host", "This world: changes apply right away");
            case REMOTE -> tr("ronova.config.mode.remote", "Server settings: you are an operator, changes go to the server");
            case VIEW -> tr("ronova.config.mode.view", "Set by the server — only operators can change them");
        };
    }

    private void tabsBar(GuiGraphicsExtractor g, int mx, int my) {
        boolean searching = !query().isEmpty();
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            int[] r = tabRects.get(i);
            // While searching no tab is marked active, because the results span all tabs.
            boolean on = t.id.equals(tabId) && !searching;
            boolean hov = mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
            if (on) {
                g.fillGradient(r[0], r[1], r[2], r[3], 0x10E23347, 0x40E23347);
                g.fill(r[0], r[3] - 2, r[2], r[3], ACCENT);
            } else if (hov) g.fill(r[0], r[1], r[2], r[3], ROW_HOVER);
            int lk = locked(t) ? 11 : 0;
            // Name width leaves 6 pixels of padding plus the padlock space.
            int tw = r[2] - r[0] - 6 - lk;
            g.centeredText(font, ellipsize(t.name, tw), (r[0] + r[2] - lk) / 2, r[1] + 5,
                    on ? TEXT : hov ? TEXT : MUTED);
            if (lk > 0) pixels(g, LOCK_ICON, r[2] - 13, r[1] + 5, on ? GOLD : 0xFFB08A50);
        }
        g.horizontalLine(px0 + 1, px1 - 2, py0 + headerH + TABS_H, LINE);
    }

    private void sidebar(GuiGraphicsExtractor g, int mx, int my) {
        Tab t = tab();
        int top = cy0;
        int bottom = cy1;
        g.fill(sx0, top - 2, sx1, bottom, 0x50000000);
        g.verticalLine(sx1, top - 2, bottom, LINE);

        // Sidebar scroll is clamped here and stored back, as scroll() does for the content.
        double max = Math.max(0, t.groups.size() * SIDE_ROW - (bottom - top));
        double s = Mth.clamp(SCROLLS.getOrDefault("side", 0.0), 0, max);
        SCROLLS.put("side", s);

        g.enableScissor(sx0, top, sx1, bottom);
        for (int i = 0; i < t.groups.size(); i++) {
            Group gr = t.groups.get(i);
            int y = top + i * SIDE_ROW - (int) s;
            // Rows wholly outside the visible band are skipped; the scissor clips partial ones.
            if (y + SIDE_ROW < top || y > bottom) continue;
            boolean on = gr.id.equals(selected(t).id);
            // Hover counts only over the visible part of a row, and never while a popup is open.
            boolean hov = popup == null && mx >= sx0 && mx < sx1 && my >= Math.max(y, top) && my < Math.min(y + SIDE_ROW, bottom);
            if (on) {
                g.fill(sx0, y, sx1, y + SIDE_ROW, 0x38E23347);
                g.fill(sx0, y, sx0 + 2, y + SIDE_ROW, ACCENT);
            } else if (hov) g.fill(sx0, y, sx1, y + SIDE_ROW, ROW_HOVER);
            // Groups without an enabled switch count as on; otherwise the icon and the label dim
            // when the switch reads false.
            boolean enabled = gr.enabled == null || "true".equals(value(gr.enabled));
            if (gr.icon != null) icon(g, gr.icon, sx0 + 13, y + 10, 15, 320, 320, enabled ? 0xFFFFFFFF : 0x80FFFFFF);
            g.text(font, ellipsize(gr.name, sx1 - sx0 - 34), sx0 + 24, y + 6,
                    on || hov ? TEXT : enabled ? MUTED : DIM, false);
            if (gr.enabled != null) dot(g, sx1 - 7, y + 10, enabled ? ACCENT : 0xFF4A3A3C);
        }
        g.disableScissor();
    }

    private void content(GuiGraphicsExtractor g, int mx, int my) {
        double sc = scroll();
        hovered = null;
        hoveredReset = null;
        // Rows react to the mouse only when no popup or drag is active and the pointer is inside
        // the content area.
        boolean inView = popup == null && dragging == null && mx >= cx0 && mx < cx1 && my >= cy0 && my < cy1;

        g.enableScissor(cx0 - 2, cy0, cx1 + 4, cy1);
        for (Item it : items) {
            int y = cy0 + it.y - (int) sc;
            if (y + it.h < cy0 || y > cy1) continue;
            switch (it.kind) {
                case 0 -> {
                    int tx = cx0 + 2;
                    if (it.icon != null) {
                        icon(g, it.icon, cx0 + 10, y + 12, 20, 320, 320, 0xFFFFFFFF);
                        tx = cx0 + 24;
                    }
                    g.text(font, it.text, tx, y + 8, TEXT, true);
                    int lx = tx + font.width(it.text) + 6;
                    if (lx < cx1) g.horizontalLine(lx, cx1, y + 12, LINE_HI);
                }
                case 1 -> {
                    Component t = it.text.copy().withStyle(ChatFormatting.BOLD);
                    g.text(font, t, cx0 + 4, y + 6, ACCENT, false);
                    int lx = cx0 + 10 + font.width(t);
                    if (lx < cx1) g.horizontalLine(lx, cx1, y + 10, LINE);
                }
                case 2 -> row(g, it.opt, y, mx, my, inView);
                default -> g.centeredText(font, it.text, (cx0 + cx1) / 2, y + 16, DIM);
            }
        }
        g.disableScissor();

        int view = cy1 - cy0;
        if (contentH > view) {
            // Thumb height is proportional to the visible fraction, at least 16. Example: view 200
            // and contentH 800 give 50; at scroll 300 of a possible 600 it sits 75 below the top.
            int th = Math.max(16, view * view / contentH);
            int ty = cy0 + (int) ((view - th) * sc / (contentH - view));
            g.fill(cx1 + 5, cy0, cx1 + 7, cy1, 0x30FFFFFF);
            g.fill(cx1 + 5, ty, cx1 + 7, ty + th, ACCENT_DIM);
        }

        // A dev-forced hover overrides the mouse, so info() explains that row.
        if (forced != null) hovered = forced;
    }

    private int ctrlRight() {
        return cx1 - 18; // the reset arrow lives in the gutter
    }

    private int ctrlLeft() {
        // Control width is 46% of the content width, kept within 118..190 pixels; e.g. 400 wide
        // gives 184.
        return ctrlRight() - Mth.clamp((cx1 - cx0) * 46 / 100, 118, 190);
    }

    private void row(GuiGraphicsExtractor g, Opt o, int y, int mx, int my, boolean inView) {
        boolean hov = inView && my >= Math.max(y, cy0) && my < Math.min(y + ROW_H, cy1);
        if (hov) {
            g.fill(cx0 - 2, y, cx1 + 2, y + ROW_H, ROW_HOVER);
            hovered = o;
        }
        // A row being edited, dragged or shown in the popup stays the explained row even when the
        // mouse is elsewhere.
        if (o == editing || o == dragging || o == popup) hovered = o;

        int left = ctrlLeft();
        int right = ctrlRight();
        g.text(font, ellipsize(o.name, left - cx0 - 14), cx0 + 6, y + 7, o.locked ? DIM : TEXT, false);

        String v = value(o);
        switch (o.kind) {
            case TOGGLE -> {
                boolean on = "true".equals(v);
                // Ease between positions instead of snapping.
                float k = knob.getOrDefault(o.key, on ? 1f : 0f);
                // Each frame closes 35% of the remaining gap: 0 goes to 0.35, then about 0.58, so
                // the knob slides over a few frames.
                k += ((on ? 1f : 0f) - k) * 0.35f;
                knob.put(o.key, k);

                int pw = 26, ph = 12;
                int x = right - pw;
                int yy = y + 5;
                pill(g, x, yy, pw, ph, o.locked ? 0xFF3A2A2C : on ? (hov ? 0xFFF04458 : ACCENT) : LINE_HI);
                // A smaller pill inside draws the track over the outline.
                pill(g, x + 1, yy + 1, pw - 2, ph - 2, o.locked ? 0xFF241618 : on ? (hov ? 0xFFD02C40 : 0xFFB82236) : FIELD);
                // The knob travels pw - 12 pixels, from the left end to the right end inside the
                // border.
                int kx = x + 1 + Math.round(k * (pw - 12));
                circle(g, kx, yy + 1, 10, o.locked ? DIM : on ? 0xFFFFF0F0 : 0xFF9A8486);

                Component st = on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
                g.text(font, st, x - 6 - font.width(st), y + 7, on ? MUTED : DIM, false);
            }
            case CHOICE -> {
                // Up to three values that fit side by side draw as segments; otherwise a dropdown
                // that opens the popup.
                if (segmented(o, right - left)) {
                    int n = o.values.size();
                    int sw = (right - left) / n;
                    // Segments are right-aligned; the remainder of the integer division stays
                    // blank on the left.
                    int x0 = right - sw * n;
                    g.fill(x0, y + 4, right, y + 18, FIELD);
                    for (int i = 0; i < n; i++) {
                        String val = o.values.get(i);
                        int sx = x0 + i * sw;
                        boolean sel = val.equals(v);
                        boolean ok = o.allowed.test(val);
                        boolean sh = hov && !o.locked && ok && mx >= sx && mx < sx + sw;
                        if (sel) g.fillGradient(sx, y + 4, sx + sw, y + 18,
                                o.locked ? 0xFF3A2A2C : 0xFFC0283C, o.locked ? 0xFF2A1C1E : ACCENT_DIM);
                        else if (sh) g.fill(sx, y + 4, sx + sw, y + 18, FIELD_HI);
                        if (i > 0) g.verticalLine(sx, y + 4, y + 18, LINE_HI);
                        g.centeredText(font, ellipsize(o.valueName.apply(val), sw - 4), sx + sw / 2, y + 7,
                                sel ? TEXT : sh ? TEXT : ok ? MUTED : 0xFF4E3C3E);
                    }
                    g.outline(x0, y + 4, right - x0, 14, hov && !o.locked ? ACCENT_DIM : LINE_HI);
                } else {
                    boolean bh = hov && !o.locked && mx >= left && mx < right;
                    g.fill(left, y + 4, right, y + 18, bh || o == popup ? FIELD_HI : FIELD);
                    g.outline(left, y + 4, right - left, 14, o == popup ? ACCENT : bh ? ACCENT_DIM : LINE_HI);
                    g.text(font, ellipsize(o.valueName.apply(v), right - left - 18), left + 5, y + 7,
                            o.locked ? DIM : TEXT, false);
                    triangle(g, right - 9, y + 10, o == popup, o.locked ? DIM : MUTED);
                }
            }
            case BUTTON -> {
                boolean bh = hov && mx >= left && mx < right;
                g.fill(left, y + 4, right, y + 18, bh ? FIELD_HI : FIELD);
                g.outline(left, y + 4, right - left, 14, bh ? ACCENT : LINE_HI);
                g.centeredText(font, o.valueName.apply(""), (left + right) / 2, y + 7, bh ? TEXT : MUTED);
            }
            case NUMBER -> {
                double val = num(o);
                String text = o.show.apply(val);
                // Value box width follows the text within 40..80 pixels; clickRow and
                // positionNumberBox compute it the same way, so the hit areas match.
                int vb = Mth.clamp(font.width(text) + 10, 40, 80);
                int bx0 = right - vb;
                boolean boxHov = hov && !o.locked && mx >= bx0 && mx < right;
                g.fill(bx0, y + 4, right, y + 18, o == editing || boxHov ? FIELD_HI : FIELD);
                g.outline(bx0, y + 4, vb, 14, o == editing ? ACCENT : boxHov ? ACCENT_DIM : LINE_HI);
                if (o != editing) g.centeredText(font, text, (bx0 + right) / 2, y + 7, o.locked ? DIM : TEXT);

                // Slider beside it: drag is the faster half, typing is the precise half.
                int s0 = left;
                int s1 = bx0 - 8;
                // Knob position as a 0..1 fraction of the slider range; a typed value beyond hi
                // pins the knob to the right end.
                double t = Mth.clamp((val - o.lo) / (o.hi - o.lo), 0, 1);
                int kx = s0 + (int) Math.round(t * (s1 - s0));
                g.fill(s0, y + 10, s1, y + 12, 0xFF4A2229);
                g.fill(s0, y + 10, kx, y + 12, o.locked ? DIM : ACCENT);
                // The knob highlights while the pointer is over the slider or while it is being
                // dragged.
                boolean sh = hov && !o.locked && mx >= s0 - 3 && mx < s1 + 3 || o == dragging;
                g.fill(kx - 2, y + 6, kx + 2, y + 16, o.locked ? DIM : sh ? 0xFFFFF0F0 : 0xFFE8C8CA);
                g.outline(kx - 3, y + 5, 6, 12, o.locked ? 0xFF3A2A2C : ACCENT_DIM);
            }
            default -> {}
        }

        // The reset arrow appears only when an editable value differs from its default; clickRow
        // treats the same gutter as the reset target.
        if (!o.locked && o.kind != Kind.BUTTON && !v.equals(o.def)) {
            int rx = cx1 - 13;
            boolean rh = hov && mx >= rx - 2 && mx < cx1 + 2;
            if (rh) hoveredReset = o;
            resetIcon(g, rx, y + 7, rh ? ACCENT : MUTED);
        }
    }

    private boolean segmented(Opt o, int w) {
        // More than three values never segment, and each label needs 6 pixels of margin in its
        // share. Example: width 150 and three values give 50-pixel segments, so labels up to 44
        // pixels fit.
        if (o.values.size() > 3) return false;
        int sw = w / o.values.size();
        for (String v : o.values) if (font.width(o.valueName.apply(v)) + 6 > sw) return false;
        return true;
    }

    private void info(GuiGraphicsExtractor g) {
        int x0 = px0 + 8;
        int x1 = px1 - 8;
        int y0 = cy1 + 4;
        g.horizontalLine(px0 + 1, px1 - 2, y0 - 2, LINE);
        g.fill(px0 + 1, y0 - 1, px1 - 1, y0 + infoH - 2, 0x30000000);

        // hovered was set by content() earlier in this frame.
        Opt o = hovered;
        if (o == null) {
            g.text(font, ellipsize(modeText(), x1 - x0), x0, y0 + 3, mode == Mode.VIEW ? GOLD : MUTED, false);
            g.text(font, tr("ronova.config.hint", "Hover a setting to see what it does"), x0, y0 + 14, DIM, false);
            return;
        }
        Component title = o.group != null ? o.group.copy().append(" · ").append(o.name) : o.name;
        String extra;
        // Over the reset arrow the line says what the value would return to.
        if (hoveredReset == o) extra = tr("ronova.config.reset", "Back to default: %s", shown(o, o.def)).getString();
        else if (o.kind == Kind.BUTTON) extra = "";
        else {
            extra = tr("ronova.config.default", "Default: %s", shown(o, o.def)).getString()
                    + (o.kind == Kind.NUMBER ? "  ·  " + tr("ronova.config.range", "Allowed: %s", rangeText(o)).getString() : "");
        }
        // The right-aligned extra text keeps its full width, and the title is shortened to fit
        // what is left.
        int ew = font.width(extra);
        g.text(font, ellipsize(title, x1 - x0 - ew - 10), x0, y0 + 3, TEXT, false);
        g.text(font, extra, x1 - ew, y0 + 3, hoveredReset == o ? ACCENT : DIM, false);

        List<FormattedCharSequence> lines = font.split(o.desc, x1 - x0);
        int y = y0 + 14;
        // Shows as many description lines as the bar holds at 10 pixels each: a 40-pixel bar gives
        // 2.
        for (int i = 0; i < Math.min((infoH - 14) / 10, lines.size()); i++) {
            g.text(font, lines.get(i), x0, y, MUTED, false);
            y += 10;
        }
        // The slider hint shows only for editable numbers whose description leaves a free line.
        if (lines.size() <= 1 && y + 9 < y0 + infoH && o.kind == Kind.NUMBER && !o.locked) {
            g.text(font, tr("ronova.config.number_hint", "Drag the slider or click the value to type an exact number"), x0, y, DIM, false);
        }
    }

    /**
     * Formats a raw stored string the way its row shows it, for the default and reset text; an
     * unparsable number is shown as stored.
     */
    private String shown(Opt o, String v) {
        return switch (o.kind) {
            case TOGGLE -> ("true".equals(v) ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).getString();
            case CHOICE -> o.valueName.apply(v).getString();
            case NUMBER -> {
                try {
                    yield o.show.apply(Double.parseDouble(v));
                } catch (NumberFormatException e) {
                    yield v;
                }
            }
            case BUTTON -> "";
        };
    }

    private String rangeText(Opt o) {
        // The allowed range is the setting's min..max, not the possibly shorter slider span.
        return o.show.apply(o.min) + " … " + o.show.apply(o.max);
    }

    private int[] resetRect() {
        // Reset all sits on the left and Done on the right, each at most 150 pixels or a third of
        // the panel.
        return new int[] { px0 + 8, py1 - footH + 4, px0 + 8 + Math.min(150, (px1 - px0) / 3), py1 - 6 };
    }

    private int[] doneRect() {
        int w = Math.min(150, (px1 - px0) / 3);
        return new int[] { px1 - 8 - w, py1 - footH + 4, px1 - 8, py1 - 6 };
    }

    private void footer(GuiGraphicsExtractor g, int mx, int my, boolean armed) {
        g.horizontalLine(px0 + 1, px1 - 2, py1 - footH, LINE);
        button(g, resetRect(), armed ? tr("ronova.config.reset_all.confirm", "Click again to reset all") : tr("ronova.config.reset_all", "Reset all"),
                mx, my, armed ? GOLD : null, true);
        button(g, doneRect(), CommonComponents.GUI_DONE, mx, my, null, true);
    }

    /**
     * A non-null tint overrides both outline and text colour, as for the armed reset; hover is
     * ignored while a popup is open.
     */
    private void button(GuiGraphicsExtractor g, int[] r, Component text, int mx, int my, @Nullable Integer tint, boolean active) {
        boolean hov = popup == null && active && in(r, mx, my);
        g.fill(r[0], r[1], r[2], r[3], hov ? FIELD_HI : FIELD);
        g.outline(r[0], r[1], r[2] - r[0], r[3] - r[1], tint != null ? tint : hov ? ACCENT : LINE_HI);
        g.centeredText(font, ellipsize(text, r[2] - r[0] - 8), (r[0] + r[2]) / 2,
                r[1] + (r[3] - r[1] - 8) / 2, tint != null ? tint : !active ? DIM : hov ? TEXT : MUTED);
    }

    private void popupDraw(GuiGraphicsExtractor g, int mx, int my) {
        Opt o = popup;
        // Two pixels of padding above and below the value rows.
        int h = o.values.size() * POP_ROW + 4;
        g.fill(popupX - 1, popupY - 1, popupX + popupW + 1, popupY + h + 1, 0xFF000000);
        g.fill(popupX, popupY, popupX + popupW, popupY + h, POPUP);
        g.outline(popupX, popupY, popupW, h, ACCENT_DIM);
        String v = value(o);
        hovered = o; // it overlaps the hovered row; its explanation stays
        for (int i = 0; i < o.values.size(); i++) {
            int y = popupY + 2 + i * POP_ROW;
            String val = o.values.get(i);
            boolean ok = o.allowed.test(val);
            boolean sel = val.equals(v);
            boolean hov = ok && mx >= popupX && mx < popupX + popupW && my >= y && my < y + POP_ROW;
            if (hov) g.fill(popupX + 1, y, popupX + popupW - 1, y + POP_ROW, FIELD_HI);
            if (sel) g.fill(popupX + 1, y + 2, popupX + 3, y + POP_ROW - 2, ACCENT);
            g.text(font, ellipsize(o.valueName.apply(val), popupW - 12), popupX + 7, y + 3,
                    sel ? ACCENT : hov ? TEXT : ok ? MUTED : 0xFF4E3C3E, false);
        }
    }

    // ── Drawing primitives ──

    private static void icon(GuiGraphicsExtractor g, Identifier tex, int cx, int cy, int size, int tw, int th, int color) {
        // The scale fits the longer texture side to size, and the blit is centred on (cx, cy) by
        // offsetting half the texture; e.g. a 320-pixel square drawn at size 20 scales by 0.0625.
        float k = (float) size / Math.max(tw, th);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(k, k);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -tw / 2, -th / 2, 0, 0, tw, th, tw, th, color);
        g.pose().popMatrix();
    }

    private static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, int col) {
        // Fills a capsule row by row, taking each row's reach into the end caps from a circle of
        // radius h/2. Example: h 12 gives r 6; the top row (dy -5.5) reaches 2 pixels into each
        // cap and the middle rows 6.
        float r = h / 2f;
        for (int i = 0; i < h; i++) {
            float dy = i + 0.5f - r;
            int half = Math.round((float) Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.fill(x + Math.round(r) - half, y + i, x + w - Math.round(r) + half, y + i + 1, col);
        }
    }

    private static void circle(GuiGraphicsExtractor g, int x, int y, int d, int col) {
        // A pill as wide as it is tall is a disc of diameter d.
        pill(g, x, y, d, d, col);
    }

    private static void dot(GuiGraphicsExtractor g, int cx, int cy, int col) {
        // A 6-pixel disc centred on (cx, cy).
        circle(g, cx - 3, cy - 3, 6, col);
    }

    private static void triangle(GuiGraphicsExtractor g, int cx, int cy, boolean up, int col) {
        for (int i = 0; i < 3; i++) {
            // Three rows narrowing by one pixel on each side; up puts the widest row at the
            // bottom.
            int row = up ? cy + 1 - i : cy - 1 + i;
            g.fill(cx - 3 + i, row, cx + 4 - i, row + 1, col);
        }
    }

    private boolean locked(Tab t) {
        // Only server-side tabs lock in VIEW; the “For me” tab stays editable.
        return mode == Mode.VIEW && !t.id.equals("client");
    }

    /**
     * Pixel masks in which 'X' marks a lit pixel; pixels() draws them with one fill per pixel.
     */
    private static final String[] RESET_ICON = {
            "..XXXX.X.", ".X....XX.", "X....XXX.", "X........", "X.......X", "X.......X", ".X.....X.", "..XXXXX.."
    };
    private static final String[] LOCK_ICON = {
            "..XXX..", ".X...X.", ".X...X.", "XXXXXXX", "XXX.XXX", "XXX.XXX", "XXXXXXX"
    };

    private static void resetIcon(GuiGraphicsExtractor g, int x, int y, int col) {
        pixels(g, RESET_ICON, x, y, col);
    }

    private static void pixels(GuiGraphicsExtractor g, String[] icon, int x, int y, int col) {
        for (int r = 0; r < icon.length; r++) {
            for (int c = 0; c < icon[r].length(); c++) {
                if (icon[r].charAt(c) == 'X') g.fill(x + c, y + r, x + c + 1, y + r + 1, col);
            }
        }
    }

    private static void magnifier(GuiGraphicsExtractor g, int x, int y, int col) {
        g.outline(x, y, 5, 5, col);
        g.fill(x + 5, y + 5, x + 6, y + 6, col);
        g.fill(x + 6, y + 6, x + 7, y + 7, col);
    }

    private Component ellipsize(Component c, int w) {
        // Cuts by width, leaving room for the ellipsis, and keeps the outer style; since only
        // getString() text survives, styling on inner parts is lost.
        if (font.width(c) <= w) return c;
        String s = c.getString();
        return Component.literal(font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))) + "…").withStyle(c.getStyle());
    }

    private static boolean in(int[] r, double x, double y) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    // ── Input ──

    private @Nullable Item itemAt(double mx, double my) {
        // Accepts the content area plus its 2-pixel hover margins, then turns the screen y into a
        // list offset by adding the scroll.
        if (mx < cx0 - 2 || mx >= cx1 + 2 || my < cy0 || my >= cy1) return null;
        double y = my - cy0 + scroll();
        for (Item it : items) if (y >= it.y && y < it.y + it.h) return it;
        return null;
    }

    private int rowY(Item it) {
        // Screen y of an item's top, as content() draws it.
        return cy0 + it.y - (int) scroll();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int b = event.button();
        // Geometry is recomputed first, so hit tests match the current window and state.
        layout();

        // An open popup takes every click: a click on an allowed entry picks it, any click closes
        // the popup, and nothing underneath reacts.
        if (popup != null) {
            Opt o = popup;
            int h = o.values.size() * POP_ROW + 4;
            if (mx >= popupX && mx < popupX + popupW && my >= popupY && my < popupY + h) {
                // Row index from the click, past the 2-pixel top padding.
                int i = (int) ((my - popupY - 2) / POP_ROW);
                if (i >= 0 && i < o.values.size() && o.allowed.test(o.values.get(i))) {
                    setValue(o, o.values.get(i));
                    click();
                }
            }
            popup = null;
            return true;
        }

        // A click anywhere but the number box commits the typed value before anything else reacts.
        if (editing != null && !number.isMouseOver(mx, my)) commitEdit();
        // Lets the search and number boxes take their clicks first.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }

        // Only button values 1 and 3 continue; 3 reaches clickRow as the reverse-step click.
        if (b != 1 && b != 3) return false;
        for (int i = 0; i < tabs.size(); i++) {
            if (in(tabRects.get(i), mx, my)) {
                tabId = tabs.get(i).id;
                // Switching tabs clears the search, so the chosen tab actually shows.
                search.setValue("");
                click();
                return true;
            }
        }
        if (sideOn() && mx >= sx0 && mx < sx1 && my >= cy0 && my < cy1) {
            Tab t = tab();
            // Sidebar index from the click plus the stored sidebar offset, matching how sidebar()
            // places its rows.
            int i = (int) ((my - cy0 + SCROLLS.getOrDefault("side", 0.0)) / SIDE_ROW);
            if (i >= 0 && i < t.groups.size()) {
                abilityId = t.groups.get(i).id;
                click();
            }
            return true;
        }
        if (in(resetRect(), mx, my)) {
            // The first click arms the reset, a second within ARM_MS performs it, and a late
            // second click arms it again.
            if (resetArmedAt >= 0 && Util.getMillis() - resetArmedAt < ARM_MS) {
                resetArmedAt = -1;
                resetAll();
            } else resetArmedAt = Util.getMillis();
            click();
            return true;
        }
        if (in(doneRect(), mx, my)) {
            click();
            onClose();
            return true;
        }

        Item it = itemAt(mx, my);
        // Only setting rows react; titles and messages let the click pass.
        if (it != null && it.kind == 2) return clickRow(it.opt, rowY(it), mx, my, b == 3);
        return false;
    }

    private boolean clickRow(Opt o, int y, double mx, double my, boolean rmb) {
        // Locked rows swallow the click so nothing else reacts to it.
        if (o.locked) return true;
        int left = ctrlLeft();
        int right = ctrlRight();
        String v = value(o);

        // A click in the reset gutter restores the default before any kind-specific handling.
        if (o.kind != Kind.BUTTON && !v.equals(o.def) && mx >= cx1 - 15) {
            setValue(o, o.def);
            click();
            return true;
        }

        switch (o.kind) {
            case TOGGLE -> {
                setValue(o, "true".equals(v) ? "false" : "true");
                click();
            }
            case CHOICE -> {
                int n = o.values.size();
                // An unknown current value counts as index 0.
                int cur = Math.max(0, o.values.indexOf(v));
                if (rmb) {
                    setValue(o, next(o, cur, -1));
                } else if (segmented(o, right - left) && mx >= right - (right - left) / n * n && mx < right) {
                    int sw = (right - left) / n;
                    String pick = o.values.get(Mth.clamp((int) ((mx - (right - sw * n)) / sw), 0, n - 1));
                    // A disallowed segment consumes the click without changing anything.
                    if (!o.allowed.test(pick)) return true;
                    setValue(o, pick);
                } else if (!segmented(o, right - left) && mx >= left && mx < right) {
                    popup = o;
                    popupX = left;
                    popupW = right - left;
                    int h = n * POP_ROW + 4;
                    // The popup opens below the row when it fits above the panel's bottom margin,
                    // otherwise above it.
                    popupY = y + 19 + h <= py1 - 4 ? y + 19 : y + 3 - h;
                } else {
                    // Clicks on the row outside its control step forward through the allowed
                    // values.
                    setValue(o, next(o, cur, 1));
                }
                click();
            }
            case BUTTON -> {
                if (mx >= left && mx < right) {
                    click();
                    o.action.run();
                }
            }
            case NUMBER -> {
                String text = o.show.apply(num(o));
                int vb = Mth.clamp(font.width(text) + 10, 40, 80);
                int bx0 = right - vb;
                // The value box starts typing; the slider band, with 3 pixels of slack on the
                // left, starts a drag whose value is written on release.
                if (mx >= bx0 && mx < right) startEdit(o);
                else if (mx >= left - 3 && mx < bx0 - 5) {
                    dragging = o;
                    dragValue = sliderValue(o, mx, left, bx0 - 8);
                }
            }
        }
        return true;
    }

    /** Steps to the next allowed value in the given direction, wrapping around. */
    private static String next(Opt o, int cur, int dir) {
        int n = o.values.size();
        for (int k = 1; k <= n; k++) {
            // dir * k % n binds as (dir * k) % n, and adding n keeps the index non-negative.
            // Example: n 3, cur 0, dir -1, k 1 gives (0 - 1 + 3) % 3 = 2, the last value.
            String v = o.values.get((cur + dir * k % n + n) % n);
            if (o.allowed.test(v)) return v;
        }
        // When no value is allowed the current one is kept.
        return o.values.get(cur);
    }

    private double sliderValue(Opt o, double mx, int s0, int s1) {
        // Maps the pointer to a fraction of the slider, snaps to step, clamps to lo..hi, then
        // rounds to a whole number or one decimal to drop float residue. Example: lo 0, hi 60,
        // step 0.5 and a pointer a third of the way give 19.8, snapped to 20.0.
        double t = Mth.clamp((mx - s0) / (double) Math.max(1, s1 - s0), 0, 1);
        double v = o.lo + t * (o.hi - o.lo);
        v = Math.round(v / o.step) * o.step;
        v = Mth.clamp(v, o.lo, o.hi);
        return o.integer ? Math.round(v) : Math.round(v * 10) / 10.0;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging != null) {
            Opt o = dragging;
            // The slider's right end depends on the value box width, which follows the current
            // label, so it is recomputed on every move.
            String text = o.show.apply(dragValue);
            int vb = Mth.clamp(font.width(text) + 10, 40, 80);
            dragValue = sliderValue(o, event.x(), ctrlLeft(), ctrlRight() - vb - 8);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != null) {
            Opt o = dragging;
            dragging = null;
            // The drag writes once, formatted like a typed number.
            setValue(o, fmt(dragValue));
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Scrolling closes an open popup instead of moving anything.
        if (popup != null) {
            popup = null;
            return true;
        }
        if (sideOn() && x >= this.sx0 && x < this.sx1 && y >= cy0 && y < cy1) {
            // The sidebar moves one row per wheel notch; sidebar() clamps it when drawing.
            SCROLLS.put("side", SCROLLS.getOrDefault("side", 0.0) - sy * SIDE_ROW);
            return true;
        }
        // An edit is committed before the list moves under the number box.
        if (editing != null) commitEdit();
        // The content moves 24 pixels per notch from the clamped current offset.
        SCROLLS.put(scrollKey(), scroll() - sy * 24);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter commits and Escape cancels a number edit before Escape can reach the popup, the
        // search or the screen itself.
        if (editing != null) {
            if (event.isConfirmation()) {
                commitEdit();
                return true;
            }
            if (event.isEscape()) {
                cancelEdit();
                return true;
            }
        }
        if (popup != null && event.isEscape()) {
            popup = null;
            return true;
        }
        if (search.isFocused() && event.isEscape()) {
            // First Escape empties the filter, the second unfocuses the box.
            if (!search.getValue().isEmpty()) search.setValue("");
            else {
                search.setFocused(false);
                setFocused(null);
            }
            return true;
        }
        // Unhandled keys fall through to the Screen's own handling.
        return super.keyPressed(event);
    }

    // ── Typing a number ──

    private void startEdit(Opt o) {
        editing = o;
        // Starts from the shown value with the cursor at the end and the highlight from 0, so the
        // whole text is selected and typing replaces it.
        number.setValue(fmt(num(o)));
        number.setVisible(true);
        number.moveCursorToEnd(false);
        number.setHighlightPos(0);
        // Focus has to move to the box so typed characters reach it.
        setFocused(number);
        number.setFocused(true);
        positionNumberBox();
    }

    /** Follows the editing row through scrolling; commits once the row leaves the view. */
    private void positionNumberBox() {
        if (editing == null) {
            number.setVisible(false);
            return;
        }
        for (Item it : items) {
            if (it.opt != editing) continue;
            int y = rowY(it);
            // A row partly outside the content area commits its edit, since widgets draw outside
            // the content scissor.
            if (y < cy0 || y + ROW_H > cy1) {
                commitEdit();
                return;
            }
            int vb = Mth.clamp(font.width(editing.show.apply(num(editing))) + 10, 40, 80);
            number.setX(ctrlRight() - vb + 4);
            number.setY(y + 7);
            number.setWidth(vb - 6);
            return;
        }
        // The row is no longer in the list, e.g. after a search filtered it out, so the edit is
        // dropped.
        cancelEdit();
    }

    private void commitEdit() {
        Opt o = editing;
        if (o == null) return;
        // Clears the edit state first; the typed text is still read from the box afterwards.
        cancelEdit();
        // Accepts a comma as decimal separator: "2,5" becomes "2.5".
        String raw = number.getValue().trim().replace(',', '.');
        if (o.setting == null || o.setting.parse(raw) == null) return; // out of range or garbage: nothing happens
        try {
            // Stored in fmt form, the same form a slider drag writes.
            setValue(o, fmt(Double.parseDouble(raw)));
        } catch (NumberFormatException ignored) {}
    }

    private void cancelEdit() {
        editing = null;
        number.setVisible(false);
        number.setFocused(false);
        // Focus is cleared only if it still sits on the box, so a click that focused something
        // else keeps that focus.
        if (getFocused() == number) setFocused(null);
    }

    private void click() {
        AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
    }

    @Override
    public void removed() {
        // Leaving the screen keeps a typed number instead of dropping it.
        if (editing != null) commitEdit();
    }

    // ── Dev hooks ──

    /** Dev hooks that drive the real input handlers. */
    public String stage(String args) {
        // The first word picks the stage and the rest is its argument.
        String[] parts = args.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        // Most stages describe the whole screen, not an open popup of it.
        if (!parts[0].equals("popup") && !parts[0].equals("click")) popup = null;
        switch (parts[0]) {
            case "tab" -> { tabId = rest; search.setValue(""); }
            // Bare names get the "abilities." prefix: "realm" becomes "abilities.realm".
            case "ability" -> abilityId = rest.contains(".") ? rest : "abilities." + rest;
            case "search" -> search.setValue(rest);
            case "scroll" -> SCROLLS.put(scrollKey(), Double.parseDouble(rest));
            case "hover" -> {
                forced = null;
                // The last Opt with that key across all tabs wins; an unknown key clears the
                // forced hover.
                for (Tab t : tabs) for (Group g : t.groups) for (Section s : g.sections) for (Opt o : s.opts) {
                    if (o.key.equals(rest)) forced = o;
                }
            }
            case "reset" -> resetAll();
            case "click" -> {
                String[] p = rest.split("\\s+");
                // A third token selects button 3, the reverse-step path; otherwise button 1 is
                // used.
                MouseButtonInfo b = new MouseButtonInfo(p.length > 2 ? 3 : 1, 0);
                MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(p[0]), Double.parseDouble(p[1]), b);
                mouseClicked(e, false);
                // The release also ends any drag the click may have started.
                mouseReleased(e);
                return "click " + rest;
            }
            case "drag" -> {
                String[] p = rest.split("\\s+");
                MouseButtonInfo b = new MouseButtonInfo(1, 0);
                double x0 = Double.parseDouble(p[0]), y0 = Double.parseDouble(p[1]);
                double x1 = Double.parseDouble(p[2]), y1 = Double.parseDouble(p[3]);
                mouseClicked(new MouseButtonEvent(x0, y0, b), false);
                mouseDragged(new MouseButtonEvent(x1, y1, b), x1 - x0, y1 - y0);
                mouseReleased(new MouseButtonEvent(x1, y1, b));
                return "drag " + rest;
            }
            case "type" -> {
                // Each code point goes through charTyped, so it reaches whichever widget has
                // focus.
                for (int cp : rest.codePoints().toArray()) charTyped(new CharacterEvent(cp));
                return "type " + rest;
            }
            case "enter" -> {
                keyPressed(new KeyEvent(40, 0, 0));
                return "enter";
            }
            case "where" -> {
                layout();
                for (Item it : items) if (it.opt != null && it.opt.key.equals(rest)) {
                    // Reports the control span, the row's centre y, the reset arrow x, and both
                    // the displayed and the confirmed value, so pending state is visible.
                    return "where " + rest + " " + ctrlLeft() + " " + ctrlRight() + " " + (rowY(it) + 11)
                            + " reset " + (cx1 - 10) + " value " + value(it.opt) + " real " + it.opt.get.get();
                }
                return "where " + rest + " — not in view";
            }
            case "popup" -> {
                layout();
                for (Item it : items) if (it.opt != null && it.opt.key.equals(rest)) {
                    // Scroll it into view first.
                    SCROLLS.put(scrollKey(), (double) it.y);
                    clickRow(it.opt, rowY(it), ctrlLeft() + 2, rowY(it) + 10, false);
                }
                return "config " + args.trim();
            }
            default -> { return "? tab|ability|search|scroll|hover|popup|reset"; }
        }
        // Emptying the cache key makes the next layout rebuild the items for the new tab, group or
        // query.
        itemsFor = "";
        return "config " + args.trim();
    }
}
