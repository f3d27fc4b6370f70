// Stand-in for Minecraft's ServerLevel: a level on the server: its players, chunk cache, saved data, particles; ticks time, blocks and entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Ticking only advances time, ticks blocks, spawns and ticks entities, ignoring hasTimeLeft, where
 * Minecraft's level also ticks weather, the world border, raids and its chunk source. players()
 * hands back a copy, whereas Minecraft returns its live list.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    public record RespawnData(BlockPos pos, float yaw, float pitch) {}

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final long seed;
    private RespawnData respawnData = new RespawnData(BlockPos.ZERO, 0f, 0f);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L); }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public List<ServerPlayer> players() { return List.copyOf(players); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RespawnData getRespawnData() { return respawnData; }

    /** Loads the chunks around the spawn point. */
    public void prepare() {
        BlockPos s = respawnData.pos();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) getChunk((s.getX() >> 4) + dx, (s.getZ() >> 4) + dz);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        advanceTime();
        tickBlocks();
        tickRandomBlocks();
        net.minecraft.world.level.NaturalSpawner.spawnNearPlayers(this);
        tickEntities();
    }

    @Override public boolean addFreshEntity(Entity e) {
        if (!super.addFreshEntity(e)) return false;
        host.Events.entityLoad.accept(e, this);
        return true;
    }

    public void addNewPlayer(ServerPlayer p) {
        if (!players.contains(p)) players.add(p);
        addFreshEntity(p);
    }

    public void removePlayerImmediately(ServerPlayer p, Entity.RemovalReason reason) {
        players.remove(p);
        removeEntity(p);
        if (reason != Entity.RemovalReason.CHANGED_DIMENSION) p.remove(reason);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** Sends the particles to every player of this level within 32 blocks (512 with overrideLimiter); returns how many got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        var packet = new ClientboundLevelParticlesPacket(particle, overrideLimiter, alwaysShow, x, y, z,
                (float) dx, (float) dy, (float) dz, (float) speed, count);
        double range = overrideLimiter ? 512 : 32;
        int sent = 0;
        for (ServerPlayer p : players) {
            if (p.distanceToSqr(x, y, z) > range * range || p.connection == null) continue;
            p.connection.send(packet);
            sent++;
        }
        return sent;
    }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
