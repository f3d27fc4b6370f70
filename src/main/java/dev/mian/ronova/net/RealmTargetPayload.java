/*
 * One-field packet whose only data is a namespaced dimension identifier, so no position or other
 * player data travels with it.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-to-server: the dimension chosen as the Ronova Realm ability's target. */
public record RealmTargetPayload(Identifier dimension) implements CustomPacketPayload {

    public static final Type<RealmTargetPayload> TYPE =
            new Type<>(Ronova.id("realm_target"));

    /**
     * A composite with a single field gives the same bytes as Identifier.STREAM_CODEC alone. On
     * decode, the record constructor rebuilds the payload from the identifier.
     */
    public static final StreamCodec<ByteBuf, RealmTargetPayload> CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, RealmTargetPayload::dimension,
            RealmTargetPayload::new);

    @Override
    public Type<RealmTargetPayload> type() {
        return TYPE;
    }
}
