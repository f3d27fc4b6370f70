/*
 * Tracks when each afterlife altar, keyed by its x and z, died, and after a delay rebuilds its
 * living blocks a few at a time before announcing its rebirth. Death times live in DEATH and are
 * mirrored to a text file in the world folder. load must run before any read or write of DEATH,
 * and save refuses to write until a load has succeeded. maybeStart queues a rebuild into ACTIVE
 * once the delay has passed. tick then places blocks in proportion to the elapsed time and
 * finishes through reborn.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class AltarRegrow {
    public static final Identifier FX_REBORN = Ronova.id("afterlife_altar_reborn");
    /**
     * Ticks that must pass after the recorded death before maybeStart queues a rebuild (3000).
     */
    private static final int DELAY = 60 * 50;
    /**
     * Ticks over which the rebuild is spread once the delay ends, so progress reaches 1 at death +
     * DELAY + GROW_TICKS.
     */
    private static final int GROW_TICKS = 450 * 20;
    /**
     * Upper bound on plan entries advanced per altar in one tick, so a long backlog is worked off
     * over several ticks rather than at once.
     */
    private static final int CATCH_UP = 200;
    /**
     * Game time of each altar's death under its packed key; an entry stays until that altar's
     * rebuild completes.
     */
    private static final Map<Long, Long> DEATH = new HashMap<>();
    /**
     * This is set on the first successful load, so the file is read once per server until clear()
     * resets it.
     */
    private static boolean loaded;
    /**
     * Rebuilds in progress, one per packed altar key; they are held only in memory and are dropped
     * and queued again as conditions change.
     */
    private static final Map<Long, Grow> ACTIVE = new HashMap<>();

    /**
     * One altar's rebuild: pos and state are parallel lists in placement order, each pos entry
     * holding the packed block position, its y and a scatter hash, and applied is the index of the
     * next entry to place.
     */
    private static final class Grow {
        final ServerLevel level;
        final int x, z;
        final List<long[]> pos = new ArrayList<>();
        final List<BlockState> state = new ArrayList<>();
        int applied;

        Grow(ServerLevel level, int x, int z) {
            this.level = level;
            this.x = x;
            this.z = z;
        }
    }

    private AltarRegrow() {
    }

    // packs both altar coordinates into one map key
    private static long key(int x, int z) {
        // z is masked to its low 32 bits so a negative z cannot touch the high half where x sits;
        // e.g. x=-1, z=5 gives 0xFFFFFFFF00000005, which save splits back with >>32 and an int
        // cast.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static Path file(MinecraftServer server) {
        // The file sits in the world's root folder with one "x z gameTime" line per dead altar.
        return server.getWorldPath(LevelResource.ROOT).resolve("ronova_altars.txt");
    }

    private static void load(MinecraftServer server) {
        if (loaded) return;
        // The flag is cleared again if the file cannot be read, so the read is retried and nothing
        // is saved over the file meanwhile.
        loaded = true;
        DEATH.clear();
        try {
            Path file = file(server);
            if (Files.exists(file))
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+");
                    // Lines without exactly three fields, or with a bad number, are skipped.
                    if (parts.length == 3)
                        try {
                            DEATH.put(key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])), Long.parseLong(parts[2]));
                        } catch (NumberFormatException e) {
                            Ronova.LOGGER.warn("ronova_altars.txt: {}", e.toString());
                        }
                }
        } catch (IOException e) {
            loaded = false;
            Ronova.LOGGER.warn("ronova_altars.txt: {}", e.toString());
        }
    }

    private static void save(MinecraftServer server) {
        // Without a successful load DEATH may hold only part of the records, and writing it would
        // overwrite the rest of the file.
        if (!loaded) return;
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Long, Long> entry : DEATH.entrySet())
            builder.append((int) (entry.getKey() >> 32)).append(' ').append((int) (long) entry.getKey()).append(' ').append(entry.getValue()).append('\n');
        try {
            Files.writeString(file(server), builder.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Ronova.LOGGER.warn("ronova_altars.txt: {}", e.toString());
        }
    }

    static void died(ServerLevel level, int x, int z) {
        // Loading before the put matters, because a first load clears DEATH and would erase a time
        // stored before it.
        load(level.getServer());
        DEATH.put(key(x, z), level.getGameTime());
        save(level.getServer());
    }

    /**
     * Drops all in-memory state and makes the next load reread the file.
     */
    public static void clear() {
        ACTIVE.clear();
        DEATH.clear();
        loaded = false;
    }

    /**
     * Only plan blocks in these states are regrown; the smooth quartz slab counts only when
     * waterlogged.
     */
    private static boolean living(BlockState state) {
        return state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.FLOWERING_AZALEA_LEAVES)
            || state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.SPORE_BLOSSOM) || state.is(Blocks.LILY_PAD) || state.is(Blocks.VINE)
            || state.is(Blocks.LILY_OF_THE_VALLEY) || state.is(Blocks.ALLIUM) || state.is(Blocks.CORNFLOWER) || state.is(Blocks.PINK_PETALS)
            || (state.is(Blocks.SMOOTH_QUARTZ_SLAB) && state.getValue(SlabBlock.WATERLOGGED));
    }

    /**
     * Nothing is queued while the altar is already rebuilding, decaying or alive. An altar with no
     * recorded death gets one stamped now, so the delay starts from the first time it is seen
     * dead.
     */
    static void maybeStart(ServerLevel level, int x, int z, long now) {
        long key = key(x, z);
        if (ACTIVE.containsKey(key) || AltarDecay.dying(x, z) || RonovaAfterlife.altarAlive(level, x, z)) return;
        load(level.getServer());
        Long death = DEATH.get(key);
        if (death == null) {
            died(level, x, z);
            return;
        }
        if (now < death + DELAY) return;
        Grow grow = new Grow(level, x, z);
        // Insertion-ordered map keyed by packed position: if the plan lists a position twice, the
        // later state wins while the position keeps its first place.
        Map<Long, BlockState> last = new LinkedHashMap<>();
        for (Object[] pair : RonovaAfterlife.altarPlan(level, x, z))
            last.put((Long) pair[0], (BlockState) pair[1]);
        List<long[]> order = new ArrayList<>();
        for (Map.Entry<Long, BlockState> entry : last.entrySet()) {
            if (!living(entry.getValue())) continue;
            BlockPos p = BlockPos.of(entry.getKey());
            // Spatial hash of x and z whose low 16 bits give a fixed, scattered order among blocks
            // on the same layer.
            long h = (long) p.getX() * 73856093L ^ (long) p.getZ() * 19349663L;
            order.add(new long[]{entry.getKey(), p.getY(), h & 0xFFFF});
        }
        // regrow from the bottom up, scattered within each layer
        order.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[2], b[2]));
        for (long[] o : order) {
            grow.pos.add(o);
            grow.state.add(last.get(o[0]));
        }
        ACTIVE.put(key, grow);
    }

    /**
     * An altar's rebuild is cancelled when its death record is gone, its center chunk is not
     * ready, or no player is within 200 blocks horizontally of the center. maybeStart can queue it
     * again later, starting over from the first entry.
     */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<Long, Grow>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Grow> entry = it.next();
            Grow grow = entry.getValue();
            ServerLevel level = grow.level;
            long now = level.getGameTime();
            int cx = RonovaAfterlife.cx(grow.x, grow.z), cz = RonovaAfterlife.cz(grow.x, grow.z);
            Long death = DEATH.get(entry.getKey());
            if (death == null || !RonovaAfterlife.ready(level, cx >> 4, cz >> 4) || !nearSoul(level, cx, cz)) {
                it.remove();
                continue;
            }
            // Elapsed time after the delay over GROW_TICKS, capped at 1; e.g. 4500 ticks in gives
            // 0.5, so with 120 entries the target is 60.
            float progress = Math.min(1f, (now - death - DELAY) / (float) GROW_TICKS);
            int target = (int) Math.ceil(progress * grow.pos.size());
            int sounds = 0, done = 0;
            // Entries that already match the world still count toward target and CATCH_UP but are
            // skipped without effects.
            while (grow.applied < target && done < CATCH_UP) {
                BlockPos at = BlockPos.of(grow.pos.get(grow.applied)[0]);
                BlockState state = grow.state.get(grow.applied);
                grow.applied++;
                done++;
                if (level.getBlockState(at).equals(state)) continue;
                // Flag 2 sends the change to clients without neighbor block updates.
                level.setBlock(at, state, 2);
                if (level.getRandom().nextInt(3) == 0)
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.getX() + 0.5, at.getY() + 0.7, at.getZ() + 0.5, 3, 0.3, 0.25, 0.3, 0);
                // Only the first block placed in a tick may play a sound, and then only half the
                // time, so a catch-up burst does not stack sounds.
                if (sounds++ == 0 && level.getRandom().nextInt(2) == 0) {
                    SoundEvent snd = state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MOSS_CARPET) ? SoundEvents.MOSS_PLACE
                        : state.is(Blocks.SMOOTH_QUARTZ_SLAB) || state.is(Blocks.LILY_PAD) ? SoundEvents.BUCKET_EMPTY
                        : state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES) ? SoundEvents.AZALEA_LEAVES_PLACE
                        : SoundEvents.BONE_MEAL_USE;
                    level.playSound(null, at, snd, SoundSource.BLOCKS, 0.35f, 0.9f + level.getRandom().nextFloat() * 0.3f);
                }
            }
            // Finishing needs both the full time to pass and every entry to be reached; the death
            // record is then removed and saved so the altar is not rebuilt again.
            if (progress >= 1f && grow.applied >= grow.pos.size()) {
                reborn(level, grow.x, grow.z);
                DEATH.remove(entry.getKey());
                save(level.getServer());
                it.remove();
            }
        }
    }

    private static boolean nearSoul(ServerLevel level, int cx, int cz) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - cx;
            double dz = player.getZ() - cz;
            // 40000 is 200 squared.
            if (dx * dx + dz * dz < 40000) return true;
        }
        return false;
    }

    private static void reborn(ServerLevel level, int x, int z) {
        // The tag is removed from every player in the level, not only from those near the altar.
        String taken = "ronova_al_taken_" + x + "_" + z;
        Vec3 top = RonovaAfterlife.altarTop(x, z);
        for (ServerPlayer player : level.players()) {
            player.removeTag(taken);
            // 256 * 100 is 160 squared, so the effect goes to players within 160 blocks of the
            // altar top.
            if (player.distanceToSqr(top) < 256 * 100)
                Services.NETWORK.sendToPlayer(player, new AbilityFxPayload(FX_REBORN, player.getId(), top, Vec3.ZERO));
        }
        level.playSound(null, top.x, top.y, top.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.6f, 1.2f);
        level.playSound(null, top.x, top.y, top.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0f, 1.5f);
        level.playSound(null, top.x, top.y, top.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.6f, 1.6f);
    }
}
