/*
 * Carries one setting change as a key and a value, both sent as plain strings.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-to-server: a request to set a config value. */
public record ConfigEditPayload(String key, String value)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConfigEditPayload> TYPE =
            new CustomPacketPayload.Type<>(Ronova.id("config_edit"));

    /**
     * The key is written before the value, each as a UTF-8 string of at most 256 characters. A
     * longer key or value fails to encode rather than being cut short.
     */
    public static final StreamCodec<ByteBuf, ConfigEditPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), ConfigEditPayload::key,
            ByteBufCodecs.stringUtf8(256), ConfigEditPayload::value,
            ConfigEditPayload::new);

    @Override
    public Type<ConfigEditPayload> type() {
        return TYPE;
    }
}
