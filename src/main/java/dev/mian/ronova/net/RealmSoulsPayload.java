/*
 * Sends a batch of souls as one packet. Each entry is a nested Soul record with its own codec, and
 * the outer codec writes the list as a count followed by each entry.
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
import net.minecraft.world.phys.Vec3;

/**
 * Server-to-client: a list of souls, each with its id, name and position.
 */
public record RealmSoulsPayload(List<Soul> souls) implements CustomPacketPayload {

    public static final Type<RealmSoulsPayload> TYPE =
            new Type<>(Ronova.id("realm_souls"));

    public record Soul(UUID id, String name, Vec3 pos) {
        /**
         * Per-entry layout is the UUID, then the name as UTF-8 with the codec's default length
         * limit, then the position.
         */
        public static final StreamCodec<ByteBuf, Soul> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Soul::id,
                ByteBufCodecs.STRING_UTF8, Soul::name,
                Vec3.STREAM_CODEC, Soul::pos,
                Soul::new);
    }

    /**
     * Wraps Soul.CODEC in a list codec given no size argument, then maps the decoded list into the
     * record. An empty list encodes as just a zero count.
     */
    public static final StreamCodec<ByteBuf, RealmSoulsPayload> CODEC =
            Soul.CODEC.apply(ByteBufCodecs.list()).map(
                    RealmSoulsPayload::new, RealmSoulsPayload::souls);

    @Override
    public Type<RealmSoulsPayload> type() {
        return TYPE;
    }
}
