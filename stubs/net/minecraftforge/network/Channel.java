// Stand-in for Forge's Channel: a named payload channel; the host carries what is sent through the payload's codec.
package net.minecraftforge.network;

import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class Channel<T extends CustomPacketPayload> {
    /** Host side: the connection between the start's server and its in-process client; null drops every payload. */
    public static volatile Wire wire;

    private final Identifier name;
    private final int version;
    private final boolean optional;
    private final boolean clientbound;
    private final Map<Identifier, Entry<?>> entries;

    Channel(Identifier name, int version, boolean optional, boolean clientbound, Map<Identifier, Entry<?>> entries) {
        this.name = name;
        this.version = version;
        this.optional = optional;
        this.clientbound = clientbound;
        this.entries = Map.copyOf(entries);
    }

    public Identifier getName() { return name; }

    /** True when the far end of the connection has this channel. */
    public boolean isRemotePresent(Connection connection) {
        Wire w = wire;
        return connection != null && w != null && w.present(connection, clientbound);
    }

    public void send(T payload, PacketDistributor.PacketTarget target) {
        for (Connection c : target.connections()) send(payload, c);
    }

    public void send(T payload, Connection connection) { carry(entry(payload), payload, connection); }

    @SuppressWarnings("unchecked")
    private <P extends CustomPacketPayload> Entry<P> entry(CustomPacketPayload payload) {
        Entry<P> e = (Entry<P>) entries.get(payload.type().id());
        if (e == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered on channel " + name);
        return e;
    }

    @SuppressWarnings("unchecked")
    private <P extends CustomPacketPayload> void carry(Entry<P> e, CustomPacketPayload payload, Connection connection) {
        Wire w = wire;
        if (w != null) w.carry(connection, clientbound, (P) payload, e.codec(),
                (received, sender) -> e.handler().accept(received, new CustomPayloadEvent.Context(connection, sender)));
    }

    record Entry<P extends CustomPacketPayload>(CustomPacketPayload.Type<P> type, StreamCodec<RegistryFriendlyByteBuf, P> codec,
                                                BiConsumer<P, CustomPayloadEvent.Context> handler) { }

    /** The host's link between its server and its client. */
    public interface Wire {
        /** Whether the far end of {@code connection} is a client (clientbound) or server (serverbound) with the mod. */
        boolean present(Connection connection, boolean clientbound);

        /** Carries a payload sent on {@code connection} through its codec to the far side, which hands what arrived to
         *  {@code arrive} with the sending player (null for a clientbound payload). */
        <P extends CustomPacketPayload> void carry(Connection connection, boolean clientbound, P payload,
                StreamCodec<RegistryFriendlyByteBuf, P> codec, BiConsumer<P, ServerPlayer> arrive);
    }
}
