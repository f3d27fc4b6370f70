package dev.mian.ronova.client.stage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted camera that replays a keyframe path by interpolating keyframe
 * positions on a Catmull-Rom spline (C1-continuous through keys) with a smoothstep time mapping
 */
public final class CineCam {

    public record Key(Vec3 p, float fov) {}

    private static List<Key> keys = new ArrayList<>();
    private static long startNs;
    private static double durS = 1;
    /**
     * Blend weight between linear time and smoothstep; see u().
     */
    private static float easeK = 1;      // 0 linear .. 1 full smoothstep

    private static Vec3 lookPoint;       // fixed look-at, or null
    private static String lookName;      // follow this player/entity, or null
    private static double lookDy = 1.2;  // follow offset above origin
    private static float fixedYaw = Float.NaN; // fixed orientation (overrides look-at)
    private static float fixedPitch;

    private static Vec3 lookSmooth;      // exponentially smoothed look target
    private static long lastNs = -1;

    private CineCam() {
    }

    public static boolean active() {
        return !keys.isEmpty();
    }

    public static void off() {
        keys = new ArrayList<>();
        lookSmooth = null;
    }

    public static void path(List<Key> k, double dur, double delayS, float ease) {
        keys = new ArrayList<>(k);
        // The 0.05 s floor keeps u() from dividing by zero or a near-zero duration.
        durS = Math.max(0.05, dur);
        // A delay puts the start in the future; u() clamps to 0 until then, so the camera holds at
        // the first key.
        startNs = System.nanoTime() + (long) (delayS * 1e9);
        easeK = ease;
        // Drop the smoothed look target so the new path starts aimed straight at its target
        // instead of easing from the old one.
        lookSmooth = null;
    }

    /// set a fixed world-space look target (overrides follow)
    public static void lookAt(Vec3 p) {
        lookPoint = p;
        lookName = null;
        fixedYaw = Float.NaN;
    }

    /// look at an entity (player or marker) by name, position + dy
    public static void follow(String name, double dy) {
        lookName = name;
        lookDy = dy;
        lookPoint = null;
        fixedYaw = Float.NaN;
    }

    /// use a FIXED camera orientation (yaw/pitch in degrees); clears look-at/follow
    public static void fixed(float yaw, float pitch) {
        fixedYaw = yaw;
        fixedPitch = pitch;
        lookName = null;
        lookPoint = null;
    }

    /// normalized, eased path time in [0,1.]
    private static double u() {
        double t = (System.nanoTime() - startNs) / 1e9 / durS;
        t = Math.max(0, Math.min(1, t));
        double s = t * t * (3 - 2 * t); // smoothstep
        // Linear blend: t=0.25 gives s=0.15625, and easeK=0.5 gives 0.203125.
        return t + (s - t) * easeK;
    }

    /// current interpolated position
    public static Vec3 position() {
        // Expects at least one key (see active()); with none the index arithmetic below goes
        // negative.
        int n = keys.size();
        if (n == 1) {
            return keys.get(0).p();
        }
        double f = u() * (n - 1);
        // Clamping to n-2 makes u=1 land on the last key: n=4 gives f=3, i=2, t=1.
        int i = Math.min(n - 2, (int) Math.floor(f));
        double t = f - i;
        // At the path ends the missing neighbour is the end key itself, which keeps the curve
        // inside the key range.
        Vec3 p0 = keys.get(Math.max(0, i - 1)).p();
        Vec3 p1 = keys.get(i).p();
        Vec3 p2 = keys.get(i + 1).p();
        Vec3 p3 = keys.get(Math.min(n - 1, i + 2)).p();

        // Catmull-Rom spline
        double t2 = t * t, t3 = t2 * t;
        return p1.scale(2)
                .add(p2.subtract(p0).scale(t))
                .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t2))
                .add(p3.subtract(p0).add(p1.scale(3)).subtract(p2.scale(3)).scale(t3))
                .scale(0.5);
    }

    /// current interpolated FOV (deg)
    public static float fov(float vanilla) {
        int n = keys.size();
        if (n == 0) {
            return vanilla;
        }
        if (n == 1) {
            // A key fov of 0 or less means "use the vanilla FOV".
            return keys.get(0).fov() > 0 ? keys.get(0).fov() : vanilla;
        }
        double f = u() * (n - 1);
        int i = Math.min(n - 2, Math.max(0, (int) Math.floor(f)));
        float a = keys.get(i).fov(), b = keys.get(Math.min(n - 1, i + 1)).fov();
        if (a <= 0 && b <= 0) {
            return vanilla;
        }
        a = a <= 0 ? vanilla : a;
        b = b <= 0 ? vanilla : b;
        double t = (n == 1) ? 0 : f - i;
        return (float) (a + (b - a) * t);
    }

    /// yaw/pitch (degrees) aiming the camera at the current look target
    public static float[] rotation(Vec3 cam, float partial) {
        // NaN marks "no fixed orientation"; any real yaw takes precedence over look-at and follow.
        if (!Float.isNaN(fixedYaw)) {
            return new float[]{fixedYaw, fixedPitch};
        }
        Vec3 target = lookPoint;
        Minecraft mc = Minecraft.getInstance();
        if (lookName != null && mc.level != null) {
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e.getName().getString().equals(lookName)) {
                    target = e.getPosition(partial).add(0, lookDy, 0);
                    break;
                }
            }
        }
        if (target == null) {
            // With no target, look along +z (yaw 0, pitch 0).
            target = cam.add(0, 0, 1);
        }
        // exponential look smoothing (dt-based, frame-rate independent)
        long now = System.nanoTime();
        // The first call uses dt 0, and dt is capped at 0.1 s so a stall doesn't snap the view.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        lookSmooth = (lookSmooth == null) ? target
                : lookSmooth.add(target.subtract(lookSmooth).scale(1 - Math.exp(-dt / 0.12)));
        Vec3 d = lookSmooth.subtract(cam);
        // Minecraft yaw convention: 0 faces +z, and a negative pitch looks up.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        return new float[]{yaw, pitch};
    }
}
