package dev.mian.ronova.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class RonovaAfterlife {

    // masonry for floors and walls
    private static final BlockState FLOOR       = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState FLOOR_DARK  = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL        = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState WALL_LIT    = Blocks.TUFF_BRICKS.defaultBlockState();
    private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    // gold trim: rims, bands and the altar top
    private static final BlockState GOLD        = Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState();
    // balustrade along open edges
    private static final BlockState RAIL        = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();

    // persistent leaves, used for ash heaps and blossom clouds
    private static final BlockState HEAP  = Blocks.RED_POPLAR_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);
    private static final BlockState TRUNK = Blocks.CHERRY_WOOD.defaultBlockState();

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState GLOW = RonovaAfterlife.FLAME;       // light on the apex and the altar
    private static final BlockState FIRE  = RonovaAfterlife.FLAME;
    private static final BlockState ALTAR;

    private static int[] inverted(ServerLevel level, int ci, int cj, int x, int y, int z) {
        final int w = 7;                       // shaft width
        // c = 3 centres the 7-wide shaft on x, z, so it spans x - 3..x + 3.
        final int c = w / 2;
        // The shaft is 30..50 blocks tall.
        int hgt = 30 + (int) (hash(ci, cj, 590) * 21f);
        for (int a = -6; a <= 6; a++) {
            for (int b = -6; b <= 6; b++) {
                int m = Math.max(Math.abs(a), Math.abs(b));    // square ring
                // The outer rings thin out: cells on ring 5 are dropped with chance 0.35 and on
                // ring 6 with 0.70.
                if (m >= 5 && hash(x + a, z + b, 591) < (m - 4) * 0.35f) continue;
                set(level, x + a, y, z + b, m == 6 ? WALL_SMOOTH : FLOOR);
                set(level, x + a, y + 1, z + b, m == 6 ? GOLD : WALL);
                if (m == 6 && hash(x + a, z + b, 592) < 0.5f)
                    set(level, x + a, y - 1, z + b, RAIL);
            }
        }

        // hollow shaft hanging below the platform, with window slits and gold bands
        for (int a = 0; a < w; a++) {
            for (int b = 0; b < w; b++) {
                boolean shell = a == 0 || b == 0 || a == w - 1 || b == w - 1;
                if (!shell) continue;
                boolean corner = (a == 0 || a == w - 1) && (b == 0 || b == w - 1);
                int along = a == 0 || a == w - 1 ? b : a;   // position along the wall
                // About 40% of shell columns stop up to 7 blocks short, which makes the bottom
                // ragged.
                int bottom = y - hgt + (hash(x + a, z + b, 593) < 0.4f ? (int) (hash(x + a, z + b, 594) * 8f) : 0);
                for (int yy = y - 1; yy >= bottom; yy--) {
                    int rel = y - yy;
                    // Windows run down the middle column of each face (along == c), from 3 below
                    // the platform to 6 above the tip. A solid course is left wherever rel is a
                    // multiple of 7.
                    boolean win = !corner && along == c && rel >= 3 && rel <= hgt - 6 && Math.floorMod(rel, 7) != 0;
                    set(level, x + a - c, yy, z + b - c, win ? AIR
                            : corner ? WALL_SMOOTH
                            : rel == 2 || rel == hgt - 3 ? GOLD : (rel + along) % 9 == 0 ? WALL_LIT : WALL);
                }
            }
        }

        // column hanging under the tip of the shaft
        for (int yy = y - hgt - 1; yy >= y - hgt - 4; yy--)
            set(level, x, yy, z, yy == y - hgt - 4 ? GOLD : WALL_SMOOTH);

        // floating landing platform off one side, across empty air
        int sx = x + 14 + (int) (hash(ci, cj, 595) * 6f);
        int sz = z - 4 + (int) (hash(ci, cj, 596) * 9f);
        int sy = y - 10 - (int) (hash(ci, cj, 597) * 20f);
        int r = 6;
        for (int a = -r; a <= r; a++)
            for (int b = -r; b <= r; b++) {
                // Noise of ±0.25 on the normalised radius makes the outline ragged. d above 0.78
                // is the rim.
                float d = (float) Math.sqrt(a * a + b * b) / r + (hash(sx + a, sz + b, 598) - 0.5f) * 0.5f;
                if (d > 1f) continue;
                set(level, sx + a, sy, sz + b, d > 0.78f ? WALL_SMOOTH : FLOOR);
                // Thickness runs from 1 at the rim to 6 at the centre: d = 0 gives 1 + round(4.8)
                // = 6.
                int depth = 1 + Math.round((1f - d) * r * 0.8f);
                for (int o = 1; o <= depth; o++)
                    set(level, sx + a, sy + o, sz + b, o == 1 && d > 0.78f ? GOLD : WALL);
            }

        // The box order is {minX, minY, minZ, maxX, maxY, maxZ}, and damage reads it in that
        // order.
        return new int[]{x - 6, y - hgt - 4, z - 6, x + 20, y + 1, z + 6};
    }

    private static int[] dome(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        // R ranges over 15..20.
        int R = 15 + (int) (hash(ci, cj, 600) * 6f);
        // gone picks one of eight 45° wedges.
        int gone = (int) (hash(ci, cj, 601) * 8f);               // a collapsed wedge
        for (int a = -R; a <= R; a++)
            for (int b = -R; b <= R; b++) {
                float d = (float) Math.sqrt(a * a + b * b);
                if (d > R - 1) continue;
                int ring = (int) d;
                set(level, x + a, yb, z + b, ring == R - 2 ? WALL_SMOOTH : ring % 4 == 0 ? FLOOR_DARK : FLOOR);
                // Shell thickness runs from about 2 blocks at the rim to 10 or 11 at the centre:
                // at d = 0 it is 2 + 8 + 0..1.
                for (int o = 1; o <= 2 + Math.round((R - d) / R * 8f) + (int) (hash(x + a, z + b, 602) * 2f); o++)
                    set(level, x + a, yb - o, z + b, o == 1 && ring == R - 2 ? GOLD : WALL);
                if (ring > 5 && ring < R - 3 && hash(x + a, z + b, 603) < 0.05f)   // rubble on the floor
                    litter(level, x + a, yb + 1, z + b);
            }
        // eight ribs from the rim up to the apex; the two in the collapsed
        // wedge are only stubs. Gold at the foot of each rib
        for (int k = 0; k < 8; k++) {
            // The collapsed wedge spans two ribs. (gone + 1) % 8 wraps, so gone == 7 pairs rib 7
            // with rib 0.
            boolean skip = k == gone || k == (gone + 1) % 8;
            double ang = Math.PI * 2 * k / 8;
            // The 0.01 slack lets the accumulated 0.02 steps still reach π/2 at the apex. Stub
            // ribs stop once e passes 0.25 rad.
            for (double e = 0; e <= Math.PI / 2 + 0.01 && !(skip && e > 0.25); e += 0.02) {
                double rr = R * Math.cos(e);
                int bx = x + (int) Math.round(rr * Math.cos(ang));
                int by = yb + (int) Math.round(R * Math.sin(e));
                int bz = z + (int) Math.round(rr * Math.sin(ang));
                // Above 1.2 rad, about 30% of rib points are dropped to roughen the crown.
                if (e > 1.2 && (skip || hash(bx + by, bz, 604) < 0.3f)) continue;   // ragged top
                set(level, bx, by, bz, e < 0.1 ? GOLD : WALL_SMOOTH);
                set(level, bx, by + 1, bz, WALL_SMOOTH);                // two thick, it is stone
            }
        }
        // horizontal rings at a few latitudes, gold at the base, open at the wedge
        for (double e : new double[]{0, Math.PI / 6, Math.PI / 3, Math.PI * 0.45}) {
            double rr = R * Math.cos(e);
            int by = yb + (int) Math.round(R * Math.sin(e));
            // Steps of 0.01 rad move at most 0.2 blocks at R = 20, so the ring has no holes.
            for (double ang = 0; ang < Math.PI * 2; ang += 0.01) {
                // ang / (π/4) is the 45° wedge index 0..7, numbered the same way as rib k. The
                // ring therefore opens over exactly the two wedges whose ribs are stubs.
                if ((int) (ang / (Math.PI / 4)) == gone || (int) (ang / (Math.PI / 4)) == (gone + 1) % 8) continue;
                // Every ring except the base loses about 15% of its points, since π/6 already
                // exceeds 0.5.
                if (e > 0.5 && hash((int) (ang * 100), by, 605) < 0.15f) continue;
                set(level, x + (int) Math.round(rr * Math.cos(ang)), by, z + (int) Math.round(rr * Math.sin(ang)),
                        e == 0 ? GOLD : WALL);
            }
        }
        // apex ornament
        if (hash(ci, cj, 606) < 0.5f) set(level, x, yb + R + 1, z, GLOW);
        // altar dais at the centre: tiered, gold at the waist, lit above
        for (int a = -3; a <= 3; a++)
            for (int b = -3; b <= 3; b++) {
                int m = Math.max(Math.abs(a), Math.abs(b));
                set(level, x + a, yb + 1, z + b, m == 3 ? GOLD : FLOOR_DARK);
                if (m <= 2) set(level, x + a, yb + 2, z + b, m == 2 ? WALL_SMOOTH : FLOOR_DARK);
            }
        set(level, x - 1, yb + 3, z, ALTAR); set(level, x, yb + 3, z, ALTAR); set(level, x + 1, yb + 3, z, ALTAR);
        set(level, x - 1, yb + 4, z, AIR); set(level, x, yb + 4, z, GOLD); set(level, x + 1, yb + 4, z, AIR);
        set(level, x, yb + 5, z, GLOW);
        for (int sa = -1; sa <= 1; sa += 2) for (int sb = -1; sb <= 1; sb += 2) {
            set(level, x + sa * 5, yb + 1, z + sb * 5, WALL_SMOOTH);       // pedestal posts
            set(level, x + sa * 5, yb + 2, z + sb * 5, GOLD);
            set(level, x + sa * 5, yb + 3, z + sb * 5, FIRE);
        }
        // a couple of ash heaps breaking the order
        leafPatch(level, x + 7, yb + 1, z - 6, 2, 607);
        leafPatch(level, x - 8, yb + 1, z + 4, 2, 608);
        return new int[]{x - R, yb - 12, z - R, x + R, yb + R + 2, z + R};
    }

    /** Knocks a few ragged holes into a structure's box, near its side faces. */
    private static void damage(ServerLevel level, int[] b, int ci, int cj) {
        // This gives 3 to 6 bites.
        int n = 3 + (int) (hash(ci, cj, 320) * 4f);
        for (int k = 0; k < n; k++) {
            int sx = b[3] - b[0], sy = b[4] - b[1], sz = b[5] - b[2];
            float fx = hash(ci, cj, 321 + k);
            float fz = hash(ci, cj, 331 + k);
            // push each bite out towards one of the four sides
            if (hash(ci, cj, 341 + k) < 0.5f) fx = fx < 0.5f ? 0.05f : 0.95f;
            else fz = fz < 0.5f ? 0.05f : 0.95f;
            int cx = b[0] + (int) (fx * sx);
            // Bite centres stay at least 6 above the box floor and about 6 below its top. Math.max
            // keeps the range at 1 or more for boxes shorter than 13.
            int cy = b[1] + 6 + (int) (hash(ci, cj, 351 + k) * Math.max(1, sy - 12));
            int cz = b[2] + (int) (fz * sz);
            // Salts step by 3 because bite uses salt, salt + 1 and salt + 2.
            bite(level, cx, cy, cz, 5 + (int) (hash(ci, cj, 361 + k) * 8f), 370 + k * 3);
        }
    }

    /** Carves a noisy sphere out of anything solid, leaving some debris on its lower floor. */
    private static void bite(ServerLevel level, int cx, int cy, int cz, int r, int salt) {
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    float d = (float) Math.sqrt(x * x + y * y + z * z) / r
                            + (hash(cx + x + y, cz + z - y, salt) - 0.5f) * 0.45f;
                    if (d > 1f) continue;
                    BlockPos at = new BlockPos(cx + x, cy + y, cz + z);
                    // Cells that were already empty are left alone and never receive debris.
                    if (bget(level, at).isAir()) continue;
                    set(level, cx + x, cy + y, cz + z, AIR);
                    // The loops run y upwards, so the cell below has already been carved. Debris
                    // only lands where that cell is still solid, which means on the floor of the
                    // hole and only in its outer shell.
                    if (d > 0.85f && y < 0 && hash(cx + x, cz + z, salt + 1) < 0.2f
                            && !bget(level, at.below()).isAir())
                        set(level, cx + x, cy + y, cz + z,
                                hash(cx + x, cz + z, salt + 2) < 0.5f ? HEAP : WALL_SMOOTH);
                }
    }

    private static int[] spires(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        // This places 3 or 4 towers 8..15 blocks from the centre, evenly spread plus up to 1.2 rad
        // of jitter.
        int n = 3 + (int) (hash(ci, cj, 380) * 2f);
        int[][] pos = new int[n][3];
        int minX = x, maxX = x, minZ = z, maxZ = z, top = yb;
        for (int k = 0; k < n; k++) {
            double a = Math.PI * 2 * k / n + hash(ci, cj, 381 + k) * 1.2;
            int rr = 8 + (int) (hash(ci, cj, 391 + k) * 8f);
            // w is odd (7, 9 or 11), so w / 2 centres the tower on tx, tz.
            int w = 7 + 2 * (int) (hash(ci, cj, 401 + k) * 3f);
            int tx = x + (int) (Math.cos(a) * rr), tz = z + (int) (Math.sin(a) * rr);
            int hgt = 40 + (int) (hash(ci, cj, 411 + k) * 70f);
            // some towers start partway down
            int base = yb - (int) (hash(ci, cj, 421 + k) * 30f);
            tower(level, tx - w / 2, tz - w / 2, base, w, hgt, k == 0);
            // The crown is base + hgt rather than yb + hgt, because base varies by 0..29.
            pos[k] = new int[]{tx, tz, base + hgt};   // carry the real crown
            minX = Math.min(minX, tx - w / 2); maxX = Math.max(maxX, tx + w / 2);
            minZ = Math.min(minZ, tz - w / 2); maxZ = Math.max(maxZ, tz + w / 2);
            top = Math.max(top, base + hgt);
        }
        // round platform at the heart
        for (int a = -6; a <= 6; a++)
            for (int b = -6; b <= 6; b++) {
                float d = (float) Math.sqrt(a * a + b * b) / 6f + (hash(x + a, z + b, 440) - 0.5f) * 0.3f;
                if (d > 1f) continue;
                set(level, x + a, yb, z + b, d > 0.8f ? WALL_SMOOTH : FLOOR);
                for (int o = 1; o <= 2 + Math.round((1f - d) * 4f); o++)
                    set(level, x + a, yb - o, z + b, o == 1 && d > 0.8f ? GOLD : WALL);
                if (d > 0.8f && hash(x + a, z + b, 441) < 0.4f) set(level, x + a, yb + 1, z + b, RAIL);
            }
        // bridges between neighbouring towers, below the lower of the two crowns
        for (int k = 0; k < n; k++) {
            // (k + 1) % n joins the last tower back to the first and closes the ring.
            int[] a = pos[k], b = pos[(k + 1) % n];
            // The deck sits 10..29 blocks under the lower crown.
            int y = Math.min(a[2], b[2]) - 10 - (int) (hash(ci, cj, 431 + k) * 20f);   // under the rim
            // Steps is the longer axis distance, so each step moves at most one block per axis and
            // the deck has no gaps.
            int steps = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
            for (int t = 0; t <= steps; t++) {
                // Integer division puts t == steps exactly on b.
                int bx = a[0] + (b[0] - a[0]) * t / steps, bz = a[1] + (b[1] - a[1]) * t / steps;
                boolean alongX = Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]);
                for (int w = -2; w <= 2; w++) {
                    int wx = bx + (alongX ? 0 : w), wz = bz + (alongX ? w : 0);
                    if (Math.abs(w) == 2) {
                        set(level, wx, y, wz, WALL_SMOOTH);
                        set(level, wx, y + 1, wz, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
                    } else {
                        set(level, wx, y, wz, FLOOR);
                        // Bridges are laid after the towers, so this headroom and the deck cut
                        // through any tower wall they cross.
                        for (int o = 1; o <= 3; o++) set(level, wx, y + o, wz, AIR);
                    }
                    set(level, wx, y - 1, wz, WALL);
                }
            }
        }
        return new int[]{minX, yb - 40, minZ, maxX, top, maxZ};
    }

    /* ------------------------------------------------------------------ */
    /*  arena                                                              */
    /* ------------------------------------------------------------------ */

    /** Arena: a walled stone bowl with a raised centre, columns around the
     *  rim, a gap for the gate, and a sakura in the middle. */
    private static int[] arena(ServerLevel level, int ci, int cj, int x, int yb, int z) {
        int R = 20 + (int) (hash(ci, cj, 450) * 9f);
        double a0 = hash(ci, cj, 451) * Math.PI * 2;
        double aw = Math.toRadians(40 + hash(ci, cj, 452) * 40);   // gate
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                if (d > R + 0.5f) continue;
                double ang = Math.atan2(dz, dx);
                // Folds the angle to the gate direction into 0..π whatever the signs. Adding 3π
                // keeps the dividend positive, since ang - a0 is always above -3π. At ang == a0 it
                // gives |π - π| = 0.
                double rel = Math.abs(((ang - a0 + Math.PI * 3) % (Math.PI * 2)) - Math.PI);
                // the gate: a ragged gap through the outer part of the bowl
                boolean gone = d > R * 0.45f && rel < aw / 2 + (hash(x + dx, z + dz, 453) - 0.5f) * 0.5f * (d / R);
                if (gone) continue;
                int bx = x + dx, bz = z + dz;
                int ring = (int) d;
                int y = yb;
                BlockState top;
                // d may reach R + 0.5, so rings R - 1 and R both form the cap.
                if (ring >= R - 1) top = WALL_SMOOTH;                    // cap
                else if (ring >= R - 10) {                               // sloped bank
                    // The bank climbs one block per two rings: ring R - 10 sits at yb + 1 and ring
                    // R - 2 at yb + 5.
                    y = yb + (ring - (R - 10)) / 2 + 1;
                    top = (ring - (R - 10)) % 2 == 0 ? FLOOR_DARK : FLOOR;
                } else {
                    if (ring <= 5) { y = yb + 1; top = ring == 5 ? GOLD : FLOOR_DARK; }
                    else { top = ring % 5 == 0 ? FLOOR_DARK : FLOOR; }    // fighting floor
                }
                set(level, bx, y, bz, top);
                for (int o = 1; o <= 5; o++)                             // clear above the floor
                    if (ring < R - 10 || ring >= R - 1) set(level, bx, y + o, bz, AIR);
                // Thickness is 2..4 at the rim and 12..14 at the centre.
                int depth = 2 + Math.round((R - d) / R * 10f) + (int) (hash(bx, bz, 454) * 3f);
                for (int o = 1; o <= depth; o++)
                    set(level, bx, y - o, bz, o == 1 && ring >= R - 1 ? GOLD : WALL);
                if (ring < R - 10 && ring > 5 && hash(bx, bz, 455) < 0.04f) litter(level, bx, y + 1, bz);
            }
        // columns around the rim, skipping the gate
        int nc = 12 + (int) (hash(ci, cj, 456) * 5f);
        // yb + 5 is the top of the bank. The fire at ty + 13 = yb + 18 matches the box top
        // returned below.
        int ty = yb + 5;
        for (int k = 0; k < nc; k++) {
            double a = Math.PI * 2 * k / nc;
            double rel = Math.abs(((a - a0 + Math.PI * 3) % (Math.PI * 2)) - Math.PI);
            // Columns inside the gate arc are left out, and about 15% more are dropped at random.
            if (rel < aw / 2 || hash(ci, cj, 460 + k) < 0.15f) continue;
            int px = x + (int) (Math.cos(a) * (R - 3)), pz = z + (int) (Math.sin(a) * (R - 3));
            for (int y = ty + 1; y <= ty + 12; y++)
                for (int a2 = 0; a2 < 2; a2++) for (int b2 = 0; b2 < 2; b2++)
                    set(level, px + a2, y, pz + b2, y == ty + 12 || y == ty + 3 ? GOLD : WALL_SMOOTH);
            set(level, px, ty + 13, pz, FIRE);
        }
        // a sakura in the middle
        sakura(level, x, yb + 2, z, ci * 31 + cj);
        // ash heaps on the floor
        leafPatch(level, x + 7, yb + 1, z + 3, 3, 470);
        leafPatch(level, x - 6, yb + 1, z - 5, 2, 471);
        return new int[]{x - R, yb - 12, z - R, x + R, yb + 18, z + R};
    }

    /** Blob of leaves around a point: a noisy spheroid, not a shell. */
    private static void canopy(ServerLevel level, int x, int y, int z,
                               int rx, int ry, int salt) {
        // dy starts at -1, so the blob barely dips below its centre while reaching ry above it.
        for (int dx = -rx; dx <= rx; dx++)
            for (int dy = -1; dy <= ry; dy++)
                for (int dz = -rx; dz <= rx; dz++) {
                    // rx and ry must be non-zero; the callers pass at least 4 and 2.
                    float d = (float) Math.sqrt((float) (dx * dx + dz * dz) / (rx * rx)
                            + (float) (dy * dy) / (ry * ry));
                    if (d + (hash(x + dx + dy, z + dz, salt) - 0.5f) * 0.35f > 1f)
                        continue;
                    BlockPos at = new BlockPos(x + dx, y + dy, z + dz);
                    // This only fills air, so trunk and branches placed earlier are never replaced
                    // by leaves.
                    if (bget(level, at).isAir()) set(level, x + dx, y + dy, z + dz, HEAP);
                }
    }

    /** Sakura: a 2x2 trunk with surface roots, branches each ending in a
     *  blossom cloud, a crown on top and fallen petals around. Salted so
     *  neighbours differ in roots, branch plan and crown shape. */
    private static void sakura(ServerLevel level, int x, int y, int z, int salt) {
        int h = 10 + (int) (hash(x, z, salt) * 4f);

        // bole
        for (int a = -1; a <= 2; a++)
            for (int b = -1; b <= 2; b++) {
                boolean ring = a == -1 || a == 2 || b == -1 || b == 2;
                if (!ring) continue;
                boolean corner = (a == -1 || a == 2) && (b == -1 || b == 2);
                // Around the 2x2 trunk, ring corners get wood with chance 0.75 and sides with
                // 0.15. 40% of sides also get a block above.
                if (hash(x + a, z + b, salt + 40) < (corner ? 0.75f : 0.15f))
                    set(level, x + a, y, z + b, TRUNK);
                if (!corner && hash(x + a, z + b, salt + 41) < 0.4f)
                    set(level, x + a, y + 1, z + b, TRUNK);
            }
        int nr = 3 + (int) (hash(x, z, salt + 42) * 2f);
        for (int k = 0; k < nr; k++) {
            double a = Math.PI * 2 * k / nr + hash(x + k, z, salt + 43);
            int len = 2 + (int) (hash(x, z + k, salt + 44) * 3f);
            // Roots start at t = 2 to clear the trunk. The +0.5 measures from the trunk's centre
            // rather than its corner.
            for (int t = 2; t < 2 + len; t++)
                set(level, x + (int) Math.round(0.5 + Math.cos(a) * t), y,
                        z + (int) Math.round(0.5 + Math.sin(a) * t), TRUNK);
        }
        // straight trunk
        for (int t = 0; t < h; t++)
            for (int a = 0; a <= 1; a++) for (int b = 0; b <= 1; b++)
                if (t >= h - 2 && a == 1 && b == 1) continue;
                else set(level, x + a, y + t, z + b, TRUNK);

        int nb = 5 + (int) (hash(x, z, salt + 1) * 3f);      // 5..7
        for (int k = 0; k < nb; k++) {
            double a = Math.PI * 2 * k / nb + hash(x + k, z, salt + 2) * 0.8;
            int len = 7 + (int) (hash(x, z + k, salt + 3) * 5f);    // 7..11
            int by = y + h - 4 + (int) (hash(x + k, z + k, salt + 4) * 3f);

            // limb: straight out from the trunk, thickened near its base
            double cx = x + 1.0, cz = z + 1.0;
            int ey = by;
            // (px, pz) is the rounded perpendicular of the branch direction, used to widen the
            // inner third sideways.
            int px = (int) Math.round(-Math.sin(a));
            int pz = (int) Math.round(Math.cos(a));
            for (int t = 1; t <= len; t++) {
                cx += Math.cos(a); cz += Math.sin(a);
                // With len 9 the limb rises at t = 2, 4 and 6, three blocks in all, and is
                // thickened for t ≤ 3.
                if (t <= len * 2 / 3 && t % 2 == 0) ey++;        // rises over the inner two thirds
                int bx = (int) Math.floor(cx), bz = (int) Math.floor(cz);
                set(level, bx, ey, bz, TRUNK);
                if (t <= len / 3) {
                    set(level, bx, ey - 1, bz, TRUNK);
                    set(level, bx + px, ey, bz + pz, TRUNK);
                }
            }
            // canopy around the endpoint, not a perfect sphere
            canopy(level, (int) Math.floor(cx), ey + 1, (int) Math.floor(cz),
                    4 + (int) (hash(x, z, salt + 5 + k) * 3f), 2, salt + 10 + k);
        }

        // main crown over the trunk top
        canopy(level, x + 1, y + h + 1, z + 1, 7, 3, salt + 20);
        // fallen petals
        for (int dx = -9; dx <= 9; dx++)
            for (int dz = -9; dz <= 9; dz++)
                if (dx * dx + dz * dz <= 81 && hash(x + dx, z + dz, salt + 30) < 0.35f)
                    litter(level, x + dx, y, z + dz);
    }
}
