/*
 * Keeps a client-side cache of giant statue block positions and draws each giant as a statue three
 * times normal size. Each client tick scans loaded chunks around the player in square rings,
 * nearest first, attempting at most 24 scans per tick. It records the game time for each chunk so
 * a chunk is read again only after 100 ticks. It then prunes chunks and cached giants that are out
 * of range, unloaded or no longer hold a giant. The render hook reads that shared cache and
 * submits four stacked statue parts for each giant in range. Both paths reset or skip when the
 * client level changes, so the cache never mixes levels.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.block.GiantStatueBlock;
import dev.mian.ronova.block.StatueBlock;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Draws each giant statue block as a statue scaled up three times, built from the
 * four statue parts stacked on top of each other.
 */
public final class AfterlifeGiantFx {

    private AfterlifeGiantFx() {}

    private static final int MAX_RADIUS_CH = 16;   // cap on the scan radius, in chunks
    private static final int SCANS_PER_TICK = 24;
    private static final int RESCAN_TICKS = 100;

    private static final Map<Long, BlockState> GIANTS = new HashMap<>(); // pos → the giant state there
    private static final Map<Long, Long> SCANNED = new HashMap<>(); // chunk key → game time of last scan
    /**
     * Level the caches were filled for, compared by identity so that switching world or dimension
     * clears them.
     */
    private static ClientLevel lastLevel;

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeGiantFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeGiantFx::tick);
    }

    private static boolean isGiant(BlockState s) { return s.getBlock() instanceof GiantStatueBlock; }
    /**
     * Packs cx into the high 32 bits and cz into the low 32, with the mask keeping cz's sign bits
     * off cx; for cx = -1 and cz = 2 the key decodes as k >> 32 = -1 and (int) k = 2, which the
     * pruning below relies on.
     */
    private static long ckey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    // Scan radius in chunks, capped by the render distance.
    private static int radius(Minecraft mc) { return Math.min(MAX_RADIUS_CH, mc.options.getEffectiveRenderDistance()); }

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) { GIANTS.clear(); SCANNED.clear(); lastLevel = null; return; }
        if (mc.level != lastLevel) { GIANTS.clear(); SCANNED.clear(); lastLevel = mc.level; }
        long gt = mc.level.getGameTime();
        int rad = radius(mc), pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        int done = 0; // scans attempted this tick
        // Rings are Chebyshev distances from the player's chunk: ring 0 holds 1 chunk, ring 1 adds
        // 8 and ring 2 adds 16, so a first tick with the budget of 24 stops partway through ring
        // 2.
        for (int ring = 0; ring <= rad && done < SCANS_PER_TICK; ring++)
            for (int dx = -ring; dx <= ring && done < SCANS_PER_TICK; dx++)
                for (int dz = -ring; dz <= ring && done < SCANS_PER_TICK; dz++) {
                    // Cells inside the ring were visited at a smaller ring, and skipping them uses
                    // no budget.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    long k = ckey(pcx + dx, pcz + dz);
                    Long last = SCANNED.get(k);
                    // Recently scanned chunks are skipped without using budget, which lets the
                    // sweep reach farther rings; the gt >= last test forces a rescan if game time
                    // went backwards.
                    if (last != null && gt - last <= RESCAN_TICKS && gt >= last) continue;
                    if (scan(mc.level, pcx + dx, pcz + dz)) SCANNED.put(k, gt); // unloaded chunks are retried
                    // Unloaded chunks still use up budget, but they stay unmarked and are tried
                    // again on the next tick.
                    done++;
                }
        // Forget chunks and giants that drifted out of range.
        SCANNED.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > rad + 1
            || Math.abs((int) ((long) k) - pcz) > rad + 1);
        // One chunk beyond the scan radius, the same rad + 1 margin used for SCANNED above.
        final int far = (rad + 1) * 16;
        GIANTS.entrySet().removeIf(e -> {
            BlockPos p = BlockPos.of(e.getKey());
            if (Math.abs(p.getX() - mc.player.getBlockX()) > far || Math.abs(p.getZ() - mc.player.getBlockZ()) > far) return true;
            if (!mc.level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) return true; // chunk unloaded
            BlockState s = mc.level.getBlockState(p);
            if (!isGiant(s)) return true;
            // Refresh the cached state.
            e.setValue(s);
            return false;
        });
    }

    /** @return whether the chunk was actually read (loaded); unloaded chunks do NOT mark as scanned. */
    private static boolean scan(ClientLevel level, int cx, int cz) {
        if (!level.hasChunk(cx, cz)) return false;
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            // maybeHas tests the section palette, so sections that cannot hold a giant are passed
            // over without reading their 4096 blocks.
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifeGiantFx::isGiant)) continue;
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState s = sec.getBlockState(x, y, z);
                if (isGiant(s))
                    GIANTS.put(BlockPos.asLong((cx << 4) + x, by + y, (cz << 4) + z), s);
            }
        }
        return true;
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Skips drawing while the cache still belongs to a previous level, until the next tick
        // clears it.
        if (mc.level == null || GIANTS.isEmpty() || mc.level != lastLevel) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        // Horizontal cut-off of the scan radius plus one chunk and 32 more blocks, e.g. 16 * 16 +
        // 48 = 304 blocks at a radius of 16.
        double far = radius(mc) * 16 + 16 + 32;
        final int scale = 3;
        for (var e : GIANTS.entrySet()) {
            BlockPos at = BlockPos.of(e.getKey());
            double dx = at.getX() + 0.5 - cam.x, dz = at.getZ() + 0.5 - cam.z;
            if (dx * dx + dz * dz > far * far) continue;
            BlockState giant = e.getValue();
            Direction facing = giant.getValue(GiantStatueBlock.FACING);
            BlockState statue = GiantStatueBlock.statueOf(giant.getValue(GiantStatueBlock.KIND))
                .defaultBlockState().setValue(StatueBlock.FACING, facing)
                .setValue(StatueBlock.WEAR, giant.getValue(GiantStatueBlock.WEAR));
            // One scaled model per statue part, stacked upward.
            for (int part = 0; part < 4; part++) {
                PoseStack ps = new PoseStack();
                // Coordinates are camera-relative, and each part starts 3 blocks above the one
                // before, so part 2 starts 6 blocks above the giant.
                ps.translate(dx, at.getY() + (scale * part) - cam.y, dz);
                ps.scale(scale, scale, scale);
                ps.translate(-0.5, 0, -0.5); // centre the scaled model on the block
                // Light and biome are sampled 3 blocks in front of the giant and 3 * part + 1
                // blocks up (7 up for part 2), not at the giant block itself.
                BlockPos lp = at.relative(facing, 3).above((scale * part) + 1);
                MovingBlockRenderState mv = new MovingBlockRenderState();
                mv.lightEngine = mc.level.getLightEngine();
                mv.cardinalLighting = mc.level.cardinalLighting();
                mv.blockPos = lp;
                // All four parts use the giant's position as their random seed.
                mv.randomSeedPos = at;
                mv.blockState = statue.setValue(StatueBlock.PART, part);
                mv.biome = mc.level.getBiome(lp);
                ctx.submitNodeCollector().submitMovingBlock(ps, mv, 0);
            }
        }
    }
}
