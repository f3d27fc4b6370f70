package dev.mian.ronova.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import host.StartRun;
import org.junit.jupiter.api.Test;

/** The afterlife through the start: a player sent in by the Sealing, its chat, the void hand and the debts, its blocks used, placed and broken, the totem, the reclaim. */
class AfterlifeStartTest {
    /** Dev, sealed in by the bot: chat heard only within range, three falls to the bottom with the hand's catch and the fall debt. */
    @Test
    void chatRangeVoidHandAndFallDebt() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100", "/ronovabot use mortify",
                "tick 200", "join Eve", "chat alone", "/ronovabot here", "chat near", "/tp 5000 300 5000", "chat far",
                "/tp 5000 -50 5000", "tick 2", "/tp 5000 -50 5000", "tick 2", "/tp 5000 -50 5000", "tick 60",
                "/ronova afterlife Dev release", "chat back");
        assertTrue(r.step(5).contains("[actionbar] You have entered the Afterlife"), r::toString);
        // Nobody near: only Dev sees the line (not Eve in the overworld), and is told no one heard it.
        assertTrue(r.step(7).contains("[chat] <Dev> alone") && r.step(7).contains("fx=ronova:afterlife_unheard"), r::toString);
        assertFalse(r.has("[Eve chat] <Dev> alone"), r::toString);
        // The bot beside Dev hears; 5000 blocks away nobody does.
        assertTrue(r.step(9).contains("[chat] <Dev> near") && !r.step(9).contains("afterlife_unheard"), r::toString);
        assertTrue(r.step(11).contains("fx=ronova:afterlife_unheard"), r::toString);
        // Falls 1 and 2 are warned about, the 3rd is caught and held at the bottom; the fall debt comes 40 ticks later.
        assertTrue(r.step(13).contains("afterlife_void_hand, entityId=1, pos=(5000.0, -50.0, 5000.0), aux=(0.5, 0.0, 2.0)")
                && r.step(13).contains("[actionbar] The void pulls at you…"), r::toString);
        assertTrue(r.step(15).contains("aux=(1.0, 0.0, 2.0)") && r.step(15).contains("[actionbar] The next fall will not let you go"), r::toString);
        String caught = r.step(17);
        assertTrue(caught.contains("afterlife_void_hand, entityId=1, pos=(5000.0, -50.0, 5000.0), aux=(0.0, 0.0, 1.0)"), r::toString);
        assertTrue(caught.contains("fx=ronova:afterlife_debt, entityId=1, pos=(5000.0, -50.0, 5000.0), aux=(1.0, 1.0, 0.0)")
                && caught.contains("[actionbar] Your debt grows: 1"), r::toString);
        // Released by command: the debt is wiped and Dev's chat is ordinary again.
        assertTrue(r.step(18).contains("[chat] Dev was released from the Afterlife") && r.step(18).contains("aux=(0.0, 0.0, 0.0)"), r::toString);
        assertTrue(r.step(19).contains("[Eve chat] <Dev> back"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** Dev, sealed in: no monster spawns naturally in the afterlife, though its terrain has dark spots enough. */
    @Test
    void noNaturalSpawns() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100", "/ronovabot use mortify",
                "tick 200", "/execute if entity @e[type=zombie,distance=..128]");
        assertTrue(r.step(5).contains("[actionbar] You have entered the Afterlife"), r::toString);
        assertTrue(r.step(6).contains("[chat] Test failed"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** Dev (Ronova) seals the bot in; brought out without the gates it is warned, reclaimed still taken, and keeps its first return point. */
    @Test
    void escapedBotIsReclaimedKeepingItsReturnTags() throws Exception {
        // Held, the wheel key opens the skill wheel, where the key 8 casts the 8th skill, Sealing.
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant Dev", "tick 100", "key key.ronova.wheel 10",
                "key key.keyboard.8", "tick 200", "/tp 30 0 30", "/ronovabot here", "tick 70", "tick 70",
                "/ronovabot here", "tick 140", "/ronova afterlife RonovaBot release", "/ronova grant RonovaBot", "tick 100");
        assertTrue(r.step(5).contains("abilityId=ronova:mortify") && (r.step(5) + r.step(6)).contains("fx=ronova:sealing"), r::toString);
        // Noticed outside without the gates; the hand shows to Dev 60 ticks later.
        String escape = "RonovaBot escaped to minecraft:overworld without the gates";
        assertTrue(r.step(9).contains(escape), r::toString);
        assertTrue(r.step(9).contains("afterlife_void_hand, entityId=3, pos=(30.0, 0.0, 30.0), aux=(180.0, 0.0, 3.0)"), r::toString);
        // Reclaimed in step 10: brought out again it is still taken, so a new escape is noticed.
        assertTrue(r.step(12).contains(escape), r::toString);
        assertEquals(2, r.out.split(escape, -1).length - 1, r::toString);
        // Back in after the second reclaim; released to where the Sealing took it, not where it escaped to.
        assertTrue(r.step(13).contains("[chat] RonovaBot was released from the Afterlife"), r::toString);
        assertTrue(r.step(15).contains("fx=ronova:grant, entityId=3, pos=(0.5, 0.0, 3.5)"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * Dev, sealed in, breaks a block of the afterlife: it is back after the restore delay, which reaches Dev's client;
     * a bell rope used by hand rings; a totem used in the air pays the fall debt.
     */
    @Test
    void brokenAfterlifeBlockIsRestoredBellRopeRingsAndTotemPaysDebt() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100", "/ronovabot use mortify",
                "tick 200", "/ronova config afterlife.restore_after 2", "/tp ~ ~ ~ 0 90", "key key.attack", "tick 20",
                "/execute if block ~ ~-1 ~ minecraft:air", "tick 100", "/execute if block ~ ~-1 ~ minecraft:air",
                "/setblock ~ ~2 ~1 minecraft:stone", "/setblock ~ ~1 ~1 ronova:khaenriah_bell_rope", "/tp ~ ~ ~ 0 0", "key key.use",
                "/tp 5000 300 5000", "/tp 5000 -50 5000", "tick 2", "/tp 5000 -50 5000", "tick 2", "/tp 5000 -50 5000", "tick 60",
                "/give Dev minecraft:totem_of_undying", "/tp 5000 100 5000 0 -90", "key key.use");
        assertTrue(r.step(5).contains("[actionbar] You have entered the Afterlife"), r::toString);
        // The block under Dev's feet (the landing leaves his own cell free), broken by the attack key, is still gone before the 40 ticks and back after.
        assertTrue(r.step(10).contains("[chat] Test passed"), r::toString);
        assertTrue(r.step(11).contains("[payload] s2c ronova:afterlife_restore") && r.step(12).contains("[chat] Test failed"), r::toString);
        // The rope's handle, used by hand, rings the bell.
        assertTrue(r.step(16).contains("fx=ronova:afterlife_bell_pull, entityId=1"), r::toString);
        // Caught at the third fall with a debt of 1; the totem, used in the air, pays it.
        assertTrue(r.step(23).contains("[actionbar] Your debt grows: 1"), r::toString);
        assertTrue(r.step(26).contains("[actionbar] Your debt is paid") && r.step(26).contains("fx=ronova:afterlife_guide"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /**
     * A block Dev places as a Ronova in the afterlife stays gone when she breaks it, and comes back when a non-Ronova does.
     * She places it high above the afterlife's terrain, against a stone of her own, so the spot is the same on any terrain.
     */
    @Test
    void ronovaPlacedBlockReturnsOnlyWhenAnotherBreaksIt() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100", "/ronovabot use mortify",
                "tick 200", "/ronova config afterlife.restore_after 2", "/ronova config general.multiple true", "/ronova grant Dev",
                "tick 100", "/give Dev minecraft:stone 2", "/tp ~ 360 ~ 0 60", "/setblock ~ ~-1 ~1 minecraft:stone", "key key.use", "/execute if block ~ ~ ~1 minecraft:stone",
                "key key.attack", "tick 100", "/execute if block ~ ~ ~1 minecraft:air",
                "key key.use", "/ronova revoke Dev", "tick 100", "key key.attack", "/execute if block ~ ~ ~1 minecraft:air",
                "tick 100", "/execute if block ~ ~ ~1 minecraft:stone");
        assertTrue(r.step(14).contains("[chat] Test passed"), r::toString);
        // Broken by the Ronova who placed it: still gone well after the delay.
        assertTrue(r.step(17).contains("[chat] Test passed"), r::toString);
        // Placed again as a Ronova, broken after the revoke: it comes back.
        assertTrue(r.step(22).contains("[chat] Test passed"), r::toString);
        assertTrue(r.step(24).contains("[chat] Test passed"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** Dev, sealed in, escapes twice without the gates; the second reclaim lands him near where he was taken, not at the first reclaim's cell. */
    @Test
    void secondReclaimArrivesNearTheEscape() throws Exception {
        StartRun r = StartRun.run("fabric", "/ronovabot spawn", "/ronova grant RonovaBot", "tick 100", "/ronovabot use mortify",
                "tick 200", "/tp RonovaBot", "tick 140", "/tp RonovaBot", "/tp 100000 100 100000", "tick 140");
        assertTrue(r.step(7).contains("[actionbar] Your debt grows: 1"), r::toString);
        var m = java.util.regex.Pattern.compile("afterlife_debt, entityId=1, pos=\\((-?[0-9.]+), [^,]+, (-?[0-9.]+)\\), aux=\\(2\\.0")
                .matcher(r.step(10));
        assertTrue(m.find(), r::toString);
        // The arrival cell lies a few thousand blocks at most from the escape at (100000, 100000).
        assertTrue(Math.abs(Double.parseDouble(m.group(1)) - 100000) < 5000
                && Math.abs(Double.parseDouble(m.group(2)) - 100000) < 5000, r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
