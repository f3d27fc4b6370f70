/*
 * Encodes the list of ronovas as a count followed by raw UUIDs, with no other fields.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-to-client: the full list of current ronovas (up to 64 UUIDs),
 * sent whole rather than as a diff.
 */
public record RonovaStatusPayload(List<UUID> ronovas) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RonovaStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(Ronova.id("status"));

    /**
     * list(64) caps the count. Encoding or decoding more than 64 UUIDs fails, so a larger set
     * cannot go out in one packet. An empty list is valid and encodes as a zero count.
     */
    public static final StreamCodec<ByteBuf, RonovaStatusPayload> CODEC =
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(64)).map(
                    RonovaStatusPayload::new, RonovaStatusPayload::ronovas);

    @Override
    public CustomPacketPayload.Type<RonovaStatusPayload> type() {
        return TYPE;
    }
}
