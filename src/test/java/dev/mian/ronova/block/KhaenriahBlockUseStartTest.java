package dev.mian.ronova.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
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
}
