// Stand-in for Minecraft's PlayerList: the online players, found by name and UUID; joins, leaves, respawns and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    /**
     * Ops are an in-memory set of UUIDs with no permission levels and no saved file, unlike
     * Minecraft, which keeps an ops list with a level per entry.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /**
     * This only attaches the listener, adds the player and announces the join; Minecraft's version
     * also loads saved player data and sends the login packets.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.joined", "%s joined the game",
                player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
        host.Events.join.accept(player);
    }

    public void remove(ServerPlayer player) {
        if (players.get(player.getUUID()) != player) return;
        host.Events.leave.accept(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player.getUUID());
        broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.left", "%s left the game",
                player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
    }

    /** A dead (or returning) player gets a new body at the overworld's spawn point (no player here has another), keeping the connection. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        old.level().removePlayerImmediately(old, reason);
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        p.connection = old.connection;
        p.connection.player = p;
        p.restoreFrom(old, keepAllPlayerData);
        p.setId(old.getId());
        var spawn = level.getRespawnData().pos();
        p.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        players.put(p.getUUID(), p);
        level.addNewPlayer(p);
        host.Events.respawn.respawned(old, p, keepAllPlayerData);
        return p;
    }

    public void tick() {
        // Each player's connection is ticked from here, whereas Minecraft ticks connections from
        // its network layer.
        for (ServerPlayer p : new ArrayList<>(players.values())) p.connection.tick();
    }

    /**
     * This returns an unmodifiable snapshot, unlike Minecraft, whose getPlayers hands out its live
     * list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players.values()); }
    public ServerPlayer getPlayer(UUID id) { return players.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values()) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(NameAndId who) { ops.add(who.id()); }
    public boolean isOp(NameAndId who) { return who != null && ops.contains(who.id()); }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : getPlayers()) p.connection.send(packet);
    }

    /** A player's chat line to everyone (the mod's AfterlifeChatMixin may take it over at HEAD). */
    public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound chatType) {
        server.logChatMessage(message.decoratedContent(), chatType, null);
        Component line = chatType.decorate(message.decoratedContent());
        // Each player gets the decorated line as a system message, where Minecraft sends a
        // player-chat packet.
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(line, false);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay);
    }
}
