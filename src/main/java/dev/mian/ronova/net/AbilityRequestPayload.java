package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server: a request to cast an ability, or, with {@code release}
 * set, to release it. The server checks the request before acting on it.
 */
public record AbilityRequestPayload(Identifier abilityId, boolean release)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AbilityRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Ronova.id("ability_request"));

    /**
     * A request is only an identifier plus one boolean. The handler reads sub-commands such as
     * "guidepos/" and "doppel/" from the id's path, not from extra fields.
     */
    public static final StreamCodec<ByteBuf, AbilityRequestPayload> CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, AbilityRequestPayload::abilityId,
            ByteBufCodecs.BOOL, AbilityRequestPayload::release,
            AbilityRequestPayload::new);

    /**
     * Defaults to a cast request, with release set to false.
     */
    public AbilityRequestPayload(Identifier abilityId) {
        this(abilityId, false);
    }

    @Override
    public CustomPacketPayload.Type<AbilityRequestPayload> type() {
        return TYPE;
    }
}
