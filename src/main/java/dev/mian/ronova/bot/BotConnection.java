package dev.mian.ronova.bot;

import dev.mian.ronova.mixin.ConnectionAccessor;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.jspecify.annotations.Nullable;

/**
 * The connection behind a bot: it sends nothing and receives nothing. An
 * embedded channel stands in for a socket so the player list can accept it
 * like an ordinary player's connection.
 */
final class BotConnection extends Connection {
	/**
	 * Serverbound, like the server's side of a real player's connection.
	 */
	BotConnection() {
		super(PacketFlow.SERVERBOUND);
		((ConnectionAccessor) (Object) this).ronova$setChannel(new EmbeddedChannel());
	}

	/**
	 * Every packet is dropped.
	 */
	@Override
	public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
	}

	@Override
	public void setReadOnly() {
	}

	/**
	 * Does nothing, so the bot's own disconnect path is left to leave().
	 */
	@Override
	public void handleDisconnection() {
	}
}
