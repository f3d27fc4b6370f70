package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Ronova: зонд курса пули (aimlog). По каждому выстрелу следим за центром цели
 * и пишем одну сводную строку на выстрел.
 *
 * d         — расстояние вдоль оси в момент прохода головы (или до цели на старте)
 * v         — смещение цели за первый тик (блоков/тик)
 * offPass   — смещение цели от оси в момент прохода головы: от оси, выше, вбок
 * результат — попадание, смерть цели или промах
 */
final class AimProbe {

    /**
     * One tracked shot. The path index equals ticks since firing, and index 0 is the target centre
     * when the shot was fired. diedAt and hitAt use the same index, with -1 meaning it has not
     * happened.
     */
    private static final class Shot {
        final UUID caster;
        final Entity target;
        final Vec3 start;
        final Vec3 dir;
        final double len;
        final boolean full;
        final List<Vec3> path = new ArrayList<>();     // центр цели каждый тик
        boolean died;
        int diedAt = -1;
        int hitAt = -1;                                 // тик попадания

        Shot(UUID caster, Entity target, Vec3 start, Vec3 dir, double len, boolean full) {
            this.caster = caster; this.target = target;
            this.start = start; this.dir = dir; this.len = len; this.full = full;
        }
    }

    /**
     * Shots still being followed. tick reports each one once and then removes it.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    private AimProbe() {}

    private static Vec3 center(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    static void onFire(ServerPlayer caster, Vec3 start, Vec3 dir, double len, boolean full) {
        Entity t = AimAssistAbility.target(caster);
        if (t == null) return;
        // dir is normalized because report projects onto it with dot products.
        Shot s = new Shot(caster.getUUID(), t, start, dir.normalize(), len, full);
        s.path.add(center(t));                          // тик 0
        SHOTS.add(s);
    }

    /** Пришёл удар по этой цели — значит, путь действительно закончился попаданием. */
    static void noteHit(Entity e) {
        for (Shot s : SHOTS) {
            // hitAt takes the index the next sample would get. Every open shot on this entity is
            // marked, not only the newest.
            if (s.target == e && s.hitAt < 0) s.hitAt = s.path.size();
        }
    }

    static void tick(MinecraftServer server) {
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // path stops growing once the target is gone, so the death branch runs once and the
            // shot ends that same tick.
            int k = s.path.size();                      // номер текущего тика
            if (s.target.isAlive() && !s.target.isRemoved()) {
                s.path.add(center(s.target));
            } else if (!s.died) {
                s.died = true; s.diedAt = k;
            }
            // The head moves 11 blocks per tick (220 per second), capped at len. At k = 5 it is 55
            // blocks out.
            double head = Math.min(s.len, 220.0 * k / 20.0);
            Vec3 end = s.path.get(s.path.size() - 1);
            double along = end.subtract(s.start).dot(s.dir);
            // Tracking also ends once the head is more than 20 blocks past the target along the
            // axis, or after 200 ticks.
            boolean over = s.died || s.hitAt >= 0 || head >= s.len
                    || head > along + 20.0 || k > 200;
            if (!over) continue;
            it.remove();
            report(s);
        }
    }

    private static void report(Shot s) {
        // World up with its part along dir removed, so "above" and "sideways" are measured across
        // the shot axis.
        Vec3 up = new Vec3(0, 1, 0).subtract(s.dir.scale(s.dir.y)).normalize();
        Vec3 side = s.dir.cross(up).normalize();

        // (1) первый тик, когда голова дошла до цели; (2) ближайший подход цели к оси
        int pass = -1, closest = -1;
        double best = Double.MAX_VALUE;
        double[] offPass = null; // [от оси, выше, вбок, вдоль оси] на тике прохода
        for (int k = 0; k < s.path.size(); k++) {
            Vec3 rel = s.path.get(k).subtract(s.start);
            double along = rel.dot(s.dir);
            Vec3 off = rel.subtract(s.dir.scale(along));
            double d = off.length();
            if (d < best) { best = d; closest = k; }
            // Tick 0 is skipped because the head has not left the start yet.
            if (pass < 0 && k > 0 && along <= 220.0 * k / 20.0) {
                pass = k;
                offPass = new double[]{d, off.dot(up), off.dot(side), along};
            }
        }

        // With a single sample the velocity is zero.
        Vec3 v = (s.path.size() > 1 ? s.path.get(1) : s.path.get(0)).subtract(s.path.get(0));
        String res = s.hitAt >= 0 ? "ПОПАЛ на тике " + s.hitAt
                : s.died ? "цель умерла (не от головы) на тике " + s.diedAt : "МИМО";

        // Without a pass tick, d is the straight start-to-target distance, not a distance along
        // the axis.
        if (offPass == null) {
            Ronova.LOGGER.info("aimlog {} {}: d={} v=({}, {}, {}) голова не дошла; ближе всего {} бл на тике {}",
                    s.full ? "full" : "quick", res, fmt(s.path.get(0).distanceTo(s.start)),
                    fmt(v.x), fmt(v.y), fmt(v.z), fmt(best), closest);
            return;
        }
        // A positive Δ means the target was nearest the axis before the head arrived.
        Ronova.LOGGER.info("aimlog {} {}: d={} v=({}, {}, {})/тик | проход головы тик {}: "
                        + "от оси {} (выше {}, вбок {}) | цель ближе всего к оси на тике {}: {} | Δ={} тик",
                s.full ? "full" : "quick", res, fmt(offPass[3]), fmt(v.x), fmt(v.y), fmt(v.z),
                pass,
                fmt(offPass[0]), fmt(offPass[1]), fmt(offPass[2]),
                closest, fmt(best), pass - closest);
    }

    private static String fmt(double x) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        return String.format(Locale.ROOT, "%.2f", x);
    }

    static void clear() {
        // Pending shots are dropped without a report.
        SHOTS.clear();
    }
}
