package dev.mian.ronova.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The Khaenri'ah blocks as a player uses them: placed from the hand, used by hand, broken; and as they go with what holds them. */
class KhaenriahBlockUseStartTest {
    /** A sarcophagus placed facing south takes its head; one with a book gives it, which then goes down facing Dev. */
    @Test
    void placedSarcophagusTakesItsHeadAndAnOpenOneGivesItsBook() throws Exception {
        StartRun r = StartRun.run("fabric", "/give Dev ronova:khaenriah_sarcophagus", "/tp 0.5 -60 0.5 0 60", "key key.use",
                "/execute if block 0 -60 1 ronova:khaenriah_sarcophagus[facing=south,part=foot]",
                "/execute if block 0 -60 2 ronova:khaenriah_sarcophagus[facing=south,part=head,lid=closed]",
                "/setblock 3 -60 1 ronova:khaenriah_sarcophagus[facing=south,lid=open,content=book]",
                "/setblock 3 -60 2 ronova:khaenriah_sarcophagus[facing=south,lid=open,content=book,part=head]",
                "/tp 3.5 -60 -0.5 0 40", "key key.use", "/execute if block 3 -60 2 ronova:khaenriah_sarcophagus[content=none]",
                "/tp 3.5 -60 -0.5 180 60", "key key.use", "/execute if block 3 -60 -2 ronova:khaenriah_books[facing=south]",
                "key key.attack", "/execute if block 3 -60 -2 minecraft:air");
        // The foot where the crosshair met the ground, the head one further in the look direction.
        assertTrue(r.step(4).contains("[chat] Test passed") && r.step(5).contains("[chat] Test passed"), r::toString);
        // Used by hand, the open sarcophagus gives its book and is empty in both halves.
        assertTrue(r.step(10).contains("[chat] Test passed"), r::toString);
        // The book in hand goes down on the ground, facing Dev, and breaks again.
        assertTrue(r.step(13).contains("[chat] Test passed"), r::toString);
        assertTrue(r.step(15).contains("[chat] Test passed"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** A kneeling statue placed from the hand and broken at its foot is gone whole: each part lost takes the one above. */
    @Test
    void statueBrokenAtItsFootIsGoneWhole() throws Exception {
        StartRun r = StartRun.run("fabric", "/give Dev ronova:khaenriah_statue_kneeling", "/tp 0.5 -60 0.5 0 60", "key key.use",
                "/execute if block 0 -57 1 ronova:khaenriah_statue_kneeling[part=3]", "key key.attack", "/execute if block 0 -57 1 minecraft:air");
        // The head stands three over the foot, which the crosshair meets; breaking the foot takes the head too.
        assertTrue(r.step(4).contains("[chat] Test passed") && r.step(6).contains("[chat] Test passed"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }

    /** A bell rope cut in the middle drops every block below the cut, not only the one next to it. */
    @Test
    void cutBellRopeFalls() throws Exception {
        StartRun r = StartRun.run("fabric", "/setblock 0 -55 3 minecraft:stone", "/setblock 0 -56 3 ronova:khaenriah_bell_rope",
                "/setblock 0 -57 3 ronova:khaenriah_bell_rope", "/setblock 0 -58 3 ronova:khaenriah_bell_rope",
                "/setblock 0 -59 3 ronova:khaenriah_bell_rope", "/setblock 0 -57 3 minecraft:air", "/execute if block 0 -59 3 minecraft:air");
        assertTrue(r.step(7).contains("[chat] Test passed"), r::toString);
    }

    /**
     * A lantern set in the air, with no ceiling and no shape update, falls at one of its random ticks: three picks a tick
     * among a section's 4096 blocks leave it hanging after 20000 ticks about once in two million runs.
     */
    @Test
    void lanternWithoutCeilingFallsWithinTheRandomTicks() throws Exception {
        StartRun r = StartRun.run("fabric", "/setblock 0 -50 3 ronova:khaenriah_hanging_lantern",
                "/execute if block 0 -50 3 ronova:khaenriah_hanging_lantern", "tick 20000", "/execute if block 0 -50 3 minecraft:air");
        assertTrue(r.step(2).contains("[chat] Test passed") && r.step(4).contains("[chat] Test passed"), r::toString);
    }

    /** An open sarcophagus with the scroll gives one of the afterlife's written books: it shows in the inventory and, used in the air, opens in the book view. */
    @Test
    void scrollFromASarcophagusShowsInTheInventoryAndReadsInTheBookView() throws Exception {
        StartRun r = StartRun.run("fabric", "/setblock 3 -60 1 ronova:khaenriah_sarcophagus[facing=south,lid=open,content=scroll]",
                "/setblock 3 -60 2 ronova:khaenriah_sarcophagus[facing=south,lid=open,content=scroll,part=head]",
                "/tp 3.5 -60 -0.5 0 40", "key key.use", "key key.inventory", "screen", "key key.keyboard.escape",
                "/tp 3.5 -60 -0.5 0 -90", "key key.use", "screen");
        List<String> screens = r.each("screen");
        // the book's name (which of the eleven books it is, the level's random picks)
        assertTrue(screens.get(0).matches("(?s).*\\[screen] Inventory\n\\[screen] (Exile|Archivist|Scholar|Astronomer) x1(\n.*)?"), r::toString);
        // looking at the sky, the use key opens it: its title, then its pages
        assertTrue(screens.get(1).matches("(?s)\n\\[screen] (Journal|Ledger|Star Log)\n\\[screen] \\S[^\n]*\n\\[screen] \\S.*"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
