package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** AL seen — every soul in the afterlife is shown to the others. For players
 *  that's their eye position; for a guide it's the client-reported position,
 *  or, without a fresh report, a point simulated along the guide path. */
public final class AfterlifeSeen {
    private AfterlifeSeen() {}

    /**
     * Effect id for the periodic "seen" packet; aux.x is the kind (0 player, 1 guide, 2 sphere
     * guide) or -1 for "gone", and aux.y is the player's shard count.
     */
    public static final Identifier FX_SEEN = Ronova.id("afterlife_seen");
    /** Shatter burst at the guide's eye position. */
    public static final Identifier FX_SHATTER = Ronova.id("afterlife_shatter");
    /** Players currently shown, so a "gone" packet is sent once when they stop. */
    private static final Set<UUID> SHOWN = new HashSet<>();

    /** Prefix of the report string built by {@link #reportPath}. */
    public static final String REPORT = "guidepos/";

    /**
     * Radius for sending seen packets to other afterlife players. It is compared squared, so 400
     * blocks means 160000.
     */
    private static final double VIEW_R = 400.0;
    /** How far ahead along the guide's path its proxy floats. */
    private static final double LEAD = 7.0;
    /** Hover height above the path. */
    private static final double FLY_H = 1.75;
    /** Client-reported guide positions. */
    private static final Map<UUID, Vec3> GUIDE_POS = new HashMap<>();
    /**
     * Game time of each guide's last accepted report. A report counts as fresh for 10 ticks.
     */
    private static final Map<UUID, Long> REPORT_AT = new HashMap<>();

    /**
     * Server-side guide trajectory (fallback when no fresh report exists):
     * follows {@code RonovaAfterlife.guidePath}, re-solved only when the
     * player moves off the path; smoothed so re-solve steps blend instead
     * of snapping.
     */
    private static final class Sim {
        /**
         * Game time the sim was created. The path fallback only starts 50 ticks after this.
         */
        final long start;
        List<Vec3> path;
        /**
         * Cumulative arc length: cum[0] is 0 and cum[k] is the length up to path point k.
         */
        double[] cum;
        /**
         * Progress along the path in blocks. It never decreases while the path is kept.
         */
        double ps;
        /**
         * Smoothed output; null until the first call.
         */
        Vec3 pos;
        Sim(long start) { this.start = start; }
    }
    private static final Map<UUID, Sim> SIM = new HashMap<>();

    /** Client-side reporter sends its guide position. Only accepted in the
     *  afterlife, from a guide, and within 64 blocks of the guide's eyes. */
    public static void report(ServerPlayer p, String data) {
        // Only guides standing in the afterlife may report. Any other report is dropped silently.
        if (!p.level().dimension().equals(RonovaAfterlife.KEY)
                || !p.entityTags().contains("ronova_al_guide")) return;
        // Expects exactly three numbers joined by "_". A minus sign does not split, so negative
        // coordinates parse.
        String[] v = data.split("_");
        if (v.length != 3) return;
        try {
            Vec3 g = new Vec3(Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                    Double.parseDouble(v[2]));
            // 64 * 64 = 4096, so this checks squared distance against 64 blocks.
            if (g.distanceToSqr(p.getEyePosition()) < 64 * 64) {
                GUIDE_POS.put(p.getUUID(), g);
                REPORT_AT.put(p.getUUID(), p.level().getGameTime());
            }
        } catch (NumberFormatException ignored) {}
    }

    /** The report string for a guide position — the same format {@link #report} parses. */
    public static String reportPath(Vec3 g) {
        // Locale.ROOT keeps '.' as the decimal mark, which Double.parseDouble needs.
        return String.format(Locale.ROOT, "%s%.2f_%.2f_%.2f", REPORT, g.x, g.y, g.z);
    }

    /** A guide shattered: send the burst to nearby players and realm
     *  watchers, and drop its shown state. */
    static void shattered(ServerPlayer q, int kind) {
        ServerLevel al = q.level();
        // aux.x carries the kind so the burst can be drawn per guide type.
        Vec3 aux = new Vec3(kind, 0, 0);
        for (ServerPlayer r : al.players())
            if (r != q && r.distanceToSqr(q) < VIEW_R * VIEW_R)
                Services.NETWORK.sendToPlayer(r,
                        new AbilityFxPayload(FX_SHATTER, q.getId(), q.getEyePosition(), aux));
        ServerLevel realm = al.getServer().getLevel(RonovaRealm.KEY);
        if (realm != null)
            for (ServerPlayer r : realm.players())
                if (RonovaStatus.is(r) && RonovaRealmAbility.target(r) == al)
                    Services.NETWORK.sendToPlayer(r,
                            new AbilityFxPayload(FX_SHATTER, q.getId(),
                                    RonovaRealmAbility.convert(al, realm, q.getEyePosition()), aux));
        // While the player stays unshown, the next tick's SHOWN.remove returns false, so no "gone"
        // packet follows the burst.
        SHOWN.remove(q.getUUID());
    }

    /**
     * SHOWN is left alone here, so a player still shown gets one "gone" packet later.
     */
    public static void forget(UUID id) { GUIDE_POS.remove(id); REPORT_AT.remove(id); SIM.remove(id); }
    static void clear() { GUIDE_POS.clear(); REPORT_AT.clear(); SIM.clear(); SHOWN.clear(); }

    /**
     * Where a guide is now: the fresh client report if there is one, else
     * a point in front of its eyes, and after 50 ticks a point LEAD ahead
     * along the guide path. Re-solved only when the player moves off the path.
     */
    private static Vec3 guidePos(ServerPlayer q, long now) {
        UUID id = q.getUUID();
        Long at = REPORT_AT.get(id);
        // Fresh means under 10 game ticks old. tick runs every 2 server ticks, so that is about
        // five seen updates.
        if (at != null && now - at < 10 && GUIDE_POS.containsKey(id)) {
            // The next fallback restarts with start = now, so the 50-tick delay and unsmoothed
            // first position happen again.
            SIM.remove(id); // client view is live again — sim rebuilds if needed
            return GUIDE_POS.get(id);
        }
        Sim s = SIM.computeIfAbsent(id, k -> new Sim(now));
        // Default: just ahead of the eyes along the horizontal look direction.
        Vec3 look = q.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so +z is used instead.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // 2.60 blocks ahead horizontally and 0.25 above the eyes.
        Vec3 target = q.getEyePosition().add(flat.scale(2.60)).add(0, 0.25, 0);
        if (now - s.start >= 50) {
            Vec3 me = q.position();
            // Re-solve when there's no path yet or the player strayed from it.
            if (s.path == null || distToPath(s, me) > 18) {
                s.path = RonovaAfterlife.guidePath(me.x, me.y, me.z);
                // Progress restarts at 0, so project searches only the first 12 blocks of the new
                // path.
                s.ps = 0;
                if (s.path != null && s.path.size() > 1) {
                    s.cum = new double[s.path.size()];
                    for (int k = 1; k < s.path.size(); k++)
                        s.cum[k] = s.cum[k - 1] + s.path.get(k).distanceTo(s.path.get(k - 1));
                } else s.path = null;
            }
            if (s.path != null) {
                s.ps = project(s, me);
                // Float LEAD ahead of the player's progress, FLY_H above the path.
                target = at(s, Math.min(s.cum[s.cum.length - 1], s.ps + LEAD))
                        .add(0, FLY_H, 0);
            }
        }
        // Each call closes 30% of the gap. A gap of 10 becomes 7, then 4.9.
        s.pos = s.pos == null ? target : s.pos.lerp(target, 0.30);
        return s.pos;
    }

    /** Project onto the path near the progress cursor (monotonic). */
    private static double project(Sim s, Vec3 p) {
        // With no segment in the window, progress stays where it is.
        double best = Double.MAX_VALUE, at = s.ps;
        for (int k = 1; k < s.path.size(); k++) {
            // Only segments overlapping 8 blocks behind to 12 ahead of the cursor are checked.
            if (s.cum[k] < s.ps - 8 || s.cum[k - 1] > s.ps + 12) continue;
            Vec3 a = s.path.get(k - 1), ab = s.path.get(k).subtract(a);
            double len2 = ab.lengthSqr();
            // f is clamped to the segment. A zero-length segment uses its start point.
            double f = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1,
                    p.subtract(a).dot(ab) / len2));
            double d = a.add(ab.scale(f)).distanceToSqr(p);
            if (d < best) { best = d; at = s.cum[k - 1] + f * Math.sqrt(len2); }
        }
        // Progress never moves backwards.
        return Math.max(s.ps, at);
    }

    /** How far the player is from the current progress point on the path. */
    private static double distToPath(Sim s, Vec3 p) {
        return at(s, s.ps).distanceTo(p);
    }

    private static Vec3 at(Sim s, double l) {
        // Finds the first k with cum[k] >= l, capped at the last segment. With cum [0, 4, 10] and
        // l 6, k is 2 and f is (6 - 4) / 6 = 0.33.
        int k = 1;
        while (k < s.cum.length - 1 && s.cum[k] < l) k++;
        double seg = s.cum[k] - s.cum[k - 1];
        double f = seg < 1e-6 ? 0 : Math.max(0, Math.min(1,
                (l - s.cum[k - 1]) / seg));
        return s.path.get(k - 1).lerp(s.path.get(k), f);
    }

    public static void tick(MinecraftServer server) {
        // Runs on even ticks only.
        if (server.getTickCount() % 2 != 0) return; // seen updates at 10/s
        ServerLevel al = server.getLevel(RonovaAfterlife.KEY);
        // SHOWN is kept here; only guide state is dropped.
        if (al == null || al.players().isEmpty()) {
            GUIDE_POS.clear();
            REPORT_AT.clear();
            SIM.clear(); // nobody in the afterlife — drop guide state
            return;
        }
        long now = al.getGameTime();
        // Realm watchers targeting the afterlife see the same fx, converted
        // into realm coordinates.
        ServerLevel realm = server.getLevel(RonovaRealm.KEY);
        for (ServerPlayer q : al.players()) {
            boolean guide = q.entityTags().contains("ronova_al_guide");
            // Kind is 0 for non-guides, 2 for guides tagged as a sphere and 1 for other guides.
            int kind = !guide ? 0
                    : q.entityTags().contains("ronova_al_sphere") ? 2 : 1;
            int shards = guide ? 0 : AfterlifeAltars.count(q);
            // Non-guides drop guide state every update, so a player who becomes a guide starts
            // fresh.
            if (!guide) forget(q.getUUID());
            // Spectators and shard-less non-guides are hidden. SHOWN.remove is true only once, so
            // "gone" is sent once.
            if (q.isSpectator() || (kind == 0 && shards == 0)) {
                if (!SHOWN.remove(q.getUUID())) continue;
                // aux.x of -1 tells clients to remove this soul.
                Vec3 gone = new Vec3(-1, 0, 0);
                for (ServerPlayer r : al.players())
                    if (r != q) Services.NETWORK.sendToPlayer(r,
                            new AbilityFxPayload(FX_SEEN, q.getId(), q.getEyePosition(), gone));
                continue;
            }
            SHOWN.add(q.getUUID());
            Vec3 pos = kind > 0 ? guidePos(q, now) : q.getEyePosition();
            Vec3 aux = new Vec3(kind, shards, 0);
            for (ServerPlayer r : al.players())
                if (r != q && r.distanceToSqr(q) < VIEW_R * VIEW_R)
                    Services.NETWORK.sendToPlayer(r,
                            new AbilityFxPayload(FX_SEEN, q.getId(), pos, aux));
            // Realm watchers get the packet regardless of distance.
            if (realm != null)
                for (ServerPlayer r : realm.players())
                    if (RonovaStatus.is(r) && RonovaRealmAbility.target(r) == al)
                        Services.NETWORK.sendToPlayer(r,
                                new AbilityFxPayload(FX_SEEN, q.getId(),
                                        RonovaRealmAbility.convert(al, realm, pos), aux));
        }
    }
}
