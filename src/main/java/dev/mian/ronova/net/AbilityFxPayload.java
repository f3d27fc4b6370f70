/*
 * Carries one FX cue from server to client: an identifier naming the effect, an entity id, a
 * position, and a second vector. It is encoded with a fixed field order so the sender and receiver
 * agree on the bytes.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Server-to-client ability FX cue, sent to the players picked by {@link Viewers}.
 */
public record AbilityFxPayload(
        Identifier fx,
        int entityId,
        Vec3 pos,
        Vec3 aux
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AbilityFxPayload> TYPE =
            new CustomPacketPayload.Type<>(Ronova.id("ability_fx"));

    /**
     * Fields are written and read in declaration order: identifier, entity id as a variable-length
     * int, then pos and aux. Changing the order changes the byte layout for both ends.
     */
    public static final StreamCodec<ByteBuf, AbilityFxPayload> CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, AbilityFxPayload::fx,
            ByteBufCodecs.VAR_INT, AbilityFxPayload::entityId,
            Vec3.STREAM_CODEC, AbilityFxPayload::pos,
            Vec3.STREAM_CODEC, AbilityFxPayload::aux,
            AbilityFxPayload::new);

    /**
     * For cues that need only one point, aux becomes Vec3.ZERO, which is still written to the
     * wire.
     */
    public AbilityFxPayload(Identifier fx, int entityId, Vec3 pos) {
        this(fx, entityId, pos, Vec3.ZERO);
    }

    @Override
    public CustomPacketPayload.Type<AbilityFxPayload> type() {
        return TYPE;
    }
}
