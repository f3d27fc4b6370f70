package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.ability.NatureDeath;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals for nature death. Each cast is replayed from its
 * payload: the per-block delays of {@link NatureDeath} drive a tint
 * wrapper that recolours plants toward yellow and then brown, particle
 * bursts as the wave reaches each block, and the fade back on regrowth.
 */
public final class NatureDeathFx {
    // Dying palette: yellow (Y) then brown (B) stage for leaves and grass.
    private static final int LEAF_Y = 0xD6A93A;
    private static final int LEAF_B = 0x7A4F2C;
    private static final int GRASS_Y = 0xCDB85C;
    private static final int GRASS_B = 0x8E7849;
    private static final int[] FALL = {0x8A5A2E, 0xA8702F, 0x6E4A2A, 0xB98A3A, 0x5E4026};
    private static final Random RND = new Random();

    private static final int SCAN_BUDGET = 24000;  // scan budget per tick
    private static final int PARTICLES = 260;      // particle budget per tick
    // how long the default mode holds the dead colour, and its fade-out, in seconds
    private static final float FOREVER_HOLD = 300f;
    private static final float FOREVER_FADE = 20f;
    // doom recolours only up to this level
    private static final float DOOM_LVL = 0.48f;
    private static final float DOOM_BACK = 1.6f; // doom fade-out after the end cue, seconds

    // non-leaf blocks whose tint sources get wrapped
    private static final Set<Block> TINTED = Set.of(Blocks.GRASS_BLOCK,
            Blocks.SHORT_GRASS, Blocks.FERN, Blocks.TALL_GRASS, Blocks.LARGE_FERN, Blocks.VINE,
            Blocks.SUGAR_CANE, Blocks.LILY_PAD, Blocks.BUSH, Blocks.PINK_PETALS,
            Blocks.WILDFLOWERS, Blocks.PUMPKIN_STEM, Blocks.MELON_STEM, Blocks.ATTACHED_PUMPKIN_STEM,
            Blocks.ATTACHED_MELON_STEM);

    /**
     * The tick loop removes events while iterating this list. Copy-on-write iteration runs over a
     * snapshot, so that removal does not disturb the loop, and tint lookups through dead() can
     * iterate it at the same time.
     */
    private static final List<Ev> EVENTS = new CopyOnWriteArrayList<>();
    private static boolean wrapped;
    private static int tickN;

    /** A replayed cast: point (0), line (1) or wave (2). */
    private static final class Ev {
        final int kind;
        final int mode;
        final Vec3 a;
        final Vec3 b;
        final boolean regrow;
        boolean doom; // doomsday variant: shallower recolour, no particles
        final long t0 = System.nanoTime();
        // when the wave ended; -1 while it is still running
        volatile long endNs = -1;
        // past this, a wave still waiting for its regrow cue is treated as ended
        long deadlineNs;
        // latest regrow delay of any scanned block
        float maxRegrow;
        // per section: [earliest, latest, earliest regrow, latest regrow] delay in seconds
        final Map<Long, float[]> sections = new HashMap<>();
        /**
         * Keys are age in centiseconds, so a block with delay 1.234 s bursting at d + 2.0 goes
         * under key 323. Sorted order lets tick() pop only the due entries.
         */
        final TreeMap<Integer, List<long[]>> due = new TreeMap<>(); // centiseconds
        final Set<Long> seen = new HashSet<>();
        int ring;
        final int maxRing;
        boolean scanned;
        float maxDelay; // latest delay of any scanned block

        Ev(int kind, int mode, Vec3 a, Vec3 b, boolean regrow) {
            this.kind = kind;
            this.mode = mode;
            this.a = a;
            this.b = b;
            this.regrow = regrow;
            // A line scans its length plus 3 rings, so a length of 10.2 gives 14 rings. Other
            // kinds scan out to the reach.
            this.maxRing = kind == 1
                    ? (int) Math.ceil(b.subtract(a).length()) + 3
                    : (int) Math.ceil(NatureDeath.reach(b.x));
            // regrow time plus a generous margin
            this.deadlineNs = t0 + (long) ((RonovaConfig.NATURE_REGROW.get() + 2.0 + 60.0) * 1e9);
        }

        /** A running wave (mode 2) that has not yet ended or regrown. */
        boolean awaitsRegrow() {
            return !regrow && !doom && mode == 2 && endNs < 0;
        }

        double radius() {
            return kind == 1 ? 4.86 : NatureDeath.reach(b.x);
        }

        /** Far end of the track: the line's endpoint, otherwise the center. */
        Vec3 end() {
            return kind == 1 ? b : a;
        }

        /** Whether the two tracks come within the sum of their radii, horizontally. */
        boolean overlaps(Ev o) {
            // dist() samples only the first segment, so both orders are tried. For point and wave
            // events a equals end(), and the track is a single point.
            return Math.min(dist(a, end(), o.a, o.end()), dist(o.a, o.end(), a, end()))
                    <= radius() + o.radius();
        }

        float age() {
            return (System.nanoTime() - t0) / 1e9f;
        }

        /** seconds since the wave ended, or -1 while it is running */
        float sinceEnd() {
            long e = endNs;
            return e < 0 ? -1 : (System.nanoTime() - e) / 1e9f;
        }

        private static double dist(Vec3 p, Vec3 q, Vec3 c, Vec3 d) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i <= 16; i++) {
                double t = i / 16.0;
                double x = p.x + (q.x - p.x) * t;
                double z = p.z + (q.z - p.z) * t;
                double dx = d.x - c.x;
                double dz = d.z - c.z;
                double ll = dx * dx + dz * dz;
                // A degenerate second segment gives u = 0, so the distance is measured to c
                // itself.
                double u = ll < 1e-9 ? 0 : Mth.clamp(((x - c.x) * dx + (z - c.z) * dz) / ll, 0, 1);
                best = Math.min(best, Math.hypot(x - (c.x + dx * u), z - (c.z + dz * u)));
            }
            return best;
        }

        /** Whether the event is fully scanned and all its colour changes have played out. */
        boolean expired(float age) {
            if (!scanned) return false;
            // These margins mirror the fades in dead() and hold(). Mode 1 is the 45 s hold, up to
            // 2.4 s of jitter, a 6 s fade and 1 s spare. The default mode is 300 s, 10 s of
            // jitter, 20 s of fade and 1 s spare.
            if (doom) return sinceEnd() > DOOM_BACK + 0.5f || age > 3600f;
            if (regrow) return age > maxDelay + 2.5f + 1.0f;
            return switch (mode) {
                case 1 -> age > maxDelay + 45f + 2.4f + 6f + 1.0f;
                case 2 -> {
                    float se = sinceEnd();
                    yield se > maxRegrow + 2.5f + 1.0f;
                }
                default -> age > maxDelay + FOREVER_HOLD + 10f + FOREVER_FADE + 1.0f;
            };
        }

        /** Age in seconds at which scan ring {@code n} is reached. */
        double needAt(int n) {
            // Regrow events make every ring due at once, so they scan as fast as the budget
            // allows.
            if (regrow) return 0;
            return switch (kind) {
                case 0 -> n / b.y;                                     // point
                case 1 -> n / 220.0;                                   // line
                default -> DeathWaveAbility.reachTime(n, b.y);         // wave
            };
        }
    }

    private NatureDeathFx() {}

    public static void register() {
        Services.Client.HOOKS.onClientTick(NatureDeathFx::tick);
    }

    public static void onPoint(ClientLevel level, AbilityFxPayload p) {
        add(new Ev(0, p.entityId(), p.pos(), p.aux(), false));
    }

    public static void onLine(ClientLevel level, AbilityFxPayload p) {
        add(new Ev(1, p.entityId(), p.pos(), p.aux(), false));
    }

    public static void onWave(ClientLevel level, AbilityFxPayload p) {
        add(new Ev(2, p.entityId(), p.pos(), p.aux(), false));
    }

    /** Doomsday variant of the wave. */
    public static void onDoomed(ClientLevel level, AbilityFxPayload p) {
        Ev e = new Ev(2, p.entityId(), p.pos(), p.aux(), false);
        e.doom = true;
        add(e);
    }

    /** Ends the doom events at this position. When slain, the colour holds
     *  until the wave has spread out and settled before fading. */
    public static void onDoomedEnd(ClientLevel level, AbilityFxPayload p) {
        // The entity id field doubles as a flag here: 1 means slain, and anything else ends the
        // colour at once.
        boolean slain = p.entityId() == 1;
        for (Ev e : EVENTS) {
            if (e.doom && e.endNs < 0 && e.a.equals(p.pos())) {
                // When slain, the hold is the time for the wave to reach its full reach at 1.6
                // times the stored speed, plus 3.5 s.
                float hold = slain
                        ? (float) DeathWaveAbility.reachTime(NatureDeath.reach(e.b.x),
                                e.b.y * 1.6)
                                + 2.0f + 1.5f
                        : 0;
                e.endNs = System.nanoTime() + (long) (hold * 1e9);
            }
        }
    }

    /** Starts a regrow event and ends the waiting waves it covers. */
    public static void onRegrow(ClientLevel level, AbilityFxPayload p) {
        // Regrow payloads carry the kind offset by 10, so 10, 11 and 12 give point, line and wave.
        int kind = p.entityId() - 10;
        long now = System.nanoTime();
        Ev grow = new Ev(kind, 2, p.pos(), p.aux(), true);
        // the newest waiting wave from the same cast
        long own = -1;
        for (Ev e : EVENTS) {
            if (e.awaitsRegrow() && e.kind == kind && e.a.equals(p.pos()) && e.b.equals(p.aux())) {
                own = Math.max(own, e.t0);
            }
        }
        // without one, every covered wave old enough to be near its regrow time ends
        long upTo = own >= 0
                ? own
                : now - (long) (RonovaConfig.NATURE_REGROW.get() * 1e9) + 5_000_000_000L;
        for (Ev e : EVENTS) {
            if (e.awaitsRegrow() && e.t0 <= upTo && e.overlaps(grow)) {
                e.endNs = now;
            }
        }
        add(grow);
    }

    private static void add(Ev e) {
        // mode 0 plays nothing
        if (e.mode <= 0) {
            return;
        }
        // a new waiting wave extends the deadline of the overlapping ones
        if (e.awaitsRegrow()) {
            for (Ev o : EVENTS) {
                if (o.awaitsRegrow() && o.overlaps(e)) {
                    o.deadlineNs = Math.max(o.deadlineNs, e.deadlineNs);
                }
            }
        }
        EVENTS.add(e);
    }

    public static void clear() {
        EVENTS.clear();
    }

    /**
     * 0 = living, .5 = dying (yellow), 1 = dead (brown). Takes the
     * strongest of all events.
     */
    public static float dead(BlockPos pos) {
        if (EVENTS.isEmpty()) return 0;
        float k = 0;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        for (Ev e : EVENTS) {
            float v;
            // doom: shallower ramp, weaker at the edge, faded out after the end cue
            if (e.doom) {
                float d = NatureDeath.delay(e.kind, e.a, e.b, x, y, z);
                if (Float.isNaN(d)) continue;
                float f = NatureDeath.edge(e.kind, e.a, e.b, x, y, z);
                float se = e.sinceEnd();
                // A block at the centre (edge 0) reaches 0.48, and one at the edge (edge 1)
                // reaches 0.24. Both ramp over 0.8 s from their delay.
                v = DOOM_LVL * (1f - 0.5f * f)
                        * smooth((e.age() - d) / 0.8f)
                        * (se < 0 ? 1f : 1f - smooth(se / DOOM_BACK));
            } else if (e.regrow) {
                float d = NatureDeath.regrowDelay(e.kind, e.a, e.b, x, y, z);
                if (Float.isNaN(d)) continue;
                float t = e.age() - d;
                v = t < 0 ? 0 : 1 - smooth(t / 2.5f);
            } else {
                float d = NatureDeath.delay(e.kind, e.a, e.b, x, y, z);
                if (Float.isNaN(d)) continue;
                float t = e.age() - d;
                v = curve(t);
                // spared edge blocks only partly die
                float f = NatureDeath.edge(e.kind, e.a, e.b, x, y, z);
                if (NatureDeath.spared(f, x, y, z)) v = Math.min(v, NatureDeath.sparedLevel(f));
                // fade back according to the mode
                v *= hold(e, t, x, y, z);
            }
            k = Math.max(k, v);
        }
        return k;
    }

    /** How much of the dead colour still holds, 0..1, by mode. */
    private static float hold(Ev e, float t, int x, int y, int z) {
        float j = NatureDeath.hash(x, y + 11, z); // per-block jitter
        return switch (e.mode) {
            // The fade starts 45 s after the block's own arrival, staggered by the jitter scaled
            // to 2.4 s, and lasts 6 s.
            case 1 -> 1f - smooth((t - 45f - j * 2.4f) / 6f);
            case 2 -> {
                float se = e.sinceEnd();
                if (se < 0) yield 1f; // held until the wave ends
                float rd = NatureDeath.regrowDelay(e.kind, e.a, e.b, x, y, z);
                // A block without a regrow delay starts fading as soon as the wave ends.
                yield 1f - smooth((se - (Float.isNaN(rd) ? 0 : rd)) / 2.5f);
            }
            default -> 1f - smooth((t - FOREVER_HOLD - j * 10f) / FOREVER_FADE);
        };
    }

    private static float curve(float t) {
        if (t <= 0) return 0;
        // The block turns yellow (0.5) over the first 0.9 s and brown (1.0) by 2.0 s. bursts are
        // scheduled at d + 2.0 to match.
        if (t < .9f) return .5f * smooth(t / .9f);
        return .5f + .5f * smooth((t - .9f) / 1.1f);
    }

    private static int mix(int c, float k, boolean leaf) {
        // Near-zero levels return the source colour unchanged, so living plants keep their exact
        // tint.
        if (k <= .002f) return c;
        int y = leaf ? LEAF_Y : GRASS_Y;
        int b = leaf ? LEAF_B : GRASS_B;
        if (k < .5f) return lerp(c, y, k * 2);
        // Above 0.5, full yellow blends toward brown. For example, k = 0.75 lands halfway between
        // the two.
        return lerp(lerp(c, y, 1), b, (k - .5f) * 2);
    }

    private static int lerp(int c, int to, float f) {
        int r = (int) Mth.lerp(f, c >> 16 & 255, to >> 16 & 255);
        int g = (int) Mth.lerp(f, c >> 8 & 255, to >> 8 & 255);
        int bl = (int) Mth.lerp(f, c & 255, to & 255);
        // The source's alpha byte is kept, and only RGB is blended.
        return c & 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /**
     * The position-free colour stays unchanged, because dead() needs a block position.
     */
    private record Dying(BlockTintSource src, boolean leaf) implements BlockTintSource {
        public int color(BlockState s) {
            return src.color(s);
        }

        public int colorInWorld(BlockState s, BlockAndTintGetter g, BlockPos p) {
            return mix(src.colorInWorld(s, g, p), dead(p), leaf);
        }

        public int colorAsTerrainParticle(BlockState s, BlockAndTintGetter g, BlockPos p) {
            return mix(src.colorAsTerrainParticle(s, g, p), dead(p), leaf);
        }

        public Set<Property<?>> relevantProperties() {
            return src.relevantProperties();
        }
    }

    private static void wrap(Minecraft mc) {
        wrapped = true;
        BlockColors bc = mc.getBlockColors();
        int n = 0;
        for (Block b : BuiltInRegistries.BLOCK) {
            boolean leaf = b instanceof LeavesBlock;
            if (!leaf && !TINTED.contains(b)) continue;
            List<BlockTintSource> src = bc.getTintSources(b.defaultBlockState());
            if (src == null || src.isEmpty()) continue;
            List<BlockTintSource> w = new ArrayList<>(src.size());
            for (BlockTintSource s : src) {
                // Null entries keep their place, so the wrapped list lines up index for index with
                // the original tint sources. Vines take the leaf palette.
                w.add(s == null ? null : new Dying(s, leaf || b == Blocks.VINE));
            }
            bc.register(w, b);
            n++;
        }
        Ronova.LOGGER.info("nature death: tint wrapped for {} blocks", n);
    }

    private static void tick(Minecraft mc) {
        // This runs before the early return, so the tint sources get wrapped on the first client
        // tick even when no event exists.
        if (!wrapped) wrap(mc);
        if (EVENTS.isEmpty() || mc.level == null || mc.isPaused()) return;
        tickN++;
        ClientLevel l = mc.level;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        int scan = SCAN_BUDGET;
        // One-element arrays let burst() draw down budgets shared by every event in this tick.
        int[] parts = {PARTICLES};
        int[] sounds = {2}; // at most two sounds per tick

        for (Ev e : EVENTS) {
            float age = e.age();
            // finished events go, and their sections are rebuilt with plain colours
            if (e.expired(age)) {
                // Removal comes before marking the sections dirty, so the rebuild no longer sees
                // this event in dead() and draws plain colours.
                EVENTS.remove(e);
                dirtyAll(mc, e);
                continue;
            }
            // past the deadline, a waiting wave counts as ended
            if (e.awaitsRegrow() && System.nanoTime() > e.deadlineNs) e.endNs = System.nanoTime();

            scan = scan(l, e, age, scan);

            // recolouring: every third tick, rebuild the sections whose
            // colour may be changing now
            if (tickN % 3 == 0) {
                for (var en : e.sections.entrySet()) {
                    if (changing(e, age, en.getValue())) dirty(mc, en.getKey());
                }
            }

            // burst the arrivals that have come due
            int now = (int) (age * 100);
            // Every key at or before now is drained, even when the particle budget has run out.
            // burst() then returns at once, so those arrivals are dropped rather than postponed.
            while (!e.due.isEmpty() && e.due.firstKey() <= now) {
                for (long[] it : e.due.pollFirstEntry().getValue()) {
                    burst(l, cam, e, BlockPos.of(it[0]), (int) it[1], parts, sounds);
                }
            }
        }
    }

    /**
     * Whether a section with the delay range {@code r} may be changing
     * colour right now, with margins for the ramps and fades.
     */
    private static boolean changing(Ev e, float age, float[] r) {
        // For mode 2, r[2] and r[3] hold the section's regrow delay range, measured from the
        // wave's end.
        float lo = r[0], hi = r[1], se = e.sinceEnd();
        if (e.doom) {
            return (age >= lo - .1f && age <= hi + .9f)
                    || (se >= -.1f && se <= DOOM_BACK + .3f);
        }
        // The 2.0 s is the full dying curve and the 2.5 s is the regrow fade. The extra 0.1 to 0.5
        // s margins keep the first and last frames of a ramp inside the rebuild window.
        if (e.regrow) return age >= lo - .1f && age <= hi + 2.5f + .4f;
        return switch (e.mode) {
            case 1 -> (age >= lo - .1f && age <= hi + 2.0f + .4f)
                    || (age >= lo + 45f && age <= hi + 45f + 2.4f + 6f + .4f);
            case 2 -> (age >= lo - .1f && age <= hi + 2.0f + .4f)
                    || (se >= r[2] - .1f && se <= r[3] + 2.5f + .4f);
            default -> age >= lo - .1f && age <= hi + 2f + .4f
                    || age >= lo + FOREVER_HOLD - .5f && age <= hi + FOREVER_HOLD + 10f + FOREVER_FADE + .5f;
        };
    }

    private static void dirty(Minecraft mc, long sec) {
        mc.level.setSectionRangeDirty(SectionPos.x(sec), SectionPos.y(sec), SectionPos.z(sec),
                SectionPos.x(sec), SectionPos.y(sec), SectionPos.z(sec));
    }

    private static void dirtyAll(Minecraft mc, Ev e) {
        for (long sec : e.sections.keySet()) dirty(mc, sec);
    }

    /** Scans the rings that have fallen due, within the budget; returns
     *  the budget left. */
    private static int scan(ClientLevel l, Ev e, float age, int budget) {
        // Rings are scanned up to one second before the wave reaches them, so sections are known
        // before their colour starts to change.
        while (!e.scanned && budget > 0 && e.needAt(e.ring) <= age + 1.0) {
            if (e.kind == 1) {
                // line: a cube around the point the ring has reached along the segment
                Vec3 ab = e.b.subtract(e.a);
                double len = Math.max(1e-3, ab.length());
                // Once the ring count passes the length, the cube stays at the endpoint for the
                // last rings. That repeats blocks, which the seen set filters.
                Vec3 c = e.a.add(ab.scale(Math.min(e.ring, len) / len));
                // This gives r = 5, a cube of 11 by 11 by 11, which is 1331 blocks per ring. The
                // 24000 budget therefore covers about 18 line rings per tick.
                int r = (int) Math.ceil(3.66) + 1;
                for (int dx = -r; dx <= r; dx++)
                    for (int dy = -r; dy <= r; dy++)
                        for (int dz = -r; dz <= r; dz++)
                            consider(l, e, Mth.floor(c.x) + dx, Mth.floor(c.y) + dy,
                                    Mth.floor(c.z) + dz);
                budget -= (2 * r + 1) * (2 * r + 1) * (2 * r + 1);
            } else {
                // point/wave: the columns of this ring's annulus
                int rr = e.ring;
                int cx = Mth.floor(e.a.x), cz = Mth.floor(e.a.z);
                // Columns with rr² <= dx² + dz² < (rr+1)² form ring rr, so each column lies in
                // exactly one ring and point and wave scans need no seen set. For rr = 2 and dx =
                // 2, dz runs from 0 to 2 and is mirrored.
                for (int dx = -rr - 1; dx <= rr + 1; dx++) {
                    double lo = (double) rr * rr - (double) dx * dx;
                    double hi = (double) (rr + 1) * (rr + 1) - (double) dx * dx;
                    if (hi <= 0) continue;
                    int z0 = lo <= 0 ? 0 : (int) Math.ceil(Math.sqrt(lo));
                    int z1 = (int) Math.floor(Math.sqrt(hi - 1e-6));
                    for (int dz = z0; dz <= z1; dz++) {
                        budget -= column(l, e, cx + dx, cz + dz);
                        // The dz = 0 column is scanned only once.
                        if (dz != 0) budget -= column(l, e, cx + dx, cz - dz);
                    }
                }
            }
            if (++e.ring > e.maxRing) {
                e.scanned = true;
                // The seen set is only needed during the scan, so it is cleared when the scan
                // finishes.
                e.seen.clear();
            }
        }
        return budget;
    }

    /** Scans one column down from the surface; regrow events also mark
     *  the column's sections. Returns the budget cost. */
    private static int column(ClientLevel l, Ev e, int x, int z) {
        // Unloaded columns still cost 1, so a scan over unloaded ground keeps using up its budget.
        if (!l.hasChunkAt(x, z)) return 1;
        int top = l.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // up to 32 blocks below the surface, limited to the reach around the center
        int y0 = top, y1 = top - 32;
        if (e.kind != 1) {
            // Point casts scan 1.6 times the reach vertically, and waves scan exactly the reach.
            int lim = (int) Math.ceil(NatureDeath.reach(e.b.x) * (e.kind == 0 ? 1.6 : 1.0));
            y0 = Math.min(y0, Mth.floor(e.a.y) + lim);
            y1 = Math.max(y1, Mth.floor(e.a.y) - lim);
        }
        for (int y = y0; y >= y1; y--) consider(l, e, x, y, z);
        if (e.regrow) {
            float d = NatureDeath.regrowDelay(e.kind, e.a, e.b, x, top, z);
            if (!Float.isNaN(d)) {
                // Regrow marks every section from the scan floor up to (top + 14) >> 4. With top =
                // 50 that reaches section 4, so remains just above a section boundary are rebuilt
                // too. The 0.6 s margin covers the delays within a column.
                for (int sy = y1 >> 4; sy <= (top + 14) >> 4; sy++) {
                    float[] r = e.sections.computeIfAbsent(
                            SectionPos.asLong(x >> 4, sy, z >> 4),
                            k -> new float[]{d, d, d, d});
                    r[0] = Math.min(r[0], d);
                    r[1] = Math.max(r[1], d + .6f);
                }
                e.maxDelay = Math.max(e.maxDelay, d + .6f);
            }
        }
        // Each column costs at least 1, even when the clamped range is empty or inverted.
        return Math.max(1, y0 - y1);
    }

    /** Records a block's delays in its section and schedules its
     *  particle bursts. */
    private static void consider(ClientLevel l, Ev e, int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        // line rings overlap; consider each block once.
        if (e.kind == 1 && !e.seen.add(key)) return;
        float d = e.regrow
                ? NatureDeath.regrowDelay(e.kind, e.a, e.b, x, y, z)
                : NatureDeath.delay(e.kind, e.a, e.b, x, y, z);
        if (Float.isNaN(d)) return;
        BlockState s = l.getBlockState(BlockPos.of(key));
        // regrow also covers the remains left by dead plants
        if (e.regrow ? !(NatureDeath.mortal(s) || dryRemains(s)) : !NatureDeath.mortal(s)) return;
        if (e.doom) {
            // doom only recolours: no regrow delays, no particles
            long sec = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            float[] r = e.sections.computeIfAbsent(sec,
                    k -> new float[]{d, d, 0, 0});
            r[0] = Math.min(r[0], d);
            r[1] = Math.max(r[1], d);
            e.maxDelay = Math.max(e.maxDelay, d);
            return;
        }
        boolean spared = !e.regrow && NatureDeath.spared(NatureDeath
                .edge(e.kind, e.a, e.b, x, y, z), x, y, z);
        float rd0 = e.regrow ? d : NatureDeath.regrowDelay(e.kind, e.a, e.b, x, y, z);
        // A block without a regrow delay fades as soon as the wave ends, as in hold().
        float rd = Float.isNaN(rd0) ? 0 : rd0;
        // 0 leaves, 1 grass block, 2 other plants, 4 aquatic
        int type = s.getBlock() instanceof LeavesBlock ? 0
                : s.getBlock() == Blocks.GRASS_BLOCK ? 1
                : (NatureDeath.aquatic(s.getBlock())
                        || NatureDeath.deadCoral(s.getBlock()) != null) ? 4 : 2;
        long sec = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
        float[] r = e.sections.computeIfAbsent(sec, k -> new float[]{d, d, rd, rd});
        r[0] = Math.min(r[0], d);
        r[1] = Math.max(r[1], d);
        r[2] = Math.min(r[2], rd);
        r[3] = Math.max(r[3], rd);
        e.maxDelay = Math.max(e.maxDelay, d);
        e.maxRegrow = Math.max(e.maxRegrow, rd);
        if (spared) {
            // spared blocks only get the occasional wither speck
            if (RND.nextFloat() < .12f) {
                // Specks appear 0.3 to 0.9 s after the block's arrival, while it is turning
                // yellow.
                e.due.computeIfAbsent((int) ((d + .3f + RND.nextFloat() * .6f) * 100),
                        k -> new ArrayList<>()).add(new long[]{key, 3});
            }
            return;
        }
        // Death bursts come at d + 2.0, when curve() reaches full brown. Regrow sparkles come 0.1
        // s after the fade starts.
        float at = e.regrow
                ? d + 0.1f
                : d + 2.0f;
        e.due.computeIfAbsent((int) (at * 100), k -> new ArrayList<>())
                .add(new long[]{key, type});
        // extra wither specks while dying
        if (!e.regrow && RND.nextFloat() < .3f) {
            e.due.computeIfAbsent((int) ((d + .3f + RND.nextFloat() * .6f) * 100),
                    k -> new ArrayList<>()).add(new long[]{key, 3});
        }
    }

    /**
     * Blocks left behind by dead plants, which a regrow event also
     * covers.
     */
    private static boolean dryRemains(BlockState s) {
        Block b = s.getBlock();
        return b == Blocks.DIRT || b == Blocks.COARSE_DIRT
                || b == Blocks.SHORT_DRY_GRASS || b == Blocks.TALL_DRY_GRASS
                || b == Blocks.DEAD_BUSH || b == Blocks.LEAF_LITTER;
    }

    private static void burst(ClientLevel l, Vec3 cam, Ev e, BlockPos p, int type,
                              int[] parts, int[] sounds) {
        if (parts[0] <= 0) return;
        double dist = cam.distanceTo(Vec3.atCenterOf(p));
        // Nothing bursts beyond 96 blocks, and between 40 and 96 blocks 60% of bursts are skipped.
        if (dist > 96 || dist > 40 && RND.nextFloat() < .6f) return;
        double x = p.getX() + .5, y = p.getY() + .5, z = p.getZ() + .5;
        if (e.regrow) {
            // regrow: green sparkles only
            if (RND.nextFloat() < .35f) {
                l.addParticle(ParticleTypes.HAPPY_VILLAGER, x + RND.nextGaussian() * .3, y + .5,
                        z + RND.nextGaussian() * .3, 0, 0, 0);
                parts[0]--;
            }
            return;
        }
        // Modes 1 and 0 are lighter: mode 1 drops leaves only rarely and shows no ash. Mode 0
        // never reaches this point, because add() discards it.
        boolean real = e.mode >= 2;
        switch (type) {
            case 0 -> { // leaves
                int n = real ? 2 + RND.nextInt(3) : (RND.nextFloat() < .3f ? 1 : 0);
                for (int i = 0; i < n; i++) {
                    l.addParticle(ColorParticleOption.create(ParticleTypes.TINTED_LEAVES,
                                    FALL[RND.nextInt(FALL.length)]),
                            x + (RND.nextDouble() - .5), y + (RND.nextDouble() - .5),
                            z + (RND.nextDouble() - .5), 0, 0, 0);
                }
                parts[0] -= n;
                if (real && RND.nextFloat() < .25f) {
                    l.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0, 0, 0);
                    parts[0]--;
                }
            }
            // wither speck
            case 3 -> {
                l.addParticle(new DustColorTransitionOptions(0xB6E36A, 0x5C5A50,
                                .55f + RND.nextFloat() * .35f),
                        x + RND.nextGaussian() * .35, y + .4,
                        z + RND.nextGaussian() * .35, 0, .04, 0);
                parts[0]--;
            }
            case 4 -> { // aquatic: bubbles
                for (int i = 0; i < 3; i++) {
                    l.addParticle(ParticleTypes.BUBBLE, x + RND.nextGaussian() * .25,
                            y + RND.nextDouble() * .5, z + RND.nextGaussian() * .25,
                            0, .12, 0);
                }
                if (RND.nextFloat() < .4f) {
                    l.addParticle(ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0x4E5A2A),
                            x, y, z, 0, 0, 0);
                }
                parts[0] -= 3;
                // Aquatic bursts return here, so they never play a sound.
                return;
            }
            default -> {
                double top = type == 1 ? p.getY() + 1.05 : y; // on the grass surface
                l.addParticle(ParticleTypes.WHITE_ASH, x + RND.nextGaussian() * .3, top,
                        z + RND.nextGaussian() * .3, 0, 0, 0);
                if (RND.nextFloat() < .35f) {
                    l.addParticle(ParticleTypes.ASH, x + RND.nextGaussian() * .3, top + .2,
                            z + RND.nextGaussian() * .3, 0, 0, 0);
                    parts[0]--;
                }
                if (type == 2 && RND.nextFloat() < .5f) {
                    l.addParticle(ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, GRASS_B),
                            x, y + .2, z, 0, 0, 0);
                    parts[0]--;
                }
                parts[0]--;
            }
        }
        // Wither specks stay silent. At most two sounds play per tick, and only within 22 blocks.
        if (type != 3 && sounds[0] > 0 && dist < 22 && RND.nextFloat() < .5f) {
            sounds[0]--;
            SoundEvent snd = type == 0 ? SoundEvents.AZALEA_LEAVES_BREAK
                    : type == 1 ? SoundEvents.DRY_GRASS
                    : SoundEvents.GRASS_BREAK;
            l.playLocalSound(x, y, z, snd, SoundSource.BLOCKS,
                    .35f, .55f + RND.nextFloat() * .25f, false);
        }
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // This is the smoothstep 3x² − 2x³, clamped to 0..1, so 0.5 maps to 0.5 and both ends have
        // zero slope.
        return x * x * (3 - 2 * x);
    }
}
