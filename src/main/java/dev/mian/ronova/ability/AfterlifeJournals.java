/*
 * Builds written-book items from a fixed table of eleven page sets, giving every page and the item
 * name the mod's Khaenri'ah font style. book() wraps any integer into a table index. The index
 * then sets the pages, the title (Journal, Ledger or Star Log) and the custom name (Exile,
 * Archivist, Scholar or Astronomer). The constants mark where the exile, library and observatory
 * ranges of the table begin and end, and book() compares against them to label each range.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Written books found in the afterlife, with every page set in the mod's Khaenri'ah font.
 */
public final class AfterlifeJournals {

    /**
     * Pages of each book: 0–5 the exiles' journals, 6–9 the library's ledgers, 10 the
     * observatory's star log.
     */
    private static final String[][] JOURNALS = {
            {
                    "Day one. The Shade sealed me here. No sun, no night, only red leaves falling.",
                    "The roads go on without end. I walked until my feet forgot the ground.",
                    "If you read this, you were judged as well. Do not stay where the eye can see you."},
            {
                    "The bells of Khaenri'ah still hang over the roads. Nobody rings them.",
                    "I pulled a rope three times. The sky opened its eye and looked at me.",
                    "I did not ring again."},
            {
                    "Something runs along the far roads. Black, with eyes like the sky's.",
                    "It never comes closer. I think it waits for me to stop walking.",
                    "The crows here never caw. They watch, and burst into black feathers."},
            {
                    "Others kneel at the shrines. When I come near, they are gone.",
                    "Perhaps they are memories the ruins keep. Perhaps I will be one."},
            {
                    "Under one of the platforms there is a quiet room. A name is carved on its wall.",
                    "I left a lantern there. It is the only warm place I have found."},
            {
                    "The leaves are louder now. I cannot remember my name.",
                    "Whoever finds my camp, light the brazier for me."},
            {
                    "I kept the archive of Khaenri'ah. The books outlived the kingdom. The readers did not.",
                    "Every shelf here holds a name that was forgotten above. I dust them, so they are not forgotten twice.",
                    "If you take a book, leave one in its place. The shelves remember what is missing."},
            {
                    "There are pools of still water on the roads. Do not look into them for long.",
                    "My reflection smiled before I did. Then it was not my face at all.",
                    "If you hear a whisper behind you, do not turn around. There is nobody behind you."},
            {
                    "Catalogue of the upper gallery: the abyss, the drifting lights, and the gates that lead out of the dark.",
                    "The gates do not drift. Every one of them is marked on the rings of the observatory."},
            {
                    "We wrote everything down, as if ink could hold back the end.",
                    "It could not. But here the pages still turn when the wind passes."},
            {
                    "Every light in this sky drifts. We searched for one that stays, and found none.",
                    "So we turned the rings to the gates instead. The gates do not drift: they are the way out.",
                    "The rings broke when the Shade passed. The axis still points to the nearest gate.",
                    "If you are lost, follow the telescope. It never learned to look at anything else."}
    };

    /**
     * One shared style for every page and every name, holding only the font resource built from
     * Ronova.id("khaenriah"), so the text keeps the game's default colour and formatting.
     */
    private static final Style KHAENRIAH = Style.EMPTY
            .withFont(new FontDescription.Resource(Ronova.id("khaenriah")));

    /**
     * Equals the number of exiles' journals at indices 0 to 5, so any index below it is an exile
     * book.
     */
    public static final int COUNT = 6;

    /**
     * First library index, so indices 6 to 9 are library books: book() titles every index from
     * here up as a Ledger, and only this exact index gets the Archivist name.
     */
    public static final int LIBRARY = 6;

    /**
     * Last table index. book() tests it before the library range because 10 also satisfies j >=
     * LIBRARY.
     */
    public static final int OBSERVATORY = 10;

    /**
     * Holds only static data and a factory, so it is never instantiated.
     */
    private AfterlifeJournals() {}

    /** One book as an item: the exiles' journals, then the archivist's, the scholars' and the astronomer's. */
    public static ItemStack book(int k) {
        // floorMod maps any int, negatives included, onto 0..10; for example k = 63 gives 63 - 55
        // = 8 (a Scholar ledger) and k = -1 gives 10 (the Star Log).
        int j = Math.floorMod(k, JOURNALS.length);
        String[] pages = JOURNALS[j];
        List<Filterable<Component>> pageList = new ArrayList<>();
        // passThrough stores the same styled text as both the raw and the filtered page.
        for (String s : pages)
            pageList.add(Filterable.passThrough(Component.literal(s).withStyle(KHAENRIAH)));
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        boolean lib = j >= LIBRARY;
        // The title follows the same ranges: 10 is Star Log, 6 to 9 Ledger, 0 to 5 Journal. The
        // author is "?", generation 3 is the tattered generation, and true marks the page content
        // as already resolved.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(
                        Filterable.passThrough(j == OBSERVATORY ? "Star Log" : lib ? "Ledger" : "Journal"),
                        "?", 3, pageList, true));
        // The check order matters: 10 goes to Astronomer first, then 6 to Archivist, then the
        // remaining 7 to 9 to Scholar, and everything below 6 to Exile.
        book.set(DataComponents.CUSTOM_NAME,
                Component.literal(j == OBSERVATORY ? "Astronomer" : j == LIBRARY ? "Archivist" : lib ? "Scholar" : "Exile")
                        .withStyle(KHAENRIAH));
        return book;
    }
}
