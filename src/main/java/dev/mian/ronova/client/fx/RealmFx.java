package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.client.RonovaKeys;
import dev.mian.ronova.client.skills.RealmWorlds;
import dev.mian.ronova.entity.PeekEyeEntity;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects of the realm: the dive, leave, arrive and exit warps,
 * peek portals with their HUD eyelids, the dome around the camera, and the
 * ambient embers, feathers and embedded rift eyes and streams.
 */
public final class RealmFx {
    /** Warp duration for dives and leaves; OPEN_S is the exit hold before emerging. */
    private static final float DIVE = 1.0f, OPEN_S = 1.9f;

    private static final Random RND = new Random();

    public static void clear(boolean full) {
        PEEKS.clear();
        LAST_EYE.clear();
        PLANES.clear();
        SEEN.clear();
        // A full clear also resets our own peek and lid state. A partial clear keeps them.
        if (full) { peekStart = -1; peekEnd = -1; selfOpen = 1f; selfPrev = null; lidOpen = 0f; }
    }

    /**
     * Only true between our peek start and its end signal.
     */
    public static boolean isPeeking() { return peekStart > 0 && peekEnd < 0; }

    /** Render states of peekers whose model is hidden while they peek. */
    private static final Set<Object> HIDE =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Called from entity extract: marks the state hidden while its owner
     *  peeks (or while we peek ourselves). */
    public static void extractPeeker(int id, Object state) {
        // HIDE holds states weakly, so render states that are dropped leave the set without an
        // explicit remove.
        if (PEEKS.containsKey(id) || (self(id) && isPeeking()))
            HIDE.add(state);
        else
            HIDE.remove(state);
    }

    /** Scale the pose to nothing for hidden peekers. */
    public static void hidePeeker(Object state, PoseStack ps) {
        // Scales to near zero instead of skipping the draw, so the rest of the render path still
        // runs.
        if (HIDE.contains(state)) ps.scale(0.001f, 0.001f, 0.001f);
    }

    private RealmFx() {}

    public static void register() {
        Services.Client.HOOKS.onClientTick(RealmFx::tick);
        RealmBoost.register();
        Services.Client.HOOKS.addHudLayer(Ronova.id("realm_hud"), RealmFx::hud);
    }

    // ---- The dome: one full sphere around the camera ----

    private static final Identifier TEX = Ronova.id("textures/entity/fx/death_all.png");

    /** Whether Distant Horizons is loaded. */
    public static final boolean DH_LOADED =
            Services.PLATFORM.isModLoaded("distanthorizons");
    private static final float DOME_R = 66f;
    private static final int DOME_LON = 64, DOME_LAT = 32;

    /** Submitted into the world-draw pass (see {@link LevelRenderHooks}):
     *  the full sphere, rebuilt each frame. */
    static void submitDome(LevelRenderHooks.Context ctx, Vec3 cam) {
        // Time wraps every 1000 seconds (1e12 ns) so that the float keeps enough precision for the
        // slow shimmer waves. The phase jumps once at each wrap.
        final float t = (System.nanoTime() % 1_000_000_000_000L) / 1.0e9f;
        RenderType single = FxTypes.softNoSortNoCull(TEX);
        // Fall back to the Iris translucent type, then the plain soft type;
        // those may cull, so the faces are then also emitted reversed.
        final var domeType = single != null ? single
                : FxTypes.transIris(TEX) != null ? FxTypes.transIris(TEX)
                : FxTypes.softNoSort(TEX);
        ctx.submitNodeCollector().order(-2).submitCustomGeometry(
                new PoseStack(), domeType, (pose, buf) -> {
            final int w = DOME_LON + 1;
            // The buffer only grows. It needs (32 + 1) × 65 × 9 = 19305 floats, and the array is
            // reused across frames.
            if (DOME_V.length < (DOME_LAT + 1) * w * 9)
                DOME_V = new float[(DOME_LAT + 1) * w * 9];
            for (int i = 0; i <= DOME_LAT; i++) {
                double la = Math.PI * (i / (double) DOME_LAT - 0.5);
                for (int j = 0; j <= DOME_LON; j++)
                    domeVtx(DOME_V, (i * w + j) * 9, la, Math.PI * 2 * j / DOME_LON, t);
            }
            for (int i = 0; i < DOME_LAT; i++)
                for (int j = 0; j < DOME_LON; j++) {
                    // The four corners of one grid quad: the longitude seam is closed by the
                    // duplicated column j = DOME_LON, so no index wraps.
                    int a = i * w + j + 1, b = i * w + j,
                            c = (i + 1) * w + j, d = (i + 1) * w + j + 1;
                    domeEmit(pose, buf, a);
                    domeEmit(pose, buf, b);
                    domeEmit(pose, buf, c);
                    domeEmit(pose, buf, d);
                    // The reversed winding is only needed when the fallback type may cull, so that
                    // the inward-facing sphere stays visible from inside.
                    if (single == null && !FxTypes.noCull(domeType)) {
                        domeEmit(pose, buf, d);
                        domeEmit(pose, buf, c);
                        domeEmit(pose, buf, b);
                        domeEmit(pose, buf, a);
                    }
                }
        });
    }

    /** Packed sphere mesh: (DOME_LAT+1) rows of (DOME_LON+1) vertices, 9 floats
     *  each (x, y, z, r, g, b, nx, ny, nz); normals point inward. */
    private static float[] DOME_V = new float[0];

    /** One packed sphere vertex, with a slowly shifting shimmer on its colour. */
    private static void domeVtx(float[] out, int o, double lat, double lon, float t) {
        double cl = Math.cos(lat);
        float x = (float) (cl * Math.cos(lon) * DOME_R),
                y = (float) (Math.sin(lat) * DOME_R),
                z = (float) (cl * Math.sin(lon) * DOME_R);
        // Brighter towards the equator.
        float k = 1f - (float) Math.abs(Math.sin(lat));
        // Cubing narrows the bright band. At 30° latitude k = 0.5 becomes 0.125.
        k = k * k * k;
        // Two travelling waves multiplied, plus a finer one.
        float m = 1f + 0.16f * (float) (
                Math.sin(lon * 3 + t * 0.05 + 1.5 * Math.sin(lat * 2 + t * 0.03))
                        * Math.cos(lat * 2.3 + lon * 1.3 - t * 0.04))
                + 0.08f * (float) Math.sin(lon * 7 - t * 0.07 + lat * 4);
        out[o] = x;
        out[o + 1] = y;
        out[o + 2] = z;
        // At the equator with m = 1 the red channel is 0.26. At the poles it is 0.09.
        out[o + 3] = (0.09f + 0.17f * k) * m;
        out[o + 4] = (0.008f + 0.02f * k) * m;
        out[o + 5] = (0.02f + 0.04f * k) * m;
        // The vertex lies at radius DOME_R, so dividing by it yields a unit normal that points
        // toward the centre.
        out[o + 6] = -x / DOME_R;
        out[o + 7] = -y / DOME_R;
        out[o + 8] = -z / DOME_R;
    }

    /** Emit one quad corner of the packed mesh. */
    private static void domeEmit(PoseStack.Pose pose,
                      VertexConsumer buf, int q) {
        float[] v = DOME_V;
        int o = q * 9;
        float u = (DeathAuthorityFx.GLOW[0] + DeathAuthorityFx.GLOW[2]) / 2,
                vv = (DeathAuthorityFx.GLOW[1] + DeathAuthorityFx.GLOW[3]) / 2;
        // The 0xF000F0 light value is full block and sky light, so the dome ignores world
        // lighting.
        buf.addVertex(pose, v[o], v[o + 1], v[o + 2])
                .setColor(v[o + 3], v[o + 4], v[o + 5], 1f)
                .setUv(u, vv * 0.36363637f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, v[o + 6], v[o + 7], v[o + 8]);
    }

    /** Whether the client level is the realm dimension. */
    public static boolean inRealm(Minecraft mc) {
        return mc.level != null && mc.level.dimension().equals(RonovaRealm.KEY);
    }

    /** Waist position of an entity by id, or null if it isn't loaded. */
    private static Vec3 mid(ClientLevel level, int id) {
        Entity e = level.getEntity(id);
        return e == null ? null : e.position().add(0, 0.9, 0);
    }

    /** A peek portal tracked per peeking player id. */
    private static final class PeekEye {
        final DeathAuthorityFx.Rift r;
        Vec3 prev;
        /** Cached peek eye entity of a remote peeker, see findEye. */
        PeekEyeEntity eye;
        long still = System.nanoTime();
        PeekEye(DeathAuthorityFx.Rift r, Vec3 prev) { this.r = r; this.prev = prev; }
    }
    private static final Map<Integer, PeekEye> PEEKS = new HashMap<>();
    /** Last portal per peeking player, so the next one can start from its
     *  openness. */
    private static final Map<Integer, DeathAuthorityFx.Rift> LAST_EYE =
            new HashMap<>();

    private static boolean self(int id) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == id;
    }

    public static void onDive(ClientLevel level, AbilityFxPayload p) {
        Vec3 m = mid(level, p.entityId());
        Vec3 eye = DeathAuthorityFx.closeWith(p.entityId(), DIVE);
        // The sound plays at the closing rift when there is one, otherwise at the payload
        // position.
        Sfx.at(RonovaSounds.REALM_DIVE, eye != null ? eye : p.pos(), 1f);
        if (eye == null) eye = p.pos();
        // Warp the diver toward the closing rift.
        if (m != null) {
            RiftJumpFx.beginWarp(p.entityId(), eye.subtract(m), DIVE, 0f, null, 0f);
            FeatherFx.burst(m, 12, 0.3f, 0.3, 1.2);
        }
        if (self(p.entityId())) RiftJumpFx.voidIn(true);
    }

    /** Leaving: a portal opens at the payload position and the player is
     *  warped into it. */
    public static void onLeave(ClientLevel level, AbilityFxPayload p) {
        DeathAuthorityFx.Rift r = DeathAuthorityFx.spawnPortalDelayed(
                p.pos(), p.aux(), 0.32f, 0f, 0.35f, 0.35f);
        DeathAuthorityFx.vortex(r, DIVE);
        Sfx.at(RonovaSounds.REALM_DIVE, p.pos(), 1f);
        Vec3 m = mid(level, p.entityId());
        if (m != null) {
            RiftJumpFx.beginWarp(p.entityId(), p.pos().subtract(m), DIVE, 0f, null, 0f);
            FeatherFx.burst(m, 10, 0.3f, 0.3, 1.2);
        }
        if (self(p.entityId())) RiftJumpFx.voidIn(true);
    }

    public static void onArrive(ClientLevel level, AbilityFxPayload p) {
        RiftJumpFx.beginWarp(p.entityId(), null, 0f, 0f, new Vec3(0, 0.6, 0), 0.8f);
        FeatherFx.burst(p.pos().add(0, 1.2, 0), 16, 0.35f, 0.3, 1.6);
        Sfx.at(RonovaSounds.REALM_ARRIVE, p.pos(), 0.9f);
        if (self(p.entityId())) RiftJumpFx.voidOut();
    }

    /** Exit from the realm: emerge once the player's own rift has been open
     *  for OPEN_S. */
    public static void onExit(ClientLevel level, AbilityFxPayload p) {
        Vec3 m = mid(level, p.entityId());
        // Without a loaded entity the warp offset falls back to a 0.9 lift.
        Vec3 out = m == null ? new Vec3(0, 0.9, 0) : p.pos().subtract(m);
        // Hold for what is left of OPEN_S on the existing rift, or the full
        // OPEN_S if there is none.
        float age = DeathAuthorityFx.ownRiftAge(p.entityId());
        // With an existing rift aged 1.2 s the hold is 0.7 s. An age past 1.9 s gives 0. With no
        // rift (age < 0) the hold is the full 1.9 s.
        float hold = age < 0 ? OPEN_S : Math.max(0f, OPEN_S - age);
        RiftJumpFx.beginWarp(p.entityId(), null, 0f, hold, out, 0.9f);
        Sfx.at(RonovaSounds.REALM_ARRIVE, p.pos(), 0.9f);
        // The void fade starts 0.45 s before the hold ends: a 0.7 s hold waits 0.25 s, and holds
        // of 0.45 s or less start it at once.
        if (self(p.entityId())) RiftJumpFx.voidOut(Math.max(0f, hold - 0.45f));
    }

    // ---- Peek portals ----

    /** Edges of our own peek (nanoTime, -1 = none). */
    private static long peekStart = -1, peekEnd = -1;

    /** Our own portal's eased openness: 0 while we walk, 1 when we stand
     *  still. */
    private static float selfOpen = 1f;
    private static Vec3 selfPrev;
    /** Last time we moved, for the stillness gate. */
    private static long selfStill;
    /** How long we must stand still before the eyes open. */
    private static final float PEEK_STILL_S = 0.3f;
    /** Movement per tick below which we count as still. */
    private static final float MOVE_EPS = 0.03f;

    public static void onPeek(ClientLevel level, AbilityFxPayload p) {
        boolean me = self(p.entityId());
        if (me) Sfx.local(RonovaSounds.PEEK_OPEN, 0.8f, 1f);
        else Sfx.at(RonovaSounds.PEEK_OPEN, p.pos(), 0.8f);
        if (me) {
            peekStart = System.nanoTime();
            peekEnd = -1;
            selfOpen = 1f;
            selfPrev = null;
            // Backdates the still-stamp by 0.3 s plus 1 ns, so the first openByMotion call already
            // sees us as still and does not shut the fresh portal.
            selfStill = System.nanoTime() - (long) (PEEK_STILL_S * 1.0e9) - 1;
        }
        // A new peek replaces the previous one, starting from its openness.
        PEEKS.remove(p.entityId());
        float from = 0f;
        DeathAuthorityFx.Rift last = LAST_EYE.remove(p.entityId());
        if (last != null) {
            // Negative openness is clamped to 0 before it scales the new portal's start.
            from = Math.max(0f, DeathAuthorityFx.portalOpen(last));
            DeathAuthorityFx.removePortal(last);
        }
        // Openness is driven by openByMotion in tickPeek.
        DeathAuthorityFx.Rift r = DeathAuthorityFx.spawnPortalDelayed(
                p.pos(), p.aux(), 0.15f, -0.3f * from, 1_000_000f, 0.35f);
        // Our own portal is hidden in first person, where the HUD lids stand in for it.
        r.hideFirstPerson = me;
        LAST_EYE.put(p.entityId(), r);
        PeekEye pe = new PeekEye(r, p.pos());
        pe.still = System.nanoTime()
                - (long) (PEEK_STILL_S * 1.0e9) - 1; // counts as already still
        PEEKS.put(p.entityId(), pe);
    }

    public static void onPeekEnd(ClientLevel level, AbilityFxPayload p) {
        // The close sound is local only when it is our own peek and it actually started.
        if (self(p.entityId()) && peekStart > 0) {
            peekEnd = System.nanoTime();
            Sfx.local(RonovaSounds.PEEK_CLOSE, 0.8f, 1f);
        } else Sfx.at(RonovaSounds.PEEK_CLOSE, p.pos(), 0.8f);
        // LAST_EYE is left in place so a following peek can still start from this portal's
        // openness.
        PeekEye pe = PEEKS.remove(p.entityId());
        if (pe != null) {
            // aux.x > 0.5: the portal shatters; otherwise it closes.
            if (p.aux().x > 0.5) {
                DeathAuthorityFx.shatterPortal(pe.r);
                Sfx.at(RonovaSounds.SHIELD_CRACK, pe.r.c, 0.85f, 0.9f);
            } else DeathAuthorityFx.closePortal(pe.r, 0.35f);
        }
    }

    /**
     * Motion-gated openness shared by all peek portals: shut while moving,
     * open once still for PEEK_STILL_S. Returns the eased openness and
     * writes back the updated still-stamp.
     */
    private static float openByMotion(float open, boolean moving, long[] still) {
        long now = System.nanoTime();
        if (moving) still[0] = now;
        // The target is 1 only after PEEK_STILL_S (0.3 s) has passed with no motion. Any motion
        // resets the stamp, so a short stop shorter than that never opens the portal.
        float target = (now - still[0]) / 1.0e9f >= PEEK_STILL_S ? 1f : 0f;
        // Eases a fixed share of the gap per tick: 0.18 when opening and 0.3 when closing. From 0
        // toward 1 that gives 0.18 after one tick and about 0.33 after two.
        return open + (target - open) * (target > open ? 0.18f : 0.3f);
    }

    /** The peek eye entity owned by the given player, cached on the PeekEye. */
    private static PeekEyeEntity findEye(
            Minecraft mc, PeekEye pe, int playerId) {
        // The cached eye is reused until it is removed. Otherwise every loaded entity is scanned
        // for the owner id.
        if (pe.eye != null && !pe.eye.isRemoved()) return pe.eye;
        pe.eye = null;
        if (mc.level == null) return null;
        for (Entity ent : mc.level.entitiesForRendering())
            if (ent instanceof PeekEyeEntity pe2
                    && pe2.ownerId() == playerId) {
                pe.eye = pe2;
                break;
            }
        return pe.eye;
    }

    private static void tickPeek(Minecraft mc) {
        // Our own peek: stop drift when no movement key is held, and ease
        // the openness by our motion.
        if (peekStart > 0 && peekEnd < 0 && mc.player != null) {
            Input k = mc.player.input.keyPresses;
            if (!k.forward() && !k.backward() && !k.left() && !k.right()
                    && !k.jump() && !k.shift())
                mc.player.setDeltaMovement(Vec3.ZERO);
            Vec3 pos = mc.player.position();
            // The first tick after a peek starts has no previous position and counts as still.
            boolean moving = selfPrev != null && pos.distanceTo(selfPrev) > MOVE_EPS;
            selfPrev = pos;
            // A one-element array carries the updated still-stamp back from openByMotion.
            long[] st = {selfStill};
            selfOpen = openByMotion(selfOpen, moving, st);
            selfStill = st[0];
        }
        // Every tracked portal: follow its owner's eye while still, and ease
        // openness by motion.
        Iterator<Map.Entry<Integer, PeekEye>> it = PEEKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, PeekEye> e = it.next();
            PeekEye pe = e.getValue();
            boolean me = mc.player != null && mc.player.getId() == e.getKey();
            boolean moving = false;
            if (me) {
                Entity ent = mc.player;
                Vec3 pos = ent.position();
                moving = pe.prev != null && pos.distanceTo(pe.prev) > MOVE_EPS;
                pe.prev = pos;
                // Move the portal to our eye when it is nearly shut or
                // already close to it.
                if (!moving && (pe.r.openMul < 0.1f
                        || pe.r.c.distanceTo(ent.getEyePosition()) < 0.25)) {
                    DeathAuthorityFx.moveTo(pe.r, ent.getEyePosition(), ent.getLookAngle());
                }
            } else {
                PeekEyeEntity eye = findEye(mc, pe, e.getKey());
                if (eye != null) {
                    moving = !eye.isOpen();
                    Vec3 c = eye.position().add(0, eye.getBbHeight() / 2f, 0);
                    if (!moving && (pe.r.openMul < 0.1f
                            || pe.r.c.distanceTo(c) < 0.25))
                        DeathAuthorityFx.moveTo(pe.r, c, eye.getViewVector(1f));
                }
            }
            long[] st = {pe.still};
            // An open rift of the owner also counts as motion.
            boolean riftOpen = DeathAuthorityFx.hasOwnRift(e.getKey());
            // An open rift of the owner counts as motion, so the peek portal stays shut while that
            // rift is open.
            pe.r.openMul = openByMotion(pe.r.openMul, moving || riftOpen, st);
            pe.still = st[0];
        }
    }

    /** Per-frame portal placement at the interpolated eye position. */
    static void framePeek(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Map.Entry<Integer, PeekEye> e : PEEKS.entrySet()) {
            PeekEye pe = e.getValue();
            if (mc.player != null && mc.player.getId() == e.getKey()) {
                Entity ent = mc.player;
                if (pe.r.c.distanceTo(ent.getEyePosition()) < 0.25)
                    DeathAuthorityFx.moveTo(pe.r, ent.getEyePosition(pt),
                            ent.getViewVector(pt));
            } else {
                PeekEyeEntity eye = findEye(mc, pe, e.getKey());
                if (eye != null && eye.isOpen()) {
                    Vec3 c = eye.getPosition(pt).add(0, eye.getBbHeight() / 2f, 0);
                    // Only follow while the portal is already at the eye.
                    if (pe.r.c.distanceTo(c) < 0.25)
                        DeathAuthorityFx.moveTo(pe.r, c, eye.getViewVector(pt));
                }
            }
        }
    }

    // ---- Ambient effects ----

    private static void tick(Minecraft mc) {
        // Peek state and ambience update in any dimension, but not while paused.
        if (mc.level != null && !mc.isPaused()) {
            tickPeek(mc);
            Sfx.RealmAmbience.ensure(mc);
            Sfx.Theme.ensureRealm(mc);
        }
        if (!inRealm(mc) || mc.player == null || mc.isPaused()) {
            // Drop pooled planes once out of the realm.
            if (!PLANES.isEmpty() && (mc.level == null || !inRealm(mc))) {
                PLANES.clear();
                SEEN.clear();
            }
            return;
        }

        // Flight is kept on while in the realm.
        Abilities ab = mc.player.getAbilities();
        // Re-enabled every tick, so flight cannot be switched off while in the realm.
        if (!ab.flying) { ab.mayfly = true; ab.flying = true; }

        // Embers around the player.
        Vec3 c = mc.player.position();
        for (int i = 0; i < 3; i++) {
            Vec3 q = c.add((RND.nextDouble() - 0.5) * 24,
                    (RND.nextDouble() - 0.4) * 14,
                    (RND.nextDouble() - 0.5) * 24);
            mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z,
                    (RND.nextDouble() - 0.5) * 0.01,
                    (RND.nextDouble() - 0.5) * 0.006,
                    (RND.nextDouble() - 0.5) * 0.01);
        }

        // A single feather overhead on about half the ticks.
        if (RND.nextInt(2) == 0) {
            Vec3 q = c.add((RND.nextDouble() - 0.5) * 20, 4 + RND.nextDouble() * 6,
                    (RND.nextDouble() - 0.5) * 20);
            FeatherFx.burst(q, 1, 0.25f, 0, 0.2);
        }

        // Prune pooled planes not drawn for five seconds.
        long now = System.nanoTime();
        Iterator<Map.Entry<Long, Long>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            // Planes not drawn for five seconds are dropped along with their timestamp.
            if (now - e.getValue() > 5_000_000_000L) {
                PLANES.remove(e.getKey());
                it.remove();
            }
        }
    }

    // ---- Pooled rift planes ----

    /** Grid cell edge in blocks. */
    private static final int CELL = 20;
    /** Draw distance of the embedded rifts in blocks. */
    private static final int RANGE = 64;
    /** Share of cells holding an eye, and a stream. */
    private static final float EYE_P = 0.16f, STREAM_P = 0.24f;

    /** Cell rifts keyed by the packed cell address, built on first sight. */
    private static final Map<Long, DeathAuthorityFx.Rift> PLANES = new HashMap<>();
    /** Last time (nanoTime) each pooled plane was drawn, for pruning. */
    private static final Map<Long, Long> SEEN = new HashMap<>();

    /** Cell address packed into one long (21 bits per axis). */
    private static long key(int ix, int iy, int iz) {
        // Each axis keeps only its low 21 bits, so negative indices wrap: ix = -1 is stored as
        // 0x1FFFFF. Cells 2^21 apart on one axis share a key and so share a pooled plane.
        return ((long) (ix & 0x1FFFFF) << 42) | ((long) (iy & 0x1FFFFF) << 21)
                | (iz & 0x1FFFFF);
    }
    /** Cell seed: every variation of the rift derives from this value. */
    private static int seedOf(int ix, int iy, int iz) {
        // Int overflow wraps here, which keeps the seed the same for a cell on every frame and
        // every run.
        return ix * 73856093 ^ iy * 19349663 ^ iz * 83492791;
    }

    /** Draw the embedded eyes and streams of the cells around the camera. */
    static void drawInto(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        if (!inRealm(mc) || mc.player == null) return;
        float t = (System.nanoTime() % 1_000_000_000_000L) / 1.0e9f;
        Vec3 me = mc.player.getEyePosition();
        long now = System.nanoTime();
        // n = 64 / 20 = 3 (integer division), so 7 × 7 × 7 = 343 cells are tested each frame.
        int n = RANGE / CELL;
        int cx = (int) Math.floor(cam.x / CELL),
                cy = (int) Math.floor(cam.y / CELL),
                cz = (int) Math.floor(cam.z / CELL);
        for (int ix = cx - n; ix <= cx + n; ix++)
            for (int iy = cy - n; iy <= cy + n; iy++)
                for (int iz = cz - n; iz <= cz + n; iz++) {
                    int seed = seedOf(ix, iy, iz);
                    float kind = DeathAuthorityFx.hash(seed, 0, 1);
                    boolean eye = kind < EYE_P,
                            stream = !eye && kind < EYE_P + STREAM_P;
                    if (!eye && !stream) continue; // empty cell
                    // Jittered position inside the cell.
                    Vec3 base = new Vec3(
                            (ix + DeathAuthorityFx.hash(seed, 1, 2)) * CELL,
                            (iy + DeathAuthorityFx.hash(seed, 2, 2)) * CELL,
                            (iz + DeathAuthorityFx.hash(seed, 3, 2)) * CELL);
                    double d = base.distanceTo(cam);
                    // Cells closer than 3 blocks are skipped as well as those beyond RANGE.
                    if (d > RANGE || d < 3) continue;

                    // Built once, facing the player at that moment.
                    long k = key(ix, iy, iz);
                    DeathAuthorityFx.Rift r = PLANES.get(k);
                    if (r == null) {
                        Vec3 f = me.subtract(base);
                        // Guards against normalizing a zero vector when the cell point sits on the
                        // eye.
                        f = f.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1)
                                : f.normalize();
                        r = new DeathAuthorityFx.Rift(base, f, seed, true);
                        PLANES.put(k, r);
                    }
                    SEEN.put(k, now);
                    // The facing is fixed when the plane is built, so the side that faces the
                    // camera is recomputed every frame.
                    r.zSign = cam.subtract(r.c).dot(r.f) >= 0 ? 1f : -1f;
                    // Fade out over the last 20 blocks of range.
                    float fade = (float) Math.min(1.0, (RANGE - d) / 20.0);
                    // Drift by seed and time.
                    float ph = DeathAuthorityFx.hash(seed, 4, 3) * 6.283f;
                    float dx = 0.35f * (float) Math.sin(t * 0.23 + ph),
                            dy = 0.3f * (float) Math.sin(t * 0.17 + ph * 1.7);
                    // Level of detail falls off with distance.
                    float lod = (float) Math.max(0.3,
                            Math.min(1.0, 16.0 / d));
                    if (eye) {
                        DeathAuthorityFx.detail = lod;
                        // DeathAuthorityFx.detail is shared static state. The finally block
                        // restores it to 1 even if drawing throws, so later draws are not left at
                        // reduced detail.
                        try {
                            drawEye(pose, buf, r, seed, dx, dy, t, fade);
                        } finally { DeathAuthorityFx.detail = 1f; }
                    } else {
                        drawStream(pose, buf, r, seed, dx, dy, t, fade,
                                Math.max(8, Math.round(28 * lod)));
                    }
                }
    }

    /** One embedded eye: squints and blinks on its own seeded schedule. */
    private static void drawEye(PoseStack.Pose pose, VertexConsumer buf,
                                   DeathAuthorityFx.Rift r, int seed, float dx, float dy,
                                   float t, float fade) {
        float s = 0.14f + DeathAuthorityFx.hash(seed, 5, 4) * 0.2f;
        float squint = 0.75f + 0.25f * (float) Math.sin(
                t * (0.25 + DeathAuthorityFx.hash(seed, 6, 4) * 0.2) + seed);
        float per = 5f + DeathAuthorityFx.hash(seed, 7, 4) * 6f;
        // Each eye blinks once per 5 to 11 s, offset by its seed. A blink lasts 0.3 s and is fully
        // shut at 0.15 s.
        float bt = (t + DeathAuthorityFx.hash(seed, 8, 4) * per) % per;
        float blink = bt < 0.3f
                ? 1f - (float) Math.sin(bt / 0.3f * Math.PI) : 1f;
        float open = squint * blink;
        // Red glow behind the eye, scaled with its openness.
        DeathAuthorityFx.glowFlat(pose, buf, r, dx, dy, -0.5f,
                5.5f * s * 2.4f, 2.2f * s * 3.6f,
                0.95f, 0.1f, 0.1f, 0.32f * fade * open);
        // seed % 100 is negative for negative seeds, so the time offset can be negative.
        DeathAuthorityFx.drawEye(pose, buf, r, dx, dy, s, open, t + seed % 100, fade, 0, seed);
    }

    /** One stream: three wavy ribbons in two layers, a wide dim one and a
     *  thin bright one, with pulses running along them. */
    private static void drawStream(PoseStack.Pose pose, VertexConsumer buf,
                                      DeathAuthorityFx.Rift r, int seed, float dx, float dy, float t,
                                      float fade, int seg) {
        final float len = 6 + DeathAuthorityFx.hash(seed, 9, 5) * 6;
        float ang = DeathAuthorityFx.hash(seed, 10, 5) * 6.283f,
                ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float ph = DeathAuthorityFx.hash(seed, 11, 5) * 6.283f;
        float speed = 1.2f + DeathAuthorityFx.hash(seed, 12, 5);
        float uc = (DeathAuthorityFx.GLOW[0] + DeathAuthorityFx.GLOW[2]) / 2,
                vc = (DeathAuthorityFx.GLOW[1] + DeathAuthorityFx.GLOW[3]) / 2;
        // UVs pinched 15% toward the glow centre, all on its middle row.
        float u0 = DeathAuthorityFx.GLOW[0] + (uc - DeathAuthorityFx.GLOW[0]) * 0.15f,
                u1 = DeathAuthorityFx.GLOW[2] - (DeathAuthorityFx.GLOW[2] - uc) * 0.15f;
        // All four UVs sit on the glow's middle row, so colour varies only across u.
        float[] uv = {u0, vc, u1, vc, u1, vc, u0, vc};
        for (int layer = 0; layer < 2; layer++)
            for (int k = 0; k < 3; k++) {
            float off = (k - 1) * 0.30f,
                    kph = k * 2.1f;
            Vec3 pl = null, pr = null;
            float[] cPrev = null;
            // Draws seg + 1 points and seg quads. The first point only primes pl and pr.
            for (int i = 0; i <= seg; i++) {
                float s = i / (float) seg,
                        u = (s - 0.5f) * len;
                float w = 0.9f * (float) Math.sin(u * 0.45 + t * 0.21 + ph)
                        + 0.4f * (float) Math.sin(u * 1.1 - t * 0.33 + kph)
                        + off * (1f + 0.5f * (float) Math.sin(u * 0.7 + t * 0.15 + kph));
                // Derivative of w, for the ribbon normal.
                float dw = 0.9f * 0.45f * (float) Math.cos(u * 0.45 + t * 0.21 + ph)
                        + 0.4f * 1.1f * (float) Math.cos(u * 1.1 - t * 0.33 + kph)
                        + off * 0.35f * (float) Math.cos(u * 0.7 + t * 0.15 + kph);
                float px = dx + u * ca - w * sa,
                        py = dy + u * sa + w * ca;
                // Unit normal from the tangent.
                float tx = ca - dw * sa, ty = sa + dw * ca;
                // The small epsilon avoids a division by zero for a zero-length tangent.
                float ln = (float) Math.hypot(tx, ty) + 1e-6f;
                float nx = -ty / ln, ny = tx / ln;
                // Goes to 0 at both ends, which thins the ribbon to 70% width and fades its alpha
                // to nothing.
                float end = (float) Math.sin(s * Math.PI);
                float pulse = 0.6f + 0.4f * (float) Math.sin(
                        s * 14 - t * speed * 4 + ph + kph);
                // Travelling bumps that widen and brighten the ribbon.
                float bump = (float) Math.pow(Math.max(0, Math.sin(
                        s * 9 - t * speed * 3 + ph + kph)), 3);
                float half = (layer == 0 ? 0.55f : 0.17f) * (0.7f + 0.3f * end)
                        * (1f + 0.8f * bump);
                float a = fade * end * pulse * (layer == 0 ? 0.22f : 0.9f);
                float[] col = layer == 0
                        ? new float[] {0.7f, 0.04f, 0.08f, a}
                        : new float[] {1f, 0.36f + 0.30f * bump, 0.22f, a};
                // Small depth steps per layer and ribbon.
                double z = 0.04 * layer + 0.01 * k;
                Vec3 l = r.at(px + nx * half, py + ny * half, z),
                        rr = r.at(px - nx * half, py - ny * half, z);
                if (pl != null)
                    DeathAuthorityFx.quadV(pose, buf, pl, pr, rr, l, uv, cPrev, cPrev, col, col);
                pl = l; pr = rr; cPrev = col;
            }
        }
    }

    /** Piecewise-linear lookup of a profile at normalized x in [-1, 1]. */
    private static float prof(float[] a, float x) {
        // Maps x = -1 to index 0 and x = 1 to the last index. For a five-entry profile, x = 0
        // reads a[2]. The array needs at least two entries.
        float f = Math.max(0f, Math.min(a.length - 1, (x + 1f) / 2f * (a.length - 1)));
        // Capping at length - 2 keeps a[k + 1] in range when x = 1.
        int k = Math.min(a.length - 2, (int) f);
        return a[k] + (a[k + 1] - a[k]) * (f - k);
    }

    /** Eased HUD eyelid openness and the time it was last updated. */
    private static float lidOpen;
    private static long lidLastNs;

    /** Realm HUD: the eyelids while peeking, otherwise the target and hint
     *  lines when in the realm. */
    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        int w = g.guiWidth(), h = g.guiHeight();

        // Eased lid openness: faster when closing than opening.
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stalled frame cannot jump the lids. It is 0 on the first
        // call.
        float dt = lidLastNs > 0 ? Math.min(0.1f, (now - lidLastNs) / 1.0e9f) : 0f;
        lidLastNs = now;
        float target = (peekStart > 0 && peekEnd < 0) ? 1f : 0f;
        // Eases at 6 per second while opening and 9 per second while closing.
        lidOpen += (target - lidOpen) * Math.min(1f, dt * (target > lidOpen ? 6f : 9f));
        // Our peek is only fully over once it has ended and the lids have shut. Until then
        // isPeeking is false, but lids are still drawn.
        if (peekStart > 0 && peekEnd > 0 && lidOpen < 0.01f) {
            peekStart = -1; peekEnd = -1; lidOpen = 0f; // fully shut: peek over
        }
        // While lids are drawn the target and hint lines are skipped.
        if (peekStart > 0 || lidOpen > 0.01f) {
            // Seconds since our peek started, or 0 once it has ended and been reset.
            float t = (now - (peekStart > 0 ? peekStart : now)) / 1.0e9f;
            drawLids(g, w, h, lidOpen * selfOpen, t);
            return;
        }

        if (!inRealm(mc) || mc.gui.hud.isHidden()) return;
        float pulse = 0.75f + 0.25f * (float) Math.sin(System.nanoTime() / 1.0e9 * 2.2);
        g.centeredText(mc.font,
                Component.translatable("ronova.realm.target", RealmWorlds.selectedName()),
                w / 2, h - 74, ARGB.color((int) (220 * pulse), 255, 170, 170));
        g.centeredText(mc.font,
                Component.translatable("ronova.realm.hint",
                        RonovaKeys.wheelKey().getTranslatedKeyMessage()),
                w / 2, h - 62, ARGB.color((int) (170 * pulse), 230, 140, 140));
    }

    /** The peek eyelids: flesh above and below the DeathEyeShape profiles,
     *  with shaded bands and a glowing edge, drifting sparks and a red
     *  full-screen tint. */
    private static void drawLids(GuiGraphicsExtractor g, int w, int h, float open, float t) {
        float hl = w * 0.5f, hh = h * 0.78f * open, cy = h * 0.5f;
        int skin = ARGB.color(255, 20, 1, 6);
        // Lid edges per 2px column, reused for the sparks.
        float[] tops = new float[w / 2 + 1], bots = new float[w / 2 + 1];
        for (int x = 0; x < w; x += 2) {
            // Uses the centre of the 2px column, normalized to [-1, 1] across the screen width.
            float xn = ((x + 1) - w / 2f) / hl;
            float top = cy - prof(DeathEyeShape.TOP, xn) * hh, bot = cy + prof(DeathEyeShape.BOT, xn) * hh;
            tops[x / 2] = top; bots[x / 2] = bot;
            // Closed column: fill it whole.
            if (bot - top < 1.5f) { g.fill(x, 0, x + 2, h, skin); continue; }
            g.fill(x, 0, x + 2, (int) top, skin);       // upper lid
            g.fill(x, (int) bot, x + 2, h, skin);       // lower lid

            // Shading bands scale with the gap, up to a 36px gap.
            final int RIM_H = 36;
            float tp = Math.min(1f, (bot - top) / RIM_H);
            band(g, x, top, -1, Math.round(22 * tp), ARGB.color(70, 120, 10, 22));
            band(g, x, top, -1, Math.round(11 * tp), ARGB.color(110, 185, 28, 36));
            band(g, x, bot, 1, Math.round(22 * tp), ARGB.color(70, 120, 10, 22));
            band(g, x, bot, 1, Math.round(11 * tp), ARGB.color(110, 185, 28, 36));
            // Edge brightness: waves travelling along the lid.
            float gl = (float) Math.pow(Math.max(0, Math.sin(x * 0.03 - t * 3.5)), 3) * 0.6f
                    + 0.25f * (float) Math.sin(x * 0.011 + t * 1.3) + 0.4f;
            gl = Math.max(0.15f, Math.min(1f, gl));
            int edge = ARGB.color(
                    (int) (255 * (0.45f + 0.55f * gl)),
                    255, (int) (70 + 90 * gl), (int) (55 + 60 * gl));
            g.fill(x, (int) (top - 3 * tp), x + 2, (int) top, edge);
            g.fill(x, (int) bot, x + 2, (int) (bot + 3 * tp), edge);
            // Glow spilling into the opening.
            band(g, x, top, 1, Math.round(7 * tp), ARGB.color((int) (60 * gl), 255, 60, 50));
            band(g, x, top, 1, Math.round(16 * tp), ARGB.color((int) (28 * gl), 255, 60, 50));
            band(g, x, bot, -1, Math.round(7 * tp), ARGB.color((int) (60 * gl), 255, 60, 50));
            band(g, x, bot, -1, Math.round(16 * tp), ARGB.color((int) (28 * gl), 255, 60, 50));
        }

        // Twinkling sparks drifting across the lids, placed by hash.
        for (int i = 0; i < 70; i++) {
            float hx = DeathAuthorityFx.hash(i, 1, 71), hy = DeathAuthorityFx.hash(i, 2, 71),
                    hs = DeathAuthorityFx.hash(i, 3, 71);
            // Rounded down to an even column so that x / 2 indexes the edge arrays. hx × (w - 2)
            // stays below w - 2, so the index is always filled.
            int x = ((int) (hx * (w - 2))) & ~1;
            float top = tops[x / 2], bot = bots[x / 2];
            float drift = (t * (0.02f + hs * 0.03f) + hy) % 1f;
            // Even sparks drift down the upper lid from the top of the screen toward its edge. Odd
            // sparks drift up the lower lid toward its edge.
            float y = i % 2 == 0 ? top * drift : bot + (h - bot) * (1f - drift);
            float tw = (float) Math.pow(Math.max(0, Math.sin(
                    t * (1.5 + hs * 2.5) + hx * 20)), 6);
            // Faint sparks are skipped entirely.
            if (tw < 0.05f) continue;
            int c = ARGB.color((int) (230 * tw), 255, 175, 150);
            // soft halo around the spark
            int halo = ARGB.color((int) (60 * tw), 255, 90, 70);
            g.fill(x - 3, (int) y - 3, x + 5, (int) y + 5, halo);
            g.fill(x, (int) y, x + 2, (int) y + 2, c);
        }
        // Pulsing red tint over the whole screen, scaled by openness.
        float pulse = 0.12f + 0.05f * (float) Math.sin(t * 3f);
        g.fill(0, 0, w, h, ARGB.color((int) (255 * pulse * open), 255, 30, 30));
    }

    /** Vertical run of `len` px from y, growing in `dir` (-1 up, 1 down). */
    private static void band(GuiGraphicsExtractor g, int x, float y, int dir, int len, int color) {
        // dir < 0 draws the run ending at y. Otherwise the run starts at y.
        int y0 = dir < 0 ? (int) (y - len) : (int) y;
        int y1 = dir < 0 ? (int) y : (int) (y + len);
        g.fill(x, y0, x + 2, y1, color);
    }
}
