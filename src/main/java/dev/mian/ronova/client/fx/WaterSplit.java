package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.client.mixin.RenderTypeAccessor;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Splits custom geometry between an early and a late submittable by whether each piece lies on the
 * camera's side of the water surface. Quads that cross the surface are cut along it where the cut is
 * consistent with the water around them; otherwise they go whole by their centre.
 */
public final class WaterSplit {
    private WaterSplit() {}

    /** Whether the split applies: a level is loaded and improved transparency is off. */
    public static boolean enabled() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && !mc.gameRenderer.useImprovedTransparency();
    }

    /** Early copies of render types, keyed by identity of the late one. */
    private static final Map<RenderType, RenderType> EARLY = new IdentityHashMap<>();

    /**
     * One early copy per late render type, found by identity: it takes the late type's state and
     * its name plus "_underwater". Later calls for the same type return the same instance.
     */
    public static RenderType early(RenderType late) {
        return EARLY.computeIfAbsent(late,
                t -> RenderTypeAccessor.ronova$create(((RenderTypeAccessor) t).ronova$name() + "_underwater",
                        ((RenderTypeAccessor) t).ronova$state()));
    }

    /**
     * The two submittables for one source. Whichever runs first renders the source, emitting its own side
     * and recording the other; the second replays that recording.
     */
    public static final class Pair {
        private final SubmitNodeCollector.CustomGeometryRenderer source;
        private Recorder recorded;
        private boolean ran;

        public Pair(SubmitNodeCollector.CustomGeometryRenderer source) {
            this.source = source;
        }

        public SubmitNodeCollector.CustomGeometryRenderer early() {
            return (pose, buf) -> run(pose, buf, true);
        }

        public SubmitNodeCollector.CustomGeometryRenderer late() {
            return (pose, buf) -> run(pose, buf, false);
        }

        /**
         * The first call of either submittable renders the source through a Splitter. That call
         * emits its own side into buf and records the other side. The next call replays the
         * recording and then drops it, so any later call emits nothing.
         */
        private void run(PoseStack.Pose pose, VertexConsumer buf, boolean farSide) {
            if (ran) {
                if (recorded != null) {
                    recorded.replay(buf);
                    recorded = null;
                }
                return;
            }
            ran = true;
            recorded = new Recorder();
            Splitter s = new Splitter(buf, farSide, recorded);
            source.render(pose, s);
            s.finish();
        }
    }

    /* ───── the water model ───── */

    private static final Long2FloatOpenHashMap LEVEL = new Long2FloatOpenHashMap();
    /** Per-section "has any fluid" cache. */
    private static final Long2BooleanOpenHashMap SECTION = new Long2BooleanOpenHashMap();
    private static long lastSection = Long.MIN_VALUE;
    private static long lastBlock = Long.MIN_VALUE;
    private static boolean lastSectionFluid;
    private static float lastLevel;

    /** The frame the caches serve; the first query of a new frame drops them. */
    private static long frameNs = -1;

    /**
     * The frame time changes every frame, so the caches never outlive the frame they were filled
     * in. The single-entry memos are reset too, since they point at the cleared entries.
     */
    private static void newFrameIfNeeded() {
        long f = Minecraft.getInstance().getFrameTimeNs();
        if (f != frameNs) {
            frameNs = f;
            LEVEL.clear();
            SECTION.clear();
            lastSection = lastBlock = Long.MIN_VALUE;
        }
    }

    /** Water height within a block, or -1 where there is no water; cached for the frame. */
    private static float level(int bx, int by, int bz) {
        // An arithmetic shift by 4 is floor division by 16, so negative block coordinates fall
        // into the right section.
        long sec = SectionPos.asLong(bx >> 4, by >> 4, bz >> 4);
        if (sec != lastSection) {
            lastSection = sec;
            if (SECTION.containsKey(sec)) lastSectionFluid = SECTION.get(sec);
            else SECTION.put(sec, lastSectionFluid = sectionHasFluid(bx, by, bz));
        }
        // Sections without fluid answer -1 without a per-block lookup.
        if (!lastSectionFluid) return -1f;
        long key = BlockPos.asLong(bx, by, bz);
        if (key == lastBlock) return lastLevel;
        lastBlock = key;
        // NaN marks a missing entry because -1 is a real cached value meaning no water.
        float v = LEVEL.getOrDefault(key, Float.NaN);
        if (Float.isNaN(v)) {
            Minecraft mc = Minecraft.getInstance();
            BlockPos pos = new BlockPos(bx, by, bz);
            FluidState fs = mc.level.getFluidState(pos);
            // Fluids other than water count as no water.
            v = fs.is(FluidTags.WATER) ? fs.getHeight(mc.level, pos) : -1f;
            LEVEL.put(key, v);
        }
        return lastLevel = v;
    }

    /** Whether the section at this block holds any fluid; unloaded chunks and out-of-range sections hold none. */
    private static boolean sectionHasFluid(int bx, int by, int bz) {
        Minecraft mc = Minecraft.getInstance();
        // Passing false means the chunk is not loaded here; null means it is not loaded.
        LevelChunk ch = mc.level.getChunkSource().getChunk(bx >> 4, bz >> 4, false);
        if (ch == null) return false;
        int idx = ch.getSectionIndex(by);
        if (idx < 0 || idx >= ch.getSections().length) return false;
        return ch.getSection(idx).hasFluid();
    }

    /** Whether a point lies below the water surface of its block. */
    private static boolean inWater(double x, double y, double z) {
        // Math.floor rather than a cast: (int) -0.5 is 0, but the block is -1.
        int by = (int) Math.floor(y);
        float l = level((int) Math.floor(x), by, (int) Math.floor(z));
        // With a height of 0.875 in block 62, points below y = 62.875 are in water.
        return l >= 0 && y < by + l;
    }

    /**
     * Where the surface stands above a point: climbs through full water blocks and returns at the first
     * block that is not full or has no water above it, searching at most 64 blocks.
     */
    private static double surfaceAbove(double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int by = (int) Math.floor(y);
        for (int i = 0; i < 64; i++) {
            float l = level(bx, by, bz);
            // This block is dry, so the surface is the top of the block below, which is this
            // block's bottom.
            if (l < 0) return by;
            // The surface is reached at a partial block, or at a full block with no water above
            // it.
            if (l < 1 || level(bx, by + 1, bz) < 0) return by + l;
            by++;
        }
        // When the 64-block search runs out, the height reached is returned.
        return by;
    }

    /* ───── capturing and replay ───── */

    /** Vertices routed to the other submittable, replayed when it runs. */
    private static final class Recorder {
        float[] data = new float[1024];
        int n;

        void add(float[] v, int off) {
            // Capacity doubles; the initial 1024 floats hold 64 vertices.
            if ((n + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            System.arraycopy(v, off, data, n * STRIDE, STRIDE);
            n++;
        }

        void replay(VertexConsumer out) {
            for (int i = 0; i < n; i++) emit(out, data, i * STRIDE);
        }
    }

    private static final int A_COLOR = 1, A_UV = 2, A_UV1 = 4, A_UV2 = 8;
    private static final int A_UV3 = 16, A_NORMAL = 32, A_WIDTH = 64;
    /** One captured vertex: position, uv, uv3, normal, line width, color, two packed uv words, mask. */
    private static final int STRIDE = 16;

    /** Emits only the elements the vertex was given. */
    private static void emit(VertexConsumer out, float[] v, int o) {
        // The raw variant reads the bits back unchanged; floatToIntBits would collapse NaN
        // patterns, which packed colors can form.
        int mask = Float.floatToRawIntBits(v[o + 15]);
        out.addVertex(v[o], v[o + 1], v[o + 2]);
        if ((mask & A_COLOR) != 0) out.setColor(Float.floatToRawIntBits(v[o + 12]));
        if ((mask & A_UV) != 0) out.setUv(v[o + 3], v[o + 4]);
        if ((mask & A_UV1) != 0) {
            int p = Float.floatToRawIntBits(v[o + 13]);
            // Unpacks u from the low 16 bits and v from the high 16 bits.
            out.setUv1(p & 0xffff, p >>> 16);
        }
        if ((mask & A_UV2) != 0) {
            int p = Float.floatToRawIntBits(v[o + 14]);
            out.setUv2(p & 0xffff, p >>> 16);
        }
        if ((mask & A_UV3) != 0) out.setUv3(v[o + 5], v[o + 6]);
        if ((mask & A_NORMAL) != 0) out.setNormal(v[o + 7], v[o + 8], v[o + 9]);
        if ((mask & A_WIDTH) != 0) out.setLineWidth(v[o + 10]);
    }

    /** A vertex consumer that collects quads and routes them between the two submittables by water relation. */
    private static final class Splitter implements VertexConsumer {
        private final VertexConsumer out;
        private final boolean farSide;
        private final Recorder other;
        /** The quad being collected. */
        private final float[] q = new float[4 * STRIDE];
        private int count;

        private final double cx, cy, cz;
        /**
         * The camera's side is the near side; a piece whose water test differs from the camera's
         * is far.
         */
        private final boolean camWater;
        private final float[] below = new float[6 * STRIDE], above = new float[6 * STRIDE];

        Splitter(VertexConsumer out, boolean farSide, Recorder other) {
            this.out = out;
            this.farSide = farSide;
            this.other = other;
            newFrameIfNeeded();
            Minecraft mc = Minecraft.getInstance();
            Vec3 c = mc.gameRenderer.mainCamera().position();
            cx = c.x;
            cy = c.y;
            cz = c.z;
            camWater = inWater(cx, cy, cz);
        }

        private int cur() {
            return (count - 1) * STRIDE;
        }

        private void mask(int bit) {
            int o = cur() + 15;
            q[o] = Float.intBitsToFloat(Float.floatToRawIntBits(q[o]) | bit);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A fifth vertex first sends out the finished quad, so every quad is handled once its
            // four vertices are complete.
            if (count == 4) flush();
            count++;
            int o = cur();
            // Zeroing the slot clears the mask, so elements from the previous quad's vertex do not
            // carry over.
            Arrays.fill(q, o, o + STRIDE, 0f);
            q[o] = x;
            q[o + 1] = y;
            q[o + 2] = z;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return setColor((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff);
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Elements set before any vertex has been added are ignored.
            if (count > 0) {
                q[cur() + 12] = Float.intBitsToFloat(argb);
                mask(A_COLOR);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (count > 0) {
                q[cur() + 3] = u;
                q[cur() + 4] = v;
                mask(A_UV);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            if (count > 0) {
                // u and v keep only their low 16 bits.
                q[cur() + 13] = Float.intBitsToFloat(u & 0xffff | (v & 0xffff) << 16);
                mask(A_UV1);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (count > 0) {
                q[cur() + 14] = Float.intBitsToFloat(u & 0xffff | (v & 0xffff) << 16);
                mask(A_UV2);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            if (count > 0) {
                q[cur() + 5] = u;
                q[cur() + 6] = v;
                mask(A_UV3);
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (count > 0) {
                q[cur() + 7] = x;
                q[cur() + 8] = y;
                q[cur() + 9] = z;
                mask(A_NORMAL);
            }
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float w) {
            if (count > 0) {
                q[cur() + 10] = w;
                mask(A_WIDTH);
            }
            return this;
        }

        void finish() {
            // Only a full quad is split; a trailing partial quad goes to this side unsplit.
            if (count == 4) flush();
            else {
                for (int i = 0; i < count; i++) emit(out, q, i * STRIDE);
                count = 0;
            }
        }

        /* ───── the split ───── */

        private boolean far(boolean water) {
            return water != camWater;
        }

        private void flush() {
            // The count is reset first, so the next addVertex starts a new quad.
            count = 0;
            boolean[] w = new boolean[4];
            int nw = 0;
            for (int i = 0; i < 4; i++) {
                int o = i * STRIDE;
                // Positions are tested as offsets from the camera, made absolute by adding the
                // camera position.
                w[i] = inWater(cx + q[o], cy + q[o + 1], cz + q[o + 2]);
                nw += w[i] ? 1 : 0;
            }
            // All corners are on the same side, so the quad is routed whole.
            if (nw == 0 || nw == 4) {
                route(far(nw == 4), q, 0, 4);
                return;
            }
            // The quad crosses the surface: take the surface above its highest wet corner.
            double top = -Double.MAX_VALUE;
            int hi = -1;
            for (int i = 0; i < 4; i++) if (w[i] && q[i * STRIDE + 1] > top) { top = q[i * STRIDE + 1]; hi = i; }
            int ho = hi * STRIDE;
            // h is the surface height relative to the camera, the same frame as the vertex y
            // values.
            float h = (float) (surfaceAbove(cx + q[ho], cy + q[ho + 1], cz + q[ho + 2]) - cy);
            // A flat cut at h must agree with every corner's water test.
            for (int i = 0; i < 4; i++) if (w[i] != q[i * STRIDE + 1] < h) { routeByCenter(); return; }
            // At least half of the cut's edge crossings must have water just below them.
            int hits = 0, tests = 0;
            for (int i = 0; i < 4; i++) {
                int a = i * STRIDE, b = (i + 1) % 4 * STRIDE;
                if ((q[a + 1] < h) != (q[b + 1] < h)) {
                    // The two y values straddle h, so they differ and the division is never by
                    // zero.
                    float t = (h - q[a + 1]) / (q[b + 1] - q[a + 1]);
                    double x = cx + q[a] + (q[b] - q[a]) * t;
                    double z = cz + q[a + 2] + (q[b + 2] - q[a + 2]) * t;
                    tests++;
                    // The test samples 0.1 below the crossing to check for water just under the
                    // cut.
                    hits += inWater(x, cy + h - 0.1, z) ? 1 : 0;
                }
            }
            // Passing 1 of 2 crossings is enough; 0 of 2 falls back to the centre test.
            if (hits * 2 < tests) {
                routeByCenter();
                return;
            }
            // Cut along y = h; each crossing point goes into both pieces.
            int nb = 0, na = 0;
            // Each corner goes to the piece on its side. The two pieces share the crossing points,
            // so together they have at most 6 vertices, which is the size of below and above.
            for (int i = 0; i < 4; i++) {
                int a = i * STRIDE, b = (i + 1) % 4 * STRIDE;
                boolean aIn = q[a + 1] < h;
                boolean bIn = q[b + 1] < h;
                if (aIn) System.arraycopy(q, a, below, nb++ * STRIDE, STRIDE);
                else System.arraycopy(q, a, above, na++ * STRIDE, STRIDE);
                if (aIn != bIn) {
                    float t = (h - q[a + 1]) / (q[b + 1] - q[a + 1]);
                    lerp(q, a, b, t, below, nb++ * STRIDE);
                    System.arraycopy(below, (nb - 1) * STRIDE, above, na++ * STRIDE, STRIDE);
                }
            }
            polygon(far(true), below, nb);
            polygon(far(false), above, na);
        }

        /** Fallback: center-classified quad, geometry untouched. */
        private void routeByCenter() {
            float mx = 0, my = 0, mz = 0;
            for (int i = 0; i < 4; i++) {
                mx += q[i * STRIDE] / 4;
                my += q[i * STRIDE + 1] / 4;
                mz += q[i * STRIDE + 2] / 4;
            }
            route(far(inWater(cx + mx, cy + my, cz + mz)), q, 0, 4);
        }

        /** Emits a convex polygon of 3 to 5 vertices as quads, repeating vertices where needed. */
        private void polygon(boolean farPoly, float[] p, int n) {
            // Fewer than 3 vertices enclose no area.
            if (n < 3) return;
            if (n == 3) {
                // A triangle is sent as the quad 0,1,2,2; the repeated vertex keeps the output in
                // fours.
                route(farPoly, p, 0, 3);
                route(farPoly, p, 2 * STRIDE, 1);
            } else if (n == 4) {
                route(farPoly, p, 0, 4);
            } else {
                // A pentagon is sent as the quads 0,1,2,3 and 0,3,4,4.
                route(farPoly, p, 0, 4);
                route(farPoly, p, 0, 1);
                route(farPoly, p, 3 * STRIDE, 2);
                route(farPoly, p, 4 * STRIDE, 1);
            }
        }

        private void route(boolean farPoly, float[] p, int off, int n) {
            for (int i = 0; i < n; i++) {
                // A piece on this submittable's side is emitted now; any other piece is recorded
                // for the other submittable.
                if (farPoly == farSide) emit(out, p, off + i * STRIDE);
                else other.add(p, off + i * STRIDE);
            }
        }
    }

    /** Interpolates a vertex between two; the result keeps only the elements both have. */
    private static void lerp(float[] s, int a, int b, float t, float[] d, int o) {
        // Slots 0-10 are interpolated directly. Elements a vertex lacks are zero there, and the
        // mask below drops them anyway.
        for (int k = 0; k < 11; k++) d[o + k] = s[a + k] + (s[b + k] - s[a + k]) * t;
        d[o + 12] = Float.intBitsToFloat(lerpArgb(Float.floatToRawIntBits(s[a + 12]),
                Float.floatToRawIntBits(s[b + 12]), t));
        d[o + 13] = Float.intBitsToFloat(lerpPacked(Float.floatToRawIntBits(s[a + 13]),
                Float.floatToRawIntBits(s[b + 13]), t));
        d[o + 14] = Float.intBitsToFloat(lerpPacked(Float.floatToRawIntBits(s[a + 14]),
                Float.floatToRawIntBits(s[b + 14]), t));
        // The result has an element only if both ends have it.
        d[o + 15] = Float.intBitsToFloat(Float.floatToRawIntBits(s[a + 15]) & Float.floatToRawIntBits(s[b + 15]));
    }

    /** Interpolates an ARGB color channel-wise. */
    private static int lerpArgb(int a, int b, float t) {
        int r = 0;
        for (int sh = 0; sh < 32; sh += 8) {
            int ca = a >>> sh & 0xff, cb = b >>> sh & 0xff;
            // Halfway between blue 0 and blue 255 rounds to 128. Each channel stays in 0-255, so
            // the shifted channels never overlap.
            r |= Math.round(ca + (cb - ca) * t) << sh;
        }
        return r;
    }

    /** Interpolates both 16-bit halves of a packed (u | v << 16) pair. */
    private static int lerpPacked(int a, int b, float t) {
        int ua = a & 0xffff, ub = b & 0xffff, va = a >>> 16, vb = b >>> 16;
        // Each half is interpolated separately and masked, so u cannot carry into v.
        return Math.round(ua + (ub - ua) * t) & 0xffff | (Math.round(va + (vb - va) * t) & 0xffff) << 16;
    }
}
