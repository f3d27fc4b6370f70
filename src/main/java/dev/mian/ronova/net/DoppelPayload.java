package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-to-client: a Doppelganger disguise on {@code entityId}, cast by
 * {@code caster}, with the copied identity in {@code target} (may be empty).
 */
public record DoppelPayload(
        UUID caster,
        Optional<UUID> target,
        int entityId
) implements CustomPacketPayload {

    public static final Type<DoppelPayload> TYPE =
            new Type<>(Ronova.id("doppel"));

    /**
     * caster is always written. target is written as a presence flag and then the UUID only when
     * present, so an empty target costs one byte.
     */
    public static final StreamCodec<ByteBuf, DoppelPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DoppelPayload::caster,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), DoppelPayload::target,
            ByteBufCodecs.VAR_INT, DoppelPayload::entityId,
            DoppelPayload::new);

    @Override
    public Type<DoppelPayload> type() {
        return TYPE;
    }
}
