/*
 * Kills vegetation across a cast's shape on the server tick and, in regrow mode, puts it back
 * later. start() sends an FX payload to nearby players and, for modes 2 and 3, queues a Job; each
 * tick the job scans outward ring by ring, queues every mortal, unspared block for the tick death
 * reaches it, and kill() then picks the dead state that set() writes. In mode 2 each write is also
 * recorded as a Grave under the job's regrowAt tick; regrow() re-seats each grave at its own delay
 * and then restores the old state if the block still holds the dead one. Graves in unloaded chunks
 * wait in LATE, and all graves go to a text file on server stop and come back on start. Waves can
 * be announced first with waveDoom() and then landed by confirm() or withdrawn by spare().
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.config.Setting;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.DryVegetationBlock;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherFungusBlock;
import net.minecraft.world.level.block.NetherRootsBlock;
import net.minecraft.world.level.block.NetherSproutsBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SpreadingSnowyBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Nature's death: kind 0 point, kind 1 beam, kind 2 wave. Every block gets
 * a delay at which death reaches it; in regrow mode each kill is recorded
 * as a grave and restored later, in reach order.
 */
public final class NatureDeath {

    /**
     * Effect ids for the AbilityFxPayload sent to players; start() picks one of the first three by
     * kind.
     */
    public static final Identifier FX_POINT = Ronova.id("nature_death");
    public static final Identifier FX_LINE = Ronova.id("nature_death_line");
    public static final Identifier FX_WAVE = Ronova.id("nature_death_wave");
    public static final Identifier FX_REGROW = Ronova.id("nature_regrow");
    /**
     * The kind chooses the geometry in geo(), the delay formula and the scan shape in Job.
     */
    public static final int KIND_POINT = 0;
    public static final int KIND_LINE = 1;
    public static final int KIND_WAVE = 2;

    public static final float YELLOW_S = 0.9f;
    public static final float BROWN_S = 1.1f;
    public static final float DIE_S = 2.0f;
    public static final float REGROW_GREEN_S = 2.5f;

    public static final float VIS_HOLD = 45f;
    public static final float VIS_BACK = 6f;

    /** beam radius */
    public static final double LINE_R = 2.2;
    /** search depth below the surface */
    public static final int DEPTH = 32;

    private NatureDeath() {
    }

    /**
     * Server-wide default: the NATURE setting turned into a mode number.
     */
    public static int mode() {
        return mode(RonovaConfig.NATURE.get());
    }

    /** mode resolution: a caster's own pick beats the server default */
    public static int mode(Setting.Choice own) {
        // "default" defers to the server setting; any other value is parsed directly.
        String v = own.get();
        return "default".equals(v) ? mode() : mode(v);
    }

    /**
     * Modes: 0 off, 1 visual (FX only), 2 regrow (kills recorded as graves), 3 forever (kills
     * without graves). Any unknown string gives 0, which start() and waveDoom() treat as off.
     */
    private static int mode(String v) {
        return switch (v) {
            case "visual" -> 1;
            case "regrow" -> 2;
            case "forever" -> 3;
            default -> 0;
        };
    }

    /* Deterministic per-block noise in [0,1). */
    public static float hash(int x, int y, int z) {
        // Multiplies each coordinate by a large constant, XORs them, then mixes with shifts and
        // one more multiply, so neighbouring blocks get unrelated values. The same block always
        // gets the same value, which keeps the scan, the kill and the regrow in agreement. Callers
        // shift y (+31, +17, +5) or fix an argument to draw independent values for one block.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // Keeps the low 24 bits and divides by 2^24, so the result is at least 0 and below 1;
        // hash(0,0,0) is 0.
        return (h & 0xFFFFFF) / 16777216f;
    }

    private static double band(double r) {
        // Width of the feathered rim: radius 20 gives 9, radius 5 gives 2.25 clamped up to 4,
        // radius 100 gives 45 clamped down to 40.
        return Mth.clamp(r * 0.45, 4.0, 40.0);
    }

    /** How far past the nominal radius death still walks. */
    private static double beyond(double r) {
        // Radius 20: band 9, so death walks 5.4 blocks past the nominal radius.
        return band(r) * 0.6;
    }

    /** Upper bound on how far a cast's death reaches, for other systems
     *  that must stay out of it. */
    public static double reach(double r) {
        // Radius 20: 22.4 + 5.4 + 1 = 28.8. It bounds the point and wave walls, whose largest
        // noisy radius is 1.1r plus beyond(r); Job uses it for its ring count and column height,
        // adopt() for its search box.
        return r * 1.12 + beyond(r) + 1.0;
    }

    /* Returns the shared scratch array, not a fresh one: callers read the
     * whole result before the next call. */
    private static final ThreadLocal<double[]> GEO = ThreadLocal.withInitial(() -> new double[4]);

    /** The geometry every readout shares: distance along the kind's own
     *  clock, the reach it bites against, the distance used for the edge,
     *  and the band the edge feathers across. Null when not reached. */
    private static double[] geo(int kind, Vec3 from, Vec3 to, int x, int y, int z) {
        // Distances are measured to the block's centre.
        double px = x + 0.5;
        double py = y + 0.5;
        double pz = z + 0.5;
        double[] g = GEO.get();
        switch (kind) {
            // Beam: from is the start, to the end; the clock is the distance along the beam and
            // the band is a fixed 2 blocks.
            case KIND_LINE -> {
                Vec3 ab = to.subtract(from);
                double len = ab.length();
                if (len < 0.001) return null;
                // Projection of the block centre onto the beam, in blocks from its start; negative
                // means behind the caster.
                double t = ((px - from.x) * ab.x + (py - from.y) * ab.y + (pz - from.z) * ab.z) / len;
                if (t < 0 || t > len + LINE_R) return null;
                // Past the end the distance is taken to the end point, so the beam ends in a
                // rounded cap up to LINE_R deep.
                double tc = Math.min(t, len);
                double qx = from.x + ab.x / len * tc - px;
                double qy = from.y + ab.y / len * tc - py;
                double qz = from.z + ab.z / len * tc - pz;
                // Vertical offset is weighted by 0.5 in the square, so the beam reaches about 1.41
                // times as far up and down as sideways.
                double p = Math.sqrt(qx * qx + qy * qy * 0.5 + qz * qz);
                /* noisy radius so the beam's edge is ragged */
                double r = LINE_R * (0.8 + 0.5 * hash(x, 3, z)) + 0.8;
                // The noisy radius uses hash(x, 3, z), so a whole column shares it; it runs from
                // 2.2×0.8+0.8 = 2.56 to 2.2×1.3+0.8 = 3.66 blocks.
                if (p > r) return null;
                g[0] = tc; g[1] = r; g[2] = p; g[3] = 2.0;
            }
            // Point: to.x is the radius, to.y the speed in blocks per second.
            case KIND_POINT -> {
                double dx = px - from.x;
                double dz = pz - from.z;
                // Vertical distance divided by 1.6 makes the shape reach 1.6 times as far up and
                // down.
                double dy = (py - from.y) / 1.6;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Noise uses x>>1 and z>>1, so 2×2 column patches share a radius. Radius 20: the
                // wall lies between 18+5.4 = 23.4 and 22+5.4 = 27.4.
                double r = to.x * (0.9 + 0.2 * hash(x >> 1, 7, z >> 1)) + beyond(to.x);
                if (d > r) return null;
                // Radius 20: the edge feathers over 9 + 5.4 = 14.4 blocks inside the wall.
                g[0] = d; g[1] = r; g[2] = d; g[3] = band(to.x) + beyond(to.x);
            }
            // Wave: true 3D distance, to.x the radius and to.y the speed handed to
            // DeathWaveAbility.reachTime.
            default -> {
                double dx = px - from.x;
                double dy = py - from.y;
                double dz = pz - from.z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                /* slightly wobbly outer wall */
                double r = to.x * (0.98 + 0.04 * hash(x, y, z)) + beyond(to.x);
                if (d > r) return null;
                g[0] = d; g[1] = r; g[2] = d; g[3] = band(to.x) + beyond(to.x);
            }
        }
        return g;
    }

    /** Seconds after the cast at which death reaches this block, or NaN
     *  when it is out of reach. */
    public static float delay(int kind, Vec3 from, Vec3 to, int x, int y, int z) {
        // Point at distance 10 with speed 5: 2 s plus up to 0.55 s of jitter. Beam: the front
        // moves 220 blocks per second, 0.15 s lead, then 0.3 s per block off the axis plus up to
        // 0.4 s. Wave: reachTime plus 0.2 s and up to 0.6 s.
        double[] g = geo(kind, from, to, x, y, z);
        if (g == null) return Float.NaN;
        float j = hash(x, y, z);
        return switch (kind) {
            case KIND_POINT -> (float) (g[0] / to.y) + j * 0.55f;
            case KIND_LINE -> (float) (g[0] / 220.0 + 0.15 + g[2] * 0.3) + j * 0.4f;
            default -> (float) DeathWaveAbility.reachTime(g[0], to.y) + 0.2f + j * 0.6f;
        };
    }

    /** How deep into its reach a block stands: 1 at the wall, 0 at the
     *  core. */
    public static float edge(int kind, Vec3 from, Vec3 to, int x, int y, int z) {
        double[] g = geo(kind, from, to, x, y, z);
        if (g == null) return Float.NaN;
        // (distance − (wall − band)) / band, clamped. Point radius 20 with wall 25 and band 14.4:
        // at distance 20 it is (20 − 10.6)/14.4 ≈ 0.65; anything within 10.6 is 0.
        return (float) Mth.clamp((g[2] - (g[1] - g[3])) / g[3], 0.0, 1.0);
    }

    /** Survivors near the rim: the closer a block stands to the wall, the
     *  likelier it is spared. */
    public static boolean spared(float edge, int x, int y, int z) {
        // Chance of survival is edge^0.8: at edge 0.65 about 71%, at edge 1 every block survives
        // since hash is below 1, and core blocks (edge 0) never do. The y+31 offset keeps this
        // draw apart from the delay jitter.
        return edge > 0f && hash(x, y + 31, z) < Math.pow(edge, 0.8);
    }

    public static float sparedLevel(float edge) {
        // Edge 1 gives 0.15, edge 0 gives 0.65.
        return 0.15f + 0.5f * (1f - edge);
    }

    /** How long a killed block waits, once regrowth starts, before it
     *  comes back: by where the block stood at the cast. */
    public static float regrowDelay(int kind, Vec3 from, Vec3 to, int x, int y, int z) {
        // Its own hash stream (y+17), so regrow order is not tied to the death jitter.
        double[] g = geo(kind, from, to, x, y, z);
        if (g == null) return Float.NaN;
        float j = hash(x, y + 17, z);
        // Beam: regrowth runs along it at 40 blocks per second. Otherwise (1 − d/wall) ×
        // clamp(wall/6, 2.5, 25): with wall 25, a block at 20 waits 0.2 × 4.17 ≈ 0.83 s and the
        // centre 4.17 s, plus up to 0.5 s of jitter.
        return kind == KIND_LINE
            ? (float) (g[0] / 40.0) + j * 0.4f
            /* outer blocks first, the core last */
            : (float) ((1.0 - Mth.clamp(g[0] / g[1], 0, 1))
                * Mth.clamp(g[1] / 6.0, 2.5, 25.0)) + j * 0.5f;
    }

    /** Does this block take part in the death? */
    public static boolean mortal(BlockState s) {
        // Order matters: each test returns early, so leaves and dry vegetation are settled before
        // the broad VegetationBlock test.
        Block b = s.getBlock();
        // Leaves without the PERSISTENT property count as mortal.
        if (b instanceof LeavesBlock) {
            /* persistent (player-placed) leaves survive */
            return !s.hasProperty(LeavesBlock.PERSISTENT) || !s.getValue(LeavesBlock.PERSISTENT);
        }
        // Dry vegetation is what kill() lays down as dead grass and bushes; excluding it here
        // keeps dead results from being killed again.
        if (b instanceof DryVegetationBlock || b == Blocks.WITHER_ROSE) return false;
        // Broad families: plants, grass and mycelium-like spreading blocks, nylium, mushroom caps,
        // wart blocks, growing plants, vines and a named list of single blocks.
        if (b instanceof VegetationBlock || b instanceof SpreadingSnowyBlock
            || b instanceof NyliumBlock || capOrWart(s)
            || b instanceof GrowingPlantBlock
            || b instanceof VineBlock || b instanceof GlowLichenBlock
            || b == Blocks.BAMBOO || b == Blocks.SUGAR_CANE || b == Blocks.CACTUS
            || b == Blocks.COCOA || b == Blocks.MOSS_CARPET
            || b == Blocks.PALE_MOSS_CARPET || b == Blocks.HANGING_ROOTS
            || b == Blocks.PALE_HANGING_MOSS
            || b == Blocks.BIG_DRIPLEAF || b == Blocks.BIG_DRIPLEAF_STEM) return true;
        if (s.is(BlockTags.FLOWERS)
            && b != Blocks.CHERRY_LEAVES && b != Blocks.FLOWERING_AZALEA_LEAVES) return true;
        if (s.is(BlockTags.SAPLINGS)) return true;
        if (aquatic(b)) return true;
        if (stem(b) || b == Blocks.PUMPKIN || b == Blocks.MELON) return true;
        return deadCoral(b) != null;
    }

    private static boolean capOrWart(BlockState s) {
        Block b = s.getBlock();
        return b instanceof HugeMushroomBlock && b != Blocks.MUSHROOM_STEM
            || s.is(BlockTags.WART_BLOCKS);
    }

    /** fungi and nether roots rot away rather than dry out */
    private static boolean rots(Block b) {
        return b instanceof MushroomBlock || b instanceof NetherFungusBlock
            || b instanceof NetherRootsBlock || b instanceof NetherSproutsBlock
            || b == Blocks.NETHER_WART;
    }

    /** The dead variant of a living vanilla coral block, or null; looked
     *  up by registry name. */
    public static Block deadCoral(Block b) {
        // Example: brain_coral_fan maps to dead_brain_coral_fan. Only the minecraft namespace is
        // tried, and names already starting with dead_ give null.
        Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        if (!"minecraft".equals(id.getNamespace()) || !id.getPath().contains("coral")
            || id.getPath().startsWith("dead_")) return null;
        Block d = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("dead_" + id.getPath()));
        // An unknown id comes back as air from the block registry, which turns into null here.
        return d == Blocks.AIR ? null : d;
    }

    /** Copy every property the target state also has. */
    private static BlockState copyProps(BlockState from, BlockState to) {
        // Lets a dead coral keep facing, waterlogging and the like when the living and dead blocks
        // share those properties.
        for (Property p : from.getProperties()) {
            if (to.hasProperty(p)) to = (BlockState) to.setValue(p, from.getValue(p));
        }
        return to;
    }

    public static boolean aquatic(Block b) {
        return b == Blocks.KELP || b == Blocks.KELP_PLANT
            || b instanceof SeagrassBlock || b == Blocks.TALL_SEAGRASS;
    }

    public static boolean stem(Block b) {
        return b == Blocks.PUMPKIN_STEM || b == Blocks.MELON_STEM
            || b == Blocks.ATTACHED_PUMPKIN_STEM || b == Blocks.ATTACHED_MELON_STEM;
    }

    /* ------------------------------------------------------------------ */
    /* casts                                                                 */
    /* ------------------------------------------------------------------ */

    /** @param speed blocks/second of ground covered */
    public static void point(ServerLevel level, Vec3 center, double radius, double speed,
                             ServerPlayer caster, Setting.Choice own) {
        // Radius and speed ride in the x and y of the to vector; players within 256 blocks plus
        // the radius see it.
        start(level, KIND_POINT, center, new Vec3(radius, speed, 0), caster, 256 + radius, mode(own));
    }

    public static void line(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer caster) {
        // A beam takes its mode from the beam setting and a fixed 128-block view distance.
        start(level, KIND_LINE, from, to, caster, 128, mode(RonovaConfig.NATURE_BEAM));
    }

    public static void wave(ServerLevel level, Vec3 center, double radius, float vmax,
                            ServerPlayer caster) {
        // Radius and peak speed ride in the x and y of the to vector.
        start(level, KIND_WAVE, center, new Vec3(radius, vmax, 0), caster, 256 + radius, mode(RonovaConfig.NATURE_WAVE));
    }

    public static final Identifier FX_DOOMED = Ronova.id("nature_doomed");
    public static final Identifier FX_DOOMED_END = Ronova.id("nature_doomed_end");

    /**
     * One announced wave, remembered with its owner and shape until confirm() or spare().
     */
    private record Doomed(UUID caster, ServerLevel level, Vec3 center, Vec3 to) {}

    /** Waves announced but not yet confirmed or spared. */
    private static final List<Doomed> DOOMED = new ArrayList<>();

    /** Announces a wave without killing anything yet: confirm() lands it,
     *  spare() withdraws it. */
    public static void waveDoom(ServerLevel level, Vec3 center, double radius, float vmax,
                                ServerPlayer caster) {
        // An off mode announces nothing and records nothing, so confirm() then has nothing to
        // land.
        int mode = mode(RonovaConfig.NATURE_WAVE);
        if (mode == 0) return;
        Vec3 to = new Vec3(radius, vmax, 0);
        // The payload carries the mode so clients can show the announcement to match it.
        DOOMED.add(new Doomed(caster.getUUID(), level, center, to));
        RonovaNetworking.sendFxNear(level, center, 256 + radius, caster,
            new AbilityFxPayload(FX_DOOMED, mode, center, to));
    }

    public static boolean pending(UUID caster) {
        // Linear search: true when this caster has at least one announced wave.
        for (Doomed d : DOOMED) if (d.caster.equals(caster)) return true;
        return false;
    }

    /** Lands every wave this caster has announced. */
    public static void confirm(ServerPlayer caster) {
        // Each matching entry is removed before its wave starts, so a second confirm() lands
        // nothing.
        for (var it = DOOMED.iterator(); it.hasNext(); ) {
            Doomed d = it.next();
            if (!d.caster.equals(caster.getUUID())) continue;
            it.remove();
            RonovaNetworking.sendFxNear(d.level, d.center, 256 + d.to.x, caster,
                new AbilityFxPayload(FX_DOOMED_END, 1, d.center, d.to));
            // The landed wave runs at 1.6 times the announced speed, and the mode is read again
            // here, so a setting changed since the announcement applies.
            start(d.level, KIND_WAVE, d.center,
                new Vec3(d.to.x, d.to.y * 1.6, 0), caster,
                256 + d.to.x, mode(RonovaConfig.NATURE_WAVE));
        }
    }

    /** Withdraws an announced wave. {@code center} picks one of several;
     *  null takes whatever this caster has out. */
    public static void spare(UUID caster, Vec3 center) {
        // Removes every match, not just the first.
        for (var it = DOOMED.iterator(); it.hasNext(); ) {
            Doomed d = it.next();
            if (!d.caster.equals(caster)) continue;
            // Centres count as the same within a squared distance of 1e-6, about a thousandth of a
            // block.
            if (center != null && d.center.distanceToSqr(center) > 1e-6) continue;
            it.remove();
            var p = new AbilityFxPayload(FX_DOOMED_END, 0, d.center, d.to);
            // No caster player is at hand here, so viewers are reached directly; the int 0 marks a
            // withdrawal where confirm() sends 1.
            for (var pl : Viewers.around(d.level, d.center, 256 + d.to.x)) {
                Services.NETWORK.sendToPlayer(pl, p);
            }
        }
    }

    private static void start(ServerLevel level, int kind, Vec3 from, Vec3 to,
                              ServerPlayer caster, double viewR, int mode) {
        // Mode 1 stops after the FX below; only modes 2 and 3 change blocks.
        if (mode == 0) return;
        Identifier id = kind == KIND_POINT ? FX_POINT
            : kind == KIND_LINE ? FX_LINE : FX_WAVE;
        AbilityFxPayload p = new AbilityFxPayload(id, mode, from, to);
        /* a beam is seen from anywhere along its length */
        if (caster == null) {
            // With no caster the payload goes straight to viewers; a beam is centred on its
            // midpoint with the radius grown by half its length.
            for (var pl : Viewers.around(level, kind == KIND_LINE ? from.add(to).scale(0.5) : from,
                    kind == KIND_LINE ? viewR + to.subtract(from).length() / 2 : viewR)) {
                Services.NETWORK.sendToPlayer(pl, p);
            }
        } else if (kind == KIND_LINE) {
            RonovaNetworking.sendFxAlong(level, from, to, viewR, caster, p);
        } else {
            RonovaNetworking.sendFxNear(level, from, viewR, caster, p);
        }
        // The job takes the world's current tick as its start, which every later delay counts
        // from.
        if (mode >= 2) {
            Job job = new Job(level, kind, from, to, mode, level.getGameTime());
            JOBS.add(job);
            // Only regrow mode keeps graves, so only it takes over older ones.
            if (mode == 2) adopt(job);
        }
    }

    /** A new cast over graves of an older one takes them over: they are
     *  re-dated to the new cast's regrow time and its own geometry. */
    private static void adopt(Job job) {
        // Graves are matched by dimension first, then by a horizontal box, then by the exact
        // geometry.
        ResourceKey<Level> dim = job.level.dimension();
        double minX, maxX, minZ, maxZ;
        if (job.kind == KIND_LINE) {
            double pad = 4.86;
            minX = Math.min(job.from.x, job.to.x) - pad;
            maxX = Math.max(job.from.x, job.to.x) + pad;
            minZ = Math.min(job.from.z, job.to.z) - pad;
            maxZ = Math.max(job.from.z, job.to.z) + pad;
        } else {
            // Points and waves search a square of half-width reach(radius) around the centre.
            double r = reach(job.to.x);
            minX = job.from.x - r; maxX = job.from.x + r;
            minZ = job.from.z - r; maxZ = job.from.z + r;
        }
        List<Grave> moved = new ArrayList<>();
        // The predicate has side effects: every grave it accepts is rebuilt into moved and its old
        // job's count drops, so each grave must be tested once.
        Predicate<Grave> take = g -> {
            if (!g.dim().equals(dim)) return false;
            int x = BlockPos.getX(g.pos()), y = BlockPos.getY(g.pos()), z = BlockPos.getZ(g.pos());
            if (x < minX || x > maxX || z < minZ || z > maxZ) return false;
            // The box is coarse; delay() decides whether the new cast really covers the block.
            if (Float.isNaN(delay(job.kind, job.from, job.to, x, y, z))) return false;
            float rd = regrowDelay(job.kind, job.from, job.to, x, y, z);
            // Keeps the original and dead state ids, so regrowth still restores what stood before
            // the first death; NaN delays become 0.
            moved.add(new Grave(g.dim(), g.pos(), g.was(), g.dead(),
                Float.isNaN(rd) ? 0f : rd, job, job.zone()));
            // The old job is flagged lost so regrow() can drop its FX once none of its graves
            // remain.
            if (g.job() != null && g.job() != job) {
                g.job().graves--;
                g.job().lost = true;
            }
            return true;
        };
        // Lists emptied by the takeover are removed so GRAVES.firstKey() always names a tick with
        // work.
        for (var it = GRAVES.entrySet().iterator(); it.hasNext(); ) {
            List<Grave> l = it.next().getValue();
            l.removeIf(take);
            if (l.isEmpty()) it.remove();
        }
        // Graves waiting for their chunk are taken over too and move back into GRAVES.
        LATE.removeIf(take);
        if (!moved.isEmpty()) {
            // All adopted graves come due at this job's regrowAt, together with its own kills.
            GRAVES.computeIfAbsent(job.regrowAt, k -> new ArrayList<>()).addAll(moved);
            job.graves += moved.size();
            regrowFx(job, job.regrowAt);
        }
    }

    /** One cast's death in progress: scans outward ring by ring and queues
     *  each mortal block for the tick death reaches it. */
    private static final class Job {
        /**
         * The level the cast happened in; its game time drives the scan and the kill queue.
         */
        final ServerLevel level;
        final int kind;
        final int mode;
        final Vec3 from, to;
        final long t0;
        /**
         * Kill queue: game tick → entries of {packed block position, delay in milliseconds},
         * polled in tick order.
         */
        final TreeMap<Long, List<long[]>> due = new TreeMap<>();
        /* positions a beam scan already considered: its cubes overlap
         * from ring to ring */
        final Set<Long> seen = new HashSet<>();
        /**
         * Rings count blocks of distance: along the beam for kind 1, horizontal from the centre
         * otherwise.
         */
        int ring = 0;
        /**
         * Beam: its length plus 3 rings to cover the rounded cap. Otherwise: ceil(reach(radius)).
         */
        final int maxRing;
        boolean scanned;
        /* when this cast's graves start to regrow */
        final long regrowAt;

        private Zone zone;

        /** The shape as the regrow FX wants it, built once. */
        Zone zone() {
            return zone == null ? (zone = new Zone(kind, from, to)) : zone;
        }

        int graves;
        /** some of this job's graves were taken over by another cast */
        boolean lost;
        /** its regrow FX has already gone out */
        boolean regrowSent;

        Job(ServerLevel level, int kind, Vec3 from, Vec3 to, int mode, long t0) {
            this.level = level;
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.mode = mode;
            this.t0 = t0;
            this.maxRing = kind == KIND_LINE
                ? (int) Math.ceil(to.subtract(from).length()) + 3
                : (int) Math.ceil(reach(to.x));
            // Setting in seconds times 20 ticks, plus 40 ticks. A setting of 60 gives t0 + 1200 +
            // 40.
            this.regrowAt = t0 + (long) Math.ceil(RonovaConfig.NATURE_REGROW.get() * 20)
                + (long) Math.ceil(40.0);
        }

        double needAt(int n) {
            return switch (kind) {
                // Seconds after the cast at which the death front reaches ring n, on the same
                // clocks as delay() without jitter.
                case KIND_POINT -> n / to.y;
                case KIND_LINE -> n / 220.0;
                default -> DeathWaveAbility.reachTime(n, to.y);
            };
        }

        void scan(long now) {
            // Per job per tick. A ring is always finished once started, so the last ring can
            // overspend the budget.
            int budget = 6000;
            double age = (now - t0) / 20.0;
            /* scan up to one second ahead of the death front */
            while (!scanned && budget > 0 && needAt(ring) <= age + 1.0) {
                if (kind == KIND_LINE) {
                    Vec3 ab = to.subtract(from);
                    double len = Math.max(0.001, ab.length());
                    // Cube centre slides along the beam one block per ring and stays at the end
                    // once the ring passes the length.
                    Vec3 c = from.add(ab.scale(Math.min(ring, len) / len));
                    // Half-width 5 covers the largest beam radius of 3.66 blocks; each cube is 11³
                    // = 1331 positions, so about five rings fit in one budget.
                    int r = (int) Math.ceil(3.66) + 1;
                    for (int dx = -r; dx <= r; dx++)
                        for (int dy = -r; dy <= r; dy++)
                            for (int dz = -r; dz <= r; dz++)
                                consider(Mth.floor(c.x) + dx, Mth.floor(c.y) + dy, Mth.floor(c.z) + dz);
                    budget -= (2 * r + 1) * (2 * r + 1) * (2 * r + 1);
                } else {
                    /* the columns whose horizontal distance lies in
                     * [ring, ring + 1) */
                    int rr = ring;
                    // Ring 0 gives only the centre column; ring 1 gives the eight columns around
                    // it. Consecutive rings touch disjoint columns, so no seen set is needed.
                    int cx = Mth.floor(from.x), cz = Mth.floor(from.z);
                    for (int dx = -rr - 1; dx <= rr + 1; dx++) {
                        double lo = (double) rr * rr - (double) dx * dx;
                        double hi = (double) (rr + 1) * (rr + 1) - (double) dx * dx;
                        if (hi <= 0) continue;
                        // For each dx, the z range whose squared distance falls in [ring²,
                        // (ring+1)²); the negative side is mirrored below.
                        int z0 = lo <= 0 ? 0 : (int) Math.ceil(Math.sqrt(lo));
                        int z1 = (int) Math.floor(Math.sqrt(hi - 1e-6));
                        for (int dz = z0; dz <= z1; dz++) {
                            budget -= column(cx + dx, cz + dz);
                            if (dz != 0) budget -= column(cx + dx, cz - dz);
                        }
                    }
                }
                // After the last ring the seen set is dropped since nothing will be checked again.
                if (++ring > maxRing) {
                    scanned = true;
                    seen.clear();
                }
            }
        }

        /** one column: surface down to DEPTH, limited by reach for points
         *  and waves. Returns what was spent. */
        private int column(int x, int z) {
            // Columns in unloaded chunks are skipped for good and cost 1.
            if (!level.hasChunkAt(x, z)) return 1;
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Searches from the heightmap top down DEPTH blocks, catching plants under canopies
            // and in caves near the surface.
            int y0 = top, y1 = top - DEPTH;
            if (kind != KIND_LINE) {
                // Points and waves also clamp the column to the reach around the centre, scaled by
                // 1.6 for points to match their stretched vertical shape.
                int lim = (int) Math.ceil(reach(to.x) * (kind == KIND_POINT ? 1.6 : 1.0));
                y0 = Math.min(y0, Mth.floor(from.y) + lim);
                y1 = Math.max(y1, Mth.floor(from.y) - lim);
            }
            for (int y = y0; y >= y1; y--) consider(x, y, z);
            // Cost is the span searched, at least 1.
            return Math.max(1, y0 - y1);
        }

        /** one position: queue the kill if the block is mortal, reached
         *  and not spared. */
        private void consider(int x, int y, int z) {
            long key = BlockPos.asLong(x, y, z);
            // Only beam cubes overlap from ring to ring, so only they check the seen set.
            if (kind == KIND_LINE && !seen.add(key)) return;
            float d = delay(kind, from, to, x, y, z);
            // Cheap geometry tests come before the world read.
            if (Float.isNaN(d) || spared(edge(kind, from, to, x, y, z), x, y, z)) return;
            BlockState s = level.getBlockState(BlockPos.of(key));
            if (!mortal(s)) return;
            // Kills land 2 s after delay() says death reaches the block, rounded up to whole
            // ticks: a delay of 1.3 s is due at t0 + 66.
            long at = t0 + (long) Math.ceil((d + 2) * 20);
            // The delay travels as whole milliseconds in a long so the queue entry can stay a
            // plain long array.
            due.computeIfAbsent(at, k -> new ArrayList<>()).add(new long[]{key, (long) (d * 1000)});
        }
    }

    /**
     * Game tick → graves that come due then; the first key is the earliest.
     */
    private static final TreeMap<Long, List<Grave>> GRAVES = new TreeMap<>();

    /* Graves whose chunk was not loaded when they came due, grouped by
     * chunk so the loaded ones can be pulled out cheaply. */
    private static final class LateSet implements Iterable<Grave> {
        /**
         * Dimension → packed chunk key → graves in that chunk.
         */
        private final Map<ResourceKey<Level>, Map<Long, List<Grave>>> by = new HashMap<>();
        private int size;

        private static long chunk(long pos) {
            // Chunk x fills the low 32 bits, masked so a negative x does not spill over; chunk z
            // fills the high 32. takeLoaded() unpacks both with int casts.
            return BlockPos.getX(pos) >> 4 & 0xffffffffL
                | (long) (BlockPos.getZ(pos) >> 4) << 32;
        }

        void add(Grave g) {
            by.computeIfAbsent(g.dim(), k -> new HashMap<>())
                .computeIfAbsent(chunk(g.pos()), k -> new ArrayList<>()).add(g);
            size++;
        }

        boolean isEmpty() {
            return size == 0;
        }

        void clear() {
            by.clear();
            size = 0;
        }

        /**
         * Keeps size in step with what is actually removed and drops emptied chunk lists.
         */
        void removeIf(Predicate<Grave> p) {
            for (var dim : by.values()) {
                for (var it = dim.values().iterator(); it.hasNext(); ) {
                    List<Grave> l = it.next();
                    int n = l.size();
                    l.removeIf(p);
                    size -= n - l.size();
                    if (l.isEmpty()) it.remove();
                }
            }
        }

        /** Pull out every grave whose chunk is loaded now. */
        List<Grave> takeLoaded(MinecraftServer s) {
            // Whole chunk lists move out at once; dimensions the server no longer has are left in
            // place.
            List<Grave> out = new ArrayList<>();
            for (var e : by.entrySet()) {
                ServerLevel l = s.getLevel(e.getKey());
                if (l == null) continue;
                for (var it = e.getValue().entrySet().iterator(); it.hasNext(); ) {
                    var c = it.next();
                    long k = c.getKey();
                    if (!l.hasChunk((int) k, (int) (k >> 32))) continue;
                    out.addAll(c.getValue());
                    size -= c.getValue().size();
                    it.remove();
                }
            }
            return out;
        }

        @Override
        public Iterator<Grave> iterator() {
            // A copy, so callers can iterate while the set changes.
            List<Grave> all = new ArrayList<>(size);
            for (var dim : by.values())
                for (var l : dim.values())
                    all.addAll(l);
            return all.iterator();
        }
    }

    /**
     * Graves waiting for a loaded chunk, either from restore(), from disk, or from regrow() on
     * load.
     */
    private static final LateSet LATE = new LateSet();

    /** a grave: the block's state id before death and after, its regrow
     *  delay, and the cast it belongs to. */
    private record Grave(ResourceKey<Level> dim, long pos, int was, int dead, float delay,
                         Job job, Zone zone) {
    }

    /** A cast's geometry, frozen: what the regrow FX wants from it. */
    private record Zone(int kind, Vec3 from, Vec3 to) {
    }

    /**
     * Jobs still scanning or with kills queued; tick() removes finished ones.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Set while a server runs; cleared when it stops.
     */
    private static MinecraftServer server;
    private static final int BUDGET_SCAN = 6000;
    private static final int BUDGET_SET = 2500;
    /**
     * Hooks server start, stop and tick; call once.
     */
    public static void register() {
        // Graves saved last time are read back as soon as the server is up.
        Services.SERVER.onServerStarted(s -> {
            server = s;
            load(s);
        });
        /* unfinished kills are dropped; laid graves are saved */
        Services.SERVER.onServerStopping(s -> {
            // Saved before clearing: running jobs and announced waves are lost, but graves and
            // late graves reach disk.
            save(s);
            DOOMED.clear();
            REGROW_FX.clear();
            JOBS.clear();
            GRAVES.clear();
            LATE.clear();
            server = null;
        });
        Services.SERVER.onServerTick(NatureDeath::tick);
    }

    /* One budget per tick shared by all jobs' kills and then regrowth. */
    private static void tick(MinecraftServer s) {
        // Budget shared by every job's kills this tick; what is left goes to regrow().
        int budget = BUDGET_SET;
        for (var it = JOBS.iterator(); it.hasNext(); ) {
            Job job = it.next();
            long now = job.level.getGameTime();
            job.scan(now);
            // A whole tick's list is killed even if it overshoots the budget, so an entry is never
            // lost half done; the next job then gets nothing this tick.
            while (!job.due.isEmpty() && job.due.firstKey() <= now && budget > 0) {
                List<long[]> list = job.due.pollFirstEntry().getValue();
                // The delay goes back from milliseconds to seconds.
                for (long[] e : list) budget -= kill(job, BlockPos.of(e[0]), e[1] / 1000f);
            }
            /* retire only once the scan is done and the queue is empty */
            if (job.scanned && job.due.isEmpty()) {
                it.remove();
                // Regrowth FX is queued once no more graves can come from this job, keyed to the
                // tick its graves come due.
                if (job.mode == 2) regrowFx(job, job.regrowAt);
            }
        }
        // The leftover budget can be zero or negative, which lets only FX and late-grave handling
        // run.
        regrow(s, budget);
    }

    private static int kill(Job job, BlockPos p, float delay) {
        ServerLevel l = job.level;
        // A block in an unloaded chunk is skipped and costs 1.
        if (!l.isLoaded(p)) return 1;
        BlockState s = l.getBlockState(p);
        // Checked again at kill time, since the block may have changed since the scan.
        if (!mortal(s)) return 1;
        Block b = s.getBlock();
        float h = hash(p.getX(), p.getY(), p.getZ());
        BlockState dead;
        /* coral keeps its shape and properties, only the dead variant */
        Block coral = deadCoral(b);
        // Coral is checked first so it keeps its shape rather than falling to the generic cases
        // below.
        if (coral != null) {
            dead = copyProps(s, coral.defaultBlockState());
        } else if (b == Blocks.PUMPKIN || b == Blocks.MELON) {
            // Pumpkins and melons simply vanish.
            dead = Blocks.AIR.defaultBlockState();
        } else if (aquatic(b)) {
            // Kelp and seagrass die to water, keeping the spot flooded.
            if (b == Blocks.TALL_SEAGRASS) {
                /* the other half goes with it */
                BlockPos other = s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER
                    ? p.below() : p.above();
                BlockState o = l.getBlockState(other);
                // The other half is written only if it is still the same plant.
                if (o.getBlock() == b) set(job, other, o, Blocks.WATER.defaultBlockState(), delay);
            }
            dead = Blocks.WATER.defaultBlockState();
        } else if (b instanceof CropBlock || stem(b)) {
            /* farmland under a crop dries to coarse dirt */
            BlockPos below = p.below();
            BlockState soil = l.getBlockState(below);
            // Farmland under a crop or stem is recorded as its own grave, so it too comes back in
            // regrow mode.
            if (soil.getBlock() == Blocks.FARMLAND) set(job, below, soil, Blocks.COARSE_DIRT.defaultBlockState(), delay);
            dead = Blocks.AIR.defaultBlockState();
        } else if (b instanceof LeavesBlock) {
            dead = Blocks.AIR.defaultBlockState();
            // About 18% of killed leaves drop litter, decided by the block hash.
            if (h < 0.18f) litter(job, p, delay); // some leaves drop litter below
        } else if (capOrWart(s)) {
            dead = Blocks.AIR.defaultBlockState();
        } else if (b instanceof SpreadingSnowyBlock) {
            // Grass-like ground dies to dirt, about 35% of it coarse.
            dead = h < 0.35f ? Blocks.COARSE_DIRT.defaultBlockState()
                : Blocks.DIRT.defaultBlockState();
        } else if (b instanceof NyliumBlock) {
            dead = Blocks.NETHERRACK.defaultBlockState();
        } else if (rots(b)) {
            dead = Blocks.AIR.defaultBlockState();
        } else if (b == Blocks.SHORT_GRASS || b == Blocks.FERN || b instanceof TallGrassBlock) {
            // Grass and ferns dry out, but a quarter of them (hash at least 0.75) vanish instead.
            dead = Blocks.SHORT_DRY_GRASS.defaultBlockState();
            if (h >= 0.75f) dead = Blocks.AIR.defaultBlockState();
        } else if (b instanceof DoublePlantBlock) {
            // Costs 1 and leaves the block alone; the lower half's kill writes the top.
            if (s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) return 1; // the lower half handles both
            BlockPos up = p.above();
            BlockState upper = l.getBlockState(up);
            if (upper.getBlock() == b) set(job, up, upper, Blocks.AIR.defaultBlockState(), delay);
            // Tall grass and large fern become tall dry grass; other double plants become a dead
            // bush.
            dead = b == Blocks.TALL_GRASS || b == Blocks.LARGE_FERN
                ? Blocks.TALL_DRY_GRASS.defaultBlockState() : Blocks.DEAD_BUSH.defaultBlockState();
        } else if (b == Blocks.BAMBOO || b == Blocks.SUGAR_CANE || b == Blocks.CACTUS) {
            /* the whole stalk above goes too */
            for (BlockPos q = p.above(); l.getBlockState(q).getBlock() == b; q = q.above()) {
                set(job, q, l.getBlockState(q), Blocks.AIR.defaultBlockState(), delay);
            }
            // Every matching block above was already cleared upward, and the one reached is
            // cleared too.
            dead = Blocks.AIR.defaultBlockState();
        } else if (b == Blocks.VINE || b == Blocks.BAMBOO_SAPLING
            || b == Blocks.LILY_PAD || b == Blocks.MOSS_CARPET || b == Blocks.PINK_PETALS
            || b == Blocks.WILDFLOWERS || b instanceof CropBlock) {
            dead = Blocks.AIR.defaultBlockState();
        } else if (b instanceof VegetationBlock || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)) {
            dead = Blocks.DEAD_BUSH.defaultBlockState();
        } else dead = Blocks.AIR.defaultBlockState();
        /* dry vegetation that cannot stand here becomes air */
        if (!dead.isAir() && dead.getBlock() instanceof DryVegetationBlock && !dead.canSurvive(l, p)) {
            // Checked last, after the choice above, for every dead result that is dry vegetation.
            dead = Blocks.AIR.defaultBlockState();
        }
        set(job, p, s, dead, delay);
        // A kill costs 2 against the tick budget, a skip 1.
        return 2;
    }

    /** Drops one leaf litter on the first sturdy, non-leaf surface below
     *  a killed leaf, within 24 blocks. */
    private static void litter(Job job, BlockPos leaf, float delay) {
        ServerLevel l = job.level;
        BlockPos.MutableBlockPos m = leaf.mutable();
        // Walks down at most 24 blocks, passing through air and other leaves.
        for (int i = 0; i < 24; i++) {
            m.move(Direction.DOWN);
            BlockState below = l.getBlockState(m);
            // The first block that is neither air nor leaves ends the search.
            if (below.isAir() || below.getBlock() instanceof LeavesBlock) continue;
            BlockPos at = m.above();
            // Litter needs a sturdy top face with air above.
            if (below.isFaceSturdy(l, m, Direction.UP) && l.getBlockState(at).isAir()) {
                float h = hash(at.getX(), at.getY() + 5, at.getZ());
                // Amount 1 to 4 and facing come from a hash of the landing spot, so they stay the
                // same for that block.
                BlockState lit = Blocks.LEAF_LITTER.defaultBlockState()
                    .setValue(LeafLitterBlock.AMOUNT, 1 + (int) (h * 4) % 4)
                    .setValue(LeafLitterBlock.FACING, Direction.from2DDataValue((int) (h * 97) & 3));
                set(job, at, Blocks.AIR.defaultBlockState(), lit, delay + 0.6f);
                // Before it was air, so regrowth clears the litter again; it lands 0.6 s after the
                // leaf.
                return;
            }
            // Any other surface ends the search without litter.
            return;
        }
    }

    private static void set(Job job, BlockPos p, BlockState was, BlockState dead, float delay) {
        // Clients are updated, but neighbours get no shape updates, so blocks next to the change
        // are not knocked loose by it.
        job.level.setBlock(p, dead, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Only regrow mode remembers what was there.
        if (job.mode == 2) {
            float rd = regrowDelay(job.kind, job.from, job.to,
                p.getX(), p.getY(), p.getZ());
            GRAVES.computeIfAbsent(job.regrowAt, k -> new ArrayList<>()).add(new Grave(
                job.level.dimension(), p.asLong(), Block.getId(was), Block.getId(dead),
                Float.isNaN(rd) ? 0f : rd, job, job.zone()));
            // Also called for extra writes such as the upper half, the stalk or litter, which get
            // their own regrow delay or 0 when outside the geometry.
            job.graves++;
            regrowFx(job, job.regrowAt);
        }
    }

    /** Pending regrow FX: one entry per job with the tick it is due. */
    private static final List<Object[]> REGROW_FX = new ArrayList<>();

    private static void regrowFx(Job job, long at) {
        // One entry per job, matched by identity, and none once its FX has gone out.
        if (job.regrowSent) return;
        // Identity match, so each job holds at most one pending entry.
        for (Object[] r : REGROW_FX) if (r[0] == job) return;
        REGROW_FX.add(new Object[]{job, at});
    }

    /** Sends due regrow FX, restores due graves within the budget, and
     *  every 100 ticks re-queues late graves whose chunks are loaded. */
    private static void regrow(MinecraftServer s, int budget) {
        for (var it = REGROW_FX.iterator(); it.hasNext(); ) {
            Object[] r = it.next();
            Job job = (Job) r[0];
            long at = (long) r[1];
            // Fires one tick before the job's graves come due.
            if (job.level.getGameTime() < at - 1) continue;
            it.remove();
            /* all graves were taken over by another cast: nothing to show */
            if (job.lost && job.graves <= 0) continue;
            job.regrowSent = true;
            // The payload int is 10 plus the kind, telling the client the shape of the regrowth.
            AbilityFxPayload p = new AbilityFxPayload(FX_REGROW, 10 + job.kind, job.from, job.to);
            // Same view distances as the cast itself: 128 plus half the length for a beam, 256
            // plus the radius otherwise.
            double viewR = job.kind == KIND_LINE ? 128 : 256 + job.to.x;
            for (var pl : Viewers.around(job.level, job.kind == KIND_LINE
                ? job.from.add(job.to).scale(0.5) : job.from,
                job.kind == KIND_LINE ? viewR + job.to.subtract(job.from).length() / 2 : viewR)) {
                Services.NETWORK.sendToPlayer(pl, p);
            }
        }
        // Graves run on the overworld's clock.
        if (GRAVES.isEmpty() && LATE.isEmpty()) return;
        long now = s.overworld().getGameTime();
        while (!GRAVES.isEmpty() && GRAVES.firstKey() <= now && budget > 0) {
            for (Grave g : GRAVES.pollFirstEntry().getValue()) {
                // Graves from disk with a delay left are parked in LATE, to be regrouped and given
                // a fresh delay once their chunk is loaded.
                if (g.job() == null && g.delay() > 0f) {
                    /* loaded from disk: wait for its chunk, then get a fresh delay */
                    LATE.add(new Grave(g.dim(), g.pos(), g.was(), g.dead(), 0f, null, g.zone()));
                    continue;
                }
                // Two stages: first due at regrowAt, then re-seated at its own delay with it set
                // to 0. Delay 0.83 s waits ceil(16.6) = 17 more ticks; delay 0 restores now.
                long when = now + (long) Math.ceil(g.delay() * 20);
                if (when > now) {
                    /* re-seat at its own delay, which is then spent */
                    GRAVES.computeIfAbsent(when, k -> new ArrayList<>()).add(
                        new Grave(g.dim(), g.pos(), g.was(), g.dead(), 0f, g.job(), g.zone()));
                    continue;
                }
                // A restore costs 2; a skip or a wait costs 1.
                budget -= restore(s, g) ? 2 : 1;
            }
        }
        // Late graves are checked only every 100 ticks.
        if (now % 100 == 0 && !LATE.isEmpty()) {
            /* group by zone, or by 128-block area when there is none, so
             * each group gets one regrow FX */
            Map<Object, List<Grave>> ready = new LinkedHashMap<>();
            for (Grave g : LATE.takeLoaded(s)) {
                // Graves with a zone group by it; others group by dimension and 128-block square.
                Object key = g.zone() != null ? g.zone()
                    : List.of(g.dim(), BlockPos.getX(g.pos()) >> 7, BlockPos.getZ(g.pos()) >> 7);
                ready.computeIfAbsent(key, k -> new ArrayList<>()).add(g);
            }
            for (List<Grave> group : ready.values()) {
                // Graves without a zone get a wave zone fitted around the group.
                Zone z = group.get(0).zone() != null ? group.get(0).zone() : around(group);
                ServerLevel l = s.getLevel(group.get(0).dim());
                sendRegrow(l, z);
                for (Grave g : group) {
                    float rd = regrowDelay(z.kind(), z.from(), z.to(),
                        BlockPos.getX(g.pos()), BlockPos.getY(g.pos()), BlockPos.getZ(g.pos()));
                    // At least one tick out, and job stays null with delay 0, so the next pass
                    // restores them directly.
                    GRAVES.computeIfAbsent(now + 1 + (long) Math.ceil(
                        (Float.isNaN(rd) ? 0f : rd) * 20), k -> new ArrayList<>()).add(
                        new Grave(g.dim(), g.pos(), g.was(), g.dead(), 0f, null, z));
                }
            }
        }
    }

    /** a wave zone covering this group of graves */
    private static Zone around(List<Grave> group) {
        // The centre is the mean position, shifted to block centres.
        double x = 0, y = 0, z = 0;
        for (Grave g : group) {
            x += BlockPos.getX(g.pos());
            y += BlockPos.getY(g.pos());
            z += BlockPos.getZ(g.pos());
        }
        Vec3 c = new Vec3(x / group.size() + 0.5, y / group.size() + 0.5, z / group.size() + 0.5);
        // At least 4 blocks, grown to the farthest grave horizontally.
        double r = 4;
        for (Grave g : group) r = Math.max(r, Math.hypot(
            BlockPos.getX(g.pos()) + 0.5 - c.x, BlockPos.getZ(g.pos()) + 0.5 - c.z));
        // Two blocks of margin beyond the farthest grave; 40 fills the speed slot.
        return new Zone(KIND_WAVE, c, new Vec3(r + 2, 40, 0));
    }

    private static void sendRegrow(ServerLevel l, Zone z) {
        // A dimension no longer present sends nothing.
        if (l == null) return;
        AbilityFxPayload p = new AbilityFxPayload(FX_REGROW, 10 + z.kind(), z.from(), z.to());
        Vec3 c = z.kind() == KIND_LINE ? z.from().add(z.to()).scale(0.5) : z.from();
        // Same view distances as in regrow().
        double r = z.kind() == KIND_LINE ? 128 + z.to().subtract(z.from()).length() / 2 : 256 + z.to().x;
        for (var pl : Viewers.around(l, c, r)) Services.NETWORK.sendToPlayer(pl, p);
    }

    private static boolean restore(MinecraftServer s, Grave g) {
        ServerLevel l = s.getLevel(g.dim());
        // Without the dimension the grave is dropped.
        if (l == null) return false;
        BlockPos p = BlockPos.of(g.pos());
        // Unloaded graves go to LATE and are regrouped later.
        if (!l.isLoaded(p)) {
            /* unloaded: wait until its chunk is loaded again */
            LATE.add(g);
            return false;
        }
        /* only undo the death if nothing else changed the block since */
        if (l.getBlockState(p) == Block.stateById(g.dead()))
            l.setBlock(p, Block.stateById(g.was()), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Counted as a restore even when the block had changed and was left as it was.
        return true;
    }

    /* ------------------------------------------------------------------ */
    /* graves on disk                                                        */
    /* ------------------------------------------------------------------ */

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("ronova_nature.txt");
    }

    private static void save(MinecraftServer s) {
        List<String> lines = new ArrayList<>();
        // Due ticks are stored as ticks remaining, so they survive a change of clock.
        long now = s.overworld().getGameTime();
        // One line each: dimension, packed position, old and dead state ids, ticks remaining (0 if
        // already due), delay, then the zone's seven fields if it has one.
        for (var e : GRAVES.entrySet())
            for (Grave g : e.getValue())
                lines.add(g.dim().identifier() + " " + g.pos() + " " + g.was() + " " + g.dead()
                    + " " + Math.max(0, e.getKey() - now) + " " + g.delay() + zoneText(g.zone()));
        // Late graves are written with -1 ticks and delay 0, so load() puts them back in LATE.
        for (Grave g : LATE)
            lines.add(g.dim().identifier() + " " + g.pos() + " " + g.was() + " " + g.dead()
                + " -1 0" + zoneText(g.zone()));
        try {
            // No graves removes the file so no old graves come back next start.
            if (lines.isEmpty()) Files.deleteIfExists(file(s));
            else Files.write(file(s), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Ronova.LOGGER.warn("nature death: save failed: {}", e.toString());
        }
    }

    private static String zoneText(Zone z) {
        // Kind, then from x y z and to x y z, each separated by a space.
        return z == null ? "" : " " + z.kind() + " " + z.from().x + " " + z.from().y + " "
            + z.from().z + " " + z.to().x + " " + z.to().y + " " + z.to().z;
    }

    private static void load(MinecraftServer s) {
        GRAVES.clear();
        LATE.clear();
        Path f = file(s);
        if (!Files.isRegularFile(f)) return;
        long now = s.overworld().getGameTime();
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                // Fields are split on single spaces, in the order save() writes them.
                String[] a = line.trim().split(" ");
                // Lines with fewer than six fields are skipped.
                if (a.length < 6) continue;
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, Identifier.parse(a[0]));
                // Seven more fields (thirteen in all) carry the zone; otherwise it is null.
                Zone z = a.length >= 13 ? new Zone(Integer.parseInt(a[6]),
                    new Vec3(Double.parseDouble(a[7]), Double.parseDouble(a[8]), Double.parseDouble(a[9])),
                    new Vec3(Double.parseDouble(a[10]), Double.parseDouble(a[11]), Double.parseDouble(a[12]))) : null;
                // Ticks of 0 or below, including LATE's -1, go to LATE; the rest are due that many
                // ticks from now.
                long ticks = Long.parseLong(a[4]);
                Grave g = new Grave(dim, Long.parseLong(a[1]), Integer.parseInt(a[2]),
                    Integer.parseInt(a[3]), Float.parseFloat(a[5]), null, z);
                if (ticks <= 0) LATE.add(g);
                else GRAVES.computeIfAbsent(now + ticks, k -> new ArrayList<>()).add(g);
            }
        } catch (IOException | RuntimeException e) {
            // The catch wraps the whole loop, so a line that fails to parse ends reading, while
            // graves already read stay.
            Ronova.LOGGER.warn("nature death: load failed: {}", e.toString());
        }
    }
}
