/*
 * Carries a restore batch from server to client: a centre point, a seed, a vertical range and up
 * to MAX block entries, each a position with a state id. The codec writes these fields in declared
 * order and rebuilds the record from them.
 */
package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server → client: a batch of blocks (position and state id) to restore around a centre. */
public record AfterlifeRestorePayload(Vec3 centre, int seed, int minY, int maxY, List<Entry> blocks)
		implements CustomPacketPayload {

	public record Entry(BlockPos pos, int state) {
		/**
		 * Writes the position first, then the state id as a variable-length int, so small ids take
		 * fewer bytes.
		 */
		static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, Entry::pos,
			ByteBufCodecs.VAR_INT, Entry::state,
			Entry::new);
	}

	/**
	 * Caps the block list per payload; the list codec fails on a longer list.
	 */
	public static final int MAX = 2048;

	public static final Type<AfterlifeRestorePayload> TYPE = new Type<>(Ronova.id("afterlife_restore"));

	/**
	 * Field order here is the wire order, so reader and writer must match.
	 */
	public static final StreamCodec<ByteBuf, AfterlifeRestorePayload> CODEC = StreamCodec.composite(
		Vec3.STREAM_CODEC, AfterlifeRestorePayload::centre,
		ByteBufCodecs.VAR_INT, AfterlifeRestorePayload::seed,
		ByteBufCodecs.VAR_INT, AfterlifeRestorePayload::minY,
		ByteBufCodecs.VAR_INT, AfterlifeRestorePayload::maxY,
		Entry.CODEC.apply(ByteBufCodecs.list(MAX)), AfterlifeRestorePayload::blocks,
		AfterlifeRestorePayload::new);

	@Override
	public Type<AfterlifeRestorePayload> type() {
		return TYPE;
	}
}
