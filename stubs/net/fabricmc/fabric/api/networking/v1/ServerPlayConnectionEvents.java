// Stand-in for Fabric API's ServerPlayConnectionEvents: fired by the host when a player joins or leaves.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Fabric API's class also has an INIT event that fires before JOIN; this stub has only JOIN and
 * DISCONNECT.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> (h, s, srv) -> ls.forEach(l -> l.onPlayReady(h, s, srv)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (h, srv) -> ls.forEach(l -> l.onPlayDisconnect(h, srv)));

    private ServerPlayConnectionEvents() { }

    @FunctionalInterface public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
    @FunctionalInterface public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
