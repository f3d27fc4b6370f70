/*
 * Draws loose pages drifting up from bookshelf blocks near the player while AfterlifeSkyFx.in
 * reports true. The client tick scans nearby chunk columns into a shared cache of page source
 * cells, and render reads that cache each frame. Render works out each page's position, spin and
 * fade from the clock and position hashes alone, so pages keep no per-page state between frames.
 * It stores the camera position in cam, then submits one geometry batch in which page builds each
 * double-sided quad and vtx writes vertices relative to that cam.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.KhaenriahBlocks;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Loose book-pages drifting off bookshelves: small flat quads that tumble,
 * ride a soft circular path above the shelf for a while, then fade.
 * Purely ambient world dressing.
 */
public final class AfterlifePagesFx {
    /**
     * Texture bound through FxTypes.haze for every page quad.
     */
    private static final Identifier PAGE =
            Ronova.id("textures/entity/fx/afterlife_page.png");

    // chunk columns scanned around the player, the live page budget and
    // the draw distance
    private static final int RADIUS_CH = 2;
    /**
     * Once 24 pages are collected in a frame, the remaining cached sources are skipped for that
     * frame.
     */
    private static final int MAX = 24;
    /**
     * Compared squared against the camera's distance to the point one block above each source
     * cell.
     */
    private static final double NEAR = 40;

    /**
     * Column key from key() mapped to a flat array of x,y,z triples, one triple per source cell;
     * columns with no sources are removed rather than stored empty.
     */
    private static final Map<Long, int[]> SHELVES = new HashMap<>();
    /**
     * Column key mapped to the game time of its last scan.
     */
    private static final Map<Long, Long> SCANNED = new HashMap<>();
    /**
     * Set by render before submitting and read by vtx, so vertices are only correct for the camera
     * of the frame that set it.
     */
    private static Vec3 cam = Vec3.ZERO;

    private AfterlifePagesFx() {
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifePagesFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifePagesFx::tick);
    }

    /**
     * Deterministic value in [0,1): the low 24 bits are divided by 2^24, so the largest result is
     * just under 1. Each salt gives an independent stream, which is why page choice and motion
     * stay stable across frames without stored state.
     */
    private static float hash(int x, int y, int z, int salt) {
        int h = x * 374761393 + y * 668265263 + z * 1442695041 + salt * 974634397;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Puts cx in the high 32 bits and cz in the low 32. The mask stops a negative cz from
     * sign-extending over cx, so cx=1, cz=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static boolean shelf(BlockState s) {
        return s.is(KhaenriahBlocks.BOOKSHELF.get());
    }

    /**
     * Keeps a cache of bookshelf positions around the player, rescanning at
     * most two stale chunk columns per tick and dropping columns that fall
     * out of range.
     */
    private static void tick(Minecraft mc) {
        // Clearing both caches here means the area is rescanned from scratch when the condition
        // holds again.
        if (mc.level == null || mc.player == null || !AfterlifeSkyFx.in(mc)) {
            SHELVES.clear();
            SCANNED.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // An arithmetic shift floors negative values too, so block -1 falls in column -1.
        int pcx = mc.player.getBlockX() >> 4;
        int pcz = mc.player.getBlockZ() >> 4;
        int done = 0;
        // Walks the 5x5 columns in dx-then-dz order and stops after two scans. When every column
        // is stale, the first tick scans (-2,-2) and (-2,-1).
        for (int dx = -RADIUS_CH; dx <= RADIUS_CH && done < 2; dx++) {
            for (int dz = -RADIUS_CH; dz <= RADIUS_CH && done < 2; dz++) {
                long k = key(pcx + dx, pcz + dz);
                Long last = SCANNED.get(k);
                // A column scanned within the last 100 ticks is skipped.
                if (last != null && now - last <= 100) {
                    continue;
                }
                scan(mc.level, pcx + dx, pcz + dz, k);
                // The time is recorded even for an unloaded column, so it is retried only after
                // 100 ticks.
                SCANNED.put(k, now);
                done++;
            }
        }
        // Drops columns more than 3 away on either axis, one column past the scan radius. The cast
        // of the long to int keeps the low 32 bits, which recovers cz.
        SHELVES.keySet().removeIf(packed -> Math.abs((int) (packed >> 32) - pcx) > 3
                || Math.abs((int) (long) packed - pcz) > 3);
        SCANNED.keySet().removeIf(packed -> Math.abs((int) (packed >> 32) - pcx) > 3
                || Math.abs((int) (long) packed - pcz) > 3);
    }

    // Per column it only walks sections whose palette maybeHas the shelf,
    // keeping roughly one shelf in 15 as a page source and picking an air
    // neighbour to drift from, so pages appear to lift off the shelves.
    private static void scan(ClientLevel level, int cx, int cz, long k) {
        if (!level.hasChunk(cx, cz)) {
            SHELVES.remove(k);
            return;
        }
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        List<Integer> out = new ArrayList<>();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            // skip sections that cannot contain a shelf
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifePagesFx::shelf)) {
                continue;
            }
            // Section index to section Y, then times 16 for the base block Y; section Y -4 gives
            // -64.
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (!shelf(sec.getBlockState(x, y, z))) {
                            continue;
                        }
                        int wx = (cx << 4) + x;
                        int wy = by + y;
                        int wz = (cz << 4) + z;
                        // The hash depends only on position, so every rescan keeps the same
                        // shelves.
                        if (hash(wx, wy, wz, 41) >= 0.065f) {
                            continue;
                        }
                        BlockPos at = new BlockPos(wx, wy, wz);
                        // UP is tried first and the first air neighbour wins; a shelf with no air
                        // neighbour among these five adds nothing.
                        for (Direction d : new Direction[]{Direction.UP, Direction.NORTH,
                                Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                            if (level.getBlockState(at.relative(d)).isAir()) {
                                out.add(wx + d.getStepX());
                                // Side cells are stored one lower, so with render's +1.2 they
                                // start 0.2 above the shelf's bottom, while top cells start 0.2
                                // above its top face.
                                out.add(wy + (d == Direction.UP ? 0 : -1));
                                out.add(wz + d.getStepZ());
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (out.isEmpty()) {
            SHELVES.remove(k);
        } else {
            SHELVES.put(k, out.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || SHELVES.isEmpty() || !AfterlifeSkyFx.in(mc)) {
            return;
        }
        cam = ctx.levelState().cameraRenderState.pos;
        float t = FxClock.sec();
        // one tuple per live page: {px, py, pz, alpha, yaw, flutter, seed}
        List<float[]> pages = new ArrayList<>();
        for (int[] list : SHELVES.values()) {
            // The i + 2 bound stops a partial trailing triple from being read.
            for (int i = 0; i + 2 < list.length && pages.size() < MAX; i += 3) {
                int x = list[i];
                int y = list[i + 1];
                int z = list[i + 2];
                if (cam.distanceToSqr(x + 0.5, y + 1.0, z + 0.5) > NEAR * NEAR) {
                    continue;
                }
                // Each source repeats every 14 to 24 seconds, with hash 43 offsetting its phase.
                // cyc counts finished cycles and p is the fraction of the current one.
                float period = 14f + 10f * hash(x, y, z, 42);
                float ph = t / period + hash(x, y, z, 43);
                int cyc = Mth.floor(ph);
                float p = ph - cyc;
                // Fades in over the first 15% and out over the last 20%; p=0.05 gives
                // smooth(0.333)=0.259, and p=0.5 gives 1.
                float alpha = smooth(p / 0.15f) * smooth((1 - p) / 0.2f);
                if (alpha < 0.02f) {
                    continue;
                }
                // These hashes use cyc in place of y, so each cycle gets a new radius from 1.2 to
                // 3.0, a new direction and a new start angle.
                float r = 1.2f + 1.8f * hash(x, cyc, z, 44);
                // w times period is 1.6 turns, so a page circles 1.6 times per cycle.
                float w = (hash(x, cyc, z, 45) < 0.5f ? 1 : -1)
                        * (float) (Math.PI * 2) / period * 1.6f;
                float th = w * p * period + hash(x, cyc, z, 46) * (float) (Math.PI * 2);
                // Subtracting the start-angle term shifts the circle so that at p=0 the page sits
                // exactly at the cell centre.
                double px = x + 0.5 + r * Mth.cos(th)
                        - r * Mth.cos(hash(x, cyc, z, 46) * (float) (Math.PI * 2));
                double pz = z + 0.5 + r * Mth.sin(th)
                        - r * Mth.sin(hash(x, cyc, z, 46) * (float) (Math.PI * 2));
                // Rises up to 2.6 blocks at mid-cycle and back down, plus a 0.25 bob.
                double py = y + 1.2 + 2.6 * Mth.sin(p * (float) Math.PI) + 0.25 * Mth.sin(t * 1.7f + x);
                // Dimmed further by the ash storm's visibility at the page position.
                alpha *= AshStormFx.visibility(px, py, pz);
                pages.add(new float[]{
                        (float) px, (float) py, (float) pz, alpha, th,
                        t * (1.1f + hash(x, y, z, 47)) + x, hash(x, y, z, 48)
                });
            }
        }
        if (pages.isEmpty()) {
            return;
        }
        // A new PoseStack starts at identity, which is why vtx supplies camera-relative
        // coordinates itself.
        ctx.submitNodeCollector().order(5)
                .submitCustomGeometry(new PoseStack(), FxTypes.haze(PAGE), (pose, buf) -> {
                    for (float[] pg : pages) {
                        page(pose, buf, pg);
                    }
                });
    }

    private static void page(PoseStack.Pose pose, VertexConsumer buf, float[] pg) {
        Vec3 c = new Vec3(pg[0], pg[1], pg[2]);
        // Adding a quarter turn to the orbit angle points fwd along the circle's tangent.
        float yaw = pg[4] + (float) (Math.PI / 2);
        float flutter = pg[5];
        float tilt = 0.5f + 0.6f * Mth.sin(flutter * 2.3f);
        float roll = 0.9f * Mth.sin(flutter * 1.3f);
        Vec3 fwd = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        Vec3 side = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // side and fwd are unit length and the roll and tilt mixes keep them unit, so each page is
        // 0.32 blocks square.
        Vec3 u = side.scale(Mth.cos(roll)).add(0, Mth.sin(roll), 0).scale(0.16);
        Vec3 v = fwd.scale(Mth.cos(tilt)).add(0, Mth.sin(tilt), 0).scale(0.16);
        // flatter pages are brighter; the tumble shades them down
        float sh = 0.7f + 0.3f * Math.abs(Mth.cos(roll)) * Math.abs(Mth.cos(tilt));
        float r = 0.86f * sh;
        float g = 0.80f * sh;
        float b = 0.72f * sh;
        float alpha = pg[3];
        Vec3 corner0 = c.subtract(u).subtract(v);
        Vec3 corner1 = c.add(u).subtract(v);
        Vec3 corner2 = c.add(u).add(v);
        Vec3 corner3 = c.subtract(u).add(v);
        // The second four vertices repeat the quad in reverse winding, so both faces draw whatever
        // the culling.
        vtx(pose, buf, corner0, 0, 1, r, g, b, alpha);
        vtx(pose, buf, corner1, 1, 1, r, g, b, alpha);
        vtx(pose, buf, corner2, 1, 0, r, g, b, alpha);
        vtx(pose, buf, corner3, 0, 0, r, g, b, alpha);
        vtx(pose, buf, corner3, 0, 0, r, g, b, alpha);
        vtx(pose, buf, corner2, 1, 0, r, g, b, alpha);
        vtx(pose, buf, corner1, 1, 1, r, g, b, alpha);
        vtx(pose, buf, corner0, 0, 1, r, g, b, alpha);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p,
                            float u, float v, float r, float g, float b, float a) {
        // Light 0xF000F0 is full brightness, and the normal is fixed upward.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(pose, 0, 1f, 0);
    }
}
