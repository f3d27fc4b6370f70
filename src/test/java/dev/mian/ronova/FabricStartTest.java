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
                "/ronova revoke", "tick 100", "/ronova who");
        assertTrue(r.has("Ronova, Ruler of Death: ready"), r::toString);
        assertTrue(Files.readString(r.dir.resolve("config/ronova.jsonc")).contains("\"abilities\""), r::toString);
        assertTrue(r.after("/ronova grant Dev").contains("[chat] Dev is becoming Ronova…"), r::toString);
        assertTrue(r.after("/ronova grant Dev").contains("[chat] A grant is already in progress"), r::toString);
        assertTrue(r.after("tick 100").contains("[payload] s2c ronova:status"), r::toString);
        assertTrue(r.after("/ronova who").startsWith("> /ronova who\n[chat] Ronova: Dev"), r::toString);
        assertTrue(r.after("/ronova revoke").contains("[chat] Ronova's power is being taken away…"), r::toString);
        assertTrue(r.has("> /ronova who\n[chat] No one is Ronova"), r::toString);
        assertTrue(Files.exists(r.dir.resolve("world/ronova.json")), r::toString);
        assertTrue(!r.has("\tat "), r::toString);
    }
}
