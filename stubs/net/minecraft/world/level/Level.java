// Stand-in for Minecraft's Level: block states in chunk sections (default air), entities, scheduled and random block ticks, time.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final DamageSources damageSources = new DamageSources();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard ownScoreboard = new Scoreboard();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime, dayTime;
    /** Fills a new chunk (e.g. flat ground); none by default, so everything is air. */
    public Consumer<LevelChunk> chunkGenerator = c -> {};
    /** The lowest block y and the number of block rows, as the dimension's type gives them (set before any chunk is made). */
    public int minY = -64, height = 384;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }
    protected Level() { this(OVERWORLD, false); }

    private static ResourceKey<Level> key(String n) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(n)); }

    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    public MinecraftServer getServer() { return null; }
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return dimension == NETHER ? net.minecraft.world.level.dimension.DimensionType.NETHER : net.minecraft.world.level.dimension.DimensionType.DEFAULT; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    /** Advances game and day time by one tick. */
    public void advanceTime() { gameTime++; dayTime++; }
    private static final Holder<net.minecraft.world.level.biome.Biome> PLAINS = Holder.direct(new net.minecraft.world.level.biome.Biome(0x3F76E4));
    /** One biome everywhere here. */
    public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos p) { return PLAINS; }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public Scoreboard getScoreboard() { return getServer() != null ? getServer().getScoreboard() : ownScoreboard; }
    @SuppressWarnings("unchecked")
    public <T> HolderGetter<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        if ((Object) key == Registries.BLOCK) return (HolderGetter<T>) BuiltInRegistries.BLOCK;
        if ((Object) key == Registries.ITEM) return (HolderGetter<T>) BuiltInRegistries.ITEM;
        if ((Object) key == Registries.ENTITY_TYPE) return (HolderGetter<T>) BuiltInRegistries.ENTITY_TYPE;
        // Only blocks, items and entity types can be looked up in this stub; Minecraft serves
        // every registry.
        throw new IllegalArgumentException("No lookup for " + key);
    }

    // ---- chunks and blocks ----
    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.pack(cx, cz), k -> { LevelChunk c = new LevelChunk(this, new ChunkPos(cx, cz)); chunkGenerator.accept(c); return c; });
    }
    private net.minecraft.world.level.chunk.ChunkSource chunkSource;
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        if (chunkSource == null) chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);
        return chunkSource;
    }
    public LevelChunk getChunkAt(BlockPos p) { return getChunk(p.getX() >> 4, p.getZ() >> 4); }
    /**
     * Every chunk counts as present here, and isLoaded checks only build height; in Minecraft only
     * loaded chunks count.
     */
    public boolean hasChunk(int cx, int cz) { return true; }
    public boolean isLoaded(BlockPos p) { return !isOutsideBuildHeight(p.getY()); }
    @Override public BlockState getBlockState(BlockPos p) {
        if (isOutsideBuildHeight(p.getY())) return Blocks.AIR.defaultBlockState();
        return getChunkAt(p).getBlockState(p);
    }
    @Override public BlockEntity getBlockEntity(BlockPos p) { return getChunkAt(p).getBlockEntity(p); }
    public boolean setBlock(BlockPos p, BlockState s, int flags) { return setBlock(p, s, flags, 512); }
    /**
     * Stores the state; unless UPDATE_KNOWN_SHAPE, each neighbour gets a shape update: one it changes is written with the same
     * flags less UPDATE_NEIGHBORS and one less recursion, one it turns to air is destroyed.
     */
    public boolean setBlock(BlockPos p, BlockState s, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(p.getY())) return false;
        BlockState old = getChunkAt(p).setBlockState(p, s, flags);
        if (old == null) return false;
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                BlockPos n = p.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState up = ns.updateShape(this, this, n, d.getOpposite(), p, s, random);
                if (up == ns) continue;
                if (up.isAir()) destroyBlock(n, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                else setBlock(n, up, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        return true;
    }
    public boolean destroyBlock(BlockPos p, boolean drop) { return destroyBlock(p, drop, null); }
    public boolean destroyBlock(BlockPos p, boolean drop, Entity breaker) { return destroyBlock(p, drop, breaker, 512); }
    /**
     * The drop and breaker arguments are ignored in this stub, so nothing is ever dropped;
     * Minecraft drops the block's loot when drop is true.
     */
    public boolean destroyBlock(BlockPos p, boolean drop, Entity breaker, int recursionLeft) {
        BlockState s = getBlockState(p);
        if (s.isAir()) return false;
        levelEvent(null, net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, p, Block.getId(s));
        return setBlock(p, leftBehind(s), Block.UPDATE_ALL, recursionLeft);
    }
    /** The block is gone; its fluid stays. */
    public boolean removeBlock(BlockPos p, boolean moved) { return setBlock(p, leftBehind(getBlockState(p)), Block.UPDATE_ALL); }
    /**
     * Any fluid leaves water behind here; Minecraft leaves the block form of the fluid that was
     * there, so lava stays lava.
     */
    private static BlockState leftBehind(BlockState s) { return s.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(); }
    /** The y above the column's top block that the heightmap type counts, read from the chunk's sections, skipping those of air alone. */
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        var sections = chunk.getSections();
        for (int i = sections.length - 1; i >= 0; i--)
            for (int y = 15; y >= 0 && !sections[i].hasOnlyAir(); y--)
                if (type.isOpaque().test(sections[i].getBlockState(x & 15, y, z & 15))) return chunk.getSectionYFromSectionIndex(i) * 16 + y + 1;
        return getMinY();
    }
    /** True if no block collision box intersects the box. */
    public boolean noBlockCollision(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) if (b.move(p).intersects(box)) return false;
        return true;
    }
    /**
     * Only block shapes count here; Minecraft also checks entities with hard collision and the
     * world border.
     */
    public boolean noCollision(Entity e, AABB box) { return noBlockCollision(box); }
    public boolean noCollision(AABB box) { return noBlockCollision(box); }
    /**
     * Level events and sounds do nothing in this stub; in Minecraft they reach nearby players.
     */
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {}
    public void playSound(Entity except, BlockPos p, SoundEvent s, SoundSource src, float vol, float pitch) { playSound(except, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, s, src, vol, pitch); }
    public void playSound(Entity except, double x, double y, double z, SoundEvent s, SoundSource src, float vol, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> s, SoundSource src, float vol, float pitch) { playSound(except, x, y, z, s.value(), src, vol, pitch); }
    public void playSound(Entity except, BlockPos p, Holder<SoundEvent> s, SoundSource src, float vol, float pitch) { playSound(except, p, s.value(), src, vol, pitch); }

    // ---- scheduled ticks ----
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos.immutable(), block, gameTime + Math.max(1, delay)); }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    /** Ticks every block entity in the loaded chunks (spawners). */
    public void tickBlockEntities() {
        for (LevelChunk c : new ArrayList<>(chunks.values())) for (BlockEntity be : new ArrayList<>(c.getBlockEntities().values())) be.tick(this);
    }
    /** Runs the block ticks that are due, then the block entities (server levels). */
    public void tickBlocks() {
        if (!(this instanceof ServerLevel sl)) return;
        tickBlockEntities();
        for (var t : blockTicks.due(gameTime)) {
            BlockState s = getBlockState(t.pos());
            if (s.is(t.type())) s.tick(sl, t.pos(), random);
        }
    }

    /** The game's default randomTickSpeed (picks a section a tick), and how many chunks from a player the chunks that tick reach. */
    private static final int RANDOM_TICK_SPEED = 3, TICKING_CHUNK_RANGE = 8;
    /** The chunks within TICKING_CHUNK_RANGE of a player, each once (made where not yet loaded), where random ticks and natural spawns run. */
    public List<LevelChunk> chunksNearPlayers() {
        Set<Long> near = new LinkedHashSet<>();
        for (Player p : players())
            for (int dx = -TICKING_CHUNK_RANGE; dx <= TICKING_CHUNK_RANGE; dx++) for (int dz = -TICKING_CHUNK_RANGE; dz <= TICKING_CHUNK_RANGE; dz++)
                near.add(ChunkPos.pack((p.getBlockX() >> 4) + dx, (p.getBlockZ() >> 4) + dz));
        List<LevelChunk> out = new ArrayList<>();
        for (long c : near) out.add(getChunk((int) c, (int) (c >> 32)));
        return out;
    }
    /** Picks three random blocks in each non-empty section of the chunks near players; those that tick randomly get a random tick (server levels). */
    public void tickRandomBlocks() {
        if (!(this instanceof ServerLevel sl)) return;
        for (LevelChunk c : chunksNearPlayers()) {
            ChunkPos cp = c.getPos();
            for (int i = 0; i < c.getSections().length; i++) {
                if (c.getSection(i).hasOnlyAir()) continue;
                for (int k = 0; k < RANDOM_TICK_SPEED; k++) {
                    int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                    BlockState s = c.getSection(i).getBlockState(x, y, z);
                    // Only block states get random ticks here; Minecraft also gives the block's
                    // fluid a random tick when it ticks randomly.
                    if (s.isRandomlyTicking()) s.randomTick(sl, new BlockPos(cp.getMinBlockX() + x, (c.getSectionYFromSectionIndex(i) << 4) + y, cp.getMinBlockZ() + z), random);
                }
            }
        }
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved()) return false;
        e.setLevel(this);
        // An entity with the same id replaces the stored one here; Minecraft refuses an entity
        // whose UUID is already in the level.
        entities.put(e.getId(), e);
        return true;
    }
    public void removeEntity(Entity e) { entities.remove(e.getId()); }
    public Entity getEntity(int id) { Entity e = entities.get(id); return e == null || e.isRemoved() ? null : e; }
    public Entity getEntity(UUID id) { for (Entity e : entities.values()) if (e.getUUID().equals(id) && !e.isRemoved()) return e; return null; }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }
    /** Ticks every entity still in the level, then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) if (!e.isRemoved() && e.level() == this) e.tick();
        entities.values().removeIf(e -> e.isRemoved() && e.getRemovalReason().shouldDestroy() && !(e instanceof Player));
    }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> pred) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && pred.test(e)) out.add(e);
        return out;
    }
    /**
     * Spectators are included here; Minecraft's two-argument form leaves them out.
     */
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> c, AABB box, Predicate<? super T> pred) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (c.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && pred.test(c.cast(e))) out.add(c.cast(e));
        return out;
    }
    /**
     * Spectators are included here; Minecraft's two-argument form leaves them out.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> c, AABB box) { return getEntitiesOfClass(c, box, e -> true); }
    /** Nearest player within range (range < 0: any distance) that passes the test. */
    public Player getNearestPlayer(double x, double y, double z, double range, Predicate<Entity> pred) {
        Player best = null; double bd = Double.MAX_VALUE;
        for (Player p : players()) {
            if (pred != null && !pred.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0 || d < range * range) && d < bd) { bd = d; best = p; }
        }
        return best;
    }
    public Player getNearestPlayer(double x, double y, double z, double range, boolean creativeCounts) {
        // Dead players are skipped here; Minecraft skips only spectators, and creative players
        // when creativeCounts is false.
        return getNearestPlayer(x, y, z, range, e -> e.isAlive() && !e.isSpectator() && (creativeCounts || !(e instanceof Player p && p.isCreative())));
    }
    public Player getNearestPlayer(Entity e, double range) { return getNearestPlayer(e.getX(), e.getY(), e.getZ(), range, false); }
}
