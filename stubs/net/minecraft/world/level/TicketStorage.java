// Stand-in for Minecraft's TicketStorage: chunk tickets by chunk (active and deactivated), kept as saved data.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class TicketStorage extends SavedData {
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>("chunks", TicketStorage::new);
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<List<Ticket>> deactivatedTickets = new Long2ObjectOpenHashMap<>();

    public void addTicket(long chunk, Ticket t) { tickets.computeIfAbsent(chunk, k -> new ArrayList<>()).add(t); setDirty(); }
    public List<Ticket> getTickets(long chunk) { return tickets.getOrDefault(chunk, List.of()); }
    /** Moves every active ticket to the deactivated map (as on save). */
    public void deactivateAll() { tickets.forEach((k, v) -> deactivatedTickets.computeIfAbsent((long) k, x -> new ArrayList<>()).addAll(v)); tickets.clear(); }
    /** Moves deactivated tickets back (as on load). */
    public void activateAll() { deactivatedTickets.forEach((k, v) -> tickets.computeIfAbsent((long) k, x -> new ArrayList<>()).addAll(v)); deactivatedTickets.clear(); }
    public int deactivatedCount() { return deactivatedTickets.size(); }
}
