// Stand-in for Forge's ChannelBuilder: builds a named payload channel for one flow and its payload types.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class ChannelBuilder {
    private final Identifier name;
    private int version;
    private boolean optional;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    /**
     * The version is only handed to the channel, which never compares it, whereas Forge refuses
     * mismatched versions.
     */
    public ChannelBuilder networkProtocolVersion(int version) { this.version = version; return this; }

    /** The channel may be missing on the other side without refusing the connection. */
    public ChannelBuilder optional() { this.optional = true; return this; }

    public PayloadProtocol payloadChannel() { return new PayloadProtocol(); }

    /** The payload types of the play phase, for one flow. */
    public final class PayloadProtocol {
        private final Map<Identifier, Channel.Entry<?>> entries = new LinkedHashMap<>();
        private Boolean clientbound;

        private PayloadProtocol() { }

        /**
         * play() is a no-op here, since play is the only phase this stub models.
         */
        public PayloadProtocol play() { return this; }
        /**
         * One flow per channel, taken from whichever of these was called last; unlike Forge, there
         * is no bidirectional().
         */
        public PayloadProtocol serverbound() { clientbound = false; return this; }
        public PayloadProtocol clientbound() { clientbound = true; return this; }

        public <P extends CustomPacketPayload> PayloadProtocol add(CustomPacketPayload.Type<P> type,
                StreamCodec<RegistryFriendlyByteBuf, P> codec, BiConsumer<P, CustomPayloadEvent.Context> handler) {
            if (clientbound == null) throw new IllegalStateException("No flow (serverbound or clientbound) set for " + type.id());
            if (entries.putIfAbsent(type.id(), new Channel.Entry<>(type, codec, handler)) != null)
                throw new IllegalArgumentException("Payload " + type.id() + " is already added to channel " + name);
            return this;
        }

        public Channel<CustomPacketPayload> build() {
            if (clientbound == null) throw new IllegalStateException("Channel " + name + " has no flow");
            return new Channel<>(name, version, optional, clientbound, entries);
        }
    }
}
