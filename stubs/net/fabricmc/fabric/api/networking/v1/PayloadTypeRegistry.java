// Stand-in for Fabric API's PayloadTypeRegistry: the payload types and codecs known for each direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> C2S = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> S2C = new PayloadTypeRegistry<>("clientbound");
    private final String direction;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) { this.direction = direction; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return C2S; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return S2C; }

    /** Registers a type once; a second registration of the same id is an error. */
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null)
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + direction + ")");
        return entry;
    }

    /** Host side: the registered type and codec for an id, or null; the host's connection encodes with it. */
    public CustomPacketPayload.TypeAndCodec<? super B, ?> get(Identifier id) { return types.get(id); }

    public boolean contains(Identifier id) { return types.containsKey(id); }
}
