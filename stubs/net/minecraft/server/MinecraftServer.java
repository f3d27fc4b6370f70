// Stand-in for Minecraft's MinecraftServer: holds the levels, the player list and the commands; ticks levels and players.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * Concrete, unlike Minecraft's abstract server, and saves nothing: stopping only disconnects
 * players. The tick time is an exponential average weighted one twentieth to the newest tick,
 * where Minecraft averages the last hundred ticks. Permissions are all or nothing rather than by
 * operator level, the command source sits at the origin rather than the overworld spawn, and
 * console messages are also kept in a list.
 */
public class MinecraftServer {
    /** Messages sent to the server console. */
    public final List<Component> consoleMessages = new ArrayList<>();

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path serverDirectory;
    private NameAndId singleplayerOwner;
    private int tickCount;
    private long averageTickTimeNanos;
    private boolean running = true;

    public MinecraftServer(Path serverDirectory) { this.serverDirectory = serverDirectory; }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    /** Called once before the first tick: every level loads its spawn chunks. */
    public void prepareLevels() {
        for (ServerLevel l : levels.values()) l.prepare();
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        tickChildren(hasTimeLeft);
        averageTickTimeNanos = (averageTickTimeNanos * 19 + (System.nanoTime() - start)) / 20;
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel l : new ArrayList<>(levels.values())) l.tick(hasTimeLeft);
        playerList.tick();
    }

    public void execute(Runnable r) { tasks.add(r); }
    public boolean isRunning() { return running; }
    public void stopServer() {
        running = false;
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) p.connection.disconnect(Component.literal("Server closed"));
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public int getTickCount() { return tickCount; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource r) { return serverDirectory.resolve("world").resolve(r.id()).normalize(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public void setSingleplayerOwner(NameAndId owner) { singleplayerOwner = owner; }
    public boolean isSingleplayerOwner(NameAndId who) { return who != null && who.equals(singleplayerOwner); }

    public PermissionSet getProfilePermissions(NameAndId who) {
        return isSingleplayerOwner(who) || playerList.isOp(who) ? PermissionSet.ALL : PermissionSet.NONE;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        return new CommandSourceStack(this, o, Vec3.ZERO, Vec2.ZERO, null, PermissionSet.ALL, "Server", false);
    }

    public void sendSystemMessage(Component c) {
        consoleMessages.add(c);
        System.out.println("[Server] " + c.getString());
    }

    public void logChatMessage(Component content, ChatType.Bound type, String tag) {
        sendSystemMessage(tag == null ? type.decorate(content) : Component.literal("[" + tag + "] ").append(type.decorate(content)));
    }
}
