package dev.mian.ronova.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The look each player chose for themselves. Separate from {@link RonovaConfig} because it is not
 * an admin setting: it is per player.
 *
 * <p>Players who have not chosen fall back to "full".
 */
public final class PlayerLooks {

    /** The setting key for a player's look. */
    public static final String KEY = "_look";

    /** The JSON key of the table of all choices. */
    static final String JSON = "_looks";

    /**
     * Concurrent map, so players can be read and changed from different threads. It holds only
     * players who chose; everyone else falls back to "full".
     */
    private static final Map<UUID, String> CHOICE = new ConcurrentHashMap<>();

    private PlayerLooks() {
    }

    /**
     * The look of a player — "full" until they themselves have chosen a different one.
     */
    public static String of(UUID player) {
        return CHOICE.getOrDefault(player, "full");
    }

    /** Sets one player's own look. Returns whether it changed; false also for a value that is not among the looks. */
    static boolean set(UUID player, String v) {
        if (!RonovaConfig.LOOK.values.contains(v)) return false;
        // put returns the previous look, or null on a first choice, and a first choice always
        // counts as a change.
        return !v.equals(CHOICE.put(player, v));
    }

    /** All choices. Key = player UUID, value = look. */
    static JsonObject toJson() {
        var o = new JsonObject();
        CHOICE.forEach((id, v) -> o.addProperty(id.toString(), v));
        return o;
    }

    /** Replaces all choices with those from a loaded profile. Broken entries are simply skipped. */
    static void fromJson(JsonElement e) {
        // Anything but an object leaves the current choices as they are; they are cleared only
        // once a table is present.
        if (e == null || !e.isJsonObject()) return;
        CHOICE.clear();
        for (var entry : e.getAsJsonObject().entrySet()) {
            try {
                // A key that is not a UUID, or a value that is not a string, throws here and skips
                // only that entry.
                set(UUID.fromString(entry.getKey()), entry.getValue().getAsString());
            } catch (RuntimeException ignored) {
                // a broken line costs only this one choice
            }
        }
    }

    /** Forgets all choices. */
    public static void clear() {
        CHOICE.clear();
    }
}
