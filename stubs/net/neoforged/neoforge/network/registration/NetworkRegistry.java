// Stand-in for NeoForge's NetworkRegistry: the registered payloads per direction, and their trip over the connection.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    /** The host's connection between its server and its one client. */
    public interface Link {
        /** Whether the player has a client at the other end (a bot has none). */
        boolean hasClient(ServerPlayer player);
        /** The server's player of the connected client, or null while it is not connected. */
        ServerPlayer clientSender();
        /** The client's own player. */
        Player clientPlayer();
        /** Encodes the payload, carries it over and returns it decoded. */
        CustomPacketPayload carry(String direction, CustomPacketPayload payload,
                StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec);
        /** Runs an arrival on the receiving side. */
        void arrive(boolean onClient, Runnable handling);
    }

    /** Set by the host; null while there is no connection. */
    public static volatile Link link;

    private static final Map<Identifier, Entry<?>> SERVERBOUND = new ConcurrentHashMap<>();
    private static final Map<Identifier, Entry<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void add(boolean serverbound, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        if ((serverbound ? SERVERBOUND : CLIENTBOUND).putIfAbsent(type.id(), new Entry<>(type, codec, handler, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + (serverbound ? "serverbound" : "clientbound"));
    }

    private static boolean known(Identifier id) { return SERVERBOUND.containsKey(id) || CLIENTBOUND.containsKey(id); }

    /** True when the player's client is connected and the channel is known to both ends. */
    public static boolean hasChannel(ServerGamePacketListenerImpl listener, Identifier id) {
        Link l = link;
        return l != null && listener != null && l.hasClient(listener.getPlayer()) && known(id);
    }

    /** Loader side: every registered channel, as negotiated with a connecting client. */
    public static Set<Identifier> channels() {
        Set<Identifier> all = new LinkedHashSet<>(SERVERBOUND.keySet());
        all.addAll(CLIENTBOUND.keySet());
        return all;
    }

    /** Server to client: encoded, carried, decoded and handled on the client; dropped for a player with no client. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> e = find(CLIENTBOUND, payload, "clientbound");
        Link l = link;
        if (l == null || !l.hasClient(player)) return;
        deliver(l, true, e, l.carry("clientbound", payload, e.codec()), l.clientPlayer());
    }

    /** Client to server: encoded, carried, decoded and handled on the server for the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> e = find(SERVERBOUND, payload, "serverbound");
        Link l = link;
        ServerPlayer sender = l == null ? null : l.clientSender();
        if (sender == null) throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        deliver(l, false, e, l.carry("serverbound", payload, e.codec()), sender);
    }

    private static Entry<?> find(Map<Identifier, Entry<?>> map, CustomPacketPayload payload, String direction) {
        Entry<?> e = map.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Link l, boolean onClient, Entry<T> e, CustomPacketPayload payload, Player player) {
        l.arrive(onClient, () -> e.handler().handle((T) payload, () -> player));
    }
}
