// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server side of a player's connection (sends packets, takes chat/commands, disconnects).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private final CommonListenerCookie cookie;
    private Vec3 lastGoodPosition = Vec3.ZERO;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server; this.connection = connection; this.player = player; this.cookie = cookie;
        resetPosition();
    }

    public Connection getConnection() { return connection; }
    public CommonListenerCookie cookie() { return cookie; }
    public ServerPlayer getPlayer() { return player; }
    public Vec3 lastGoodPosition() { return lastGoodPosition; }
    public int latency() { return cookie.latency(); }

    /** Once a tick: a player whose client is attached moves by its own physics (the stand-in client sends no movement). */
    public void tick() {
        if (disconnected) return;
        if (connection.hasReceiver()) player.doTick();
        chunkSender.sendNextChunks(this);
        resetPosition();
    }

    public void resetPosition() { lastGoodPosition = player.position(); }

    public void send(Packet<?> packet) { connection.send(packet); }

    /** A chat line typed by the player: broadcast to everyone. */
    public void handleChat(String text) {
        server.getPlayerList().broadcastChatMessage(net.minecraft.network.chat.PlayerChatMessage.unsigned(player.getUUID(), text),
                player, net.minecraft.network.chat.ChatType.bind(player.getDisplayName()));
    }

    /** A command typed by the player (without its slash). */
    public void handleChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
        onDisconnect(new DisconnectionDetails(reason));
    }

    public void onDisconnect(DisconnectionDetails details) {
        if (disconnected) return;
        disconnected = true;
        server.getPlayerList().remove(player);
        connection.handleDisconnection();
    }
}
