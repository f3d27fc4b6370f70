/*
 * Checks ConfigFile's reading and writing against four settings in a JUnit temporary folder: each
 * test writes text to one ronova.jsonc through load, which hands that file and the setting list to
 * ConfigFile.load, then reads the settings back. JUnit makes a new instance for every test, so
 * each test starts from the defaults given here, while later loads within one test meet the values
 * left by earlier ones.
 */
package dev.mian.ronova.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config rules every job reads: lenient reading, defaults on bad values, the renamed key, write and read back. */
class ConfigFileTest {
    @TempDir Path dir;

    private final Setting.Bool flight = new Setting.Bool("general.flight", true);
    private final Setting.Dec regrow = new Setting.Dec("general.nature_regrow_seconds", 180, 1, 86400, "s");
    private final Setting.Int damage = new Setting.Int("abilities.beam.damage", 40, 0, 1000, "hp");
    private final Setting.Choice look = new Setting.Choice("general.look", "full", "full", "none");
    private final List<Setting<?>> all = List.of(flight, regrow, damage, look);

    private void load(String text) throws Exception {
        Path file = dir.resolve("ronova.jsonc");
        Files.writeString(file, text);
        ConfigFile.load(file, all);
    }

    @Test
    void lenientFileWithCommentsAndTrailingCommasLoads() throws Exception {
        // A header comment, comments inside objects and trailing commas after last members are all
        // accepted.
        load("// header\n{\n \"general\": {\n  // a comment\n  \"flight\": false,\n  \"look\": \"none\",\n },\n"
                + " \"abilities\": { \"beam\": { \"damage\": 7, }, },\n}\n");
        assertEquals(false, flight.get());
        assertEquals("none", look.get());
        assertEquals(7, damage.get());
    }

    @Test
    void invalidOrOutOfRangeValuesFallBackToDefaults() throws Exception {
        // This first load sets flight to false, so reading true after the next load shows a bad
        // value resets to the default rather than keeping the earlier one.
        load("{\"general\": {\"flight\": false}, \"abilities\": {\"beam\": {\"damage\": 5000}}}");
        load("{\"general\": {\"flight\": \"maybe\", \"look\": \"odd\"}, \"abilities\": {\"beam\": {\"damage\": 5000}}}");
        assertEquals(true, flight.get());
        assertEquals("full", look.get());
        assertEquals(40, damage.get());
        // Text that is not JSON leaves damage at its default 40 and throws nothing out of load.
        load("{ not json");
        assertEquals(40, damage.get());
    }

    @Test
    void renamedMinutesKeyIsReadAsSeconds() throws Exception {
        // 5 under the old minutes key becomes 5 × 60 = 300 seconds.
        load("{\"general\": {\"nature_regrow_minutes\": 5}}");
        assertEquals(300.0, regrow.get());
        // With both keys present the seconds key wins: 20, not 300.
        load("{\"general\": {\"nature_regrow_minutes\": 5, \"nature_regrow_seconds\": 20}}");
        assertEquals(20.0, regrow.get());
    }

    @Test
    void writtenFileReadsBackToTheSameValues() throws Exception {
        load("{\"general\": {\"flight\": false, \"look\": \"none\", \"nature_regrow_seconds\": 42.5},"
                + " \"abilities\": {\"beam\": {\"damage\": 9}}}");
        Path file = dir.resolve("ronova.jsonc");
        ConfigFile.save(file, all);
        // Every value is changed before reloading, so only the saved file can bring the old ones
        // back.
        flight.set(true); look.set("full"); regrow.set(1.0); damage.set(1);
        ConfigFile.load(file, all);
        assertEquals(false, flight.get());
        assertEquals("none", look.get());
        assertEquals(42.5, regrow.get());
        assertEquals(9, damage.get());
    }
}
