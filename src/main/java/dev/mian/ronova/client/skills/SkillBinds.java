package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * What a skill key press does: cast, or only select. The choice is kept as one
 * word in {@code ronova/binds.txt} under the config directory and read lazily.
 */
public final class SkillBinds {
    /** cast = the press casts; select = the press never casts. */
    public static final List<String> VALUES = List.of("cast", "select");
    /**
     * Null until first read, then cached for the session. The file is not re-read afterwards.
     */
    private static @Nullable String mode;

    private SkillBinds() {}

    private static Path file() {
        return Services.PLATFORM.configDir().resolve("ronova").resolve("binds.txt");
    }

    public static String mode() {
        if (mode == null) {
            // Defaults to cast when the file is missing, unreadable, or holds an unknown word.
            mode = "cast";
            try {
                Path f = file();
                if (Files.exists(f)) {
                    String v = Files.readString(f, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
                    if (VALUES.contains(v)) mode = v;
                }
            } catch (Exception e) {
                Ronova.LOGGER.warn("binds.txt: {}", e.toString());
            }
        }
        return mode;
    }

    public static void setMode(String v) {
        // Words outside VALUES are ignored and leave mode unchanged.
        if (!VALUES.contains(v)) return;
        // Set before the write, so a failed write still changes the mode for this session.
        mode = v;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), v + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Ronova.LOGGER.warn("binds.txt: {}", e.toString());
        }
    }

    public static boolean casts() {
        return mode().equals("cast");
    }
}
