/*
 * Keeps one string choice from a fixed list in a file under the ronova config folder. get reads
 * the file once and caches the result, falling back to the default, while set caches and saves any
 * allowed value.
 */
package dev.mian.ronova.client.config;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Small client-only persisted choice, one value in
 * {@code config/ronova/<file>}. Read lazily; unknown values fall back to the
 * default.
 */
public final class ClientChoice {
    /** Allowed values. */
    public final List<String> values;
    public final String def;
    private final String file;
    private @Nullable String value;

    public ClientChoice(String file, List<String> values, String def) {
        this.file = file;
        this.values = values;
        this.def = def;
    }

    private Path path() {
        return Services.PLATFORM.configDir().resolve("ronova").resolve(file);
    }

    /**
     * The first call sets the default first, so a missing file, read error or unlisted value
     * leaves def cached. The text is trimmed and lowercased, so " Dark\n" becomes "dark", which is
     * kept only if values holds it. Later file edits go unseen.
     */
    public String get() {
        if (value == null) {
            value = def;
            try {
                Path f = path();
                if (Files.exists(f)) {
                    String v = Files.readString(f, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
                    if (values.contains(v)) value = v;
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("{}: {}", file, e.toString());
            }
        }
        return value;
    }

    /**
     * Unlisted values are dropped without a log. The cache is updated before writing, so a failed
     * write still changes get for this session.
     */
    public void set(String v) {
        if (!values.contains(v)) return;
        value = v;
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), v + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Ronova.LOGGER.warn("{}: {}", file, e.toString());
        }
    }
}
