package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.KhaenriahBlocks;
import dev.mian.ronova.block.SpoutBlock;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side waterfalls under Spout blocks: a falling water column, a film on the landing block,
 * spray, mist and a splash where the water hits a surface, plus a looping water sound.
 *
 * Spouts are found by scanning loaded client chunks near the player; the fall length and the landing
 * spot are measured by walking down from the spout's mouth.
 */
public final class AfterlifeWaterfallFx {

    private static final Identifier PUFF  = Ronova.id("textures/entity/fx/ash_puff.png");
    private static final Identifier WATER = Ronova.id("textures/entity/fx/waterfall_water.png");
    // water texture variant used when FxTypes.transIris provides a render type
    private static final Identifier WATER_IRIS = Ronova.id("textures/entity/fx/waterfall_water_iris.png");
    private static final float FLOW = 0.625f;

    /** Chunks are scanned inside this radius of the player, and not past it. */
    private static final int RADIUS_CH = 5;
    private static final double NEAR = 128.0;
    private static final float LEN = 36f; // longest fall the downward walk looks for
    private static final int SEG = 40;

    // ---- client shadow ----
    private static final int PUFFS = 16;

    /** Per chunk, six ints per spout: {@code {x, y, z, facing2D, len*10, packed landing info}}. len=0 means nothing below. */
    private static final Map<Long, int[]> SPOUTS = new HashMap<>();
    private static final Map<Long, Long> SCANNED = new HashMap<>(); // chunk -> gameTime last read

    /** Camera position of the current render pass. */
    private static Vec3 cam = Vec3.ZERO;

    /** Fullbright light value. */
    private static final int FULL = 0xF000F0;

    /** Floor for how much of a trans face survives the dark, see {@link #irisLit}. */
    private static final float IRIS_FLOOR = 0.12f;
    /** Set per pass in {@link #render}: whether the water is drawn with the trans iris render type. */
    private static boolean transWater;

    private AfterlifeWaterfallFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeWaterfallFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeWaterfallFx::tick);
    }

    private static float hash(int x, int y, int z, int salt) {
        // Int overflow wraps on purpose. The result depends only on the inputs, so a spout keeps
        // the same phase every frame.
        int h = x * 374761393 + y * 668265263 + z * 1442695041 + salt * 974634397;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 24 bits are scaled into [0, 1).
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * cx goes in the high 32 bits and cz in the low 32. cz is masked so a negative value doesn't
     * sign-extend over cx; (int)(k >> 32) and (int) k recover them.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    private static boolean spout(BlockState s) { return s.is(KhaenriahBlocks.SPOUT.get()); }

    // ------------------------------------------------------------- tick -------

    private static void tick(Minecraft mc) {
        // Leaving the dimension clears both caches, so everything is rescanned on return.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) {
            SPOUTS.clear();
            SCANNED.clear();
            return;
        }
        long now = mc.level.getGameTime();
        int pcx = mc.player.getBlockX() >> 4;
        int pcz = mc.player.getBlockZ() >> 4;

        // A few chunks a tick, each re-scanned after 120 ticks so placed or broken spouts show up.
        int done = 0;
        for (int a = -RADIUS_CH; a <= RADIUS_CH && done < 3; a++) {
            for (int b = -RADIUS_CH; b <= RADIUS_CH && done < 3; b++) {
                long k = key(pcx + a, pcz + b);
                Long last = SCANNED.get(k);
                // A chunk read within the last 120 ticks is skipped. At three chunks a tick, all
                // 11×11 chunks are covered in about 41 ticks.
                if (last != null && now - last <= 120) continue;
                scan(mc.level, pcx + a, pcz + b, k);
                SCANNED.put(k, now);
                done++;
            }
        }
        // Entries are dropped only one chunk beyond the scan radius. This slack keeps a player
        // pacing across a chunk border from repeatedly forgetting and rescanning.
        SPOUTS.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);
        SCANNED.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);

        // ---- the fall's voice: one managed loop that follows the nearest spout ----
        Vec3 p = mc.player.getEyePosition();
        // 676 = 26², so only spouts within 26 blocks of the eye can carry the sound.
        double best = 676.0;
        Vec3 at = null;
        float big = 0f;
        for (int[] list : SPOUTS.values()) {
            // The i + 5 bound reads only whole six-int records.
            for (int i = 0; i + 5 < list.length; i += 6) {
                Direction d = Direction.from2DDataValue(list[i + 3]);
                // The mouth is 0.85 ahead of the block centre along the facing and 0.72 up. fall()
                // and render() repeat this formula and must stay in sync with it.
                double ox = list[i] + 0.5 + d.getStepX() * 0.85;
                double oy = list[i + 1] + 0.72;
                double oz = list[i + 2] + 0.5 + d.getStepZ() * 0.85;
                // An open fall (len 0) counts as 20 blocks long for the sound.
                float len = list[i + 4] > 0 ? list[i + 4] / 10f : 20f;
                // closest point on the fall to the player's eye
                Vec3 q = new Vec3(ox, Mth.clamp(p.y, oy - len, oy), oz);
                double dd = q.distanceToSqr(p);
                if (dd < best) {
                    best = dd;
                    at = q;
                    // Loudness grows with length and saturates at 6 blocks. A 3-block fall (stored
                    // 30) gives 0.5, so the volume is 0.55 + 0.45 * 0.5 = 0.775.
                    big = list[i + 4] > 0 ? Math.min(1f, list[i + 4] / 60f) : 1f;
                }
            }
        }
        // A new instance starts only when none is playing, or the sound manager has dropped or
        // stopped the old one.
        if (at != null && (sound == null || sound.isStopped() || !mc.getSoundManager().isActive(sound))) {
            sound = new WaterSound(at);
            mc.getSoundManager().play(sound);
        }
        // With no spout in range, at is null. That sets the wanted volume to 0, so the loop fades
        // out and then stops itself.
        if (sound != null) sound.aim(at, 0.55f + 0.45f * big);
    }

    private static WaterSound sound;

    /** Looping waterfall sound that glides toward its target and fades in and out. */
    private static final class WaterSound extends AbstractTickableSoundInstance {
        private Vec3 target;
        private float want;
        private float fade;

        WaterSound(Vec3 at) {
            super(RonovaSounds.WATERFALL, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 0.001f;
            this.pitch = 0.92f + 0.12f * (float) Math.random();
            // start at the fall, not at the origin
            this.x = at.x; this.y = at.y; this.z = at.z;
            this.target = at;
        }

        void aim(Vec3 at, float vol) {
            if (at != null) { this.target = at; this.want = vol; } else this.want = 0f;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || !AfterlifeSkyFx.in(mc)) { stop(); return; }
            // At 0.04 per tick, going from silent to full volume takes 25 ticks.
            fade += Mth.clamp(want - fade, -0.04f, 0.04f); // volume changes gradually, never jumps
            // Stops only when nothing is wanted and the fade has reached almost zero.
            if (want <= 0f && fade <= 0.002f) { stop(); return; }
            // Each tick closes a quarter of the remaining distance to the target, so a new nearest
            // spout doesn't make the sound jump.
            x += (target.x - x) * 0.25; y += (target.y - y) * 0.25; z += (target.z - z) * 0.25;
            volume = Math.max(0.001f, fade);
        }
    }

    /** Height of the surface at a block: fluid height, else collision top; NaN for air or no collision. */
    private static double topAt(ClientLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (st.isAir()) return Double.NaN;
        if (!st.getFluidState().isEmpty()) return pos.getY() + st.getFluidState().getHeight(level, pos);
        VoxelShape sh = st.getCollisionShape(level, pos);
        return sh.isEmpty() ? Double.NaN : pos.getY() + sh.max(Direction.Axis.Y);
    }

    /** Column length and packed landing info: edge mask, landing block offset, surface height and a wet flag.
     *  len=0 means nothing was found below. */
    private static int[] fall(ClientLevel level, int x, int y, int z, Direction d) {
        double ox = x + 0.5 + d.getStepX() * 0.85;
        double oy = y + 0.72;
        double oz = z + 0.5 + d.getStepZ() * 0.85;
        int len = fallLength(level, ox, oy, oz);
        // Nothing below: length 0 and info 0, so render() decodes zero offsets and treats the fall
        // as open.
        if (len == 0) return new int[]{0, 0};
        Vec3 p = new Vec3(ox, oy - len / 10.0, oz);
        // Sampling 0.01 below the end point puts a point lying exactly on a block top into that
        // block, not the one above.
        BlockPos hb = BlockPos.containing(p.x, p.y - 0.01, p.z);
        double top = topAt(level, hb);
        // If that block has no surface, one block lower is tried. After that the column end itself
        // is used as the height.
        if (Double.isNaN(top)) { hb = hb.below(); top = topAt(level, hb); }
        if (Double.isNaN(top)) top = p.y;
        int mask = 0;
        Direction[] sides = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH};
        for (int i = 0; i < 4; i++) {
            BlockPos n = hb.relative(sides[i]);
            double tn = topAt(level, n);
            // a neighbour at the same surface height extends the landing area, unless it is covered
            boolean open = top - hb.getY() < 0.99
                    || Double.isNaN(topAt(level, n.above()));
            // Neighbours within 0.02 of the landing height count as level with it.
            if (!Double.isNaN(tn) && Math.abs(tn - top) < 0.02 && open) mask |= 1 << i;
        }
        // Clamped to ±15 and shifted by 16 so each offset fits 5 bits (1..31).
        int hx = Mth.clamp(hb.getX() - x, -15, 15) + 16;
        int hz = Mth.clamp(hb.getZ() - z, -15, 15) + 16;
        // Stored as sixteenths of a block in 11 bits, so ±1023 covers about ±64 blocks, which is
        // well past LEN. Example: surface 2.5 below the spout gives -40 + 1024 = 984.
        int t16 = Mth.clamp((int) Math.round((top - y) * 16.0), -1023, 1023) + 1024;
        int wet = level.getFluidState(hb).isEmpty() ? 0 : 1 << 25;
        // Packed layout: bits 0-3 edge mask (W,E,N,S), 4-8 landing X offset +16, 9-13 landing Z
        // offset +16, 14-24 surface height minus spout Y in sixteenths +1024, bit 25 wet. render()
        // decodes these same fields, so both sides must change together.
        return new int[]{len, mask | (hx << 4) | (hz << 9) | (t16 << 14) | wet};
    }

    private static int fallLength(ClientLevel level, double ox, double oy, double oz) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Walks down from 0.3 below the mouth in 0.05 steps, up to LEN blocks. It stops at the
        // first point at or below a block's surface.
        for (float s = 0.3f; s <= LEN; s += 0.05f) {
            double y = oy - s;
            double top = topAt(level, m.set(Mth.floor(ox), Mth.floor(y), Mth.floor(oz)));
            // Length is kept in tenths of a block. The minimum is 1, so a hit never reads as 0,
            // which means "nothing below".
            if (!Double.isNaN(top) && y <= top) return Math.max(1, Math.round(s * 10f));
        }
        return 0;
    }

    private static void scan(ClientLevel level, int cx, int cz, long k) {
        if (!level.hasChunk(cx, cz)) { SPOUTS.remove(k); return; } // unloaded: forget its spouts
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        List<Integer> out = new ArrayList<>();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            // The palette check rejects sections that cannot hold a spout without visiting their
            // 4096 blocks.
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifeWaterfallFx::spout)) continue;
            // Section index to world block Y of the section's bottom.
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState s = sec.getBlockState(x, y, z);
                        if (!spout(s)) continue;
                        int wx = (cx << 4) + x;
                        int wy = by + y;
                        int wz = (cz << 4) + z;
                        Direction d = s.getValue(SpoutBlock.FACING);
                        // Six ints per spout, in this order. tick() and render() read them with
                        // stride 6.
                        out.add(wx); out.add(wy); out.add(wz); out.add(d.get2DDataValue());
                        int[] fl = fall(level, wx, wy, wz, d);
                        out.add(fl[0]);
                        out.add(fl[1]);
                    }
                }
            }
        }
        // Chunks without spouts get no entry, so an empty SPOUTS means nothing to draw.
        if (out.isEmpty()) SPOUTS.remove(k);
        else SPOUTS.put(k, out.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, with flat ends.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    // ----------------------------------------------------------- render -------

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || SPOUTS.isEmpty() || !AfterlifeSkyFx.in(mc)) return;
        cam = ctx.levelState().cameraRenderState.pos;
        float t = FxClock.sec();

        // ---- catalogue: one entry per visible fall ----
        List<float[]> falls = new ArrayList<>(); // {x,y,z,dx,dz,vis,ph, len, landY, xlo,xhi,zlo,zhi,landX,landZ, wet, mist[5], lightColumn, lightLanding}
        for (int[] list : SPOUTS.values()) {
            for (int i = 0; i + 5 < list.length; i += 6) {
                Direction d = Direction.from2DDataValue(list[i + 3]);
                double ox = list[i] + 0.5 + d.getStepX() * 0.85;
                double oy = list[i + 1] + 0.72;
                double oz = list[i + 2] + 0.5 + d.getStepZ() * 0.85;
                // Distance is measured to a point 18 blocks below the mouth, roughly mid-fall for
                // long falls.
                if (cam.distanceToSqr(ox, oy - 18, oz) > NEAR * NEAR) continue;
                float vis = AshStormFx.visibility(ox, oy - 4, oz);
                if (vis <= 0.02f) continue;
                int info = list[i + 5];
                int m = info & 0xF;
                int bx = list[i] + ((info >> 4) & 31) - 16;
                int bz = list[i + 2] + ((info >> 9) & 31) - 16;
                // Undoes the height packing: 984 gives (984 - 1024) / 16 = -2.5 blocks relative to
                // the spout.
                float top = list[i + 1] + (((info >> 14) & 0x7FF) - 1024) / 16f;
                // Landing bounds start as the one landing block; each mask bit (order W,E,N,S as
                // in fall()) widens that side by one block, so splash and rings may spread over
                // flush neighbours.
                falls.add(new float[]{(float) ox, (float) oy, (float) oz, d.getStepX(), d.getStepZ(), vis,
                        hash(list[i], list[i + 1], list[i + 2], 71), list[i + 4] / 10f, top,
                        bx - ((m & 1) != 0 ? 1 : 0), bx + 1 + ((m & 2) != 0 ? 1 : 0),
                        bz - ((m & 4) != 0 ? 1 : 0), bz + 1 + ((m & 8) != 0 ? 1 : 0), bx, bz,
                        (info >> 25) & 1, 0, 0, 0, 0, 0,
                        // light for the column and for the landing block
                        LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(ox, oy - 0.5, oz)),
                        LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(bx + 0.5, top + 0.1, bz + 0.5))});
            }
        }
        if (falls.isEmpty()) return;
        // mist cover sampled at five heights down each fall
        for (float[] f : falls) {
            // Open falls are drawn 0.95 * LEN = 34.2 blocks long.
            float len = f[7] > 0 ? f[7] : LEN * 0.95f;
            for (int q = 0; q < 5; q++) {
                // Samples at 0, 1/4, 1/2, 3/4 and the full length, which columnAlpha interpolates
                // between.
                float ac = AfterlifeMistFx.visibility(f[0], f[1] - len * q / 4f, f[2]);
                f[16 + q] = ac;
            }
        }

        // ---- water: the column and the landing film ----
        RenderType trans = FxTypes.transIris(WATER_IRIS);
        // litFloor reads this flag, so it is set before the geometry is submitted.
        transWater = trans != null;
        RenderType wtype = trans != null ? trans : FxTypes.haze(WATER);
        // When the render type culls back faces, every face is also emitted in reverse winding so
        // it shows from both sides.
        boolean both = !FxTypes.noCull(wtype);
        ctx.submitNodeCollector().order(4).submitCustomGeometry(new PoseStack(), wtype, (pose, buf) -> {
            for (float[] f : falls) {
                column(pose, buf, f, t, both, litFloor((int) f[21]));
                // the film only on a landing block without fluid
                if (f[7] > 0f && f[15] == 0) film(pose, buf, f, t, both, litFloor((int) f[22]));
            }
        });

        // ---- spray / mist / splash: the shared soft puff, billboarded ----
        ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), FxTypes.haze(PUFF), (pose, buf) -> {
            for (float[] f : falls) {
                spray(pose, buf, f, t);
                mist(pose, buf, f, t);
                if (f[7] > 0) splash(pose, buf, f, t);
            }
        });
    }

    // ----------------------------------------------------------- shaping ------

    /** With the trans iris render type, block and sky light are raised to at least 11. */
    private static int litFloor(int light) {
        if (!transWater) return light;
        // Block light sits in bits 4-7 and sky light in bits 20-23. For example, light 0 becomes
        // (11 << 4) | (11 << 20).
        int block = Math.max((light >> 4) & 15, 11);
        int sky = Math.max((light >> 20) & 15, 11);
        return (block << 4) | (sky << 20);
    }

    private static float irisLit(int light) {
        // Only the additive iris path without the trans type is dimmed; every other path keeps
        // full brightness.
        if (!FxTypes.additiveIris() || transWater) return 1f;
        float b = Math.max((light >> 4) & 15, (light >> 20) & 15) / 15f;
        // Stays dark until the light is bright. b = 0 gives 0.12, b = 0.5 gives 0.12 + 0.88 * 0.5
        // / 2.5 ≈ 0.30, and b = 1 gives 1.
        return IRIS_FLOOR + (1f - IRIS_FLOOR) * b / (4f - 3f * b);
    }

    /** Column half-width at distance s below the mouth: a thin jet that widens as it falls. */
    private static float width(float s, boolean hit) {
        // For example, a hitting fall 10 blocks down is 0.2 + 0.3 + 0.3 = 0.8 wide. Open falls
        // spread almost three times as fast per block.
        return 0.2f + 0.3f * smooth(s / 1.2f) + (hit ? 0.03f : 0.085f) * s;
    }

    private static float depth(float s) { return 0.09f + 0.09f * smooth(s / 1.2f) + 0.02f * s; }

    private static Vec3 at(float[] f, float s) { return new Vec3(f[0], f[1] - s, f[2]); }

    /** Column alpha at distance s down the fall: visibility times interpolated mist cover, faded at the end. */
    private static float columnAlpha(float[] f, float s, float len, boolean hit) {
        float q = Mth.clamp(s / len, 0, 1) * 4f;
        // i is capped at 3 so f[17 + i] never reads past the fifth mist sample at f[20].
        int i = Math.min(3, (int) q);
        float mist = Mth.lerp(q - i, f[16 + i], f[17 + i]);
        // A hitting column fades out only over its last 0.03 blocks. An open one fades from 12.6
        // blocks and is gone at 34.2, exactly its drawn length.
        return f[5] * mist * (hit ? 1f - smooth((s - len + 0.03f) / 0.03f)
                                  : 1f - smooth((s - LEN * 0.35f) / (LEN * 0.6f)));
    }

    // ------------------------------------------------------------ column ------

    /** The falling column: a box swept down the fall in segments that widen with depth, with a scrolling texture. */
    private static void column(PoseStack.Pose pose, VertexConsumer buf, float[] f, float t, boolean both, int light) {
        float lit = irisLit(light);
        boolean hit = f[7] > 0;
        float len = hit ? f[7] : LEN * 0.95f;
        Vec3 fw = new Vec3(f[3], 0, f[4]);
        Vec3 sd = new Vec3(-f[4], 0, f[3]);
        // The scroll keeps only its fraction, and the per-fall hash offsets the phase so
        // neighbouring falls don't move in step.
        float vt = -(t * FLOW % 1f) + f[6] * 3f;
        // top cap, only seen from above the mouth
        if (cam.y > f[1]) {
            Vec3 c = at(f, 0);
            float w = width(0, hit), d = depth(0);
            float a = columnAlpha(f, 0, len, hit);
            Vec3 p00 = c.subtract(sd.scale(w)).subtract(fw.scale(d));
            Vec3 p10 = c.add(sd.scale(w)).subtract(fw.scale(d));
            Vec3 p11 = c.add(sd.scale(w)).add(fw.scale(d));
            Vec3 p01 = c.subtract(sd.scale(w)).add(fw.scale(d));
            float uo = f[6] * 5f, u0 = uo - 0.5f * w, u1 = uo + 0.5f * w;
            float v0 = vt - d, v1 = vt + d;
            quad(pose, buf, p00, p10, p11, p01, u0, v0, u1, v1, lit, lit, lit, a, true, light);
        }
        for (int k = 0; k < SEG; k++) {
            // segments get longer further down
            float sa = len * k / SEG * (0.5f + k / (float) SEG * 0.5f);
            float sb = len * (k + 1) / SEG * (0.5f + (k + 1) / (float) SEG * 0.5f);
            float aa = columnAlpha(f, sa, len, hit);
            float ab = columnAlpha(f, sb, len, hit);
            // Segments invisible at both ends are skipped entirely.
            if (aa < 0.004f && ab < 0.004f) continue;
            float va = sa * 0.5f + vt, vb = sb * 0.5f + vt;
            Vec3 ca = at(f, sa), cb = at(f, sb);
            float wa = width(sa, hit), wb = width(sb, hit);
            float da = depth(sa), db = depth(sb);
            for (int face = 0; face < 4; face++) {
                // Faces 0 and 1 face front and back along the facing and span the width. Faces 2
                // and 3 are the sides and span the depth.
                Vec3 n = face == 0 ? fw : face == 1 ? fw.scale(-1) : face == 2 ? sd : sd.scale(-1);
                Vec3 ax = face < 2 ? sd : fw;
                float oa = face < 2 ? da : wa, ob = face < 2 ? db : wb;
                float ha = face < 2 ? wa : da, hb = face < 2 ? wb : db;
                Vec3 pa = ca.add(n.scale(oa)), pb = cb.add(n.scale(ob));
                // skip faces turned away from the camera
                if (n.dot(cam.subtract(pa.add(pb).scale(0.5))) <= 0) continue;
                // X-facing faces are darker than Z-facing ones, which separates the faces
                // visually.
                float shade = (Math.abs(n.x) > 0.5 ? 0.6f : 0.8f) * lit;
                // Each face gets its own texture offset, so adjacent faces don't show the same
                // stripe.
                float uo = face * 0.29f + f[6] * 5f;
                Vec3 a0 = pa.subtract(ax.scale(ha)), a1 = pa.add(ax.scale(ha));
                Vec3 b0 = pb.subtract(ax.scale(hb)), b1 = pb.add(ax.scale(hb));
                float ua0 = uo - 0.5f * ha, ua1 = uo + 0.5f * ha;
                float ub0 = uo - 0.5f * hb, ub1 = uo + 0.5f * hb;
                vtx(pose, buf, a0, ua0, va, shade, shade, shade, aa, light);
                vtx(pose, buf, a1, ua1, va, shade, shade, shade, aa, light);
                vtx(pose, buf, b1, ub1, vb, shade, shade, shade, ab, light);
                vtx(pose, buf, b0, ub0, vb, shade, shade, shade, ab, light);
                if (both) {
                    vtx(pose, buf, b0, ub0, vb, shade, shade, shade, ab, light);
                    vtx(pose, buf, b1, ub1, vb, shade, shade, shade, ab, light);
                    vtx(pose, buf, a1, ua1, va, shade, shade, shade, aa, light);
                    vtx(pose, buf, a0, ua0, va, shade, shade, shade, aa, light);
                }
            }
        }
    }

    /** A thin water film on the landing block: a top face flowing away from the spout, plus four side strips. */
    private static void film(PoseStack.Pose pose, VertexConsumer buf, float[] f, float t, boolean both, int light) {
        float lit = irisLit(light);
        double x0 = f[13], z0 = f[14];
        // The film is 0.07 thick, sitting on the landing surface.
        double y0 = f[8], y1 = f[8] + 0.07;
        float a = 0.9f * f[5];
        float vt = -(t * FLOW % 1f);
        // upward-facing only: drawn when the camera is above it
        if (cam.y > y1) {
            double cx = x0 + 0.5, cz = z0 + 0.5;
            Vec3[] q = {new Vec3(x0, y1, z0), new Vec3(x0, y1, z0 + 1),
                    new Vec3(x0 + 1, y1, z0 + 1), new Vec3(x0 + 1, y1, z0)};
            float[] uu = new float[4], vv = new float[4];
            for (int k = 0; k < 4; k++) {
                // texture axes follow the spout's facing, so the flow runs away from it
                double dx = q[k].x - cx, dz = q[k].z - cz;
                // Rotates the block-local offsets into the spout's frame: u runs across the
                // facing, v along it.
                uu[k] = (float) (0.5 * (dx * -f[4] + dz * f[3]));
                vv[k] = (float) (0.5 * (dx * f[3] + dz * f[4])) + vt;
            }
            for (int k = 0; k < 4; k++) vtx(pose, buf, q[k], uu[k], vv[k], lit, lit, lit, a, light);
            if (both) for (int k = 3; k >= 0; k--) vtx(pose, buf, q[k], uu[k], vv[k], lit, lit, lit, a, light);
        }
        // the side strips along each edge of the block
        for (Direction d : Direction.Plane.HORIZONTAL) {
            double nx = d.getStepX(), nz = d.getStepZ();
            double cx = x0 + 0.5 + nx * 0.5, cz = z0 + 0.5 + nz * 0.5;
            // only sides facing the camera
            if ((cam.x - cx) * nx + (cam.z - cz) * nz <= 0) continue;
            double tx = -nz * 0.5, tz = nx * 0.5;
            float sh = (d.getAxis() == Direction.Axis.X ? 0.6f : 0.8f) * lit;
            quad(pose, buf, new Vec3(cx - tx, y1, cz - tz), new Vec3(cx + tx, y1, cz + tz),
                    new Vec3(cx + tx, y0, cz + tz), new Vec3(cx - tx, y0, cz - tz),
                    0, vt, 0.5f, vt + 0.035f, sh, sh, sh, a, both, light);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3,
                             float u0, float v0, float u1, float v1, float r, float g, float b, float a,
                             boolean both, int light) {
        vtx(pose, buf, c0, u0, v0, r, g, b, a, light);
        vtx(pose, buf, c1, u1, v0, r, g, b, a, light);
        vtx(pose, buf, c2, u1, v1, r, g, b, a, light);
        vtx(pose, buf, c3, u0, v1, r, g, b, a, light);
        // The second pass reverses the vertex order, giving the back-facing copy.
        if (both) {
            vtx(pose, buf, c3, u0, v1, r, g, b, a, light);
            vtx(pose, buf, c2, u1, v1, r, g, b, a, light);
            vtx(pose, buf, c1, u1, v0, r, g, b, a, light);
            vtx(pose, buf, c0, u0, v0, r, g, b, a, light);
        }
    }

    // ------------------------------------------------------------- spray ------

    /** Droplet streaks falling beside a column that hits nothing. */
    private static void spray(PoseStack.Pose pose, VertexConsumer buf, float[] f, float t) {
        if (f[7] > 0) return; // hitting a surface: the splash does this job
        final int N = 44;
        for (int k = 0; k < N; k++) {
            // The fall's phase hash is turned into an integer seed, so each fall gets its own
            // droplet set.
            float h1 = hash(k, (int) (f[6] * 997), 3, 81);
            float h2 = hash(k, (int) (f[6] * 997), 4, 82);
            float h3 = hash(k, (int) (f[6] * 997), 5, 83);
            // Each droplet loops at 0.24 to 0.34 cycles per time unit, starting from its own
            // offset.
            float ph = ((t * (0.24f + 0.10f * h1) + h2) % 1f);
            float s = LEN * ph * ph; // accelerates down the fall
            float w = width(s, false);
            Vec3 c = at(f, s);
            Vec3 toCam = new Vec3(cam.x - c.x, 0, cam.z - c.z);
            double l = toCam.length();
            // Perpendicular to the horizontal view direction. A camera directly above the column
            // falls back to +X.
            Vec3 side = l < 1e-3 ? new Vec3(1, 0, 0) : new Vec3(-toCam.z / l, 0, toCam.x / l);
            Vec3 p = c.add(side.scale(((h3 - 0.5f) * 2f) * w * 0.9f))
                    .add(new Vec3(f[3], 0, f[4]).scale((h1 - 0.5f) * w * 0.8f));
            // fades in below the mouth and out toward the bottom
            float a = 0.24f * f[5] * smooth(s / 0.8f) * (1f - smooth((s - LEN * 0.3f) / (LEN * 0.5f)));
            if (a < 0.01f) continue;
            float size = 0.05f + 0.06f * h3 + 0.008f * s;
            Vec3 dir = cam.subtract(p).normalize();
            Vec3 right = new Vec3(0, 1, 0).cross(dir);
            right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 up = dir.cross(right).normalize();
            // Streaks are 1.8 times taller than wide.
            Vec3 u = right.scale(size), v = up.scale(size * 1.8f);
            float r = 0.78f, g = 0.48f, b = 0.54f;
            Vec3 p0 = p.subtract(u).subtract(v), p1 = p.add(u).subtract(v);
            Vec3 p2 = p.add(u).add(v), p3 = p.subtract(u).add(v);
            vtx(pose, buf, p0, 0, 1, r, g, b, a); vtx(pose, buf, p1, 1, 1, r, g, b, a);
            vtx(pose, buf, p2, 1, 0, r, g, b, a); vtx(pose, buf, p3, 0, 0, r, g, b, a);
            vtx(pose, buf, p3, 0, 0, r, g, b, a); vtx(pose, buf, p2, 1, 0, r, g, b, a);
            vtx(pose, buf, p1, 1, 1, r, g, b, a); vtx(pose, buf, p0, 0, 1, r, g, b, a);
        }
    }

    // ----------------------------------------------------------- splash -------

    /** Impact: two rotating rings flat on the landing surface, plus droplets arcing out from the hit point. */
    private static void splash(PoseStack.Pose pose, VertexConsumer buf, float[] f, float t) {
        Vec3 hit = at(f, f[7]);
        // The hit point is kept 0.1 inside the landing area.
        double hx = Mth.clamp(hit.x, f[9] + 0.1, f[10] - 0.1);
        double hz = Mth.clamp(hit.z, f[11] + 0.1, f[12] - 0.1);
        double y0 = f[8] + 0.02;
        float w = width(f[7], true);

        // ---- the rings: rotating, pulsing squares lying on the surface ----
        for (int ring = 0; ring < 2; ring++) {
            float rot = t * (ring == 0 ? 0.6f : -0.45f) + ring * 1.3f;
            float size = w * (1.3f + 0.5f * ring) * (1f + 0.06f * Mth.sin(t * 3.1f + ring));
            float a = (0.3f - 0.1f * ring) * f[5];
            float c = Mth.cos(rot) * size, sn = Mth.sin(rot) * size;
            // clipped to the landing area so it doesn't hang over edges
            List<double[]> poly = new ArrayList<>(List.of(
                    new double[]{hx - c + sn, hz - sn - c, 0, 1}, new double[]{hx + c + sn, hz + sn - c, 1, 1},
                    new double[]{hx + c - sn, hz + sn + c, 1, 0}, new double[]{hx - c - sn, hz - sn + c, 0, 0}));
            // Clips in turn to x ≥ xlo, x ≤ xhi, z ≥ zlo and z ≤ zhi; each vertex carries its UV
            // in slots 2 and 3.
            poly = clip(clip(clip(clip(poly, 0, f[9], true), 0, f[10], false), 1, f[11], true), 1, f[12], false);
            float r = 0.86f, g = 0.72f, b = 0.76f;
            double y = y0 + ring * 0.01;
            // fan of quads from the first vertex over the clipped polygon
            for (int i = 1; i + 1 < poly.size(); i += 2) {
                double[] q0 = poly.get(0), q1 = poly.get(i), q2 = poly.get(i + 1),
                        q3 = poly.get(Math.min(i + 2, poly.size() - 1));
                Vec3 v0 = new Vec3(q0[0], y, q0[1]), v1 = new Vec3(q1[0], y, q1[1]);
                Vec3 v2 = new Vec3(q2[0], y, q2[1]), v3 = new Vec3(q3[0], y, q3[1]);
                vtx(pose, buf, v0, (float) q0[2], (float) q0[3], r, g, b, a);
                vtx(pose, buf, v1, (float) q1[2], (float) q1[3], r, g, b, a);
                vtx(pose, buf, v2, (float) q2[2], (float) q2[3], r, g, b, a);
                vtx(pose, buf, v3, (float) q3[2], (float) q3[3], r, g, b, a);
                vtx(pose, buf, v3, (float) q3[2], (float) q3[3], r, g, b, a);
                vtx(pose, buf, v2, (float) q2[2], (float) q2[3], r, g, b, a);
                vtx(pose, buf, v1, (float) q1[2], (float) q1[3], r, g, b, a);
                vtx(pose, buf, v0, (float) q0[2], (float) q0[3], r, g, b, a);
            }
        }

        final int N = 26;
        for (int k = 0; k < N; k++) {
            // each droplet has its own lifetime and phase
            float h1 = hash(k, (int) (f[6] * 997), 6, 91);
            float h2 = hash(k, (int) (f[6] * 997), 7, 92);
            float h3 = hash(k, (int) (f[6] * 997), 8, 93);
            float life = 0.55f + 0.35f * h1;
            // ph is this droplet's progress through its life in [0, 1), and u is the time since
            // launch.
            float ph = ((t + h2 * life) % life) / life, u = ph * life;
            // thrown radially at angle h3, on a ballistic arc
            float ang = h3 * 6.2831855f;
            float vh = 0.6f + 1.1f * h1, vy = 1.6f + 2.2f * h2;
            double px = hx + Mth.cos(ang) * (w * 0.6f + vh * u);
            double pz = hz + Mth.sin(ang) * (w * 0.6f + vh * u);
            // 4.9 is half of a gravity of 9.8 blocks per time unit squared.
            double py = y0 + vy * u - 4.9f * u * u;
            // droplets past the landing area may fall a little below it, fading out
            boolean on = px >= f[9] && px <= f[10] && pz >= f[11] && pz <= f[12];
            // On the landing area a droplet vanishes at the surface. Past its edge it may drop 1.5
            // below.
            if (py < (on ? y0 : y0 - 1.5)) continue;
            float a = 0.45f * f[5] * (1f - ph) * smooth(ph / 0.08f)
                    * (on ? 1f : smooth((float) (py - y0 + 1.5) / 0.8f));
            float size = 0.07f + 0.06f * h3;
            Vec3 p = new Vec3(px, py, pz);
            Vec3 dir = cam.subtract(p).normalize();
            Vec3 right = new Vec3(0, 1, 0).cross(dir);
            right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 up = dir.cross(right).normalize();
            Vec3 uu = right.scale(size), vv = up.scale(size);
            float r = 0.92f, g = 0.8f, b = 0.84f;
            Vec3 p0 = p.subtract(uu).subtract(vv), p1 = p.add(uu).subtract(vv);
            Vec3 p2 = p.add(uu).add(vv), p3 = p.subtract(uu).add(vv);
            vtx(pose, buf, p0, 0, 1, r, g, b, a); vtx(pose, buf, p1, 1, 1, r, g, b, a);
            vtx(pose, buf, p2, 1, 0, r, g, b, a); vtx(pose, buf, p3, 0, 0, r, g, b, a);
            vtx(pose, buf, p3, 0, 0, r, g, b, a); vtx(pose, buf, p2, 1, 0, r, g, b, a);
            vtx(pose, buf, p1, 1, 1, r, g, b, a); vtx(pose, buf, p0, 0, 1, r, g, b, a);
        }
    }

    /** Clip a convex polygon to one half plane; the UVs are interpolated linearly. */
    private static List<double[]> clip(List<double[]> in, int axis, double lim, boolean ge) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            double[] a = in.get(i);
            double[] b = in.get((i + 1) % in.size());
            // da and db are signed distances, non-negative on the kept side.
            double da = ge ? a[axis] - lim : lim - a[axis];
            double db = ge ? b[axis] - lim : lim - b[axis];
            if (da >= 0) out.add(a);
            if ((da >= 0) != (db >= 0)) {
                // The signs differ here, so da - db cannot be zero.
                double k = da / (da - db);
                out.add(new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k,
                        a[2] + (b[2] - a[2]) * k, a[3] + (b[3] - a[3]) * k});
            }
        }
        return out;
    }

    /** Soft rotating mist puffs: small ones rising around the impact, or large ones drifting down an open fall. */
    private static void mist(PoseStack.Pose pose, VertexConsumer buf, float[] f, float t) {
        boolean hit = f[7] > 0;
        for (int k = 0; k < PUFFS; k++) {
            // Puffs are spaced 1/16 of a cycle apart, and a full cycle takes about 14.3 time
            // units.
            float ph = ((t * 0.07f + k / (float) PUFFS + f[6]) % 1f);
            float size = hit ? 0.5f + ph * 1.2f : 1.6f + ph * 5.4f;
            Vec3 p;
            if (hit) {
                Vec3 h = at(f, f[7]);
                float sp = 0.3f + ph * 1.3f;
                p = new Vec3(h.x + Mth.sin(k * 2.1f + t * 0.2f) * sp,
                        f[8] + size * 0.5f + ph * 0.9f + 0.15f * Mth.sin(k * 1.3f) * ph,
                        h.z + Mth.cos(k * 1.7f + t * 0.17f) * sp);
            } else {
                // ph spreads the puffs down the fall
                p = at(f, LEN * (0.12f + 0.86f * ph)).add(Mth.sin(k * 2.1f + t * 0.2f) * (0.4f + ph * 2.2f),
                        Mth.sin(k * 1.3f) * 0.8f, Mth.cos(k * 1.7f + t * 0.17f) * (0.4f + ph * 2.2f));
            }
            // Fades in over the first 15% of a puff's life and out after 55%.
            float a = (hit ? 0.08f : 0.11f) * f[5] * smooth(ph / 0.15f) * (1f - smooth((ph - 0.55f) / 0.45f));
            if (a < 0.004f) continue;
            Vec3 toCam = cam.subtract(p).normalize();
            Vec3 right = new Vec3(0, 1, 0).cross(toCam);
            if (right.lengthSqr() < 1e-4) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = toCam.cross(right).normalize();
            float rot = k * 1.1f + t * 0.05f; // a per-puff spin stops them reading as one card
            float c = Mth.cos(rot), sn = Mth.sin(rot);
            Vec3 u = right.scale(c * size).add(up.scale(sn * size));
            Vec3 v = up.scale(c * size).subtract(right.scale(sn * size));
            float r = 0.7f, g = 0.5f, b = 0.56f;
            Vec3 p0 = p.subtract(u).subtract(v), p1 = p.add(u).subtract(v);
            Vec3 p2 = p.add(u).add(v), p3 = p.subtract(u).add(v);
            vtx(pose, buf, p0, 0, 1, r, g, b, a); vtx(pose, buf, p1, 1, 1, r, g, b, a);
            vtx(pose, buf, p2, 1, 0, r, g, b, a); vtx(pose, buf, p3, 0, 0, r, g, b, a);
            vtx(pose, buf, p3, 0, 0, r, g, b, a); vtx(pose, buf, p2, 1, 0, r, g, b, a);
            vtx(pose, buf, p1, 1, 1, r, g, b, a); vtx(pose, buf, p0, 0, 1, r, g, b, a);
        }
    }

    // -------------------------------------------------------- emit + draw -----

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float r, float g, float b, float a) {
        // Puffs, spray and splash are drawn fullbright.
        vtx(pose, buf, p, u, v, r, g, b, a, FULL);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float r, float g, float b, float a, int light) {
        // Positions are written relative to cam, which render() sets each pass before any geometry
        // is emitted.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0, 1, 0);
    }
}
