package dev.mian.ronova.ability;

import dev.mian.ronova.Dev;
import dev.mian.ronova.Ronova;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.Viewers;
import dev.mian.ronova.platform.Services;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drops pieces of afterlife terrain in front of players: a block group is picked ahead of the player's
 * view, announced to nearby clients, and removed after a short delay; AfterlifeRestore brings it back.
 */
public final class AfterlifeCollapses {

    /**
     * Effect id sent with each collapse so clients can play the matching effect.
     */
    public static final Identifier FX_COLLAPSE = Ronova.id("afterlife_collapse");

    private static final double VIEW = 160.0;
    /**
     * Flags passed to setBlock when a piece is turned to air.
     */
    private static final int FLAGS_BREAK = 50;
    private static final RandomSource RND = RandomSource.create();

    /**
     * pos and st are parallel lists: st.get(i) is the state captured for pos.get(i) at launch. at
     * is the game tick of removal.
     */
    private record Collapse(List<BlockPos> pos, List<BlockState> st, long at) {}

    /**
     * Next game tick at which each player may get a collapse. An entry lasts until forget or
     * clear.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    private static final List<Collapse> QUEUE = new ArrayList<>();
    private static Probed probed;

    private AfterlifeCollapses() {}

    static void tick(ServerPlayer p, ServerLevel al, long now) {
        if (!RonovaConfig.COLLAPSES.get() || !p.isAlive() || p.isSpectator()) return;
        UUID id = p.getUUID();
        Long next = NEXT.get(id);
        if (next == null) {
            // A player seen for the first time waits 40 to 100 seconds, which is 800 to 2000
            // ticks.
            NEXT.put(id, now + 20L * (40 + RND.nextInt(61)));
            return;
        }
        if (now < next) return;
        if (!aim(p, al, now, false, false)) {
            // A failed search retries after 2 seconds instead of waiting a full interval.
            NEXT.put(id, now + 40L);
            return;
        }
        double mean = Math.max(10.0, RonovaConfig.COLLAPSE_INTERVAL.get());
        // Interval is the configured mean times 0.6 to 1.4, with the mean at least 10 s. For
        // example, a mean of 60 gives 720 to 1680 ticks.
        NEXT.put(id, now + (long) (20.0 * mean * (0.6 + 0.8 * RND.nextDouble())));
    }

    /**
     * Samples random columns ahead of the player's facing for a solid block with an open face toward the
     * eye that is in frame, away from exits, altars and players, gives a clean piece of at least 3 blocks
     * and can be seen. In dry mode the pick is only logged and remembered for {@link #force}.
     */
    static boolean aim(ServerPlayer p, ServerLevel al, long now, boolean force, boolean dry) {
        Vec3 eye = p.getEyePosition();
        float yaw = p.getYRot();
        float pitch = p.getXRot();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int[] why = new int[6];
        // Forced searches sample more columns, and closer ones: 14 to 38 blocks away instead of 18
        // to 42.
        int columns = force ? 96 : 40;
        for (int k = 0; k < columns; k++) {
            // Columns spread 36 degrees either side of the facing, just inside the 38 degree frame
            // test below.
            float a = yaw + (RND.nextFloat() * 2f - 1f) * 36f;
            double dist = (force ? 14 : 18) + RND.nextDouble() * 24.0;
            Vec3 dir = Vec3.directionFromRotation(0f, a);
            int x = Mth.floor(eye.x + dir.x * dist);
            int z = Mth.floor(eye.z + dir.z * dist);
            if (!al.hasChunkAt(m.set(x, Mth.floor(eye.y), z))) continue;
            int pieces = 0;
            // Scans from 18 above to 30 below eye height. At most three candidates per column
            // reach the shape step, whether or not their shape succeeds.
            for (int y = Mth.floor(eye.y) + 18; y >= Mth.floor(eye.y) - 30 && pieces < 3; y--) {
                m.set(x, y, z);
                if (!CollapseShape.solid(al, m)) continue;
                BlockPos start = m.immutable();
                Direction face = openFace(al, start, eye);
                if (face == null) continue;
                why[0]++;
                Vec3 c = Vec3.atCenterOf(start);
                Vec3 to = c.subtract(eye);
                // Yaw and pitch the eye would need to face the block centre, compared with the
                // current view. atan2(-x, z) follows the game's yaw convention.
                float dy = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-to.x, to.z)) - yaw);
                float dp = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))) - pitch;
                if (Math.abs(dy) > 38f || Math.abs(dp) > 24f) {
                    why[1]++;
                    continue;
                }
                if (!allowed(al, start)) {
                    why[2]++;
                    continue;
                }
                pieces++;
                // mostly small pieces, sometimes a larger one
                int seed = RND.nextInt(0x100000);
                int n = RND.nextFloat() < 0.25f ? (11 + RND.nextInt(8)) : (5 + RND.nextInt(5));
                List<BlockPos> pos = CollapseShape.piece(al, start, seed, n);
                if (pos.size() < 3) {
                    why[3]++;
                    continue;
                }
                if (!clean(al, pos)) {
                    why[4]++;
                    continue;
                }
                if (!seen(p, al, eye, c, face)) {
                    why[5]++;
                    continue;
                }
                if (dry) {
                    // Only the start, seed and n are remembered. force rebuilds the shape but does
                    // not repeat the clean or visibility checks.
                    probed = new Probed(start, seed, n);
                    Ronova.LOGGER.info("afterlife collapse probe: ok {} blocks at {} {} {} face {} ({} away)",
                            pos.size(), start.getX(), start.getY(), start.getZ(), face.getName(), (int) c.distanceTo(eye));
                    return true;
                }
                launch(p, al, start, seed, n, pos, now);
                if (Dev.BUILD) Ronova.LOGGER.info("afterlife collapse: {} sees {} blocks at {} {} {} ({} away)", p.getScoreboardName(), pos.size(),
                    start.getX(), start.getY(), start.getZ(), (int) c.distanceTo(eye));
                return true;
            }
        }
        if (dry) Ronova.LOGGER.info("afterlife collapse probe: miss (faces {}, out of frame {}, near gates/souls {}, small {}, decor {}, hidden {})", why[0], why[1], why[2], why[3], why[4], why[5]);
        return false;
    }

    private static void launch(ServerPlayer p, ServerLevel al, BlockPos start, int seed, int n,
                               List<BlockPos> pos, long now) {
        List<BlockState> st = new ArrayList<>(pos.size());
        // States are captured now, so tickWorld only removes blocks that are still unchanged.
        for (BlockPos q : pos) st.add(al.getBlockState(q));
        // The 26-tick delay here must match the 26 sent to clients below.
        QUEUE.add(new Collapse(pos, st, now + 26));
        Vec3 c = Vec3.atCenterOf(start);
        // The vector carries seed, delay and n, not a position.
        AbilityFxPayload fx = new AbilityFxPayload(FX_COLLAPSE, p.getId(), c, new Vec3(seed, 26.0, n));
        for (ServerPlayer v : Viewers.around(al, c, VIEW)) {
            Services.NETWORK.sendToPlayer(v, fx);
        }
    }

    private record Probed(BlockPos start, int seed, int n) {}

    /** The horizontal face whose neighbour is air for three blocks downward and that points most toward
     *  the eye, or null if none does. */
    private static Direction openFace(ServerLevel al, BlockPos p, Vec3 eye) {
        Direction best = null;
        // Starting above zero rejects faces that point sideways to or away from the eye.
        double bd = 0.05;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos q = p.relative(d);
            if (!al.getBlockState(q).isAir() || !al.getBlockState(q.below()).isAir()
                    || !al.getBlockState(q.below(2)).isAir()) continue;
            double dot = (eye.x - (p.getX() + 0.5)) * d.getStepX()
                    + (eye.z - (p.getZ() + 0.5)) * d.getStepZ();
            if (dot > bd) {
                bd = dot;
                best = d;
            }
        }
        return best;
    }

    /** Keeps collapses away from exits, altars and non-spectating players. */
    private static boolean allowed(ServerLevel al, BlockPos b) {
        for (int[] e : RonovaAfterlife.exitsNear(b.getX(), b.getZ(), 1)) {
            double dx = RonovaAfterlife.cx(e[0], e[1]) - b.getX(), dz = RonovaAfterlife.cz(e[0], e[1]) - b.getZ();
            // Horizontal distances only: 90 blocks from exits and 18 from altars. Players use a
            // 10-block three-dimensional distance.
            if (dx * dx + dz * dz < 90.0 * 90.0) return false;
        }
        for (int[] s : RonovaAfterlife.altarsNear(b.getX(), b.getZ(), 1)) {
            double dx = RonovaAfterlife.cx(s[0], s[1]) - b.getX(), dz = RonovaAfterlife.cz(s[0], s[1]) - b.getZ();
            if (dx * dx + dz * dz < 18.0 * 18.0) return false;
        }
        Vec3 cc = Vec3.atCenterOf(b);
        for (ServerPlayer o : al.players()) {
            if (!o.isSpectator() && o.distanceToSqr(cc) < 10.0 * 10.0) return false;
        }
        return true;
    }

    /** Refuses pieces containing restore-placed blocks, non-solid blocks with something other than air
     *  above them, or solid blocks bordering non-terrain blocks outside the piece. */
    private static boolean clean(ServerLevel al, List<BlockPos> pos) {
        LongOpenHashSet in = new LongOpenHashSet();
        for (BlockPos q : pos) in.add(q.asLong());
        for (BlockPos q : pos) {
            if (AfterlifeRestore.placed(q.asLong())) return false;
            if (!CollapseShape.solid(al, q)) {
                BlockPos up = q.above();
                // A non-solid block in the piece is refused when something outside the piece rests
                // on top of it.
                if (!in.contains(up.asLong()) && !al.getBlockState(up).isAir()) return false;
                continue;
            }
            for (Direction d : Direction.values()) {
                BlockPos r = q.relative(d);
                if (in.contains(r.asLong())) continue;
                BlockState s = al.getBlockState(r);
                // A solid block is refused when it borders a non-air, non-solid block outside the
                // piece.
                if (!s.isAir() && !CollapseShape.solid(al, r)) return false;
            }
        }
        return true;
    }

    /**
     * Whether the piece is visible: the point just off its open face must be unobstructed from the eye,
     * and of five points beside, above and below it at most one may be blocked.
     */
    private static boolean seen(ServerPlayer p, ServerLevel al, Vec3 eye, Vec3 c, Direction face) {
        Vec3 d = new Vec3(face.getStepX(), 0.0, face.getStepZ());
        // Horizontal axis perpendicular to the face, used for the side samples.
        Vec3 s = new Vec3(-face.getStepZ(), 0.0, face.getStepX());
        // Just outside the open face, so the ray does not end inside the block itself.
        Vec3 f = c.add(d.scale(0.52));
        if (blocked(p, al, eye, f)) return false;
        Vec3[] pts = {f.add(s.scale(1.4)), f.subtract(s.scale(1.4)), f.add(d.scale(0.5)).add(0.0, 1.4, 0.0),
            f.add(d.scale(2.0)).add(0.0, -2.5, 0.0), f.add(d.scale(3.0)).add(0.0, -4.5, 0.0)};
        int miss = 0;
        for (Vec3 q : pts) if (blocked(p, al, eye, q) && ++miss > 1) return false;
        return true;
    }

    private static boolean blocked(ServerPlayer p, ServerLevel al, Vec3 eye, Vec3 q) {
        // Any block collider between the eye and the point counts as blocked. Fluids are ignored.
        return al.clip(new ClipContext(eye, q, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .getType() != HitResult.Type.MISS;
    }

    static void tickWorld(ServerLevel al, long now) {
        Iterator<Collapse> it = QUEUE.iterator();
        while (it.hasNext()) {
            Collapse c = it.next();
            if (now < c.at) continue;
            it.remove();
            // An entry more than 40 ticks late is removed without touching any block.
            if (now > c.at + 40) continue; // too far past its time, dropped
            List<BlockPos> pos = new ArrayList<>();
            List<BlockState> st = new ArrayList<>();
            // only blocks still unchanged and not under a soul are removed
            for (int i = 0; i < c.pos.size(); i++) {
                BlockPos q = c.pos.get(i);
                // States are compared by identity. Unloaded positions, changed blocks and blocks
                // under a soul are kept.
                if (!al.hasChunkAt(q) || al.getBlockState(q) != c.st.get(i)
                        || AfterlifeStrikes.underSoul(al, q)) continue;
                pos.add(q);
                st.add(c.st.get(i));
            }
            for (int i = pos.size() - 1; i >= 0; i--) {
                al.setBlock(pos.get(i), Blocks.AIR.defaultBlockState(), FLAGS_BREAK);
            }
            // Only the blocks actually removed, with their captured states, go to the restore
            // step.
            if (!pos.isEmpty()) AfterlifeRestore.addGroup(al, pos, st, now);
        }
    }

    /**
     * Forces a collapse near the player in the afterlife. A piece remembered by a previous dry run is
     * launched first; otherwise up to six forced searches run. With dry, the searches only probe and log.
     */
    public static boolean force(ServerPlayer p, boolean dry) {
        if (!(p.level() instanceof ServerLevel al) || !al.dimension().equals(RonovaAfterlife.KEY)) return false;
        Probed pr = probed;
        // The probe is consumed by every call, including a dry one that then finds nothing.
        probed = null;
        // reuse the last probed piece if it still has enough blocks
        if (!dry && pr != null) {
            List<BlockPos> pos = CollapseShape.piece(al, pr.start(), pr.seed(), pr.n());
            if (pos.size() >= 3) {
                launch(p, al, pr.start(), pr.seed(), pr.n(), pos, al.getGameTime());
                Ronova.LOGGER.info("afterlife collapse: {} sees {} blocks at {} {} {} (probed)", p.getScoreboardName(), pos.size(),
                    pr.start().getX(), pr.start().getY(), pr.start().getZ());
                return true;
            }
        }
        // Up to six searches of 96 columns each.
        for (int k = 0; k < 6; k++) {
            if (aim(p, al, al.getGameTime(), true, dry)) return true;
        }
        if (dry) Ronova.LOGGER.info("afterlife collapse probe: none");
        return false;
    }

    /**
     * A returning player gets a fresh first delay.
     */
    static void forget(UUID id) { NEXT.remove(id); }

    static void clear() {
        NEXT.clear();
        QUEUE.clear();
    }
}
