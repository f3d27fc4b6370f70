/*
 * Describes one aimed-at entity in a single packet. It carries the entity id, a name string with a
 * boolean sent beside it, three float health figures, and a bit set of status flags.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-to-client: a read-out of the entity a player is aiming at, with
 * its name, health and absorption. {@code flags} holds the {@link #TOTEM}
 * and {@link #INVULNERABLE} bits.
 */
public record AimInfoPayload(
        int entityId,
        String name,
        boolean translate,
        float health,
        float maxHealth,
        float absorption,
        int flags
) implements CustomPacketPayload {

    public static final Type<AimInfoPayload> TYPE =
            new Type<>(Ronova.id("aim_info"));

    /**
     * Fields go out in declaration order. The name is capped at 256 characters by stringUtf8(256).
     * entityId and flags are variable-length ints, so small values like 0 to 3 take one byte.
     */
    public static final StreamCodec<ByteBuf, AimInfoPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AimInfoPayload::entityId,
            ByteBufCodecs.stringUtf8(256), AimInfoPayload::name,
            ByteBufCodecs.BOOL, AimInfoPayload::translate,
            ByteBufCodecs.FLOAT, AimInfoPayload::health,
            ByteBufCodecs.FLOAT, AimInfoPayload::maxHealth,
            ByteBufCodecs.FLOAT, AimInfoPayload::absorption,
            ByteBufCodecs.VAR_INT, AimInfoPayload::flags,
            AimInfoPayload::new);

    /**
     * The flag bits are distinct powers of two, so they combine with bitwise OR: TOTEM and
     * INVULNERABLE together give flags = 3. Each is tested with a check such as (flags & TOTEM) !=
     * 0.
     */
    public static final int TOTEM = 1;
    public static final int INVULNERABLE = 2;

    @Override
    public Type<AimInfoPayload> type() {
        return TYPE;
    }
}
