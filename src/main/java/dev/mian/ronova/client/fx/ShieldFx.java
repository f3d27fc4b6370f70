package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.AutoShield;
import dev.mian.ronova.client.skills.Skills;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Void Veil — the shield's curtain of dark fire.
 *
 * <p>While the shield is up, curling strands and billowing veils sway across a dome in front of
 * the wearer and sparks drift off its surface. Hits flash a star at the impact point; auto-blocks
 * raise small curtains; breaks crack the dome, then shatter it into shards, a ring and smoke.
 *
 * Everything is drawn with {@code submitCustomGeometry} at full brightness from position lists
 * and clocks.
 */
public final class ShieldFx {
    private ShieldFx() {}

    private static final Identifier TEX = Ronova.id("textures/entity/fx/shield_fx.png");
    static final Identifier STAR_ADD = Ronova.id("textures/entity/fx/star_add.png");
    /**
     * Both light fields at 15: 15 << 4 | 15 << 20, the same packing smoulderExtract reads.
     */
    private static final int FULL = 15728880;
    private static final float DV = 1f / 3f;        // one row of the atlas

    // Atlas cells (u0, v0) — the atlas is 2 columns × 3 rows.
    private static final float[] GLOW   = {0.000f, 0.000f};
    private static final float[] STAR   = {0.500f, 0.000f}; // 4-point star — flashes / shatter
    private static final float[] STRAND = {0.000f, DV};     // curling fire strand
    private static final float[] WISP   = {0.500f, DV};     // dim whorl (curtain wisps, dark sparks)
    private static final float[] VEIL   = {0.000f, 2 * DV}; // billowing fabric veil
    private static float fabric = 0f;             // >0 while drawing a veil (sway billows the wall)
    private static final int VEILS = 18;                    // billowing fabric patches on the curtain
    private static final int WISPS = 16;                    // dark wisps holding the curtain
    private static final int SEG = 10;                      // each strand's length, in segments
    private static final int ORN_MAIN  = 9;   // ornament pieces in the main ring
    private static final int ORN_INNER = 8;   // ornament pieces in the inner ring
    private static final Identifier ORN = Ronova.id("textures/entity/fx/shield_ornament.png");
    private static int ornVariants = -1;                       // columns in shield_ornament.png
    private static float[] uvOverride = null;                  // per-piece (possibly mirrored) cells
    private static final float IN_S = 0.18f, OUT_S = 0.25f;    // shield fade in / out, seconds

    private static final class State {
        /**
         * tOff is -1 while the shield is open, otherwise the nanoTime it was switched off.
         * missingSince is -1 while the entity is loaded.
         */
        final long t0 = System.nanoTime(); long tOff = -1; long missingSince = -1; final int seed;
        State(int seed) { this.seed = seed; }
    }
    /**
     * Linear search over one entry per shielded entity. Returns -1 when st isn't in the map.
     */
    private static int idOf(State st) {
        // reverse lookup is fine — tiny map
        for (var e : SHIELDS.entrySet()) if (e.getValue() == st) return e.getKey();
        return -1;
    }

    /**
     * Drop every live effect. {@code all} also forgets the shields themselves and the sound
     * throttles (leaving a level).
     */
    public static void clear(boolean all) {
        SPARKS.clear(); HITS.clear(); AUTOS.clear(); SHARDS.clear();
        RINGS.clear(); PUFFS.clear(); EMBERS.clear(); SMOULDER.clear();
        // Only a full clear resets the shields and the per-entity tick throttle.
        if (all) { SHIELDS.clear(); LAST_TICK.clear(); }
    }
    /** Entity id → time a projectile was ashed against its shield; drives the smoulder shrink. */
    private static final Map<Integer, Long> SMOULDER = new HashMap<>();
    /** Smoulder age per extracted render state, keyed WEAKLY by this frame's state object, so
     *  stale states are dropped with the garbage. */
    private static final Map<EntityRenderState, Float> SMOULDER_STATE =
            new WeakHashMap<>();
    /** Ashed projectiles: {x, y, z, t}. Kept 1s; they emit sparks for the first 0.8s. */
    private static final List<float[]> EMBERS = new ArrayList<>();

    // ── particles ───────────────────────────────────────────────────────────────
    private static final class Spark { Vec3 p, v; float age, life, size; boolean dark; }
    /**
     * Entity id to shield state. An entry stays through its fade-out and is removed OUT_S after
     * tOff.
     */
    private static final Map<Integer, State> SHIELDS = new HashMap<>();
    private static final float MISSING_S = 5f;   // tracked entity gone this long → treat as off
    public static final float SMOULDER_S = 0.8f; // smoulder shrink duration, seconds
    private static final List<Spark> SPARKS = new ArrayList<>();
    private static final List<float[]> HITS = new ArrayList<>();   // x,y,z,recvT
    /**
     * t0 starts the curtain's age; feed is the last block and drives the fade-out. breaking marks
     * a crack-and-shatter curtain, and shattered latches once it has burst.
     */
    private static final class Auto { int entityId; Vec3 dir; long t0 = System.nanoTime(); long feed = t0; int seed; boolean breaking; boolean shattered;
        boolean ambient; boolean full; float reach = AUTO_REACH; float[][] cracks; }
    private static final Map<Integer, Long> LAST_TICK = new HashMap<>();
    private static final List<Auto> AUTOS = new ArrayList<>();
    // auto-block curtain: scale and timing (seconds)
    static final float AUTO_SCALE = 0.45f, AUTO_IN = 0.08f, AUTO_HOLD = 0.30f, AUTO_OUT = 0.35f;
    static final float BREAK_AT = 0.32f, BREAK_OUT = 0.06f;
    /** Shatter time for a full shield break. */
    static final float BREAK_AT_FULL = 0.50f;
    static final float AMB_IN = 0.15f, AMB_HOLD = 0.45f, AMB_OUT = 0.40f;
    static final float AUTO_PUSH = 1.0f;
    /** Default frontal reach. Per-hit reach = the impact distance along the hit direction,
     *  clamped to [AUTO_REACH * AUTO_MIN_K, AUTO_REACH]. */
    static final float AUTO_REACH = 2.08f, AUTO_MIN_K = 0.5f;
    private static float reachFor(int entityId, Vec3 pos, Vec3 dir) {
        var mc = Minecraft.getInstance();
        var e = mc.level == null ? null : mc.level.getEntity(entityId);
        if (e == null) return AUTO_REACH;
        // Distance of the impact from the eyes along dir, clamped to [1.04, 2.08]. A hit at 1.5
        // stays 1.5; 0.3, or a point behind the eyes, gives 1.04; 3.0 gives 2.08. Without the
        // entity, the default reach is used.
        double along = pos.subtract(e.getEyePosition()).dot(dir);
        return (float) Math.max(AUTO_REACH * AUTO_MIN_K, Math.min(AUTO_REACH, along));
    }
    /** Rings bigger than 1.5 × the mini orb radius flare dimmer. */
    private static float flare(float r) { return r > 2.4299998f ? 0.6f : 1f; }
    /** Auto curtains render at this fraction of the manual orb. */
    private static float scaleOf(Auto a) { return a.full ? 1f : AUTO_SCALE * a.reach / AUTO_REACH; }
    private static float breakAt(Auto a) { return a.full ? BREAK_AT_FULL : BREAK_AT; }
    /** Shockwave rings: sphere centre xyz, u xyz, w xyz, recvT, radius. */
    private static final List<float[]> RINGS = new ArrayList<>();
    private static final class Shard { Vec3 p, v, n, a; float spin, age, life, size;
        // trailing smoke: the last 6 positions, [0] freshest
        final Vec3[] trail = new Vec3[6]; int trailN;
        float u0, u1, v0, v1; }   // ornament cell slice this piece carries
    /** Dissolve puffs: pos xyz, dir xyz (unit), size, recvT, radius. */
    private static final List<float[]> PUFFS = new ArrayList<>();
    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final Random RND = new Random();
    private static Vec3 cam = Vec3.ZERO;
    private static Vector3f camRight = new Vector3f(1, 0, 0), camUp = new Vector3f(0, 1, 0);
    private static long lastNs = -1L;
    private static float dome = 0f; // sphere radius strands wrap onto; 0 = flat strands
    private static float reveal = 1f; // 0..1 parametric reveal along each strand

    public static void register() {
        LevelRenderHooks.onCollectSubmits(ShieldFx::render);
    }

    // ── state from server ───────────────────────────────────────────────────────

    public static void onState(ClientLevel level, AbilityFxPayload p) {
        Entity ent = level.getEntity(p.entityId());
        // An aux.x above 0.5 means the shield is on; anything else means off.
        if (p.aux().x > 0.5) {
            // open a fresh curtain unless one is already up
            State s = SHIELDS.get(p.entityId());
            // A closing shield (tOff set) is replaced with a fresh state and a new seed. An open
            // one keeps running, so repeated on-states don't restart it.
            if (s == null || s.tOff >= 0) {
                SHIELDS.put(p.entityId(), new State(RND.nextInt()));
                if (ent != null) Sfx.at(RonovaSounds.SHIELD_ON, ent.position(), 0.9f);
            }
        } else {
            State s = SHIELDS.get(p.entityId());
            // Only the first off-state starts the fade and plays the sound.
            if (s != null && s.tOff < 0) {
                s.tOff = System.nanoTime();
                if (ent != null) Sfx.at(RonovaSounds.SHIELD_OFF, ent.position(), 0.8f);
            }
        }
    }

    public static void onHit(ClientLevel level, AbilityFxPayload p) {
        HITS.add(new float[]{(float) p.pos().x, (float) p.pos().y, (float) p.pos().z,
                (float) (System.nanoTime() / 1e9 % 10000.0)});
        Sfx.at(RonovaSounds.SHIELD_HIT, p.pos(), 0.8f);
        // sparks blow outward from the sphere CENTER, which sits behind the apex — blasting
        // along hit-apex would launch half of them into the head. Direction = centre -> hit.
        Vec3 out = null;
        var ent = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(p.entityId());
        if (ent instanceof LivingEntity le) {
            Vec3 look = le.getViewVector(1f);
            // This apex and sphere centre must stay in step with the dome drawn in render() and
            // drawShield(): 2.4 ahead of the eyes, 0.25 down, and the centre 3.6 behind the apex.
            Vec3 apex = le.getEyePosition().add(look.scale(2.4)).add(0, -0.25, 0);
            Vec3 sph = apex.subtract(look.scale(3.6));
            out = p.pos().subtract(sph);
        }
        // If the hit sits on the sphere centre or the entity isn't loaded, the sparks take a
        // random direction instead.
        burstSparksOut(p.pos(), out != null && out.lengthSqr() >= 1e-6 ? out.normalize() : randomDir(),
                18, 4, 11);
    }

    /** {@code projAsh} — a projectile burned up against the shell: the wearer smoulders and
     *  embers rise from the point. No sound. */
    public static void onProjAsh(ClientLevel level, AbilityFxPayload p) {
        SMOULDER.put(p.entityId(), System.nanoTime());
        EMBERS.add(new float[]{(float) p.pos().x, (float) p.pos().y, (float) p.pos().z,
                (float) (System.nanoTime() / 1e9 % 10000.0)});
    }

    /** At most one shield_tick per {@code minGap} seconds per entity. */
    private static void tickSound(int entityId, Vec3 at, float volume, float minGap) {
        long now = System.nanoTime();
        Long last = LAST_TICK.get(entityId);
        // Within minGap of the last tick the sound is skipped and the timestamp isn't moved, so a
        // steady stream still ticks once per minGap.
        if (last != null && (now - last) / 1e9f < minGap) return;
        LAST_TICK.put(entityId, now);
        // Pitch varies in [0.9, 1.2).
        Sfx.at(RonovaSounds.SHIELD_TICK, at, volume, 0.9f + 0.3f * RND.nextFloat());
    }

    private static Auto find(int entityId, boolean ambient) {
        // Breaking curtains are never reused. Ambient and frontal curtains are kept apart, so an
        // entity can have one of each live.
        for (var a : AUTOS) if (a.entityId == entityId && !a.breaking && a.ambient == ambient) return a;
        return null;
    }

    public static void onAutoBlock(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        // A zero aux vector marks an ambient block; any other aux is the direction of the blow.
        boolean ambient = p.aux().lengthSqr() < 1e-6;
        Auto a = find(p.entityId(), ambient);
        if (a == null) {
            a = new Auto();
            a.entityId = p.entityId();
            a.ambient = ambient;
            // ambient caps sit above/below; frontal curtains open TOWARD the blow
            a.dir = ambient ? new Vec3(0, 1, 0) : p.aux().normalize();
            a.seed = RND.nextInt();
            AUTOS.add(a);
        } else if (!ambient) {
            // a new hit on a live curtain re-aims it and skips past the ease-in
            a.dir = p.aux().normalize();
            // The min keeps an older curtain's age. A younger curtain is pushed back to exactly
            // AUTO_IN, its full-strength point.
            a.t0 = Math.min(a.t0, now - (long) (AUTO_IN * 1e9));
        }
        // Ambient blocks keep their reach; frontal ones move the curtain to the newest impact
        // distance.
        if (!ambient) a.reach = reachFor(p.entityId(), p.pos(), a.dir);
        // feed restarts the hold-and-fade clock, so the curtain stays up while blocks keep
        // arriving.
        a.feed = now;
        // ambient blocks are quieter and throttled harder than frontal ones
        if (ambient) {
            tickSound(p.entityId(), p.pos(), 0.28f, 0.45f);
            burstSparks(p.pos().add(randomDir().scale(1.2)), 4, 1, 2.5);
        } else {
            HITS.add(new float[]{(float) p.pos().x, (float) p.pos().y, (float) p.pos().z, (float) (now / 1e9 % 10000.0)});
            tickSound(p.entityId(), p.pos(), 0.45f, 0.12f);
            burstSparksOut(p.pos(), a.dir, 10, 3, 6);
        }
    }

    public static void onShieldBreak(ClientLevel level, AbilityFxPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == p.entityId()) Skills.shieldBroken();
        SHIELDS.remove(p.entityId()); // force the dome closed
        AUTOS.removeIf(x -> x.entityId == p.entityId() && !x.breaking); // drop any live auto curtain
        // full break: the whole dome cracks with a denser network, then shatters
        Auto a = new Auto();
        a.entityId = p.entityId();
        // A zero aux falls back to +z, so normalize never sees a zero vector.
        a.dir = p.aux().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.aux().normalize();
        a.seed = RND.nextInt();
        a.breaking = true;
        a.full = true;
        // 12 crack lines for a full break, against 8 for an auto cap.
        a.cracks = makeCracks(a.seed, 12);
        // 2.4 matches the main dome's distance ahead of the eyes, so a full break cracks where the
        // shield was.
        a.reach = 2.4f;
        AUTOS.add(a);
        HITS.add(new float[]{(float) p.pos().x, (float) p.pos().y, (float) p.pos().z,
                (float) (System.nanoTime() / 1e9 % 10000.0)});
        Sfx.at(RonovaSounds.SHIELD_CRACK, p.pos(), 1f, 0.8f + 0.1f * RND.nextFloat());
        burstSparksOut(p.pos(), a.dir, 24, 2, 6);

        // blast, feathers and debris at the break point
        Vec3 c = p.pos();
        RiftAtmosphere.blast(c, 8.0f, 0.3f);
        FeatherFx.burst(c, 18, 0.35f, 0.5, 2.2);
        // debris flung outward
        for (int i = 0; i < 120; i++) {
            Vec3 d = randomDir();
            double sp = 0.2 + RND.nextDouble() * 0.5;
            level.addParticle(i % 2 == 0 ? RonovaParticles.SPARK : RonovaParticles.EMBER,
                    c.x + d.x * 1.5, c.y + d.y * 1.5, c.z + d.z * 1.5, d.x * sp, d.y * sp, d.z * sp);
        }
        Sfx.at(RonovaSounds.SHIELD_SHATTER, c, 1f, 0.75f);
        Sfx.at(RonovaSounds.BEAM_BLAST_AIR, c, 0.6f, 1.3f);
    }

    /** Auto-shield broke: a small frontal cap cracks, then shatters. */
    public static void onAutoBreak(ClientLevel level, AbilityFxPayload p) {
        // the local player's own FX_BREAK starts the recovery HUD
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == p.entityId()
                && p.fx().equals(AutoShield.FX_BREAK))
            ShieldCrackHud.start(AutoShield.recoverTicks() / 20f);
        AUTOS.removeIf(x -> x.entityId == p.entityId() && !x.breaking); // break supersedes the live curtain
        Auto a = new Auto();
        a.entityId = p.entityId();
        // Same +z fallback for a zero aux.
        a.dir = p.aux().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.aux().normalize();
        a.seed = RND.nextInt();
        a.breaking = true;
        a.cracks = makeCracks(a.seed, 8);
        a.reach = reachFor(p.entityId(), p.pos(), a.dir);
        AUTOS.add(a);
        HITS.add(new float[]{(float) p.pos().x, (float) p.pos().y, (float) p.pos().z,
                (float) (System.nanoTime() / 1e9 % 10000.0)});
        Sfx.at(RonovaSounds.SHIELD_CRACK, p.pos(), 0.85f, 0.95f + 0.1f * RND.nextFloat());
        burstSparksOut(p.pos(), a.dir, 8, 2, 5);
    }

    /** Crack network: n polylines of 9 unit-sphere points each, walking outward from the pole
     *  (the dome centre) with a gently drifting azimuth. */
    private static float[][] makeCracks(int seed, int n) {
        int pts = 9;
        float[][] out = new float[n][pts * 3];
        for (int i = 0; i < n; i++) {
            // Lines are spread evenly around the pole, each with a seeded jitter of ±0.35 rad.
            double phi = i * Math.PI * 2 / n + (hash(seed, i, 61) - 0.5) * 0.7; // line azimuth
            // Each line starts at the pole (0, 0, 1), which is the dome centre along look.
            double th = 0, a = 0, b = 0, c = 1;
            // Eight steps of 0.11 to 0.19 rad put the last point 0.88 to 1.52 rad from the pole.
            for (int k = 0; k < pts; k++) {
                out[i][k * 3] = (float) a; out[i][k * 3 + 1] = (float) b; out[i][k * 3 + 2] = (float) c;
                th += 0.11 + 0.08 * hash(seed, i * 31 + k, 62);       // forward march
                phi += (hash(seed, i * 31 + k, 63) - 0.5) * 0.9;      // gentle drift
                a = Math.sin(th) * Math.cos(phi); b = Math.sin(th) * Math.sin(phi); c = Math.cos(th);
            }
        }
        return out;
    }

    /** Cracks growing across the dome until it shatters, with a glowing tip on each line. */
    private static void drawCracks(PoseStack.Pose pose, VertexConsumer buf, Auto a, Vec3 c, Vec3 look, Vec3 u, Vec3 w,
                                   float age) {
        float R = 3.6f * scaleOf(a);
        // Line width is 1 for an auto cap at full reach and sqrt(1/0.45) ≈ 1.49 for a full break.
        float wk = (float) Math.sqrt(scaleOf(a) / AUTO_SCALE);   // line width follows the orb size
        Vec3 sph = c.subtract(look.scale(R));
        // Cracks reach full length at 85% of breakAt, before the shatter: 0.425s for a full break.
        float frac = smooth(age / (breakAt(a) * 0.85f));
        float pulse = 0.75f + 0.25f * (float) Math.sin(age * 70f);
        float[] dark = {0.1f, 0f, 0.02f};
        float[] hot = {1f, 0.5f, 0.45f};
        for (float[] cr : a.cracks) {
            int pts = cr.length / 3;
            // len counts the segments to draw: frac 0.5 on 9 points gives 4 whole segments.
            float len = frac * (pts - 1);
            Vec3 prev = null;
            for (int k = 0; k < pts; k++) {
                Vec3 d = u.scale(cr[k * 3]).add(w.scale(cr[k * 3 + 1])).add(look.scale(cr[k * 3 + 2]));
                Vec3 q = sph.add(d.scale(R * 1.02));
                if (prev != null) {
                    // seg is how much of segment k-1..k is drawn. A partial segment is the tip: it
                    // gets a glow and maybe a spark, and the line stops there.
                    float seg = len - (k - 1);
                    if (seg <= 0f) break;
                    if (seg < 1f) q = prev.add(q.subtract(prev).scale(seg));   // partial leading segment
                    float wid = (0.11f - 0.007f * k) * wk;
                    crackStrip(pose, buf, prev, q, wid, dark, 0.95f);
                    crackStrip(pose, buf, prev, q, wid * 0.4f, hot, 0.95f * pulse);
                    Vec3 mid = prev.add(q).scale(0.5);
                    // Glows are nudged toward the camera so they don't sink into the strips.
                    billboard(pose, buf, GLOW, mid.add(cam.subtract(mid).normalize().scale(0.03)),
                            (0.28f + 0.12f * pulse) * wk, 0f, 1f, 0.3f, 0.25f, 0.55f * pulse);
                    if (seg < 1f) {
                        billboard(pose, buf, GLOW, q, 0.22f * wk, 0f, 1f, 0.7f, 0.6f, 0.95f);
                        if (RND.nextInt(4) == 0) {
                            Spark sp = new Spark(); sp.p = q;
                            sp.v = randomDir().scale(0.8 + 1.5 * RND.nextDouble());
                            sp.life = 0.2f + 0.3f * RND.nextFloat(); sp.size = 0.02f + 0.03f * RND.nextFloat();
                            SPARKS.add(sp);
                        }
                        break;
                    }
                }
                prev = q;
            }
        }
        billboard(pose, buf, GLOW, c.add(cam.subtract(c).normalize().scale(0.05)), (0.5f + 0.5f * frac) * wk, 0f,
                1f, 0.8f, 0.75f, 0.8f * pulse);
    }

    /** A flat camera-facing strip from a to b, {@code w} wide. */
    private static void crackStrip(PoseStack.Pose pose, VertexConsumer buf, Vec3 a, Vec3 b, float w, float[] col,
                                   float alpha) {
        Vec3 d = b.subtract(a);
        Vec3 view = a.add(b).scale(0.5).subtract(cam);
        // The side vector is perpendicular to both the segment and the view ray, so the strip
        // faces the camera. A segment pointing straight at the camera has no side and is skipped.
        Vec3 side = d.cross(view);
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(w / 2f);
        // Samples a thin vertical line down the middle of the GLOW cell.
        quad4(pose, buf, a.add(side), b.add(side), b.subtract(side), a.subtract(side), 0.25f, 0.25f, 0.04f, 0.29333335f,
                col, col, alpha);
    }

    // ── emitters ────────────────────────────────────────────────────────────────

    private static void burstSparksOut(Vec3 at, Vec3 n, int count, double v0, double v1) {
        for (int i = 0; i < count; i++) {
            Vec3 d = randomDir();
            // Directions in the back hemisphere are mirrored across the plane, then biased along
            // n. n must be unit length.
            if (d.dot(n) < 0) d = d.subtract(n.scale(2 * d.dot(n)));     // fold inward dirs out
            d = d.add(n.scale(0.6)).normalize();
            Spark s = new Spark(); s.p = at.add(n.scale(0.12));          // born at the rim, not the body
            s.v = d.scale(v0 + (v1 - v0) * RND.nextDouble());
            s.life = 0.3f + 0.5f * RND.nextFloat();
            s.size = 0.04f + 0.04f * RND.nextFloat();
            SPARKS.add(s);
        }
    }

    private static Vec3 randomDir() {
        // A uniform z in [-1, 1] with a uniform azimuth gives directions uniform over the sphere.
        double z = RND.nextDouble() * 2 - 1, a = RND.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    private static void burstSparks(Vec3 at, int n, double v0, double v1) {
        for (int i = 0; i < n; i++) {
            Spark s = new Spark(); s.p = at; s.v = randomDir().scale(v0 + (v1 - v0) * RND.nextDouble());
            s.life = 0.3f + 0.5f * RND.nextFloat(); s.size = 0.04f + 0.04f * RND.nextFloat();
            SPARKS.add(s);
        }
    }

    // ── shatter pieces (textured shards breaking off the dome) ──────────────────
    // Each piece starts on the dome surface, flies outward and up, then falls and spins.
    // Its UV slice is a random strip of one ornament column.

    private static void spawnShards(Vec3 c, Vec3 look, Vec3 u, Vec3 w, int seed, boolean full, float sc) {
        float R = 3.6f * sc;
        int nv = ornVariants();
        Vec3 sph = c.subtract(look.scale(R));
        float big = full ? 2.6f : 1f;
        for (int i = 0; i < (full ? 64 : 26); i++) {
            // Pieces start 0.15 to 1.2 rad from the pole.
            double a = RND.nextDouble() * Math.PI * 2, th = 0.15 + 1.05 * RND.nextDouble();
            Vec3 dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            Vec3 n = dir.scale(Math.sin(th)).add(look.scale(Math.cos(th))).normalize();
            Shard s = new Shard();
            // Shards start on the same sphere the curtain uses, centred R behind c.
            s.p = sph.add(n.scale(R));
            s.v = full
                    ? n.scale(1.6 + 3.0 * RND.nextDouble()).add(look.scale(0.6)).add(0, 1.4 + 1.2 * RND.nextDouble(), 0)
                    : n.scale(2.5 + 3.5 * RND.nextDouble()).add(look.scale(0.8)).add(0, 1.2 + 0.8 * RND.nextDouble(), 0);
            s.n = n;
            s.a = dir.scale(Math.cos(th)).subtract(look.scale(Math.sin(th))).normalize();   // tangent on the dome
            s.spin = (RND.nextFloat() - 0.5f) * 16f;
            s.life = (0.55f + 0.5f * RND.nextFloat()) * (full ? 1.7f : 1f);
            s.size = (0.1f + 0.18f * RND.nextFloat()) * big;
            int var = RND.nextInt(nv);
            // The image has nv+1 equal columns, the last holding the glow and star cells. Column
            // var spans var/(nv+1) to (var+1)/(nv+1), inset by 0.002. With nv = 3 and var = 1,
            // that is u 0.252 to 0.498.
            s.u0 = (float) var / (nv + 1) + 0.002f;
            s.u1 = (float) (var + 1) / (nv + 1) - 0.002f;
            // A 0.26-tall strip that starts anywhere in [0, 0.72), so v1 stays below 0.98.
            s.v0 = RND.nextFloat() * 0.72f;
            s.v1 = s.v0 + 0.26f;
            SHARDS.add(s);
        }
    }

    private static void drawShards(PoseStack.Pose pose, VertexConsumer buf) {
        float[] col = {1f, 0.4f, 0.35f};
        float[] far = {0.85f, 0.12f, 0.12f};
        for (Shard s : SHARDS) {
            // Full alpha for the first half of life, then a fade to 0 at its end.
            float al = 1f - smooth((s.age - s.life * 0.5f) / (s.life * 0.5f));
            if (al <= 0.01f) continue;
            double th = s.spin * s.age;
            // spin the piece about its own normal
            Vec3 ax = s.a.scale(Math.cos(th)).add(s.n.cross(s.a).scale(Math.sin(th))).normalize().scale(s.size);
            // Pieces are 1.6 times taller than wide.
            Vec3 ay = s.n.cross(ax).normalize().scale(s.size * 1.6);
            quad4(pose, buf, s.p.subtract(ax).add(ay), s.p.add(ax).add(ay), s.p.add(ax).subtract(ay),
                    s.p.subtract(ax).subtract(ay), s.u0, s.u1, s.v0, s.v1, col, far, al);
        }
    }

    private static PoseStack.Pose miniPose(Vec3 c) {
        return miniPose(c, AUTO_SCALE);
    }

    /** A pose that scales geometry about world point {@code c}. */
    private static PoseStack.Pose miniPose(Vec3 c, float scale) {
        PoseStack ps = new PoseStack();
        // Vertices are written relative to the camera (see vtx), so the scaling centre must be
        // camera-relative too.
        Vec3 cr = c.subtract(cam);
        ps.translate((float) cr.x, (float) cr.y, (float) cr.z);
        ps.scale(scale, scale, scale);
        ps.translate((float) -cr.x, (float) -cr.y, (float) -cr.z);
        return ps.last();
    }

    /** Render-state extraction hook: while the entity smoulders its light dims quickly and its
     *  fire is hidden; the smoulder age is kept for {@link #smoulderPose}. */
    public static void smoulderExtract(int entityId, EntityRenderState state) {
        Long t0 = SMOULDER.get(entityId);
        // Not smouldering: drop any age stored for this state so smoulderPose does nothing.
        if (t0 == null) {
            SMOULDER_STATE.remove(state);
            return;
        }
        float t = (System.nanoTime() - t0) / 1e9f;
        // The entry is removed after 1.8s; the model shrink itself ends at SMOULDER_S (0.8s).
        if (t > 1.8f) {
            SMOULDER.remove(entityId);
            SMOULDER_STATE.remove(state);
            return;
        }
        SMOULDER_STATE.put(state, t);
        // Light falls from its full value to 0 over 0.4s.
        float k = 1f - smooth(t / 0.4f);
        int l = state.lightCoords;
        int b = Math.round((l >> 4 & 0xf) * k);    // block light
        int s = Math.round((l >> 20 & 0xf) * k);   // sky light
        // Rebuilt from the two 4-bit fields only: block light in bits 4–7 and sky light in bits
        // 20–23.
        state.lightCoords = b << 4 | s << 20;
        state.displayFireAnimation = false;
    }

    /** Shrinks and jitters a smouldering entity's model. */
    public static void smoulderPose(EntityRenderState state, PoseStack ps) {
        Float t = SMOULDER_STATE.get(state);
        if (t == null) return;
        // Shrinks the model to 5% of its size by SMOULDER_S.
        float sc = 1f - 0.95f * smooth(t / SMOULDER_S);
        float j = 0.015f * (1f - t / SMOULDER_S);
        ps.translate(Math.sin(t * 90f) * j, Math.cos(t * 77f) * j, Math.sin(t * 63f) * j);
        ps.scale(sc, sc, sc);
    }

    public static boolean isUp(int entityId) {
        State s = SHIELDS.get(entityId);
        // True only while open; a shield that is fading out counts as down.
        return s != null && s.tOff < 0;
    }

    /** Deterministic 0..1 noise from (seed, index, salt). */
    private static float hash(int seed, int i, int salt) {
        // Mixes the three inputs with 64-bit multiplies and xor-shifts. The top 24 bits over 2^24
        // give a value in [0, 1). The same (seed, i, salt) always gives the same value, which
        // keeps seeded curls and cracks stable from frame to frame.
        long h = seed * -7046029254386353131L ^ i * -4417276706812531889L ^ salt * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return (h >>> 40) / 16777216f;
    }

    /** Number of ornament variants (columns) in shield_ornament.png, read from
     *  shield_ornament.txt; one more column after them holds the glow/star cells. */
    static int ornVariants() {
        // Read lazily, once; -1 means not read yet. A missing file or unparsable content leaves 1,
        // and values below 1 are raised to 1. This keeps divisions by nv+1 and RND.nextInt(nv)
        // valid. Nothing here resets the field, so it is never re-read.
        if (ornVariants < 0) {
            ornVariants = 1;
            Minecraft.getInstance().getResourceManager().getResource(
                    Ronova.id("textures/entity/fx/shield_ornament.txt")).ifPresent(r -> {
                try (InputStream in = r.open()) {
                    ornVariants = Math.max(1, Integer.parseInt(new String(in.readAllBytes()).trim()));
                } catch (Exception e) { Ronova.LOGGER.warn("shield_ornament.txt: {}", e.toString()); }
            });
        }
        return ornVariants;
    }

    /** Ornament pass: two rings of textured pieces grow out over the dome one after another,
     *  each with its own seeded curl and sway, then a pulsing glow + star core in the middle. */
    private static void drawOrnaments(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, Vec3 look,
                                      Vec3 u, Vec3 w, float age, float k, int seed) {
        if (k <= 0.01f) return;
        float R = 3.6f;
        Vec3 tc = cam.subtract(c).normalize();
        int nv = ornVariants();
        // dome, fabric, reveal and uvOverride are static inputs to strand(), not parameters. For
        // this pass, pieces wrap onto a 3.6 dome with a light fabric ripple.
        dome = R; fabric = 0.35f;
        // inner ring first, then the main ring on top
        for (int ring = 1; ring >= 0; ring--) {
            int n = ring == 0 ? ORN_MAIN : ORN_INNER;
            for (int i = 0; i < n; i++) {
                int id = ring * 100 + i;
                float delay = (ring == 0 ? 0.04f : 0.22f) + i * 0.035f;        // pieces appear one after another
                // Each piece grows over 0.5s after its delay. Main piece 8 starts at 0.04 + 8 ×
                // 0.035 = 0.32s; inner pieces start from 0.22s.
                float e = smooth((age - delay) / 0.5f);
                if (e <= 1e-3f) continue;
                // Ease-out of e: e = 0.5 gives reveal 0.75, so the tip runs ahead early.
                reveal = 1f - (1f - e) * (1f - e);
                float a0 = (float) (i * Math.PI * 2 / n)
                        + (ring == 1 ? (float) Math.PI / n : 0f)          // inner ring offset by half a step
                        + (hash(seed, id, 51) - 0.5f) * 0.25f + age * 0.12f;
                float len = R * (ring == 0 ? 0.95f + 0.2f * hash(seed, id, 52)
                                           : 0.62f + 0.12f * hash(seed, id, 52));
                len *= 1f + 0.05f * (float) Math.sin(age * 1.7f + i * 1.3f); // slow swell
                float wid = len * (0.36f + 0.14f * hash(seed, id, 55)) * 1.3f * (0.45f + 0.55f * e);
                // Pieces cycle through the variant columns; adding ring shifts the inner ring by
                // one column.
                int var = (i + ring) % nv;
                float ua = (float) var / (nv + 1) + 0.002f;
                float ub = (float) (var + 1) / (nv + 1) - 0.002f;
                // mirror half of the pieces horizontally
                boolean mirror = hash(seed, id, 56) < 0.5f;
                // v runs from 0.998 at the root to 0.002 at the tip; mirroring swaps the two u
                // edges.
                uvOverride = mirror
                        ? new float[]{ub, ua, 0.998f, 0.002f}
                        : new float[]{ua, ub, 0.998f, 0.002f};
                float[] col = ring == 0 ? new float[]{1f, 0.20f, 0.16f} : new float[]{0.90f, 0.12f, 0.12f};
                float[] far = ring == 0 ? new float[]{0.75f, 0.08f, 0.08f} : new float[]{0.60f, 0.05f, 0.06f};
                // seeded base curl plus an extra twist that unwinds as the piece grows in
                float curl = (hash(seed, id, 53) - 0.5f) * 1.8f
                           + (hash(seed, id, 57) < 0.5f ? -1 : 1) * 2.2f * (1f - e);
                strand(pose, buf, STRAND, c.add(tc.scale(ring == 0 ? 0.04 : -0.02)),
                       look, u, w, a0, curl, len, wid, 0f, col, far, (ring == 0 ? 1f : 0.8f) * k * smooth(e * 3f), 0.15f, age * 0.9f, hash(seed, id, 54) * 6.283f);
            }
        }
        // Restore the defaults strand() expects elsewhere. drawShield never sets reveal or
        // uvOverride, so leaving them set here would cut and retexture its strands.
        uvOverride = null; reveal = 1f; fabric = 0f; dome = 0f;
        // central glow core: stacked soft quads from the last atlas column (glow row, star row)
        {
            boolean sh = FxTypes.shadersOn();
            float gk = sh ? 0.85f : 1f;   // slightly dimmer under shaders
            // The core uses the extra last column; with nv = 3 it starts at u 0.752.
            float gu0 = (float) nv / (nv + 1) + 0.002f, gu1 = 0.998f;
            // Glow is the top third of that column and the star the middle third, each inset 0.002
            // from the row borders.
            float[] glowUv = {gu0, gu1, 0.002f, 0.33133334f};
            float[] starUv = {gu0, gu1, 0.33533335f, 0.6646667f};
            float pulse = 1f + 0.12f * (float) Math.sin(age * 23f) + 0.06f * (float) Math.sin(age * 9f);
            float glowIn = smooth(age / 0.6f);
            // opening flash: one quick white-hot bloom, then settle
            float flash = 1f - smooth(age / 0.35f);
            if (flash > 0.01f) {
                billboardUv(pose, buf, glowUv, c.add(tc.scale(0.60)), 2.5f + 4.0f * smooth(age / 0.2f), 0f, 1f, 0.75f, 0.75f, flash * k);
                billboardUv(pose, buf, starUv, c.add(tc.scale(0.62)), 3.0f + 9.0f * smooth(age / 0.15f), 0.4f, 1f, 0.95f, 0.95f, flash * k);
            }
            billboardUv(pose, buf, glowUv, c.add(tc.scale(0.35)), R * 1.6f * (0.3f + 0.7f * glowIn), 0f, 1f, 0.05f, 0.07f, 0.35f * k * gk * glowIn);
            billboardUv(pose, buf, glowUv, c.add(tc.scale(0.40)), R * 0.8f * (0.4f + 0.6f * glowIn), 0f, 1f, 0.12f, 0.14f, 0.40f * k * gk * glowIn);
            billboardUv(pose, buf, glowUv, c.add(tc.scale(0.45)), 2.4f * pulse * k, 0f, 1f, 0.30f, 0.32f, k * gk);   // red core
            billboardUv(pose, buf, glowUv, c.add(tc.scale(0.50)), 1.0f * pulse * k, 0f, 1f, 1f, 1f, k * gk);            // white-hot center
            billboardUv(pose, buf, starUv, c.add(tc.scale(0.55)), 5.2f * pulse * k, age * 0.4f, 1f, 0.92f, 0.9f, k * gk);    // slowly turning star
        }
    }

    /** A camera-facing quad on an arbitrary image cell {u0, u1, v0, v1}. */
    private static void billboardUv(PoseStack.Pose pose, VertexConsumer buf, float[] uv, Vec3 c,
                                    float size, float angle, float r, float g, float b, float a) {
        if (a <= 0.004f || size <= 1e-3f) return;
        float cs = (float) Math.cos(angle) * size / 2, sn = (float) Math.sin(angle) * size / 2;
        Vec3 R = new Vec3(camRight.x(), camRight.y(), camRight.z());
        Vec3 U = new Vec3(camUp.x(), camUp.y(), camUp.z());
        Vec3 ax = R.scale(cs).add(U.scale(sn)), ay = U.scale(cs).subtract(R.scale(sn));
        float[] col = {r, g, b};
        quad4(pose, buf, c.subtract(ax).add(ay), c.add(ax).add(ay), c.add(ax).subtract(ay),
                c.subtract(ax).subtract(ay), uv[0], uv[1], uv[2], uv[3], col, col, a);
    }

    private static void drawShield(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, Vec3 look,
                                   Vec3 u, Vec3 w, float age, float k, int seed) {
        if (k <= 0.01f) return;
        // curtain GROWS to its radius (30%→100% over 0.7s) instead of popping in
        float grow = smooth(age / 0.7f);
        // At age 0 the radius is 1.08, at 0.35s (grow 0.5) it is 2.34, and from 0.7s it is 3.6.
        // Alpha rises from 20% to 100% along with it.
        float R = 3.6f * (0.3f + 0.7f * grow);
        k *= 0.2f + 0.8f * grow;
        Vec3 tc = cam.subtract(c).normalize();
        dome = R;   // strands wrap onto the sphere (see strand())
        // ── the curtain: dark wisps worming through it, steadily holding it ──
        for (int i = 0; i < WISPS; i++) {
            // Wisps drift around the look axis at a seeded rate of up to ±0.125 rad/s.
            float a0 = hash(seed, i, 11) * 6.283f + age * 0.25f * (hash(seed, i, 12) - 0.5f);
            float len = R * (0.8f + 0.4f * hash(seed, i, 13));
            // kept thin and dark so they read as weave under the brighter strands
            strand(pose, buf, WISP, c.subtract(look.scale(0.35)), look, u, w,
                    a0, 0.9f * (hash(seed, i, 14) - 0.5f), len, 0.9f * R / 2.4f,
                    0f, new float[]{0.06f, 0.02f, 0.03f}, new float[]{0.04f, 0.01f, 0.02f}, 0.5f * k, 0.12f, age * 0.6f,
                    i * 1.7f);
        }

        // ── fabric veils: billowing sheets gusting across the curtain on their own cycles ──
        for (int i = 0; i < VEILS; i++) {
            float period = 1.6f + 1.2f * hash(seed, i, 31);
            // The integer part of ph (cyc) picks the cloth and its fraction q picks the point in
            // the gust. The seeded offset staggers the veils.
            float ph = age / period + hash(seed, i, 32);
            int cyc = (int) Math.floor(ph);
            float q = ph - cyc;
            // life is exactly 0 at both ends of a cycle, so the cloth swap at the next cyc is
            // never seen.
            float life = smooth(q / 0.3f) * (1f - smooth((q - 0.55f) / 0.45f));   // quick gust, long drift-down
            if (life <= 0.01f) continue;
            int hs = seed + cyc * 6007;                                  // new cloth each gust
            float a0 = hash(hs, i, 33) * 6.283f;
            float len = R * (0.9f + 0.5f * hash(hs, i, 34));
            float wid = 0.8f + 0.7f * hash(hs, i, 35);
            boolean black = false;
            float[] vr = black ? new float[]{0.1f, 0f, 0.02f} : new float[]{0.95f, 0.06f, 0.10f};
            float[] vt = black ? new float[]{0.02f, 0f, 0.01f} : new float[]{0.35f, 0f, 0.03f};
            fabric = 1f;                                                  // full fabric ripple for veils
            strand(pose, buf, VEIL, c.subtract(tc.scale(0.12)), look, u, w,
                    a0, (hash(hs, i, 36) - 0.5f) * 1.4f, len, wid,
                    0f, vr, vt, 0.22f * life * k, 0.18f, age * 0.8f, hash(hs, i, 37) * 6.283f);
            // Cleared right after the veil so no other strand picks up the ripple.
            fabric = 0f;
        }
        // Later strands use the flat form unless they set dome themselves.
        dome = 0f;
    }

    // 3-D quad (world corners) with a two-color gradient: ca at the p0/p1 edge, cb at p2/p3.
    // Each quad is emitted twice with opposite winding so it shows from both sides.
    private static void quad4(PoseStack.Pose pose, VertexConsumer buf, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                              float u0, float u1, float v0, float v1, float[] ca, float[] cb, float a) {
        vtx(pose, buf, p0, u0, v0, ca[0], ca[1], ca[2], a);
        vtx(pose, buf, p1, u1, v0, ca[0], ca[1], ca[2], a);
        vtx(pose, buf, p2, u1, v1, cb[0], cb[1], cb[2], a);
        vtx(pose, buf, p3, u0, v1, cb[0], cb[1], cb[2], a);
        vtx(pose, buf, p3, u0, v1, cb[0], cb[1], cb[2], a);
        vtx(pose, buf, p2, u1, v1, cb[0], cb[1], cb[2], a);
        vtx(pose, buf, p1, u1, v0, ca[0], ca[1], ca[2], a);
        vtx(pose, buf, p0, u0, v0, ca[0], ca[1], ca[2], a);
    }

    /** Like {@link #quad4}, but with separate alphas for the two edges. */
    private static void quad4a(PoseStack.Pose pose, VertexConsumer buf, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                               float u0, float u1, float v0, float v1, float[] ca, float[] cb, float aa, float ab) {
        vtx(pose, buf, p0, u0, v0, ca[0], ca[1], ca[2], aa);
        vtx(pose, buf, p1, u1, v0, ca[0], ca[1], ca[2], aa);
        vtx(pose, buf, p2, u1, v1, cb[0], cb[1], cb[2], ab);
        vtx(pose, buf, p3, u0, v1, cb[0], cb[1], cb[2], ab);
        vtx(pose, buf, p3, u0, v1, cb[0], cb[1], cb[2], ab);
        vtx(pose, buf, p2, u1, v1, cb[0], cb[1], cb[2], ab);
        vtx(pose, buf, p1, u1, v0, ca[0], ca[1], ca[2], aa);
        vtx(pose, buf, p0, u0, v0, ca[0], ca[1], ca[2], aa);
    }

    /** One vertex, camera-relative, full-bright. */
    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
                            float r, float g, float b, float a) {
        // Positions are relative to cam, which render() sets before submitting any geometry.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z)).setColor(r, g, b, a)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0f, 1f, 0f);
    }

    /** One curling fire strand: a ribbon of SEG segments from the centre outward. With
     *  {@code dome} > 0 it follows a great circle on the sphere behind {@code c}; otherwise it
     *  lies flat with an optional bulge. A curl turns it around the look axis, and two standing
     *  waves make it writhe toward the tip. */
    private static void strand(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c, Vec3 look,
                               Vec3 u, Vec3 w, float a0, float curl, float len, float wid, float bulge,
                               float[] root, float[] tip, float alpha, float wave, float time, float phase) {
        if (alpha <= 0.004f) return;
        Vec3[] pts = new Vec3[SEG + 1], sides = new Vec3[SEG + 1];
        float curlNow = curl + 0.35f * (float) Math.sin(time * 1.3 + phase);   // the whole strand sways slowly
        Vec3 sphere = c.subtract(look.scale(dome));
        Vec3[] norms = new Vec3[SEG + 1];
        for (int s = 0; s <= SEG; s++) {
            float t = s / (float) SEG;
            // The curl bends mostly toward the tip: t = 0.5 turns by 33% of curl, t = 1 by all of
            // it.
            double a = a0 + curlNow * Math.pow(t, 1.6);
            Vec3 dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            // two waves, both growing toward the tip: one across the flow, one along the normal
            Vec3 across = look.cross(dir);  // orthogonal to the flow
            // Amplitude scales with len and grows as t^1.25, so the root stays pinned (0 at t =
            // 0).
            double wv = Math.sin(t * 4.6 - time * 3.0 + phase) * Math.pow(t, 1.25) * wave * 1.35 * len;
            double wz = Math.sin(t * 3.4 - time * 2.3 + phase * 1.7) * Math.pow(t, 1.40) * wave * 0.70 * len;
            float frac = t;
            Vec3 full, nrm;                // nrm: the surface normal at this node
            double d = len * frac;
            if (dome > 0) {
                // ON the sphere: march the great-circle angle from the pole
                double th = Math.min(d / dome, 1.35);   // clamp how far around the sphere it reaches
                Vec3 n = dir.scale(Math.sin(th)).add(look.scale(Math.cos(th)));
                full = sphere.add(n.scale(dome));
                nrm = n;
            } else {
                // flat fallback: the middle pokes out by the bulge, the ends stay on the plane
                nrm = look;
                full = c.add(dir.scale(d)).add(look.scale(bulge * Math.sin(Math.PI * frac) * len * 0.25));
            }
            norms[s] = nrm;
            pts[s] = full.add(across.scale(wv)).add(nrm.scale(wz));
        }
        for (int s = 0; s <= SEG; s++) {
            // Central difference, one-sided at the two ends.
            Vec3 tan = pts[Math.min(SEG, s + 1)].subtract(pts[Math.max(0, s - 1)]);
            Vec3 side = tan.cross(norms[s]);        // sideways, tangent to the surface
            // A tangent parallel to the normal, or a collapsed strand, gives no side; u is used
            // then so the ribbon keeps a width.
            sides[s] = side.lengthSqr() < 1e-9 ? u : side.normalize();
        }
        // Each atlas cell is 0.5 wide and DV tall.
        float u0 = cell[0] + 0.004f, u1 = cell[0] + 0.496f;   // inset to avoid atlas bleed
        float vRoot = cell[1] + DV - 0.004f, vTip = cell[1] + 0.004f;   // texture runs root → tip
        if (uvOverride != null) { u0 = uvOverride[0]; u1 = uvOverride[1]; vRoot = uvOverride[2]; vTip = uvOverride[3]; }
        float tipFade = uvOverride != null ? 0.7f : 0.85f;   // ornament pieces fade less at the tip
        for (int s = 0; s < SEG; s++) {
            // reveal cuts the strand parametrically; the segment straddling it is shortened
            float t0 = s / (float) SEG, t1 = (s + 1) / (float) SEG;
            // Segments wholly past reveal are skipped; reveal = 1 draws all SEG segments.
            if (t0 >= reveal) break;
            Vec3 a = pts[s], b = pts[s + 1];
            // Shorten the straddling segment. Reveal 0.55 cuts segment 5 (0.5 to 0.6) at half its
            // length, and its v range follows.
            if (t1 > reveal) { b = a.add(b.subtract(a).scale((reveal - t0) / (t1 - t0))); t1 = reveal; }
            float v0 = vRoot + (vTip - vRoot) * t0, v1 = vRoot + (vTip - vRoot) * t1;
            // fabric ramp narrows the width in travelling ripples — strand becomes sheet
            float twa = 1f - fabric * 0.65f * (1f - Math.abs((float) Math.cos(phase + t0 * 2.2f - time * 1.4f)));
            float twb = 1f - fabric * 0.65f * (1f - Math.abs((float) Math.cos(phase + t1 * 2.2f - time * 1.4f)));
            // With fabric = 1, each edge's width swings between 35% and 100% of wid; at fabric 0
            // it stays full.
            Vec3 sa = sides[s].scale(wid / 2 * twa), sb = sides[s + 1].scale(wid / 2 * twb);
            // fabric sheen: bright bands running root → tip
            float sha = 1f + fabric * 0.45f * (float) Math.pow(Math.max(0, Math.sin(t0 * 6f - time * 2.6f + phase)), 3);
            float shb = 1f + fabric * 0.45f * (float) Math.pow(Math.max(0, Math.sin(t1 * 6f - time * 2.6f + phase)), 3);
            float[] ca = scale(lerp(root, tip, t0), sha), cb = scale(lerp(root, tip, t1), shb);
            // Alpha ramps up over the last 0.15 of the revealed length, so the growing front is
            // soft. At reveal 1 there is no ramp.
            float fa = reveal >= 1f ? 1f : Math.min(1f, (reveal - t0) / 0.15f);
            float fb = reveal >= 1f ? 1f : Math.min(1f, (reveal - t1) / 0.15f);
            quad4a(pose, buf, a.subtract(sa), a.add(sa), b.add(sb), b.subtract(sb),
                    u0, u1, v0, v1, ca, cb,
                    alpha * (1f - t0 * t0 * tipFade) * fa,   // soft edge at the reveal front
                    alpha * (1f - t1 * t1 * tipFade) * fb);
        }
    }

    private static float[] scale(float[] c, float k) {   // clamped to 1
        return new float[]{Math.min(1f, c[0] * k), Math.min(1f, c[1] * k), Math.min(1f, c[2] * k)};
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                           a[2] + (b[2] - a[2]) * t};
    }

    /** Advances and draws the sparks: drag + light gravity, glowing or dark smoke. */
    private static void drawSparks(PoseStack.Pose pose, VertexConsumer buf, float dt) {
        Iterator<Spark> it = SPARKS.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            s.age += dt;
            // Sparks are aged, moved and removed only here, during drawing; dt is 0 while paused.
            if (s.age > s.life) { it.remove(); continue; }
            // Velocity keeps 15% per second (0.15^dt, independent of frame rate) and gains 3
            // blocks/s² downward.
            s.v = s.v.scale(Math.pow(0.15, dt)).add(0, -3.0 * dt, 0);
            s.p = s.p.add(s.v.scale(dt));
            float k = s.age / s.life;
            Vec3 tc = cam.subtract(s.p).normalize();
            // Full strength for the first half of life, then a fade to 0 at its end.
            float fade = 1f - smooth((k - 0.5f) / 0.5f);
            if (s.dark) {
                billboard(pose, buf, WISP, s.p.add(tc.scale(0.2)), s.size * 5f, s.age * 2f, 0.05f, 0.03f, 0.03f,
                        0.8f * fade);
                continue;
            }
            billboard(pose, buf, GLOW, s.p.add(tc.scale(0.2)), s.size * 3.5f, 0f, 1f, 0.45f - 0.35f * k,
                    0.42f - 0.34f * k, fade);
        }
    }

    // Hit star for the additive pass: color premultiplied by alpha, whole texture.
    static void addStar(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, float size, float angle,
                        float r, float g, float b, float a) {
        if (a <= 0.004f || size <= 1e-3f) return;
        float cs = (float) Math.cos(angle) * size / 2, sn = (float) Math.sin(angle) * size / 2;
        Vec3 R = new Vec3(camRight.x(), camRight.y(), camRight.z());
        Vec3 U = new Vec3(camUp.x(), camUp.y(), camUp.z());
        Vec3 ax = R.scale(cs).add(U.scale(sn)), ay = U.scale(cs).subtract(R.scale(sn));
        float[] col = {r * a, g * a, b * a};                 // premultiplied → additive
        // Alpha is 1 because it is already folded into the color.
        quad4(pose, buf, c.subtract(ax).add(ay), c.add(ax).add(ay), c.add(ax).subtract(ay),
                c.subtract(ax).subtract(ay), 0.002f, 0.998f, 0.002f, 0.998f, col, col, 1f);
    }

    /** A camera-facing quad on one atlas cell, rotated by {@code angle}. */
    private static void billboard(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c, float size,
                                  float angle, float r, float g, float b, float a) {
        if (a <= 0.004f || size <= 1e-3f) return;
        float cs = (float) Math.cos(angle) * size / 2, sn = (float) Math.sin(angle) * size / 2;
        Vec3 R = new Vec3(camRight.x(), camRight.y(), camRight.z());
        Vec3 U = new Vec3(camUp.x(), camUp.y(), camUp.z());
        Vec3 ax = R.scale(cs).add(U.scale(sn)), ay = U.scale(cs).subtract(R.scale(sn));
        float[] col = {r, g, b};
        quad4(pose, buf, c.subtract(ax).add(ay), c.add(ax).add(ay), c.add(ax).subtract(ay),
                c.subtract(ax).subtract(ay), cell[0] + 0.004f, cell[0] + 0.496f, cell[1] + 0.004f,
                cell[1] + DV - 0.004f, col, col, a);
    }

    /** A quad on one atlas cell lying in the plane spanned by u and w. */
    private static void flat(PoseStack.Pose pose, VertexConsumer buf, float[] cell, Vec3 c, Vec3 u, Vec3 w,
                             float radius, float r, float g, float b, float a) {
        Vec3 ax = u.scale(radius);
        Vec3 ay = w.scale(radius);
        float[] col = {r, g, b};
        quad4(pose, buf, c.subtract(ax).add(ay), c.add(ax).add(ay), c.add(ax).subtract(ay), c.subtract(ax).subtract(ay),
                cell[0] + 0.004f, cell[0] + 0.496f, cell[1] + 0.004f, cell[1] + DV - 0.004f, col, col, a);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        long nowNs = System.nanoTime();
        // Frame delta in seconds. It is 0 on the first frame and capped at 0.1s so a stall can't
        // fling particles. The cap also keeps the shard drag factor 1 - 1.8*dt positive (at least
        // 0.82).
        float dt = lastNs < 0 ? 0f : Math.min(0.1f, (nowNs - lastNs) / 1e9f);
        lastNs = nowNs;
        // Without a level all effects are dropped, shield states included.
        if (mc.level == null) { SHIELDS.clear(); SPARKS.clear(); HITS.clear(); AUTOS.clear(); SHARDS.clear(); RINGS.clear(); PUFFS.clear(); return; }
        // While paused everything still draws, but nothing ages or moves. lastNs is already
        // updated, so unpausing doesn't produce one huge step.
        if (mc.isPaused()) dt = 0f;
        // entity-missing fallback: if the tracked entity has been gone for MISSING_S, treat the
        // shield as off.
        for (var st : SHIELDS.values()) {
            if (st.tOff >= 0) continue;
            // A shield only counts as missing while it is on. Seeing the entity again resets
            // missingSince.
            if (mc.level.getEntity(idOf(st)) == null) {
                if (st.missingSince < 0) st.missingSince = nowNs;
                else if ((nowNs - st.missingSince) / 1e9f > MISSING_S) st.tOff = nowNs;
            } else st.missingSince = -1;
        }
        // Closed shields stay OUT_S (0.25s) after tOff so their fade-out can play.
        SHIELDS.entrySet().removeIf(e -> e.getValue().tOff >= 0 && (nowNs - e.getValue().tOff) / 1e9 > OUT_S);
        // breaks live until shattered + BREAK_OUT; curtains until hold + fade-out after the last feed
        AUTOS.removeIf(a -> a.breaking ? (nowNs - a.t0) / 1e9f > breakAt(a) + BREAK_OUT + 0.05f
                                       : (nowNs - a.feed) / 1e9f > (a.ambient ? 0.85f : 0.65f) + 0.05f);
        // shard physics: gravity, air drag, trail history, shed sparks
        if (dt > 0) for (var sh : SHARDS) {
            sh.age += dt;
            sh.v = sh.v.add(0, -9.0f * dt, 0).scale(1 - 1.8 * dt);   // m/s², drag
            sh.p = sh.p.add(sh.v.scale(dt));
            // Shift the trail one slot older and put the new position in front. trailN counts
            // filled slots, up to 6, so the drawing loop never reads an empty slot.
            System.arraycopy(sh.trail, 0, sh.trail, 1, sh.trail.length - 1);
            sh.trail[0] = sh.p; sh.trailN = Math.min(sh.trail.length, sh.trailN + 1);
            // About one frame in three sheds a spark, and only during the first 60% of the shard's
            // life.
            if (RND.nextInt(3) == 0 && sh.age < sh.life * 0.6f) {
                Spark sp = new Spark(); sp.p = sh.p; sp.v = sh.v.scale(0.3).add(randomDir().scale(0.6));
                sp.life = 0.25f + 0.35f * RND.nextFloat(); sp.size = 0.02f + 0.03f * RND.nextFloat();
                SPARKS.add(sp);
            }
        }
        SHARDS.removeIf(sh -> sh.age > sh.life);
        // Timestamps are seconds modulo 10000, so they fit in a float with about millisecond
        // resolution. Every timed list stores this same clock, and an entry newer than now means
        // the clock wrapped, so that entry is dropped below.
        float now = (float) (nowNs / 1e9 % 10000.0);
        // expire timed entries (also drop ones from before the clock wrapped)
        RINGS.removeIf(r -> now - r[9] > 0.45f || now < r[9]);
        PUFFS.removeIf(r -> now - r[7] > 0.7f || now < r[7]);
        HITS.removeIf(h -> now - h[3] > 0.5f || now < h[3]);
        EMBERS.removeIf(h -> now - h[3] > 1.0f || now < h[3]);
        // ashed projectiles: embers and dark smoke rising from the point
        if (dt > 0) for (float[] h : EMBERS) {
            if (now - h[3] > 0.8f) continue;
            for (int i = 0; i < 2; i++) {
                Spark s = new Spark(); s.p = new Vec3(h[0], h[1], h[2]).add(randomDir().scale(0.1));
                s.v = randomDir().scale(0.4).add(0, 0.8 + RND.nextDouble(), 0);   // buoyant smoke — rises
                s.life = 0.5f + 0.5f * RND.nextFloat(); s.size = 0.020f + 0.03f * RND.nextFloat();
                s.dark = RND.nextFloat() < 0.45f;
                SPARKS.add(s);
            }
        }
        if (SHIELDS.isEmpty() && SPARKS.isEmpty() && HITS.isEmpty() && EMBERS.isEmpty() && AUTOS.isEmpty() && SHARDS.isEmpty() && RINGS.isEmpty() && PUFFS.isEmpty()) return;

        var ext = ctx.levelState().cameraRenderState;
        cam = ext.pos;
        Quaternionf rot = ext.orientation;
        // Every billboard builds its quad from these camera axes, so they are set before anything
        // is submitted.
        camRight = rot.transform(new Vector3f(1, 0, 0));
        camUp = rot.transform(new Vector3f(0, 1, 0));
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);

        // per-shield frame parameters sampled once, consumed by both passes
        List<Object[]> frames = new ArrayList<>();
        for (var e : SHIELDS.entrySet()) {
            Entity ent = mc.level.getEntity(e.getKey());
            if (!(ent instanceof LivingEntity le)) continue;
            State st = e.getValue();
            float age = (nowNs - st.t0) / 1e9f;
            // Fades in over IN_S (0.18s). Once tOff is set it also fades out over OUT_S, reaching
            // 0 as the entry is removed.
            float k = smooth(age / IN_S) * (st.tOff < 0 ? 1f : 1f - smooth((nowNs - st.tOff) / 1e9f / OUT_S));
            Vec3 look = le.getViewVector(partial);
            Vec3 c = le.getEyePosition(partial).add(look.scale(2.4)).add(0, -0.25, 0);
            // A helper axis not nearly parallel to look; u and w then form an orthonormal frame
            // across the view.
            Vec3 any = Math.abs(look.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = look.cross(any).normalize(), w = look.cross(u).normalize();
            // Layout {centre, look, u, w, age, k, seed}. Both submit passes below cast by index,
            // so this order must match them.
            frames.add(new Object[]{c, look, u, w, age, k, st.seed});
            // sparks drifting off the dome surface
            if (dt > 0 && k > 0.5f)
                for (int i = 0; i < 7; i++) {
                    // Seven sparks a frame while the shield is more than half faded in. They spawn
                    // on the 3.6 dome, 0.3 to 1.2 rad off the pole, and fly outward, forward and
                    // up.
                    double a = RND.nextDouble() * Math.PI * 2, th = 0.3 + 0.9 * RND.nextDouble();
                    Vec3 dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
                    double R = 3.6;
                    Spark s = new Spark(); s.p = c.subtract(look.scale(R))
                            .add(dir.scale(Math.sin(th) * R)).add(look.scale(Math.cos(th) * R));
                    s.v = dir.scale(1.5 + 2 * RND.nextDouble()).add(look.scale(0.6)).add(0, 0.6, 0);
                    s.life = 0.5f + 0.6f * RND.nextFloat(); s.size = 0.025f + 0.03f * RND.nextFloat();
                    SPARKS.add(s);
                }
        }
        // Auto curtains: scaled-down orbs drawn through a scaling pose. Ambient blocks show two
        // caps above and below the body; frontal ones face the blow.
        List<Object[]> autos = new ArrayList<>();
        // 1.62 with AUTO_SCALE 0.45.
        float Rs = 3.6f * AUTO_SCALE;    // mini orb radius
        for (var a : AUTOS) {
            Entity ent = mc.level.getEntity(a.entityId);
            if (!(ent instanceof LivingEntity le)) continue;
            float age = (nowNs - a.t0) / 1e9f;
            float since = (nowNs - a.feed) / 1e9f;
            float k;
            if (a.breaking) {
                float cr = smooth(age / breakAt(a));   // crack spread progress
                // The break fades in over BREAK_OUT (0.06s) and out over BREAK_OUT after breakAt.
                // A full break is fully gone at 0.56s, before its removal at 0.61s.
                k = smooth(age / BREAK_OUT) * (1f - smooth((age - breakAt(a)) / BREAK_OUT))
                    * (1f + 0.25f * cr)   // brightens as the cracks spread
                    * (1f - 0.3f * cr * (0.5f + 0.5f * (float) Math.sin(age * 110f)));   // guttering flicker
            } else if (a.ambient) {
                k = smooth(age / AMB_IN) * (1f - smooth((since - AMB_HOLD) / AMB_OUT))
                    * (0.88f + 0.12f * (float) Math.sin(age * 14f));   // faint breathing pulse
            } else {
                k = smooth(age / AUTO_IN) * (1f - smooth((since - AUTO_HOLD) / AUTO_OUT));
            }
            if (a.ambient) {
                // two caps, one above and one below the body
                Vec3 body = le.getEyePosition(partial).add(0, -0.7, 0);
                for (int half = 0; half < 2; half++) {
                    Vec3 look = new Vec3(0, half == 0 ? 1 : -1, 0);
                    Vec3 c = body.add(look.scale(Rs));
                    Vec3 u = look.cross(new Vec3(1, 0, 0)).normalize(), w = look.cross(u).normalize();
                    // Layout {pose, centre, look, u, w, age, k, seed, auto}, read by index in both
                    // passes. Each cap centre sits Rs from the body point, so once the cap has
                    // grown in, its scaled sphere is centred on the body.
                    autos.add(new Object[]{miniPose(c), c, look, u, w, age, k, a.seed + half, a});
                }
            } else {
                Vec3 look = a.full ? le.getViewVector(partial) : a.dir;
                // Closer hits give a smaller bubble. Reach at the floor 1.04 gives sc = 0.45 × 0.5
                // = 0.225; reach 2.08 gives 0.45.
                float sc = scaleOf(a);   // closer hit → smaller bubble
                // The centre drops by 0.25 × sc, which matches the main dome's offset at this
                // curtain's size.
                Vec3 c = le.getEyePosition(partial).add(look.scale(a.reach)).add(0, -0.25 * sc, 0);
                float Ra = 3.6f * sc;
                Vec3 any = Math.abs(look.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
                Vec3 u = look.cross(any).normalize(), w = look.cross(u).normalize();
                // break: cracks grow for breakAt, then shatter once — shards, ring, sparks, smoke
                if (a.breaking && !a.shattered && age >= breakAt(a)) {
                    a.shattered = true;
                    spawnShards(c, look, u, w, a.seed, a.full, sc);
                    Vec3 sph = c.subtract(look.scale(Ra));
                    RINGS.add(new float[]{(float) sph.x, (float) sph.y, (float) sph.z,
                            (float) u.x, (float) u.y, (float) u.z, (float) w.x, (float) w.y, (float) w.z, now, Ra});
                    Sfx.at(RonovaSounds.SHIELD_HIT, c, 1f, 0.55f);   // low dull thump
                    burstSparks(sph.add(look.scale(Ra * 0.5)), a.full ? 140 : 60, 2, a.full ? 11 : 9);
                    for (int i = 0; i < (a.full ? 26 : 14); i++) {
                        Vec3 d = randomDir().add(look.scale(0.6)).normalize();
                        float big = a.full ? 2f : 1f;
                        PUFFS.add(new float[]{(float) sph.x, (float) sph.y, (float) sph.z,
                                (float) d.x, (float) d.y, (float) d.z,
                                (0.6f + 0.9f * RND.nextFloat()) * big, now, Ra});
                    }
                }
                autos.add(new Object[]{miniPose(c, sc), c, look, u, w, age, k, a.seed, a});
            }
        }

        // dt is reassigned above and can't be captured by a lambda; this effectively final copy
        // can.
        float fdt = dt;
        boolean addStars = FxTypes.additiveIris();
        // curtains, cracks, rings, puffs and shard glows — sparks go in a later pass
        ctx.submitNodeCollector().submitCustomGeometry(new PoseStack(), FxTypes.soft(TEX),
                (pose, buf) -> {
                    for (var f : frames) drawShield(pose, buf, (Vec3) f[0], (Vec3) f[1],
                            (Vec3) f[2], (Vec3) f[3], (float) f[4], (float) f[5], (int) f[6]);
                    for (var f : autos) {
                        // age runs 4× faster on the small curtains
                        drawShield((PoseStack.Pose) f[0], buf, (Vec3) f[1], (Vec3) f[2], (Vec3) f[3], (Vec3) f[4],
                                (float) f[5] * 4f, (float) f[6], (int) f[7]);
                        Auto au = (Auto) f[8];
                        if (au.breaking && !au.shattered)
                            drawCracks(pose, buf, au, (Vec3) f[1], (Vec3) f[2], (Vec3) f[3], (Vec3) f[4], (float) f[5]);
                    }
                    // shockwave rings
                    for (var r : RINGS) {
                        float t = now - r[9], q = t / 0.45f, rr = r[10];
                        Vec3 sc = new Vec3(r[0], r[1], r[2]);
                        Vec3 ru = new Vec3(r[3], r[4], r[5]);   // tangent frame at the dome
                        Vec3 rw = new Vec3(r[6], r[7], r[8]);
                        Vec3 tc = cam.subtract(sc).normalize();
                        // opening flash
                        float fl = 1f - smooth(t / 0.2f);
                        if (fl > 1e-2f) {
                            billboard(pose, buf, GLOW, sc.add(tc.scale(0.3)), rr * (1.5f + 2.5f * smooth(t / 0.12f)) * flare(rr), 0f, 1f, 0.35f, 0.30f, fl);  // outer glow
                            billboard(pose, buf, GLOW, sc.add(tc.scale(0.35)), rr * (0.6f + 1.2f * smooth(t / 0.1f)) * flare(rr), 0f, 1f, 0.85f, 0.80f, fl);  // hot core
                            billboard(pose, buf, STAR, sc.add(tc.scale(0.4)), rr * (2.0f + 4.0f * smooth(t / 0.15f)) * flare(rr), t * 3f, 1f, 0.9f, 0.85f, fl);   // star flare
                        }
                        // expanding ring: big rings spread relatively less and stay thinner
                        boolean bigRing = rr > Rs * 1.5f;
                        // Big rings grow from 0.5× to 2.1× their radius, small ones to 3.7×.
                        float rad = rr * (0.5f + (bigRing ? 1.6f : 3.2f) * smooth(q));
                        // Thickness halves over the ring's 0.45s life.
                        float th1 = rr * (bigRing ? 0.16f : 0.35f) * (1f - 0.5f * q), ra = 0.85f * (1f - smooth(q));
                        int segs = 48;
                        float[] rc = {1.0f, 0.30f, 0.25f};
                        for (int i = 0; i < segs; i++) {
                            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
                            Vec3 p0 = sc.add(ru.scale(Math.cos(a0) * rad)).add(rw.scale(Math.sin(a0) * rad));
                            Vec3 p1 = sc.add(ru.scale(Math.cos(a1) * rad)).add(rw.scale(Math.sin(a1) * rad));
                            crackStrip(pose, buf, p0, p1, th1, rc, ra);
                        }
                    }
                    for (var rf : PUFFS) {
                        // Puffs spread to 2.2× the orb radius over 0.7s while rising 0.4.
                        float t = now - rf[7], q = t / 0.7f, pr = rf[8] * 2.2f * smooth(q);  // slow spread
                        Vec3 pp = new Vec3(rf[0] + rf[3] * pr, rf[1] + rf[4] * pr + 0.4f * q, rf[2] + rf[5] * pr);  // buoyant rise
                        // dark smoke puff
                        billboard(pose, buf, GLOW, pp, rf[6] * (0.5f + 1.2f * q), t * 1.5f, 0.08f, 0f, 0.02f, 0.7f * (1f - smooth(q)));
                    }
                    // shard glows and fading trails along their recent path
                    float[] trailCol = {1.0f, 0.28f, 0.22f};
                    for (var sh : SHARDS) {
                        float al = 1f - smooth((sh.age - sh.life * 0.5f) / (sh.life * 0.5f));
                        billboard(pose, buf, GLOW, sh.p, sh.size * 2.6f, 0f, 1f, 0.30f, 0.25f, 0.6f * al);
                        // Strips join consecutive trail points; each older one is narrower and
                        // dimmer.
                        for (int i = 1; i < sh.trailN; i++)
                            crackStrip(pose, buf, sh.trail[i], sh.trail[i - 1], sh.size * (1.1f - 0.15f * i),
                                    trailCol, al * (0.8f - 0.13f * i));
                    }
                });
        // sparks ON TOP (higher order = drawn later)
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), FxTypes.soft(TEX),
                (pose, buf) -> drawSparks(pose, buf, fdt));
        // ornament pass: ring pieces, glow core and shatter shards
        ctx.submitNodeCollector().submitCustomGeometry(new PoseStack(), FxTypes.soft(ORN), (pose, buf) -> {
            for (var f : frames) drawOrnaments(pose, buf, (Vec3) f[0], (Vec3) f[1], (Vec3) f[2], (Vec3) f[3], (float) f[4], (float) f[5], (int) f[6]);
            for (var f : autos) drawOrnaments((PoseStack.Pose) f[0], buf, (Vec3) f[1], (Vec3) f[2], (Vec3) f[3], (Vec3) f[4], (float) f[5] * 4f, (float) f[6], (int) f[7]);
            drawShards(pose, buf);
        });
        // ember glows and hit star flares (the stars move to the additive pass when available)
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), FxTypes.soft(TEX),
                (pose, buf) -> {
                    for (float[] h : EMBERS) {
                        float t = now - h[3];
                        // Glow holds full until 0.48s (0.6 × SMOULDER_S) and is gone by 0.8s.
                        float a = (1f - smooth((t - SMOULDER_S * 0.6f) / (SMOULDER_S * 0.4f)))
                                * (0.8f + 0.2f * (float) Math.sin(t * 30f));     // flickering fade-out
                        Vec3 p = new Vec3(h[0], h[1], h[2]);
                        Vec3 tc = cam.subtract(p).normalize();
                        billboard(pose, buf, GLOW, p.add(tc.scale(0.15)), 0.9f, 0f, 1f, 0.10f, 0.10f, 0.8f * a);  // outer ember haze
                        billboard(pose, buf, GLOW, p.add(tc.scale(0.18)), 0.35f, 0f, 1f, 0.55f, 0.50f, a);   // hot core
                    }
                    for (float[] h : HITS) {
                        float t = now - h[3];
                        float a = 1f - smooth(t / 0.5f);
                        Vec3 p = new Vec3(h[0], h[1], h[2]);
                        Vec3 tc = cam.subtract(p).normalize();
                        // two star flares spinning in opposite directions
                        if (!addStars) {
                            billboard(pose, buf, STAR, p.add(tc.scale(0.22)), 3.4f * a, -t * 2.2f + 0.4f, 1f, 0.25f, 0.30f, a);
                            billboard(pose, buf, STAR, p.add(tc.scale(0.25)), 2.8f * a, t * 3.0f, 1f, 0.9f, 0.9f, a);
                        }
                    }
                });
        // additive hit stars
        if (addStars && !HITS.isEmpty()) {
            // The additive pass iterates a copy of HITS taken here, so it draws the hits live at
            // submit time.
            List<float[]> hits = new ArrayList<>(HITS);
            ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), FxTypes.glowIris(STAR_ADD), (pose, buf) -> {
                for (float[] h : hits) {
                    float t = now - h[3];
                    float a = 1f - smooth(t / 0.5f);
                    Vec3 p = new Vec3(h[0], h[1], h[2]);
                    Vec3 tc = cam.subtract(p).normalize();
                    addStar(pose, buf, p.add(tc.scale(0.22)), 3.4f * a, -t * 2.2f + 0.4f, 1f, 0.25f, 0.30f, a);
                    addStar(pose, buf, p.add(tc.scale(0.25)), 2.8f * a, t * 3f, 1f, 0.9f, 0.9f, a);
                }
            });
        }
    }

    /**
     * Smoothstep clamped to [0, 1]: 0 at or below 0, 0.5 at 0.5, 1 at or above 1. Ages before or
     * after a window therefore need no extra checks.
     */
    private static float smooth(float x) { x = x < 0 ? 0 : Math.min(1, x); return x * x * (3 - 2 * x); }

}
