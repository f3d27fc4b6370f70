package dev.mian.ronova.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;

import net.minecraft.SharedConstants;

/**
 * One-shot "is there a newer release?" check against Modrinth's public API on
 * game start, for the loader and Minecraft version you're actually running.
 *
 * <p>It's a plain GET to {@code api.modrinth.com} to learn if a newer build
 * exists for your loader and Minecraft version. Turn it off by setting
 * {@code enabled=false} in {@code config/ronova/update_check.txt}, which is
 * generated on first launch with a short explanation above that line. The
 * check is skipped when the version still holds unsubstituted build variables.
 */
public final class UpdateCheck {
    private UpdateCheck() {}

    private static final String PROJECT = "ronova-ruler-of-death";
    // The project's files page on CurseForge
    public static final String PAGE =
        "https://www.curseforge.com/minecraft/mc-mods/" + PROJECT + "/files";

    private static final Path FILE =
        Services.PLATFORM.configDir().resolve("ronova/update_check.txt");

    /**
     * Written from the HTTP client's completion thread and read from the game thread, hence
     * volatile; stays null until a strictly newer release is found.
     */
    private static volatile String newer;
    private static String current = "?";

    /** Newer version string when this install is behind, else null. */
    public static String newer() {
        return newer;
    }

    /** Test/dev hook: pretend the check found {@code v} (null clears). */
    public static void fake(String v) {
        // Blank, "off" or null all clear the fake result, so newer() reports nothing.
        newer = v == null || v.isBlank() || v.equals("off") ? null : v;
    }

    public static String current() {
        return current;
    }

    public static void start() {
        // Unsubstituted build variables (plain gradle run) are not a version
        current = ownVersion();
        // current is set before the early return so current() reports the installed version even
        // when no request is made.
        if (!enabled() || current.contains("$")) return;
        String loader = Services.PLATFORM.name();
        String mc = SharedConstants.getCurrentVersion().name();
        // Modrinth takes both filters as JSON arrays, URL-encoded, e.g. loaders=["fabric"] becomes
        // loaders=%5B%22fabric%22%5D.
        String url = "https://api.modrinth.com/v2/project/" + PROJECT + "/version"
            + "?loaders=" + enc("[\"" + loader + "\"]")
            + "&game_versions=" + enc("[\"" + mc + "\"]");
        HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("User-Agent", "ExampleDev/ronova/" + current + " (update check)")
            .GET().build();
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .whenComplete((resp, err) -> {
                // On a transport error resp is null, so err is checked first; any failure only
                // logs and leaves newer null.
                if (err != null || resp.statusCode() != 200) {
                    Ronova.LOGGER.info("ronova update check: {}",
                        err != null ? err.toString() : "HTTP " + resp.statusCode());
                    return;
                }
                try {
                    // Newest release for this loader + game version wins
                    String best = null;
                    var arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    for (var e : arr) {
                        var v = e.getAsJsonObject();
                        // Only "release" entries count; a missing field throws and lands in the
                        // catch below.
                        if (!"release".equals(v.get("version_type").getAsString())) continue;
                        String num = v.get("version_number").getAsString();
                        if (best == null || compare(num, best) > 0) best = num;
                    }
                    // The newest release must be strictly greater than the installed version; an
                    // equal or older one leaves newer untouched.
                    if (best != null && compare(best, current) > 0) newer = best;
                    Ronova.LOGGER.info("ronova update check ({} {}): installed {}, latest {}",
                        loader, mc, current, best);
                } catch (Exception e) {
                    Ronova.LOGGER.info("ronova update check: bad answer {}", e.toString());
                }
            });
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean enabled() {
        try {
            // First launch writes the default file and counts as enabled.
            if (!Files.exists(FILE)) {
                Files.createDirectories(FILE.getParent());
                Files.writeString(FILE,
                    "# Ronova: one request to api.modrinth.com at game start to see if a newer version\n"
                    + "# exists for your loader and Minecraft version. Set to false to turn it off.\n"
                    + "enabled=true\n");
                return true;
            }
            for (String line : Files.readAllLines(FILE)) {
                // Case and spaces are ignored, so "Enabled = FALSE" disables; any other content
                // leaves the check on.
                if (line.trim().replace(" ", "").equalsIgnoreCase("enabled=false")) return false;
            }
            return true;
        } catch (Exception e) {
            Ronova.LOGGER.warn("ronova update check config: {}", e.toString());
            return true;
        }
    }

    private static String ownVersion() {
        try (InputStream in = UpdateCheck.class.getResourceAsStream("/assets/ronova/version.txt")) {
            // A missing version resource yields "?".
            return in == null ? "?" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "?";
        }
    }

    /** Dot-separated numeric compare ("0.2.0" vs "0.10.0"); loosely suffix-aware. */
    static int compare(String a, String b) {
        // Splits on dots, hyphens and pluses, so "1.2.0-beta" gives parts 1, 2, 0, beta.
        String[] x = a.split("[.\\-+]"), y = b.split("[.\\-+]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing trailing parts count as "0": "1.2" equals "1.2.0".
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c;
            try {
                // Numeric parts compare as numbers, so 10 beats 2; a non-numeric part falls back
                // to text order, except that a missing part ranks above a suffix ("1.2.0" beats
                // "1.2.0-beta").
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = i >= x.length ? 1 : i >= y.length ? -1 : p.compareTo(q);
            }
            if (c != 0) return c;
        }
        return 0;
    }
}
