// Stand-in for Minecraft's TicketStorage: chunk tickets by chunk, kept as saved data.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class TicketStorage extends SavedData {
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>("chunks", TicketStorage::new);
    private final Long2ObjectOpenHashMap<List<Ticket>> deactivatedTickets = new Long2ObjectOpenHashMap<>();
}
