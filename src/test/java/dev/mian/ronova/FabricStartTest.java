package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The mod loads on the Fabric stand-in and its status jobs run from the console. */
class FabricStartTest {
    @Test
    void grantWhoRevokeWithStatusFileAndPayload() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "/ronova grant Dev", "tick 100", "/ronova who",
                "/ronova revoke", "tick 100", "/ronova who", "/ronova config nosuch.key 1", "/ronova config abilities.beam.range 5",
                "/ronova config abilities.beam false", "/ronova config abilities.beam.range 64");
        assertTrue(r.has("Ronova, Ruler of Death: ready"), r::toString);
        assertTrue(Files.readString(r.dir.resolve("config/ronova.jsonc")).contains("\"abilities\""), r::toString);
        assertTrue(r.after("/ronova grant Dev").contains("[chat] Dev is becoming Ronova…"), r::toString);
        assertTrue(r.after("/ronova grant Dev").contains("[chat] A grant is already in progress"), r::toString);
        assertTrue(r.after("tick 100").contains("[payload] s2c ronova:status"), r::toString);
        assertTrue(r.after("/ronova who").startsWith("> /ronova who\n[chat] Ronova: Dev"), r::toString);
        assertTrue(r.after("/ronova revoke").contains("[chat] Ronova's power is being taken away…"), r::toString);
        assertTrue(r.has("> /ronova who\n[chat] No one is Ronova"), r::toString);
        assertTrue(Files.exists(r.dir.resolve("world/ronova.json")), r::toString);
        // /ronova config: an unknown key and an out-of-range value are refused and change nothing; a group name stands for
        // its enabled flag; an accepted value is saved and sent to the players
        assertTrue(r.after("/ronova config nosuch.key 1").contains("[chat] Unknown setting nosuch.key"), r::toString);
        assertTrue(r.after("/ronova config abilities.beam.range 5").contains("[chat] Crimson Beam · Range: «5» is not allowed (16 … 1000 blocks)"), r::toString);
        assertTrue(r.after("/ronova config abilities.beam.range 64").contains("\"abilities.beam.range\":64"), r::toString);
        String file = Files.readString(r.dir.resolve("config/ronova.jsonc"));
        assertTrue(file.matches("(?s).*\"beam\": \\{\\s*(//[^\n]*\\s*)*\"enabled\": false.*\"range\": 64.*"), file);
        assertTrue(!r.has("\tat "), r::toString);
    }
}
