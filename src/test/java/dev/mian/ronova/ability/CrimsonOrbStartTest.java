package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The crimson orb thrown by the bot: its flight at 3 blocks a tick, the burst at the range's end, on a block and on a body. */
class CrimsonOrbStartTest {
    @Test
    void orbFliesAndBurstsAtRangeEndOnBlockAndOnBody() throws Exception {
        StartRun r = StartRun.run("fabric", "join Eve", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100",
                "/tp 2.5 0 17.2", "/ronovabot here", "/ronova config abilities.orb.range 16", "/ronovabot use orb",
                "tick 5", "tick 1",
                "/ronova config abilities.orb.range 500", "/ronovabot look at 2.82 -60 6", "tick 1", "/ronovabot use orb", "tick 30",
                "/ronovabot look at 2.82 1.25 -100", "tick 1", "/tp 2.6 0 5", "/ronovabot use orb", "tick 5");
        // Thrown from the bot's right hand along its look (-z); no burst while in flight.
        assertTrue(r.step(8).contains("fx=ronova:orb_fire, entityId=4, pos=(2.82, 1.2499999713897705, 16.5), aux=(-2.4"), r::toString);
        assertFalse(r.step(9).contains("orb_blast"), r::toString);
        // Range 16 runs out on the 6th tick: a burst in the air (no face) kills Eve, 2.3 blocks off the path.
        String air = r.step(10);
        assertTrue(air.contains("fx=ronova:orb_blast, entityId=4, pos=(2.819") && air.contains(", 0.5), aux=(0.0, 0.0, 0.0)"), r::toString);
        assertTrue(air.contains("fx=ronova:ash_death, entityId=3, pos=(0.5, 0.0, 0.5)") && air.contains("(1 victims)"), r::toString);
        // Aimed at the ground: bursts on the grass top with the face's normal.
        assertTrue(r.step(15).contains("-60.0, 6.06") && r.step(15).contains("aux=(0.0, 1.0, 0.0)") && r.step(15).contains("(0 victims)"), r::toString);
        // Dev on the path: hit at the body's edge (z 5 + 0.3), a burst in the air, Dev slain.
        String body = r.step(20);
        assertTrue(body.contains("fx=ronova:ash_death, entityId=1, pos=(2.6, 0.0, 5.0)") && body.contains(", 5.2999"), r::toString);
        assertTrue(body.contains("(1 victims)") && body.contains("orb_blast") && body.contains("aux=(0.0, 0.0, 0.0)]"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** A typed "NaN" is no blast radius: the setting refuses it and keeps its value. */
    @Test
    void notANumberIsRefusedAsBlastRadius() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronova config abilities.orb.blast_radius NaN", "/ronova config abilities.orb.blast_radius");
        assertTrue(r.step(1).contains("is not allowed") && !r.step(1).contains(" = 0"), r::toString);
        assertTrue(r.step(2).contains("3.5"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
