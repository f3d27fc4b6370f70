package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** Dev's Sealing seals a spawner nearby: the seal's effect reaches Dev, and the spawner's countdown stands still until the seal runs out. */
class SpawnerSealStartTest {
    @Test
    void sealingHoldsASpawnerUntilTheSealRunsOut() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova grant Dev", "/ronova config afterlife.spawner_seal 3", "/setblock 3 0 3 minecraft:spawner",
                "/data get block 3 0 3", "tick 100", "key key.ronova.wheel 10", "key key.keyboard.8", "tick 160",
                "/data get block 3 0 3", "tick 40", "/data get block 3 0 3", "tick 40", "/data get block 3 0 3");
        assertTrue(r.step(4).contains("[chat] Block data at 3, 0, 3: {Delay:20s}"), r::toString);
        assertTrue(r.step(7).contains("AbilityRequestPayload[abilityId=ronova:mortify"), r::toString);
        // Sealed at the shatter for 3 s (60 ticks).
        assertTrue(r.step(8).contains("fx=ronova:spawner_seal, entityId=1, pos=(3.5, 0.5, 3.5), aux=(60.0, 1.0, 0.0)"), r::toString);
        int sealed = delay(r.step(9)), held = delay(r.step(11)), after = delay(r.step(13));
        assertEquals(sealed, held, r::toString);
        assertTrue(after < held && after > held - 40, r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** The bot's Death Wave of radius 15 seals a spawner in the next chunk, whose centre lies just past the radius's edge. */
    @Test
    void deathWaveSealsASpawnerAcrossAChunkEdgeNearItsFront() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/ronova config abilities.death_wave.max_radius 15", "/setblock 16 0 0 minecraft:spawner", "/tp 0.9 0 0.5",
                "/ronovabot here", "/ronovabot use death_authority", "/ronovabot use death_wave 6", "tick 180");
        assertTrue(r.step(10).contains("fx=ronova:spawner_seal, entityId=3, pos=(16.5, 0.5, 0.5)"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    private static int delay(String step) {
        Matcher m = Pattern.compile("\\{Delay:(\\d+)s}").matcher(step);
        assertTrue(m.find(), step);
        return Integer.parseInt(m.group(1));
    }
}
