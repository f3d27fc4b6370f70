package dev.mian.ronova.ability;

import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class RonovaAfterlife {

	private static final BlockState FLOOR = Blocks.STONE_BRICKS.defaultBlockState();
	private static final BlockState FLOOR_DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
	private static final BlockState WALL = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
	private static final BlockState WALL_LIT = Blocks.TUFF_BRICKS.defaultBlockState();
	private static final BlockState WALL_SMOOTH = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
	private static final BlockState GOLD = ((Block) Blocks.CONCRETE.pick(DyeColor.YELLOW)).defaultBlockState();
	private static final BlockState RAIL = Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState();
	private static final BlockState HEAP = (BlockState) Blocks.RED_POPLAR_LEAVES.defaultBlockState()
		.setValue((Property) LeavesBlock.PERSISTENT, true);
	private static final BlockState AIR = Blocks.AIR.defaultBlockState();
	private static final BlockState STAIR_BLOCK = Blocks.POLISHED_DEEPSLATE_STAIRS.defaultBlockState();
	private static final BlockState GLOW = RonovaAfterlife.FLAME;
	private static final BlockState FIRE = RonovaAfterlife.FLAME;
	private static Map<Long, int[]> guard;
	private static Map<Long, int[]> guardAll;

	// ---- wall face along a segment: height rises towards the middle of the segment,
	// ---- with window columns every 7 blocks, gold frames, roof heaps and the odd balcony.
	private static void hangWall(ServerLevel l, int x, int z, int dx, int dz, int px, int pz,
								 int side, int t0, int t1, int y, int salt) {
		for (int t = t0; t <= t1; t++) {
			int bx = x + dx * t, bz = z + dz * t;
			// skip columns that would cut into a guarded area
			if (guardedNear(bx + px * side * 12, bz + pz * side * 12, y - 10, y + 12)) continue;
			// the wall grows taller and deeper towards the middle of the segment
			float e = (float) Math.min(t - t0, t1 - t) / Math.max(1, t1 - t0);
			// Worked example at the middle of a 20-long segment (t0 = 0, t1 = 20, t = 10): e = 10
			// / 20 = 0.5, the peak. With a hash of 0.5, bottom is y - 30 - round(25 * 0.9) = y -
			// 53 and top is y + 24 + 20 = y + 44. At either end e = 0, so the wall spans only y -
			// 30..y + 24. Math.max keeps a one-column segment from dividing by zero.
			int bottom = y - 30 - Math.round(e * 50 * (0.5f + hash(bx, bz, salt) * 0.8f));
			int top = y + 24 + Math.round(e * 40 * (0.5f + hash(bx, bz, salt + 1)));
			// windows: columns every 7th block relative to this face's start,
			// one row above the road and one below.
			int wx = Math.floorMod(t - t0, 7);
			boolean winCol = wx >= 2 && wx <= 4;
			boolean pilaster = wx == 0;
			for (int yy = bottom; yy <= top; yy++) {
				int rel = yy - y;
				boolean window = winCol && ((rel >= 4 && rel <= 12 && !(rel == 12 && wx != 3))
					|| (rel >= -18 && rel <= -10 && !(rel == -10 && wx != 3)));
				boolean frame = !window && wx >= 1 && wx <= 5
					&& (rel == 3 || rel == 13 || rel == -19 || rel == -9
					|| ((wx == 1 || wx == 5) && ((rel > 3 && rel < 13) || (rel > -19 && rel < -9))));
				for (int d = 0; d < 3; d++) {
					// The face is three blocks thick, from 12 to 14 out on the chosen side. Only d
					// == 0, the face nearest the road, gets the gold trim.
					int ox = bx + px * side * (12 + d), oz = bz + pz * side * (12 + d);
					if (window) {
						set(l, ox, yy, oz, AIR);
						continue;
					}
					set(l, ox, yy, oz, d == 0 && (rel == 0 || (frame && Math.floorMod((t - t0) / 7, 2) == 0)) ? GOLD
						: pilaster || frame ? WALL_SMOOTH : ((rel + t) % 7 == 0 ? WALL : WALL_LIT));
				}
			}
			// leaf heap on top of some columns
			if (hash(bx, bz, salt + 2) < 0.15f)
				set(l, bx + px * side * 12, top + 1, bz + pz * side * 12, HEAP);
			// at most one balcony per window group, facing away from the wall
			if (Math.floorMod(t - t0, 7) == 3 && t > t0 + 3 && t < t1 - 3 && hash(bx, bz, salt + 3) < 0.45f) {
				int by = hash(bx, bz, salt + 4) < 0.5f ? y + 8 : y - 12;
				// The balcony starts at 11, one block in front of the wall face, and points back
				// toward the road. Its length is 4..8.
				balcony(l, bx + px * side * 11, by, bz + pz * side * 11, -px * side, -pz * side,
					px, pz, 4 + (int) (hash(bx, bz, salt + 5) * 5), salt + 6);
			}
		}
	}

	/**
	 * An irregular ledge: (nx,nz) points outward, (px,pz) runs along the wall. It thins out
	 * towards its far end and gets a leaf patch in the middle.
	 */
	private static void balcony(ServerLevel l, int x, int y, int z, int nx, int nz, int px, int pz, int len, int salt) {
		// balconies are checked against the full guard set
		Map<Long, int[]> saved = guard;
		// balcony0 reads the guard field, so it must be swapped here and put back after the call.
		// Otherwise later walls would keep being checked against guardAll.
		guard = guardAll;
		balcony0(l, x, y, z, nx, nz, px, pz, len, salt);
		guard = saved;
	}

	private static void balcony0(ServerLevel l, int x, int y, int z, int nx, int nz, int px, int pz, int len, int salt) {
		for (int d = 0; d < len; d++) {
			float far = d / (float) len;
			for (int w = -3; w <= 3; w++) {
				int bx = x + nx * d + px * w, bz = z + nz * d + pz * w;
				float r = hash(bx, bz, salt);
				// The skip chance grows with the square of the distance. For len 8 the last row
				// has far = 0.875, which gives a threshold of about 1.0, so almost all of it is
				// dropped. The outer columns are skipped an extra 25%.
				if (r < far * far * 1.3f + (Math.abs(w) == 3 ? 0.25f : 0f)) continue; // ragged, thinning out
				set(l, bx, y, bz, Math.abs(w) != 3 && d != len - 1 ? FLOOR : FLOOR_DARK);
				if (d < len - 1 && hash(bx, bz, salt + 1) < 0.7f - far)
					set(l, bx, y - 1, bz, WALL); // supports, fewer towards the far end
				if (d == 0 && Math.abs(w) == 3) set(l, bx, y + 1, bz, GOLD);            // nosing
				else if (Math.abs(w) == 3 && d > 0 && hash(bx, bz, salt + 2) < 0.35f) set(l, bx, y + 1, bz, RAIL);
			}
		}
		// The patch sits one above the deck at mid length. leafPatch only places blocks on air
		// over a sturdy top, so gaps in the deck stay bare.
		leafPatch(l, x + nx * (len / 2), y + 1, z + nz * (len / 2), 2, salt + 3);
	}

	/**
	 * Scatters leaf heaps and litter in a disc of radius r, only on air above a sturdy top face.
	 */
	private static void leafPatch(ServerLevel l, int x, int y, int z, int r, int salt) {
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++) {
				int bx = x + dx, bz = z + dz;
				// r must be positive, since r = 0 would divide by zero. The only caller here
				// passes 2.
				float dist = (float) Math.sqrt(dx * dx + dz * dz) / r;
				if (dist > 1.05f) continue;
				BlockPos at = new BlockPos(bx, y, bz);
				if (!bget(l, at).isAir() || !bget(l, at.below()).isFaceSturdy(l, at.below(), Direction.UP)) continue;
				if (dist < 0.35f && hash(bx, bz, salt) < 0.7f) bset(l, at, HEAP, 2);
				else if (hash(bx, bz, salt + 1) < 1.1f - dist) litter(l, bx, y, bz);          // feathered edge
			}
	}

	/**
	 * A gate wall across the road: a door in the middle, framed windows on both sides
	 * and a ragged top and bottom.
	 */
	private static void gateWall(ServerLevel l, int bx, int bz, int dx, int dz, int px, int pz, int y, int salt) {
		for (int w = -14; w <= 14; w++) {
			// 40% of columns lose 1..6 blocks off the top.
			int colTop = y + 18 - (hash(bx + w, bz, salt) < 0.4f ? 1 + (int) (hash(bx + w, bz, salt + 1) * 6) : 0);
			// The hash of bx - w gives an uneven bottom that is independent of the top. Columns
			// within 6 of the door keep the full depth.
			int colBot = y - 12 + (Math.abs(w) > 6 ? (int) (hash(bx - w, bz, salt + 2) * 8) : 0);
			for (int yy = colBot; yy <= colTop; yy++) {
				int rel = yy - y;
				boolean door = Math.abs(w) <= 3 && rel >= 1 && rel <= 7;
				boolean doorFrame = !door && Math.abs(w) <= 4 && rel >= 1 && rel <= 8;
				boolean window = Math.abs(w) >= 8 && Math.abs(w) <= 10 && rel >= 3 && rel <= 11 && !(rel == 11 && Math.abs(w) != 9);
				boolean frame = !window && Math.abs(w) >= 7 && Math.abs(w) <= 11
					&& (rel == 2 || rel == 12 || ((Math.abs(w) == 7 || Math.abs(w) == 11) && rel > 2 && rel < 12));
				for (int d = 0; d < 2; d++) {
					int ox = bx + dx * d + px * w, oz = bz + dz * d + pz * w;
					if (door || window) { set(l, ox, yy, oz, AIR); continue; }
					set(l, ox, yy, oz, d == 0 && (doorFrame || frame || rel == 15) ? GOLD
						: Math.floorMod(w, 7) == 0 ? WALL_SMOOTH : ((rel + w) % 7 == 0 ? WALL : WALL_LIT));
				}
			}
		}
	}

	/**
	 * Every 5th step of a corridor: a pillar on each side topped with gold and, alternately,
	 * a flame or a leaf heap. On broken corridors some of them are missing.
	 */
	private static void corridorRing(ServerLevel l, int bx, int bz, int px, int pz, int y, int t, boolean broken) {
		// Salt 61 makes the gaps fixed per position, so a rebuild drops the same rings.
		if (Math.floorMod(t, 5) != 0 || (broken && hash(bx, bz, 61) < 0.3f)) return;
		// floorMod keeps this non-negative for negative t. Rings at t = 0 are lit, and those at t
		// = ±5 carry heaps.
		boolean lit = Math.floorMod(t / 5, 2) == 0;
		for (int side = -1; side <= 1; side += 2) {
			int wx = bx + px * side * 4, wz = bz + pz * side * 4;
			for (int dy = 2; dy <= 4; dy++) set(l, wx, y + dy, wz, WALL_SMOOTH);
			set(l, wx, y + 5, wz, GOLD);
			set(l, wx, y + 6, wz, lit ? FIRE : HEAP);
		}
	}

	private static void spiral(ServerLevel l, int x, int z, int dx, int dz, int h, int climb, int i, int j) {
		int cx = x + dx * 4, cz = z + dz * 4;
		// The tower reaches 10 above the higher landing and 8 below the lower one.
		int top = h + Math.max(0, climb) + 10, bottom = h + Math.min(0, climb) - 8;
		// the tower: 9x9 shell with slit windows around a solid 3x3 core
		for (int a = -4; a <= 4; a++)
			for (int b = -4; b <= 4; b++) {
				boolean shell = Math.abs(a) == 4 || Math.abs(b) == 4;
				boolean core = Math.abs(a) <= 1 && Math.abs(b) <= 1;
				if (!shell && !core) continue;
				for (int y = bottom; y <= top; y++) {
					boolean slit = shell && (Math.abs(a) == 2 || Math.abs(b) == 2) && Math.floorMod(y - h, 8) >= 2 && Math.floorMod(y - h, 8) <= 5;
					set(l, cx + a, y, cz + b, slit ? AIR
						: core ? WALL_SMOOTH : (Math.abs(a) == 4 && Math.abs(b) == 4 ? WALL_SMOOTH : (y == h + 2 ? GOLD : WALL)));
				}
			}
		// the stair: spirals along the ring of cells just inside the shell
		int[][] ring = new int[24][2];
		int n = 0;
		// The 24 cells run clockwise around the 7x7 square at radius 3. ring[0] is (-3,-3) and
		// ring[18] is (3,-3).
		for (int k = -3; k < 3; k++) ring[n++] = new int[]{-3, k};
		for (int k = -3; k < 3; k++) ring[n++] = new int[]{k, 3};
		for (int k = 3; k > -3; k--) ring[n++] = new int[]{3, k};
		for (int k = 3; k > -3; k--) ring[n++] = new int[]{k, -3};
		int start = dx != 0 ? 0 : 18;
		int steps = Math.abs(climb);
		int sg = Integer.signum(climb);
		// Each step advances one ring cell and one block. A climb of 24 or more wraps onto cells
		// already laid.
		for (int s = 0; s <= steps; s++) {
			int[] c = ring[Math.floorMod(start + s, 24)];
			int[] nx = ring[Math.floorMod(start + s + 1, 24)];
			int y = h + sg * s;
			Direction toNext = dir(nx[0] - c[0], nx[1] - c[1]);
			// Ascending stairs face the next cell. Descending ones face back, so the tall side is
			// always uphill.
			BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, sg > 0 ? toNext : toNext.getOpposite())
				.setValue(StairBlock.HALF, Half.BOTTOM);
			set(l, cx + c[0], y, cz + c[1], s == steps ? FLOOR : st);
			set(l, cx + c[0], y - 1, cz + c[1], WALL);
			// Clears three blocks of headroom over each tread.
			for (int o = 1; o <= 3; o++) set(l, cx + c[0], y + o, cz + c[1], AIR);
			// the tread doubles inward
			int ix = c[0] == -3 ? -2 : (c[0] == 3 ? 2 : c[0]), iz = c[1] == -3 ? -2 : (c[1] == 3 ? 2 : c[1]);
			if (!(Math.abs(ix) == 3 || Math.abs(iz) == 3)) {
				set(l, cx + ix, y, cz + iz, st);
				set(l, cx + ix, y - 1, cz + iz, WALL);
				for (int o = 1; o <= 3; o++) set(l, cx + ix, y + o, cz + iz, AIR);
			}
		}
		// door openings at the bottom and top landings
		for (int w = -1; w <= 1; w++) {
			for (int o = 1; o <= 4; o++) {
				set(l, cx - dx * 4 + (dx == 0 ? w : 0), h + o, cz - dz * 4 + (dz == 0 ? w : 0), AIR);
				set(l, cx + dx * 4 + (dx == 0 ? w : 0), h + climb + o, cz + dz * 4 + (dz == 0 ? w : 0), AIR);
			}
		}
		// A floor path from the core to the upper door.
		for (int o = 1; o <= 4; o++) set(l, cx + dx * o, h + climb, cz + dz * o, FLOOR);
		for (int w = -1; w <= 1; w++) {
			set(l, cx + dx * 4 + (dx == 0 ? w : 0), h + climb, cz + dz * 4 + (dz == 0 ? w : 0), FLOOR);
			set(l, cx - dx * 4 + (dx == 0 ? w : 0), h, cz - dz * 4 + (dz == 0 ? w : 0), FLOOR);
		}
		set(l, cx, top + 1, cz, GLOW);
	}

	/**
	 * A stair climbing north from the passage to an 11x11 railed platform, with a flame
	 * on a pillar at the platform's back edge.
	 */
	private static void overlook(ServerLevel l, int i, int j, int cx, int cz, int h, int p) {
		int z0 = cz - p - 1; // the passage edge
		int rise = 14;
		BlockState st = STAIR_BLOCK.setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
		// the stair: rises from z0 to z0-(rise-1), width +/-3
		for (int t = 0; t < rise; t++) {
			// The stair climbs one block per step while z decreases, so step 13 sits at h + 14,
			// level with the deck.
			int y = h + t + 1, z = z0 - t;
			for (int w = -3; w <= 3; w++) {
				if (Math.abs(w) == 3) { // side walls with a rail on top
					set(l, cx + w, y, z, WALL_SMOOTH);
					set(l, cx + w, y - 1, z, GOLD);
					set(l, cx + w, y + 1, z, Math.floorMod(t, 4) == 0 ? GOLD : RAIL);
				} else { set(l, cx + w, y, z, st); set(l, cx + w, y - 1, z, WALL); set(l, cx + w, y - 2, z, WALL); }
			}
		}
		// The foot of the stair at z0 + 1 is cleared so the passage leads straight onto it.
		for (int w = -2; w <= 2; w++) set(l, cx + w, h + 1, z0 + 1, AIR); // clear the foot of the stair
		// the platform: 11x11, deck at h+rise
		int dz = z0 - rise - 5, dh = h + rise, q = 5;
		for (int x = -q; x <= q; x++)
			for (int z = -q; z <= q; z++) {
				int m = Math.max(Math.abs(x), Math.abs(z));
				set(l, cx + x, dh, dz + z, m == q ? WALL_SMOOTH : (x != 0 && z != 0 ? FLOOR : FLOOR_DARK));
				set(l, cx + x, dh - 1, dz + z, m == q ? GOLD : WALL);
				// The support is 12 blocks deep under the centre (m = 0) and one block deep at the
				// rim (m = 5).
				for (int y = 2; y <= 2 + (q - m) * 2; y++) set(l, cx + x, dh - y, dz + z, WALL); // tapered support under the deck
				// The gap at |x| <= 2 on the south edge matches the width of the stair.
				if (m == q && !(z == q && Math.abs(x) <= 2)) rail(l, cx + x, dh + 1, dz + z, x + z);
				if (m < q && hash(cx + x, dz + z, 63) < 0.08f) litter(l, cx + x, dh + 1, dz + z);
			}
		// flame at the back edge; the rail is open at the front where the stair arrives
		set(l, cx, dh + 1, dz - q, WALL_SMOOTH); set(l, cx, dh + 2, dz - q, GOLD); set(l, cx, dh + 3, dz - q, FIRE);
	}

	/**
	 * Scattered remains around a point: standing columns with a gold top, or broken wall
	 * frames (two posts and a lintel), some of them upside down.
	 */
	private static void ruins(ServerLevel l, int i, int j, int cx, int cz, int h) {
		int n = 3 + Math.round(hash(i, j, 90) * 3); // 3..6 remains
		for (int k = 0; k < n; k++) {
			int ox = cx + Math.round((hash(i, j, 91 + k) * 2 - 1) * 4); // scatter in ±4 around the centre
			int oz = cz + Math.round((hash(i, j, 100 + k) * 2 - 1) * 4);
			int oy = h + Math.round((hash(i, j, 110 + k) * 2 - 1) * 130); // ±130 vertically
			float kind = hash(i, j, 120 + k);
			boolean alongX = hash(i, j, 130 + k) < 0.5f;
			int dx = alongX ? 1 : 0, dz = alongX ? 0 : 1;
			if (kind < 0.4f) { // standing column, 1x1 or 2x2
				int w = hash(i, j, 140 + k) < 0.6f ? 1 : 2;
				int ht = 6 + Math.round(hash(i, j, 150 + k) * 16); // 6..22
				for (int a = 0; a < w; a++) for (int b = 0; b < w; b++)
					for (int y = 0; y < ht; y++) {
						if (y < 3 && hash(ox + a + y, oz + b, 160 + k) < 0.4f) continue; // crumbled base
						set(l, ox + a, oy + y, oz + b, (y == ht - 1 || y == ht - 2) ? GOLD : WALL_SMOOTH);
					}
			} else { // wall frame: two posts and a lintel, hanging downward when flipped
				// kind < 0.4 gives a column, 0.4..0.75 an upright frame and 0.75 or more a flipped
				// one, about 40%, 35% and 25%.
				boolean flipped = kind >= 0.75f;
				int span = 5 + Math.round(hash(i, j, 140 + k) * 4);
				int ht = 7 + Math.round(hash(i, j, 150 + k) * 6); // 7..13
				int sg = flipped ? -1 : 1;
				for (int side = 0; side <= 1; side++) { // the two posts
					int px = ox + dx * side * span, pz = oz + dz * side * span;
					for (int y = 0; y < ht; y++) {
						set(l, px, oy + sg * y, pz, y == 2 ? GOLD : WALL_SMOOTH);
						set(l, px + dz, oy + sg * y, pz + dx, WALL);
					}
				}
				for (int t = 0; t <= span; t++) { // the lintel, with a gold course above it
					set(l, ox + dx * t, oy + sg * ht, oz + dz * t, WALL);
					set(l, ox + dx * t, oy + sg * (ht + 1), oz + dz * t, t == 0 || t == span ? WALL : GOLD);
				}
				if (hash(i, j, 170 + k) < 0.5f)
					set(l, ox + dx * (span / 2), oy + sg * (ht + 2), oz + dz * (span / 2), HEAP);
			}
		}
	}

	/** Horizontal direction of a unit step (dx, dz). */
	private static Direction dir(int dx, int dz) {
		// A zero step yields NORTH. For a diagonal step, the x component decides.
		return dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST : dz > 0 ? Direction.SOUTH : Direction.NORTH;
	}

	/**
	 * A stair to nowhere: 7..14 steps going up (60%) or down (40%) along z, whose last three
	 * steps are partly broken away.
	 */
	private static void stub(ServerLevel l, int i, int j, int cx, int z, int h, int sz) {
		int len = 7 + Math.round(hash(i, j, 80) * 7); // 7..14 steps
		int up = hash(i, j, 81) < 0.6f ? 1 : -1;
		// The stair faces SOUTH when the climb and sz point the same way, for example going up
		// with sz > 0.
		BlockState stair = STAIR_BLOCK.setValue(StairBlock.FACING,
			((up > 0) == (sz > 0)) ? Direction.SOUTH : Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM);
		for (int t = 0; t < len; t++) {
			// Upward runs start one above h. Downward runs start at h itself.
			int y = h + (up > 0 ? t + 1 : -t), bz = z + sz * t;
			boolean broken = t >= len - 3; // the end of the stair crumbles
			for (int w = -4; w <= 4; w++) {
				if (broken && hash(cx + w, bz, 82) < 0.45f) continue;
				if (Math.abs(w) == 4) { set(l, cx + w, y, bz, WALL_SMOOTH); set(l, cx + w, y - 1, bz, GOLD); set(l, cx + w, y + 1, bz, RAIL); }
				else { set(l, cx + w, y, bz, stair); set(l, cx + w, y - 1, bz, WALL); }
			}
		}
		for (int w = -3; w <= 3; w++) set(l, cx + w, h + 1, z - sz, AIR); // clear the entrance
	}

	// ---- the guide ----
	public static final Identifier FX_GUIDE;
	private static final Map<UUID, Long> GUIDE_AT;
	private static final Set<UUID> GUIDE_SENT;
	private static final Map<UUID, Long> GUIDE_SINCE;

	/**
	 * Grants the guide once its scheduled time has come and a totem can be taken; while the
	 * player is marked, keeps speed and jump boost on them.
	 */
	private static void guideTick(ServerPlayer p, long now) {
		UUID id = p.getUUID();
		Long at = GUIDE_AT.get(id);
		if (at != null && now >= at) {
			GUIDE_AT.remove(id);
			// The tag check stops a marked player from paying twice. GUIDE_AT is already cleared,
			// so a player without a totem loses the grant rather than retrying.
			if (!p.entityTags().contains("ronova_al_guide") && takeTotem(p)) {
				AfterlifeDebt.payTotem(p);
				p.addTag("ronova_al_guide");
				GUIDE_SENT.add(id);
				GUIDE_SINCE.put(id, now);
				Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(), new Vec3(1, 0, 0), Vec3.ZERO));
			}
		}
		if (!p.entityTags().contains("ronova_al_guide")) return;
		// Set.add returns true only on first insert. The grant path adds the player first, so this
		// resends only for players marked without an entry, and it carries the sphere flag in the
		// second vector.
		if (GUIDE_SENT.add(id)) { // already marked but not yet told the client (e.g. after login)
			GUIDE_SINCE.put(id, now);
			Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(), Vec3.ZERO,
				new Vec3(p.entityTags().contains("ronova_al_sphere") ? 1 : 0, 0, 0)));
		}
		// three seconds, refreshed once a second
		if (now % 20 == 0) {
			p.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1, true, false, true));
			p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 60, 1, true, false, true));
		}
	}
}
