/*
 * Wraps the whole server config in one JSON string, so the client receives it in a single packet.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server-to-client: the server's config as JSON. */
public record ConfigSyncPayload(String json) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConfigSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Ronova.id("config_sync"));

    /**
     * With only one field, the string codec is mapped straight onto the record instead of using
     * composite. The 65536-character cap bounds the size of the JSON that can be sent.
     */
    public static final StreamCodec<ByteBuf, ConfigSyncPayload> CODEC =
            ByteBufCodecs.stringUtf8(65536).map(
                    ConfigSyncPayload::new, ConfigSyncPayload::json);

    @Override
    public Type<ConfigSyncPayload> type() {
        return TYPE;
    }
}
