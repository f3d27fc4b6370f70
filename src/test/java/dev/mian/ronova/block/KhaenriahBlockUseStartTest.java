package dev.mian.ronova.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The Khaenri'ah blocks as a player uses them: placed from the hand, used by hand, broken. */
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
