package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The loader builds are release builds: the dev defaults and dev classes come only with a dev start. */
class DevBuildStartTest {
    @Test
    void releaseStartHasReleaseDefaultsAndDevStartTheDevOnes() throws Exception {
        StartRun release = StartRun.run("fabric", "/ronova config abilities.mortification.cooldown");
        assertTrue(release.step(1).contains("[chat]   Mortification · Cooldown = 60") && release.step(1).contains("default: 60"), release::toString);
        assertFalse(release.has("AfterlifeTestCommands"), release::toString);
        StartRun dev = StartRun.dev("fabric", "/ronova config abilities.mortification.cooldown");
        assertTrue(dev.step(1).contains("[chat]   Mortification · Cooldown = 0") && dev.step(1).contains("default: 0"), dev::toString);
        assertFalse(dev.has("\tat ") || release.has("\tat "), dev::toString);
    }

    /** The stage director (a dev class) runs stage/commands.txt; a scheduled command may itself schedule one, as a nested {@code at}. */
    @Test
    void stageScheduledCommandSchedulesAnother() throws Exception {
        Path game = Files.createDirectories(Files.createTempDirectory("ronova-fabric").resolve("game"));
        Files.writeString(Files.createDirectories(game.resolve("stage")).resolve("commands.txt"), "at 0 at 0 manual doppel\n");
        StartRun dev = StartRun.run(List.of("-Dhost.dev=" + Path.of("target", "dev").toAbsolutePath(), "-Dhost.gameDir=" + game),
                "fabric", "tick 40", "screen");
        assertTrue(dev.after("screen").contains("[screen] Take the look of another player."), dev::toString);
        assertFalse(dev.has("\tat "), dev::toString);
    }
}
