package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
