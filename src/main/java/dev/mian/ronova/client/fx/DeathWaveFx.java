/*
 * Client-side visuals for a death wave ability: payload handlers (onCast, onCharge, onHold,
 * onDoom, onChargeEnd) record casts, charges and holds in static collections, tick prunes them and
 * spawns embers and block-face ornaments, render submits burst billboards and face overlays,
 * drawInto draws charge effects and wave shells into a buffer it is handed, and hud paints screen
 * tints, flashes and a charge radius meter. register must run once so render, tick and hud are
 * hooked in. All state is static and shared across these paths; cam is written by render and
 * drawInto and read by tick, spawnFaces, the vertex helpers and hud, so it holds Vec3.ZERO until
 * the first frame. Wave and charge ages come from System.nanoTime, so they keep advancing while
 * tick is skipped during a pause.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DeathWaveFx {

    private static final Identifier TEX      = Ronova.id("textures/entity/fx/death_all.png");
    /**
     * Packed lightmap value with block and sky light both at 15, given to every vertex so the
     * effects ignore world lighting.
     */
    private static final int        FULL     = 0xF000F0;
    /**
     * vtx multiplies every v coordinate by this; drawFace applies the inverse factor 2.75 to its
     * own v values.
     */
    private static final float      V_SCALE  = 1f / 2.75f;

    /**
     * quad samples one point, the midpoint of this box: u = (0.126 + 0.249) / 2 = 0.1875, v =
     * (0.626 + 0.749) / 2 = 0.6875, which vtx scales to 0.25.
     */
    private static final float[] GLOW = {0.126f, 0.626f, 0.249f, 0.749f};

    /**
     * done() removes a wave LINGER - 1 = 2 seconds after fadeAt, the same moment fill() reaches
     * zero.
     */
    private static final float LINGER = 3.0f;

    private static final Random RND = new Random();

    /**
     * Active waves: appended by onCast, removed by tick once done, emptied by clear or by render
     * when there is no level.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    private static Vec3  cam = Vec3.ZERO;

    /**
     * Wrapped-seconds stamp of when a wave front swept past the camera; -1 means no flash, and hud
     * resets it after 0.45 s.
     */
    private static float passFlash = -1f;

    /**
     * Entity ids whose latest hold payload reported captives or the nature flag; waves cast by
     * these ids do not start fading.
     */
    private static final Set<Integer> HOLDING = new HashSet<>();

    /**
     * Charge sound bound to the local player, started by startCharge and stopped by stopCharge or
     * onCast.
     */
    private static EntityBoundSoundInstance charge;

    /**
     * One cast: centre, maximum radius, expansion speed and caster id, with every timing derived
     * from seconds since construction.
     */
    private static final class Wave {
        final Vec3 c; final float r; final float speed; final int caster;
        final long t0 = System.nanoTime();
        /**
         * Set once by drawInto when the expanding front first reaches the camera, so the pass
         * flash fires only once per wave.
         */
        boolean passedCam;
        /**
         * While the caster holds, fadeAt keeps raising this to the current age, so after release
         * the fade starts from the release moment.
         */
        float fadeFrom  = -1f;
        /**
         * Wave age and front radius captured by onDoom; -1 until then, and onDoom skips waves
         * where slayAt is already set.
         */
        float slayAt    = -1f;
        float slayFrom  = -1f;

        float slayT() { return slayAt < 0 ? -1f : age() - slayAt; }

        /**
         * Rises linearly to 1 over 0.08 s, then decays exponentially: ts = 0.04 gives 0.5, ts =
         * 0.3 gives exp(-0.704) ≈ 0.49; 0 before any doom.
         */
        float slayFlare() {
            float ts = slayT();
            if (ts < 0) return 0f;
            return ts < 0.08f ? ts / 0.08f : (float) Math.exp(-(ts - 0.08f) * 3.2f);
        }

        /**
         * Front radius at the last face-spawn pass; -1 before the first, and spawnFaces stops once
         * it reaches r.
         */
        float   lastFront = -1f;

        Wave(Vec3 c, float r, float speed, int caster) {
            this.c = c; this.r = r; this.speed = speed; this.caster = caster;
        }

        boolean held() { return HOLDING.contains(caster); }

        /**
         * Fade start is one second after the front reaches r; while held it returns
         * Float.MAX_VALUE as a never-fade sentinel. Example: reach at 4 s gives base 5; held until
         * age 9 stores fadeFrom 9, so fill drops from 1 to 0 between 9 and 11. Calls from fill and
         * done can therefore change fadeFrom.
         */
        float fadeAt() {
            float base = reachAt() + 1f;
            if (held()) { fadeFrom = Math.max(base, age()); return Float.MAX_VALUE; }
            return fadeFrom < 0 ? base : Math.max(base, fadeFrom);
        }

        float age() { return (System.nanoTime() - t0) / 1e9f; }

        /**
         * Radius of the expanding front, capped at r so it stays there once the wave is fully
         * grown.
         */
        float front() {
            return (float) Math.min(r, DeathWaveAbility.frontAt(age(), speed));
        }

        float reachAt() { return (float) DeathWaveAbility.reachTime(r, speed); }

        /**
         * 1 while held or before fadeAt (smooth clamps negative input to 0), then eases to 0 over
         * two seconds.
         */
        float fill() {
            float f = fadeAt();
            return f == Float.MAX_VALUE ? 1f : 1f - smooth((age() - f) / 2f);
        }

        /**
         * Never true while the caster holds; otherwise true two seconds after fadeAt.
         */
        boolean done() {
            float f = fadeAt();
            return f != Float.MAX_VALUE && age() > f + LINGER - 1f;
        }
    }

    private DeathWaveFx() {}

    /**
     * Seconds modulo 10000 as a float; below 10000 the float step stays under about a millisecond,
     * and every reader adds 10000 to a negative difference to span the wrap.
     */
    private static float wrappedNow() {
        return (float) ((System.nanoTime() / 1e9) % 10000d);
    }

    public static void startCharge(Minecraft mc) {
        // Stopping first keeps at most one local charge sound playing.
        stopCharge();
        if (mc.player != null)
            charge = Sfx.on(RonovaSounds.DEATH_CHARGE, mc.player, 0.9f, 1f);
    }

    public static void stopCharge() {
        if (charge != null) { Minecraft.getInstance().getSoundManager().stop(charge); charge = null; }
    }

    /**
     * Resets every collection, flash and captive count; only a full clear also stops the local
     * charge sound.
     */
    public static void clear(boolean full) {
        captives = 0;
        HOLDING.clear();
        WAVES.clear(); FACES.clear(); CHARGES.clear(); passFlash = -1f; slayFlash = -1f;
        if (full) stopCharge();
    }

    public static void register() {
        LevelRenderHooks.onCollectSubmits(DeathWaveFx::render);
        Services.Client.HOOKS.onClientTick(DeathWaveFx::tick);
        Services.Client.HOOKS.addHudLayer(Ronova.id("death_wave_hud"), DeathWaveFx::hud);
    }

    /**
     * aux.x carries the wave radius and aux.y its speed; the caster's charge entry and, for the
     * local player, the charge sound are ended because the charge turned into this wave.
     */
    public static void onCast(ClientLevel level, AbilityFxPayload p) {
        WAVES.add(new Wave(p.pos(), (float) p.aux().x, (float) p.aux().y, p.entityId()));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == p.entityId()) stopCharge();
        endCharge(p.entityId());
        Sfx.at(RonovaSounds.DEATH_WAVE, p.pos(), 1f, 0.95f);
    }

    /**
     * Order per tick: drop finished waves, expire faces, spawn faces for each wave, emit charge
     * embers, then emit wave embers.
     */
    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused()) return;
        WAVES.removeIf(Wave::done);
        // seconds wrapped to keep float precision; ages handle the wrap-around
        float nowS = wrappedNow();
        // Expiry spans the wrap: born 9999.5 and now 0.3 give dt -9999.2 + 10000 = 0.8.
        FACES.values().removeIf(fc -> {
            float dt = nowS - fc.born;
            if (dt < 0) dt += 10000f;
            return dt > fc.life;
        });
        for (Wave w : WAVES) spawnFaces(mc, w, nowS);
        // Iterates a copy because endCharge removes entries from CHARGES inside the loop.
        for (Charge c : new ArrayList<>(CHARGES.values())) {
            boolean mine  = mc.player != null && mc.player.getId() == c.id;
            // The local player's charge lives while the key reports a start time of zero or more;
            // other entities' charges time out after 600 s.
            boolean alive = mine ? RonovaKeys.deathChargeSince() >= 0
                                 : c.age() < 600f;
            // Gives a one-second grace before treating a missing entity as gone, so a payload
            // arriving before the entity loads is kept.
            if (!alive || (mc.level.getEntity(c.id) == null && c.age() > 1f)) {
                endCharge(c.id); continue;
            }
            Vec3 h = hand(mc, c);
            // Two embers at first, ramping to eight over six seconds: age 3 gives 2 + 3 = 5.
            int n = 2 + (int)(6f * Math.min(1f, c.age() / 6f));
            for (int i = 0; i < n; i++) {
                Vec3 d = randomDir();
                Vec3 q = h.add(d.scale(0.20 + RND.nextDouble() * 0.30));
                Vec3 v = d.scale(0.12 + 0.10 * RND.nextDouble()).add(0, -0.02, 0);
                mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z, v.x, v.y, v.z);
            }
        }
        for (Wave w : WAVES) {
            float front = w.front();
            float fill  = w.fill();
            // Ambient ember count is min(40, 8 + 0.8 * front) scaled by fill: front 20 with fill
            // 0.5 gives 24 * 0.5 = 12.
            int n = (int)(Math.min(40f, 8f + front * 0.8f) * fill);
            for (int i = 0; i < n; i++) {
                // Cube root of a uniform value spreads points evenly through the ball's volume
                // rather than bunching them at the centre.
                Vec3 d = randomDir().scale(Math.cbrt(RND.nextDouble()) * front);
                Vec3 pp = w.c.add(d);
                // Skips embers more than 48 blocks from the camera.
                if (pp.distanceToSqr(cam) > 48d * 48d) continue;
                mc.level.addParticle(RonovaParticles.EMBER, pp.x, pp.y, pp.z,
                        (RND.nextDouble() - 0.5) * 0.01,
                        (RND.nextDouble() - 0.5) * 0.006,
                        (RND.nextDouble() - 0.5) * 0.01);
            }
            // Sparks flying outward from the front are emitted only while the wave is still
            // growing, min(50, 10 + front) per tick.
            if (front < w.r) {
                int m = (int) Math.min(50f, 10f + front);
                for (int i = 0; i < m; i++) {
                    Vec3 d = randomDir();
                    mc.level.addParticle(RonovaParticles.EMBER,
                            w.c.x + d.x * front, w.c.y + d.y * front, w.c.z + d.z * front,
                            d.x * 0.25, d.y * 0.25, d.z * 0.25);
                }
            }
        }
    }

    /**
     * Uniform random unit vector: height uniform in [-1, 1] plus a uniform azimuth, with the ring
     * radius sqrt(1 - z^2).
     */
    private static Vec3 randomDir() {
        double z = RND.nextDouble() * 2 - 1, a = RND.nextDouble() * Math.PI * 2;
        double rr = Math.sqrt(1 - z * z);
        return new Vec3(Math.cos(a) * rr, z, Math.sin(a) * rr);
    }

    /**
     * Submits two custom passes: billboarded bursts for young waves and the ornament overlays on
     * block faces.
     */
    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { WAVES.clear(); return; }
        if (WAVES.isEmpty()) return;
        cam = ctx.levelState().cameraRenderState.pos;

        List<Wave> bursts = new ArrayList<>();
        // Only waves younger than BURST_S seconds get a burst.
        for (Wave w : WAVES) if (w.age() < BURST_S) bursts.add(w);
        if (!bursts.isEmpty()) {
            // Camera values are copied into locals so the deferred callback uses this frame's
            // camera.
            Vec3 camPos = cam;
            Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
            // Camera right and up axes let burstQuad build quads that always face the viewer.
            Vector3f right = rot.transform(new Vector3f(1, 0, 0));
            Vector3f up    = rot.transform(new Vector3f(0, 1, 0));
            ctx.submitNodeCollector().order(6).submitCustomGeometry(new PoseStack(),
                    FxTypes.softNoDepthNoCull(BURST), (pose, buf) -> {
                        for (Wave b : bursts) drawBurst(pose, buf, b, camPos, right, up);
                    });
        }

        if (!FACES.isEmpty()) {
            // The face map and time are snapshotted because tick adds to and removes from FACES
            // while the callback may run later.
            List<Face> snap = new ArrayList<>(FACES.values());
            float now = wrappedNow();
            ctx.submitNodeCollector().order(-1).submitCustomGeometry(new PoseStack(),
                    FxTypes.soft(ORN), (pose, buf) -> {
                        for (Face fc : snap) drawFace(pose, buf, fc, now);
                    });
        }
    }

    private static final Identifier BURST   = Ronova.id("textures/entity/fx/wave_burst.png");
    /**
     * Burst lifetime in seconds; drawBurst fades toward zero at this age and render stops drawing
     * after it.
     */
    private static final float      BURST_S = 1.6f;

    /**
     * Two counter-rotating billboards 1.1 above the centre, one per half of the burst texture.
     * open eases out over 0.35 s (t = 0.175 gives 1 - 0.5^3 = 0.875); fade holds 1 until 0.45 s,
     * then falls to 0 at 1.6 s. Size is min(14, 3 + 0.08 * r): r = 64 gives 8.12.
     */
    private static void drawBurst(PoseStack.Pose pose, VertexConsumer buf, Wave w,
            Vec3 camPos, Vector3f right, Vector3f up) {
        float t = w.age();
        float open  = 1f - (float) Math.pow(1f - Math.min(1f, t / 0.35f), 3);
        float fade  = 1f - smooth((t - 0.45f) / (BURST_S - 0.45f));
        float size  = Math.min(14f, 3f + w.r * 0.08f);
        Vec3 c = w.c.add(0, 1.1, 0);

        burstQuad(pose, buf, c, camPos, right, up,
                size * (0.6f + 1.0f * open), t * 0.25f, 0.5f, 1.0f, 0.75f * fade);
        burstQuad(pose, buf, c, camPos, right, up,
                size * (0.3f + 0.9f * open), -t * 0.6f, 0.0f, 0.5f, 1.0f * fade);
    }

    /**
     * Rotates the camera right/up basis by ang within the view plane, scales by half, and emits
     * four corners relative to the camera with u from u0 to u1 and v from 0 to 1; nearly
     * transparent quads are skipped.
     */
    private static void burstQuad(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, Vec3 camPos,
            Vector3f right, Vector3f up, float half, float ang, float u0, float u1, float a) {
        if (a <= 0.004f) return;
        float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        float rx = (right.x * cs + up.x * sn) * half, ry = (right.y * cs + up.y * sn) * half,
              rz = (right.z * cs + up.z * sn) * half;
        float ux = (up.x * cs - right.x * sn) * half, uy = (up.y * cs - right.y * sn) * half,
              uz = (up.z * cs - right.z * sn) * half;
        float cx = (float)(c.x - camPos.x), cy = (float)(c.y - camPos.y), cz = (float)(c.z - camPos.z);
        float[][] corners = {{-1, 1, u0, 0}, {1, 1, u1, 0}, {1, -1, u1, 1}, {-1, -1, u0, 1}};
        for (float[] k : corners) {
            buf.addVertex(pose, cx + rx * k[0] + ux * k[1],
                                cy + ry * k[0] + uy * k[1],
                                cz + rz * k[0] + uz * k[1])
               .setColor(1, 1, 1, a).setUv(k[2], k[3])
               .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
               .setNormal(pose, 0, 1, 0);
        }
    }

    private static final Identifier ORN = Ronova.id("textures/entity/fx/ornament_tile.png");
    /**
     * Face lifetime is FACE_TRAIL / speed clamped to [LIFE_MIN, LIFE_MAX]: speed 20 gives 1.4 s,
     * speed 10 gives 2.0 s, speed 100 gives 0.45 s.
     */
    private static final float FACE_TRAIL = 28f;

    private static final float LIFE_MIN = 0.45f, LIFE_MAX = 2.0f;
    /**
     * Horizontal distance from the camera beyond which faces are neither spawned nor shown.
     */
    private static final float FACE_RANGE = 64f;

    /**
     * Width of the ring behind the front that each spawn pass scans on its first call.
     */
    private static final float FACE_BAND  = 2.0f;

    /**
     * World blocks per repeat of the ornament texture on face overlays.
     */
    private static final float TILE = 9.0f;

    /**
     * Cap on stored faces; spawnFaces adds nothing while the map is at this size.
     */
    private static final int FACES_MAX = 24000;

    private static final class Face {
        final BlockPos pos; final Direction dir; final float born; final float phase; final float life;
        Face(BlockPos pos, Direction dir, float born, float phase, float life) {
            this.pos = pos; this.dir = dir; this.born = born; this.phase = phase; this.life = life;
        }
    }
    /**
     * Insertion-ordered faces keyed by block and direction, so a face already lit is not added
     * twice while it lives.
     */
    private static final Map<Long, Face> FACES = new LinkedHashMap<>();

    /**
     * Direction ordinals 0 to 5 differ by less than the multiplier 7, so the six faces of one
     * block get distinct keys.
     */
    private static long key(BlockPos p, Direction d) {
        return p.asLong() * 7L + d.ordinal();
    }

    /**
     * Each tick, records exposed faces of solid blocks in the band the front has crossed, within
     * 16 blocks above or below the wave centre.
     */
    private static void spawnFaces(Minecraft mc, Wave w, float now) {
        float front = w.front();
        // Later passes reach back to half a block inside the previous front, so fast fronts leave
        // no gap: lastFront 10 and front 15 give min(13, 9.5) = 9.5, scanning 9.5 to 15.
        float inner = Math.max(0.5f, w.lastFront < 0 ? front - FACE_BAND
                : Math.min(front - FACE_BAND, w.lastFront - 0.5f));
        if (w.lastFront >= w.r - 0.01f) return;
        if (front < 1.5f || FACES.size() >= FACES_MAX) return;
        // Recorded before the range check, so passes the camera is too far to see still advance
        // the band.
        w.lastFront = front;
        float life = Math.max(LIFE_MIN, Math.min(LIFE_MAX, FACE_TRAIL / w.speed));

        int cy = (int) Math.floor(w.c.y);
        double camD = Math.hypot(w.c.x - cam.x, w.c.z - cam.z);
        // Skips the pass when the whole ring is more than FACE_RANGE away, with the camera either
        // outside the front or deep inside the inner edge.
        if (camD - front > FACE_RANGE || inner - camD > FACE_RANGE) return;

        // Columns already scanned in this pass; angle steps at small radii often land in the same
        // block.
        Set<Long> cols = new HashSet<>();
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();

        for (float rr = inner; rr <= front; rr += 0.5f) {
            // Samples about every half block around the circle, at least eight: rr = 10 gives
            // ceil(125.66) = 126.
            int n = Math.max(8, (int) Math.ceil(2 * Math.PI * rr / 0.5f));
            for (int i = 0; i < n; i++) {
                double ang = 2 * Math.PI * i / n;
                double wx = w.c.x + Math.cos(ang) * rr, wz = w.c.z + Math.sin(ang) * rr;
                if (Math.hypot(wx - cam.x, wz - cam.z) > FACE_RANGE) continue;
                int x = (int) Math.floor(wx), z = (int) Math.floor(wz);
                // Distance is measured to the column centre, so only columns whose centres lie
                // inside the band are used.
                double d = Math.hypot(x + 0.5 - w.c.x, z + 0.5 - w.c.z);
                if (d > front || d < inner) continue;
                // each block column is scanned once per ring pass
                if (!cols.add(((long) x << 32) ^ (z & 0xFFFFFFFFL))) continue;
                for (int y = cy - 16; y <= cy + 16; y++) {
                    bp.set(x, y, z);
                    if (!mc.level.getBlockState(bp).isSolidRender()) continue;
                    for (Direction dir : Direction.values()) {
                        // Downward faces are skipped, and a face counts only when the neighbouring
                        // block on that side does not fully render.
                        if (dir == Direction.DOWN) continue;
                        nb.set(x + dir.getStepX(), y + dir.getStepY(), z + dir.getStepZ());
                        if (mc.level.getBlockState(nb).isSolidRender()) continue;
                        long k = key(bp, dir);
                        if (FACES.containsKey(k) || FACES.size() >= FACES_MAX) continue;

                        // Backdates birth by how long ago the front passed this column: front 15,
                        // d 12 and speed 20 give 0.15 s earlier, so faces behind the front start
                        // partway through their lifetime.
                        float born = now - (float) Math.max(0, (front - d) / w.speed);
                        FACES.put(k, new Face(bp.immutable(), dir, born,
                                RND.nextFloat() * 6.283f, life));
                    }
                }
            }
        }
    }

    /**
     * Alpha fades in over 0.12 s, holds until 45% of the life, then fades over the remaining 55%;
     * it also fades from 0.7 * 64 = 44.8 blocks horizontal distance to 64.
     */
    private static void drawFace(PoseStack.Pose pose, VertexConsumer buf, Face f, float now) {
        float t = now - f.born; if (t < 0) t += 10000f;
        float a = smooth(t / 0.12f) * (1f - smooth((t - f.life * 0.45f) / (f.life * 0.55f)));
        double cd = Math.hypot(f.pos.getX() + 0.5 - cam.x, f.pos.getZ() + 0.5 - cam.z);
        a *= 1f - smooth((float)(cd - FACE_RANGE * 0.7) / (FACE_RANGE * 0.3f));
        if (a <= 0.01f) return;

        Direction d = f.dir;
        // The 0.012 offset lifts the overlay off the block surface to avoid z-fighting; the
        // default branch covers EAST, since DOWN faces are never stored.
        double x = f.pos.getX(), y = f.pos.getY(), z = f.pos.getZ(), o = 0.012;
        Vec3 p0, p1, p2, p3;
        switch (d) {
            case UP    -> { p0 = new Vec3(x, y + 1 + o, z); p1 = new Vec3(x + 1, y + 1 + o, z);
                            p2 = new Vec3(x + 1, y + 1 + o, z + 1); p3 = new Vec3(x, y + 1 + o, z + 1); }
            case NORTH -> { p0 = new Vec3(x, y + 1, z - o); p1 = new Vec3(x + 1, y + 1, z - o);
                            p2 = new Vec3(x + 1, y, z - o); p3 = new Vec3(x, y, z - o); }
            case SOUTH -> { p0 = new Vec3(x + 1, y + 1, z + 1 + o); p1 = new Vec3(x, y + 1, z + 1 + o);
                            p2 = new Vec3(x, y, z + 1 + o); p3 = new Vec3(x + 1, y, z + 1 + o); }
            case WEST  -> { p0 = new Vec3(x - o, y + 1, z + 1); p1 = new Vec3(x - o, y + 1, z);
                            p2 = new Vec3(x - o, y, z); p3 = new Vec3(x - o, y, z + 1); }
            default    -> { p0 = new Vec3(x + 1 + o, y + 1, z); p1 = new Vec3(x + 1 + o, y + 1, z + 1);
                            p2 = new Vec3(x + 1 + o, y, z + 1); p3 = new Vec3(x + 1 + o, y, z); }
        }

        // UVs are planar projections of world coordinates, so neighbouring faces continue one
        // tiled pattern, with an animated jitter of up to 0.05 and v stretched by 2.75.
        float[] uv = new float[8];
        Vec3[] ps = {p0, p1, p2, p3}; float vs = 2.75f;
        for (int i = 0; i < 4; i++) {
            Vec3 q = ps[i]; double u, v;
            switch (d) {
                case UP    -> { u = q.x / TILE;  v = q.z / TILE;  }
                case NORTH -> { u = q.x / TILE;  v = -q.y / TILE; }
                case SOUTH -> { u = -q.x / TILE; v = -q.y / TILE; }
                case WEST  -> { u = -q.z / TILE; v = -q.y / TILE; }
                default    -> { u = q.z / TILE;  v = -q.y / TILE; }
            }
            double jx = 0.05 * Math.sin(t * 4 + q.x * 0.5 + q.z * 0.35 + q.y * 0.2);
            double jy = 0.05 * Math.cos(t * 3.5 + q.z * 0.5 - q.x * 0.25 + q.y * 0.3);
            uv[i * 2]     = (float)(u + jx);
            uv[i * 2 + 1] = (float)(v + jy) * vs;
        }

        float al = 0.70f * a;
        float[] c = {1f, 1f, 1f, al};
        DeathAuthorityFx.quadV(pose, buf, p0, p1, p2, p3, uv, c, c, c, c);
    }

    /**
     * True while any wave or charge exists.
     */
    static boolean hasWaves() { return !WAVES.isEmpty() || !CHARGES.isEmpty(); }

    /**
     * Charge state for one entity: last holds its latest interpolated position and serves as the
     * feet point, bb is created on first draw, and sound is set only for other players' charges.
     */
    private static final class Charge {
        final int id; final long t0 = System.nanoTime();
        Vec3 last; DeathAuthorityFx.Rift bb; EntityBoundSoundInstance sound;
        Charge(int id, Vec3 pos) { this.id = id; this.last = pos; }
        float age() { return (System.nanoTime() - t0) / 1e9f; }
    }
    /**
     * One charge per entity id; a new charge payload replaces the old entry and stops its sound.
     */
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();

    /**
     * Captive count and nature flag reported for the local player only; hud and other callers read
     * them through captives() and holding().
     */
    private static int     captives;
    private static boolean natureHeld;

    public static void onCharge(ClientLevel level, AbilityFxPayload p) {
        Charge c = new Charge(p.entityId(), p.pos());
        Charge old = CHARGES.put(p.entityId(), c);
        if (old != null && old.sound != null) Minecraft.getInstance().getSoundManager().stop(old.sound);
        Minecraft mc = Minecraft.getInstance();
        Entity e = level.getEntity(p.entityId());

        // The local player's own charge gets no entry sound here; startCharge plays that one
        // instead.
        if (e != null && (mc.player == null || mc.player.getId() != p.entityId()))
            c.sound = Sfx.on(RonovaSounds.DEATH_CHARGE, e, 0.9f, 1f);
    }

    public static int captives() { return captives; }
    public static boolean holding() { return captives > 0 || natureHeld; }

    /**
     * aux.x is a rounded captive count and aux.y above 0.5 is the nature flag; HOLDING is updated
     * for any entity, but the counters only for the local player.
     */
    public static void onHold(ClientLevel level, AbilityFxPayload p) {
        int n = (int) Math.round(p.aux().x);
        boolean nature = p.aux().y > 0.5;
        if (n <= 0 && !nature) HOLDING.remove(p.entityId());
        else HOLDING.add(p.entityId());
        Minecraft mc = Minecraft.getInstance();

        if (mc.player != null && mc.player.getId() == p.entityId()) {
            captives = n;
            natureHeld = nature;
        }
    }

    /**
     * For each of the caster's waves not yet slain, records the slay moment, flashes the screen if
     * the camera is inside the front and fires inward embers. Count is min(420, 120 + 3r): r = 64
     * gives 312. Speeds scale by min(3, r / 12), so r = 24 gives 2.
     */
    public static void onDoom(ClientLevel level, AbilityFxPayload p) {
        Sfx.at(RonovaSounds.DEATH_DOOM, p.pos(), 1f, 0.90f);
        Vec3 eye = cam;
        for (Wave w : WAVES) {
            if (w.caster != p.entityId() || w.slayAt >= 0) continue;
            w.slayAt   = w.age();
            w.slayFrom = w.front();
            if (eye.distanceTo(w.c) < w.front())
                slayFlash = wrappedNow();
            int n = (int) Math.min(420f, 120f + w.r * 3f);
            for (int i = 0; i < n; i++) {
                Vec3 d = randomDir();
                // Embers start between 0.35r and r from the centre and move toward it.
                Vec3 q = w.c.add(d.scale(w.r * (0.35 + 0.65 * Math.cbrt(RND.nextDouble()))));
                if (q.distanceToSqr(eye) > 48d * 48d) continue;
                Vec3 v = d.scale(-(0.25 + 0.35 * RND.nextDouble()) * Math.min(3f, w.r / 12f));
                level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z, v.x, v.y, v.z);
            }
        }
    }
    private static float slayFlash = -1f;

    public static void onChargeEnd(ClientLevel level, AbilityFxPayload p) { endCharge(p.entityId()); }

    private static void endCharge(int entityId) {
        Charge c = CHARGES.remove(entityId);
        if (c != null && c.sound != null) Minecraft.getInstance().getSoundManager().stop(c.sound);
    }

    /**
     * Eases from 0 to 1 over the first 0.25 s of a charge; 0 when the entity has no charge.
     */
    public static float chargeArm(int entityId) {
        Charge c = CHARGES.get(entityId);
        return c == null ? 0f : smooth(c.age() / 0.25f);
    }

    /**
     * Effect anchor above the entity's head, nudged 0.12 along its horizontal look direction; a
     * straight up or down look falls back to +Z, and a missing entity uses the stored position
     * raised 1.3.
     */
    private static Vec3 hand(Minecraft mc, Charge c) {
        Entity e = mc.level == null ? null : mc.level.getEntity(c.id);
        if (e == null) return c.last.add(0, 1.3, 0);
        c.last = Interp.pos(e);
        Vec3 look = Interp.look(e);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        return Interp.eye(e).add(0, 0.78, 0).add(flat.scale(0.12));
    }

    /**
     * Intensity k ramps from 0 to 1 over six seconds, and in fades everything in over 0.3 s.
     */
    private static void drawCharge(PoseStack.Pose pose, VertexConsumer buf, Charge c) {
        Minecraft mc = Minecraft.getInstance();
        float t = c.age();
        float k = Math.min(1f, t / 6f);
        float in = smooth(t / 0.30f);
        Vec3 h = hand(mc, c), feet = c.last;
        // The rift is created lazily on first draw and then moved every frame to the hand, facing
        // the camera.
        c.bb = c.bb == null ? new DeathAuthorityFx.Rift(h, cam.subtract(h), c.id, true) : c.bb;
        DeathAuthorityFx.moveTo(c.bb, h, cam.subtract(h));

        // Pulse frequency climbs from 5 to 14 radians per second as k grows.
        float pulse = 0.8f + 0.2f * (float) Math.sin(t * (5 + 9 * k));
        DeathAuthorityFx.glowFlat(pose, buf, c.bb, 0, 0, 0, (0.30f + 0.30f * k) * pulse, (0.30f + 0.30f * k) * pulse, 1, 0.2f, 0.16f, 0.8f * in);
        DeathAuthorityFx.glowFlat(pose, buf, c.bb, 0, 0, 0.02f, 0.10f, 0.10f, 1, 0.9f, 0.85f, 0.9f * in);

        // Six to twelve tendrils whose reach grows from 2.5 to 8 blocks, each a 16-segment strip
        // curving down from hand height toward the feet.
        int n = 6 + (int)(6f * k);
        float reach = (2.5f + 5.5f * k) * in;
        int seg = 16;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + t * 0.35 + Math.sin(t * 0.9 + i) * 0.25;
            float ph = i * 1.7f + (c.id % 5);
            float len = reach * (0.75f + 0.25f * (float) Math.sin(t * 1.3 + ph));
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 prev = null;
            for (int j = 0; j <= seg; j++) {
                float sN = (float) j / seg;
                double dist = len * sN;
                // Height drops quadratically along the tendril: at sN = 0.5 it has fallen a
                // quarter of the way to the feet.
                double y = h.y - (h.y - feet.y - 0.08) * sN * sN;
                double wob = Math.sin(sN * 7 - t * 6 + ph) * 0.25 * sN;
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                Vec3 q = new Vec3(h.x + dir.x * dist, y, h.z + dir.z * dist).add(side.scale(wob));
                if (prev != null) {
                    float run = (float) Math.pow(0.5 + 0.5 * Math.sin(sN * 10 - t * 10 + ph), 2);
                    float tail = 1f - smooth((sN - 0.6f) / 0.4f);
                    DeathAuthorityFx.glowStrip(pose, buf, prev, q, 0.06f + 0.07f * (1 - sN) + 0.04f * k,
                            1f, 0.26f, 0.20f, (0.30f + 0.60f * run) * tail * in);
                }
                prev = q;
            }
        }

        // A ground ring starts every 0.8 s and lives 1.6 s. At t = 2.0 the slots are born at 1.6,
        // 0.8, 0.0 and -0.8, with ages 0.4, 1.2 and 2.0, so the last two are skipped.
        float period = 0.8f; int waves = 4;
        for (int w = 0; w < waves; w++) {
            float born = (float) Math.floor(t / period) * period - w * period;
            if (born < 0) continue;
            float age = t - born, life = 1.6f;
            if (age > life) continue;
            float rr = 0.4f + reach * 1.1f * smooth(age / life);
            float ra = (1f - age / life) * 0.5f * in;
            int segs = 48; Vec3 prev = null;
            for (int j = 0; j <= segs; j++) {
                double a = Math.PI * 2 * j / segs;
                Vec3 q = new Vec3(feet.x + Math.cos(a) * rr, feet.y + 0.10, feet.z + Math.sin(a) * rr);
                if (prev != null) DeathAuthorityFx.glowStrip(pose, buf, prev, q,
                        0.25f + 0.10f * k, 0.9f, 0.12f, 0.12f, ra);
                prev = q;
            }
        }

        // Ring at the radius radiusFor gives for the current charge time, the same function the
        // HUD meter reads; segments more than 160 blocks from the camera are skipped.
        double radius = DeathWaveAbility.radiusFor(t);
        int rseg = 144; Vec3 prev = null;
        float ra = 0.22f * in * (0.8f + 0.2f * (float) Math.sin(t * 4));
        for (int i = 0; i <= rseg; i++) {
            double a = Math.PI * 2 * i / rseg;
            Vec3 q = new Vec3(feet.x + Math.cos(a) * radius, feet.y + 0.12, feet.z + Math.sin(a) * radius);
            if (prev != null && q.distanceTo(cam) < 160)
                DeathAuthorityFx.glowStrip(pose, buf, prev, q, 0.45f + 0.004f * (float) radius,
                        1f, 0.25f, 0.20f, ra);
            prev = q;
        }
    }

    /**
     * Draws charges first, then every wave from a snapshot of the list.
     */
    static void drawInto(PoseStack.Pose pose, VertexConsumer buf, Vec3 camPos) {
        cam = camPos;
        for (Charge c : new ArrayList<>(CHARGES.values())) drawCharge(pose, buf, c);
        if (WAVES.isEmpty()) return;
        List<Wave> snap = new ArrayList<>(WAVES);
        for (Wave w : snap) {
            // The unclamped frontAt check means a wave first drawn after it finished growing never
            // sets off the pass flash.
            if (!w.passedCam && w.front() >= cam.distanceTo(w.c)
                    && DeathWaveAbility.frontAt(w.age(), w.speed) < w.r + 0.01f) {
                w.passedCam = true; passFlash = wrappedNow();
            }
            draw(pose, buf, w, w.age());
        }
    }

    /**
     * Three nested rippled spheres on a 28 by 56 latitude-longitude grid, then a collapsing slay
     * ring, then a ground ring at the front while the wave grows.
     */
    private static void draw(PoseStack.Pose pose, VertexConsumer buf, Wave w, float t) {
        float front = w.front(), fill = w.fill();
        float flare = w.slayFlare();
        boolean moving = front < w.r;

        float[][] shells = {
                {1.00f, 0.035f, 0.55f, 1.0f},
                {0.93f, 0.050f, 0.30f, 0.6f},
                {0.85f, 0.060f, 0.18f, 0.3f},
        };
        int nl = 28, nm = 56;
        for (int si = 0; si < shells.length; si++) {
            float[] sh = shells[si];
            // Full shell alpha while growing, then a 0.7 s fade after reach; the outer shell keeps
            // at least 0.22 * fill, and the slay flare can lift any shell.
            float a = (moving ? 1f : (1f - smooth((t - w.reachAt()) / 0.7f))) * sh[2];
            if (si == 0 && !moving) a = Math.max(a, 0.22f * fill);
            a = Math.max(a, sh[2] * 1.5f * flare);
            if (a <= 0.01f) continue;

            Vec3[][] p = new Vec3[nl + 1][nm + 1];
            float[][] al = new float[nl + 1][nm + 1];
            for (int i = 0; i <= nl; i++) {
                double th = Math.PI * i / nl;
                for (int j = 0; j <= nm; j++) {
                    double ph = Math.PI * 2 * j / nm;
                    double rip = Math.sin(th * 9 + ph * 5 - t * 11 + si)
                            + 0.6 * Math.sin(th * 17 - ph * 7 + t * 8 + si * 2);
                    // Ripple amplitude drops to 40% once the front stops.
                    float rr = front * sh[0] * (1f + sh[1] * (float) rip * (moving ? 1f : 0.4f));
                    p[i][j] = new Vec3(
                            w.c.x + Math.sin(th) * Math.cos(ph) * rr,
                            w.c.y + Math.cos(th) * rr,
                            w.c.z + Math.sin(th) * Math.sin(ph) * rr);
                    Vec3 nrm = p[i][j].subtract(w.c).normalize();
                    Vec3 view = cam.subtract(p[i][j]).normalize();
                    float fr = 1f - (float) Math.abs(nrm.dot(view));
                    // Surfaces seen edge-on get the most alpha: fres runs from 0.18 facing the
                    // camera to 1.0 at grazing angles.
                    float fres = 0.18f + 0.82f * fr * fr;
                    al[i][j] = a * (0.75f + 0.25f * (float) rip) * fres;
                }
            }

            // Brightness lifts the green and blue channels from deep red toward pale; the flare
            // can push it up to 1.4.
            float bright = Math.max(sh[3] * (moving ? 1f : 0.4f),
                                    Math.min(1.4f, 1.4f * flare));
            for (int i = 0; i < nl; i++)
                for (int j = 0; j < nm; j++)
                    quad(pose, buf, p[i][j], p[i][j + 1], p[i + 1][j + 1], p[i + 1][j],
                            1f, 0.12f + 0.55f * bright, 0.08f + 0.45f * bright,
                            al[i][j], al[i + 1][j]);
        }

        // For 0.9 s after a doom, a ground ring shrinks from the slay radius to zero, opaque at
        // its inner edge and clear at its outer edge.
        float ts = w.slayT();
        if (ts >= 0 && ts < 0.9f) {
            int n = 128;
            // Falls back to r when the front was zero at the slay moment.
            float r0 = w.slayFrom > 0 ? w.slayFrom : w.r;
            float q = smooth(ts / 0.9f);
            float rk = r0 * (1f - q);
            float wk = 0.60f + 0.02f * r0 * (1f - q);
            float ak = 1f - q;
            float y = (float) w.c.y + 0.08f;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                Vec3 i0 = new Vec3(w.c.x + Math.cos(a0) * Math.max(0, rk - wk), y, w.c.z + Math.sin(a0) * Math.max(0, rk - wk));
                Vec3 i1 = new Vec3(w.c.x + Math.cos(a1) * Math.max(0, rk - wk), y, w.c.z + Math.sin(a1) * Math.max(0, rk - wk));
                Vec3 o0 = new Vec3(w.c.x + Math.cos(a0) * rk, y, w.c.z + Math.sin(a0) * rk);
                Vec3 o1 = new Vec3(w.c.x + Math.cos(a1) * rk, y, w.c.z + Math.sin(a1) * rk);
                quad(pose, buf, i0, i1, o1, o0, 1f, 0.80f, 0.70f, ak, 0f);
            }
        }

        // Ground band at the front, clear on the inside and 0.95 alpha at the outer edge, with a
        // small angular ripple.
        if (moving) {
            int n = 128;
            for (int k = 0; k < 1; k++) {
                float rk = front * (1f - 0.06f * k), wk = 0.35f + 0.25f * k;
                float ak = k == 0 ? 0.95f : 0.45f / k;
                float[] c = k == 0 ? new float[]{1f, 0.75f, 0.6f} : new float[]{1f, 0.25f, 0.15f};
                for (int i = 0; i < n; i++) {
                    double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                    float rip0 = 1f + 0.02f * (float) Math.sin(a0 * 13 + t * 9 + k);
                    float rip1 = 1f + 0.02f * (float) Math.sin(a1 * 13 + t * 9 + k);
                    float y = (float) w.c.y + 0.06f + 0.03f * k;
                    Vec3 i0 = new Vec3(w.c.x + Math.cos(a0) * (rk * rip0 - wk), y, w.c.z + Math.sin(a0) * (rk * rip0 - wk));
                    Vec3 i1 = new Vec3(w.c.x + Math.cos(a1) * (rk * rip1 - wk), y, w.c.z + Math.sin(a1) * (rk * rip1 - wk));
                    Vec3 o0 = new Vec3(w.c.x + Math.cos(a0) * rk * rip0, y, w.c.z + Math.sin(a0) * rk * rip0);
                    Vec3 o1 = new Vec3(w.c.x + Math.cos(a1) * rk * rip1, y, w.c.z + Math.sin(a1) * rk * rip1);
                    quad(pose, buf, i0, i1, o1, o0, c[0], c[1], c[2], 0f, ak);
                }
            }
        }
    }

    /**
     * Layers a red tint while the camera is inside any front (up to 0.28 * fill alpha), the slay
     * flash, the pass flash with its expanding ring, and the charge radius meter.
     */
    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        int w = g.guiWidth(), h = g.guiHeight();

        float tint = 0f;
        for (Wave wave : WAVES) {
            double d = cam.distanceTo(wave.c);
            if (d < wave.front()) tint = Math.max(tint, 0.28f * wave.fill());
        }
        if (tint > 0.004f)
            g.fill(0, 0, w, h, ARGB.color((int)(255 * tint), 255, 30, 20));

        if (slayFlash > 0) {
            float dt = wrappedNow() - slayFlash;
            if (dt < 0) dt += 10000f;
            if (dt < 0.60f) {
                // Rises over 0.06 s, then falls linearly to 0 at 0.6 s: dt = 0.03 gives q = 0.5
                // and alpha 200 * 0.25 = 50.
                float q = dt < 0.06f ? dt / 0.06f : 1f - (dt - 0.06f) / 0.54f;
                g.fill(0, 0, w, h, ARGB.color((int)(200 * q * q), 255, 150, 140));
            } else slayFlash = -1f;
        }
        if (passFlash > 0) {
            float dt = wrappedNow() - passFlash;
            if (dt < 0) dt += 10000f;
            if (dt < 0.45f) {
                float q = dt / 0.45f;
                g.fill(0, 0, w, h, ARGB.color((int)(170 * (1f - q) * (1f - q)), 255, 80, 60));
                // The ring grows to 60% of the screen diagonal while its thickness shrinks from 26
                // pixels to a floor of 2.
                int rad = (int)(Math.hypot(w, h) * 0.60f * q);
                int th = Math.max(2, (int)(26f * (1f - q)));
                ringOnScreen(g, w / 2, h / 2, rad, th,
                        ARGB.color((int)(220 * (1f - q)), 255, 120, 100));
            } else passFlash = -1f;
        }

        long since = RonovaKeys.deathChargeSince();
        if (since > 0 && !mc.gui.hud.isHidden()) {
            // Held time is capped at six seconds before being turned into a radius.
            double heldS = Math.min(6.0, (System.nanoTime() - since) / 1e9);
            int r = (int) Math.round(DeathWaveAbility.radiusFor(heldS));
            // Bar fill is (r - 6) / (configured radius - 6): a configured 64 with r = 35 gives 29
            // / 58 = 0.5, so 60 of the 120 pixels.
            float held = (float)((r - 6.0) / (RonovaConfig.WAVE_RADIUS.get() - 6.0));
            Component s = Component.translatable("ronova.hud.death_radius", r);
            int y = h - 78;

            g.fill(w/2 - 62, y - 3, w/2 + 62, y + 12, 0x90200004);

            g.fill(w/2 - 60, y + 13, w/2 - 60 + (int)(120f * held), y + 16,
                    ARGB.color(230, 255, 40, 30));
            g.centeredText(mc.font, s, w/2, y, ARGB.color(255, 255, 210, 205));
        }
    }

    /**
     * Approximates a ring with 72 squares of side th around the centre; integer halving drops one
     * pixel for odd th.
     */
    private static void ringOnScreen(GuiGraphicsExtractor g, int cx, int cy, int rad, int th, int color) {
        int n = 72;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            int x = cx + (int)(Math.cos(a) * rad), y = cy + (int)(Math.sin(a) * rad);
            g.fill(x - th / 2, y - th / 2, x + th / 2, y + th / 2, color);
        }
    }

    /**
     * Each pair of corners shares an alpha, so a gradient runs from the first edge to the second;
     * when DeathAuthorityFx.doubleSided is set, the reverse winding is also emitted so the quad
     * shows from both sides.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf,
            Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3,
            float r, float g, float b, float a01, float a23) {
        if (Math.max(a01, a23) <= 0.004f) return;
        float u = (GLOW[0] + GLOW[2]) * 0.5f;
        float v = (GLOW[1] + GLOW[3]) * 0.5f;
        vtx(pose, buf, corner0, u, v, r, g, b, a01);
        vtx(pose, buf, corner1, u, v, r, g, b, a01);
        vtx(pose, buf, corner2, u, v, r, g, b, a23);
        vtx(pose, buf, corner3, u, v, r, g, b, a23);
        if (!DeathAuthorityFx.doubleSided) return;

        vtx(pose, buf, corner3, u, v, r, g, b, a23);
        vtx(pose, buf, corner2, u, v, r, g, b, a23);
        vtx(pose, buf, corner1, u, v, r, g, b, a01);
        vtx(pose, buf, corner0, u, v, r, g, b, a01);
    }

    /**
     * Positions are made camera-relative before conversion to float to keep precision far from the
     * world origin.
     */
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p,
            float u, float v, float r, float g, float b, float a) {
        buf.addVertex(pose, (float)(p.x - cam.x), (float)(p.y - cam.y), (float)(p.z - cam.z))
           .setColor(r, g, b, a).setUv(u, v * V_SCALE)
           .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
           .setNormal(pose, 0, 1, 0);
    }

    /**
     * Smoothstep on input clamped to [0, 1]: smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1, x);
        return x * x * (3f - 2f * x);
    }
}
