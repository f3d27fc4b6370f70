package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The crimson beam fired by the bot at Eve, 29 blocks off: it reads its range and damage settings. */
class CrimsonBeamStartTest {
    @Test
    void beamReadsItsRangeAndDamageSettings() throws Exception {
        StartRun r = StartRun.run("fabric", "join Eve", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/tp 0.5 0 30.5", "/ronovabot here", "/tp 6.5 0 36.5", "/ronovabot look at 0.5 0.9 0.5", "tick 1",
                "/ronova config abilities.beam.range 16", "/ronovabot use beam 2", "tick 60",
                "/ronova config abilities.beam.range 500", "/ronova config abilities.beam.damage 10",
                "/ronovabot use beam", "tick 20", "/ronovabot use beam", "tick 20");
        // Range 16: the full beam ends 16 blocks out and its blast there misses Eve, who lives.
        String range = r.step(12);
        assertTrue(range.contains("beam (full) fired") && range.contains(" -> (0.82") && range.contains(", 13.80"), r::toString);
        assertTrue(range.contains("beam blast at") && range.contains("(0 victims)") && !range.contains("ash_death"), r::toString);
        // Damage 10: the first hit hurts Eve (20 hp) without killing her, the second kills her.
        assertTrue(r.step(16).contains("beam head hit 1") && !r.step(16).contains("ash_death"), r::toString);
        assertTrue(r.step(18).contains("fx=ronova:ash_death, entityId=3, pos=(0.5, 0.0, 0.5)"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
