package dev.mian.ronova;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** What the client reaches besides keys and payloads: the raw mouse, client commands, the mod list's config door, the optional mods. */
class ClientDoorsStartTest {
    /** Death Authority (the wheel's 4th skill) opens Dev's rift, the use key dives into the realm, the attack key peeks. */
    private static final String[] INTO_REALM = {"/ronova grant Dev", "tick 200", "key key.attack", "key key.ronova.wheel 10",
            "key key.keyboard.4", "wait 40", "key key.use", "wait 60"};

    @Test
    void ownRealmPeekReadsTheMouseAndTheModListOpensTheConfigScreen() throws Exception {
        StartRun r = StartRun.run("fabric", concat(INTO_REALM, "hold key.attack", "tick 20", "release key.attack", "tick 5", "modconfig"));
        // the held button reads as held on the mouse: the peek stays open until it is released
        String held = r.each("hold key.attack").get(0) + r.each("tick 20").get(0);
        assertTrue(held.contains("AbilityRequestPayload[abilityId=ronova:realm_peek, release=false]") && held.contains("fx=ronova:realm_peek,")
                && !held.contains("realm_peek, release=true") && !held.contains("fx=ronova:realm_peek_end"), r::toString);
        assertTrue(r.each("release key.attack").get(0).contains("AbilityRequestPayload[abilityId=ronova:realm_peek, release=true]")
                && r.each("tick 5").get(0).contains("fx=ronova:realm_peek_end"), r::toString);
        assertTrue(r.each("modconfig").get(0).contains("[screen] Ronova — settings"), r::toString);
        assertTrue(r.has("[host] stopped") && !r.has("\tat "), r::toString);
        // without the start option no optional mod is present
        assertFalse(r.has("DistantHorizons") || r.has("EMF present"), r::toString);
    }

    @Test
    void perfCommandRunsOnTheClientAndLogsInTheGameFolder() throws Exception {
        StartRun r = StartRun.dev("fabric", "/ronovaperf start", "tick 30", "/ronovaperf mode old", "wait 30", "/ronovaperf stop");
        assertTrue(r.step(1).contains("[chat] ronova perf: запись → ronova_perf.log") && !r.step(1).contains("c2s"), r::toString);
        assertTrue(r.step(3).contains("[chat] ronova perf: режим ДО"), r::toString);
        assertTrue(r.step(5).contains("[chat] ronova perf: остановлено"), r::toString);
        String log = Files.readString(r.dir.resolve("ronova_perf.log"));
        assertTrue(log.startsWith("# ronova perf") && log.contains("MODE:old"), log);
    }

    /** Distant Horizons' clouds thin out under the rift's vortex (DhCloudMixin); its LODs hide under the sealing veil (DhLodHide). */
    @Test
    void optionalModsRunTheModsHooks() throws Exception {
        StartRun r = StartRun.run(List.of("-Dhost.optionalMods=true"), "fabric", "/ronova grant Dev", "tick 200", "key key.attack",
                "key key.ronova.wheel 10", "key key.keyboard.4", "wait 40", "key key.ronova.wheel 10", "key key.keyboard.8", "wait 60");
        assertTrue(r.has("EMF present"), r::toString);
        assertTrue(r.step(2).contains("DistantHorizons=64068, DistantHorizonsClouds=98304"), r::toString);
        assertTrue(frames(r.each("wait 40").get(0)).stream().anyMatch(f -> f.contains("DistantHorizons=") && !f.contains("DistantHorizonsClouds=98304")), r::toString);
        assertTrue(frames(r.each("wait 60").get(0)).stream().anyMatch(f -> f.contains("SealingFx") && !f.contains("DistantHorizons=")), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    private static List<String> frames(String out) { return out.lines().filter(l -> l.startsWith("[frame] vertices")).toList(); }

    private static String[] concat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
