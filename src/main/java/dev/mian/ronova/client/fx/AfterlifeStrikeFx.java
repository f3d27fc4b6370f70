/*
 * Drives the client-side visuals and sounds for three server-sent events: a strike that cracks the
 * ground and drops a beam into a hole, a restore that flies the hole's blocks back into place, and
 * a collapse that breaks a piece off and lets it fall. The packet handlers (onWarn, onStrike,
 * onRestore, onCollapse) build entries in three static lists. The per-frame render hook and the
 * client-tick hook then animate those entries from System.nanoTime timestamps and drop them once
 * they are old. All three lists are cleared whenever the client level object changes, so the
 * handlers, render and tick each call checkLevel first.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.CollapseShape;
import dev.mian.ronova.ability.StrikeShape;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AfterlifeRestorePayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Strike visuals: warning crack sigils, the descending beam, falling debris, collapsing pieces and restore rebuild. */
public final class AfterlifeStrikeFx {
    private static final Identifier BEAM = Ronova.id("textures/entity/fx/strike_beam.png");
    private static final Identifier PILLAR = Ronova.id("textures/entity/fx/strike_pillar.png");
    private static final Identifier DARK = Ronova.id("textures/entity/fx/strike_pillar_dark.png");
    private static final Identifier BODY = Ronova.id("textures/entity/fx/strike_pillar_body.png");
    private static final Identifier GLOW = Ronova.id("textures/entity/fx/soft_glow_add.png");
    /** White feather flakes that scatter when the pillar breaks apart. */
    private static final Identifier FEATHER = Ronova.id("textures/entity/fx/feather.png");
    private static final Identifier THREAD = Ronova.id("textures/entity/fx/guide_streak.png");
    private static final Identifier RING = Ronova.id("textures/entity/fx/soul_ring.png");
    private static final Identifier CORE = Ronova.id("textures/entity/fx/strike_beam_core.png");
    private static final Identifier BURST = Ronova.id("textures/entity/fx/wave_burst.png");
    /** Thirty-frame crack sigil animation for the warning. */
    private static final Identifier[] CRACK = new Identifier[30];
    /**
     * Packed light value handed to every vertex in vertex(), so the effect quads ignore world
     * lighting.
     */
    private static final int FULL = 15728880;
    /**
     * Downward acceleration in blocks per second squared for strike debris; submitDebris uses y =
     * y0 + vy*t - 0.5*GRAV*t*t.
     */
    private static final float GRAV = 24f;
    /**
     * Seconds after impact that strike debris stays drawn.
     */
    private static final float DEBRIS_LIFE = 4.0f;
    /**
     * Height above the strike centre where the beam head starts; submitBeam brings it down to the
     * ground in 0.35 s.
     */
    private static final float SKY = 80f;
    /**
     * Cap on ghost blocks summed over all active restores, counted in onRestore before each ghost
     * is added.
     */
    private static final int MAX_GHOSTS = 1500;
    /**
     * Ghosts are only created for blocks within this distance of the camera; onRestore compares
     * squared distances.
     */
    private static final double GHOST_R = 80.0;
    /**
     * Shared unseeded random for debris velocities, particles and puffs, so these differ on every
     * call; eye and feather layouts instead come from the strike seed.
     */
    private static final RandomSource RND = RandomSource.create();

    /** Active strikes; cleared on world change. */
    private static final List<Strike> STRIKES = new ArrayList<>();

    /** Active restore rebuilds. Blocks are rebuilt locally from the state-id packet. */
    private static final List<Restore> RESTORES = new ArrayList<>();

    /** Active collapse pieces; cleared on world change. */
    private static final List<Collapse> COLLAPSES = new ArrayList<>();

    /**
     * Level the lists were filled for; compared by identity in checkLevel and in the render and
     * tick hooks.
     */
    private static Object lastLevel;

    /**
     * Gravity and lifetime in seconds for collapse pieces after they break off; tickCollapses
     * removes a collapse once COLLAPSE_LIFE has passed.
     */
    private static final float COLLAPSE_GRAV = 20f, COLLAPSE_LIFE = 8f;

    private static final Identifier DUST_PUFF = Ronova.id("textures/entity/fx/ash_puff.png");

    /**
     * Full pillar radius that submitBeam holds between 0.1 s and 0.45 s after impact.
     */
    private static final float PILLAR_R = 3.6f;

    static {
        // Fills CRACK with one texture per frame, the index zero-padded to two digits.
        for (int i = 0; i < CRACK.length; i++)
            CRACK[i] = Ronova.id(String.format("textures/entity/fx/ash_crack_%02d.png", i));
    }

    /** A rigid group of blocks that flies and spins as one piece. */
    private static final class Chunk {
        /**
         * origin is the group's centroid and vel its launch velocity; the position at time t is
         * origin + vel*t with gravity added, so only these two values and the clock describe the
         * whole flight.
         */
        Vec3 origin, vel;
        Vector3f axis;
        float spin;
        /**
         * st and off are parallel lists; off first holds block centres and is then rewritten to
         * offsets from origin, so rotating an offset spins the block about the centroid.
         */
        final List<BlockState> st = new ArrayList<>();
        final List<Vec3> off = new ArrayList<>();
    }

    private static final class Strike {
        /**
         * c is the event position from the packet; two packets refer to the same strike when their
         * seed matches and their positions lie within 0.1 blocks (see find).
         */
        final Vec3 c;
        final int seed;
        /**
         * Block coordinates of the hit block, one below the block containing c; StrikeShape.hole
         * and the chunk grouping are measured from here.
         */
        final int bx, by, bz;
        /** -1 until the matching packet arrives; both packets may come in any order. */
        long warnAt = -1L, beamAt;
        /**
         * Stays -1 until onStrike runs; render only draws the beam and debris once it is positive.
         */
        long struckAt = -1L;
        /**
         * Set by land() so the impact burst fires only once per strike.
         */
        boolean landed;

        /**
         * dust and dustSt are parallel lists: the hole's positions and the states they had when
         * the strike packet arrived, read later by land() for break particles.
         */
        final List<BlockPos> dust = new ArrayList<>();
        final List<BlockState> dustSt = new ArrayList<>();
        /** Top face of every exposed column - crack sigils are drawn on these. */
        final List<int[]> tops = new ArrayList<>();

        /** Debris pieces of the hole. */
        final List<Chunk> chunks = new ArrayList<>();

        /** Per eye: height, side offset, size, open delay, open duration, two shape params. */
        final float[][] eyes;

        /** Per feather: angle, outward reach, lift, size, delay, life, spin axis xyz, spin rate, phase, height. */
        final float[][] thorns;

        /**
         * Eyes and feathers come from a random seeded by the strike seed, so the same seed always
         * gives the same layout.
         */
        Strike(Vec3 c, int seed) {
            this.c = c;
            this.seed = seed;
            this.bx = Mth.floor(c.x);
            by = Mth.floor(c.y) - 1;
            this.bz = Mth.floor(c.z);
            var r = RandomSource.create(seed);
            // Three or four eyes.
            int ne = 3 + r.nextInt(2);
            eyes = new float[ne][];
            for (int i = 0; i < ne; i++) {
                // Splits 18 blocks of height into one band per eye, and each eye sits at a random
                // point inside its own band; with 3 eyes the bands are 6 blocks, so eye 0 lands
                // between 1.7 and 5.3 above the base. The side offset alternates sign by index.
                float band = 18f / ne;
                eyes[i] = new float[]{
                        0.5f + (i + 0.2f + r.nextFloat() * 0.6f) * band, (i % 2 == 0 ? 1 : -1) * (0.05f + r.nextFloat() * 0.2f),
                        0.5f + r.nextFloat() * 0.25f, 0.02f + r.nextFloat() * 0.10f, 0.45f + r.nextFloat() * 0.12f,
                        (r.nextFloat() - .5f) * 0.8f, (r.nextFloat() - .5f) * 0.6f};
            }
            // Between 16 and 22 feathers.
            int nt = 16 + r.nextInt(7);
            thorns = new float[nt][];
            for (int i = 0; i < nt; i++) {
                // Random spin axis from three uniform components, normalised; the 1e-4 added to
                // the length keeps the division finite if all three come out zero.
                float ang = r.nextFloat() * 6.2831855f;
                float ax = r.nextFloat() - .5f, ay = r.nextFloat() - .5f, az = r.nextFloat() - .5f;
                float al = (float) Math.sqrt(ax * ax + ay * ay + az * az) + 1e-4f;
                thorns[i] = new float[]{ang, 2.5f + r.nextFloat() * 4.5f, 2.0f + r.nextFloat() * 4.0f, 0.8f + r.nextFloat() * 0.8f,
                        r.nextFloat() * 0.18f, 1f + r.nextFloat() * 0.7f, ax / al, ay / al, az / al, (2f + r.nextFloat() * 5f) * (r.nextBoolean() ? 1 : -1), r.nextFloat() * 6.2831855f, -1f + r.nextFloat() * 4f};
            }
        }
    }

    /** One returning block. */
    private static final class Ghost {
        BlockPos pos;
        BlockState st;
        /**
         * Seconds after the restore start at which the block reaches its position; the flight
         * begins 0.8 s earlier (see submitRestore).
         */
        float arrive;
        /**
         * Start point of the flight, below and scattered around the target; q0 is the starting
         * rotation, eased to identity on arrival.
         */
        Vec3 from;
        Quaternionf q0;
        boolean landed;
    }

    private static final class Restore {
        /**
         * nanoTime of the first packet; later packets joining this rebuild share the clock, so
         * their ghosts are timed against it.
         */
        long start;
        int seed;
        Vec3 c;
        final List<Ghost> ghosts = new ArrayList<>();
        /**
         * Number of placing sounds played so far; submitRestore stops at 14.
         */
        int sounds;
    }

    private AfterlifeStrikeFx() {
    }

    /**
     * Registers render as a level-render submit hook and tickCollapses as a client tick hook;
     * nothing animates or expires until this has run.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeStrikeFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeStrikeFx::tickCollapses);
    }

    /**
     * Returns the strike with this seed whose position lies within 0.1 blocks of c, or creates and
     * stores a new one, so onWarn and onStrike fill the same entry whichever arrives first.
     */
    private static Strike find(Vec3 c, int seed) {
        for (var s : STRIKES) if (s.seed == seed && s.c.distanceToSqr(c) < 0.01) return s;
        var s = new Strike(c, seed);
        STRIKES.add(s);
        return s;
    }

    /** Warning: collects the exposed tops for the crack sigils and plays the crack sounds. */
    public static void onWarn(ClientLevel level, AbilityFxPayload p) {
        // Must run before find so a strike from a previous level is not reused.
        checkLevel(level);
        long now = System.nanoTime();
        // The strike seed travels as aux().x and is truncated to an int.
        Strike s = find(p.pos(), (int) p.aux().x);
        s.warnAt = now;
        // aux().y is the warning length in units of 50 ms (5e7 ns); for example 20 gives a beamAt
        // one second after the warning, which sets the crack-sigil animation span.
        s.beamAt = now + (long) (p.aux().y * 5e7);
        // Keyed by column so each x/z keeps a single entry: the highest hole block whose block
        // above has an empty collision shape.
        Map<Long, int[]> top = new HashMap<>();
        for (BlockPos b : StrikeShape.hole(level, s.bx, s.by, s.bz, s.seed))
            if (level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()) {
                // X fills the upper 32 bits and z the lower 32 bits, so every x/z pair gets its
                // own key.
                long k = ((long) b.getX() << 32) ^ (b.getZ() & 0xffffffffL);
                var t = top.get(k);
                if (t == null || b.getY() > t[1]) top.put(k, new int[]{b.getX(), b.getY(), b.getZ()});
            }
        // Added to, not replaced, so a repeated warning packet appends the same tops again.
        s.tops.addAll(top.values());
        Sfx.at(RonovaSounds.SHIELD_CRACK, s.c, 1.6f, 0.45f);
        Sfx.at(SoundEvents.DEEPSLATE_BREAK, s.c, 1.2f, 0.5f);
    }

    /** Strike: the hole's blocks are grouped into pieces that sink along their own directions. */
    public static void onStrike(ClientLevel level, AbilityFxPayload p) {
        // Clears the lists first if the level changed since the last event.
        checkLevel(level);
        long now = System.nanoTime();
        Strike s = find(p.pos(), (int) p.aux().x);
        s.struckAt = now;
        if (s.warnAt < 0) { // warning was missed: start the beat now
            s.warnAt = now;
            s.beamAt = now;
        }
        // Recomputed from the current level, so it reflects the blocks present when this packet is
        // handled.
        var pos = StrikeShape.hole(level, s.bx, s.by, s.bz, s.seed);
        var st = new ArrayList<BlockState>(pos.size());
        for (var b : pos) st.add(level.getBlockState(b));

        // Groups the hole into 2x2x2 cells measured from the hit block; each cell becomes one
        // Chunk that moves as a rigid piece.
        var ch = new HashMap<Long, Chunk>();
        for (int i = 0; i < pos.size(); i++) {
            var b = st.get(i);
            // Blocks not drawn as a model (air, liquids, entity-rendered blocks) get no debris
            // piece, but they still go into the dust lists below.
            if (b.getRenderShape() != RenderShape.MODEL) continue;
            // For a block at bx+3, by-1, bz the key parts are (3+64)>>1 = 33, (-1+64)>>1 = 31 and
            // 64>>1 = 32; adding 64 keeps each part non-negative for offsets down to -64, so the
            // shift floors the same way on both sides of the hit block.
            BlockPos q = pos.get(i);
            // 2x2x2 groups relative to the hit block
            long k = ((long) (q.getX() - s.bx + 64) >> 1) << 40 ^ ((long) (q.getY() - s.by + 64) >> 1 << 20) ^ ((q.getZ() - s.bz + 64) >> 1);
            var t = ch.computeIfAbsent(k, x -> new Chunk());
            t.st.add(b);
            t.off.add(new Vec3(q.getX() + .5, q.getY() + .5, q.getZ() + .5));
        }
        // Centre of the hit block, used as the reference for outward direction and height.
        Vec3 hit = new Vec3(s.bx + .5, s.by + .5, s.bz + .5);
        for (var t : ch.values()) {
            // Centroid of the group; the offsets are then made relative to it so the spin in
            // submitDebris turns about the group's middle.
            Vec3 m = Vec3.ZERO;
            for (var o : t.off) m = m.add(o);
            m = m.scale(1.0 / t.off.size());
            t.origin = m;
            for (int i = 0; i < t.off.size(); i++) t.off.set(i, t.off.get(i).subtract(m));
            var out = m.subtract(hit).multiply(1, 0, 1);
            double hd = out.length();
            // A group directly over the hit block has no horizontal direction, so a random one is
            // chosen instead of normalising a zero vector.
            out = hd < 0.01 ? new Vec3(RND.nextFloat() - .5, 0, RND.nextFloat() - .5).normalize() : out.scale(1 / hd);
            double rel = Mth.clamp((m.y - (hit.y - 9.0)) / 13.0, 0.0, 1.0); // height within the hole
            double under = 1.0 - Mth.clamp(hd / StrikeShape.radius(s.seed), 0.0, 1.0); // 1 at centre -> 0 at rim
            // Lower and central pieces fall more slowly. A group level with the hit block has rel
            // = 9/13, about 0.69; at the centre (under = 1) that gives vy = -(3.5 + 4.5 + 4.0) =
            // -12 minus up to 2 more.
            double vy = -(3.5 + 6.5 * rel + 4.0 * under) - RND.nextFloat() * 2;
            // Outward speed ranges from 0.4 to 2.0 at the centre and gains up to 1.2 more towards
            // the rim.
            double sp = 0.4 + RND.nextFloat() * 1.6 + 1.2 * (1.0 - under); // rim pieces are thrown further out
            t.vel = out.scale(sp).add(0, vy, 0);
            // Random tumble axis and a spin rate of 0.8 to 3.0 radians per second in either
            // direction.
            t.axis = new Vector3f(RND.nextFloat() - .5f, RND.nextFloat() - .5f, RND.nextFloat() - .5f).normalize();
            t.spin = (0.8f + RND.nextFloat() * 2.2f) * (RND.nextBoolean() ? 1 : -1);
            s.chunks.add(t);
        }
        // Copied after grouping so land() can pick random hole blocks, including those without a
        // model, and skip those when spawning particles.
        s.dust.addAll(pos);
        s.dustSt.addAll(st);
        Sfx.at(RonovaSounds.BEAM_FIRE, s.c.add(0, 30, 0), 2.5f, 0.6f);
    }

    /** Beam impact: spawn the break-up dust and the boom. */
    private static void land(ClientLevel level, Strike s) {
        // Marks the strike first so render does not call this again on the next frame.
        s.landed = true;
        // Twice as many picks as hole blocks, capped at 70; an empty hole gives zero iterations,
        // so nextInt is never called with a bound of 0.
        for (int i = 0; i < Math.min(70, s.dust.size() * 2); i++) {
            int j = RND.nextInt(s.dust.size());
            var q = s.dust.get(j);
            var b = s.dustSt.get(j);
            if (b.getRenderShape() == RenderShape.MODEL)
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, b),
                        q.getX() + RND.nextFloat(), q.getY() + RND.nextFloat(), q.getZ() + RND.nextFloat(),
                        (RND.nextFloat() - .5) * 3, -RND.nextFloat() * 2, (RND.nextFloat() - .5) * 3);
        }
        // Thirty coloured dust particles scattered over a 5x5 area and 2 blocks up from the strike
        // centre, drifting slowly upward.
        for (int i = 0; i < 30; i++)
            level.addParticle(new DustParticleOptions(0xC0101E, 1.6f), s.c.x + (RND.nextFloat() - .5) * 5, s.c.y + RND.nextFloat() * 2, s.c.z + (RND.nextFloat() - .5) * 5, 0, 0.02, 0);
        // Three impact sounds layered at the centre.
        Sfx.at(RonovaSounds.BEAM_BLAST, s.c, 3f, 0.75f);
        Sfx.at(SoundEvents.GENERIC_EXPLODE.value(), s.c, 1.4f, 0.55f);
        Sfx.at(SoundEvents.DEEPSLATE_BREAK, s.c, 2f, 0.6f);
    }

    /** Restoration: the blocks fly back up from below into place. */
    public static void onRestore(Minecraft mc, AfterlifeRestorePayload p) {
        var level = mc.level;
        // Restores can arrive when no level is loaded; they are dropped.
        if (level == null) return;
        checkLevel(level);
        long now = System.nanoTime();
        int seed = p.seed(), minY = p.minY(), maxY = p.maxY();
        // Column of the restore centre, passed to StrikeShape.restoreDelay with the packet's y
        // range to time each block.
        int bx = Mth.floor(p.centre().x), bz = Mth.floor(p.centre().z);
        // Packets of the same restore arriving shortly after each other join one rebuild.
        Restore r = null;
        // Joins an entry with the same seed, the same centre within 0.1 blocks and a start less
        // than 0.5 s ago; if several match, the last one in the list wins.
        for (var o : RESTORES) if (o.seed == seed && o.c.distanceToSqr(p.centre()) < 0.01 && (now - o.start) / 1e9 < 0.5) r = o;
        boolean fresh = r == null;
        if (fresh) { r = new Restore(); r.start = now; r.c = p.centre(); r.seed = seed; RESTORES.add(r); }
        // Seeded by seed and the ghosts already present, so a second packet joining the same
        // rebuild gets different start offsets from the first.
        var rr = RandomSource.create(seed * 31L + 7 + r.ghosts.size());

        int total = 0;
        // Counts ghosts across every active restore so MAX_GHOSTS caps the total, not each
        // restore.
        for (var o : RESTORES) total += o.ghosts.size();
        // Camera position used for the GHOST_R distance cut.
        var eye = mc.gameRenderer.mainCamera().position();
        for (var e : p.blocks()) {
            var b = Block.stateById(e.state());
            // Skips non-model states, blocks beyond GHOST_R from the camera and everything once
            // the total reaches MAX_GHOSTS; skipped blocks get no animation at all.
            if (b.getRenderShape() != RenderShape.MODEL || total >= MAX_GHOSTS
                    || e.pos().distToCenterSqr(eye) > GHOST_R * GHOST_R) continue;
            total++;
            var g = new Ghost();
            g.pos = e.pos();
            g.st = b;
            // restoreDelay is scaled by 0.05, so each unit of delay is 50 ms on the restore clock.
            g.arrive = StrikeShape.restoreDelay(g.pos, bx, bz, minY, maxY, seed) * 0.05f;
            // Starts 9 to 16 blocks below the target and up to 2.5 blocks off to each side.
            g.from = new Vec3(g.pos.getX() + .5 + (rr.nextFloat() - .5) * 5, g.pos.getY() + .5 - 9 - rr.nextFloat() * 7, g.pos.getZ() + .5 + (rr.nextFloat() - .5) * 5);
            // Random initial rotation on all three axes; submitRestore slerps it to identity as
            // the block arrives.
            g.q0 = new Quaternionf().rotationXYZ(rr.nextFloat() * 6.28f, rr.nextFloat() * 6.28f, rr.nextFloat() * 6.28f);
            r.ghosts.add(g);
        }
        // The opening sounds play only for the first packet of a rebuild, and only if that packet
        // lists at least 12 blocks, counting any that were skipped.
        if (fresh && p.blocks().size() >= 12) {
            Sfx.at(RonovaSounds.PEEK_OPEN, r.c, 1.2f, 0.6f);
            Sfx.at(RonovaSounds.AUTHORITY_CLOSE, r.c, 0.9f, 1.3f);
        }
    }

    private static void checkLevel(ClientLevel level) {
        // Identity comparison: on a new level object (or null) all active strikes, restores and
        // collapses are dropped at once.
        if (level != lastLevel) {
            lastLevel = level;
            STRIKES.clear();
            RESTORES.clear();
            COLLAPSES.clear();
        }
    }

    /** One collapsing piece: warns with dust, then breaks off and falls. */
    private static final class Collapse {
        final List<BlockPos> pos;
        final List<BlockState> st;
        /**
         * c is the centroid of the piece's block centres, and out the normalised horizontal
         * direction of its exposed sides.
         */
        final Vec3 c, out; // centre, outward direction
        /**
         * nanoTime stamps: breakAt is when the piece breaks off, and brokeAt stays -1 until
         * tickCollapses has run breakOff.
         */
        final long warnAt, breakAt;
        long brokeAt = -1L;
        /**
         * Set once the second crack sound has played, midway through the warning.
         */
        boolean cracked2;
        final List<Chunk> chunks = new ArrayList<>();
        final List<float[]> puffs = new ArrayList<>(); // x,y,z,vx,vy,vz,spawn,life,size0,size1,roll,spin,alpha
        final float dr = 0.6f, dg = 0.56f, db = 0.53f; // dust tint
        int ticks;

        /**
         * Stores the parallel pos and st lists without copying them.
         */
        Collapse(List<BlockPos> pos, List<BlockState> st, Vec3 c,
                 Vec3 out, long warnAt, long breakAt) {
            this.pos = pos;
            this.st = st;
            this.c = c;
            this.out = out;
            this.warnAt = warnAt;
            this.breakAt = breakAt;
        }
    }

    public static void onCollapse(ClientLevel level, AbilityFxPayload p) {
        checkLevel(level);
        // The packet position is turned into the block that contains it, which serves as the
        // piece's starting block.
        var start = BlockPos.containing(p.pos());
        // aux().x and aux().z are truncated and passed as the two shape parameters for
        // CollapseShape.piece.
        var pos = CollapseShape.piece(level, start, (int) p.aux().x, (int) p.aux().z);
        // An empty piece produces no entry and no sound.
        if (pos.isEmpty()) return;
        var st = new ArrayList<BlockState>(pos.size());
        Vec3 c = Vec3.ZERO, out = Vec3.ZERO;
        for (var b : pos) {
            st.add(level.getBlockState(b));
            c = c.add(Vec3.atCenterOf(b));
            // For every air neighbour in the four horizontal directions one unit step is added; a
            // piece open only to the east ends with out pointing +x.
            for (var d : Direction.Plane.HORIZONTAL)
                if (level.getBlockState(b.relative(d)).isAir())
                    out = out.add(d.getStepX(), 0, d.getStepZ()); // exposed side
        }
        // Averages the summed block centres into the centroid.
        c = c.scale(1.0 / pos.size());
        // When the exposed sides cancel (for example open to both east and west) or none are open,
        // a random horizontal direction is used.
        out = out.lengthSqr() < 1e-4 ? new Vec3(RND.nextFloat() - .5, 0, RND.nextFloat() - .5).normalize() : out.normalize();
        long now = System.nanoTime();
        // aux().y is the warning length in 50 ms units, as in onWarn; breakAt = now + aux().y * 50
        // ms.
        COLLAPSES.add(new Collapse(pos, st, c, out, now, now + (long) (p.aux().y * 5e7)));
        level.playLocalSound(c.x, c.y, c.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 3.5f, 0.5f, false);
        level.playLocalSound(c.x, c.y, c.z, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 3, 0.55f, false);
    }

    /** Client tick: warning dust before the break, trailing dust and smoke puffs after it. */
    private static void tickCollapses(Minecraft mc) {
        // Clears stale entries when the level changed, including to null.
        if (mc.level != lastLevel) checkLevel(mc.level);
        // Paused game: no particles are spawned and nothing is removed, but the nanoTime clocks
        // keep running.
        if (COLLAPSES.isEmpty() || mc.level == null || mc.isPaused()) return;
        final var level = mc.level;
        long now = System.nanoTime();
        // Removes collapses more than COLLAPSE_LIFE seconds after their break; unbroken ones are
        // kept however long the warning lasts.
        COLLAPSES.removeIf(c -> c.brokeAt > 0 && (now - c.brokeAt) / 1e9f > COLLAPSE_LIFE);
        for (var c : COLLAPSES) {
            if (c.brokeAt < 0) {
                // growing crack: falling dust + thickening debris
                float w = (float) (now - c.warnAt) / Math.max(1, c.breakAt - c.warnAt);
                // w runs from 0 to 1 over the warning, and each tick spawns 1 + floor(4w) dust
                // particles, for example 3 at w = 0.5; past the break time w exceeds 1 and can
                // give 5.
                for (int k = 0; k < 1 + (int) (w * 4); k++) {
                    int i = RND.nextInt(c.pos.size());
                    BlockPos b = c.pos.get(i);
                    BlockState s = c.st.get(i);
                    level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, s), b.getX() + RND.nextFloat(), b.getY() - 0.05, b.getZ() + RND.nextFloat(), 0, 0, 0);
                    // Chance of a block chip rises from 35 % at the start of the warning to 75 %
                    // at its end.
                    if (RND.nextFloat() < 0.35f + w * 0.4f)
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, s), b.getX() + RND.nextFloat(), b.getY() + RND.nextFloat() * 0.3, b.getZ() + RND.nextFloat(), c.out.x * 0.05, -0.1, c.out.z * 0.05);
                }
                // Second, deeper crack sound, played once when the warning passes 55 %.
                if (!c.cracked2 && w > 0.55f) {
                    c.cracked2 = true;
                    level.playLocalSound(c.c.x, c.c.y, c.c.z, SoundEvents.POLISHED_DEEPSLATE_BREAK, SoundSource.BLOCKS, 3.5f, 0.45f, false);
                }
                // The break happens on the first tick at or after breakAt; the continue skips the
                // post-break effects for that tick.
                if (now >= c.breakAt) breakOff(level, c, now);
                continue;
            }
            // Seconds since the break, the same clock render passes to submitCollapse and
            // submitDust.
            float td = (now - c.brokeAt) / 1e9f;
            c.ticks++;
            // lingering dust where the piece was
            if (td < 3.0f)
                for (int k = 0; k < (td < 1.0f ? 4 : 2); k++) {
                    BlockPos b = c.pos.get(RND.nextInt(c.pos.size()));
                    level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, c.st.get(0)), b.getX() + RND.nextFloat(), b.getY() + RND.nextFloat(), b.getZ() + RND.nextFloat(), 0, 0, 0);
                }
            // every third tick each falling chunk leaves a smoke puff along its path
            if (td < 1.4f && c.ticks % 3 == 0)
                for (var ch : c.chunks) {
                    // Same ballistic position as submitCollapse, so the puff is left where the
                    // chunk is drawn; the puff's spawn time is td, so submitDust starts its age
                    // from here.
                    var p = ch.origin.add(ch.vel.scale(td)).add(0, -0.5 * COLLAPSE_GRAV * td * td, 0);
                    c.puffs.add(new float[]{(float) p.x, (float) p.y, (float) p.z, 0, 0.3f, 0, td,
                            1.6f + RND.nextFloat() * 0.8f, 1.2f, 3.2f + RND.nextFloat() * 1.5f,
                            RND.nextFloat() * 6.28f, (RND.nextFloat() - .5f) * 0.6f, 0.28f + RND.nextFloat() * 0.12f});
                }
            // dust and debris shed from the falling chunks
            if (td < 1.6f)
                for (var ch : c.chunks) {
                    // Position of each falling chunk; dust and chips are scattered around it with
                    // a Gaussian spread and take a random state from the chunk.
                    var p = ch.origin.add(ch.vel.scale(td)).add(0, -0.5 * COLLAPSE_GRAV * td * td, 0);
                    var s = ch.st.get(RND.nextInt(ch.st.size()));
                    level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, s),
                            p.x + RND.nextGaussian() * 0.5, p.y + RND.nextGaussian() * 0.5, p.z + RND.nextGaussian() * 0.5, 0, 0, 0);
                    if (RND.nextFloat() < 0.5f)
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, s),
                                p.x + RND.nextGaussian() * 0.4, p.y + RND.nextGaussian() * 0.4, p.z + RND.nextGaussian() * 0.4,
                                RND.nextGaussian() * 0.3, -0.2, RND.nextGaussian() * 0.3);
                }
        }
    }

    private static void breakOff(ClientLevel level, Collapse c, long now) {
        c.brokeAt = now;
        // Small pieces fall as one rigid body; larger ones split into 2x2x2 groups that tumble apart.
        var ch = new HashMap<Long, Chunk>();
        // Pieces of up to nine blocks share key 0 and so form a single Chunk.
        boolean one = c.pos.size() <= 9;
        for (int i = 0; i < c.pos.size(); i++) {
            if (c.st.get(i).getRenderShape() != RenderShape.MODEL) continue;
            BlockPos q = c.pos.get(i);
            // Larger pieces group by absolute coordinates halved; y is raised by 1024 first so it
            // stays non-negative before the shift, and z is masked to 20 bits.
            long k = one
                    ? 0L
                    : ((long) (q.getX() >> 1) << 40) ^ ((long) (q.getY() + 1024 >> 1) << 20) ^ (q.getZ() >> 1 & 0xfffff);
            var t = ch.computeIfAbsent(k, x -> new Chunk());
            t.st.add(c.st.get(i));
            t.off.add(Vec3.atCenterOf(q));
        }
        var tip = new Vec3(0, 1, 0).cross(c.out); // horizontal axis perpendicular to the outward direction
        for (var t : ch.values()) {
            Vec3 m = Vec3.ZERO;
            for (var o : t.off) m = m.add(o);
            m = m.scale(1.0 / t.off.size());
            t.origin = m;
            for (int i = 0; i < t.off.size(); i++) t.off.set(i, t.off.get(i).subtract(m));
            // A single rigid piece slides out more evenly at 0.7 to 1.2 blocks per second, while
            // groups vary from 0.5 to 1.7 and also get a random sideways push.
            double sp = one ? 0.7 + RND.nextFloat() * 0.5 : 0.5 + RND.nextFloat() * 1.2;
            var side = one ? Vec3.ZERO
                    : new Vec3(RND.nextGaussian() * 0.35, 0, RND.nextGaussian() * 0.35);
            t.vel = c.out.scale(sp)
                    .add(side)
                    .add(0, -0.3 - RND.nextFloat() * 0.6, 0);
            // The tumble axis starts as the horizontal perpendicular to out, so the piece tips
            // over its outer edge; groups also get a random tilt.
            var ax = new Vector3f((float) tip.x, 0.0f, (float) tip.z);
            if (!one) ax.add((RND.nextFloat() - .5f) * 0.8f, (RND.nextFloat() - .5f) * 0.8f, (RND.nextFloat() - .5f) * 0.8f);
            // Falls back to the x axis when the tilt has cancelled the axis to almost zero, so
            // normalize never divides by zero.
            t.axis = ax.lengthSquared() < 1e-6f
                    ? new Vector3f(1.0f, 0.0f, 0.0f)
                    : ax.normalize();
            // A single piece always spins with a positive rate about the tipping axis; groups spin
            // either way.
            t.spin = one ? 1.1f + RND.nextFloat() * 0.9f : (0.8f + RND.nextFloat() * 2.0f) * (RND.nextBoolean() ? 1 : -1);
            c.chunks.add(t);
        }
        // smoke puffs pushed along the outward direction
        var out = c.out;
        // Twelve puffs plus one per block, up to 18 more; a five-block piece gets 17. Each starts
        // 0.9 to 1.5 blocks out from a random block and moves outward.
        for (int i = 0; i < 12 + Math.min(18, c.pos.size()); i++) {
            BlockPos b = c.pos.get(RND.nextInt(c.pos.size()));
            double sp = 1 + RND.nextFloat() * 1.6, o = 0.9 + RND.nextFloat() * 0.6;
            c.puffs.add(new float[]{(float) (b.getX() + 0.5 + out.x * o) + (RND.nextFloat() - .5f) * 0.6f, b.getY() + 0.5f + (RND.nextFloat() - .5f), (float) (b.getZ() + 0.5 + out.z * o) + (RND.nextFloat() - .5f) * 0.6f,
                    (float) (out.x * sp + RND.nextGaussian() * 0.45), -0.4f + RND.nextFloat() * 0.9f, (float) (out.z * sp + RND.nextGaussian() * 0.45),
                    RND.nextFloat() * 0.35f, 3 + RND.nextFloat() * 2.5f, 1 + RND.nextFloat() * 0.8f, 4 + RND.nextFloat() * 3.5f, RND.nextFloat() * 6.28f, (RND.nextFloat() - .5f) * 0.5f, 0.45f + RND.nextFloat() * 0.25f});
        }
        // vanilla break particles from the piece's own blocks
        for (int i = 0; i < Math.min(90, c.pos.size() * 9); i++) {
            int j = RND.nextInt(c.pos.size());
            BlockPos b = c.pos.get(j);
            var s = c.st.get(j);
            double x = b.getX() + RND.nextFloat(), y = b.getY() + RND.nextFloat(), z = b.getZ() + RND.nextFloat();
            level.addParticle(new BlockParticleOption(ParticleTypes.DUST_PILLAR, s), x, y, z,
                    c.out.x * 0.4 + RND.nextGaussian() * 0.3, 0.2 + RND.nextFloat() * 0.4, c.out.z * 0.4 + RND.nextGaussian() * 0.3);
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, s), x, y, z,
                    (RND.nextFloat() - .5) * 2, -RND.nextFloat() * 1.5, (RND.nextFloat() - .5) * 2);
            if (i % 3 == 0)
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK_CRUMBLE, s), x, y, z, 0, 0, 0);
        }
        // heavy smoke around the centre
        for (int i = 0; i < 6 + c.pos.size(); i++)
            level.addParticle(ParticleTypes.LARGE_SMOKE, c.c.x + RND.nextGaussian() * 0.8, c.c.y + RND.nextGaussian() * 0.6, c.c.z + RND.nextGaussian() * 0.8, c.out.x * 0.04, 0.01 + RND.nextFloat() * 0.03, c.out.z * 0.04);
        // layered break sound, louder for bigger pieces
        float big = c.pos.size() > 7 ? 1.25f : 1;
        // Four break sounds at the centroid, the last two blocks lower; pieces of more than seven
        // blocks play them 25 % louder.
        level.playLocalSound(c.c.x, c.c.y, c.c.z, SoundEvents.DEEPSLATE_BRICKS_BREAK, SoundSource.BLOCKS, 4 * big, 0.4f, false);
        level.playLocalSound(c.c.x, c.c.y, c.c.z, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 3.5f * big, 0.5f, false);
        level.playLocalSound(c.c.x, c.c.y, c.c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2.2f * big, 0.42f, false);
        level.playLocalSound(c.c.x, c.c.y - 2, c.c.z, SoundEvents.TUFF_BREAK, SoundSource.BLOCKS, 3 * big, 0.45f, false);
    }

    /** Camera-facing smoke puffs that drift, grow, spin and fade out. */
    private static void submitDust(PoseStack.Pose pose, VertexConsumer buf, Collapse c, float td, Vec3 cam, float ak,
                                   float light) {
        // Each puff array holds position, velocity, spawn time, life, start and end size, roll,
        // roll rate and alpha, and is drawn only while 0 < age < life.
        for (float[] q : c.puffs) {
            float age = td - q[6];
            if (age <= 0 || age >= q[7]) continue;
            float a = age / q[7];
            // Integral of a velocity that decays as exp(-1.3 age): the puff travels at most v/1.3
            // and eases to a stop, while the -0.22*age term makes it sink steadily.
            float drag = (1 - (float) Math.exp(-1.3f * age)) / 1.3f;
            var p = new Vec3(q[0] + q[3] * drag, q[1] + q[4] * drag - 0.22f * age, q[2] + q[5] * drag);
            // Ease-out growth from q[8] to q[9]; at half its life a puff has covered 75 % of the
            // size change.
            float size = q[8] + (q[9] - q[8]) * (1 - (1 - a) * (1 - a));
            // Fades in over the first 0.15 s and out as (1 - a)^1.4; quads with alpha under 0.01
            // are skipped.
            float alpha = ak * q[12] * sm(age / 0.15f) * (float) Math.pow(1 - a, 1.4);
            if (alpha < 0.01f) continue;
            var to = p.subtract(cam);
            double dl = to.length();
            if (dl > 0.001) { // pull the quad towards the camera so it doesn't clip into blocks
                // Moves the centre towards the camera by half the size, or half the distance when
                // that is smaller, so the quad never ends up behind the camera.
                p = p.subtract(to.scale(Math.min(size * 0.5, dl * 0.5) / dl));
                to = p.subtract(cam);
            }
            // right is horizontal and perpendicular to the view direction, and up is perpendicular
            // to both, so the quad faces the camera.
            var right = to.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-to.z, 0, to.x).normalize();
            var up = right.cross(to).normalize();
            float ang = q[10] + q[11] * age;
            // Rotates the half-size axes by the roll angle before the corners are built.
            float cs = Mth.cos(ang) * size / 2, sn = Mth.sin(ang) * size / 2;
            var ax = right.scale(cs).add(up.scale(sn));
            var ay = up.scale(cs).subtract(right.scale(sn));
            Vec3[] v4 = {p.subtract(ax).subtract(ay), p.add(ax).subtract(ay), p.add(ax).add(ay), p.subtract(ax).add(ay)};
            float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
            // The quad is emitted in both windings, so it stays visible whichever side faces the
            // camera.
            for (int j : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                vertex(pose, buf, cam, v4[j], uv[j][0], uv[j][1], c.dr * light, c.dg * light, c.db * light, alpha);
        }
    }

    private static void submitCollapse(LevelRenderHooks.Context ctx, Collapse c, float td, Vec3 cam, ClientLevel level) {
        for (var chunk : c.chunks) {
            // Same motion as the puffs in tickCollapses: launch velocity plus COLLAPSE_GRAV.
            var p = chunk.origin.add(chunk.vel.scale(td)).add(0, -0.5 * COLLAPSE_GRAV * td * td, 0);
            // Chunks more than 120 blocks below the piece's centre are no longer drawn.
            if (p.y < c.c.y - 120) continue;
            // Rotates the chunk by spin*td radians about its axis; each block offset is rotated by
            // the same quaternion and the block model too, so the chunk stays rigid.
            var q = new Quaternionf().rotationAxis(chunk.spin * td, chunk.axis);
            for (int i = 0; i < chunk.st.size(); i++) {
                var o = chunk.off.get(i);
                var ro = q.transform(new Vector3f((float) o.x, (float) o.y, (float) o.z));
                block(ctx, chunk.st.get(i), p.add(ro.x(), ro.y(), ro.z()), q, cam, level, 1);
            }
        }
    }

    /**
     * Smoothstep on the clamped input: 0 at or below 0, 1 at or above 1, with sm(0.5) = 0.5 and
     * zero slope at both ends.
     */
    private static float sm(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        var mc = Minecraft.getInstance();
        // Skips all work when no level is loaded or nothing is active.
        if (mc.level == null || (STRIKES.isEmpty() && RESTORES.isEmpty() && COLLAPSES.isEmpty())) return;
        // On a level change the stale lists are cleared and this frame draws nothing.
        if (mc.level != lastLevel) {
            checkLevel(mc.level);
            return;
        }
        long now = System.nanoTime();
        // A strike that has fired is dropped 6 s after the later of its two timestamps; one that
        // only warned is dropped 8 s after the warning, since max() then picks warnAt.
        STRIKES.removeIf(s -> (now - Math.max(s.warnAt, s.struckAt)) / 1e9 > 6
                && (s.struckAt > 0 || (now - s.warnAt) / 1e9 > 8));
        RESTORES.removeIf(r -> (now - r.start) / 1e9 > 4.800000000000001);
        var cam = ctx.levelState().cameraRenderState.pos;
        // t is the shared effect clock in seconds used by the eye animation, and boost scales the
        // brightness of the glow layers.
        float t = FxClock.sec(now);
        float boost = FxTypes.glowBoost();

        for (var s : STRIKES) {
            // Strikes more than 300 blocks from the camera are skipped entirely, including the
            // land() call, so their impact particles and sounds do not happen there.
            if (s.c.distanceToSqr(cam) > 300 * 300) continue;
            submitCracks(ctx, s, now, cam, boost);
            if (s.struckAt > 0) {
                float ts = (now - s.struckAt) / 1e9f;
                // Impact is triggered from the render loop 0.35 s after the strike packet, when
                // the beam head reaches the ground in submitBeam.
                if (!s.landed && ts >= 0.35f) land(mc.level, s);
                submitBeam(ctx, s, ts, cam, t, boost);
                submitDebris(ctx, s, ts, cam, mc.level);
            }
        }

        for (var r : RESTORES) submitRestore(ctx, r, (now - r.start) / 1e9f, cam, mc.level, boost);
        for (var c : COLLAPSES)
            if (c.brokeAt > 0 && c.c.distanceToSqr(cam) < 200 * 200)
                submitCollapse(ctx, c, (now - c.brokeAt) / 1e9f, cam, mc.level);
        // The dust layers are only submitted when at least one broken collapse has puffs.
        boolean dust = false;
        for (var c : COLLAPSES) dust |= c.brokeAt > 0 && !c.puffs.isEmpty();
        if (dust) {
            // Null means no translucent type is available; the choice between this and the haze
            // type is made again inside the lambdas through tr.
            var tr = FxTypes.transIris(DUST_PUFF);
            // Without a translucent shader type the haze type draws the whole cloud; with one,
            // a lighter haze layer is added on top in order 3.
            ctx.submitNodeCollector().order(2).submitCustomGeometry(
                    new PoseStack(), tr != null ? tr : FxTypes.haze(DUST_PUFF),
                    (pose, hd) -> {
                        for (var c : COLLAPSES)
                            if (c.brokeAt > 0 && c.c.distanceToSqr(cam) < 200 * 200)
                                submitDust(pose, hd, c, (now - c.brokeAt) / 1e9f, cam, tr != null ? 0.8f : 1f, 1f);
                    });
            if (tr != null)
                ctx.submitNodeCollector().order(3).submitCustomGeometry(
                        new PoseStack(), FxTypes.haze(DUST_PUFF),
                        (pose, hd) -> {
                            for (var c : COLLAPSES)
                                if (c.brokeAt > 0 && c.c.distanceToSqr(cam) < 200 * 200)
                                    submitDust(pose, hd, c, (now - c.brokeAt) / 1e9f, cam, 0.32f, 1.15f);
                        });
        }
    }

    /** Ground crack sigils on every exposed top face, from warning until shortly after impact. */
    private static void submitCracks(LevelRenderHooks.Context ctx, Strike s, long now,
                                     Vec3 cam, float boost) {
        if (s.tops.isEmpty()) return;
        // Warning length in seconds, at least 0.05 s so k stays finite when beamAt equals warnAt
        // (as when the warning packet was missed).
        float span = Math.max(0.05f, (s.beamAt - s.warnAt) / 1e9f);
        // k is warning progress, 1 at beamAt; smash counts from the beam's ground contact 0.35 s
        // after the strike packet, or -1 before any strike.
        float tw = (now - s.warnAt) / 1e9f, k = tw / span, smash = s.struckAt > 0 ? (now - s.struckAt) / 1e9f - 0.35f : -1f;
        // The sigil is removed 0.05 s after impact.
        if (smash > 0.05f || k < 0f) return;
        // Picks one of 30 frames from progress: k = 0.5 selects frame 14, and once k passes 1 the
        // last frame is held.
        int fr = Mth.clamp((int) (k * 29), 0, 29);
        // Fades in over the first 1/1.6 (62.5 %) of the warning and flickers between 75 % and 100
        // %.
        float a = sm(k * 1.6f) * (0.75f + 0.25f * Mth.sin(tw * 22));
        // Half-size of the square the texture spans in blocks; a radius of 4 gives 5.9, so the
        // sigil covers about 11.8 blocks.
        float half = StrikeShape.radius(s.seed) * 1.35f + 0.5f;
        // Rotation of the sigil, fixed per seed so every top face samples the same rotated
        // texture.
        float ang = s.seed * 0.37f, ca = Mth.cos(ang), sa = Mth.sin(ang);
        var type = FxTypes.lit(CRACK[fr]);
        // For a type that culls back faces the quads are also emitted in reverse winding.
        boolean both = !FxTypes.noCull(type);
        ctx.submitNodeCollector().order(1).submitCustomGeometry(
                new PoseStack(), type,
                (pose, hd) -> {
                    for (var t : s.tops) {
                        // Offsets the quad 0.012 above the face top to avoid z-fighting with the
                        // block surface.
                        double y = t[1] + 1.012; // just above the top face
                        float[][] co = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                        var q = new Vec3[4];
                        float[][] uv = new float[4][];
                        for (int i = 0; i < 4; i++) {
                            double x = t[0] + co[i][0], z = t[2] + co[i][1],
                                    lx = x - (s.bx + 0.5), lz = z - (s.bz + 0.5),
                                    rx = lx * ca - lz * sa, rz = lx * sa + lz * ca; // rotated with the sigil
                            q[i] = new Vec3(x, y, z);
                            // Maps each corner's rotated offset from the hit block centre into
                            // 0..1 texture space, so the separate top faces together show one
                            // continuous sigil.
                            uv[i] = new float[]{(float) (0.5 + rx / (2 * half)), (float) (0.5 + rz / (2 * half))};
                        }
                        // Winding 0,3,2,1 faces up; the reversed second half is added only for
                        // culling types.
                        for (int i : both ? new int[]{0, 3, 2, 1, 1, 2, 3, 0} : new int[]{0, 3, 2, 1})
                            vertex(pose, hd, cam, q[i], uv[i][0], uv[i][1], 1f, 0.3f, 0.28f, Math.min(1f, a));
                    }
                });
    }

    /** The beam falling from the sky, the pillar body with its eyes, the impact ring and the feathers. */
    private static void submitBeam(LevelRenderHooks.Context ctx, Strike s, float ts,
                                   Vec3 cam, float t, float boost) {
        // Nothing of the beam is drawn after 1.9 s.
        if (ts > 1.9f) return;
        var base = s.c;
        float land = 0.35f; // beam head reaches the ground
        float headK = Mth.clamp(ts / land, 0f, 1f);
        // Quadratic ease-in fall from SKY: at ts = 0.175 the head is still 80 * 0.25 = 20 blocks
        // above the base.
        double headY = base.y + SKY * (1 - headK) * (1 - headK);
        // Fades in over 0.04 s while falling and out over 0.25 s after landing.
        float beamA = ts < land ? sm(ts / 0.04f) : Mth.clamp(1 - (ts - land) / 0.25f, 0f, 1f);
        float pt = ts - land;
        // Radius grows from 1.2 to PILLAR_R in the first 0.1 s after impact, holds until 0.45 s,
        // then shrinks to 0.792 by 0.9 s.
        float rad = pt <= 0 ? 0 : pt < 0.1f ? Mth.lerp(sm(pt / 0.1f), 1.2f, PILLAR_R)
                : pt < 0.45f ? PILLAR_R : Mth.lerp(sm((pt - 0.45f) / 0.45f), PILLAR_R, 0.792f);
        // Body fades in over 0.09 s and out between 0.6 s and 0.9 s after impact.
        float bodyA = pt <= 0 ? 0 : sm(pt / 0.09f) * (1 - sm((pt - 0.6f) / 0.3f));
        // Progress of the white-to-red colour change, from 0.38 s to 0.6 s after impact.
        float darkK = sm((pt - 0.38f) / 0.22f);
        float bright = pt <= 0 ? 0 : pt < 0.4f ? 1 : 1 - sm((pt - 0.4f) / 0.25f);
        // Inner core flash, full at impact and gone after 0.28 s.
        float core = pt <= 0 ? 0 : 1 - sm(pt / 0.28f);
        // Shadow layer, rising to 0.9 between 0.35 s and 0.55 s, held, then fading out from 0.7 s
        // to 1.05 s.
        float dark = pt < 0.35f ? 0
                : pt < 0.55f ? sm((pt - 0.35f) / 0.2f) * 0.9f : 0.9f * (1 - sm((pt - 0.7f) / 0.35f));
        // The pillar spans from 11 blocks below the strike centre, reaching into the hole, to 150
        // above it.
        double bottom = base.y - 9 - 2.0, top = base.y + 150;
        if (beamA > 0.01f) {
            // The beam runs from the falling head up to 140 blocks above the base; after landing
            // its bottom drops to 8 below the base so it reaches into the hole.
            double y0 = ts < land ? headY : bottom + 3, y1 = base.y + SKY + 60.0;
            float vl = (float) (y1 - y0);
            var lt = FxTypes.lit(CORE);
            boolean lb = !FxTypes.noCull(lt);
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), lt,
                    (pose, hd) -> ribbonA(pose, hd, cam, base, y0, y1, 0.75, 0f, vl, 1f, 1f, 1f,
                            beamA, lb, 8, 0.15f));
            var bt = FxTypes.glow(BEAM);
            boolean both = !FxTypes.noCull(bt);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), bt,
                    (pose, hd) -> {
                        // Narrow bright beam and a wide faint halo; ribbon premultiplies its
                        // colour by alpha, with red always full.
                        ribbon(pose, hd, cam, base, y0, y1, 0.9, 0f, vl, 0f, beamA * boost, 0.9f, 0.85f, both, 8, 0.15f);
                        ribbon(pose, hd, cam, base, y0, y1, 2.6, 0f, vl, 0f, beamA * 0.45f * boost, 0.12f, 0.16f, both, 8, 0.15f);
                    });
            // glow at the beam head, held briefly after impact
            if (ts < land + 0.12f) {
                var gt = FxTypes.glow(GLOW);
                boolean gb = !FxTypes.noCull(gt);
                ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), gt,
                        (pose, hd) -> {
                            // The glow never dips below the base height; it is twice as large
                            // during the 0.12 s hold after impact.
                            var h = new Vec3(base.x, Math.max(base.y, headY), base.z);
                            board(pose, hd, cam, h, ts < land ? 4.5 : 9.0, boost, 0.55f * boost, 0.5f * boost, gb);
                        });
            }
        }
        // impact ring and burst on the ground
        float tw = ts - land;
        if (tw > 0 && tw < 0.5f) {
            float k = tw / 0.5f;
            float a = (1 - k) * (1 - k);
            var rt = FxTypes.glow(RING);
            boolean rb = !FxTypes.noCull(rt);
            var wt = FxTypes.glow(BURST);
            boolean wb = !FxTypes.noCull(wt);
            // Ring radius eases out from 1.5 to 12.5 over 0.5 s while alpha falls as (1 - k)^2.
            double ringR = 1.5 + 11.0f * (1 - (1 - k) * (1 - k));
            ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), rt,
                    (pose, hd) -> flat(pose, hd, cam, base.add(0, 0.2, 0), ringR, 0f, 0f, 1f, 1f, a * boost,
                            0.45f, 0.42f, rb));
            // The burst grows from 3 to 9, is rotated by the seed and samples only the left half
            // of its texture (u from 0 to 0.5).
            ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), wt,
                    (pose, hd) -> flat(pose, hd, cam, base.add(0, 0.15, 0), 3.0f + 6.0f * k,
                            s.seed * 0.7f, 0f, 0.5f, 1f, Math.min(1f, 1.4f * (1 - k)) * boost,
                            0.6f, 0.55f, wb));
        }

        // pillar body
        if (rad > 0.01f && bodyA > 0.01f) {
            float scroll = ts * 2.2f;
            // V length of one ninth of the height, so the texture repeats nine times up the pillar
            // and scroll moves it over time.
            float vl = (float) ((top - bottom) / 9.0);
            if (bright > 0.01f) {
                var ht = FxTypes.glow(BEAM);
                boolean hb = !FxTypes.noCull(ht);
                ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(), ht,
                        (pose, hd) -> ribbon(pose, hd, cam, base, bottom, top, rad * 1.9, 0f,
                                (float) (top - bottom), 0f, bright * 0.5f * boost, 0.1f, 0.14f, hb, 14, 0.3f));
            }
            var bt = FxTypes.lit(BODY);
            boolean bb = !FxTypes.noCull(bt);
            // white body darkens to deep red
            float cr = Mth.lerp(darkK, 1.0f, 0.28f);
            float cg = Mth.lerp(darkK, 1.0f, 0.05f);
            float cb = Mth.lerp(darkK, 1.0f, 0.08f);
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), bt,
                    (pose, hd) -> ribbonA(pose, hd, cam, base, bottom, top, rad, scroll, vl, cr, cg, cb, bodyA, bb,
                            16, 0.3f));
            if (bright > 0.01f || core > 0.01f) {
                var pt2 = FxTypes.glow(PILLAR);
                boolean both = !FxTypes.noCull(pt2);
                var ct = FxTypes.glow(BEAM);
                boolean cboth = !FxTypes.noCull(ct);
                ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), pt2,
                        (pose, hd) -> ribbon(pose, hd, cam, base, bottom, top, rad * 0.96, scroll * 1.3f + 0.37f, vl,
                                0f, bright * 0.55f * boost, 1f, 1f, both, 16, 0.3f));
                if (core > 0.01f)
                    ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), ct,
                            (pose, hd) -> ribbon(pose, hd, cam, base, bottom, top, rad * 0.45, 0f,
                                    (float) (top - bottom), 0f, core * boost, 0.75f, 0.7f, cboth, 16, 0.3f));
            }
            // eyes opening on the pillar
            var single = FxTypes.softNoSortNoCull(DeathAuthorityFx.TEX);
            var et = single != null ? single : FxTypes.softNoSort(DeathAuthorityFx.TEX);
            boolean eyeBoth = single == null;
            ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), et,
                    (pose, hd) -> {
                        float[] tint = {1.0f, 0.2f, 0.24f, 0.14f};
                        // Eye fields by index: height, side offset, size, open delay, open
                        // duration and two shape parameters.
                        for (int i = 0; i < s.eyes.length; i++) {
                            float[] e = s.eyes[i];
                            // Each eye opens after its own delay: 0.04 s closed, 0.08 s opening,
                            // held for its duration plus 0.1 s, then closing over 0.1 s.
                            float te = pt - e[3];
                            float open = te < 0.04f ? 0
                                    : te < 0.12f ? sm((te - .04f) / 0.08f)
                                    : te < e[4] + 0.1f ? 1f
                                    : 1f - sm((te - e[4] - 0.1f) / 0.1f);
                            if (open < 0.02f) continue;
                            // Eyes sink 1.5 blocks per second along the pillar axis.
                            var ep = new Vec3(base.x, base.y + e[0] - pt * 1.5f, base.z);
                            var to = ep.subtract(cam);
                            // Horizontal perpendicular to the view ray; the eye is moved sideways
                            // by its offset times the current radius, so it stays on the visible
                            // face of the pillar as it shrinks.
                            var side = new Vec3(0, 1, 0).cross(to);
                            if (side.lengthSqr() > 1e-6) ep = ep.add(side.normalize().scale(e[1] * rad));
                            to = ep.subtract(cam);
                            double dist = to.length();
                            // Eyes within half a block of the camera are skipped, which also keeps
                            // the division below away from zero.
                            if (dist < 0.5) continue;
                            // Passes the unit view direction and distance; the eye size follows
                            // the pillar radius.
                            DeathAuthorityFx.drawSkyEye(pose, hd, cam, to.scale(1.0 / dist), (float) dist,
                                    e[2] * rad * 0.9f, open, t, s.seed + i * 17, eyeBoth, tint, e[5], e[6], 1.0f);
                        }
                    });
        }

        // dark shadow layer over the fading pillar
        if (dark > 0.01f && rad > 0.01f) {
            var dt = FxTypes.soft(DARK);
            boolean both = !FxTypes.noCull(dt);
            // Scrolls more slowly than the body and starts offset by 0.5 so the patterns do not
            // line up.
            float scroll = ts * 1.4f + 0.5f;
            ctx.submitNodeCollector().order(5).submitCustomGeometry(
                    new PoseStack(), dt,
                    (pose, hd) -> ribbon(pose, hd, cam, base, bottom, top, rad * 1.05, scroll, (float) ((top - bottom) / 9.0),
                            0f, dark, 1f, 1f, both, 16, 0.3f));
        }

        // feathers scattering from the pillar
        float tf = ts - land - 0.38f;
        // Feathers start 0.38 s after impact and are all gone 2 s later.
        if (tf > 0 && tf < 2.0f) {
            var ft = FxTypes.soft(FEATHER);
            boolean both = !FxTypes.noCull(ft);
            ctx.submitNodeCollector().order(5).submitCustomGeometry(
                    new PoseStack(), ft,
                    (pose, hd) -> {
                        for (var f : s.thorns) {
                            float tt = tf - f[4];
                            if (tt <= 0 || tt > f[5]) continue;
                            float k1 = tt / f[5];
                            float a1 = sm(tt / 0.06f) * (1 - sm((k1 - 0.55f) / 0.45f));
                            if (a1 < 0.01f) continue;
                            // Outward and upward motion eases out with a decay rate of 2.2, while
                            // the 0.9*tt*tt term pulls the feather back down.
                            double drag = (1.0 - Math.exp(-2.2 * tt)) / 2.2;
                            double side = f[1] * drag;
                            double up = f[2] * drag - 0.9 * tt * tt;
                            double sway = 0.35 * Math.sin(tt * 5.0f + f[10]);
                            // Starting distance from the pillar axis; side pushes outward along
                            // angle f[0], and sway moves perpendicular to it.
                            double r0 = 1.9799999475479129;
                            var fp = base.add(Math.cos(f[0]) * (r0 + side) - Math.sin(f[0]) * sway, f[11] + up,
                                    Math.sin(f[0]) * (r0 + side) + Math.cos(f[0]) * sway);
                            var q = new Quaternionf().rotationAxis(f[9] * tt + f[10], f[6], f[7], f[8]);
                            // Shrinks to 45 % of its size over the last 60 % of its life, while
                            // alpha fades over the last 45 %.
                            float sz = f[3] * (1 - 0.55f * sm((k1 - 0.4f) / 0.6f));
                            feather3d(pose, hd, cam, fp, q, sz, a1, both);
                        }
                    });
        }
    }

    private static void submitDebris(LevelRenderHooks.Context ctx, Strike s, float ts, Vec3 cam, ClientLevel level) {
        // Debris starts moving at impact, 0.35 s after the strike packet, and is drawn for
        // DEBRIS_LIFE seconds.
        float td = ts - 0.35f;
        if (td <= 0 || td > DEBRIS_LIFE || s.chunks.isEmpty()) return;
        for (var c : s.chunks) {
            var p = c.origin.add(c.vel.scale(td)).add(0, -0.5 * GRAV * td * td, 0);
            // Chunks more than 60 blocks below the strike centre are no longer drawn.
            if (p.y < s.c.y - 60) continue;
            var q = new Quaternionf().rotationAxis(c.spin * td, c.axis);
            for (int i = 0; i < c.st.size(); i++) {
                var o = c.off.get(i);
                var ro = q.transform(new Vector3f((float) o.x, (float) o.y, (float) o.z));
                var bp = p.add(ro.x(), ro.y(), ro.z());
                block(ctx, c.st.get(i), bp, q, cam, level, 1);
            }
        }
    }

    private static void submitRestore(LevelRenderHooks.Context ctx, Restore r, float tr, Vec3 cam, ClientLevel level,
                                      float boost) {
        if (r.ghosts.isEmpty()) return;
        float fly = 0.8f;
        List<float[]> glows = new ArrayList<>();
        List<Vec3[]> threads = new ArrayList<>();
        List<Float> threadA = new ArrayList<>();
        int landedNow = 0;
        Iterator<Ghost> it = r.ghosts.iterator();
        while (it.hasNext()) {
            var g = it.next();
            // Flight progress: 0 at arrive - 0.8 s and 1 at arrive. With arrive = 1.0 the block
            // leaves at 0.2 s and is halfway through its flight at 0.6 s.
            float k = (tr - (g.arrive - fly)) / fly;
            // Ghosts waiting to launch are not drawn.
            if (k <= 0) continue;
            var target = new Vec3(g.pos.getX() + 0.5, g.pos.getY() + 0.5, g.pos.getZ() + 0.5);
            if (k >= 1) {
                if (!g.landed) {
                    g.landed = true;
                    landedNow++;
                    level.addParticle(new DustParticleOptions(0xD01828, 1.0f), target.x + (RND.nextFloat() - .5),
                            target.y + 0.5, target.z + (RND.nextFloat() - .5), 0, 0.02, 0);
                }
                // keep drawing the landed block until the real one is back, for at most 1.5s
                if (level.getBlockState(g.pos) != g.st && tr <= g.arrive + 1.5f) {
                    block(ctx, g.st, target, new Quaternionf(), cam, level, 1);
                    continue;
                }
                // Dropped from the rebuild once the world shows the same state at that position,
                // or 1.5 s after arrival.
                it.remove();
                continue;
            }
            // Cubic ease-out: at k = 0.5 the block has covered 87.5 % of the distance.
            float e = 1 - (1 - k) * (1 - k) * (1 - k);
            // Adds an arc that peaks 1.2 blocks high halfway along the path.
            var p = g.from.lerp(target, e).add(0, Math.sin(e * Math.PI) * 1.2, 0);
            // Spins from the random start rotation to upright as it arrives.
            var q = new Quaternionf(g.q0).slerp(new Quaternionf(), e);
            double dc = p.distanceTo(cam);
            double dt = target.distanceTo(cam);
            // Glow and streak fade to nothing within 1.5 blocks of the camera and reach full
            // strength at 4.5 blocks.
            float near = (float) Mth.clamp((dc - 1.5) / 3.0, 0.0, 1.0);
            float nearT = (float) Mth.clamp((dt - 1.5) / 3.0, 0.0, 1.0);
            // Blocks closer than 2 blocks to the camera are not drawn.
            if (dc > 2.0) block(ctx, g.st, p, q, cam, level, 1);
            glows.add(new float[]{(float) p.x, (float) p.y, (float) p.z, (0.55f * (1 - e) + 0.12f) * near,
                    0.9f + 0.6f * (1 - e)});
            // In the last 15 % of the flight a glow grows at the target, reaching 0.7 on arrival.
            if (k > 0.85f)
                glows.add(new float[]{(float) target.x, (float) target.y, (float) target.z,
                        (k - 0.85f) / 0.15f * 0.7f * nearT, 1.3f});
            threads.add(new Vec3[]{p, target});
            threadA.add(0.45f * (1 - e) * near);
        }
        // At most one placing sound per frame with landings, chosen with a one-in-three chance and
        // capped at 14 per restore.
        if (landedNow > 0 && r.sounds < 14 && RND.nextInt(3) == 0) {
            r.sounds++;
            Sfx.at(SoundEvents.DEEPSLATE_BRICKS_PLACE, r.c, 0.8f, 0.7f + RND.nextFloat() * 0.3f);
        }
        if (!glows.isEmpty()) {
            var gt = FxTypes.glow(GLOW);
            boolean both = !FxTypes.noCull(gt);
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), gt, (pose, hd) -> {
                for (float[] gl : glows) {
                    float a = gl[3] * boost;
                    board(pose, hd, cam, new Vec3(gl[0], gl[1], gl[2]), gl[4], a, 0.12f * a, 0.16f * a, both);
                }
            });
        }
        // thin streaks from each flying block to its target
        if (!threads.isEmpty()) {
            var tt = FxTypes.glow(THREAD);
            boolean both = !FxTypes.noCull(tt);
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), tt, (pose, hd) -> {
                for (int i = 0; i < threads.size(); i++) {
                    var a = threads.get(i)[0];
                    var b = threads.get(i)[1];
                    float al = threadA.get(i) * boost;
                    var d = b.subtract(a);
                    // The cross product of the streak direction and the vector to the camera gives
                    // the streak's width direction, so it faces the viewer; it is skipped when the
                    // camera lies on the line.
                    var sd = d.cross(cam.subtract(a));
                    if (sd.lengthSqr() < 1e-8) continue;
                    // Half-width of 0.09 blocks.
                    sd = sd.normalize().scale(0.09);
                    Vec3[] q1 = {a.add(sd), a.subtract(sd), b.subtract(sd), b.add(sd)};
                    float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                    for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
                        vertex(pose, hd, cam, q1[j], uv[j][0], uv[j][1], al, 0.1f * al, 0.14f * al, 1f);
                }
            });
        }
    }

    /** Submits a block model centred at c, rotated by q. */
    private static void block(LevelRenderHooks.Context ctx, BlockState st, Vec3 c, Quaternionf q, Vec3 cam,
                              ClientLevel level, float scale) {
        var ps = new PoseStack();
        ps.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
        ps.mulPose(new Matrix4f().rotation(q));
        if (scale != 1.0f) ps.scale(scale, scale, scale);
        // The model is drawn from its corner, so this shift puts the rotation and scale about the
        // block centre.
        ps.translate(-0.5, -0.5, -0.5);
        // Lighting and biome tint come from the block containing the centre, not from the block's
        // original position.
        var bp = BlockPos.containing(c);
        var mv = new MovingBlockRenderState();
        mv.lightEngine = level.getLightEngine();
        mv.cardinalLighting = level.cardinalLighting();
        mv.blockPos = bp;
        mv.randomSeedPos = bp;
        mv.blockState = st;
        mv.biome = level.getBiome(bp);
        ctx.submitNodeCollector().submitMovingBlock(ps, mv, 0);
    }

    /** Vertical camera-facing strip with premultiplied colour; fades at the bottom and top. */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, double y0, double y1,
                               double hw, float vOff, float vLen, float unused, float a, float g, float b, boolean both,
                               int seg, float fadeTop) {
        var to = new Vec3(c.x - cam.x, 0, c.z - cam.z);
        // The strip is turned about the vertical axis to face the camera; directly above or below
        // the axis it falls back to the x axis.
        var side = to.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-to.z, 0, to.x).normalize();
        var sd = side.scale(hw);
        for (int i = 0; i < seg; i++) {
            double ya = y0 + (y1 - y0) * i / seg;
            double yb = y0 + (y1 - y0) * (i + 1) / seg;
            float fa = fade((float) i / seg, fadeTop);
            float fb = fade((float) (i + 1) / seg, fadeTop);
            // V advances one unit per vLen blocks from y0 and is offset by vOff; the divisor has a
            // floor of 0.001.
            float va = vOff + (float) ((ya - y0) / Math.max(0.001, vLen));
            float vb = vOff + (float) ((yb - y0) / Math.max(0.001, vLen));
            var pa = new Vec3(c.x, ya, c.z);
            var pb = new Vec3(c.x, yb, c.z);
            Vec3[] q = {pa.subtract(sd), pa.add(sd), pb.add(sd), pb.subtract(sd)};
            float[][] uv = {{0, va}, {1, va}, {1, vb}, {0, vb}};
            float[] al = {fa, fa, fb, fb};
            // Colour is premultiplied: red and alpha both equal a times the fade, and g and b
            // scale it, so the red parameter is ignored.
            for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3}) {
                float k = a * al[j];
                vertex(pose, buf, cam, q[j], uv[j][0], uv[j][1], k, g * k, b * k, k);
            }
        }
    }

    /** Like {@link #ribbon} but with a fixed colour and the fade in alpha only. */
    private static void ribbonA(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, double y0, double y1,
                                double hw, float vOff, float vLen, float r, float g, float b, float a, boolean both,
                                int seg, float fadeTop) {
        var to = new Vec3(c.x - cam.x, 0, c.z - cam.z);
        var side = to.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-to.z, 0, to.x).normalize();
        var sd = side.scale(hw);
        for (int i = 0; i < seg; i++) {
            double ya = y0 + (y1 - y0) * i / seg;
            double yb = y0 + (y1 - y0) * (i + 1) / seg;
            float fa = fade((float) i / seg, fadeTop);
            float fb = fade((float) (i + 1) / seg, fadeTop);
            float va = vOff + (float) ((ya - y0) / Math.max(0.001, vLen));
            float vb = vOff + (float) ((yb - y0) / Math.max(0.001, vLen));
            var pa = new Vec3(c.x, ya, c.z);
            var pb = new Vec3(c.x, yb, c.z);
            Vec3[] q = {pa.subtract(sd), pa.add(sd), pb.add(sd), pb.subtract(sd)};
            float[][] uv = {{0, va}, {1, va}, {1, vb}, {0, vb}};
            float[] al = {fa, fa, fb, fb};
            for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
                vertex(pose, buf, cam, q[j], uv[j][0], uv[j][1], r, g, b, a * al[j]);
        }
    }

    private static float fade(float x, float fadeTop) {
        // Ramps up over the bottom 6 % of the strip and down over the top fadeTop fraction; with
        // fadeTop 0.3, x = 0.85 gives 0.5.
        float lo = Mth.clamp(x / 0.06f, 0f, 1f);
        return lo * (x > 1 - fadeTop ? Mth.clamp((1 - x) / fadeTop, 0f, 1f) : 1f);
    }

    /** Camera-facing square of half-size s. */
    private static void board(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, double s, float r, float g,
                              float b, boolean both) {
        var to = c.subtract(cam);
        var right = to.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-to.z, 0, to.x).normalize();
        // Built like the dust puffs: right is horizontal and up completes the frame towards the
        // camera; alpha is fixed at 1, so r, g and b alone set the strength.
        var up = right.cross(to).normalize();
        var ax = right.scale(s);
        var ay = up.scale(s);
        Vec3[] q = {c.subtract(ax).subtract(ay), c.add(ax).subtract(ay), c.add(ax).add(ay), c.subtract(ax).add(ay)};
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
            vertex(pose, buf, cam, q[j], uv[j][0], uv[j][1], r, g, b, 1f);
    }

    /** Horizontal square of half-size r, rotated by ang. */
    private static void flat(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, double r, float ang, float u0,
                             float u1, float unused, float a, float g, float b, boolean both) {
        double ca = Math.cos(ang) * r;
        double sa = Math.sin(ang) * r;
        // Corners are (±r, ±r) rotated by ang about the vertical axis, at the height of c.
        Vec3[] q = {c.add(-ca + sa, 0, -sa - ca), c.add(ca + sa, 0, sa - ca), c.add(ca - sa, 0, sa + ca),
                c.add(-ca - sa, 0, -sa + ca)};
        float[][] uv = {{u0, 0}, {u1, 0}, {u1, 1}, {u0, 1}};
        for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
            vertex(pose, buf, cam, q[j], uv[j][0], uv[j][1], a, g * a, b * a, a);
    }

    /** A feather quad of height h, oriented by q. */
    private static void feather3d(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Quaternionf q, float h,
                                  float a, boolean both) {
        // Quad half a feather height wide and one high, centred on c and oriented by q.
        var ax = q.transform(new Vector3f(h * 0.25f, 0f, 0f));
        var ay = q.transform(new Vector3f(0f, h, 0f));
        var hx = new Vec3(ax.x(), ax.y(), ax.z());
        var hy = new Vec3(ay.x(), ay.y(), ay.z());
        var b0 = c.subtract(hy.scale(0.5));
        Vec3[] p = {b0.subtract(hx), b0.add(hx), b0.add(hx).add(hy), b0.subtract(hx).add(hy)};
        // Samples only the strip of the texture between v = 0.75 and v = 1.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0.75f}, {0, 0.75f}};
        for (int j : both ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
            vertex(pose, buf, cam, p[j], uv[j][0], uv[j][1], 0.05f, 0f, 0.02f, a);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float v, float r,
                               float g, float b, float a) {
        // Positions are sent relative to the camera; colour channels are capped at 1 because
        // boosted values can exceed it, and the normal always points up.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), Math.min(1f, a)).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0f, 1f, 0f);
    }
}
