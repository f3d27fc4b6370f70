package dev.mian.ronova.ability;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Procedurally placed ruin structures. Each builder places its blocks and returns the box it
 * touched as {minX, minY, minZ, maxX, maxY, maxZ}.
 */
public final class RonovaAfterlife {
    private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState GOLD = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
    private static final BlockState FIRE = RonovaAfterlife.FLAME;
    /**
     * The builders read their heading from these fields rather than from a parameter, so these
     * must hold the wanted value before each call.
     */
    private static boolean ORIENT_X;
    private static int ORIENT_D;
    private static final BlockState BRONZE;
    private static final BlockState CHAIN_Y;

    private static int[] grandStair(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        int d = ORIENT_D;
        // ORIENT_D 0, 1, 2 and 3 step along +x, -x, +z and -z. Any other value leaves both dx and
        // dz at 0.
        int dx = d == 0 ? 1 : d == 1 ? -1 : 0, dz = d == 2 ? 1 : d == 3 ? -1 : 0;
        // Across is the heading turned a quarter, so heading (1, 0) gives across (0, 1).
        int px = -dz, pz = dx;                          // across
        BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, dir(dx, dz))
                .setValue(StairBlock.HALF, Half.BOTTOM);
        // two flights between three landings
        final int R0 = 8, R1 = 24, R2 = 32, R3 = 46, RISE = 53, HW = 12, BROKEN = 32 + (int) (hash(chunkX, chunkZ, 531) * 10);
        // For hash in [0, 1), BROKEN lands in 32..41, so the six-tread gap starts on the upper
        // flight and may reach t = 46, the first block of the top landing. brokenW picks the side;
        // only columns with w * brokenW > 2 (3..12 on that side) can drop.
        final int brokenW = hash(chunkX, chunkZ, 532) < 0.5F ? -1 : 1;   // which side the rotten treads break
        // Heights along t: 0..7 sit at yb, 8..23 climb to yb + 16, the landing at 24..31 stays
        // there, 32..45 climb to yb + 30, and 46..53 form the top landing.
        for (int t = 0; t <= RISE; t++) {
            int y;
            boolean stair;
            if (t < R0)       { y = yb;                  stair = false; }
            else if (t < R1)  { y = yb + (t - R0 + 1);   stair = true;  }
            else if (t < R2)  { y = yb + (R1 - R0);      stair = false; }  // first landing
            else if (t < R3)  { y = yb + (R1 - R0) + (t - R2 + 1); stair = true; }
            else              { y = yb + (R1 - R0) + (R3 - R2); stair = false; } // top landing
            for (int w = -HW; w <= HW; w++) {
                // These columns get no tread, headroom or fill, so the well stays open below. The
                // |w| == 2 parapet lines it.
                if (t >= R0 && t < R1 && Math.abs(w) <= 1) continue;   // open well down the first flight
                // rotten-step gap down one outer side of the upper run
                if (t >= BROKEN && t < BROKEN + 6 && w * brokenW > 2 && hash(x + t, z + w, 533) < 0.7F) continue;
                int bx = x + dx * t + px * w, bz = z + dz * t + pz * w;
                boolean parapet = Math.abs(w) == HW || (t >= R0 && t < R1 && Math.abs(w) == 2);
                if (parapet) {
                    set(level, bx, y, bz, WALL_SMOOTH);
                    set(level, bx, y - 1, bz, GOLD);
                    // the rail has a few missing posts
                    if (hash(bx, bz, 534) > 0.1F)
                        set(level, bx, y + 1, bz, Math.floorMod(t, 6) == 0 ? GOLD : RAIL);
                } else {
                    set(level, bx, y, bz, stair ? st : (Math.abs(w) == HW - 1 || (Math.floorMod(t, 8) == 0 && !stair)
                            ? FLOOR_DARK : FLOOR));              // darkened seams
                    // Four blocks of air go above every tread and landing, so whatever the stair
                    // cuts through leaves headroom.
                    for (int o = 1; o <= 4; o++) set(level, bx, y + o, bz, AIR);
                    if (!stair && hash(bx, bz, 535) < 0.05F) litter(level, bx, y + 1, bz);
                }
                // fill below the walk, deeper under the middle
                int depth = 2 + (int) (hash(bx, bz, 536) * 4) + (Math.abs(w) < 4 ? 3 : 0);
                // Fill is 2..5 deep under the outer columns and 5..8 deep where |w| < 4.
                for (int o = 1; o <= depth; o++) set(level, bx, y - o, bz, WALL);
            }
            // Piers stand at t = 6, 18, 30 and 42, eight blocks either side of the centre line.
            // Each is 3 by 3, starts three blocks under the walk, and goes down to 12..25 below
            // it.
            if (Math.floorMod(t, 12) == 6) {                // a pair of support piers
                for (int side = -1; side <= 1; side += 2) {
                    int bx = x + dx * t + px * side * 8, bz = z + dz * t + pz * side * 8;
                    int pier = 12 + (int) (hash(bx, bz, 537) * 14);
                    for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
                        for (int o = 3; o <= pier; o++)
                            set(level, bx + a, y - o, bz + b, a == 0 && b == 0 ? WALL_SMOOTH : WALL);
                }
            }
        }
        // a bonfire on both outer corners of the bottom, middle and top landings
        for (int t : new int[]{0, R2 - 1, RISE}) for (int side = -1; side <= 1; side += 2) {
            // These heights must match the t loop: t = 0, 31 and 53 lie on the landings at yb, yb
            // + 16 and yb + 30.
            int yy = t == 0 ? yb : t == R2 - 1 ? yb + (R1 - R0) : yb + (R1 - R0) + (R3 - R2);
            set(level, x + dx * t + px * side * HW, yy + 2, z + dz * t + pz * side * HW, GOLD);
            set(level, x + dx * t + px * side * HW, yy + 3, z + dz * t + pz * side * HW, FIRE);
        }
        int ex = x + dx * RISE, ez = z + dz * RISE;
        // Only one of dx and dz is non-zero, so widening both axes by HW covers the width. The top
        // is the top landing plus its four blocks of headroom.
        return new int[]{Math.min(x, ex) - HW, yb - 20, Math.min(z, ez) - HW,
                Math.max(x, ex) + HW, yb + (R1 - R0) + (R3 - R2) + 4, Math.max(z, ez) + HW};
    }

    private static int[] belfry(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        // a square floor with a low edge wall
        final int HALF = 7;
        for (int a = -HALF; a <= HALF; a++) for (int b = -HALF; b <= HALF; b++) {
            int m = Math.max(Math.abs(a), Math.abs(b));
            if (m == HALF && hash(x + a, z + b, 540) < 0.5F) continue;      // gaps in the edge wall
            set(level, x + a, yb, z + b, m == HALF ? WALL_SMOOTH : (a == 0 || b == 0 ? FLOOR_DARK : FLOOR));
            // Fill is 2..3 deep at the rim and 5..6 deep at the centre, with a gold course
            // directly under the rim.
            for (int o = 1; o <= 2 + (HALF - m) / 2 + (int) (hash(x + a, z + b, 541) * 2); o++)
                set(level, x + a, yb - o, z + b, o == 1 && m == HALF ? GOLD : WALL);
        }
        // four corner piers, some broken short
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            // About a quarter of the piers lose 4..11 blocks off the yb + 30 top. A shortened pier
            // ends below the frame and may miss the gold band at yb + 27.
            int top = (yb + 30) - (hash(x + sa, z + sb, 542) < 0.25F ? 4 + (int) (hash(x, z + sa * sb, 543) * 8) : 0);
            // a and b only step toward +, so the 2 by 2 piers cover x - 5..x - 4 and x + 5..x + 6.
            // The frame's k = -5..6 spans both.
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++)
                for (int y = yb + 1; y <= top; y++)
                    set(level, x + sa * (HALF - 2) + a, y, z + sb * (HALF - 2) + b,
                            y == yb + 3 || y == (yb + 30) - 3 ? GOLD : WALL_SMOOTH);
        }
        // the top frame on the piers, with a beam across the middle
        for (int k = -5; k <= 6; k++) {
            for (int side = -1; side <= 1; side += 2) {
                set(level, x + k, yb + 30, z + side * 5, WALL_SMOOTH);
                set(level, x + k, yb + 31, z + side * 5, GOLD);
                set(level, x + side * 5, yb + 30, z + k, WALL_SMOOTH);
                set(level, x + side * 5, yb + 31, z + k, GOLD);
            }
            set(level, x + k, yb + 31, z, WALL_SMOOTH);
        }
        // two bells hang from the beam on chains; the second is sometimes missing
        int[] bellX = {x - 3, x + 3};
        for (int b = 0; b < 2; b++) {
            // The first bell is always placed. The second is skipped when the chunk draw is under
            // 0.4.
            if (b == 1 && hash(chunkX, chunkZ, 544) < 0.4F) continue;
            // A chain length of 3..7 puts the cap at yb + 23..yb + 27, with chain from just above
            // it up to just under the beam at yb + 31.
            int chainLen = 3 + (int) (hash(chunkX, chunkZ, 545 + b) * 5);
            int by = yb + 30 - chainLen;
            for (int y = by + 1; y <= yb + 30; y++) set(level, bellX[b], y, z, CHAIN_Y);
            bell(level, bellX[b], by, z, false);
        }
        // a fallen bell on the floor
        bell(level, x + 2, yb + 1, z + 3, true);
        leafPatch(level, x - 3, yb + 1, z + 2, 2, 548);
        // yb - 6 is the deepest centre fill, and yb + 32 is one above the frame's gold and the
        // beam.
        return new int[]{x - HALF, yb - 6, z - HALF, x + HALF, yb + 32, z + HALF};
    }

    /** A bronze bell, hanging down from (x, y, z) or lying on its side. */
    private static void bell(ServerLevel level, int x, int y, int z, boolean lying) {
        // A hanging bell is the cap at y, two 3 by 3 courses below it, then a 5 by 5 ring at y - 3
        // with the clapper in its centre.
        if (!lying) {
            set(level, x, y, z, BRONZE);                                   // cap
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                set(level, x + a, y - 1, z + b, BRONZE);
                set(level, x + a, y - 2, z + b, BRONZE);
            }
            for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++)
                if (Math.max(Math.abs(a), Math.abs(b)) == 2) set(level, x + a, y - 3, z + b, BRONZE);
            set(level, x, y - 3, z, GOLD);                                 // the clapper
            return;
        }
        // A lying bell has a 3 by 3 body two deep at z and z + 1, then a 5 by 5 rim outline
        // covering rows y..y + 4 at z + 2.
        for (int a = -1; a <= 1; a++) for (int b = 0; b <= 2; b++) {
            set(level, x + a, y + b, z, BRONZE);
            set(level, x + a, y + b, z + 1, BRONZE);
        }
        for (int a = -2; a <= 2; a++) for (int b = -1; b <= 3; b++)
            if ((Math.abs(a) == 2 || b == -1 || b == 3) && y + b >= 0) set(level, x + a, y + b + 1, z + 2, BRONZE);
        set(level, x, y + 3, z - 1, BRONZE);
    }

    private static int[] aqueduct(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        boolean alongX = ORIENT_X;
        // Across is the heading with x and z swapped, so the aqueduct runs only along x or z.
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        final int TIERS = 2;
        final int TIER_H = 18;
        final int SPAN = 10;
        int len = 96 + (int) (hash(chunkX, chunkZ, 551) * 25);   // 96..120 blocks
        // The run is centred on (x, z): with len 100 it goes from x - 50 to x + 50, which is len +
        // 1 blocks.
        int x0 = x - dx * len / 2, z0 = z - dz * len / 2;
        // The lower tier spans yb - 36..yb - 18 and the upper spans yb - 18..yb - 2, so they share
        // one row. The wall under the deck at yb - 1 sits directly on the upper tier.
        int[] tierBase = {yb - 36, yb - 18};
        int[] tierH = {TIER_H, TIER_H - 2};
        for (int t = 0; t <= len; t++) {
            // Each 10-block span starts with a 3-block pillar at s = 0..2.
            int span = t / SPAN, s = Math.floorMod(t, SPAN);
            boolean pillar = s < 3;
            for (int tier = 0; tier < TIERS; tier++) {
                // an arch of a tier may have fallen, leaving its pillar
                boolean gone = hash(chunkX + span, chunkZ + tier, 552) < (tier == 0 ? 0.12F : 0.25F);
                // A fallen arch keeps its pillar, so the piers stay in line.
                if (gone && !pillar) continue;
                int base = tierBase[tier];
                int top = base + tierH[tier];
                // At s = 6 the masonry starts at top - 9. At s = 3 or 9 it starts at top - 4,
                // since 4.8 rounds to 5. The max with base keeps it inside the tier.
                int archBottom = top - 9 + Math.round(Math.abs(s - 6) * 1.6F);
                for (int w = -2; w <= 2; w++) {
                    int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                    int from = pillar ? base : Math.max(base, archBottom);
                    // Such a column keeps only its top four rows, top - 3..top.
                    if (gone && pillar && hash(bx, bz, 553) < 0.5F) from = top - 3;   // a snapped pier stump
                    for (int y = from; y <= top; y++) {
                        boolean rail = (y == top || y == base + 1) && Math.abs(w) == 2;
                        set(level, bx, y, bz, rail ? GOLD
                                : (pillar && Math.abs(w) == 2 ? WALL_SMOOTH : ((y + t) % 7 == 0 ? WALL : WALL_LIT)));  // dark seams
                    }
                }
            }
            // the deck, missing over some arches
            boolean topGone = hash(chunkX + span, chunkZ + TIERS, 552) < 0.20F && !pillar;
            // Using chunkZ + TIERS gives the deck its own per-span draw on the tiers' salt. Pillar
            // blocks always keep their deck. Skipping here is safe because the deck is the last
            // step for this t.
            if (topGone) continue;
            // The deck is 7 wide, one block wider each side than the 5-wide arches, with the rail
            // on |w| == 3.
            for (int w = -3; w <= 3; w++) {
                int bx = x0 + dx * t + px * w, bz = z0 + dz * t + pz * w;
                if (Math.abs(w) == 3) {
                    // edge with a rail, gold every fifth block
                    set(level, bx, yb, bz, WALL_SMOOTH);
                    set(level, bx, yb + 1, bz, Math.floorMod(t, 5) == 0 ? GOLD : RAIL);
                } else {
                    set(level, bx, yb, bz, Math.abs(w) == 2 ? FLOOR_DARK : FLOOR);   // darkened stringcourses
                    for (int o = 1; o <= 3; o++) set(level, bx, yb + o, bz, AIR);
                    if (hash(bx, bz, 554) < 0.08F) litter(level, bx, yb + 1, bz);
                }
                set(level, bx, yb - 1, bz, WALL);   // under the deck
            }
        }
        int ex = x0 + dx * len, ez = z0 + dz * len;
        return new int[]{Math.min(x0, ex) - 3, yb - 36, Math.min(z0, ez) - 3,
                Math.max(x0, ex) + 3, yb + 2, Math.max(z0, ez) + 3};
    }

    private static int[] throne(ServerLevel level, int chunkX, int chunkZ, int x, int yb, int z) {
        // a stepped dais rising toward the middle, with gold rings at the steps
        final int HALF = 12;
        for (int a = -HALF; a <= HALF; a++) for (int b = -HALF; b <= HALF; b++) {
            int m = Math.max(Math.abs(a), Math.abs(b));
            // The steps are m 11..12 at yb + 1, m 9..10 at yb + 2, and m 0..8 at yb + 3. Gold at m
            // = 12, 10 and 8 marks each step's outer edge.
            int y = m >= HALF - 1 ? yb + 1 : (m >= HALF - 3 ? yb + 2 : yb + 3);
            if (m == HALF && hash(x + a, z + b, 560) < 0.45F) continue;     // a broken outer edge
            set(level, x + a, y, z + b, m == HALF || m == HALF - 2 || m == HALF - 4
                    ? GOLD : ((a == 0 || b == 0) && m > 2 ? FLOOR_DARK : FLOOR));
            // Fill is 3..4 deep at the edge and 9..10 deep under the centre.
            for (int o = 1; o <= 3 + (HALF - m) / 2 + (int) (hash(x + a, z + b, 561) * 2); o++)
                set(level, x + a, y - o, z + b, WALL);
            // Litter goes only on the top step, where m < 8.
            if (m < HALF - 4 && hash(x + a, z + b, 562) < 0.05F) litter(level, x + a, y + 1, z + b);
        }
        int ty = yb + 4;
        // the throne: seat and a tall back trimmed in gold
        for (int a = -1; a <= 1; a++) {
            set(level, x + a, ty, z - 7, WALL_SMOOTH);
            set(level, x + a, ty, z - 6, WALL_SMOOTH);
            set(level, x + a, ty + 1, z - 7, a == 0 ? GOLD : WALL_SMOOTH);
            for (int y = ty + 1; y <= ty + 6; y++)
                set(level, x + a, y, z - 8, (a == 0 && y == ty + 6) || (Math.abs(a) == 1 && y >= ty + 4) ? GOLD : WALL_SMOOTH);
        }
        // the crest and the armrests
        set(level, x, ty + 7, z - 8, GOLD); set(level, x - 2, ty + 1, z - 7, GOLD); set(level, x + 2, ty + 1, z - 7, GOLD);
        // The 4 by 4 base covers x - 2..x + 1 and z - 13..z - 10, so it is centred on a half
        // block. The 0.5 shift picks out its outer ring for gold.
        for (int a = -2; a <= 1; a++) for (int b = -2; b <= 1; b++) {
            set(level, x + a, ty, z - 11 + b, WALL_SMOOTH);
            set(level, x + a, ty + 1, z - 11 + b, Math.max(Math.abs(a + 0.5), Math.abs(b + 0.5)) > 1 ? GOLD : WALL_SMOOTH);
        }
        // a column behind the throne, with a cross-bar and hanging side posts
        for (int y = ty + 2; y <= ty + 11; y++) for (int a = -1; a <= 0; a++) for (int b = -1; b <= 0; b++)
            set(level, x + a, y, z - 11 + b, WALL_SMOOTH);
        // The bar runs x - 3..x + 2 around the same half-block centre, and its two end blocks are
        // gold.
        for (int a = -3; a <= 2; a++) {
            set(level, x + a, ty + 10, z - 11, WALL_SMOOTH);
            set(level, x + a, ty + 10, z - 12, WALL_SMOOTH);
            set(level, x + a, ty + 11, z - 11, Math.abs(a + 0.5) > 2 ? GOLD : WALL_SMOOTH);
        }
        for (int y = ty + 5; y <= ty + 9; y++) {
            set(level, x - 3, y, z - 11, WALL_SMOOTH);
            set(level, x + 2, y, z - 11, WALL_SMOOTH);
        }
        // the column's top and its gold tip
        for (int y = ty + 12; y <= ty + 13; y++) for (int a = -1; a <= 0; a++) for (int b = -1; b <= 0; b++)
            set(level, x + a, y, z - 11 + b, WALL_SMOOTH);
        set(level, x - 1, ty + 14, z - 12, GOLD); set(level, x, ty + 14, z - 12, GOLD); set(level, x - 1, ty + 15, z - 12, GOLD);
        // three fallen beams, each broken by a gap
        for (int k = 0; k < 3; k++) {
            // The beam centre falls in x - 6..x + 5 and z + 1..z + 8, in front of the throne. len
            // is 8..12 and gap is 3..5.
            int cxx = x + (int) ((hash(chunkX, chunkZ, 563 + k) * 2 - 1) * 6);
            int czz = z + 1 + (int) (hash(chunkX, chunkZ, 566 + k) * 8);
            boolean ax = hash(chunkX, chunkZ, 569 + k) < 0.5F;
            int len = 8 + (int) (hash(chunkX, chunkZ, 572 + k) * 5);
            int gap = 3 + (int) (hash(chunkX, chunkZ, 575 + k) * 3);
            for (int t = 0; t < len; t++) {
                // gap + 1 is at most 6 and len - 1 is at least 7, so the gap never removes a gold
                // end.
                if (t == gap || t == gap + 1) continue;
                for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++)
                    set(level, cxx + (ax ? t : a), ty + b, czz + (ax ? a : t),
                            t == 0 || t == len - 1 ? GOLD : WALL_SMOOTH);
            }
        }
        // a broken pillar in one corner
        for (int y = ty; y <= ty + 5; y++) {
            set(level, x + 7, y, z + 7, WALL_SMOOTH); set(level, x + 8, y, z + 7, WALL_SMOOTH);
            set(level, x + 7, y, z + 8, WALL_SMOOTH); set(level, x + 8, y, z + 8,
                    y < ty + 4 ? WALL_SMOOTH : AIR);
        }
        // The two -z fires sit at z - 10, three blocks further back than the pair at z + 7.
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            set(level, x + sa * 7, ty, z + sb * 7 - (sb < 0 ? 3 : 0), GOLD);
            set(level, x + sa * 7, ty + 1, z + sb * 7 - (sb < 0 ? 3 : 0), FIRE);
        }
        // The top is one above the gold tip at ty + 15.
        return new int[]{x - HALF, yb - 10, z - HALF, x + HALF, ty + 16, z + HALF};
    }

    private static int[] chainBridge(ServerLevel level, int chunkX, int chunkZ, int x, int y, int z) {
        boolean alongX = ORIENT_X;
        int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1, px = dz, pz = dx;
        // D is 40..60.
        int D = 40 + (int) (hash(chunkX, chunkZ, 581) * 21);   // span between the towers
        int x0 = x - dx * D / 2, z0 = z - dz * D / 2;
        // a tower at each end
        tower(level, x0 - 2, z0 - 2, y, 5, 22, false);
        tower(level, x0 + dx * D - 2, z0 + dz * D - 2, y, 5, 22, false);
        // a landing in each tower, with a doorway cleared toward the deck
        for (int side = 0; side <= 1; side++) {
            int tx = x0 + dx * D * side, tz = z0 + dz * D * side;
            // sg points from each tower toward the other one, so the doorway opens onto the deck.
            int sg = side == 0 ? 1 : -1;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) set(level, tx + a, y, tz + b, FLOOR);
            for (int w = -1; w <= 1; w++) for (int o = 1; o <= 3; o++)
                set(level, tx + dx * 2 * sg + px * w, y + o, tz + dz * 2 * sg + pz * w, AIR);
        }
        // tb falls at 0.55..0.75 of the span; with D = 40 it is 22..29.
        int tb = (int) (D * (0.55F + hash(chunkX, chunkZ, 582) * 0.2F));
        // Starting at 3 and stopping at D - 3 keeps the deck off the tower landings.
        for (int t = 3; t <= D - 3; t++) {
            // sag is 0 at the ends and 1 at mid-span. At mid-span the deck drops to y - 6 and the
            // rope falls from y + 18 to y + 4.
            float u = (float) t / D, sag = 4 * u * (1 - u);   // a parabola standing in for a catenary
            int deckY = y - Math.round(6 * sag), ropeY = y + 18 - Math.round(14 * sag);
            int bx = x0 + dx * t, bz = z0 + dz * t;
            // the hand ropes on both sides
            for (int side = -1; side <= 1; side += 2) set(level, bx + px * side * 2, ropeY, bz + pz * side * 2, rope(dx, dz));
            // between the broken stretch and the last few blocks the deck is gone
            boolean deck = t < tb || t > D - 9;
            // This is tested before deck, so the broken stretch wins wherever the two overlap. It
            // spans tb..tb + 6 and sinks 2 per block, ending 12 below the deck.
            if (t >= tb && t < tb + 7) {
                // a broken stretch dropping away in steps
                int hy = deckY - (t - tb) * 2;
                for (int w = -1; w <= 1; w++)
                    if (!(hash(bx + w, bz, 583) < 0.35F)) set(level, bx + px * w, hy, bz + pz * w, FLOOR);
                if (Math.floorMod(t, 2) == 0)
                    for (int yy = hy + 1; yy < ropeY; yy++)
                        set(level, bx + px * 2, yy, bz + pz * 2, CHAIN_Y);
            } else if (deck) {
                for (int w = -1; w <= 1; w++) {
                    set(level, bx + px * w, deckY, bz + pz * w, w == 0 ? FLOOR : FLOOR_DARK);   // darker edges
                    for (int o = 1; o <= 3; o++) set(level, bx + px * w, deckY + o, bz + pz * w, AIR);
                }
                // on every other block, posts with chains up to the rope
                if (Math.floorMod(t, 2) == 0)
                    for (int side = -1; side <= 1; side += 2) {
                        set(level, bx + px * side * 2, deckY, bz + pz * side * 2, WALL_SMOOTH);
                        // The chains stop one block below the rope.
                        for (int yy = deckY + 1; yy < ropeY; yy++)
                            set(level, bx + px * side * 2, yy, bz + pz * side * 2, CHAIN_Y);
                    }
                if (hash(bx, bz, 584) < 0.06F) litter(level, bx, deckY + 1, bz);
            }
        }
        int ex = x0 + dx * D, ez = z0 + dz * D;
        return new int[]{Math.min(x0, ex) - 3, y - 30, Math.min(z0, ez) - 3,
                Math.max(x0, ex) + 3, y + 24, Math.max(z0, ez) + 3};
    }

}
