package dev.mian.ronova.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StartRun;
import org.junit.jupiter.api.Test;

/** The Khaenri'ah creative tab as a player finds it: the inventory key in creative mode opens the creative inventory. */
class KhaenriahTabStartTest {
    @Test
    void creativeInventoryListsTheKhaenriahTab() throws Exception {
        StartRun r = StartRun.run("fabric", "key key.inventory", "screen", "key key.keyboard.escape", "/gamemode creative", "key key.inventory", "screen");
        // In survival the key opens Dev's own inventory, not the creative one.
        assertTrue(r.step(2).contains("[screen] Inventory") && !r.step(2).contains("Creative Inventory"), r::toString);
        String tab = r.step(6);
        assertTrue(tab.contains("[screen] Creative Inventory\n[screen] Khaenri'ah\n[screen] Khaenri'ah Tile\n[screen] Dark Khaenri'ah Tile\n"), r::toString);
        assertTrue(tab.contains("[screen] Khaenri'ah Bell Rope") && tab.contains("[screen] Khaenri'ah Astrolabe"), r::toString);
        assertFalse(r.has("\tat "), r::toString);
    }
}
