/*
 * Sends in-flight spears from server to client as a list of entries, each an int id with position
 * and velocity vectors. The payload's codec is the entry-list codec mapped onto its single field.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server → client: in-flight spear ids, positions and velocities, so the client can render the spears. */
public record SpearFlightPayload(List<Entry> spears) implements CustomPacketPayload {

	public record Entry(int id, Vec3 pos, Vec3 delta) {
		static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, Entry::id,
			Vec3.STREAM_CODEC, Entry::pos,
			Vec3.STREAM_CODEC, Entry::delta,
			Entry::new);
	}

	/**
	 * Most entries one payload may carry; a longer list fails in the list codec.
	 */
	public static final int MAX = 256;

	public static final Type<SpearFlightPayload> TYPE = new Type<>(Ronova.id("spear_flight"));

	/**
	 * map wraps a decoded list in the record and unwraps it on encode, so only the list goes on
	 * the wire.
	 */
	public static final StreamCodec<ByteBuf, SpearFlightPayload> CODEC =
		Entry.CODEC.apply(ByteBufCodecs.list(MAX)).map(SpearFlightPayload::new, SpearFlightPayload::spears);

	@Override
	public Type<SpearFlightPayload> type() {
		return TYPE;
	}
}
