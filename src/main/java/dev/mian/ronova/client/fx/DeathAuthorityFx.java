package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Client half of the Death Authority: the rift eye that opens behind the caster, the portals
 * the realm code opens (dive, leave, peek), the rift-jump marker, and the rift-plane and glow
 * helpers the other effects draw with. Its world pass also hosts the effects that share the
 * rift atlas, the sky vortex and the dark atmosphere around open rifts.
 */
public final class DeathAuthorityFx {
    /** The rift atlas. Sprite rects give v in atlas units; it is scaled by V_SCALE on emission. */
    public static final Identifier TEX = Ronova.id("textures/entity/fx/death_all.png");
    /** The torn rift behind the eye (2048x1024), as the death cinematic draws it. */
    private static final Identifier RIFT_TEX = Ronova.id("textures/entity/fx/death_rift.png");
    /** UV rect {u0, v0, u1, v1} of the soft glow sprite in TEX. */
    public static final float[] GLOW = {0.126f, 0.626f, 0.249f, 0.749f};
    private static final float V_SCALE = 1f / 2.75f;
    private static final int FULL = 0xF000F0;

    /** Level of detail of the eyes, 0.3..1; RealmFx lowers it around far eyes. */
    public static float detail = 1f;
    /** Set while the pass's render type culls: every quad of the helpers also gets its back face. */
    public static boolean doubleSided;

    /** Cast rift timeline (s): the eye is fully open at OPEN_S (the server's 38 ticks). */
    static final float OPEN_S = 1.9f, CLOSE_S = 0.8f, SHATTER_S = 0.3f, PORTAL_S = 0.35f;
    /** Peek and realm portals: eye size and the fade of a new portal. */
    private static final float PORTAL_EYE = 0.2f;
    /** Flame field of a cast rift: grid, covered width (the rift plane) and sampled bitmap. */
    private static final int SIM_NX = 64, SIM_NY = 32, SIM_W = 48, SIM_H = 24;

    private static final Random RND = new Random();
    /** Open cast rift per caster entity id; a closing rift leaves this map. */
    private static final Map<Integer, Rift> CAST = new HashMap<>();
    /** Every rift this class draws: cast rifts (open or closing) and portals. */
    private static final List<Rift> RIFTS = new ArrayList<>();

    /** Camera of the current frame; the helpers emit camera-relative vertices. */
    private static Vec3 cam = Vec3.ZERO;
    /** Colour {r, g, b, weight} that the eye vertices are pulled toward (sky eyes). */
    private static float[] tint;
    private static Vec3 markerPos, markerN;
    private static final Rift MARKER = new Rift(Vec3.ZERO, new Vec3(0, 1, 0), 11, true);

    private DeathAuthorityFx() {}

    /** A rift frame: centre, in-plane axes x/y and facing f; tracked rifts also keep a timeline. */
    public static final class Rift {
        public Vec3 c, x, y, f;
        /** ±1: the side of f the camera is on; local depth runs toward the camera. */
        public float zSign = 1f;
        /** Openness multiplier set by the peek code. */
        public float openMul = 1f;
        public boolean closing, hideFirstPerson;
        /** Flame field; only cast rifts (not frames) have one, and only they get a vortex and atmosphere. */
        FireSim sim;
        int[] px;
        final int seed;
        long t0 = System.nanoTime(), vortexT0;
        float startAge, life = Float.MAX_VALUE, closeS = CLOSE_S, closeFrom, vortexS;
        boolean shattered, themed;
        /** Where the eye looks (gaze fx), when it was set, and the eased iris offset. */
        Vec3 gaze;
        long gazeNs;
        float gx, gy;

        /** frame: a bare frame with no flame simulation. */
        public Rift(Vec3 c, Vec3 facing, int seed, boolean frame) {
            this.seed = seed;
            moveTo(this, c, facing);
            if (!frame) {
                sim = new FireSim(SIM_NX, SIM_NY, 2 * DeathRiftEyes.RIFT_HW, seed);
                px = new int[SIM_W * SIM_H];
            }
        }

        /** Seconds since opening; negative while a delayed portal waits. */
        public float age() { return startAge + (System.nanoTime() - t0) / 1e9f; }

        /** World point at plane coordinates (lx, ly) and depth lz toward the camera. */
        public Vec3 at(float lx, float ly, double lz) {
            return c.add(x.scale(lx)).add(y.scale(ly)).add(f.scale(lz * zSign));
        }

        /** Openness: a cast eye widens after the flash, a portal opens in PORTAL_S; both shut while closing. */
        float open() {
            float a = age();
            float o = sim != null ? smooth((a - 0.3f) / (OPEN_S - 0.3f))
                    : a < 0 ? a / PORTAL_S : smooth(a / PORTAL_S);
            return closing ? o * (1f - smooth((a - closeFrom) / closeS)) : o;
        }

        /** 1 until closing, then down to 0 over the close time. */
        float fade() { return closing ? 1f - smooth((age() - closeFrom) / closeS) : 1f; }
    }

    /** A read-only snapshot of the rift driving the death cinematic. */
    public record RiftView(Vec3 center, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis, float age, long seed) {}

    public static void register() {
        Services.Client.HOOKS.onClientTick(DeathAuthorityFx::tick);
        LevelRenderHooks.onCollectSubmits(DeathAuthorityFx::render);
        DeathCinematic.register();
    }

    /** Rifts belong to a level, so both clears drop them; a full clear also resets the frame state. */
    public static void clear(boolean full) {
        CAST.clear();
        RIFTS.clear();
        markerPos = markerN = null;
        if (full) { detail = 1f; doubleSided = false; tint = null; }
    }

    // ---- fx from the server ----

    /** The rift opens: pos = eye centre, aux = the caster's look, entityId = the caster. */
    public static void onCast(ClientLevel level, AbilityFxPayload p) {
        Rift old = CAST.remove(p.entityId());
        if (old != null) close(old, 0.3f);
        Rift r = new Rift(p.pos(), p.aux(), p.entityId() * 7919 ^ RND.nextInt(1 << 16), false);
        CAST.put(p.entityId(), r);
        RIFTS.add(r);
        Sfx.at(RonovaSounds.AUTHORITY_OPEN, p.pos(), 1.6f);
    }

    public static void onClose(ClientLevel level, AbilityFxPayload p) {
        Rift r = CAST.remove(p.entityId());
        if (r == null) return;
        close(r, CLOSE_S);
        Sfx.at(RonovaSounds.AUTHORITY_CLOSE, r.c, 1.2f);
    }

    /** A late viewer learns of an open rift; an known rift is re-aimed. */
    public static void onSync(ClientLevel level, AbilityFxPayload p) {
        Rift r = CAST.get(p.entityId());
        if (r != null) { moveTo(r, p.pos(), p.aux()); return; }
        r = new Rift(p.pos(), p.aux(), p.entityId() * 7919, false);
        // Joins fully open: no flash, no cinematic, no theme cue.
        r.startAge = OPEN_S;
        r.themed = true;
        CAST.put(p.entityId(), r);
        RIFTS.add(r);
    }

    /** Where a peeking caster looks: the eye follows it. */
    public static void onGaze(ClientLevel level, AbilityFxPayload p) {
        Rift r = CAST.get(p.entityId());
        if (r != null) { r.gaze = p.pos(); r.gazeNs = System.nanoTime(); }
    }

    /** The eye was destroyed: it bursts and the rift shuts fast. */
    public static void onShatter(ClientLevel level, AbilityFxPayload p) {
        Rift r = CAST.remove(p.entityId());
        if (r != null) shatterPortal(r);
        LifeShatterFx.shatter(p.pos(), 4.5, true);
    }

    // ---- state the rest of the client reads ----

    public static boolean hasOwnRift(int entityId) { return CAST.containsKey(entityId); }

    /** Age in seconds of that entity's open rift, or -1 without one. */
    public static float ownRiftAge(int entityId) {
        Rift r = CAST.get(entityId);
        return r == null ? -1f : Math.max(0f, r.age());
    }

    /** Any Death Authority eye open now. */
    public static boolean authorityOpen() { return !CAST.isEmpty(); }

    /** The young rift of the local player, else the nearest within 32 blocks, while its cinematic runs. */
    public static RiftView cinematicRift() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Rift best = CAST.get(mc.player.getId());
        if (best == null || best.age() > DeathCinematic.T_END) {
            best = null;
            double bd = 32;
            for (Rift r : CAST.values()) {
                double d = r.c.distanceTo(mc.player.getEyePosition());
                if (r.age() <= DeathCinematic.T_END && d < bd) { bd = d; best = r; }
            }
        }
        return best == null ? null : new RiftView(best.c, best.x, best.y, best.f.scale(best.zSign), best.age(), best.seed);
    }

    /** 0..1 weight of the casting pose: the arm goes up with the cast and comes down as the eye opens. */
    public static float raiseArm(int entityId) {
        Rift r = CAST.get(entityId);
        if (r == null) return 0f;
        float a = r.age();
        return smooth(a / 0.25f) * (1f - smooth((a - 1.4f) / 0.5f));
    }

    /** Rift-jump landing marker; null hides it. */
    public static void setMarker(Vec3 pos, Vec3 normal) {
        markerPos = normal == null ? null : pos;
        markerN = normal;
    }

    // ---- portals ----

    /** Closes that entity's rift over the given time; its eye position, or null without a rift. */
    public static Vec3 closeWith(int entityId, float seconds) {
        Rift r = CAST.remove(entityId);
        if (r == null) return null;
        close(r, seconds);
        return r.c;
    }

    /** A portal eye opening after delayS, starting at startAge; lifeS 1e6 keeps it open until told. */
    public static Rift spawnPortalDelayed(Vec3 pos, Vec3 facing, float delayS, float startAge, float lifeS, float closeS) {
        Rift r = new Rift(pos, facing, RND.nextInt(), true);
        r.t0 = System.nanoTime() + (long) (delayS * 1e9);
        r.startAge = startAge;
        r.life = lifeS;
        r.closeS = Math.max(0.05f, closeS);
        RIFTS.add(r);
        return r;
    }

    /** Wisps spiralling into the rift for the given time. */
    public static void vortex(Rift r, float seconds) {
        r.vortexT0 = System.nanoTime();
        r.vortexS = seconds;
    }

    public static float portalOpen(Rift r) { return r.open() * r.openMul; }

    public static void removePortal(Rift r) { RIFTS.remove(r); }

    public static void shatterPortal(Rift r) {
        r.shattered = true;
        close(r, SHATTER_S);
    }

    public static void closePortal(Rift r, float seconds) { close(r, seconds); }

    private static void close(Rift r, float seconds) {
        if (r.closing) return;
        r.closing = true;
        r.closeFrom = Math.max(0f, r.age());
        r.closeS = Math.max(0.05f, seconds);
    }

    /** Re-centres and re-orients the frame: x = up × f (world x when f is vertical), y = f × x. */
    public static void moveTo(Rift r, Vec3 centre, Vec3 facing) {
        Vec3 f = facing == null || facing.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : facing.normalize();
        Vec3 x = new Vec3(0, 1, 0).cross(f);
        x = x.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : x.normalize();
        r.c = centre;
        r.f = f;
        r.x = x;
        r.y = f.cross(x).normalize();
    }

    // ---- tick ----

    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused()) return;
        RIFTS.removeIf(r -> r.closing && r.age() - r.closeFrom > r.closeS + (r.sim != null ? 0.6f : 0f));
        for (Rift r : RIFTS) {
            float a = r.age();
            if (!r.closing && a >= r.life) close(r, r.closeS);
            if (r.sim == null) continue;
            if (!r.closing && !r.themed && a >= DeathCinematic.T_END) { r.themed = true; Sfx.Theme.eyeOpened(); }
            float on = smooth((a - DeathCinematic.T_RED) / 0.5f);
            float gone = r.closing ? smooth((a - r.closeFrom) / r.closeS) : 0f;
            r.sim.emit(a, on * (1f - gone), 6f);
            r.sim.step(0.05f);
            r.sim.render(r.px, SIM_W, SIM_H, gone, 1f, 0.5f);
            r.sim.overlayCoronaRings(r.px, SIM_W, SIM_H, a, DeathCinematic.T_RED, on * (1f - gone), 1f - gone);
            if (!r.closing && a > DeathCinematic.T_RED)
                for (int i = 0; i < 2; i++) {
                    Vec3 q = r.at((RND.nextFloat() - 0.5f) * 18f, (RND.nextFloat() - 0.5f) * 8f, 0);
                    mc.level.addParticle(RonovaParticles.EMBER, q.x, q.y, q.z,
                            (RND.nextDouble() - 0.5) * 0.02, 0.01 + RND.nextDouble() * 0.02, (RND.nextDouble() - 0.5) * 0.02);
                }
        }
        List<Rift> live = new ArrayList<>(RIFTS);
        RiftVortex.sync(live);
        RiftAtmosphere.sync(live);
    }

    // ---- world pass ----

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var cs = ctx.levelState().cameraRenderState;
        Vec3 camPos = cs.pos;
        cam = camPos;
        DeathCinematic.frame(cs);
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        RealmFx.framePeek(pt);
        RiftJumpFx.frameMarker(mc, pt);
        boolean realm = RealmFx.inRealm(mc);
        // The dome closes the realm sky where the sky itself can't (shader packs, far terrain).
        if (realm && (FxTypes.shadersOn() || RealmFx.DH_LOADED)) RealmFx.submitDome(ctx, camPos);
        RealmBoost.submit(ctx, camPos);
        RiftAtmosphere.submit(ctx, camPos);
        RiftVortex.submit(ctx, camPos);
        EscapeFx.submitUnder(ctx);
        // Before the shared pass: it decides whether drawInto still draws the revoke.
        TransformFx.submitRevoke(ctx, camPos);

        boolean first = mc.options.getCameraType().isFirstPerson();
        List<Rift> rifts = new ArrayList<>();
        boolean tears = false;
        for (Rift r : RIFTS) {
            if (r.age() < 0 || (r.hideFirstPerson && first)) continue;
            r.zSign = camPos.subtract(r.c).dot(r.f) >= 0 ? 1f : -1f;
            aim(r, mc, camPos);
            rifts.add(r);
            tears |= r.sim != null;
        }
        if (tears) {
            RenderType single = FxTypes.softNoSortNoCull(RIFT_TEX);
            boolean both = single == null;
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(),
                    single != null ? single : FxTypes.softNoSort(RIFT_TEX), (pose, buf) -> {
                        for (Rift r : rifts) if (r.sim != null) tear(pose, buf, r, both);
                    });
        }
        Vec3 mp = markerPos, mn = markerN;
        if (rifts.isEmpty() && mp == null && !realm && !DeathWaveFx.hasWaves() && !EscapeFx.active()
                && !TransformFx.active() && !RiftJumpFx.active()) return;
        RenderType single = FxTypes.softNoSortNoCull(TEX);
        doubleSided = single == null;
        float t = FxClock.sec();
        ctx.submitNodeCollector().order(1).submitCustomGeometry(new PoseStack(),
                single != null ? single : FxTypes.softNoSort(TEX), (pose, buf) -> {
                    cam = camPos;
                    for (Rift r : rifts) {
                        if (r.sim != null) drawCast(pose, buf, r, t);
                        else drawPortal(pose, buf, r, t);
                    }
                    if (mp != null) drawMarker(pose, buf, mp, mn, t);
                    RealmFx.drawInto(pose, buf, camPos);
                    DeathWaveFx.drawInto(pose, buf, camPos);
                    EscapeFx.drawInto(pose, buf, camPos);
                    TransformFx.drawInto(pose, buf, camPos);
                    RiftJumpFx.drawInto(pose, buf, camPos);
                });
    }

    /** Eases the iris toward the gaze target: a fresh gaze fx, our own peek, else the viewer. */
    private static void aim(Rift r, Minecraft mc, Vec3 camPos) {
        Vec3 to = camPos;
        if (r.gaze != null && System.nanoTime() - r.gazeNs < 500_000_000L) to = r.gaze;
        else if (mc.player != null && RealmFx.isPeeking() && CAST.get(mc.player.getId()) == r)
            to = mc.player.getEyePosition().add(mc.player.getLookAngle().scale(48));
        Vec3 d = to.subtract(r.c);
        double l = d.length();
        float tx = l < 1e-3 ? 0 : (float) (d.dot(r.x) / l) * r.zSign, ty = l < 1e-3 ? 0 : (float) (d.dot(r.y) / l);
        r.gx += (tx - r.gx) * 0.12f;
        r.gy += (ty - r.gy) * 0.12f;
    }

    /** The torn rift plane behind a cast eye, opening with it. */
    private static void tear(PoseStack.Pose pose, VertexConsumer buf, Rift r, boolean both) {
        float o = r.open() * r.openMul, a = r.fade();
        if (o <= 0.002f || a <= 0.004f) return;
        float cx = DeathRiftEyes.RIFT_CX, cy = DeathRiftEyes.RIFT_CY;
        float hw = DeathRiftEyes.RIFT_HW, hh = DeathRiftEyes.RIFT_HH * o;
        Vec3 p0 = r.at(cx - hw, cy + hh, -0.7), p1 = r.at(cx + hw, cy + hh, -0.7),
                p2 = r.at(cx + hw, cy - hh, -0.7), p3 = r.at(cx - hw, cy - hh, -0.7);
        float[] c = {1f, 1f, 1f, a};
        Vec3[] q = {p0, p1, p2, p3};
        float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
        for (int k = 0; k < (both ? 2 : 1); k++)
            for (int i = 0; i < 4; i++) {
                int j = k == 0 ? i : 3 - i;
                vtx(pose, buf, q[j], uv[j * 2], uv[j * 2 + 1], c);
            }
    }

    /** A cast rift: the slash and flash, the flame field, the main eye and the four small eyes. */
    private static void drawCast(PoseStack.Pose pose, VertexConsumer buf, Rift r, float t) {
        float a = r.age(), o = r.open() * r.openMul, fade = r.fade();
        if (fade <= 0.004f) return;
        // The slash: a bright tear that runs out from the centre before the eye parts.
        float slash = (1f - smooth((a - 0.6f) / 0.5f)) * fade;
        if (slash > 0.01f) {
            float l = DeathRiftEyes.RIFT_HW * 0.7f * smooth(a / DeathCinematic.T_WHITE);
            glowStrip(pose, buf, r.at(-l, 0, 0.05), r.at(l, 0, 0.05), 0.6f + 1.2f * smooth(a / 0.45f),
                    1f, 0.3f, 0.25f, 0.9f * slash);
            glowStrip(pose, buf, r.at(-l * 0.8f, 0, 0.06), r.at(l * 0.8f, 0, 0.06), 0.18f, 1f, 0.9f, 0.85f, slash);
        }
        float flash = a < DeathCinematic.T_WHITE ? 0 : 1f - smooth((a - DeathCinematic.T_WHITE) / 0.6f);
        if (flash > 0.01f) glowFlat(pose, buf, r, 0, 0, 0.1f, 9f, 5f, 1f, 0.85f, 0.8f, 0.8f * flash);
        if (o <= 0.002f) return;
        glowFlat(pose, buf, r, 0, 0, -0.5f, 10f * o, 5f * o, 0.9f, 0.05f, 0.08f, 0.35f * fade);
        flames(pose, buf, r);
        eye(pose, buf, r, -1, 0, 0, 1f, o * blink(t, r.seed, 0), t, fade, 0, r.seed, r.gx, r.gy);
        for (int k = 0; k < DeathRiftEyes.EYES.length; k++) {
            float[] e = DeathRiftEyes.EYES[k];
            float ok = o * e[4] * blink(t, r.seed, k + 1);
            sideEye(pose, buf, r, k, e, ok, fade);
        }
    }

    /** The flame field: the sim's bitmap as a grid of coloured quads behind the eye. */
    private static void flames(PoseStack.Pose pose, VertexConsumer buf, Rift r) {
        int[] px = r.px;
        float w = 2 * DeathRiftEyes.RIFT_HW, h = w * SIM_NY / SIM_NX;
        Vec3[] pts = new Vec3[SIM_W * SIM_H];
        for (int j = 0; j < SIM_H; j++)
            for (int i = 0; i < SIM_W; i++)
                pts[j * SIM_W + i] = r.at(((i + 0.5f) / SIM_W - 0.5f) * w, (0.5f - (j + 0.5f) / SIM_H) * h, -0.3);
        float uc = (GLOW[0] + GLOW[2]) / 2, vc = (GLOW[1] + GLOW[3]) / 2;
        float[] uv = {uc, vc, uc, vc, uc, vc, uc, vc};
        float fade = r.fade();
        for (int j = 0; j + 1 < SIM_H; j++)
            for (int i = 0; i + 1 < SIM_W; i++) {
                int k = j * SIM_W + i;
                int m = Math.max(Math.max(px[k] >>> 24, px[k + 1] >>> 24), Math.max(px[k + SIM_W] >>> 24, px[k + SIM_W + 1] >>> 24));
                if (m < 3) continue;
                quadV(pose, buf, pts[k], pts[k + 1], pts[k + SIM_W + 1], pts[k + SIM_W], uv,
                        argb(px[k], fade), argb(px[k + 1], fade), argb(px[k + SIM_W + 1], fade), argb(px[k + SIM_W], fade));
            }
    }

    private static float[] argb(int c, float fade) {
        return new float[] {(c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, (c >>> 24) / 255f * fade};
    }

    /** A portal: a small eye with a red halo, wisps while it pulls in, cracks when it shatters. */
    private static void drawPortal(PoseStack.Pose pose, VertexConsumer buf, Rift r, float t) {
        float o = Math.max(0f, r.open()) * r.openMul, fade = r.fade(), a = r.age();
        float s = PORTAL_EYE;
        glowFlat(pose, buf, r, 0, 0, -0.1f, 9f * s * (0.4f + o), 4.5f * s * (0.4f + o), 0.95f, 0.08f, 0.1f, 0.45f * fade * Math.min(1f, a / PORTAL_S + 0.3f));
        if (o > 0.002f) eye(pose, buf, r, -1, 0, 0, s, o, t, fade, 0, r.seed, r.gx, r.gy);
        if (r.shattered) {
            float k = smooth((a - r.closeFrom) / r.closeS);
            for (int i = 0; i < 9; i++) {
                float ang = hash(r.seed, i, 41) * 6.283f, len = (1.2f + hash(r.seed, i, 42)) * s * 6f * (0.3f + k);
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                glowStrip(pose, buf, r.at(0, 0, 0.05), r.at(cs * len, sn * len, 0.05), 0.05f, 1f, 0.85f, 0.8f, 1f - k);
            }
        }
        float vk = r.vortexS <= 0 ? 1f : (System.nanoTime() - r.vortexT0) / 1e9f / r.vortexS;
        if (vk < 1f)
            for (int i = 0; i < 18; i++) {
                float st = hash(r.seed, i, 51) * 0.5f, q = (vk - st) / 0.5f;
                if (q < 0 || q > 1) continue;
                float ang = hash(r.seed, i, 52) * 6.283f + q * 4f, rad = 2.6f * (1f - q), rad2 = 2.6f * (1f - Math.min(1f, q + 0.15f));
                Vec3 p0 = r.at((float) Math.cos(ang) * rad, (float) Math.sin(ang) * rad * 0.8f, 0.1);
                Vec3 p1 = r.at((float) Math.cos(ang + 0.6f) * rad2, (float) Math.sin(ang + 0.6f) * rad2 * 0.8f, 0.1);
                boolean dark = i % 3 == 2;
                glowStrip(pose, buf, p0, p1, dark ? 0.1f : 0.07f, dark ? 0.35f : 1f, dark ? 0.02f : 0.3f, dark ? 0.05f : 0.22f,
                        (float) Math.sin(q * Math.PI) * fade);
            }
    }

    /** The rift-jump marker: a pulsing ring and a small eye on the target surface. */
    private static void drawMarker(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, Vec3 n, float t) {
        moveTo(MARKER, p, n);
        MARKER.zSign = 1f;
        float pulse = 0.8f + 0.2f * (float) Math.sin(t * 6);
        glowFlat(pose, buf, MARKER, 0, 0, 0, 0.9f * pulse, 0.9f * pulse, 1f, 0.15f, 0.12f, 0.5f);
        Vec3 prev = null;
        for (int i = 0; i <= 24; i++) {
            double ang = Math.PI * 2 * i / 24 + t * 0.8;
            Vec3 q = MARKER.at((float) Math.cos(ang) * 0.6f * pulse, (float) Math.sin(ang) * 0.6f * pulse, 0.01);
            if (prev != null) glowStrip(pose, buf, prev, q, 0.06f, 1f, 0.3f, 0.25f, 0.9f);
            prev = q;
        }
        eye(pose, buf, MARKER, -1, 0, 0, 0.07f, 0.6f + 0.4f * pulse, t, 1f, 1, 11, 0, 0);
    }

    // ---- eyes ----

    /** Blink factor of eye k of a rift: once every 5-11 s, 0.3 s long. */
    private static float blink(float t, int seed, int k) {
        float per = 5f + hash(seed, k, 61) * 6f, bt = (t + hash(seed, k, 62) * per) % per;
        return bt < 0.3f ? 1f - (float) Math.sin(bt / 0.3f * Math.PI) : 1f;
    }

    /** One rift eye: squints with {@code open}, wanders its iris by seed and time. */
    public static void drawEye(PoseStack.Pose pose, VertexConsumer buf, Rift r, float dx, float dy, float size,
                               float open, float t, float fade, int style, int seed) {
        eye(pose, buf, r, -1, dx, dy, size, open, t, fade, style, seed,
                0.5f * (float) Math.sin(t * 0.4 + seed), 0.3f * (float) Math.sin(t * 0.31 + seed * 1.3));
    }

    /** A huge eye on the sky dome at cam + dir * dist, facing the camera; size = half-width. */
    public static void drawSkyEye(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 dir, float dist, float size,
                                  float open, float t, int seed, boolean both, float[] tint) {
        drawSkyEye(pose, buf, cam, dir, dist, size, open, t, seed, both, tint, 0f, 0f, 1f);
    }

    /** The same with a gaze offset (in half-widths) and an iris scale. */
    public static void drawSkyEye(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 dir, float dist, float size,
                                  float open, float t, int seed, boolean both, float[] tint, float gx, float gy, float iris) {
        Rift r = new Rift(cam.add(dir.scale(dist)), dir.scale(-1), seed, true);
        boolean ds = doubleSided;
        float[] tn = DeathAuthorityFx.tint;
        DeathAuthorityFx.cam = cam;
        doubleSided = both;
        DeathAuthorityFx.tint = tint;
        try {
            eye(pose, buf, r, -1, 0, 0, size / DeathEyeShape.BASE_H, open * blink(t, seed, 0), t, 1f, 0, seed,
                    gx * 2.5f, gy * 2.5f, iris);
        } finally { doubleSided = ds; DeathAuthorityFx.tint = tn; }
    }

    private static void eye(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float dx, float dy, float s,
                            float open, float t, float fade, int style, int seed, float gx, float gy) {
        eye(pose, buf, r, k, dx, dy, s, open, t, fade, style, seed, gx, gy, 1f);
    }

    /**
     * The death eye, built from the DeathEyeShape profiles: a dark almond with glowing lids, the
     * red iris with petals, spikes and a black core, all clipped to the lids. Style 0 is the full
     * eye; any other style leaves out the petals and spikes.
     */
    private static void eye(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float dx, float dy, float s,
                            float open, float t, float fade, int style, int seed, float gx, float gy, float irisK) {
        open = Math.max(0f, Math.min(1f, open));
        if (fade <= 0.004f || open <= 0.002f || s <= 0f) return;
        float hw = DeathEyeShape.BASE_H * s, cx = dx + DeathEyeShape.BASE_CX * s, cy = dy + DeathEyeShape.BASE_CY * s;
        int n = Math.max(8, Math.round(32 * detail));
        float dz = 0.004f * hw;
        almond(pose, buf, r, -1, cx, cy, hw, 0f, open, null, fade, dz, n);
        // iris and its parts, moved by the gaze but kept inside the lids
        float ix = dx + DeathEyeShape.IRIS_CX * s + Math.max(-1f, Math.min(1f, gx)) * 1.2f * s,
                iy = dy + DeathEyeShape.IRIS_CY * s + Math.max(-1f, Math.min(1f, gy)) * 0.5f * s;
        float ir = DeathEyeShape.IRIS_R * s * irisK;
        disc(pose, buf, r, -1, cx, cy, hw, open, ix, iy, ir, n, new float[] {1f, 0.22f, 0.12f, fade},
                new float[] {0.5f, 0.01f, 0.05f, fade}, 2 * dz);
        if (style == 0) {
            float pr = DeathEyeShape.PETALS_H * s * irisK;
            for (int i = 0; i < 6; i++) {
                double ang = Math.PI * i / 3 + t * 0.25 + seed;
                float c = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                float px = ix + (DeathEyeShape.PETALS_CX - DeathEyeShape.IRIS_CX) * s, py = iy + (DeathEyeShape.PETALS_CY - DeathEyeShape.IRIS_CY) * s;
                wedge(pose, buf, r, -1, cx, cy, hw, open, px + c * pr * 0.25f, py + sn * pr * 0.25f, px + c * pr, py + sn * pr,
                        pr * 0.22f, new float[] {1f, 0.55f, 0.35f, 0.8f * fade}, 3 * dz);
            }
            for (int i = 0; i < DeathEyeShape.SPIKES.length; i++) {
                float c = (float) Math.cos(DeathEyeShape.SPIKES[i]), sn = (float) Math.sin(DeathEyeShape.SPIKES[i]);
                float len = ir * (1.35f + 0.35f * hash(seed, i, 31));
                wedge(pose, buf, r, -1, cx, cy, hw, open, ix + c * ir * 0.9f, iy + sn * ir * 0.9f, ix + c * len, iy + sn * len,
                        0.16f * s, new float[] {0.05f, 0f, 0.02f, 0.9f * fade}, 3 * dz);
            }
        }
        float cr = DeathEyeShape.CORE_R * s * irisK * (0.85f + 0.15f * (float) Math.sin(t * 2.3 + seed));
        float ccx = ix + (DeathEyeShape.CORE_CX - DeathEyeShape.IRIS_CX) * s, ccy = iy + (DeathEyeShape.CORE_CY - DeathEyeShape.IRIS_CY) * s;
        disc(pose, buf, r, -1, cx, cy, hw, open, ccx, ccy, cr, n, new float[] {0.02f, 0f, 0.01f, fade},
                new float[] {0.12f, 0f, 0.03f, fade}, 4 * dz);
        float hot = DeathEyeShape.CORE_H * s * irisK * 0.5f;
        glowFlat(pose, buf, r, ccx, ccy, 5 * dz, hot * open, hot * open, 1f, 0.55f, 0.45f, 0.6f * fade);
        rims(pose, buf, r, -1, cx, cy, hw, 0f, open, fade, n, 5 * dz);
    }

    /** Small eye k of DeathRiftEyes: its atlas sprite and iris sprite inside its own lid profile. */
    private static void sideEye(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float[] e, float open, float fade) {
        if (open <= 0.002f) return;
        float hw = e[3] / 2, dz = 0.01f;
        int n = Math.max(8, Math.round(16 * detail));
        almond(pose, buf, r, k, e[0], e[1], hw, e[2], open, new float[] {e[5], e[6], e[7], e[8]}, fade, dz, n);
        // iris sprite, clipped to the lids like the almond
        float ir = e[13];
        float gx = Math.max(-0.5f, Math.min(0.5f, r.gx)) * 0.5f, gy = Math.max(-0.5f, Math.min(0.5f, r.gy)) * 0.25f;
        float[] c = {1f, 1f, 1f, fade};
        Vec3 pa = null, pb = null;
        float pu = 0, pvt = 0, pvb = 0;
        for (int i = 0; i <= n; i++) {
            float ux = gx - ir + 2 * ir * i / n;
            float top = Math.min(gy + ir, lid(k, true, ux) * open), bot = Math.max(gy - ir, -lid(k, false, ux) * open);
            if (top < bot) top = bot;
            float u = e[9] + (e[11] - e[9]) * i / n;
            float vt = e[10] + (e[12] - e[10]) * (0.5f - (top - gy) / (2 * ir)), vb = e[10] + (e[12] - e[10]) * (0.5f - (bot - gy) / (2 * ir));
            Vec3 a = pt(r, e[0], e[1], hw, e[2], ux, top, 2 * dz), b = pt(r, e[0], e[1], hw, e[2], ux, bot, 2 * dz);
            if (pa != null) quadV(pose, buf, pa, a, b, pb, new float[] {pu, pvt, u, vt, u, vb, pu, pvb}, c, c, c, c);
            pa = a; pb = b; pu = u; pvt = vt; pvb = vb;
        }
        rims(pose, buf, r, k, e[0], e[1], hw, e[2], open, fade, n, 3 * dz);
    }

    /** Lid height at u in [-1, 1], in half-widths: k < 0 for the death eye, else small eye k. */
    private static float lid(int k, boolean upper, float u) {
        return k < 0 ? (upper ? DeathEyeShape.top(u) : DeathEyeShape.bot(u))
                : prof(upper ? DeathRiftEyes.EYE_TOP[k] : DeathRiftEyes.EYE_BOT[k], u);
    }

    private static float prof(float[] a, float u) {
        float f = Math.max(0, Math.min(a.length - 1, (u + 1) / 2 * (a.length - 1)));
        int i = Math.min(a.length - 2, (int) f);
        return a[i] + (a[i + 1] - a[i]) * (f - i);
    }

    /** Plane point of an eye frame: centre (cx, cy), half-width hw, tilt rot, local (ux, uy) in half-widths. */
    private static Vec3 pt(Rift r, float cx, float cy, float hw, float rot, float ux, float uy, float dz) {
        float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
        return r.at(cx + (ux * c - uy * s) * hw, cy + (ux * s + uy * c) * hw, dz);
    }

    /** The opening between the lids: textured from rect uv, or dark crimson brighter toward the middle. */
    private static void almond(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float cx, float cy, float hw,
                               float rot, float open, float[] uv, float fade, float dz, int n) {
        float[] edge = uv != null ? new float[] {1f, 1f, 1f, fade} : new float[] {0.05f, 0f, 0.02f, 0.95f * fade};
        float[] mid = uv != null ? edge : new float[] {0.32f, 0.02f, 0.05f, 0.95f * fade};
        float gu = (GLOW[0] + GLOW[2]) / 2, gv = (GLOW[1] + GLOW[3]) / 2;
        for (int i = 0; i < n; i++) {
            float u0 = -1 + 2f * i / n, u1 = -1 + 2f * (i + 1) / n;
            float t0 = lid(k, true, u0) * open, t1 = lid(k, true, u1) * open;
            float b0 = -lid(k, false, u0) * open, b1 = -lid(k, false, u1) * open;
            float m0 = (t0 + b0) / 2, m1 = (t1 + b1) / 2;
            Vec3 pt0 = pt(r, cx, cy, hw, rot, u0, t0, dz), pt1 = pt(r, cx, cy, hw, rot, u1, t1, dz),
                    pm0 = pt(r, cx, cy, hw, rot, u0, m0, dz), pm1 = pt(r, cx, cy, hw, rot, u1, m1, dz),
                    pb0 = pt(r, cx, cy, hw, rot, u0, b0, dz), pb1 = pt(r, cx, cy, hw, rot, u1, b1, dz);
            float[] q = uv == null ? new float[] {gu, gv, gu, gv, gu, gv, gu, gv, gu, gv, gu, gv}
                    : new float[] {su(uv, u0), sv(uv, t0), su(uv, u1), sv(uv, t1), su(uv, u0), sv(uv, m0),
                                   su(uv, u1), sv(uv, m1), su(uv, u0), sv(uv, b0), su(uv, u1), sv(uv, b1)};
            quadV(pose, buf, pt0, pt1, pm1, pm0, new float[] {q[0], q[1], q[2], q[3], q[6], q[7], q[4], q[5]}, edge, edge, mid, mid);
            quadV(pose, buf, pm0, pm1, pb1, pb0, new float[] {q[4], q[5], q[6], q[7], q[10], q[11], q[8], q[9]}, mid, mid, edge, edge);
        }
    }

    private static float su(float[] uv, float u) { return uv[0] + (uv[2] - uv[0]) * (u + 1) / 2; }
    private static float sv(float[] uv, float y) { return uv[1] + (uv[3] - uv[1]) * (1 - y) / 2; }

    /** Glowing lid edges fading outward. */
    private static void rims(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float cx, float cy, float hw,
                             float rot, float open, float fade, int n, float dz) {
        float w = 0.05f + 0.05f * open;
        float[] in = {1f, 0.25f, 0.18f, 0.9f * fade}, out = {1f, 0.1f, 0.08f, 0f};
        float gu = (GLOW[0] + GLOW[2]) / 2, gv = (GLOW[1] + GLOW[3]) / 2;
        float[] uv = {gu, gv, gu, gv, gu, gv, gu, gv};
        for (int side = 0; side < 2; side++) {
            boolean up = side == 0;
            for (int i = 0; i < n; i++) {
                float u0 = -1 + 2f * i / n, u1 = -1 + 2f * (i + 1) / n;
                float y0 = (up ? 1 : -1) * lid(k, up, u0) * open, y1 = (up ? 1 : -1) * lid(k, up, u1) * open;
                float o = up ? w : -w;
                quadV(pose, buf, pt(r, cx, cy, hw, rot, u0, y0, dz), pt(r, cx, cy, hw, rot, u1, y1, dz),
                        pt(r, cx, cy, hw, rot, u1, y1 + o, dz), pt(r, cx, cy, hw, rot, u0, y0 + o, dz), uv, in, in, out, out);
            }
        }
    }

    /** Clamps a point of the eye frame between the lids. */
    private static float[] clip(int k, float cx, float cy, float hw, float open, float x, float y) {
        float u = Math.max(-1f, Math.min(1f, (x - cx) / hw));
        float top = cy + lid(k, true, u) * open * hw, bot = cy - lid(k, false, u) * open * hw;
        return new float[] {cx + u * hw, Math.max(bot, Math.min(top, y))};
    }

    /** A filled disc (fan) in the eye frame, clipped to the lids. */
    private static void disc(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float cx, float cy, float hw, float open,
                             float x, float y, float rad, int n, float[] cIn, float[] cOut, float dz) {
        float gu = (GLOW[0] + GLOW[2]) / 2, gv = (GLOW[1] + GLOW[3]) / 2;
        float[] uv = {gu, gv, gu, gv, gu, gv, gu, gv};
        float[] c0 = clip(k, cx, cy, hw, open, x, y);
        Vec3 ctr = r.at(c0[0], c0[1], dz), prev = null;
        for (int i = 0; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            float[] p = clip(k, cx, cy, hw, open, x + (float) Math.cos(a) * rad, y + (float) Math.sin(a) * rad);
            Vec3 q = r.at(p[0], p[1], dz);
            if (prev != null) quadV(pose, buf, ctr, ctr, q, prev, uv, cIn, cIn, cOut, cOut);
            prev = q;
        }
    }

    /** A tapering wedge from (x0, y0), width w, to a point at (x1, y1), clipped to the lids. */
    private static void wedge(PoseStack.Pose pose, VertexConsumer buf, Rift r, int k, float cx, float cy, float hw, float open,
                              float x0, float y0, float x1, float y1, float w, float[] c, float dz) {
        float dx = x1 - x0, dy = y1 - y0, l = (float) Math.hypot(dx, dy);
        if (l < 1e-5f) return;
        float nx = -dy / l * w / 2, ny = dx / l * w / 2;
        float[] a = clip(k, cx, cy, hw, open, x0 + nx, y0 + ny), b = clip(k, cx, cy, hw, open, x0 - nx, y0 - ny),
                tip = clip(k, cx, cy, hw, open, x1, y1);
        float gu = (GLOW[0] + GLOW[2]) / 2, gv = (GLOW[1] + GLOW[3]) / 2;
        float[] end = {c[0], c[1], c[2], 0f};
        Vec3 pt = r.at(tip[0], tip[1], dz);
        quadV(pose, buf, r.at(a[0], a[1], dz), r.at(b[0], b[1], dz), pt, pt,
                new float[] {gu, gv, gu, gv, gu, gv, gu, gv}, c, c, end, end);
    }

    // ---- drawing helpers shared with the other effects ----

    /** A camera-facing glow ribbon from a to b. */
    public static void glowStrip(PoseStack.Pose pose, VertexConsumer buf, Vec3 a, Vec3 b, float width,
                                 float r, float g, float bl, float alpha) {
        if (alpha <= 0.004f) return;
        Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5).subtract(cam));
        if (side.lengthSqr() < 1e-12) return;
        side = side.normalize().scale(width / 2);
        float vc = (GLOW[1] + GLOW[3]) / 2;
        float[] c = {r, g, bl, alpha};
        quadV(pose, buf, a.subtract(side), a.add(side), b.add(side), b.subtract(side),
                new float[] {GLOW[0], vc, GLOW[2], vc, GLOW[2], vc, GLOW[0], vc}, c, c, c, c);
    }

    /** A glow sprite in the frame's plane, at local offset (dx, dy, dz), half-size halfW x halfH. */
    public static void glowFlat(PoseStack.Pose pose, VertexConsumer buf, Rift frame, float dx, float dy, float dz,
                                float halfW, float halfH, float r, float g, float b, float a) {
        if (a <= 0.004f || halfW <= 0 || halfH <= 0) return;
        float[] c = {r, g, b, a};
        quadV(pose, buf, frame.at(dx - halfW, dy + halfH, dz), frame.at(dx + halfW, dy + halfH, dz),
                frame.at(dx + halfW, dy - halfH, dz), frame.at(dx - halfW, dy - halfH, dz),
                new float[] {GLOW[0], GLOW[1], GLOW[2], GLOW[1], GLOW[2], GLOW[3], GLOW[0], GLOW[3]}, c, c, c, c);
    }

    /** One quad in the atlas: uv8 = four (u, v) pairs in atlas units, one RGBA per corner. */
    public static void quadV(PoseStack.Pose pose, VertexConsumer buf, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float[] uv, float[] c0, float[] c1, float[] c2, float[] c3) {
        Vec3[] p = {p0, p1, p2, p3};
        float[][] c = {c0, c1, c2, c3};
        for (int k = 0; k < (doubleSided ? 2 : 1); k++)
            for (int i = 0; i < 4; i++) {
                int j = k == 0 ? i : 3 - i;
                vtx(pose, buf, p[j], uv[j * 2], uv[j * 2 + 1] * V_SCALE, c[j]);
            }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float[] c) {
        float r = c[0], g = c[1], b = c[2];
        float[] tn = tint;
        if (tn != null) { r += (tn[0] - r) * tn[3]; g += (tn[1] - g) * tn[3]; b += (tn[2] - b) * tn[3]; }
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, c[3]).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
    }

    /** Deterministic hash of (seed, i, salt) to [0, 1). */
    public static float hash(int seed, int i, int salt) {
        int h = seed * 0x9E3779B1 ^ i * 0x85EBCA77 ^ salt * 0xC2B2AE3D;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        return (h >>> 8) / 16777216f;
    }

    /** Clamped smoothstep. */
    public static float smooth(float x) {
        x = x < 0 ? 0 : Math.min(1f, x);
        return x * x * (3 - 2 * x);
    }
}
