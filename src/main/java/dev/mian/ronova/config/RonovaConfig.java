package dev.mian.ronova.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.ConfigSyncPayload;
import dev.mian.ronova.platform.Services;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Static registry of every setting. ALL and ABILITY must stay declared above the settings, because
 * static initializers run in textual order and each helper writes into them. Registration order is
 * the order used for display, file output and sync.
 */
public final class RonovaConfig {

    /*──────────────── registry ────────────────*/

    private static final Map<String, Setting<?>> ALL = new LinkedHashMap<>();
    /** ability id → its on/off switch, built from the registrations below. */
    private static final Map<String, Setting.Bool> ABILITY = new LinkedHashMap<>();

    private static <S extends Setting<?>> S add(S s) {
        // Keys must be unique. A second put with the same key replaces the map entry but keeps its
        // original position, leaving the earlier field detached from the registry.
        ALL.put(s.key, s);
        return s;
    }

    private static Setting.Bool bool(String key, boolean def) {
        return add(new Setting.Bool(key, def));
    }

    private static Setting.Int integer(String key, int def, int min, int max, String unit) {
        return add(new Setting.Int(key, def, min, max, unit));
    }

    private static Setting.Dec decimal(String key, double def, double min, double max, String unit) {
        return add(new Setting.Dec(key, def, min, max, unit));
    }

    private static Setting.Dec seconds(String key, double def, double max) {
        return add(new Setting.Dec(key, def, 0, max, "s"));
    }

    /** An ability's kill switch, bound to the ids it gates. Default on. */
    private static Setting.Bool enabled(String name, String... ids) {
        // One switch can gate several ability ids. Each id is stored with the "ronova:" prefix so
        // it matches Identifier.toString() in allows().
        var s = bool("abilities." + name + ".enabled", true);
        // If two switches bind the same id, the one registered later wins.
        for (var id : ids) ABILITY.put("ronova:" + id, s);
        return s;
    }

    /** Damage setting for an ability that hits, in hp (defaults to -1). */
    private static Setting.Int damage(String name) {
        // The range is -1 … 1000 hp, and the default is the lowest allowed value, -1.
        return integer("abilities." + name + ".damage", -1, -1, 1000, "hp");
    }

    /** Generic cooldown, in seconds. */
    private static Setting.Dec cooldown(String name, double def, double max) {
        return seconds("abilities." + name + ".cooldown", def, max);
    }

    /**
     * Per-ability choice whose default "default" is not among NATURE's values; it defers to
     * NATURE.
     */
    private static Setting.Choice nature(String name) {
        return add(new Setting.Choice("abilities." + name + ".nature_death",
                "default", "default", "off", "visual", "regrow", "forever"));
    }

    /** Max reach, in blocks, for target-seeking abilities. */
    private static Setting.Int range(String name, int def, int min, int max) {
        return integer("abilities." + name + ".range", def, min, max, "blocks");
    }

    /*──────────────── general ────────────────*/

    public static final Setting.Bool ABILITIES     = bool("general.abilities", true);
    /**
     * Flight is also subject to the master ABILITIES switch; see flight().
     */
    public static final Setting.Bool FLIGHT        = bool("general.flight", true);
    public static final Setting.Bool MULTIPLE      = bool("general.multiple", false);
    /**
     * Choice arguments are key, default, then allowed values, so "full" is the default here.
     */
    public static final Setting.Choice LOOK        = add(new Setting.Choice("general.look",
            "full", "full", "wings", "none"));
    /** Id for opening the config screen. */
    public static final Identifier FX_OPEN_MENU = Ronova.id("open_config");
    /** Default nature death for every ability; each ability may override. */
    public static final Setting.Choice NATURE      = add(new Setting.Choice(
            "general.nature_death", "regrow", "off", "visual", "regrow", "forever"));
    /** Seconds until nature regrows. */
    public static final Setting.Dec NATURE_REGROW  = decimal("general.nature_regrow_seconds", 180, 1, 86400, "s");
    public static final Setting.Bool TOTEM_BYPASS  = bool("general.totem_bypass", true);
    public static final Setting.Bool MUSIC         = bool("general.music", true);
    public static final Setting.Bool HIT_PLAYERS   = bool("general.hit_players", true);
    public static final Setting.Bool HIT_ANIMALS   = bool("general.hit_animals", true);
    public static final Setting.Bool HIT_MONSTERS  = bool("general.hit_monsters", true);

    /*──────────────── abilities ────────────────*/

    // The beam.
    public static final Setting.Bool BEAM     = enabled("beam", "beam");
    public static final Setting.Int  DMG_BEAM = damage("beam");
    public static final Setting.Int  BEAM_RANGE = range("beam", 500, 16, 1000);
    /** Beam thickness. */
    public static final Setting.Dec  BEAM_WIDTH = decimal("abilities.beam.width", 1.4, 0.2, 16.0, "blocks");
    /** Blast radius where the beam ends. */
    public static final Setting.Dec  BEAM_BLAST = decimal("abilities.beam.blast_radius", 10, 0, 64, "blocks");
    public static final Setting.Choice NATURE_BEAM = nature("beam");
    public static final Setting.Bool ORB     = enabled("orb", "orb");
    public static final Setting.Int  DMG_ORB = damage("orb");
    public static final Setting.Int  ORB_RANGE = range("orb", 500, 16, 1000);
    /** The orb's blast radius. */
    public static final Setting.Dec  ORB_BLAST = decimal("abilities.orb.blast_radius", 3.5, 0, 32, "blocks");
    public static final Setting.Choice NATURE_ORB = nature("orb");

    // Shield.
    public static final Setting.Bool SHIELD     = enabled("shield", "shield");
    /** Shield durability when full. */
    public static final Setting.Int  SHIELD_HP  = integer("abilities.shield.durability", 250, 1, 100000, "");
    /** Durability recovered per second. */
    public static final Setting.Int  SHIELD_REGEN = integer("abilities.shield.regen_per_second", 50, 0, 100000, "");
    /** Cooldown after the shield breaks. */
    public static final Setting.Dec  SHIELD_BROKEN = seconds("abilities.shield.broken_cooldown", 30, 3600);

    // Death authority and its sky vortex.
    public static final Setting.Bool DEATH_AUTHORITY  = enabled("death_authority", "death_authority");
    /**
     * Double radius, unlike the integer panic radius below it.
     */
    public static final Setting.Dec  AUTHORITY_RADIUS = decimal("abilities.death_authority.radius", 20, 2, 200, "blocks");
    /** Panic radius, in blocks. */
    public static final Setting.Int  AUTHORITY_PANIC  = integer("abilities.death_authority.panic_radius", 300, 0, 1000, "blocks");
    public static final Setting.Bool SKY_VORTEX       = bool("abilities.death_authority.sky_vortex", true);

    // Death wave.
    public static final Setting.Bool DEATH_WAVE     = enabled("death_wave", "death_wave", "death_confirm", "death_release");
    public static final Setting.Int  DMG_DEATH_WAVE = damage("death_wave");
    public static final Setting.Dec  CD_DEATH_WAVE  = cooldown("death_wave", 2, 600);
    /** The wave stops spreading at this radius. */
    public static final Setting.Int  WAVE_RADIUS    = integer("abilities.death_wave.max_radius", 500, 6, 2000, "blocks");
    /** Minutes the dead land lasts. */
    public static final Setting.Int  DOOM_ZONE      = integer("abilities.death_wave.dead_land_minutes", 5, 0, 600, "min");
    public static final Setting.Choice NATURE_WAVE = nature("death_wave");

    // Rift jump.
    public static final Setting.Bool RIFT_JUMP    = enabled("rift_jump", "rift_jump");
    public static final Setting.Dec  CD_RIFT_JUMP = cooldown("rift_jump", 0.5, 600);
    /** How far a rift jump reaches. */
    public static final Setting.Int  JUMP_RANGE   = range("rift_jump", 128, 4, 512);

    public static final Setting.Bool REALM = enabled("realm", "realm");
    public static final Setting.Bool REALM_PEEK = enabled("realm_peek", "realm_peek");

    /** Aim assist on/off. */
    public static final Setting.Bool AIM       = enabled("aim_assist", "aim");
    public static final Setting.Int  AIM_RANGE = range("aim_assist", 500, 16, 1000);

    public static final Setting.Bool EYE_FEATHERS = enabled("eye_feathers", "eye_feathers");
    public static final Setting.Bool EYE_SPEAR    = enabled("eye_spear", "eye_spear");
    public static final Setting.Int  DMG_EYE_SPEAR   = damage("eye_spear");
    public static final Setting.Dec  CD_EYE_SPEAR    = cooldown("eye_spear", 1.2, 600);
    public static final Setting.Int  SPEAR_RANGE     = range("eye_spear", 128, 8, 512);
    /** Largest spear volley. */
    public static final Setting.Int  SPEAR_VOLLEY    = integer("abilities.eye_spear.max_volley", 32, 6, 64, "");

    public static final Setting.Bool FEATHER_RAIN   = enabled("feather_rain", "feather_rain");
    public static final Setting.Int  DMG_FEATHER_RAIN = damage("feather_rain");
    public static final Setting.Int  RAIN_RANGE     = range("feather_rain", 128, 8, 512);
    public static final Setting.Dec  RAIN_SPREAD    = decimal("abilities.feather_rain.spread", 4.5, 0, 32, "blocks");
    /** Feathers fallen per second. */
    public static final Setting.Dec  RAIN_RATE      = decimal("abilities.feather_rain.rate", 14, 1, 60, "/s");
    /** Hit radius. */
    public static final Setting.Dec  RAIN_HIT       = decimal("abilities.feather_rain.hit_radius", 1.4, 0.2, 16, "blocks");

    /**
     * The setting name and the ability id it gates differ here ("crow_circle" vs "eye_gaze").
     */
    public static final Setting.Bool CROW_CIRCLE    = enabled("crow_circle", "eye_gaze");
    public static final Setting.Int  DMG_CROW_CIRCLE = damage("crow_circle");
    public static final Setting.Dec  CD_CROW_CIRCLE = cooldown("crow_circle", 4, 600);
    public static final Setting.Int  CROW_RADIUS    = integer("abilities.crow_circle.radius", 8, 2, 32, "blocks");

    /**
     * Same as above: "mortification" gates the id "mortify".
     */
    public static final Setting.Bool SEALING      = enabled("mortification", "mortify");
    public static final Setting.Int  DMG_SEALING  = damage("mortification");
    /** 60s normally; 0 in dev builds. */
    public static final Setting.Dec  CD_SEALING   = cooldown("mortification", Dev.BUILD ? 0 : 60, 3600);
    /** What mortification does to players. */
    public static final Setting.Choice SEALING_PLAYERS = add(new Setting.Choice(
            "abilities.mortification.players", "afterlife", "afterlife", "kill", "spare"));
    public static final Setting.Choice NATURE_SEALING = nature("mortification");

    public static final Setting.Bool DOPPELGANGER = enabled("doppelganger", "doppelganger");

    /*──────────────── passive ────────────────*/

    public static final Setting.Bool AUTO_SHIELD     = bool("passive.auto_shield.enabled", true);
    public static final Setting.Int  AUTO_SHIELD_THRESHOLD = integer("passive.auto_shield.threshold", 8, 1, 1000, "hp");
    public static final Setting.Dec  AUTO_SHIELD_CD       = seconds("passive.auto_shield.cooldown", 8, 3600);

    public static final Setting.Bool ESCAPE    = bool("passive.escape.enabled", true);
    public static final Setting.Dec  ESCAPE_CD = seconds("passive.escape.cooldown", 60, 3600);

    /*──────────────── The afterlife ────────────────*/

    /** Afterlife debt added per hit. */
    public static final Setting.Int DEBT_PER_HIT = integer("afterlife.debt_per_hit", 1, 0, 100, "hp");
    /** Afterlife debt a totem pays off. */
    public static final Setting.Int TOTEM_PAYS   = integer("afterlife.totem_pays_debt", 10, 0, 100, "hp");
    /** Chat radius for the dead. */
    public static final Setting.Int DEAD_CHAT    = integer("afterlife.chat_radius", 100, 0, 10000, "blocks");
    /** Whether afterlife scares run. */
    public static final Setting.Bool SCARES      = bool("afterlife.scares", true);
    /** Whether strikes fall near the living in the afterlife. */
    public static final Setting.Bool STRIKES     = bool("afterlife.strikes", true);
    /** Mean seconds between strikes at one player; read as at least 5. */
    public static final Setting.Int STRIKE_INTERVAL = integer("afterlife.strike_interval", 30, 0, 3600, "s");
    /** Whether the ground collapses under the living in the afterlife. */
    public static final Setting.Bool COLLAPSES   = bool("afterlife.collapses", true);
    /** Mean seconds between collapses near one player; read as at least 10. */
    public static final Setting.Int COLLAPSE_INTERVAL = integer("afterlife.collapse_interval", 60, 0, 3600, "s");
    /** Whether ash storms sweep the afterlife. */
    public static final Setting.Bool ASH_STORMS  = bool("afterlife.ash_storms", true);
    /** Seconds between ash storms; read as at least 60. Whole seconds, so the settings screen
     *  does not cap it at a minute as it does decimals. */
    public static final Setting.Int ASH_STORM_INTERVAL = integer("afterlife.ash_storm_interval", 600, 0, 7200, "s");
    /** The void hand catches on this fall to the bottom; 0 turns catching off. */
    public static final Setting.Int FALL_CATCH   = integer("afterlife.fall_catch", 3, 0, 100, "");
    /** Seconds until damage to the afterlife is put back; 0 keeps it. */
    public static final Setting.Dec RESTORE_AFTER = seconds("afterlife.restore_after", 30, 86400);
    /** Seconds a spawner stays sealed after Ronova's death passes it; 0 turns sealing off. */
    public static final Setting.Dec SPAWNER_SEAL = seconds("afterlife.spawner_seal", 7.5, 3600);

    /*──────────────── files & sync ────────────────*/

    private static final Path FILE =
            Services.PLATFORM.configDir().resolve("ronova.jsonc");

    /** True while the values are the server's, not the local file's. */
    private static boolean remote;

    /**
     * Set on server start and cleared on stop. While null, broadcast() sends nothing.
     */
    private static @Nullable MinecraftServer server;

    private RonovaConfig() {}

    /** Every setting, in a stable order. */
    public static Collection<Setting<?>> all() { return Collections.unmodifiableCollection(ALL.values()); }

    public static @Nullable Setting<?> get(String key) { return ALL.get(key); }

    /** Categories in registration order. */
    public static List<String> categories() {
        // distinct() keeps first occurrences, so categories follow the registration order of their
        // first setting.
        return ALL.values().stream().map(Setting::category).distinct().toList();
    }

    /** Groups in registration order. */
    public static List<String> groups() {
        return ALL.values().stream().map(Setting::group).distinct().toList();
    }

    public static Path file() { return FILE; }

    public static boolean isRemote() { return remote; }

    /*──────────────── gates consulted by the mechanics ────────────────*/

    /** Whether an ability is usable at all (master switch + its own). */
    public static boolean allows(Identifier abilityId) {
        // Ids with no registered switch are gated only by the master switch.
        var s = ABILITY.get(abilityId.toString());
        return ABILITIES.get() && (s == null || s.get());
    }

    public static boolean autoShield() { return ABILITIES.get() && AUTO_SHIELD.get(); }

    public static boolean escape() { return ABILITIES.get() && ESCAPE.get(); }

    public static boolean flight() { return ABILITIES.get() && FLIGHT.get(); }

    public static boolean canHit(Entity e) {
        // Players are tested first, so a player never falls under the monster or animal rules.
        if (e instanceof Player) return HIT_PLAYERS.get();
        // Any entity that is neither a player nor an Enemy counts as an animal.
        return e instanceof Enemy ? HIT_MONSTERS.get() : HIT_ANIMALS.get();
    }

    /*──────────────── editing ────────────────*/

    public enum Result { OK, UNKNOWN, INVALID }

    /** Parse {@code text} into {@code key}. The one entry point for every editor. */
    public static Result set(String key, String text) {
        // Unknown keys and unparsable values leave the setting untouched and skip both the save
        // and the broadcast.
        var s = ALL.get(key);
        if (s == null) return Result.UNKNOWN;
        if (!setParsed(s, text)) return Result.INVALID;
        changed();
        return Result.OK;
    }

    /**
     * The typed helper lets parse's result be passed back into the same setting's set().
     */
    private static <T> boolean setParsed(Setting<T> s, String text) {
        var v = s.parse(text);
        if (v == null) return false;
        s.set(v);
        return true;
    }

    public static void reset(Setting<?> s) { resetOne(s); changed(); }

    /**
     * Resets everything, then saves and broadcasts once rather than once per setting.
     */
    public static void resetAll() { ALL.values().forEach(RonovaConfig::resetOne); changed(); }

    private static <T> void resetOne(Setting<T> s) { s.set(s.def()); }

    /*──────────────── persistence ────────────────*/

    public static void reload() {
        // Cleared before loading so that later edits save to the local file again.
        remote = false; // the local file applies again
        ConfigFile.load(FILE, ALL.values());
        // Saving right after loading writes the values exactly as they were loaded.
        ConfigFile.save(FILE, ALL.values()); // write the file back
        broadcast();
    }

    private static void changed() {
        // While a server's values are in force, edits must not overwrite the local file with them.
        // The broadcast still runs, but it reaches no one when server is null.
        if (!remote) ConfigFile.save(FILE, ALL.values());
        broadcast();
    }

    /*──────────────── sync ────────────────*/

    /** The wire format: every setting by key, plus every player's chosen
     * look, in one snapshot. */
    public static String toJson() {
        // Setting keys go at the top level. Player looks sit under "_looks", which has no dot and
        // so can never collide with a setting key.
        var o = new JsonObject();
        for (var s : ALL.values()) o.add(s.key, json(s));
        o.add("_looks", PlayerLooks.toJson());
        return o.toString();
    }

    private static <T> JsonElement json(Setting<T> s) { return s.toJson(s.get()); }

    /** Apply a server snapshot. Unknown keys are skipped; invalid values fall back to the default. */
    public static void applyRemote(String json) {
        // Gson throws if the text is not a JSON object; nothing has been applied at that point.
        var o = JsonParser.parseString(json).getAsJsonObject();
        for (var s : ALL.values()) {
            var el = o.get(s.key);
            // A key missing from the snapshot keeps its current value. A key that is present but
            // invalid falls back to the default.
            if (el != null) setJson(s, el);
        }
        PlayerLooks.fromJson(o.get("_looks"));
        // Set last, after every value and look has been applied.
        remote = true;
    }

    private static <T> void setJson(Setting<T> s, JsonElement el) {
        var v = s.fromJson(el);
        s.set(v != null ? v : s.def());
    }

    /** Leave a server: the values are that server's, not ours. */
    public static void restoreLocal() {
        // Does nothing unless a snapshot was applied, so calling it twice or on a local world is
        // harmless.
        if (remote) { remote = false; ConfigFile.load(FILE, ALL.values()); PlayerLooks.clear(); }
    }

    private static void broadcast() {
        // The field is read once so the null check and the use see the same value.
        var s = server;
        if (s == null) return;
        var p = new ConfigSyncPayload(toJson());
        // One payload instance is built and sent to every player.
        for (var pl : s.getPlayerList().getPlayers()) Services.NETWORK.sendToPlayer(pl, p);
    }

    /*──────────────── server side: command + edits ────────────────*/

    /** The singleplayer owner or a gamemaster-level operator. */
    public static boolean mayEdit(ServerPlayer p) {
        // Either the singleplayer owner or anyone passing the gamemaster permission check may
        // edit.
        var s = p.level().getServer();
        return s.isSingleplayerOwner(p.nameAndId())
                || Commands.LEVEL_GAMEMASTERS.check(p.permissions());
    }

    /** Server side: validate and apply a panel edit, then broadcast.
     * Keys {@code _look} arrive from any player, for themselves only. */
    public static void handleEdit(ServerPlayer p, String key, String value) {
        // Checked before the permission test, so any player can change their own look. A rejected
        // look causes no broadcast.
        if ("_look".equals(key)) {
            if (PlayerLooks.set(p.getUUID(), value)) broadcast();
            return;
        }
        if (!mayEdit(p)) {
            p.sendSystemMessage(Component.translatableWithFallback(
                    "ronova.config.no_permission", "Only operators can change Ronova settings"), true);
            return;
        }
        // "*" resets every setting, and an empty value resets just the named key.
        if ("*".equals(key)) resetAll();
        else if (value.isEmpty()) { var s = ALL.get(key); if (s != null) reset(s); }
        else if (set(key, value) != Result.OK) {
            p.sendSystemMessage(Component.literal("ronova config: " + key + " = " + value + " ?"), true);
            broadcast(); // re-sync so the panel row snaps back
            return;
        }
        // Reached only after a successful edit or reset; an empty value is logged as "(default)".
        Ronova.LOGGER.info("ronova config: {} set {} = {}", p.getScoreboardName(), key, value.isEmpty() ? "(default)" : value);
    }

    /*──────────────── wiring ────────────────*/

    /** Loads the file and wires sync and the config command. */
    public static void register() {
        // Loaded at startup so a client has its local values before any server exists.
        ConfigFile.load(FILE, ALL.values());

        // The file is reloaded per server start, which also rewrites it and broadcasts.
        Services.SERVER.onServerStarted(s -> { server = s; reload(); });
        // Looks belong to one server session and are dropped when it stops.
        Services.SERVER.onServerStopped(s -> { server = null; PlayerLooks.clear(); });
        // A joining player gets the full snapshot; others are not resent anything.
        Services.SERVER.onPlayerJoin(p ->
                Services.NETWORK.sendToPlayer(p, new ConfigSyncPayload(toJson())));

        ConfigCommand.register();
    }
}
