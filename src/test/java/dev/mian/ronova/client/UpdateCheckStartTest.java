package dev.mian.ronova.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The update check at game start asks the release server stand-in; the manual, opened from the skill wheel, shows its answer. */
class UpdateCheckStartTest {
    private static final String[] MANUAL = {"/ronova grant Dev", "tick 200", "wait 10", "key key.ronova.wheel 6", "click 320 209", "screen"};

    @Test
    void newerReleaseForTheRunningLoaderShowsInTheManualFooter() throws Exception {
        // Newer than 1.0.0: a release for Fabric, a bigger one for Forge only, a beta and a release for another game version.
        Path data = Files.createTempFile("releases", ".json");
        Files.writeString(data, "{\"ronova-ruler-of-death\": ["
                + release("1.2.0", "release", "fabric", "stand-in") + "," + release("1.5.0", "release", "forge", "stand-in") + ","
                + release("1.4.0", "beta", "fabric", "stand-in") + "," + release("1.6.0", "release", "fabric", "other") + "]}");
        StartRun r = StartRun.run(List.of("-Dhost.releases=" + data), "fabric", MANUAL);
        assertTrue(r.step(6).contains("[screen] Update available: 1.2.0 (you have 1.0.0)"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    @Test
    void disabledCheckMakesNoRequest() throws Exception {
        Path game = Files.createTempDirectory("ronova-fabric");
        Files.createDirectories(game.resolve("config/ronova"));
        Files.writeString(game.resolve("config/ronova/update_check.txt"), "enabled=false\n");
        StartRun r = StartRun.run(List.of("-Dhost.gameDir=" + game), "fabric", MANUAL);
        assertTrue(r.step(6).contains("[screen] Ronova: Ruler of Death"), r::toString);
        assertFalse(r.has("[release server]") || r.has("Update available"), r::toString);
    }

    private static String release(String version, String type, String loader, String game) {
        return "{\"version_number\": \"" + version + "\", \"version_type\": \"" + type + "\", \"loaders\": [\"" + loader
                + "\"], \"game_versions\": [\"" + game + "\"]}";
    }
}
