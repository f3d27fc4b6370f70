package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The dead land a Death Wave leaves: a doom zone where no spawn is allowed, naturally or from a spawner. */
class DoomZoneStartTest {
    /**
     * The bot's wave of radius 70 leaves a doom zone around it. Dark spots under stone roofs on the ground (60 below) and
     * spawners given a zombie egg, inside the zone and 100 blocks off: zombies come only outside.
     */
    @Test
    void noZombieSpawnsInsideADoomZoneAndOutsideTheyDo() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/ronova config abilities.death_wave.max_radius 70", "/ronovabot use death_authority", "/ronovabot use death_wave 6", "tick 125",
                "/setblock 0 -58 3 stone", "/setblock 1 -58 3 stone", "/setblock 0 -58 4 stone", "/setblock 1 -58 4 stone",
                "/setblock -100 -58 0 stone", "/setblock -99 -58 0 stone", "/setblock -100 -58 1 stone", "/setblock -99 -58 1 stone",
                "/setblock 0 1 2 spawner", "/give Dev zombie_spawn_egg 2", "key key.use",
                "/setblock 100 1 2 spawner", "/tp 100.5 0 0.5", "key key.use", "/tp 0.5 0 0.5", "tick 300",
                "/execute if entity @e[type=zombie,distance=..65]", "/tp 100.5 0 0.5", "/execute if entity @e[type=zombie,distance=..5]",
                "/tp -99.5 -60 0.5", "/execute if entity @e[type=zombie,distance=..5]");
        assertTrue(r.step(7).contains("fx=ronova:doom_zone, entityId=-1") && r.step(7).contains("aux=(70.0, 6000.0, 0.0)"), r::toString);
        // Inside the zone: neither the spawner nor the dark spot under the bot got a zombie.
        assertTrue(r.step(24).contains("[chat] Test failed"), r::toString);
        // Outside: the spawner's (one at its first countdown, one 200 ticks on) and the dark spot's.
        assertTrue(r.step(26).contains("[chat] Test passed, count: 2"), r::toString);
        assertTrue(r.step(28).contains("[chat] Test passed, count: "), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
