// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection (player list, levels, titles, sends).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();
    private final Set<Identifier> channels = new LinkedHashSet<>();
    /** Where the start takes typed commands and shown titles ("title: …", "subtitle: …"). */
    public Consumer<String> commandSink = c -> {}, display = s -> {};
    public Component title, subtitle;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }
    public void send(Packet<?> p) { connection.send(p); }
    /**
     * No packet is sent here; Minecraft's sendCommand sends the command to the server.
     */
    public void sendCommand(String command) { commandSink.accept(command); }

    public Set<ResourceKey<Level>> levels() { return levels; }
    /** The players the server lists (as its player-info updates tell the client): new ones added, gone ones dropped. */
    public void updatePlayers(Collection<GameProfile> online) {
        players.keySet().retainAll(online.stream().map(GameProfile::id).toList());
        for (GameProfile p : online) players.computeIfAbsent(p.id(), id -> new PlayerInfo(p));
    }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo i : players.values()) if (i.getProfile().name().equals(name)) return i;
        return null;
    }
    public void addChannel(Identifier id) { channels.add(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    public void setSubtitleText(ClientboundSetSubtitleTextPacket p) { subtitle = p.text(); display.accept("subtitle: " + p.text().getString()); }
}
