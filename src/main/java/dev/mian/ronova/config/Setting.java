package dev.mian.ronova.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * One setting: the value itself plus everything needed to parse, validate and
 * display it.
 */
public sealed abstract class Setting<T> permits Setting.Bool, Setting.Int, Setting.Dec, Setting.Choice {

    /**
     * Keys need at least one '.': category() and group() pass indexOf/lastIndexOf straight to
     * substring, which throws on -1.
     */
    public final String key;
    private final T def;
    private T value;

    Setting(String key, T def) {
        this.key = key;
        this.def = def;
        // Every setting starts at its default until a file or snapshot is applied.
        this.value = def;
    }

    public final T get() { return value; }

    public final T def() { return def; }

    /**
     * Stores without validation. Callers pass only parsed or decoded values, or def().
     */
    final void set(T v) { value = v; }

    /** {@code "abilities"} of {@code "abilities.beam.damage"} — the config's section. */
    public final String category() { return key.substring(0, key.indexOf('.')); }

    /** {@code "abilities.beam"} of {@code "abilities.beam.damage"}. */
    public final String group() { return key.substring(0, key.lastIndexOf('.')); }

    /** {@code "damage"} of {@code "abilities.beam.damage"}. */
    public final String name() { return key.substring(key.lastIndexOf('.') + 1); }

    /** Whether the key has more than two parts. */
    public final boolean inGroup() { return key.indexOf('.') != key.lastIndexOf('.'); }

    /** Lang key of this row's own name; grouped rows use
     * {@code ronova.config.field.<name>}, the rest {@code ronova.config.<key>}. */
    public final String nameKey() {
        // "abilities.beam.damage" → "ronova.config.field.damage", shared by every group's
        // "damage"; "general.flight" → "ronova.config.general.flight".
        return inGroup() ? "ronova.config.field." + name() : "ronova.config." + key;
    }

    /** Lang key of this key's group, or null when it has none. */
    @Nullable
    public final String groupKey() {
        return inGroup() ? "ronova.config." + group() : null;
    }

    /** Lang key of the help text under the title. */
    public final String descKey() { return "ronova.config." + key + ".desc"; }

    /** Group and name joined by a middle dot; ungrouped rows are just the name. */
    public final MutableComponent title() {
        var name = Component.translatable(nameKey());
        // groupKey() is non-null here because inGroup() holds.
        return inGroup() ? Component.translatable(groupKey()).append(" · ").append(name) : name;
    }

    /** Parse user input into a value, or null if it is not one. */
    @Nullable
    public abstract T parse(String in);

    /** Read a wire value, or null if foreign. */
    @Nullable
    public abstract T fromJson(JsonElement el);

    public abstract JsonElement toJson(T v);

    /** A value as the user should see and type it. */
    public String format(T v) { return String.valueOf(v); }

    /** What the value is allowed to be, for display. */
    public abstract String range();

    /** Suggestions for tab completion. */
    public abstract List<String> suggestions();

    public final String formatValue() { return format(value); }

    public static final class Bool extends Setting<java.lang.Boolean> {

        Bool(String key, boolean def) { super(key, def); }

        @Override
        public java.lang.@Nullable Boolean parse(String in) {
            // Locale.ROOT keeps lowercasing independent of the system locale. Input is not
            // trimmed, so " true" is rejected.
            return switch (in.toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes", "1" -> true;
                case "false", "off", "no", "0" -> false;
                default -> null;
            };
        }

        @Override
        public java.lang.@Nullable Boolean fromJson(JsonElement el) {
            // Only JSON booleans are accepted; the string "true" or the number 1 is not.
            return el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean() ? el.getAsBoolean() : null;
        }

        @Override public JsonElement toJson(java.lang.Boolean v) { return new JsonPrimitive(v); }

        @Override public String range() { return "true / false"; }

        @Override public List<String> suggestions() { return List.of("true", "false"); }
    }

    public static final class Int extends Setting<java.lang.Integer> {

        public final int min, max;
        public final String unit;

        Int(String key, int def, int min, int max, String unit) {
            super(key, def);
            this.min = min;
            this.max = max;
            this.unit = unit;
        }

        @Override
        public java.lang.@Nullable Integer parse(String in) {
            try {
                int v = java.lang.Integer.parseInt(in.trim());
                // Both bounds are inclusive.
                return v < min || v > max ? null : v;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public java.lang.@Nullable Integer fromJson(JsonElement el) {
            if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return null;
            double d = el.getAsDouble();
            // A whole-valued double like 5.0 becomes 5, while 5.5 or anything out of range becomes
            // null.
            if (d != Math.rint(d) || d < min || d > max) return null; // reject drift, never clamp it
            return (int) d;
        }

        @Override public JsonElement toJson(java.lang.Integer v) { return new JsonPrimitive(v); }

        @Override
        public String range() { return min + " … " + max + (unit.isEmpty() ? "" : " " + unit); }

        @Override public List<String> suggestions() {
            return List.of(String.valueOf(def()), String.valueOf(min), String.valueOf(max));
        }
    }

    public static final class Dec extends Setting<java.lang.Double> {

        public final double min, max;
        public final String unit;

        Dec(String key, double def, double min, double max, String unit) {
            super(key, def);
            this.min = min;
            this.max = max;
            this.unit = unit;
        }

        /**
         * Half-up rounding to one decimal, e.g. 2.26 → 22.6 → 23 → 2.3.
         */
        private static double round(double v) { return Math.round(v * 10) / 10.0; } // to 0.1

        @Override
        public java.lang.@Nullable Double parse(String in) {
            try {
                // Accepts a comma decimal separator, so "1,5" → 1.5. Rounding comes before the
                // range check, so 0.17 rounds to 0.2 and passes a minimum of 0.2.
                double raw = java.lang.Double.parseDouble(in.trim().replace(',', '.'));
                if (!java.lang.Double.isFinite(raw)) return null;
                double v = round(raw);
                return !java.lang.Double.isFinite(v) || v < min || v > max ? null : v;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public java.lang.@Nullable Double fromJson(JsonElement el) {
            if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return null;
            // File and wire values are rounded the same way as typed input.
            double v = round(el.getAsDouble());
            return !java.lang.Double.isFinite(v) || v < min || v > max ? null : v;
        }

        @Override
        public JsonElement toJson(java.lang.Double v) {
            // Whole values are written as integers, e.g. 180.0 → 180, while 1.4 stays 1.4.
            return v == Math.rint(v) ? new JsonPrimitive(v.longValue()) : new JsonPrimitive(v);
        }

        @Override
        public String format(java.lang.Double v) { return v == Math.rint(v) ? String.valueOf(v.longValue()) : String.valueOf(v); }

        @Override
        public String range() { return format(min) + " … " + format(max) + (unit.isEmpty() ? "" : " " + unit); }

        @Override public List<String> suggestions() {
            return List.of(format(def()), format(min), format(max));
        }

        /** Convenience for timing settings: seconds → whole ticks, rounded. */
        public int ticks() { return (int) Math.round(get() * 20); }
    }

    public static final class Choice extends Setting<String> {

        public final List<String> values;

        Choice(String key, String def, String... values) {
            super(key, def);
            // The list is immutable and rejects null. Its order is the order of display and
            // suggestions.
            this.values = List.of(values);
        }

        @Override
        public @Nullable String parse(String in) {
            String v = in.trim().toLowerCase(Locale.ROOT);
            // Input is trimmed and lowercased, so " Wings " → "wings". Allowed values must
            // therefore be lowercase to be reachable.
            return values.contains(v) ? v : null;
        }

        @Override
        public @Nullable String fromJson(JsonElement el) {
            // Reuses parse(), so snapshot strings are normalized and checked in the same way.
            return el.isJsonPrimitive() && el.getAsJsonPrimitive().isString() ? parse(el.getAsString()) : null;
        }

        @Override public JsonElement toJson(String v) { return new JsonPrimitive(v); }

        @Override public String range() { return String.join(" / ", values); }

        @Override public List<String> suggestions() { return values; }
    }
}
