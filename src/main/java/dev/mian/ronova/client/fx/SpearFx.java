package dev.mian.ronova.client.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.look.EyeFeathers;
import dev.mian.ronova.client.look.EyeFeathersLive;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Eye Spear effect. The wavy flame-tongue rides a short sampled history of its
 * own path, the drawn head is pulled back to the eye it left for a moment after
 * launch, the body sheds embers, and impact pops to a star-burst + wisp cloud.
 */
public final class SpearFx {

    private SpearFx() {}

    static final Identifier TEX = Ronova.id("textures/entity/fx/eye_spear.png");
    static final Identifier TRAIL_TEX = Ronova.id("textures/entity/fx/flame_tongue.png");
    /** Toggle the wavy flame-tongue ribbon (visual test switch). */
    private static final boolean TONGUES = true;
    private static final int HIST_N = 12;
    private static final float HIST_DT = 0.02f;
    /** Width of the innermost tongue. */
    private static final float TRAIL_W = 0.42f;

    static final Identifier MODEL_TEX = Ronova.id("textures/entity/fx/eye_spear_model.png");
    /** Per vertex {@code x,y,z,u,v,nx,ny,nz}. */
    static volatile float[] modelV;
    /** Heavy mesh + three progressively cheaper LODs over the same vertex array, picked by screen size. */
    private static int[] modelQ, modelQ2, modelQ4, modelQ8;
    /** Projection scale, px per block at 1 block in front. */
    private static float pxPerBlock = 1000f;
    static float modelLen = 1.3f;

    private static volatile boolean modelTried;

    /**
     * Ember spawn profile, measured off the loaded model once: height range
     * {min,max} at 16 stations down its length.
     */
    private static final int PROF_N = 16;
    private static float[][] profile;
    /** Embers shed per second while flying. */
    private static final float EMBERS_PER_S = 40f;

    /** Fire body: animated flame texture drawn along the spear axis. */
    private static final Identifier FIRE_TEX = Ronova.id("textures/entity/fx/eye_spear_fire.png");
    private static final EyeFeathersLive FIRE_LIVE = new EyeFeathersLive(
            "/assets/ronova/textures/entity/fx/eye_spear_fire.png", FIRE_TEX, "ronova-spear-fire");
    /** Fire quad extent relative to the tip: x0, y0, x1, y1 (x along the axis, y up). */
    private static volatile float[] fireRect;
    private static float[][] fireFrames; // [frame] u0,v0,u1,v1
    private static float[][] fireLive;
    private static int[][] fireFramePx, fireLivePx; // pixel cells x0,y0,x1,y1
    private static float fireFps = 16f;

    private static final int FULL = 0x00F000F0;
    private static final float SPEAR_W = 0.17f;
    /** Interpolation span between position snapshots. */
    private static final float TICK_S = 0.05f;
    /** No position update for this long ⇒ treated as ended. */
    private static final float LOST_S = 0.4f;
    private static final float FADE_S = 0.3f;
    private static final float FLASH_S = 0.3f;
    /** Time after cast over which the spear grows from a seed to full size. */
    private static final float GROW_S = 0.3f;
    /** How long the drawn spear is pulled back toward the eye it left. */
    private static final float SNAP_S = 0.4f;
    private static final int PUFF_MAX = 2500;

    /* flame-atlas regions to reuse as cheap billboards */
    static final float[] SPEAR = {0, 0, 1, .25f};
    static final float[] FLAME = {0, .25f, 1, .5f};
    static final float[] SMOKE = {0, .5f, 1, .75f};
    /** Impact/snap pop blob. */
    static final float[] BLOB = {0, .75f, .25f, 1};
    /** Star-burst and wisp regions. */
    static final float[] STAR = {.25f, .75f, .5f, 1};
    static final float[] WISP_F = {.5f, .75f, .75f, 1};
    static final float[] WISP_S = {.75f, .75f, 1, 1};

    private static final class Spear {
        Vec3 prev, cur;
        long curNs;
        /** Where it spawned. */
        Vec3 start;
        Vec3 dir = new Vec3(0, 0, 1);
        long bornNs;
        /** >= 0 once lost or impacted; the fade runs from here. */
        long endNs = -1;
        /** The eye socket it leaves (topEye {@code caster}/{@code eye}); -1 = no snap. */
        int caster = -1, eye;
        boolean flesh;
        /** Pose history, newest first, HIST_DT apart; what the tongue rides. */
        final List<Vec3> hist = new ArrayList<>();
        float histAcc, emberAcc;
        /** Random wave/tuft phase so concurrent spears don't strobe in sync. */
        int phase = RND.nextInt(1000);
    }

    static final class Puff {
        double x, y, z, vx, vy, vz;
        long bornNs;
        float life, s0, s1, rot, spin, a0;
        boolean dark, ember;
    }

    /** Caster-side eye flash, independent of the projectile. */
    private record Pop(int caster, int eye, Vec3 fallback, long bornNs, float life, float size) {}

    private static final Map<Integer, Spear> SPEARS = new HashMap<>();
    private static final List<Puff> PUFFS = new ArrayList<>();
    private static final List<Pop> POPS = new ArrayList<>();
    private static final Random RND = new Random();

    static Vec3 cam = Vec3.ZERO;
    static Vector3f camRight = new Vector3f(1, 0, 0), camUp = new Vector3f(0, 1, 0);
    private static long lastNs = -1;

    public static void register() {
        LevelRenderHooks.onCollectSubmits(SpearFx::render);
    }

    /** Local player's eye-spear cooldown fraction (0 ready .. 1 just fired). */
    private static long ownVolleyNs = -1;
    public static float ownVolleyCooldown() {
        if (ownVolleyNs < 0) return 0f;
        float t = (System.nanoTime() - ownVolleyNs) / 1_000_000_000f;
        // This is elapsed seconds against the configured cooldown: with a value of 4, one second
        // after casting it reads 0.75. It is clamped at 0 once expired.
        return Math.max(0f, 1f - t / RonovaConfig.CD_EYE_SPEAR.get().floatValue());
    }

    /** Volley cast: flash both of the caster's eyes; stamps the local cooldown
     *  when the caster is the local player. */
    public static void onVolley(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own cast stamps the cooldown.
        if (mc.player != null && mc.player.getId() == p.entityId()) ownVolleyNs = now;
        // There is one pop per eye. The fallback point 1.75 above the position is used when the
        // eye can't be resolved.
        for (int e = 0; e < 2; e++) POPS.add(new Pop(p.entityId(), e,
                p.pos().add(0, 1.75, 0), now, 0.6f, 2.6f));
    }

    public static void onSpawn(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        Spear s = new Spear();
        s.start = s.cur = s.prev = p.pos();
        s.bornNs = now;
        s.curNs = now;
        s.caster = (int) p.aux().x;
        // The eye index is 1 when aux.y is positive, else 0.
        s.eye = p.aux().y > 0 ? 1 : 0;
        POPS.add(new Pop(s.caster, s.eye, p.pos(), now, 0.35f, 1.2f));
        SPEARS.put(p.entityId(), s);
    }

    public static void onFly(ClientLevel level, AbilityFxPayload p) {
        long now = System.nanoTime();
        Spear s = SPEARS.get(p.entityId());
        if (s == null) {
            // Joined mid-flight: align the lerp to this snapshot (no snap),
            // head already out of the socket.
            s = new Spear();
            // start is placed one aux step behind the first snapshot.
            s.start = p.pos().subtract(p.aux());
            s.prev = s.cur = s.start;
            // Backdating birth by 1 s puts age past GROW_S and SNAP_S, so a spear first seen
            // mid-flight is drawn full size. caster stays -1, so there is no snap either.
            s.bornNs = now - 1_000_000_000L;
            SPEARS.put(p.entityId(), s);
        } else {
            // The new segment starts from where the spear is drawn right now rather than the old
            // snapshot, so a late or early update never makes the head jump.
            s.prev = pos(s, now);
        }
        s.cur = p.pos();
        s.curNs = now;
        // A zero aux keeps the previous heading, since it cannot be normalized.
        if (p.aux().lengthSqr() > 1e-12) s.dir = p.aux().normalize();
    }

    public static void onEnd(ClientLevel level, AbilityFxPayload p) {
        Spear s = SPEARS.get(p.entityId());
        long now = System.nanoTime();
        if (s == null) {
            s = new Spear();
            s.start = s.prev = p.pos();
            s.bornNs = now - 1_000_000_000L;
            SPEARS.put(p.entityId(), s);
        }
        // A spear created just above has no cur, so it starts and ends at the impact point.
        s.prev = s.cur == null ? p.pos() : pos(s, now);
        s.cur = p.pos();
        s.curNs = now;
        s.endNs = now;
        // aux.x above 0.5 marks a flesh hit: louder sound and a bigger burst and flash.
        s.flesh = p.aux().x > 0.5;
        Sfx.at(SoundEvents.TRIDENT_HIT, p.pos(), s.flesh ? 0.8f : 0.5f);
        burst(p.pos(), s.dir, s.flesh, now);
    }

    public static void clear() {
        SPEARS.clear();
        PUFFS.clear();
        POPS.clear();
    }

    private static Vec3 pos(Spear s, long now) {
        // The blend runs from prev to cur over TICK_S and then holds at cur; 25 ms after a
        // snapshot a = 0.5, and from 50 ms on a = 1.
        float a = Math.min(1f, (now - s.curNs) / 1e9f / TICK_S);
        return s.prev.lerp(s.cur, a);
    }

    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * The position actually drawn: follows the snapshot, but for the first
     * {@link #SNAP_S} after departure is pulled back to the eye it left, snapping
     * outward to the real flying head. The spear physically extends from the
     * socket instead of blinking in at the arc ahead.
     */
    private static Vec3 shown(Spear s, long now) {
        Vec3 p = pos(s, now);
        if (s.caster < 0) return p;
        float age = (now - s.bornNs) / 1e9f;
        if (age >= SNAP_S) return p;
        Vec3 eye = EyeFeathers.topEye(s.caster, s.eye);
        if (eye == null) return p;
        // The offset from spawn to eye shrinks by 1 - smoothstep(age / SNAP_S); at 0.2 s
        // smooth(0.5) = 0.5, so half of the offset remains.
        return p.add(eye.subtract(s.start).scale(1f - smooth(age / SNAP_S)));
    }

    /** Impact: puffs flung out at random, biased back along the flight dir;
     *  every third one is a dark smoke wisp. */
    static void burst(Vec3 at, Vec3 dir, boolean flesh, long now) {
        // Flesh hits throw 14 puffs, others 8.
        int n = flesh ? 14 : 8;
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian())
                    .normalize().scale(0.8 + RND.nextDouble() * 1.6)
                    .add(dir.scale(-0.8)); // fan back-and-out
            puff(at, d, now, i % 3 == 0, 0.45f + RND.nextFloat() * 0.35f,
                    0.25f, 0.9f + RND.nextFloat() * 0.5f);
        }
    }

    /** Small bright puff for an ember: returns it so the caller can tag it, or
     *  null when the puff cap is reached. */
    static Puff ember(Vec3 at, Vec3 vel, long now) {
        int before = PUFFS.size();
        puff(at, vel, now, false, 0.3f + RND.nextFloat() * 0.25f,
                0.12f + RND.nextFloat() * 0.06f, 0.04f);
        // An unchanged size means the cap refused the puff.
        if (PUFFS.size() == before) return null;
        Puff f = PUFFS.get(PUFFS.size() - 1);
        f.a0 = 1f;
        return f;
    }

    /** dark = smoke wisp, else a bright wisp. */
    static void puff(Vec3 at, Vec3 vel, long now, boolean dark, float life, float s0, float s1) {
        // Past PUFF_MAX new puffs are silently dropped.
        if (PUFFS.size() >= PUFF_MAX) return;
        Puff f = new Puff();
        f.x = at.x;
        f.y = at.y;
        f.z = at.z;
        f.vx = vel.x;
        f.vy = vel.y;
        f.vz = vel.z;
        f.bornNs = now;
        f.life = life;
        f.s0 = s0;
        f.s1 = s1;
        f.rot = RND.nextFloat() * 6.283f;
        f.spin = (RND.nextFloat() - 0.5f) * 2.5f;
        f.dark = dark;
        f.a0 = dark ? 0.75f : 0.85f;
        PUFFS.add(f);
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so a stall cannot fling puffs or flood
        // the history. It is computed before the early return so lastNs stays current while idle.
        float dt = lastNs < 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        if (mc.level == null || (SPEARS.isEmpty() && PUFFS.isEmpty() && POPS.isEmpty())) return;
        cam = ctx.levelState().cameraRenderState.pos;
        // Pixels per block at unit distance are half the window height divided by tan(fov / 2);
        // 1080 rows at fov 70 give 540 / 0.700 ≈ 771. The 0.2 floor bounds the result for tiny fov
        // values.
        pxPerBlock = mc.getWindow().getHeight() / 2.0f / Math.max(0.2f,
                (float) Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0));
        // Billboards orient from the frame camera's quaternion.
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        camRight = rot.transform(new Vector3f(1, 0, 0));
        camUp = rot.transform(new Vector3f(0, 1, 0));

        List<Object[]> draw = new ArrayList<>();
        Iterator<Map.Entry<Integer, Spear>> it = SPEARS.entrySet().iterator();
        while (it.hasNext()) {
            Spear s = it.next().getValue();
            float since = (now - s.curNs) / 1e9f;
            // A spear with no update for LOST_S starts its end fade and flash here; no burst is
            // spawned for this case.
            if (s.endNs < 0 && since > LOST_S) s.endNs = now; // lost ⇒ impact-pop
            float ended = s.endNs < 0 ? 0f : (now - s.endNs) / 1e9f;
            // A spear is dropped only when both fade and flash are over and its history has
            // drained; draining removes one sample per HIST_DT, so this takes at most 12 × 0.02 =
            // 0.24 s.
            if (ended > Math.max(FADE_S, FLASH_S) && s.hist.isEmpty()) {
                it.remove();
                FeatherAuraFx.forget(s);
                continue;
            }
            Vec3 p = shown(s, now);
            float age = (now - s.bornNs) / 1e9f;
            // Scale goes from 0.15 at cast to 1 at GROW_S.
            float scale = 0.15f + 0.85f * smooth(age / GROW_S); // grows out of the socket
            // The tail anchor sits 0.85 model lengths behind the drawn head, at the current scale.
            Vec3 tail = p.subtract(s.dir.scale(modelLen * 0.85 * scale));

            // Pose history for the tongue ride: newest at the tail anchor
            // (which already lags the head, so the ribbon winds instead of
            // drilling). After impact it holds still and retracts from its far
            // end; paused ⇒ frozen.
            if (!mc.isPaused()) {
                s.histAcc += dt;
                // Several samples may be taken in one frame; with dt capped at 0.1 s that is at
                // most 5.
                while (s.histAcc >= HIST_DT) {
                    s.histAcc -= HIST_DT;
                    // While flying, the newest sample goes to the front. After the end, the oldest
                    // one is removed instead.
                    if (s.endNs < 0) s.hist.add(0, tail);
                    else if (!s.hist.isEmpty()) s.hist.remove(s.hist.size() - 1);
                }
                while (s.hist.size() > HIST_N) s.hist.remove(s.hist.size() - 1);
            }

            // Embers shed off the flying body, spread over its measured profile.
            if (s.endNs < 0 && age > 0.1f && !mc.isPaused() && profile != null) {
                // Fractional embers carry over between frames; 40 per second at 60 fps is about
                // 0.67 per frame.
                s.emberAcc += dt * EMBERS_PER_S;
                while (s.emberAcc >= 1f) {
                    Vec3[] b = basis(p, s.dir);
                    float fx = RND.nextFloat(); // 0 tip .. 1 tail
                    // fx < 1, so the index is at most 15; the min only guards rounding.
                    float[] pr = profile[Math.min(PROF_N - 1, (int) (fx * PROF_N))];
                    float y = pr[0] + (pr[1] - pr[0]) * RND.nextFloat();
                    Vec3 at = p.add(s.dir.scale(-fx * modelLen * scale))
                            .add(b[1].scale(y * scale));
                    // Embers are thrown back along the axis at 2 to 4 blocks per second, outward
                    // on the side of the body they left, plus random jitter.
                    Vec3 vel = s.dir.scale(-2 - RND.nextFloat() * 2)
                            .add(b[1].scale(Math.signum(y) * (0.8 + RND.nextFloat())))
                            .add(new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian())
                                    .scale(0.5));
                    Puff f = ember(at, vel, now);
                    if (f != null) f.ember = true;
                    // The accumulator is decremented even when the puff cap drops the ember, so it
                    // never builds up a backlog.
                    s.emberAcc -= 1f;
                }
            }

            if (s.endNs < 0 && !mc.isPaused())
                FeatherAuraFx.track(s, p, s.dir, null, scale, now);
            // The layout is {spear, drawn position, fade alpha, seconds since end (0 while
            // flying), scale}; the deferred draws index into it.
            draw.add(new Object[]{s, p, 1f - Math.min(1f, ended / FADE_S), ended, scale});
        }
        if (!mc.isPaused()) {
            Iterator<Puff> pi = PUFFS.iterator();
            while (pi.hasNext()) {
                Puff f = pi.next();
                if ((now - f.bornNs) / 1e9f > f.life) {
                    pi.remove();
                    continue;
                }
                // Drag (embers keep their speed longer), then a slow upward drift.
                double drag = Math.pow(f.ember ? 0.2 : 0.04, dt);
                f.vx *= drag;
                // Vertical speed gets a constant upward push after drag; dark wisps rise fastest.
                f.vy = f.vy * drag + (f.ember ? 0.4 : f.dark ? 0.6 : 0.3) * dt;
                f.vz *= drag;
                f.x += f.vx * dt;
                f.y += f.vy * dt;
                f.z += f.vz * dt;
                f.rot += f.spin * dt;
            }
        }
        POPS.removeIf(pp -> (now - pp.bornNs) / 1e9f > pp.life);
        loadModel();

        // Solid flying body: the baked mesh, drawn without culling.
        if (modelV != null && !draw.isEmpty())
            ctx.submitNodeCollector().submitCustomGeometry(
                    new PoseStack(), RenderTypes.armorCutoutNoCull(MODEL_TEX),
                    (pose, buf) -> {
                        for (Object[] d : draw) {
                            Spear sp = (Spear) d[0];
                            if (sp.endNs < 0)
                                model(pose, buf, (Vec3) d[1], sp.dir, (float) d[4]);
                        }
                    });
        // Feather aura around each flying spear.
        ctx.submitNodeCollector().order(3).submitCustomGeometry(
                new PoseStack(), FeatherAuraFx.type(),
                (pose, buf) -> {
                    // Wrapping at 10000 s keeps the float time precise enough for the wave phases.
                    float time = (float) ((System.nanoTime() / 1_000_000_000.0) % 10000.0);
                    for (Object[] d : draw) {
                        Spear sp = (Spear) d[0];
                        if (sp.endNs < 0)
                            FeatherAuraFx.aura(pose, buf, cam,
                                    (Vec3) d[1], sp.dir, null, (float) d[4], 1f, time, sp.phase);
                    }
                });
        // Wavy flame-tongue ribbon behind the head.
        if (TONGUES)
        ctx.submitNodeCollector().order(3).submitCustomGeometry(
                new PoseStack(), FxTypes.layered(TRAIL_TEX),
                (pose, buf) -> {
                    float time = (float) ((System.nanoTime() / 1_000_000_000.0) % 10000.0);
                    for (Object[] d : draw) {
                        Spear sp = (Spear) d[0];
                        // A ribbon needs at least two samples.
                        if (sp.hist.size() < 2) continue;
                        float sc = (float) d[4];
                        // Three nested tongues: wide dark outer, middle, and a
                        // bright narrow core.
                        tongue(pose, buf, sp, 0.65099996f * sc, 0.75f,
                                time + 1.3f, 0.02f, 0f, 0.01f);
                        tongue(pose, buf, sp, 0.525f * sc, 0.85f,
                                time + 0.6f, 0.42f, 0.01f, 0.04f);
                        tongue(pose, buf, sp, 0.42f * sc, 0.95f,
                                time, 0.9f, 0.07f, 0.1f);
                    }
                });
        // Fire body: live frames when FIRE_LIVE is active, else the baked loop.
        if (fireRect != null && !draw.isEmpty()) {
            boolean live = FIRE_LIVE.want(FIRE_ATLAS);
            final long tn = System.nanoTime();
            ctx.submitNodeCollector().order(4).submitCustomGeometry(
                    new PoseStack(), FxTypes.layered(FIRE_TEX),
                    (pose, buf) -> {
                        for (Object[] d : draw) {
                            Spear sp = (Spear) d[0];
                            if (sp.endNs >= 0) continue;
                            float[] uv;
                            if (live) {
                                // phase & 1 spreads spears over the two live cells.
                                uv = fireLive[sp.phase & 1];
                            } else {
                                int n = fireFrames.length;
                                // Frame = whole frames elapsed + phase; floorMod keeps it in range
                                // even if the int wraps negative.
                                uv = fireFrames[Math.floorMod(
                                        (int) (tn / 1e9 * fireFps) + sp.phase, n)];
                            }
                            fire(pose, buf, sp, (Vec3) d[1], (float) d[4], uv);
                        }
                    });
        }
        // Snapshot puffs and pops for the deferred draw.
        List<Puff> puffs = new ArrayList<>(PUFFS);
        List<Pop> pops = new ArrayList<>(POPS);
        // Puffs, fallback spear quads, eye pops and impact flashes.
        ctx.submitNodeCollector().order(8).submitCustomGeometry(
                new PoseStack(), FxTypes.layered(TEX), (pose, buf) -> {
                    // Dark wisps first, bright ones over them.
                    for (Puff pf : puffs) if (pf.dark) puffQuad(pose, buf, pf, now);
                    for (Puff pf : puffs) if (!pf.dark) puffQuad(pose, buf, pf, now);
                    if (modelV == null)
                        for (Object[] d : draw) {
                            Spear sp = (Spear) d[0];
                            // Flat quads stand in when the mesh failed to load.
                            if (sp.endNs < 0) spear(pose, buf, (Vec3) d[1], sp.dir);
                        }
                    for (Pop pp : pops) {
                        float popAge = (now - pp.bornNs) / 1e9f;
                        // k is normalized age: fade in over the first 12 %, fade out from 35 % to
                        // the end.
                        float k = popAge / pp.life;
                        Vec3 tipAt = EyeFeathers.topEye(pp.caster, pp.eye);
                        // An eye that can't be resolved falls back to the stored point.
                        if (tipAt == null) tipAt = pp.fallback;
                        float in = smooth(k / 0.12f);
                        float out = 1f - smooth((k - 0.35f) / 0.65f);
                        float size = pp.size * (0.5f + 0.7f * in);
                        billboard(pose, buf, BLOB, tipAt, size * 1.3f, 0, 1, 1, 1, in * out);
                        billboard(pose, buf, STAR, tipAt, size, 0.785f * k, 1, 1, 1, in * out);
                        billboard(pose, buf, STAR, tipAt, size, 0.785f * k, 1, 1, 1, in * out);
                        billboard(pose, buf, STAR, tipAt, size * 0.65f, 0.785f * (1 - k) + 0.39f,
                                1, 1, 1, in * out);
                        billboard(pose, buf, STAR, tipAt, size * 0.3f, 0, 1, 1, 1, in * out);
                    }
                    for (Object[] d : draw) {
                        Spear sp = (Spear) d[0];
                        float e = (float) d[3];
                        if (sp.endNs < 0 || e >= FLASH_S) continue;
                        // k drops from 1 at the end to 0 at FLASH_S while size grows from 0.6 to
                        // 1.0, times 1.5 for flesh.
                        float k = 1f - e / FLASH_S;
                        float size = (sp.flesh ? 1.5f : 1.0f) * (0.6f + 0.4f * (1 - k));
                        // cur was set to the end position, so the flash sits at the impact point.
                        billboard(pose, buf, BLOB, sp.cur, size * 1.3f, 0, 1, 1, 1, k);
                        billboard(pose, buf, STAR, sp.cur, size, 0.6f, 1, 1, 1, k);
                    }
                });
    }

    private static void puffQuad(PoseStack.Pose pose, VertexConsumer buf, Puff f, long now) {
        float k = (now - f.bornNs) / 1e9f / f.life;
        if (k >= 1) return;
        // size = s0 + (s1 - s0)(1 - (1 - k)^2); at k = 0.5 it is 75 % of the way to s1.
        float size = f.s0 + (f.s1 - f.s0) * (1 - (1 - k) * (1 - k)); // ease-out growth
        // Alpha fades in over the first 12 % of life and out from 30 %.
        float a = f.a0 * smooth(k / 0.12f) * (1 - smooth((k - 0.3f) / 0.7f));
        if (f.ember) {
            billboard(pose, buf, STAR, new Vec3(f.x, f.y, f.z), size, f.rot, 1.0f, 0.38f, 0.4f, a);
            return;
        }
        billboard(pose, buf, f.dark ? WISP_S : WISP_F, new Vec3(f.x, f.y, f.z),
                size, f.rot, 1.0f, 1.0f, 1.0f, a);
    }

    private static void loadFire() {
        try (InputStream in = SpearFx.class.getResourceAsStream(
                "/assets/ronova/meshes/eye_spear_fire.json")) {
            // A missing resource leaves fireRect null, so no fire is drawn.
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray r = o.getAsJsonArray("rect");
            JsonArray at = o.getAsJsonArray("atlas");
            float aw = at.get(0).getAsFloat(), ah = at.get(1).getAsFloat();
            fireFps = o.get("fps").getAsFloat();
            JsonArray fr = o.getAsJsonArray("frames"), lv = o.getAsJsonArray("live");
            fireFrames = new float[fr.size()][];
            fireFramePx = new int[fr.size()][];
            for (int i = 0; i < fr.size(); i++) {
                fireFrames[i] = cellUv(fr.get(i).getAsJsonArray(), aw, ah);
                fireFramePx[i] = cellPx(fr.get(i).getAsJsonArray());
            }
            fireLive = new float[][]{cellUv(lv.get(0).getAsJsonArray(), aw, ah),
                    cellUv(lv.get(1).getAsJsonArray(), aw, ah)};
            fireLivePx = new int[][]{cellPx(lv.get(0).getAsJsonArray()),
                    cellPx(lv.get(1).getAsJsonArray())};
            // fireRect is assigned last, so a parse failure part-way through leaves it null and
            // the whole fire pass is skipped, whatever arrays were already filled.
            fireRect = new float[]{r.get(0).getAsFloat(), r.get(1).getAsFloat(),
                    r.get(2).getAsFloat(), r.get(3).getAsFloat()};
        } catch (Exception e) {
            Ronova.LOGGER.error("eye_spear_fire.json", e);
        }
    }

    private static float[] cellUv(JsonArray a, float aw, float ah) {
        // The pixel cell is inset by half a texel on each side so sampling never bleeds into
        // neighbouring cells; x0 = 0 in a 256-wide atlas gives u0 = 0.5 / 256.
        return new float[]{(a.get(0).getAsFloat() + 0.5f) / aw, (a.get(1).getAsFloat() + 0.5f) / ah,
                (a.get(2).getAsFloat() - 0.5f) / aw, (a.get(3).getAsFloat() - 0.5f) / ah};
    }

    private static int[] cellPx(JsonArray a) {
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                a.get(3).getAsInt()};
    }

    private static final EyeFeathersLive.EyeFeathersAtlas FIRE_ATLAS = new EyeFeathersLive.EyeFeathersAtlas() {
        @Override
        public int count() { return 1; } // eye 0 = one fire
        @Override
        public int[][] frameCells(int i) { return fireFramePx; }
        @Override
        public int[][] liveCells(int i) { return fireLivePx; }
        @Override
        public float fps() { return fireFps; }
    };

    /** Flame quad on the spear's camera-facing plane, spanning fireRect around
     *  the tip. */
    private static void fire(PoseStack.Pose pose, VertexConsumer buf, Spear s, Vec3 tip,
                             float scale, float[] uv) {
        Vec3[] b = basis(tip, s.dir);
        Vec3 up = b[1];
        float x0 = fireRect[0] * scale, y0 = fireRect[1] * scale;
        float x1 = fireRect[2] * scale, y1 = fireRect[3] * scale;
        Vec3 p00 = tip.add(s.dir.scale(x0)).add(up.scale(y0));
        Vec3 p10 = tip.add(s.dir.scale(x1)).add(up.scale(y0));
        Vec3 p11 = tip.add(s.dir.scale(x1)).add(up.scale(y1));
        Vec3 p01 = tip.add(s.dir.scale(x0)).add(up.scale(y1));
        // Corners go top-left, top-right, bottom-right, bottom-left to match t, which maps the uv
        // rect onto them.
        Vec3[] pt = {p01, p11, p10, p00};
        float[][] t = {{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};
        // Both windings so the quad shows from either side.
        for (int w = 0; w < 2; w++) for (int i = 0; i < 4; i++) {
            int k = w == 0 ? i : 3 - i;
            buf.addVertex(pose, (float) (pt[k].x - cam.x), (float) (pt[k].y - cam.y),
                            (float) (pt[k].z - cam.z)).setColor(0xFFFFFFFF).setUv(t[k][0], t[k][1])
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(FULL).setNormal(pose, 0f, 1f, 0f);
        }
    }

    private static Vec3[] basis(Vec3 tip, Vec3 dir) {
        Vec3 toCam = cam.subtract(tip);
        // n is the camera direction with its component along the axis removed. If the camera sits
        // on the axis, any perpendicular is used.
        Vec3 n = toCam.subtract(dir.scale(toCam.dot(dir)));
        if (n.lengthSqr() < 1e-8)
            n = Math.abs(dir.y) < 0.9 ? dir.cross(new Vec3(0, 1, 0)) : dir.cross(new Vec3(1, 0, 0));
        n = n.normalize();
        // b[0] faces the camera and b[1] = n × dir is the in-plane "up" used for heights.
        return new Vec3[]{n, n.cross(dir).normalize()};
    }

    // -- wavy flame tongue -------------------------------------------------------

    /** One translucent ribbon riding the spear's pose history: swelling behind
     *  the head, tapering, wobbling in width, scrolling toward the tail. */
    private static void tongue(PoseStack.Pose pose, VertexConsumer buf, Spear s,
                               float w0, float a0, float time, float r, float g, float b) {
        int n = s.hist.size();
        Vec3 prev = null, pl = null, pr = null;
        float pa = 0, pu = 0;
        for (int i = 0; i < n; i++) {
            // x runs over HIST_N - 1 rather than the current sample count, so a short history only
            // covers the head end of the taper and reaches zero width only once all 12 samples
            // exist.
            float x = i / (float) (HIST_N - 1);
            float age = i * HIST_DT;
            // Older samples drift upward by 0.25 block per second of age; the oldest, at 0.22 s,
            // rises 0.055.
            Vec3 p = s.hist.get(i).add(0, 0.25 * age, 0); // older samples drift upward
            if (prev == null) {
                prev = p;
                continue;
            }
            Vec3 tan = p.subtract(prev);
            Vec3 side = tan.cross(cam.subtract(p));
            // A degenerate segment is skipped without moving prev, so the next sample's segment
            // starts from the same point.
            if (side.lengthSqr() < 1e-9) continue;
            // Two-harmonic wobble travelling along the body.
            float wob = 1.0f + 0.28f * (float) Math.sin(x * 14f - time * 16f)
                    + 0.12f * (float) Math.sin(x * 7f + time * 9f);
            // Body swells just behind the head and tapers to nothing at the tail.
            float w = w0 * (1 + 0.5f * (float) Math.sin(Math.PI * Math.min(1f, x * 1.6f)))
                    * (float) Math.pow(1 - x, 0.85) * wob;
            Vec3 half = side.normalize().scale(w / 2);
            float a = a0 * (float) Math.pow(1 - x, 0.7);
            float uu = x * 1.2f + time * 2.4f; // scroll head-to-tail
            Vec3 l = p.add(half), rr = p.subtract(half);
            // The first drawn segment opens at full width w0 and alpha a0 at the oldest point it
            // has.
            if (pl == null) {
                Vec3 h0 = side.normalize().scale(w0 / 2); // full head width
                pl = prev.add(h0);
                pr = prev.subtract(h0);
                pa = a0;
                pu = uu;
            }
            // Both windings so the ribbon shows from either side.
            tv(pose, buf, pl, pu, 0f, pa, r, g, b);
            tv(pose, buf, pr, pu, 1f, pa, r, g, b);
            tv(pose, buf, rr, uu, 1f, a, r, g, b);
            tv(pose, buf, l, uu, 0f, a, r, g, b);
            tv(pose, buf, l, uu, 0f, a, r, g, b);
            tv(pose, buf, rr, uu, 1f, a, r, g, b);
            tv(pose, buf, pr, pu, 1f, pa, r, g, b);
            tv(pose, buf, pl, pu, 0f, pa, r, g, b);
            pl = l;
            pr = rr;
            pa = a;
            pu = uu;
            prev = p;
        }
    }

    private static void tv(PoseStack.Pose pose, VertexConsumer buf, Vec3 p,
                           float u, float v, float a, float r, float g, float b) {
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y),
                        (float) (p.z - cam.z)).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0f, 1f, 0f);
    }

    static void loadModel() {
        // The flag is set before loading, so a missing or broken mesh is tried only once and not
        // again every frame.
        if (modelTried) return;
        modelTried = true;
        try (InputStream in = SpearFx.class.getResourceAsStream(
                "/assets/ronova/meshes/eye_spear.json")) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray v = o.getAsJsonArray("v"), q = o.getAsJsonArray("q");
            float[] fv = new float[v.size()];
            for (int i = 0; i < fv.length; i++) fv[i] = v.get(i).getAsFloat();
            int[] iq = new int[q.size()];
            for (int i = 0; i < iq.length; i++) iq[i] = q.get(i).getAsInt();
            modelLen = o.get("len").getAsFloat();
            // Ember body profile: height range at PROF_N stations along the length.
            float[][] prof = new float[PROF_N][];
            for (int i = 0; i < fv.length; i += 8) {
                // Mesh x runs from 0 at the tip to negative toward the tail, so -x / len × 16 is
                // the station index, clamped to 0..15.
                int b = Math.min(PROF_N - 1, Math.max(0, (int) (-fv[i] / modelLen * PROF_N)));
                if (prof[b] == null) prof[b] = new float[]{fv[i + 1], fv[i + 1]};
                prof[b][0] = Math.min(prof[b][0], fv[i + 1]);
                prof[b][1] = Math.max(prof[b][1], fv[i + 1]);
            }
            // An empty station copies its neighbour toward the tip, or {0,0} at station 0, so
            // profile never holds null.
            for (int b = 0; b < PROF_N; b++) if (prof[b] == null)
                prof[b] = b > 0 ? prof[b - 1] : new float[]{0, 0};
            profile = prof;
            // modelFor falls back to the full mesh until the LODs are built.
            modelQ = iq;
            modelV = fv;
            modelQ2 = lod(iq, fv.length / 8, 2, 2);
            modelQ4 = lod(iq, fv.length / 8, 4, 3);
            modelQ8 = lod(iq, fv.length / 8, 8, 6);
            loadFire();
        } catch (Exception e) {
            Ronova.LOGGER.error("eye_spear.json", e);
        }
    }

    /** Coarser quad set over the mesh's two {@code gx*gy} grid sheets, merging
     *  {@code sx*sy} cells per quad; returns {@code q} unchanged for other meshes. */
    private static int[] lod(int[] q, int nVerts, int sx, int sy) {
        // 120 × 36 cells means 121 × 37 = 4477 vertices per sheet and 8954 for both; any other
        // vertex count keeps the full quad list.
        final int gx = 120, gy = 36, row = gx + 1, side = row * (gy + 1);
        if (nVerts != side * 2) return q;
        // Which mesh cells are present: a merged quad is kept if any of the
        // cells it covers is present.
        boolean[][][] has = new boolean[2][gy][gx];
        for (int k = 0; k < q.length; k += 4) {
            // The smallest index of a grid quad is its top-left corner vertex, which gives its
            // sheet, row (loc / row) and column (loc % row).
            int a0 = Math.min(Math.min(q[k], q[k + 1]), Math.min(q[k + 2], q[k + 3]));
            int sd = a0 >= side ? 1 : 0, loc = a0 - sd * side;
            has[sd][loc / row][loc % row] = true;
        }
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int sd = 0; sd < 2; sd++) {
            int base = sd * side;
            for (int j = 0; j < gy; j += sy) for (int i = 0; i < gx; i += sx) {
                // Merged quads are clamped at the grid edge; the step sizes in use divide 120 and
                // 36 exactly.
                int i1 = Math.min(i + sx, gx), j1 = Math.min(j + sy, gy);
                boolean any = false;
                for (int jj = j; jj < j1 && !any; jj++)
                    for (int ii = i; ii < i1 && !any; ii++) any = has[sd][jj][ii];
                if (!any) continue;
                int[] quad = {base + j * row + i, base + j1 * row + i,
                        base + j1 * row + i1, base + j * row + i1};
                // The second sheet's quads are reversed so they face the other way from the first
                // sheet's.
                if (sd == 1) quad = new int[]{quad[3], quad[2], quad[1], quad[0]};
                for (int x : quad) out.add(x);
            }
        }
        int[] r = new int[out.size()];
        for (int k = 0; k < r.length; k++) r[k] = out.get(k);
        return r;
    }

    /** Mesh detail for this frame: full detail up close, cheaper sets beyond. */
    private static int[] modelFor(Vec3 tip, float scale) {
        // Distance is floored at 0.3 so a camera at the tip can't blow up the pixel estimate.
        double d = Math.max(0.3, tip.distanceTo(cam));
        // This is the projected spear length in pixels; len 1.3, scale 1, distance 5 and 1000 px
        // per block give 260 px, which picks modelQ2.
        double px = modelLen * scale / d * pxPerBlock * lod;
        if (px > 360 || modelQ2 == null) return modelQ;
        if (px > 160) return modelQ2;
        if (px > 70) return modelQ4;
        return modelQ8;
    }

    /** Baked mesh along the flight axis, its plane facing the camera. */
    static void model(PoseStack.Pose pose, VertexConsumer buf, Vec3 tip, Vec3 dir, float scale) {
        Vec3 toCam = cam.subtract(tip);
        Vec3 n = toCam.subtract(dir.scale(toCam.dot(dir)));
        if (n.lengthSqr() < 1e-8)
            n = Math.abs(dir.y) < 0.9 ? dir.cross(new Vec3(0, 1, 0)) : dir.cross(new Vec3(1, 0, 0));
        modelBasis(pose, buf, tip, dir, scale, n.normalize(), 1f);
    }

    /** Variant with the mesh rolled by {@code roll} about the flight axis. */
    static void modelRolled(PoseStack.Pose pose, VertexConsumer buf, Vec3 tip, Vec3 dir,
                            float scale, float roll) {
        modelBasis(pose, buf, tip, dir, scale, rolledNormal(dir, roll), 1f);
    }

    static void modelRolled(PoseStack.Pose pose, VertexConsumer buf, Vec3 tip, Vec3 dir,
                            float scale, float roll, float lodBias) {
        // The bias is set only for this call and restored in finally, even if drawing throws.
        lod = lodBias;
        try { modelRolled(pose, buf, tip, dir, scale, roll); } finally { lod = 1f; }
    }

    private static float lod = 1f;

    static Vec3 rolledNormal(Vec3 dir, float roll) {
        Vec3 a = (Math.abs(dir.y) < 0.9 ? dir.cross(new Vec3(0, 1, 0))
                : dir.cross(new Vec3(1, 0, 0))).normalize();
        Vec3 b = dir.cross(a).normalize();
        // The normal is rotated by roll in the plane perpendicular to dir.
        return a.scale(Math.cos(roll)).add(b.scale(Math.sin(roll)));
    }

    private static void modelBasis(PoseStack.Pose pose, VertexConsumer buf, Vec3 tip, Vec3 dir,
                                   float scale, Vec3 n, float thick) {
        Vec3 up = n.cross(dir).normalize();
        float[] v = modelV;
        for (int k : modelFor(tip, scale)) {
            int o = k * 8;
            // thick scales only the depth along n.
            double x = v[o] * scale, y = v[o + 1] * scale, z = v[o + 2] * scale * thick;
            double wx = tip.x + dir.x * x + up.x * y + n.x * z;
            double wy = tip.y + dir.y * x + up.y * y + n.y * z;
            double wz = tip.z + dir.z * x + up.z * y + n.z * z;
            // Normals rotate with the same basis as the positions so the model
            // lights as a solid object, not a camera-facing card.
            float nx = (float) (dir.x * v[o + 5] + up.x * v[o + 6] + n.x * v[o + 7]);
            float ny = (float) (dir.y * v[o + 5] + up.y * v[o + 6] + n.y * v[o + 7]);
            float nz = (float) (dir.z * v[o + 5] + up.z * v[o + 6] + n.z * v[o + 7]);
            buf.addVertex(pose, (float) (wx - cam.x), (float) (wy - cam.y),
                            (float) (wz - cam.z)).setColor(0xFFFFFFFF)
                    .setUv(v[o + 3], v[o + 4]).setOverlay(
                            net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(FULL).setNormal(pose, nx, ny, nz);
        }
    }

    /** Ribbon blade: side axis = flight axis x direction-to-camera. */
    private static void spear(PoseStack.Pose pose, VertexConsumer buf, Vec3 tip, Vec3 dir) {
        Vec3 tail = tip.subtract(dir.scale(modelLen));
        Vec3 sd = dir.cross(cam.subtract(tip));
        // Nothing is drawn when the camera lies on the axis, since the side vector is undefined.
        if (sd.lengthSqr() < 1e-9) return;
        sd = sd.normalize().scale(SPEAR_W);
        quad(pose, buf, SPEAR, tail.subtract(sd), tip.subtract(sd), tip.add(sd), tail.add(sd),
                0, 1, 1, 1);
    }

    /**
     * Camera-facing quad over an atlas region, rotated by {@code angle} and
     * faded by {@code a}; skipped when nearly invisible.
     */
    static void billboard(PoseStack.Pose pose, VertexConsumer buf, float[] reg, Vec3 c, float size,
                          float angle, float r, float g, float b, float a) {
        // Quads with alpha at or below 0.004 are skipped.
        if (a <= 0.004f) return;
        float cs = (float) Math.cos(angle), sn = (float) Math.sin(angle);
        float h = size * 0.5f;
        Vector3f rx = new Vector3f(camRight).mul(cs).add(new Vector3f(camUp).mul(sn)).mul(h);
        Vector3f ry = new Vector3f(camUp).mul(cs).sub(new Vector3f(camRight).mul(sn)).mul(h);
        Vec3 ex = new Vec3(rx.x, rx.y, rx.z), ey = new Vec3(ry.x, ry.y, ry.z);
        quad(pose, buf, reg, c.subtract(ex).subtract(ey), c.add(ex).subtract(ey),
                c.add(ex).add(ey), c.subtract(ex).add(ey), 0, 1, a, a, r, g, b);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, float[] reg, Vec3 p0, Vec3 p1,
                             Vec3 p2, Vec3 p3, float u0, float u1, float a0, float a1) {
        quad(pose, buf, reg, p0, p1, p2, p3, u0, u1, a0, a1, 1f, 1f, 1f);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, float[] reg, Vec3 p0, Vec3 p1,
                             Vec3 p2, Vec3 p3, float u0, float u1, float a0, float a1,
                             float r, float g, float b) {
        // u0 and u1 are fractions across the region. v is flipped, so p0 and p1 take the region's
        // bottom edge.
        float ua = reg[0] + (reg[2] - reg[0]) * u0, ub = reg[0] + (reg[2] - reg[0]) * u1;
        Vec3[] p = {p0, p1, p2, p3};
        float[] u = {ua, ub, ub, ua}, v = {reg[3], reg[3], reg[1], reg[1]},
                a = {a0, a1, a1, a0};
        for (int w = 0; w < 2; w++)
            for (int i = 0; i < 4; i++) {
                int k = w == 0 ? i : 3 - i;
                buf.addVertex(pose, (float) (p[k].x - cam.x), (float) (p[k].y - cam.y),
                                (float) (p[k].z - cam.z)).setColor(r, g, b, Math.max(0f, Math.min(1f, a[k])))
                        .setUv(u[k], v[k])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
            }
    }
}
