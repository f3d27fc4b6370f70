// Stand-in for Minecraft's ClientLevel: the client's copy of a level; particles go to the particle engine, sounds to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Object lightEngine = new Object(), cardinalLighting = new Object();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    public int dirtySections;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    public ClientPacketListener getConnection() { return connection; }
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Object getLightEngine() { return lightEngine; }
    public Object cardinalLighting() { return cardinalLighting; }
    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    public Player getPlayerByUUID(java.util.UUID id) {
        for (AbstractClientPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** In single player the client's blocks are the integrated server's (the stand-in sends no block updates). */
    @Override public BlockState getBlockState(BlockPos p) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        Level level = server == null ? null : server.getLevel(dimension());
        return level == null ? super.getBlockState(p) : level.getBlockState(p);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public int getEntityCount() { int n = 0; for (Entity e : getAllEntities()) n++; return n; }

    @Override public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    public void setSectionRangeDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Only counts the sections (a range of 0 to 1 on each axis adds 8) and marks nothing for
        // rebuild, unlike Minecraft, which passes the range to its level renderer.
        dirtySections += (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
    }

    public void addParticle(ParticleOptions p, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.createParticle(p, x, y, z, xd, yd, zd);
    }
    /**
     * The force and decreased flags are ignored and no distance or particle-setting check is made;
     * Minecraft routes this through its level renderer, which may skip far-off or reduced
     * particles.
     */
    public void addParticle(ParticleOptions p, boolean force, boolean decreased, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(p, x, y, z, xd, yd, zd);
    }

    /**
     * The distanceDelay flag is ignored, so every sound plays at once; Minecraft delays distant
     * sounds when it is set.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent s, SoundSource src, float vol, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(s, src, vol, pitch, getRandom(), x, y, z));
    }
    public void playLocalSound(double x, double y, double z, Holder<SoundEvent> s, SoundSource src, float vol, float pitch, boolean distanceDelay) {
        playLocalSound(x, y, z, s.value(), src, vol, pitch, distanceDelay);
    }

    /** Ticks time, entities and block ticks once. */
    public void tick() { advanceTime(); tickEntities(); }
}
