package dev.mian.ronova.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import dev.mian.ronova.Ronova;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reading &amp; writing the config file. An error in a hand-edited file never becomes a crash.
 * Three rules hold it together:
 *
 * <ul>
 *   <li>JSON is read leniently and parsed inside the try block, so syntax errors land there instead
 *       of escaping as {@code JsonSyntaxException}.
 *   <li>Every setting is first reset to its default and then overwritten value by value, so a lost
 *       or incorrect key never leaves a leftover value from a previous load cycle.
 *   <li>The file is rewritten atomically (temp + rename).
 * </ul>
 */
final class ConfigFile {

    private ConfigFile() {
    }

    /**
     * Reads the whole file in over the defaults. Anything broken costs only the affected value, never the file.
     */
    static void load(Path file, Collection<Setting<?>> settings) {
        // Defaults go in before the file check, so a missing file, one that is not an object, and
        // an unreadable one all leave every setting at its default.
        for (Setting<?> s : settings) reset(s);
        if (!Files.isRegularFile(file)) return;

        JsonObject root;
        // The whole file is read up front, so an IOException from reading also lands in the catch
        // below and never escapes load.
        // Lenient reading takes // comments and NaN but not a comma before } or ], so those commas are dropped first.
        try (JsonReader reader = new JsonReader(new StringReader(Files.readString(file, StandardCharsets.UTF_8)
                .replaceAll(",(\\s*(?://[^\\n]*\\n\\s*)*[}\\]])", "$1")))) {
            reader.setStrictness(Strictness.LENIENT);
            // Parsing stays inside the try so syntax errors, even with lenient reading, are logged
            // and the defaults kept.
            var e = JsonParser.parseReader(reader);
            if (!e.isJsonObject()) {
                Ronova.LOGGER.warn("ronova config: {} is not a JSON object — defaults", file);
                return;
            }
            root = e.getAsJsonObject();
        } catch (Exception e) {
            Ronova.LOGGER.error("ronova config: cannot read {} — defaults ({})", file, e.toString());
            return;
        }

        // Collects every key this load accepts, including old renamed keys, so neither is reported
        // as unknown.
        List<String> known = new ArrayList<>();
        for (Setting<?> s : settings) {
            known.add(s.key);
            JsonElement value = at(root, s.key);
            Renamed old = RENAMED.get(s.key);
            if (old != null) {
                // Keep the value the admin chose: convert it from the old key's unit rather than
                // letting this setting fall back to its default. A value already set under the new
                // key always wins.
                known.add(old.key);
                JsonElement oldValue = at(root, old.key);
                if (value == null && oldValue != null
                        && oldValue.isJsonPrimitive() && oldValue.getAsJsonPrimitive().isNumber()) {
                    // The result is always a double: an old value of 5 minutes becomes 300.0
                    // seconds, so fromJson must accept a fractional number.
                    value = new JsonPrimitive(oldValue.getAsDouble() * old.scale);
                }
            }
            if (value == null) continue; // key is missing → default stays
            // On a rejected value the setting still holds the default set at the start of load.
            if (!read(s, value)) {
                Ronova.LOGGER.warn("ronova config: {} = {} is not valid ({}) — default {}",
                        s.key, value, s.range(), s.formatValue());
            }
        }
        unknown(root, "", known);
    }

    /** An older key and how its value carries over into the current one. */
    private record Renamed(String key, double scale) {}

    /** New key → old key. Values convert by the factor, so settings survive a rename. */
    private static final Map<String, Renamed> RENAMED = Map.of(
            "general.nature_regrow_seconds", new Renamed("general.nature_regrow_minutes", 60.0)
    );

    /** Navigates the nested object along a dotted key. Returns null when anything is missing or not an object. */
    private static JsonElement at(JsonObject root, String key) {
        JsonElement cur = root;
        for (String part : key.split("\\.")) {
            if (!cur.isJsonObject() || !cur.getAsJsonObject().has(part)) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur;
    }

    /**
     * Tells the admin about entries nothing knows. Objects that hold known settings are walked into,
     * so an unknown key inside one is reported by its full path; anything else unknown is reported
     * as a whole.
     */
    private static void unknown(JsonObject o, String prefix, List<String> known) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String key = prefix + e.getKey();
            if (known.contains(key)) continue;
            if (e.getValue().isJsonObject()
                    && known.stream().anyMatch(k -> k.startsWith(key + "."))) {
                unknown(e.getValue().getAsJsonObject(), key + ".", known);
            } else {
                Ronova.LOGGER.warn("ronova config: unknown setting {} — ignored", key);
            }
        }
    }

    private static <T> void reset(Setting<T> s) {
        s.set(s.def());
    }

    private static <T> boolean read(Setting<T> s, JsonElement e) {
        T value = s.fromJson(e);
        // fromJson signals an invalid value with null; the setting is left unchanged.
        if (value == null) return false;
        s.set(value);
        return true;
    }

    /**
     * Writes the file atomically, naming the setting, explaining it and showing its valid range. The
     * texts come from {@code en_us.json}, with inline English fallbacks.
     */
    static void save(Path file, Collection<Setting<?>> settings) {
        // Comments always in English (en_us.json), whatever language the client runs in.
        JsonObject lang = english();
        var b = new StringBuilder();
        line(b, "", text(lang, "ronova.config.file.header", "Ronova: Ruler of Death — server settings."));
        line(b, "", text(lang, "ronova.config.file.how", "The server (or the host of a single-player / LAN world) uses these and sends them to players."));
        line(b, "", text(lang, "ronova.config.file.edit", "Change them here, in game with /ronova config <setting> <value>, or in Mods → Ronova → Config."));
        line(b, "", text(lang, "ronova.config.file.reset", "Remove a line to return it to its default. After editing this file: /ronova config reload."));
        b.append("{\n");

        // distinct keeps the order of first appearance, so categories are written in the order the
        // settings come in.
        List<String> cats = settings.stream().map(Setting::category).distinct().toList();
        for (int ci = 0; ci < cats.size(); ci++) {
            String cat = cats.get(ci);
            if (ci > 0) b.append('\n');
            line(b, "\t", "=== " + text(lang, "ronova.config.category." + cat, cat) + " ===");
            String cd = text(lang, "ronova.config.category." + cat + ".desc", "");
            if (!cd.isEmpty()) line(b, "\t", cd);
            b.append("\t\"").append(cat).append("\": {\n");

            // A group named like its category is written flat; any other group becomes a nested
            // object named after the last dotted part of the group.
            List<String> groups = settings.stream().filter(s -> s.category().equals(cat))
                    .map(Setting::group).distinct().toList();
            for (int gi = 0; gi < groups.size(); gi++) {
                String g = groups.get(gi);
                List<Setting<?>> list = settings.stream().filter(s -> s.group().equals(g)).toList();
                boolean nested = !g.equals(cat);
                String ind = nested ? "\t\t\t" : "\t\t";
                if (nested) {
                    if (gi > 0) b.append('\n');
                    String gd = text(lang, "ronova.config." + g + ".desc", "");
                    line(b, "\t\t", "--- " + text(lang, "ronova.config." + g, g)
                            + (gd.isEmpty() ? "" : ": " + gd) + " ---");
                    // Only the last dotted part names the object: group "general.nature" becomes
                    // "nature" under "general".
                    b.append("\t\t\"").append(g.substring(g.lastIndexOf('.') + 1)).append("\": {\n");
                }
                for (int i = 0; i < list.size(); i++) {
                    Setting<?> s = list.get(i);
                    String name = text(lang, s.nameKey(), s.name());
                    String desc = text(lang, s.descKey(), "");
                    line(b, ind, name + (desc.isEmpty() ? "" : ": " + desc));
                    line(b, ind, "[" + s.range() + "]  default: " + format(s));
                    b.append(ind).append('"').append(s.name()).append("\": ").append(value(s));
                    // No trailing comma after a group's last value, so the written file is plain
                    // JSON.
                    b.append(i + 1 < list.size() ? ",\n" : "\n");
                }
                if (nested) {
                    b.append("\t\t}").append(gi + 1 < groups.size() ? ",\n" : "\n");
                } else if (gi + 1 < groups.size()) {
                    // Drops the newline line 182 wrote after the last value, then adds the comma
                    // in its place. The list is never empty here, because the group came from a
                    // setting.
                    b.setLength(b.length() - 1); // the group's last value needs a comma before the next group
                    b.append(",\n");
                }
            }
            b.append("\t}").append(ci + 1 < cats.size() ? ",\n" : "\n");
        }
        b.append("}\n");

        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the same directory, so the move stays on one file system. If
            // the atomic move fails, the IOException is logged and the old file is kept.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, b, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Ronova.LOGGER.error("ronova config: cannot write {} ({})", file, e.toString());
        }
    }

    private static <T> String format(Setting<T> s) {
        return s.format(s.def());
    }

    private static <T> String value(Setting<T> s) {
        return s.toJson(s.get()).toString();
    }

    /** A comment line, wrapped at word boundaries to {@link #WRAP} characters. */
    private static void line(StringBuilder b, String indent, String text) {
        var cur = new StringBuilder();
        for (String w : text.split(" ")) {
            // A tab counts as 4 columns and "// " as 3. With two tabs, text starts at column 11. A
            // single word longer than the limit still gets its own line.
            if (cur.length() > 0 && indent.length() * 4 + 3 + cur.length() + 1 + w.length() > WRAP) {
                b.append(indent).append("// ").append(cur).append('\n');
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(w);
        }
        b.append(indent).append("// ").append(cur).append('\n');
    }

    private static final int WRAP = 112;

    private static String text(JsonObject lang, String key, String fallback) {
        JsonElement e = lang.get(key);
        // Newlines become spaces: a line break would push the rest of the text outside its //
        // comment and break the file.
        return e != null && e.isJsonPrimitive() ? e.getAsString().replace("\n", " ") : fallback;
    }

    /**
     * The English server lang file. Missing or unreadable → empty, and every call falls back to its
     * inline English default.
     */
    private static JsonObject english() {
        try (InputStream in = ConfigFile.class.getResourceAsStream("/assets/ronova/lang/en_us.json")) {
            // A lang file that is not an object throws here and ends in the catch, so the result
            // is empty.
            if (in != null) return JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            Ronova.LOGGER.warn("ronova config: no English texts for comments ({})", e.toString());
        }
        return new JsonObject();
    }
}
