package dev.mian.ronova.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes TicketStorage's map of deactivated tickets, keyed by chunk position. */
@Mixin(TicketStorage.class)
public interface TicketStorageAccessor {
    /**
     * Returns the live map, not a copy, so removing entries changes the storage itself.
     */
    @Accessor("deactivatedTickets")
    Long2ObjectOpenHashMap<List<Ticket>> ronova$deactivated();
}
