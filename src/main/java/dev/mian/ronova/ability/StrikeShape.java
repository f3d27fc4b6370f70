package dev.mian.ronova.ability;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The STRIKE's geometry -- a noisy ellipsoidal hole extending UP blocks above and DOWN blocks
 * below its centre, plus the per-block restore timing. Pure math over a block getter.
 */
public final class StrikeShape {
    private StrikeShape() {}

    public static final int BEAM_TICKS = 7;
    public static final int RESTORE_TICKS = 46;
    public static final int FLY_TICKS = 16;

    /** extent above and below the centre (in blocks). */
    public static final int UP = 4, DOWN = 9;

    /** deterministic 0..1 hash noise from an integer lattice point and a seed. */
    static float rnd(int x, int y, int z, int seed) {
        // Multiply-add with large odd constants. Java int overflow wraps, so the same inputs
        // always give the same value.
        int h = x * 374761393 + y * 668265263 + z * 1442695041 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1103515245;
        // The low 24 bits divided by 2^24 give a value in [0, 1) that a float holds exactly.
        return (((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f);
    }

    /** the hole's per-seed radius (3.8-4.6). */
    public static float radius(int seed) {
        // 3.8 plus [0, 1) times 0.8 gives [3.8, 4.6).
        return 3.8f + rnd(seed, 7, 11, 91) * 0.8f;
    }

    /** can the strike take this block? everything except air, block entities, liquids and
     *  reinforced deepslate, bedrock, barriers and portals. */
    public static boolean breakable(BlockState s) {
        return !s.isAir() && !s.hasBlockEntity()
                && !(s.getBlock() instanceof LiquidBlock)
                && !s.is(Blocks.REINFORCED_DEEPSLATE)
                && !s.is(Blocks.BEDROCK)
                && !s.is(Blocks.BARRIER)
                && !s.is(Blocks.END_PORTAL)
                && !s.is(Blocks.NETHER_PORTAL);
    }

    /** the hole: an ellipsoid around (cx,cy,cz) narrowing downward, its rim varied by two angular
     *  harmonics with per-seed phases and by per-block jitter. Returns the breakable blocks inside. */
    public static List<BlockPos> hole(BlockGetter level,
            int cx, int cy, int cz, int seed) {
        List<BlockPos> out = new ArrayList<>();
        float r = radius(seed);
        // per-seed phases for the rim's 3- and 5-lobe harmonics
        float ph = rnd(seed, 3, 5, 17) * 6.283f, ph2 = rnd(seed, 9, 2, 23) * 6.283f;
        // Half-width of the scanned square. r = 4.6 gives ceil(5.98) = 6.
        int ri = (int) Math.ceil(r * 1.3f);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = -DOWN; dy <= UP; dy++)
            for (int dx = -ri; dx <= ri; dx++)
                for (int dz = -ri; dz <= ri; dz++) {
                    double ang = Math.atan2(dz, dx);
                    // lobed rim radius at this angle
                    float edge = r * (1f + 0.14f * (float) Math.sin(3 * ang + ph)
                                          + 0.08f * (float) Math.sin(5 * ang + ph2));
                    // narrows by up to a quarter toward the bottom
                    float taper = dy < 0 ? 1f - 0.25f * (-dy / (float) DOWN) : 1f;
                    float hr = (dx * dx + dz * dz) / (edge * edge * taper * taper);
                    // vertical extent: deeper below than above
                    float vr = dy < 0 ? (dy * dy) / ((DOWN + 0.5f) * (DOWN + 0.5f))
                                      : (dy * dy) / ((UP + 0.5f) * (UP + 0.5f));
                    float n = (rnd(cx + dx, cy + dy, cz + dz, seed) - 0.5f) * 0.34f; // per-block jitter
                    // vr is weighted 0.35, peaking near 0.31 at the bottom, so the vertical term
                    // alone never excludes a block. The shape is close to a tapered cylinder.
                    if (hr + vr * 0.35f > 1f + n) continue;
                    BlockState s = level.getBlockState(m.set(cx + dx, cy + dy, cz + dz));
                    // m is reused for every position, so the stored copy must be immutable.
                    if (breakable(s)) out.add(m.immutable());
                }
        return out;
    }

    /** restore delay in ticks for a displaced block, between FLY_TICKS and RESTORE_TICKS: higher
     *  blocks and blocks nearer the centre come back later, with a little per-block jitter. */
    public static int restoreDelay(BlockPos p, int cx, int cz, int minY, int maxY, int seed) {
        // h is 0 at the bottom and 1 at the top. A flat range uses 0.5 to avoid dividing by zero.
        float h = maxY > minY ? (p.getY() - minY) / (float) (maxY - minY) : 0.5f;
        float d = (float) Math.sqrt((p.getX() - cx) * (p.getX() - cx) + (p.getZ() - cz) * (p.getZ() - cz))
                / Math.max(1f, radius(seed));
        // The weights sum to 1, so k stays in 0..1 and the delay in 16..46. A top block at the
        // centre with zero jitter gives k = 0.84, so 16 + round(25.2) = 41.
        float k = 0.62f * h + 0.22f * (1f - Math.min(1f, d)) + 0.16f * rnd(p.getX(), p.getY(), p.getZ(), seed + 5);
        return FLY_TICKS + Math.round(k * (RESTORE_TICKS - FLY_TICKS));
    }
}
