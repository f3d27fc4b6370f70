package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.StartRun;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The Forge and NeoForge starts: grant, status, who and config list, the bot's shield breaking under a beam, an escape on /kill, and the mod list's config door. */
class LoaderStartTest {
    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge"})
    void modLoadsAndRunsItsJobs(String loader) throws Exception {
        StartRun r = StartRun.run(loader, "/ronova grant Dev", "tick 100", "/ronova who", "/ronova config list",
                "/ronovabot spawn", "/ronovabot use beam", "tick 40",
                "/ronova config general.multiple true", "/ronova grant RonovaBot", "tick 100", "/ronovabot use shield 30", "key key.ronova.cast", "tick 10", "/kill", "modconfig");
        assertTrue(r.has("Ronova, Ruler of Death: ready") && r.has("Ronova, Ruler of Death: client ready"), r::toString);
        assertTrue(Files.exists(r.dir.resolve("config/ronova.jsonc")), r::toString);
        assertTrue(r.step(1).contains("[chat] Dev is becoming Ronova…"), r::toString);
        assertTrue(r.step(2).contains("[payload] s2c ronova:status") && r.step(2).contains("RonovaStatusPayload[ronovas=[380df991"), r::toString);
        assertTrue(r.step(3).contains("[chat] Ronova: Dev"), r::toString);
        assertTrue(r.step(4).contains("[chat] Ronova settings (") && r.step(4).contains("General   Abilities   Passive   Afterlife"), r::toString);
        assertTrue(r.step(5).contains("[chat] Spawned RonovaBot"), r::toString);
        assertTrue(r.step(6).contains("[chat] RonovaBot is not Ronova"), r::toString);
        // Dev's beam at the bot's raised shield: absorbed, it breaks; then /kill on Dev escapes.
        assertTrue(r.step(13).contains("fx=ronova:shield_break, entityId=3"), r::toString);
        assertTrue(r.step(14).contains("fx=ronova:escape, entityId=1"), r::toString);
        // the mod list opens the config screen through the factory the mod registered
        assertTrue(r.step(15).contains("[screen] Ronova — settings"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
