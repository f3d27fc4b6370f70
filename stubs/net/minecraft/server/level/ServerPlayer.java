// Stand-in for Minecraft's ServerPlayer: a player on the server: its connection, game mode, permissions and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

/**
 * Changing game mode sends only the abilities packet, with no game-event packet or tab-list update
 * as Minecraft sends. restoreFrom carries just game mode, messages and, when keeping all data,
 * tags and health, where Minecraft also restores inventory and experience. A cross-level teleport
 * moves the player between levels without the respawn packet Minecraft sends its client, and every
 * system message is also kept in receivedMessages.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    /** Every system message this player received, in order (the start prints them). */
    public final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        var spawn = level.getRespawnData().pos();
        snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public NameAndId nameAndId() { return new NameAndId(getGameProfile()); }
    public PermissionSet permissions() { return server.getProfilePermissions(nameAndId()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), new Vec2(getXRot(), getYRot()), this, permissions(),
                getGameProfile().name(), false);
    }

    /** Server-side bookkeeping; the physics tick runs in doTick. */
    @Override public void tick() { gameMode.tick(); }

    /** The player's physics and living tick, driven by its connection. */
    public void doTick() { super.tick(); }

    public GameType gameMode() { return gameMode.getGameModeForPlayer(); }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().flying = type == GameType.SPECTATOR || getAbilities().flying && getAbilities().mayfly;
        getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().instabuild = type == GameType.CREATIVE;
        onUpdateAbilities();
        return true;
    }

    /** Sends the abilities to the player's client. */
    @Override public void onUpdateAbilities() { if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities())); }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public Component getTabListDisplayName() { return null; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Carries what a new body keeps from the old one (after death only what "keep all data" allows). */
    public void restoreFrom(ServerPlayer old, boolean keepAllPlayerData) {
        gameMode.changeGameModeForPlayer(old.gameMode());
        receivedMessages.addAll(old.receivedMessages);
        if (keepAllPlayerData) {
            entityTags().addAll(old.entityTags());
            setHealth(old.getHealth());
        }
    }

    @Override
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> rel, float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        if (to == from) return super.teleportTo(to, x, y, z, rel, yRot, xRot, resetCamera);
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        setLevel(to);
        boolean ok = super.teleportTo(to, x, y, z, rel, yRot, xRot, resetCamera);
        to.addNewPlayer(this);
        if (connection != null) connection.resetPosition();
        host.Events.changeLevel.changed(this, from, to);
        return ok;
    }
}
