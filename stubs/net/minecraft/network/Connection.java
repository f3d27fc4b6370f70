// Stand-in for Minecraft's Connection: one side of a player's link; packets sent go to the attached receiver (the start's client).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private Channel channel;
    private Consumer<Packet<?>> receiver;
    private boolean connected = true;
    private DisconnectionDetails disconnectionDetails;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public Channel channel() { return channel; }
    /** Where packets sent through this connection are delivered; null drops them. */
    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }
    public boolean hasReceiver() { return receiver != null; }

    public void send(Packet<?> packet) { send(packet, null, true); }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (connected && receiver != null) receiver.accept(packet);
    }

    public boolean isConnected() { return connected; }
    public void setReadOnly() { receiver = null; }

    public void disconnect(Component reason) { disconnect(new DisconnectionDetails(reason)); }

    public void disconnect(DisconnectionDetails details) {
        disconnectionDetails = details;
        connected = false;
    }

    public void handleDisconnection() { connected = false; }
}
