package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RonovaAfterlife {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION, Ronova.id("afterlife"));

    /** Grid offsets of the four interleaved lattices. */
    static final int[] OX = {0, 64, 32, 96}, OZ = {0, 32, 96, 64};
    public static final Identifier FX_GUIDE;
    /** Per-player guide state, and pending totem returns. */
    private static final Map<UUID, Long> GUIDE_AT;
    private static final Set<UUID> GUIDE_SENT;
    private static final Map<UUID, Long> GUIDE_SINCE;
    private static final Map<UUID, Long> RETURNS;

    /** Consumes one totem from either hand (none in creative). */
    private static boolean takeTotem(ServerPlayer p) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(hand);
            if (s.is(Items.TOTEM_OF_UNDYING)) {
                // The return is outside the shrink's if, so any totem found reports success,
                // including in creative where nothing is consumed.
                if (!p.getAbilities().instabuild) s.shrink(1); return true;
            }
        }
        return false;
    }

    /** Using a totem in the afterlife pays toward the debt and starts the guide. */
    public static boolean useTotem(ServerPlayer p, InteractionHand hand) {
        // This only works in the afterlife dimension, and not while a guide is already running, so
        // one guide can never stack on another.
        if (!p.level().dimension().equals(KEY) || p.entityTags().contains("ronova_al_guide")) return false;
        ItemStack s = p.getItemInHand(hand);
        if (!s.is(Items.TOTEM_OF_UNDYING)) return false;
        if (!p.getAbilities().instabuild) s.shrink(1);
        AfterlifeDebt.payTotem(p);
        GUIDE_AT.remove(p.getUUID());
        p.addTag("ronova_al_guide"); GUIDE_SENT.add(p.getUUID());
        GUIDE_SINCE.put(p.getUUID(), p.level().getGameTime());
        // Each guide event sends a different x component (1 here, 2 for a sphere, -1 on return, -3
        // on shatter).
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(1, 0, 0), Vec3.ZERO));
        return true;
    }

    /** Starts the guide from a sphere, after a short delay. */
    static void sphereGuide(ServerPlayer p) {
        UUID id = p.getUUID();
        GUIDE_AT.remove(id); p.addTag("ronova_al_guide"); GUIDE_SENT.add(id);
        // The start time is set 40 ticks ahead, which gives the sphere start its delay.
        GUIDE_SINCE.put(id, p.level().getGameTime() + 40L);
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(2, 0, 0), new Vec3(1, 0, 0)));
    }

    /** Ends the guide; unless it came from a sphere, a totem is handed back shortly after. */
    static void guideReturned(ServerPlayer p) {
        // The sphere tag must be read before guideEnd, because guideEnd removes it.
        boolean seal = p.entityTags().contains("ronova_al_sphere");
        guideEnd(p);
        dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(FX_GUIDE, p.getId(),
                new Vec3(-1, 0, 0), Vec3.ZERO));
        if (!seal) RETURNS.put(p.getUUID(), p.level().getGameTime() + 20L);
    }

    private static void returnsTick(ServerPlayer p, long now) {
        Long at = RETURNS.get(p.getUUID()); if (at == null || now < at) return;
        // The entry is removed before the totem is given, so each pending return pays out exactly
        // once.
        RETURNS.remove(p.getUUID()); giveTotem(p);
    }

    private static void giveTotem(ServerPlayer p) {
        ItemStack totem = new ItemStack(Items.TOTEM_OF_UNDYING);
        // With a full inventory the totem is dropped at the player instead of being lost.
        if (!p.getInventory().add(totem)) p.spawnAtLocation(p.level(), totem);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    static void guideConsumed(ServerPlayer p) { guideEnd(p); }

    /** Ends a sphere-started guide early. */
    static boolean shatterSeal(ServerPlayer p) {
        if (!p.entityTags().contains("ronova_al_guide") || !p.entityTags().contains("ronova_al_sphere")) return false;
        guideEnd(p); dev.mian.ronova.platform.Services.NETWORK.sendToPlayer(p,
                new AbilityFxPayload(FX_GUIDE, p.getId(), new Vec3(-3, 0, 0), Vec3.ZERO));
        return true;
    }

    private static void guideEnd(ServerPlayer p) {
        GUIDE_AT.remove(p.getUUID()); GUIDE_SENT.remove(p.getUUID());
        p.removeTag("ronova_al_sphere");
        AfterlifeAltars.forgetShards(p);
        // Speed and jump boost are cleared only if the guide tag was still present.
        if (p.entityTags().contains("ronova_al_guide")) {
            p.removeTag("ronova_al_guide");
            p.removeEffect(MobEffects.SPEED); p.removeEffect(MobEffects.JUMP_BOOST);
        }
    }

    /**
     * ii goes in the high 32 bits and j in the low 32 bits, so (int)(key >> 32) and (int) key
     * recover both, negative values included.
     */
    private static long nkey(int ii, int j) { return ((long) ii << 32) ^ (j & 0xFFFFFFFFL); }

    private record Step(int x, int z, int y, int dx, int dz, int stair) {}

    /** A route between neighbouring plazas. */
    private record Route(List<Step> steps, int climb, int sx, int sz, int dx, int dz, int hA, int c1, int c2,
        boolean corridor, boolean broken) {}

    private static List<Vec3> routePoints(Route r) {
        List<Vec3> out = new ArrayList<>();
        out.add(new Vec3(r.sx() + 0.5, r.hA() + 1, r.sz() + 0.5));
        if (r.climb() != 0) {
            int tcx = r.sx() + r.dx() * 4, tcz = r.sz() + r.dz() * 4;
            // There are 24 cells on the perimeter of a 7x7 square around the tower centre, six per
            // side, walked in order around it.
            int[][] ring = new int[24][]; int n = 0;
            for (int k = -3; k < 3; k++) ring[n++] = new int[]{-3, k};
            for (int k = -3; k < 3; k++) ring[n++] = new int[]{k, 3};
            for (int k = 3; k > -3; k--) ring[n++] = new int[]{3, k};
            for (int k = 3; k > -3; k--) ring[n++] = new int[]{k, -3};
            // East-west routes start at ring index 0 and north-south routes at 18; each climb step
            // advances one cell and one block, so a climb of 5 gives 6 points from hA to hA+5.
            int start = (r.dx() != 0) ? 0 : 18, steps = Math.abs(r.climb());
            int sg = Integer.signum(r.climb());
            for (int s = 0; s <= steps; s++) {
                int[] c = ring[Math.floorMod(start + s, 24)];
                out.add(new Vec3(tcx + c[0] + 0.5, r.hA() + sg * s + 1, tcz + c[1] + 0.5));
            }
            // This leaves the tower 4 blocks beyond its centre, at the end height.
            out.add(new Vec3(tcx + r.dx() * 4 + 0.5, r.hA() + r.climb() + 1, tcz + r.dz() * 4 + 0.5));
        }
        for (Step st : r.steps()) out.add(new Vec3(st.x() + 0.5, st.y() + 1, st.z() + 0.5));
        return out;
    }

    /** Walks along the plaza edge from the entry side to the exit side. */
    private static void crossPlaza(List<Vec3> out, int ii, int j, int[] s1, int[] s2) {
        double cx = cx(ii, j) + 0.5, cz = cz(ii, j) + 0.5; int y = height(ii, j) + 1;
        if (kind(ii, j) == 2 && !isExit(ii, j)) {
            // For a kind 2 plaza that is not an exit, the path keeps to a square of radius half-2
            // and enters and leaves at side midpoints.
            int r = half(ii, j) - 2;
            out.add(new Vec3(cx + s1[0] * r, y, cz + s1[1] * r));
            if (s1[0] == s2[0] && s1[1] == s2[1]) return; // re-entry of the same side
            if (s1[0] == -s2[0] && s1[1] == -s2[1]) {     // far side: through two corners
                // q is s1 turned by 90 degrees, so both corners lie on the same side of the plaza.
                int qx = -s1[1], qz = s1[0];
                out.add(new Vec3(cx + (s1[0] + qx) * r, y, cz + (s1[1] + qz) * r));
                out.add(new Vec3(cx + (s2[0] + qx) * r, y, cz + (s2[1] + qz) * r));
            }
            else out.add(new Vec3(cx + (s1[0] + s2[0]) * r, y, cz + (s1[1] + s2[1]) * r));
            out.add(new Vec3(cx + s2[0] * r, y, cz + s2[1] * r));
        } else out.add(new Vec3(cx, y, cz));
    }

    private static void exitTail(List<Vec3> out, int ii, int j) {
        int cx = cx(ii, j), cz = cz(ii, j), h = height(ii, j);
        int z0 = cz - 12, top = h + 32, zf = gateFront(cz);
        out.add(new Vec3(cx + 0.5, h + 1, z0 + 1.5));
        // There are four flights of 12 steps along -z, each rising 1 block per step for 8 steps
        // and then 4 flat; t=13 gives y=h+10, and the top is h+32.
        for (int t = 0; t < 48; t++) {
            int q = t % 12, flight = t / 12;
            int y = h + flight * 8 + (q < 8 ? q + 1 : 8);
            out.add(new Vec3(cx + 0.5, y + 1, z0 - t + 0.5));
        }
        out.add(new Vec3(cx + 0.5, top + 1, zf + 1.5));
        out.add(new Vec3(cx + 0.5, top + 1, zf - 3.0));
    }

    private record Edge(int ii, int j, int cost, Route r, boolean forward, int[] side) {}

    private static List<Edge> edges(int ii, int j) {
        List<Edge> out = new ArrayList<>(4);
        // The west edge reuses the east route of plaza ii-1, so it is walked in reverse.
        Route e = route(ii, j, false), w = route(ii - 1, j, false);
        Route s = route(ii, j, true), n = route(ii, j - 1, true);
        if (!e.broken()) out.add(new Edge(ii + 1, j, cost(e), e, true, new int[]{1, 0}));
        if (!w.broken()) out.add(new Edge(ii - 1, j, cost(w), w, false, new int[]{-1, 0}));
        if (s != null) out.add(new Edge(ii, j + 1, cost(s), s, true, new int[]{0, 1}));
        if (n != null) out.add(new Edge(ii, j - 1, cost(n), n, false, new int[]{0, -1}));
        return out;
    }

    /**
     * Each climbed block costs 2 and each plaza hop adds 20; 30 steps with a climb of 4 cost 58.
     */
    private static int cost(Route r) { return r.steps().size() + Math.abs(r.climb()) * 2 + 20; }

    /** Path from the given position to the nearest exit, or null if none is found. */
    public static List<Vec3> guidePath(double x, double y, double z) {
        Map<Long, Object[]> starts = new HashMap<>(); double bestMatch = Double.MAX_VALUE;
        Vec3 me = new Vec3(x, y, z);
        for (int k = 0; k < 4; k++) {
            // The lattice pitch is 128. x=200 with OX=64 rounds to cell 1, and the 3x3 block
            // around it is searched.
            int g0 = (int) Math.round((x - OX[k]) / 128.0), j0 = (int) Math.round((z - OZ[k]) / 128.0);
            for (int a = g0 - 1; a <= g0 + 1; a++) for (int b = j0 - 1; b <= j0 + 1; b++) {
                // The lattice index is folded into ii as k*2^20, so the four lattices get distinct
                // keys while |a| stays below 2^19.
                int ii = a + k * 1048576, h = height(ii, b), p = half(ii, b);
                double cx = cx(ii, b) + 0.5, cz = cz(ii, b) + 0.5;
                if (isExit(ii, b)) {
                    int zf = gateFront(cz(ii, b));
                    // Inside an exit's staircase the rest of the tail is returned directly,
                    // starting at its nearest point.
                    if (Math.abs(x - cx) <= 18 && z < cz - 11.0 && z > zf - 6 && y > h - 4 && y < h + 32 + 8) {
                        List<Vec3> tail = new ArrayList<>(); exitTail(tail, ii, b);
                        List<Vec3> out = new ArrayList<>(); out.add(me);
                        out.addAll(tail.subList(nearest(tail, me), tail.size())); return out;
                    }
                }
                if (Math.abs(x - cx) <= p + 1.5 && Math.abs(z - cz) <= p + 1.5
                        && y > h - 4 && y < h + 10) {
                    // A plaza match scores half the vertical offset from its floor. Only strictly
                    // better scores replace earlier starts.
                    double m = Math.abs(y - (h + 1)) * 0.5;
                    if (m < bestMatch) {
                        bestMatch = m; starts.clear(); List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        starts.put(nkey(ii, b), new Object[]{0, pre, sideOf(x - cx, z - cz)});
                    }
                }
                for (int s = 0; s < 2; s++) {
                    Route r = route(ii, b, s == 1); if (r == null) continue;
                    // Route points match only within 4.5 blocks horizontally and under 4
                    // vertically. Their score is the distance plus 0.6.
                    List<Vec3> pts = routePoints(r); int at = -1; double bd = 4.5 * 4.5;
                    for (int t = 0; t < pts.size(); t++) {
                        Vec3 q = pts.get(t); double dx = q.x - x, dz = q.z - z, dy = q.y - y;
                        if (Math.abs(dy) < 4 && dx * dx + dz * dz < bd) { bd = dx * dx + dz * dz; at = t; }
                    }
                    if (at < 0) continue; double m = Math.sqrt(bd) + 0.6;
                    if (m >= bestMatch) continue; bestMatch = m; starts.clear();
                    int i2 = s == 1 ? ii : ii + 1, j2 = s == 1 ? b + 1 : b;
                    int dx = s == 1 ? 0 : 1, dz = s == 1 ? 1 : 0;
                    boolean nearA = at < pts.size() / 2;
                    // A broken route can only be left towards the end it is still attached to.
                    if (!r.broken() || nearA) {
                        List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        for (int t = at; t >= 0; t--) pre.add(pts.get(t));
                        starts.put(nkey(ii, b), new Object[]{at, pre, new int[]{dx, dz}});
                    }
                    if (!r.broken() || !nearA) {
                        List<Vec3> pre = new ArrayList<>(); pre.add(me); pre.addAll(pts.subList(at, pts.size()));
                        // This reaches the far plaza with the remaining point count as its cost,
                        // entering from the opposite side.
                        starts.put(nkey(i2, j2), new Object[]{pts.size() - at, pre, new int[]{-dx, -dz}});
                    }
                }
            }
        }
        if (starts.isEmpty()) {
            double bd = Double.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                int g0 = (int) Math.round((x - OX[k]) / 128.0), j0 = (int) Math.round((z - OZ[k]) / 128.0);
                for (int a = g0 - 1; a <= g0 + 1; a++) for (int b = j0 - 1; b <= j0 + 1; b++) {
                    int ii = a + k * 1048576;
                    Vec3 c = new Vec3(cx(ii, b) + 0.5, height(ii, b) + 1, cz(ii, b) + 0.5);
                    // Plaza centres more than 2 blocks above the player count triple, which
                    // favours going down.
                    double d = c.distanceToSqr(me) * (c.y > y + 2 ? 3 : 1);
                    if (d < bd) {
                        bd = d; starts.clear(); List<Vec3> pre = new ArrayList<>(); pre.add(me);
                        starts.put(nkey(ii, b), new Object[]{0, pre, sideOf(x - c.x, z - c.z)});
                    }
                }
            }
        }
        // Dijkstra over plazas until an exit is reached.
        Map<Long, Integer> dist = new HashMap<>(); Map<Long, Object[]> prev = new HashMap<>();
        PriorityQueue<long[]> pq = new PriorityQueue<>((u, v) -> Long.compare(u[0], v[0]));
        for (var e : starts.entrySet()) { dist.put(e.getKey(), (Integer) e.getValue()[0]); pq.add(new long[]{(Integer) e.getValue()[0], e.getKey()}); }
        long goal = Long.MIN_VALUE; int pops = 0;
        // Search is capped at 6000 pops; if no exit is reached by then, the result is null.
        while (!pq.isEmpty() && pops++ < 6000) {
            long[] cur = pq.poll(); long key = cur[1];
            // This skips stale queue entries whose distance has already been improved.
            if (cur[0] > dist.get(key)) continue;
            int ii = (int) (key >> 32), j = (int) key;
            // The exit is tested on pop, not on push, so the first exit popped is the cheapest
            // one.
            if (isExit(ii, j)) { goal = key; break; }
            for (Edge e : edges(ii, j)) {
                long nk = nkey(e.ii(), e.j()); int nd = (int) cur[0] + e.cost();
                Integer old = dist.get(nk); if (old != null && nd >= old) continue;
                dist.put(nk, nd); prev.put(nk, new Object[]{key, e}); pq.add(new long[]{nd, nk});
            }
        }
        if (goal == Long.MIN_VALUE) return null;
        List<Long> chain = new ArrayList<>(); List<Edge> via = new ArrayList<>(); long k = goal;
        while (true) {
            // The walk back stops at a node without a predecessor, which is always a seeded start.
            chain.add(0, k); Object[] pv = prev.get(k); if (pv == null) break;
            via.add(0, (Edge) pv[1]); k = (Long) pv[0];
        }
        Object[] st = starts.get(chain.get(0));
        List<Vec3> out = new ArrayList<>((List<Vec3>) st[1]); int[] inSide = (int[]) st[2];
        for (int n = 0; n < chain.size(); n++) {
            long k1 = chain.get(n); int ii = (int) (k1 >> 32), j = (int) k1;
            if (n == chain.size() - 1) {
                // The last plaza is left by its -z side, where exitTail begins.
                crossPlaza(out, ii, j, inSide, new int[]{0, -1}); exitTail(out, ii, j); break;
            }
            Edge e = via.get(n); crossPlaza(out, ii, j, inSide, e.side());
            List<Vec3> rp = routePoints(e.r());
            if (!e.forward()) java.util.Collections.reverse(rp);
            // The next plaza is entered from the side opposite the edge's leaving side.
            out.addAll(rp); inSide = new int[]{-e.side()[0], -e.side()[1]};
        }
        return out;
    }

    private static int[] sideOf(double dx, double dz) {
        // Ties go to the x axis.
        return Math.abs(dx) >= Math.abs(dz) ? new int[]{dx >= 0 ? 1 : -1, 0} : new int[]{0, dz >= 0 ? 1 : -1};
    }

    /**
     * Returns the first closest index, and 0 for an empty list.
     */
    private static int nearest(List<Vec3> pts, Vec3 p) {
        int at = 0; double bd = Double.MAX_VALUE;
        for (int t = 0; t < pts.size(); t++) { double d = pts.get(t).distanceToSqr(p); if (d < bd) { bd = d; at = t; } }
        return at;
    }

}
