/*
 * Client-side effects for a charged beam ability, a thrown orb and burning ash deaths, built from
 * streak particles and camera-facing textured quads. The public on* handlers take an
 * AbilityFxPayload and add entries to the static lists CASTS, ORBS and ASH, or update existing
 * ones. tick runs on each client tick: it steps every streak by a fixed 0.05 s and spawns new
 * streaks from the age of each entry. render copies the lists, stores the camera state in static
 * fields and submits ordered geometry passes; the drawing helpers read those camera fields, so
 * they only work inside a render pass. hudFlash tints the screen, and register must be called once
 * for any of this to run.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.AimAssist;
import dev.mian.ronova.client.look.LateGlow;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaParticles;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side visuals for the beam ability: charge, beam, blast, thrown orb and ash deaths.
 * Drawn as custom geometry submitted through `LevelRenderHooks`.
 */
public final class BeamFx {

    /**
     * Static-only holder; every piece of state lives in static fields shared by the handlers, the
     * tick and the render passes.
     */
    private BeamFx() {}

    /**
     * Region.u and Region.v divide by 1024 and 1536, so this atlas is addressed as a 1024x1536
     * pixel sheet.
     */
    private static final Identifier ATLAS = Ronova.id("textures/entity/fx/beam_atlas.png");
    /**
     * Pixel rectangle in a texture. u(t) and v(t) map t in 0..1 to a range pulled 1.5 px inside
     * each edge, so filtering never samples the neighbouring cell. Example for ORB (0..256): u(0)
     * = 1.5/1024 and u(1) = (0 + 1.5 + 253)/1024 = 254.5/1024.
     */
    private record Region(int x0, int y0, int x1, int y1) {
        float u(float t) { return (x0 + 1.5f + (x1 - x0 - 3f) * t) / 1024f; }
        float v(float t) { return (y0 + 1.5f + (y1 - y0 - 3f) * t) / 1536f; }
    }
    /**
     * Round orb sprite, used for the dark charge core and the dark blast bubble and puffs.
     */
    private static final Region ORB        = new Region(0, 0, 256, 256);
    /**
     * Bound only by the non-additive muzzle-star pass in render, which is also the only pass that
     * samples ANIME_STAR.
     */
    private static final Identifier SHIELD_TEX = Ronova.id("textures/entity/fx/shield_fx.png");
    /**
     * Its pixel box is divided by the same 1024x1536 size as every other Region, even though it is
     * drawn with SHIELD_TEX bound.
     */
    private static final Region ANIME_STAR = new Region(512, 0, 1024, 512);  // atlas quad
    private static final Region STAR       = new Region(256, 0, 512, 256);
    private static final Region FLASH      = new Region(512, 0, 768, 256);
    private static final Region RING       = new Region(768, 0, 1024, 256);
    /**
     * A thin 512x32 strip, the default texture of every Streak and of the screen-aligned flash
     * streaks.
     */
    private static final Region STREAK   = new Region(0, 256, 512, 288);
    /**
     * Texture of every streak made by flame(); polyRibbon also uses it for the flames swept back
     * from the beam head.
     */
    private static final Region FLAME      = new Region(0, 320, 512, 416);
    /**
     * Used by the beam body ribbons, the head taper and the blast rays and pillar.
     */
    private static final Region CORE       = new Region(0, 448, 512, 576);
    /**
     * A full-width 1024x256 band that the dark beam body tiles along its length.
     */
    private static final Region HAZE       = new Region(0, 640, 1024, 896);

    /** Animation frames of the fire tile strip. */
    private static final int FIRE_FRAMES = 8;
    /**
     * Square 128x128 cells in one row at y 896..1024; frame 3, for example, covers x 384..512.
     * renderFireShell cross-fades between neighbouring frames.
     */
    private static final Region[] FIRE = new Region[FIRE_FRAMES];
    /** Camera-facing flame tongue frames (128x192 cells). */
    private static final Region[] TONGUE = new Region[FIRE_FRAMES];
    static {
        // TONGUE is laid out as 4 columns by 2 rows starting at (512, 256). For i = 5: tx = 512 +
        // 1*128 = 640 and ty = 256 + 1*192 = 448, giving the cell 640..768 by 448..640.
        for (int i = 0; i < FIRE_FRAMES; i++) {
            FIRE[i] = new Region(i * 128, 896, (i + 1) * 128, 1024);
            int tx = 512 + (i % 4) * 128, ty = 256 + (i / 4) * 192;
            TONGUE[i] = new Region(tx, ty, tx + 128, ty + 192);
        }
    }
    /** Full-width 128-pixel rows for the ground blast crown. */
    private static final int CROWN_FRAMES = 4;
    /**
     * The four crown rows fill y 1024..1536, the bottom quarter of the atlas.
     */
    private static final Region[] CROWN = new Region[CROWN_FRAMES];
    static {
        for (int i = 0; i < CROWN_FRAMES; i++) {
            // Frame i starts 128 px further down; i = 2 covers y 1280..1408 across the full
            // 1024-pixel width.
            CROWN[i] = new Region(0, 1024 + i * 128, 1024, 1024 + (i + 1) * 128);
        }
    }

    /**
     * Charge particles are spawned while a cast's age is below CHARGE_S + FLARE_S, that is 1.5 s.
     * The white flare and star in renderCharge start at 1.1 s.
     */
    private static final double CHARGE_S  = 1.1;    // charge until flare
    private static final double FLARE_S   = 0.40;
    /**
     * Gives the beam head position (fa * 220) and the flight time, length / 220. A 44-block beam
     * reaches its end 0.2 s after firing.
     */
    private static final double BEAM_SPEED = 220.0; // blocks/s
    /**
     * Stored in Cast.w for quick casts; particle counts and beam radii are multiplied by it.
     */
    private static final double QUICK_W = 0.5;      // visual width scale for quick fire
    /**
     * renderBlast draws nothing once the blast age passes this value.
     */
    private static final double BLAST_S = 2.40;     // blast duration
    /**
     * The beam stays at full width until flight + FIRE_HOLD, then renderFire fades and thins it
     * over FIRE_FADE. For a 0.2 s flight it is fully gone at 0.2 + 0.45 + 0.55 = 1.2 s.
     */
    private static final double FIRE_HOLD = 0.45;   // beam holds after arrival
    private static final double FIRE_FADE = 0.55;   // then thins out over this
    /**
     * Multiplied by Cast.w and by thinK in renderFire, so a quick beam that is half faded has a
     * half-width of 0.7 * 0.5 * thinK.
     */
    private static final double BEAM_R    = 0.70;   // full-beam half-width
    private static final double CORE_R    = 0.30;
    private static final double FIRE_H    = 1.15;

    /**
     * Active casts, oldest first. A caster can own several at once: a fired cast stays listed
     * until done(), and a new charge only replaces the caster's unfired one. The list is changed
     * by the handlers, tick and clear; render works on copies.
     */
    private static final List<Cast> CASTS = new ArrayList<>();

    /** Orb thrown forward on quick fire. */
    private static final double ORB_SPEED = 60.0;   // blocks/s
    /**
     * Each thrown orb stays here until tickOrbs finds it finished or out of range with an empty
     * trail.
     */
    private static final List<FlyOrb> ORBS = new ArrayList<>();
    /** Caster id -> time of the orb throw, drives the throwing arm pose. */
    private static final Map<Integer, Long> ORB_ARM = new HashMap<>();
    /**
     * Shared source for random spawn jitter. Per-frame blast layouts use Cast.rnd instead, which
     * gives the same value every frame for the same cast.
     */
    private static final RandomSource RND = RandomSource.create();

    /** Full packed-light brightness so everything is emissive. */
    private static final int FULL = 15728880; // (240 << 16) | 240

    /**
     * Created once, on the first call to fxType.
     */
    private static RenderType glowType;
    /** Per-frame cache of water lookups, keyed by packed block position. */
    private static final Map<Long, Boolean> WATER = new HashMap<>();

    // ---------- arm pose ----------

    public static boolean armPose(int entityId, float[] wt) {
        // Fills wt and returns whether a pose applies, checked in order: shield up, then an orb
        // throw under 0.55 s old, then the caster's casts from newest to oldest. wt[0] is the
        // overall weight and wt[1] the extension. Orb example at t = 0.03 s: wt[1] = easeOut(0.5)
        // = 0.875, and wt[0] stays 1 because the release only starts at 0.2 s.
        if (ShieldFx.isUp(entityId)) {
            wt[0] = 1; wt[1] = 0.35f;
            return true;
        }
        // orb throw: fast extend, hold, then release
        Long ot = ORB_ARM.get(entityId);
        if (ot != null) {
            double t = (System.nanoTime() - ot) / 1e9;
            if (t < 0.55) {
                wt[1] = (float) easeOut(t / 0.06);                       // fast extend
                // At t = 0.375 s, w = 1 - 0.175/0.35 = 0.5, and smoothstep keeps 0.5. At 0.55 s w
                // reaches 0, and the return value is false.
                double w = 1 - clamp01((t - 0.2) / 0.35);                // hold 0.2, release by 0.55
                wt[0] = (float) (w * w * (3 - 2 * w));
                return wt[0] > 0.001f;
            }
        }
        // Newest first, so a fresh charge wins over an older cast still withdrawing. Example at fa
        // = 0.725: the withdraw term is 1 - 0.175/0.35 = 0.5, and w*w*(3-2w) gives 0.5.
        for (int i = CASTS.size() - 1; i >= 0; i--) {
            Cast c = CASTS.get(i);
            if (c.casterId != entityId) continue;
            double fa = c.fireAge();
            if (fa < 0) { // charging: raise the arm
                // The arm rises over 0.12 s of charge; at age 0.06 the weight is 0.5.
                wt[0] = (float) clamp01(c.age() / 0.12);
                wt[1] = 0;
                return true;
            }
            // The fired pose lasts 0.9 s: extension eases in over 0.08 s, and the withdraw runs
            // from 0.55 to 0.9 s.
            if (fa > 0.9) continue; // this cast's pose is over, look at older casts
            wt[1] = (float) easeOut(fa / 0.08);
            wt[0] = (float) (1 - clamp01((fa - 0.55) / 0.35));       // withdraw
            wt[0] *= wt[0] * (3 - 2 * wt[0]);
            return wt[0] > 0.001f;
        }
        return false;
    }

    /** 0..1: how far a caster is along a charge/cast (fades out after firing). */
    public static float castIntensity(int entityId) {
        // Takes the largest value over all casts of this caster. A charge ramps to 1 over 0.25 s;
        // a fired cast holds 1 until fa = 1.0 and falls to 0 at fa = 1.6. At fa = 1.3 it gives
        // 0.5. Returns 0 when the caster has no cast.
        float best = 0;
        for (int i = CASTS.size() - 1; i >= 0; i--) {
            Cast c = CASTS.get(i);
            if (c.casterId != entityId) continue;
            double fa = c.fireAge();
            float v = fa < 0 ? (float) clamp01(c.age() / 0.25) : (float) (1 - clamp01((fa - 1.0) / 0.6));
            best = Math.max(best, v);
        }
        return best;
    }

    // ---------- lifecycle ----------

    public static void onCharge(ClientLevel level, AbilityFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Drops this caster's unfired cast and stops its charge sound, so charging again restarts
        // rather than stacking. Fired casts of the same caster are left running.
        CASTS.removeIf(c -> {
            boolean old = c.casterId == p.entityId() && c.tFire < 0;
            if (old && c.chargeSound != null) mc.getSoundManager().stop(c.chargeSound);
            return old;
        });
        Cast cast = new Cast(p.entityId());
        // Kept for hand(): if the caster isn't a loaded living entity, this is the charge position
        // drawn at.
        cast.chargeAt = p.pos();
        CASTS.add(cast);
        Entity e = level.getEntity(p.entityId());
        // Without a loaded entity no sound is attached, so chargeSound stays null and later stop()
        // calls are skipped.
        if (e != null) { // entity-bound: the charge sound follows the caster
            cast.chargeSound = new EntityBoundSoundInstance(
                    RonovaSounds.BEAM_CHARGE, SoundSource.PLAYERS, 1f, 1f, e, RND.nextLong());
            mc.getSoundManager().play(cast.chargeSound);
        }
    }

    /** Quick tap: throw the orb forward from the hand. */
    public static void onOrbFire(ClientLevel level, AbilityFxPayload p) {
        // aux carries the throw direction; the start position and the creation time fix the whole
        // flight path in FlyOrb.pos.
        ORBS.add(new FlyOrb(p.entityId(), p.pos(), p.aux().normalize()));
        // Restarts the 0.55 s throwing pose in armPose, replacing any earlier throw of this
        // caster.
        ORB_ARM.put(p.entityId(), System.nanoTime()); // throwing arm pose
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                RonovaSounds.BEAM_QUICK, SoundSource.PLAYERS, 0.7f, 1.35f + RND.nextFloat()*0.1f, RND, p.pos().x, p.pos().y, p.pos().z));
    }

    /** Orb impact: ends the nearest flying orb of the caster. aux = face normal, or zero
     *  for an air pop. Also works when no orb of the caster is in flight. */
    public static void onOrbBlast(ClientLevel level, AbilityFxPayload p) {
        // Finds the caster's unfinished orb whose current computed position is closest to the
        // impact. If none is found, dir points down and the blast is still shown at the packet
        // position.
        FlyOrb best = null; double bd = Double.MAX_VALUE;
        for (FlyOrb o : ORBS) {
            if (o.casterId != p.entityId() || o.done) continue;
            double d = o.pos(o.age()).distanceTo(p.pos());
            if (d < bd) { bd = d; best = o; }
        }
        Vec3 dir = best != null ? best.dir : new Vec3(0, -1, 0);
        // A finished orb stops drawing at once, but tickOrbs keeps it listed until its trail
        // streaks have died out.
        if (best != null) { best.done = true; best.tDone = System.nanoTime(); }
        // A zero or near-zero aux (length squared under 0.5) means a mid-air pop, which uses an
        // upward normal and no surface offset.
        boolean air = p.aux().lengthSqr() < 0.5;
        Vec3 n = air ? new Vec3(0, 1, 0) : p.aux().normalize();
        // grounded hits sit just off the surface, pulled back against the flight direction
        Vec3 at = air ? p.pos() : p.pos().add(n.scale(0.05)).subtract(dir.scale(0.05));
        OrbBlastFx.spawn(at, n, air);
        RiftAtmosphere.blast(at, 10f, 0f);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                air ? RonovaSounds.BEAM_BLAST_AIR : RonovaSounds.BEAM_BLAST, SoundSource.PLAYERS, 0.6f, 1.35f + RND.nextFloat()*0.1f, RND, at.x, at.y, at.z));
    }

    /** Flying orbs: { pos, dir, (age, distance travelled, 0) }. */
    static List<Vec3[]> flyingOrbs() {
        // ORB_RANGE / ORB_SPEED is the flight time at 60 blocks/s, so a range of 48 gives 0.8 s. Orbs
        // past that time, or already burst, are left out.
        List<Vec3[]> out = new ArrayList<>();
        // Example third vector: an orb 0.25 s into flight gives (0.25, 15, 0), because 0.25 s at
        // 60 blocks/s is 15 blocks.
        for (FlyOrb o : ORBS) {
            double t = o.age();
            if (o.done || t > RonovaConfig.ORB_RANGE.get()/ORB_SPEED) continue;
            out.add(new Vec3[]{o.pos(t), o.dir, new Vec3(t, Math.min(t, RonovaConfig.ORB_RANGE.get()/ORB_SPEED) * ORB_SPEED, 0)});
        }
        return out;
    }

    /**
     * Full beam: full width, blast crown, haze and atmosphere burst, and the fire sound.
     */
    public static void onFire(ClientLevel level, AbilityFxPayload p) {
        startFire(p, true);
    }

    /** Quick fire: half-width beam without the blast. */
    public static void onFireQuick(ClientLevel level, AbilityFxPayload p) {
        startFire(p, false);
    }

    /**
     * Shared by both fire variants. The order matters: tFire, start, end and length must be set
     * before flight(), scheduleFlyby and the blast setup read them.
     */
    private static void startFire(AbilityFxPayload p, boolean full) {
        Cast cast = null;
        // The loop does not break, so the last unfired cast of this caster in the list is the one
        // reused.
        for (Cast c : CASTS)
            if (c.casterId == p.entityId() && c.tFire < 0) cast = c;
        // A fire with no charge before it still gets a cast, drawn from this moment with no charge
        // phase.
        if (cast == null) { cast = new Cast(p.entityId()); CASTS.add(cast); }
        cast.tFire = System.nanoTime();
        cast.start = p.pos();
        cast.end = p.aux();
        Vec3 d = cast.end.subtract(cast.start);
        // The length is kept at 0.5 or more, so flight() is never zero. Example: start (0,64,0)
        // and end (0,64,44) give length 44, dir (0,0,1) and a 0.2 s flight.
        cast.length = Math.max(0.5, d.length());
        cast.dir = d.normalize();
        cast.full = full;
        cast.w = full ? 1.0 : QUICK_W;
        if (full) {
            // blast crown sits on the struck surface when the beam hit a block
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.player != null) {
                // Casts a 2-block segment centred on the beam end, from end - dir to end + dir,
                // against block colliders only, ignoring fluids. If no level or player is loaded,
                // neither branch runs, and the cast keeps an upward normal with air false.
                BlockHitResult hit = mc.level.clip(new ClipContext(
                        cast.end.subtract(cast.dir.scale(1.0)), cast.end.add(cast.dir.scale(1.0)),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, mc.player));
                if (hit.getType() == HitResult.Type.BLOCK)
                    cast.setNormal(hit.getDirection().getUnitVec3());
                else cast.air = true; // airborne: the tip is the detonation point
            }
        }
        // Any charge streaks still homing to the hand are dropped when the beam fires, so fire
        // particles start from an empty list.
        cast.streaks.clear();
        // Must run after start, dir and length are set, because it projects the listener onto the
        // beam segment.
        scheduleFlyby(cast);
        // Only the local player's own shots are passed to AimAssist.
        if (Minecraft.getInstance().player != null && Minecraft.getInstance().player.getId() == cast.casterId)
            AimAssist.logShot(cast.start, cast.end);
        if (full) {
            // For the 44-block example, blastK = 0.2, so the haze and atmosphere burst are told
            // the beam arrives 0.2 s later.
            float blastK = (float) cast.flight(); // delay until the beam reaches the end
            OrbBlastFx.haze(cast.end, cast.normal, cast.air, 9.5f, blastK, 3.2f);
            RiftAtmosphere.blast(cast.end, 28f, blastK);
        }
        // FeatherFx gets both endpoints and BEAM_SPEED, so it can time its own effect to the beam
        // head.
        FeatherFx.onBeam(cast.start, cast.end, full, BEAM_SPEED);
        Minecraft mc = Minecraft.getInstance();
        // A full beam lets the charge sound keep playing alongside the fire sound.
        if (!full && cast.chargeSound != null) mc.getSoundManager().stop(cast.chargeSound); // quick cuts the charge
        mc.getSoundManager().play(new SimpleSoundInstance(
                full ? RonovaSounds.BEAM_FIRE : RonovaSounds.BEAM_QUICK, SoundSource.PLAYERS,
                full ? 1.0f : 1.0f, 0.94f + RND.nextFloat()*0.12f, RND, cast.start.x, cast.start.y, cast.start.z));
    }

    /** Approximate position of the caster's casting hand; falls back to the cast's
     *  recorded positions when the caster isn't a loaded living entity. */
    private static Vec3 hand(Cast c, float partial) {
        // Used every tick for homing targets and every frame for the charge position.
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(c.casterId);
        if (e instanceof LivingEntity le) {
            // The first-person offset needs camFwd, which stays null until the first render pass.
            // It is also skipped when another entity is the camera.
            if (e == mc.player && camFwd != null && mc.options.getCameraType().isFirstPerson()
                    && mc.getCameraEntity() == e) {
                // own first-person hand: offsets from the camera, scaled by the fov ratio
                return cam
                        .add(camFwd.scale(0.70))
                        .add(new Vec3(camRight.x, camRight.y, camRight.z).scale(0.32 * fovK))
                        .add(new Vec3(camUp.x, camUp.y, camUp.z).scale(-0.28 * fovK));
            }
            // other players and third person: in front of the eyes, to the right, a bit lower
            Vec3 eye = le.getEyePosition(partial), look = le.getViewVector(partial);
            double yaw = Math.toRadians(le.getViewYRot(partial));
            // A right vector in the horizontal plane built from yaw; yaw 0 gives (-1, 0, 0).
            Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            return eye.add(look.scale(0.7)).add(right.scale(0.32)).add(0, -0.28, 0);
        }
        // Falls back to the fire start, then the charge position, then the world origin.
        return c.start != null ? c.start : c.chargeAt != null ? c.chargeAt : Vec3.ZERO;
    }

    // ---------- client-tick FX spawning ----------

    /** Game-time tick so streak motion stays frame-rate independent. */
    private static void tick(Minecraft mc) {
        // Casts, orbs and ash ages come from System.nanoTime, so while paused their ages keep
        // advancing but no streak moves and nothing new spawns.
        if (mc.level == null || mc.isPaused()) return;
        // Flyby sounds, ash bodies and orbs are advanced first, then each cast is stepped and,
        // once done(), removed.
        tickFlybys(mc);
        tickAsh(mc.level);
        tickOrbs();
        Iterator<Cast> it = CASTS.iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            // Apart from onCharge and clear(), this is the only place casts leave the list.
            if (c.done()) { it.remove(); continue; }
            // Computed once per cast per tick, with partial 1, and shared by every homing streak
            // of that cast.
            Vec3 hand = hand(c, 1f);

            // advance + cull the streaks
            Iterator<Streak> si = c.streaks.iterator();
            while (si.hasNext()) {
                Streak s = si.next();
                // One tick is taken as 0.05 s (20 ticks per second), so streak ages and lives are
                // in seconds.
                s.age += 0.05;
                // A homing streak speeds up each tick, to min(9, speed * 1.05 + 0.3): a 4 block/s
                // streak becomes 4.5. It is then pointed straight at the hand.
                if (s.toHand) {
                    Vec3 to = hand.subtract(new Vec3(s.x, s.y, s.z));
                    double dist = to.length();
                    double sp = Math.min(9.0, Math.hypot(Math.hypot(s.vx, s.vy), s.vz) * 1.05 + 0.3);
                    // A streak is removed within 0.2 blocks, or within one tick's travel (0.45
                    // blocks at the 9 block/s cap), so it never overshoots and circles the hand.
                    if (dist < 0.2 || dist < sp * 0.05) { si.remove(); continue; } // reached the hand
                    Vec3 v = to.scale(sp / dist);
                    s.vx = v.x; s.vy = v.y; s.vz = v.z;
                }
                // Drag is applied once per tick, so a drag of 0.93 keeps about 0.93^20 = 0.23 of
                // the speed after one second. grav is in blocks/s², and a negative value makes a
                // streak rise.
                if (s.drag != 1f) { s.vx *= s.drag; s.vy *= s.drag; s.vz *= s.drag; }
                s.vy -= s.grav * 0.05;
                s.x += s.vx * 0.05; s.y += s.vy * 0.05; s.z += s.vz * 0.05;
                if (s.age >= s.life) si.remove();
            }

            double fa = c.fireAge();
            if (fa < 0) {
                // charge: streaks drawn into the hand
                double a = c.age();
                // Past 1.5 s an unfired cast spawns nothing more and stays only until done() drops
                // it at 3 s.
                if (a < CHARGE_S + FLARE_S) chargeParticles(mc.level, c, hand, a);
                continue;
            }
            double flight = c.flight();
            // For a 0.2 s flight, fire particles spawn until fa = 0.75.
            if (fa < flight + FIRE_HOLD + 0.1) // only while the beam is still visible
                fireParticles(mc.level, c, fa);
            // Called every tick from arrival on: the one-shot burst is guarded by c.burst, and the
            // later pieces are limited by blast age inside.
            if (c.full && c.blastAge() >= 0) blastParticles(mc.level, c, c.blastAge());
        }
    }

    /**
     * Builds a plain streak; everything not passed keeps the Streak defaults (STREAK texture,
     * alpha 1, no drag, no gravity, not dark).
     */
    private static Streak streak(Vec3 p, Vec3 v, float len, float width, double life,
                                 float r, float g, float b) {
        Streak s = new Streak();
        s.x = p.x; s.y = p.y; s.z = p.z;
        s.vx = v.x; s.vy = v.y; s.vz = v.z;
        s.len = len; s.width = width; s.life = life;
        s.r = r; s.g = g; s.b = b;
        return s;
    }

    /** A flame streak (FLAME texture). `headBase` puts the texture's base at the head.
     *  `dark` draws it in the dark pass. `wob` bends the streak in a wobbling arc. */
    private static Streak flame(Vec3 p, Vec3 v, float len, float width, double life,
                                float r, float g, float b, float alpha,
                                float wob, float wobFreq, boolean dark) {
        // headBase puts the flame texture's base at the moving head. The random phase keeps flames
        // spawned in the same tick from bending in step.
        Streak s = streak(p, v, len, width, life, r, g, b);
        s.tex = FLAME;
        s.headBase = true;
        s.alpha = alpha;
        s.wobAmp = wob;
        s.wobPhase = RND.nextFloat() * 6.28f;
        s.wobFreq = wobFreq;
        s.dark = dark;
        return s;
    }

    private static void chargeParticles(ClientLevel level, Cast c, Vec3 hand, double a) {
        // k is the charge progress from 0 to 1 over CHARGE_S. At k = 0.5 each tick spawns 5 bright
        // flames, 2 dark flames, 5 wisps and 3 world sparks, about 300 objects per second.
        double k = Math.min(1.0, a / CHARGE_S);
        boolean flare = a >= CHARGE_S;
        // flames drawn into the hand (counts ramp with k)
        int flames = flare ? 9 : 3 + (int) (4 * k);
        for (int i = 0; i < flames; i++) {
            Vec3 d = randomDir();
            double r = 1.4 + RND.nextDouble() * 1.6;
            double speed = 3.5 + RND.nextDouble() * 2.5;
            float hot = RND.nextFloat();
            // Spawned on a shell 1.4..3.0 blocks from the hand and moving inward at 3.5..6
            // blocks/s. The 2 s life is longer than the trip, so these usually end by reaching the
            // hand.
            Streak s = flame(hand.add(d.scale(r)), d.scale(-speed),
                    0.6f + RND.nextFloat() * 0.7f, 0.10f + RND.nextFloat() * 0.12f, 2.0,
                    1.0f, 0.04f + 0.16f * hot, 0.02f + 0.08f * hot, 0.5f,
                    0.06f + RND.nextFloat() * 0.1f, 9f + RND.nextFloat() * 8f, false);
            s.toHand = true;
            c.streaks.add(s);
        }
        // dark flames
        for (int i = 0; i < (flare ? 3 : 2); i++) {
            Vec3 d = randomDir();
            double r = 1.2 + RND.nextDouble() * 1.4;
            // Same inward motion as the bright flames, but dark is set so they are drawn in the
            // dark pass.
            Streak s = flame(hand.add(d.scale(r)), d.scale(-3.4),
                    0.5f + RND.nextFloat() * 0.6f, 0.09f + RND.nextFloat() * 0.09f, 2.0,
                    0.10f, 0.0f, 0.015f, 0.85f, 0.08f, 7f, true);
            s.toHand = true;
            c.streaks.add(s);
        }
        // thin wisps
        int n = 3 + (int) (4 * k);
        for (int i = 0; i < n; i++) {
            Vec3 d = randomDir();
            double r = 1.6 + RND.nextDouble() * 2.4;
            double speed = 4.0 + RND.nextDouble() * 3.0;
            Streak s = streak(hand.add(d.scale(r)), d.scale(-speed),
                    0.5f + RND.nextFloat() * 0.9f, 0.03f + RND.nextFloat() * 0.025f, 2.0,
                    1.0f, 0.15f + RND.nextFloat() * 0.3f, 0.12f + RND.nextFloat() * 0.2f);
            s.alpha = 0.7f;
            s.toHand = true;
            c.streaks.add(s);
        }
        // world sparks
        for (int i = 0; i < 3; i++) {
            Vec3 d = randomDir();
            double r = 0.6 + RND.nextDouble() * 1.8;
            Vec3 p = hand.add(d.scale(r));
            Vec3 v = d.scale(-(0.04 + RND.nextDouble() * 0.04));
            // Real world particles, not streaks: a slow inward drift with a small upward bias of
            // 0.01.
            level.addParticle(RonovaParticles.SPARK, p.x, p.y, p.z, v.x, v.y + 0.01, v.z);
        }
    }

    private static void fireParticles(ClientLevel level, Cast c, double fa) {
        // reach is the distance the beam head has travelled so far, capped at the beam length, so
        // particles only appear along the part already drawn.
        double reach = Math.min(c.length, fa * BEAM_SPEED);
        // denser burst until shortly after the beam arrives
        boolean burst = fa < c.flight() + 0.2;
        Vec3 view = viewSide(c);
        // quick fire uses the same bursts, scaled down to its width
        double w = c.w, beamR = BEAM_R * w;
        // dark flame tongues, mostly on the camera-facing sides of the beam
        int tongues = (int) ((burst ? 14 : 6) * w);
        for (int i = 0; i < tongues; i++) {
            double along = RND.nextDouble() * reach;
            // 60% of tongues sit on one of the two sides facing the camera; the rest go to a
            // random side around the beam.
            Vec3 side = RND.nextFloat() < 0.6 ? view.scale(RND.nextBoolean() ? 1 : -1) : randomPerp(c.dir);
            double rad = beamR * (0.6 + RND.nextDouble() * 0.5);
            Vec3 p = c.start.add(c.dir.scale(along)).add(side.scale(rad));
            double speed = 10 + RND.nextDouble() * 12;
            Streak s = flame(p, c.dir.scale(speed).add(side.scale(1.2 + RND.nextDouble() * 2.5)),
                    (float) w * (1.4f + RND.nextFloat() * 2.2f), (float) w * (0.10f + RND.nextFloat() * 0.14f), 0.22 + RND.nextDouble() * 0.2,
                    0.12f + RND.nextFloat() * 0.08f, 0f, 0.02f, 0.85f, 0.08f + RND.nextFloat() * 0.1f, 12f + RND.nextFloat() * 10f, true);
            c.streaks.add(s);
        }
        // bright forward flames
        for (int i = 0; i < (int) ((burst ? 6 : 2) * w); i++) {
            double along = RND.nextDouble() * reach;
            Vec3 side = randomPerp(c.dir);
            Vec3 p = c.start.add(c.dir.scale(along)).add(side.scale(beamR * (0.6 + RND.nextDouble() * 0.5)));
            Streak s = flame(p, c.dir.scale(14 + RND.nextDouble() * 10).add(side.scale(1.5)),
                    1f + RND.nextFloat() * 1.6f, 0.12f + RND.nextFloat() * 0.14f, 0.25 + RND.nextDouble() * 0.3,
                    1f, 0.08f + RND.nextFloat() * 0.12f, 0.25f + RND.nextFloat() * 0.2f, 0.7f, 0.1f, 12f, false);
            c.streaks.add(s);
        }
        // embers
        int dots = (int) ((burst ? 40 : 14) * w);
        for (int i = 0; i < dots; i++) {
            double along = RND.nextDouble() * reach;
            Vec3 side = randomPerp(c.dir);
            Vec3 p = c.start.add(c.dir.scale(along)).add(side.scale(RND.nextDouble() * 1.3 * w));
            double speed = 3 + RND.nextDouble() * 8;
            Streak s = streak(p, c.dir.scale(speed).add(side.scale(1 + RND.nextDouble() * 4)),
                    0f, 0.04f + RND.nextFloat() * 0.05f, 0.4 + RND.nextDouble() * 0.7,
                    1f, 0.25f + RND.nextFloat() * 0.45f, 0.20f + RND.nextFloat() * 0.35f);
            s.tex = FLASH;
            c.streaks.add(s);
        }
        // fast forward streaks
        int streaks = (int) ((burst ? 16 : 6) * w);
        for (int i = 0; i < streaks; i++) {
            double along = RND.nextDouble() * reach;
            Vec3 side = randomPerp(c.dir);
            Vec3 p = c.start.add(c.dir.scale(along)).add(side.scale(0.3 + RND.nextDouble() * 1.2));
            double speed = 18 + RND.nextDouble() * 14;
            Streak s = streak(p, c.dir.scale(speed).add(side.scale(1.5)),
                    1.8f + RND.nextFloat() * 3.0f, 0.03f + RND.nextFloat() * 0.03f, 0.25 + RND.nextDouble() * 0.35,
                    1f, 0.3f + RND.nextFloat() * 0.4f, 0.3f + RND.nextFloat() * 0.4f);
            s.alpha = 0.8f;
            c.streaks.add(s);
        }
        // world spark particles
        for (int i = 0; i < (int) ((burst ? 25 : 10) * w); i++) {
            double along = RND.nextDouble() * reach;
            Vec3 side = randomPerp(c.dir);
            Vec3 p = c.start.add(c.dir.scale(along)).add(side.scale(RND.nextDouble() * 0.8));
            Vec3 v = side.scale(0.04 + RND.nextDouble() * 0.1).add(c.dir.scale(0.1 + RND.nextDouble() * 0.25));
            level.addParticle(RonovaParticles.SPARK, p.x, p.y, p.z, v.x, v.y + 0.01, v.z);
        }
    }

    /** Blast palette: white, pink, red, magenta, violet, orange. */
    private static final float[][] BLAST_COLORS = {
            {1f, 0.95f, 0.95f}, {1f, 0.45f, 0.60f}, {1f, 0.08f, 0.18f},
            {1f, 0.15f, 0.75f}, {0.62f, 0.20f, 1f}, {1f, 0.72f, 0.40f}
    };

    private static float[] blastColor(int i) {
        // floorMod wraps any index, including negative ones, into the six colours; blastColor(7)
        // gives entry 1. Callers using 1 + nextInt(4) or 1 + nextInt(3) skip the white entry.
        return BLAST_COLORS[Math.floorMod(i, BLAST_COLORS.length)];
    }

    /** Blast origin: the beam end, lifted off the struck surface. */
    private static Vec3 blastCenter(Cast c) {
        // A ground blast centre sits 0.6 above the struck face and 0.1 back along the beam; an air
        // blast uses the beam tip as it is.
        return c.air ? c.end : c.end.add(c.normal.scale(0.6)).subtract(c.dir.scale(0.1));
    }

    private static double crownRadius(Cast c, double ba) {
        // Grows fast at first, then keeps a slow linear growth. Ground at ba = 0.5: 1 + 8.5 * (1 -
        // e^-1.5) + 0.7 = 8.30. Air at 0.5: 1 + 6.5 * (1 - e^-1.6) + 0.5 = 6.69.
        return c.air ? 1.0 + 6.5 * (1 - Math.exp(-ba * 3.2)) + 1.0 * ba
                : 1.0 + 8.5 * (1 - Math.exp(-ba * 3.0)) + 1.4 * ba;
    }

    private static double easeOut(double x) {
        // Cubic ease-out on a clamped input: easeOut(0.5) = 1 - 0.125 = 0.875, and any input of 1
        // or more gives 1.
        x = Math.max(0, Math.min(1, x));
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /**
     * Clamps to 0..1; used for all ramps and fades in this code.
     */
    private static double clamp01(double x) { return Math.max(0, Math.min(1, x)); }

    /**
     * The first call after arrival adds 680 streaks (150 + 120 + 200 + 40 + 30 + 140) at once.
     * Later calls add crown flames while ba < 1.3 and lingering specks while ba < 1.5.
     */
    private static void blastParticles(ClientLevel level, Cast c, double ba) {
        Vec3 p0 = blastCenter(c);
        if (!c.burst) { // one-shot detonation burst
            c.burst = true;
            Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                    c.air ? RonovaSounds.BEAM_BLAST_AIR : RonovaSounds.BEAM_BLAST, SoundSource.PLAYERS, 1f,
                    0.95f + RND.nextFloat() * 0.1f, RND, p0.x, p0.y, p0.z));
            // fast radial streaks
            for (int i = 0; i < 150; i++) {
                Vec3 d = randomDir();
                float[] col = blastColor(RND.nextInt(6));
                Streak s = streak(p0.add(d.scale(0.5)), d.scale(60 + RND.nextDouble() * 80),
                        1.5f + RND.nextFloat() * 2.5f, 0.05f + RND.nextFloat() * 0.06f, 0.9 + RND.nextDouble() * 0.6,
                        col[0], col[1], col[2]);
                s.drag = 0.93f;
                c.streaks.add(s);
            }
            // falling embers
            for (int i = 0; i < 120; i++) {
                Vec3 d = randomDir();
                float[] col = blastColor(RND.nextInt(6));
                // The extra push along the normal throws embers off the surface, and grav 4 then
                // pulls them down. In the air the normal stays (0,1,0), so the push is upward.
                Streak s = streak(p0.add(d.scale(0.8)), d.scale(24 + RND.nextDouble() * 56).add(c.normal.scale(5.0)),
                        0f, 0.08f + RND.nextFloat() * 0.1f, 1.4 + RND.nextDouble() * 1.0, col[0], col[1], col[2]);
                s.tex = FLASH; s.drag = 0.94f; s.grav = 4f;
                c.streaks.add(s);
            }
            // fine sparks
            for (int i = 0; i < 200; i++) {
                Vec3 d = randomDir();
                float[] col = blastColor(RND.nextInt(6));
                Streak s = streak(p0.add(d.scale(0.6)), d.scale(70 + RND.nextDouble() * 100).add(c.normal.scale(3.0)),
                        0f, 0.035f + RND.nextFloat() * 0.035f, 1.3 + RND.nextDouble() * 0.9, col[0], col[1], col[2]);
                s.tex = FLASH; s.drag = 0.95f; s.grav = 3f;
                c.streaks.add(s);
            }
            // flames, two of three dark
            for (int i = 0; i < 40; i++) {
                Vec3 d = randomDir();
                // i % 3 == 0 holds for 14 of the 40 indices, so 26 flames are dark.
                boolean dark = i % 3 != 0;
                float[] col = dark ? new float[]{0.14f, 0f, 0.03f} : blastColor(1 + RND.nextInt(4));
                Streak s = flame(p0.add(d.scale(1.2)), d.scale(10 + RND.nextDouble() * 12),
                        2f + RND.nextFloat() * 1.8f, 0.25f + RND.nextFloat() * 0.2f, 0.35 + RND.nextDouble() * 0.3,
                        col[0], col[1], col[2], dark ? 0.9f : 0.75f, 0.2f, 10f + RND.nextFloat() * 8f, dark);
                s.drag = 0.85f;
                c.streaks.add(s);
            }
            // dark flames thrown off the surface
            for (int i = 0; i < 30; i++) {
                Vec3 d = randomDir();
                // On a surface, the velocity is built in the blast's local frame: up to 6 blocks/s
                // sideways and 8..18 blocks/s along the normal, so these flames always leave the
                // surface.
                Vec3 v = c.air ? d.scale(10 + RND.nextDouble() * 8)
                        : c.frame(d.x * 6, 8 + Math.abs(d.y) * 10, d.z * 6);
                Streak s = flame(p0.add(d.scale(1.5)), v, 2.4f + RND.nextFloat() * 2f, 0.3f + RND.nextFloat() * 0.25f,
                        0.6 + RND.nextDouble() * 0.5, 0.12f, 0f, 0.025f, 0.9f, 0.25f, 7f + RND.nextFloat() * 6f, true);
                s.drag = 0.9f;
                c.streaks.add(s);
            }
            // slowly rising specks
            for (int i = 0; i < 140; i++) {
                Vec3 d = randomDir();
                float[] col = blastColor(1 + RND.nextInt(4));
                Streak s = streak(p0.add(d.scale(RND.nextDouble() * 2.5)), d.scale(20 + RND.nextDouble() * 44),
                        0f, 0.05f + RND.nextFloat() * 0.06f, 1.6 + RND.nextDouble() * 1.4, col[0], col[1], col[2]);
                s.tex = FLASH; s.drag = 0.93f; s.grav = -0.8f;
                c.streaks.add(s);
            }
        }
        // flames along the expanding crown
        if (ba < 1.3) {
            // Spawns on the current crown edge, so the flames ride outward with the ring drawn by
            // renderCrownRing.
            double ring = crownRadius(c, ba);
            for (int i = 0; i < (c.air ? 6 : 4); i++) {
                double a = RND.nextDouble() * Math.PI * 2;
                Vec3 sd = randomDir();
                // In the air the crown is a sphere of radius ring in a random direction; on a
                // surface it is a circle in the tangent plane, 0.5 below to 0.5 above the centre.
                Vec3 p = c.air ? p0.add(sd.scale(ring))
                        : p0.add(c.frame(Math.cos(a) * ring, -0.5 + RND.nextDouble(), Math.sin(a) * ring));
                Vec3 v = c.air ? sd.scale(6 + RND.nextDouble() * 5)
                        : c.frame(Math.cos(a) * 2, 6 + RND.nextDouble() * 5, Math.sin(a) * 2);
                boolean dark = RND.nextFloat() < 0.75f;
                Streak s = flame(p, v, 1.6f + RND.nextFloat() * 1.6f, 0.2f + RND.nextFloat() * 0.2f,
                        0.35 + RND.nextDouble() * 0.3, dark ? 0.12f : 1f, dark ? 0f : 0.1f, dark ? 0.025f : 0.3f,
                        dark ? 0.9f : 0.7f, 0.2f, 9f + RND.nextFloat() * 6f, dark);
                s.drag = 0.9f;
                c.streaks.add(s);
            }
        }
        // specks lingering over the blast area
        if (ba < 1.5) {
            for (int i = 0; i < 12; i++) {
                Vec3 d = randomDir();
                // The square root spreads the specks evenly over a disc of radius 8, instead of
                // bunching them at the centre.
                double r = 8 * Math.sqrt(RND.nextDouble());
                double a = RND.nextDouble() * Math.PI * 2;
                Vec3 p = c.air ? p0.add(d.scale(r))
                        : p0.add(c.frame(Math.cos(a) * r, Math.abs(d.y) * 2 * RND.nextDouble(), Math.sin(a) * r));
                float[] col = blastColor(1 + RND.nextInt(4));
                Streak s = streak(p, c.frame(d.x * 0.8, 2.5 + RND.nextDouble() * 3.5, d.z * 0.8), 0f,
                        0.04f + RND.nextFloat() * 0.05f, 1.4 + RND.nextDouble() * 1.2, col[0], col[1], col[2]);
                s.tex = FLASH;
                c.streaks.add(s);
            }
        }
    }

    /** Ash deaths: burning bodies that fall apart into flakes and embers. */
    private static final List<AshBody> ASH = new ArrayList<>();
    /**
     * Burn length in seconds. tickAsh stops spawning after it and removes the body 2.5 s later, so
     * its last streaks can finish.
     */
    private static final double ASH_S = 3.0;
    /** Ash sound budget: at most 4 sounds per 250 ms window. */
    private static long ashSoundWindow;
    private static int ashSounds;
    /** Total-streak guard for the ash spawns. */
    private static final int ASH_STREAK_CAP = 6000;

    /**
     * One burning body. Its position follows the entity while the entity dies, and its streak list
     * is stepped and drawn apart from the casts.
     */
    private static final class AshBody {
        /**
         * w and h are the body's width and height, at least 0.3 each, and set the spawn volume and
         * the flame ring size.
         */
        final int id; final long t0 = System.nanoTime(); Vec3 pos; final double w, h;
        boolean puff;
        float detail = 1f; // distance/crowd LOD for particle counts
        final long seed = RND.nextLong(); // stable per-body flame placement
        final List<Streak> streaks = new ArrayList<>();
        AshBody(int id, Vec3 pos, double w, double h) { this.id = id; this.pos = pos; this.w = w; this.h = h; }
        double age() { return (System.nanoTime() - t0) / 1e9; }
    }

    public static void onAsh(ClientLevel level, AbilityFxPayload p) {
        // A repeated ash for the same entity drops the old body, so an entity never has two.
        ASH.removeIf(b -> b.id == p.entityId()); // restart for the same entity
        // aux.x is the width and aux.y the height; both are kept at 0.3 or more so a zero size
        // still gives a visible body.
        AshBody body = new AshBody(p.entityId(), p.pos(),
                Math.max(0.3, p.aux().x), Math.max(0.3, p.aux().y));
        ASH.add(body);
        AshDeath.start(p.entityId());
        // sound budget: only bodies within 40 blocks, at most 4 per window
        double d = ashCam().distanceTo(p.pos());
        long now = System.nanoTime();
        if (now - ashSoundWindow > 250_000_000L) { ashSoundWindow = now; ashSounds = 0; }
        // Example: five bodies within 40 blocks arriving within 100 ms; the first four play a
        // sound and the fifth is silent.
        if (d < 40 && ashSounds < 4) {
            ashSounds++;
            Sfx.at(RonovaSounds.ASH, p.pos(), 0.6f);
        }
    }

    /** Per-body LOD: detail drops with distance, and further for bodies beyond the
     *  10 nearest. */
    private static void ashDetail() {
        // Only bodies still burning are ranked; bodies past ASH_S keep the detail they last had.
        // Example: the 15th nearest body at 30 blocks gets 0.4 * 0.35 = 0.14.
        List<AshBody> live = new ArrayList<>();
        for (AshBody b : ASH) if (b.age() <= ASH_S) live.add(b);
        Vec3 c = ashCam();
        live.sort(Comparator.comparingDouble(b -> b.pos.distanceToSqr(c)));
        for (int i = 0; i < live.size(); i++) {
            AshBody b = live.get(i);
            double d = Math.sqrt(b.pos.distanceToSqr(c));
            // Distance bands: under 20 blocks full detail, under 48 at 0.4, under 96 at 0.12, and
            // beyond that nothing new spawns.
            float k = d < 20 ? 1f : d < 48 ? 0.4f : d < 96 ? 0.12f : 0f;
            if (i >= 10) k *= i < 30 ? 0.35f : 0.1f;
            b.detail = k;
        }
    }

    private static Vec3 ashCam() {
        // Uses the camera position saved by the last render, then the player's eye, then the world
        // origin.
        if (cam != null) return cam;
        LocalPlayer pl = Minecraft.getInstance().player;
        return pl == null ? Vec3.ZERO : pl.getEyePosition();
    }

    /** Stochastic rounding so scaled counts stay right on average. */
    private static int scaled(int n, float k) {
        // Example: n = 18 and k = 0.14 give v = 2.52, so the count is 2, plus 1 more 52% of the
        // time, for 2.52 on average.
        float v = n * k; int i = (int) v;
        return i + (RND.nextFloat() < v - i ? 1 : 0);
    }

    private static void tickAsh(ClientLevel level) {
        // The LOD is refreshed before spawning so the counts below use this tick's distances.
        ashDetail();
        int streaks = 0;
        for (AshBody b : ASH) streaks += b.streaks.size();
        // The total is taken once before the loop, so every body in this tick gets the same
        // decision, even if the cap is crossed partway through.
        boolean full = streaks > ASH_STREAK_CAP; // streak budget spent: no new particles
        Iterator<AshBody> it = ASH.iterator();
        while (it.hasNext()) {
            AshBody b = it.next();
            double t = b.age();
            // At 5.5 s the body is dropped and AshDeath.end is called for its id, paired with the
            // AshDeath.start in onAsh.
            if (t > ASH_S + 2.5) { it.remove(); AshDeath.end(b.id); continue; }
            Entity e = level.getEntity(b.id);
            // follow the entity while it exists: non-living always, living only while dying
            if (e != null && !e.isRemoved() && (!(e instanceof LivingEntity le) || le.isDeadOrDying())) {
                b.pos = e.position();
            }
            Iterator<Streak> si = b.streaks.iterator();
            while (si.hasNext()) {
                Streak s = si.next();
                s.age += 0.05;
                if (s.drag != 1f) { s.vx *= s.drag; s.vy *= s.drag; s.vz *= s.drag; }
                s.vy -= s.grav * 0.05;
                s.x += s.vx * 0.05; s.y += s.vy * 0.05; s.z += s.vz * 0.05;
                if (s.age >= s.life) si.remove();
            }
            // After ASH_S only the existing streaks move; no new flakes or embers are spawned.
            if (t > ASH_S) continue;
            // The spawn height follows AshDeath.heightScale, so particles come from the part of
            // the body still standing.
            double hNow = b.h * AshDeath.heightScale(t);
            // dark flakes drifting up off the body
            int flakes = t < 0.35 || full ? 0
                    : scaled((int) (2 + 16 * clamp01((t - 0.35) / 1.2)), b.detail);
            for (int i = 0; i < flakes; i++) {
                Vec3 p = b.pos.add((RND.nextDouble() - 0.5) * b.w * 1.1,
                        RND.nextDouble() * hNow,
                        (RND.nextDouble() - 0.5) * b.w * 1.1);
                float g = 0.04f + RND.nextFloat() * 0.06f;
                Streak s = streak(p, new Vec3(RND.nextGaussian() * 0.4, 1 + RND.nextDouble() * 1.8, RND.nextGaussian() * 0.4),
                        0f, 0.035f + RND.nextFloat() * 0.05f, 1.2 + RND.nextDouble() * 1.0, g, g * 0.8f, g * 0.85f);
                s.tex = FLASH; s.dark = true; s.alpha = 0.9f; s.drag = 0.97f; s.grav = -0.3f;
                b.streaks.add(s);
            }
            // sparse rising embers
            int embers = t < 0.20 || full ? 0 : scaled((int) (1 + 5 * clamp01((t - 0.2) / 1.0)), b.detail);
            for (int i = 0; i < embers; i++) {
                Vec3 p = b.pos.add((RND.nextDouble() - 0.5) * b.w,
                        RND.nextDouble() * hNow,
                        (RND.nextDouble() - 0.5) * b.w);
                float[] col = blastColor(1 + RND.nextInt(3));
                Streak s = streak(p, new Vec3(RND.nextGaussian() * 0.5, 1.5 + RND.nextDouble() * 2, RND.nextGaussian() * 0.5),
                        0f, 0.025f + RND.nextFloat() * 0.03f, 0.8 + RND.nextDouble() * 0.8, col[0], col[1], col[2]);
                s.tex = FLASH; s.drag = 0.96f; s.grav = -0.4f;  // floats up
                b.streaks.add(s);
            }
            // final puff of ash and sparks near the ground
            if (!b.puff && t >= ASH_S - 0.15) {
                b.puff = true;
                int puffs = full ? 0 : scaled(80, b.detail), sparks = full ? 0 : scaled(30, b.detail);
                for (int i = 0; i < puffs; i++) {
                    Vec3 d = randomDir();
                    Vec3 p = b.pos.add(d.x * b.w * 0.4, 0.1 + Math.abs(d.y) * 0.4, d.z * b.w * 0.4);
                    float g = 0.04f + RND.nextFloat() * 0.07f;
                    Streak s = streak(p, new Vec3(d.x * (1.5 + RND.nextDouble() * 3), 0.5 + Math.abs(d.y) * 2.5,
                                    d.z * (1.5 + RND.nextDouble() * 3)),
                            0f, 0.05f + RND.nextFloat() * 0.07f, 1.2 + RND.nextDouble() * 1.2, g, g * 0.8f, g * 0.85f);
                    s.tex = FLASH; s.dark = true; s.alpha = 0.85f; s.drag = 0.93f; s.grav = -0.2f;
                    b.streaks.add(s);
                }
                for (int i = 0; i < sparks; i++) {
                    Vec3 d = randomDir();
                    float[] col = blastColor(1 + RND.nextInt(3));
                    Streak s = streak(b.pos.add(0, 0.3, 0), new Vec3(d.x * 3, 1 + Math.abs(d.y) * 3, d.z * 3),
                            0f, 0.03f + RND.nextFloat() * 0.03f, 0.9 + RND.nextDouble() * 0.8, col[0], col[1], col[2]);
                    s.tex = FLASH; s.drag = 0.94f; s.grav = -0.3f;
                    b.streaks.add(s);
                }
            }
        }
    }

    /** Ash body: dark flames around it in the dark pass, flash and glow in the light pass. */
    private static void renderAsh(PoseStack.Pose pose, VertexConsumer buf, AshBody b, float partial, boolean dark) {
        // The streaks are drawn in both passes, even after the burn, until the body is removed.
        double t = b.age();
        renderStreakList(pose, buf, b.streaks, partial, dark);
        if (t > ASH_S) return;
        double hNow = b.h * AshDeath.heightScale(t);
        Vec3 center = b.pos.add(0, hNow * 0.5, 0);
        // Reads cam, so this must only run inside a render pass.
        Vec3 tc = cam.subtract(center).normalize();
        if (dark) {
            // The dark flames fade in from 0.25 s to 0.55 s and fade out over the last 0.4 s of
            // the burn.
            float fa = (float) (clamp01((t - 0.25) / 0.3) * clamp01((ASH_S - t) / 0.4));
            if (fa <= 0) return;
            Vec3 up = new Vec3(0, 1, 0);
            int n = 7;
            for (int i = 0; i < n; i++) {
                // Seven flames evenly spaced, circling at 0.8 rad/s. The seed offset (remainder of
                // 7, which may be negative) turns each body's ring differently.
                double a = i * Math.PI * 2 / n + t * 0.8 + (b.seed % 7);
                double r = b.w * 0.55;
                // (i*37 + seed&15) % 4 / 3 picks one of 0, 1/3, 2/3 or 1, so each flame stands at
                // 5% to 30% of the current height. This is fixed per body and never flickers.
                Vec3 base = b.pos.add(Math.cos(a) * r, hNow * (0.05 + 0.25 * ((i * 37 + (int) (b.seed & 15)) % 4) / 3.0), Math.sin(a) * r);
                // The height is capped at 2.2 and pulses by -20%..+10%. Example: hNow = 1.8 gives
                // min(2.2, 1.68) = 1.68 before the pulse.
                double hh = Math.min(2.2, 0.6 + hNow * 0.6) * (0.8 + 0.3 * Math.sin(t * 7 + i * 1.9));
                fireSprite(pose, buf, base, up, hh * 0.7, hh, t * 12 + i * 2.3, fa * 0.95f);
            }
            return;
        }
        // initial flash
        if (t < 0.3) {
            // The flash starts at 0.7 alpha and falls linearly to zero at 0.3 s.
            float k = (float) (1 - t / 0.3);
            billboard(pose, buf, FLASH, center.add(tc.scale(b.w * 0.6)), (float) (b.h * 1.6), 0, 1, 0.1f, 0.2f, 0.7f * k);
        }
        // flickering glow while burning
        float glow = (float) (clamp01((t - 0.15) / 0.4) * clamp01((ASH_S - 0.1 - t) / 0.5));
        if (glow > 0) {
            // The glow ramps in over 0.4 s from 0.15 s, ends 0.1 s before ASH_S, and flickers by
            // ±15% at 11 rad/s.
            billboard(pose, buf, FLASH, center.add(tc.scale(b.w * 0.6)), (float) (Math.max(b.w, hNow) * 1.5),
                    0, 1, 0.06f, 0.15f, 0.25f * glow * (float) (0.85 + 0.15 * Math.sin(t * 11)));
        }
    }

    /** Unit vector perpendicular to the beam and the direction to the camera. */
    private static Vec3 viewSide(Cast c) {
        Minecraft mc = Minecraft.getInstance();
        // Without a render yet, falls back to the player's eye, then to a point one block above
        // the beam start.
        Vec3 camPos = cam != null ? cam
                : mc.player != null ? mc.player.getEyePosition() : c.start.add(0, 1, 0);
        Vec3 side = c.dir.cross(camPos.subtract(c.start));
        // When the camera lies on the beam line the cross product vanishes, so a random
        // perpendicular is used instead.
        return side.lengthSqr() < 1e-6 ? randomPerp(c.dir) : side.normalize();
    }

    private static Vec3 randomDir() {
        // An even spread of z over -1..1 with a random angle gives points spread evenly over the
        // unit sphere.
        double z = RND.nextDouble() * 2 - 1;
        double a = RND.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(1 - z * z);
        return new Vec3(r * Math.cos(a), z, r * Math.sin(a));
    }

    private static Vec3 randomPerp(Vec3 dir) {
        // The helper axis is swapped when dir is nearly vertical, so the cross product never
        // collapses.
        Vec3 any = Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 n1 = dir.cross(any).normalize();
        Vec3 n2 = dir.cross(n1).normalize();
        double a = RND.nextDouble() * Math.PI * 2;
        // n1 and n2 are an orthonormal pair perpendicular to dir, so any angle gives a unit vector
        // perpendicular to dir.
        return n1.scale(Math.cos(a)).add(n2.scale(Math.sin(a)));
    }

    // ---------- render ----------

    private static Vec3 cam;
    /**
     * The camera fields are set at the start of each render. Before the first render cam and
     * camFwd are null, and only hand, ashCam and viewSide check for that.
     */
    private static Vec3 camFwd;
    private static Vector3f camRight;
    private static Vector3f camUp;
    /** World-fov / hand-fov ratio for first-person hand offsets. */
    private static double fovK = 1.0;
    /** Depth-offset counter for stacked charge billboards. */
    private static int chargeLayer;
    /** When set, quads are emitted one-sided. */
    private static boolean single;

    private static RenderType fxType() {
        // glowType is built once here, before the type actually returned is chosen.
        if (glowType == null) glowType = LateGlow.late(
                RenderTypes.entityTranslucentCull(ATLAS));
        // FxTypes.transIris is used when it returns a type; otherwise the fallback is a soft type
        // without depth or culling.
        RenderType trans = FxTypes.transIris(ATLAS);
        if (trans != null) return trans;
        return FxTypes.softNoDepthNoCull(ATLAS);
    }

    private static boolean isWater(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // Coordinates are floored to the containing block, and the packed long is the key both for
        // the cache and for the fluid lookup.
        long key = BlockPos.asLong((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        Boolean w = WATER.get(key);
        if (w == null) {
            w = mc.level.getFluidState(BlockPos.of(key)).is(FluidTags.WATER);
            WATER.put(key, w);
        }
        return w;
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, or with all three lists empty, nothing is submitted and the camera fields
        // keep their last values.
        if (mc.level == null || (CASTS.isEmpty() && ASH.isEmpty() && ORBS.isEmpty())) return;
        WATER.clear();
        // The camera position, axes and fov ratio saved here are read by every drawing helper
        // during this frame's passes.
        CameraRenderState cs = ctx.levelState().cameraRenderState;
        float partial = cs.cameraEntityPartialTicks;
        cam = cs.pos;
        Quaternionf rot = cs.orientation;
        camRight = rot.transform(new Vector3f(1, 0, 0));
        camUp = rot.transform(new Vector3f(0, 1, 0));
        Vector3f fw = rot.transform(new Vector3f(0, 0, -1));
        camFwd = new Vec3(fw.x, fw.y, fw.z);
        // hand offsets follow the hand fov; rescale them to the world projection
        double tanWorld = cs.projectionMatrix != null && cs.projectionMatrix.m11() != 0
                ? 1f / cs.projectionMatrix.m11() : 1.0;
        double tanHand = Math.tan(Math.toRadians(cs.hudFov > 1f ? (double) cs.hudFov
                : mc.options.fov().get()) / 2.0);
        fovK = tanHand > 0.001 ? Math.max(0.5, Math.min(2.5, tanWorld / tanHand)) : 1.0;
        PoseStack ps = new PoseStack();
        // The submitted lambdas run over these copies, so adding or removing entries in the live
        // lists can't disturb a pass.
        List<Cast> snapshot = new ArrayList<>(CASTS);
        List<AshBody> ashSnap = new ArrayList<>(ASH);
        List<FlyOrb> orbSnap = new ArrayList<>(ORBS);
        // The muzzle star pass is submitted only while some cast has fa in [0, ANIME_S).
        boolean anyFlash = false;
        for (Cast c : snapshot) {
            double fa = c.fireAge();
            anyFlash |= fa >= 0 && fa < ANIME_S;
        }
        if (anyFlash) {
            boolean add = FxTypes.additiveIris();
            // animeAdd tells animeBillboard how to encode colour: premultiplied for the additive
            // type, plain alpha for the soft one.
            ctx.submitNodeCollector().order(8).submitCustomGeometry(ps,
                    add ? FxTypes.glowIris(ShieldFx.STAR_ADD) : FxTypes.softNoDepth(SHIELD_TEX), (pose, buf) -> {
                        animeAdd = add;
                        for (Cast c1 : snapshot) {
                            double fa1 = c1.fireAge();
                            if (fa1 >= 0 && fa1 < ANIME_S) renderAnimeStar(pose, buf, c1, fa1);
                        }
                        animeAdd = false;
                    });
        }
        RenderType mainType = fxType();
        boolean dense = FxTypes.shadersOn();
        // The main pass draws every dark and light layer (passes = 3) with single faces. With
        // shaders on, the buffer is wrapped in a PremulConsumer.
        ctx.submitNodeCollector().order(7).submitCustomGeometry(ps, mainType, (pose, buf) -> {
            single = true;
            try {
                drawAll(pose, dense ? new PremulConsumer(buf, true, 2.2f) : buf, snapshot, orbSnap, ashSnap,
                        partial, 3);
            } finally {
                single = false;
            }
        });
        // With shaders on, an extra additive pass redraws only the light layers (passes = 2) at a
        // lower gain.
        if (dense) {
            // extra additive pass for the light layers when shaders are on
            RenderType addType = FxTypes.glowIris(ATLAS);
            boolean addOne = FxTypes.noCull(addType);
            ctx.submitNodeCollector().order(7).submitCustomGeometry(ps, addType, (pose, buf) -> {
                single = addOne;
                try {
                    drawAll(pose, new PremulConsumer(buf, false, 0.55f).farBoost(0.017777778f), snapshot, orbSnap,
                            ashSnap, partial, 2);
                } finally {
                    single = false;
                }
            });
        }
        // drawAll skips charging casts, so they get their own passes here, submitted with order 9.
        boolean charging = false;
        for (Cast c : snapshot) charging |= c.fireAge() < 0;
        if (charging) {
            // charging casts draw after everything else
            ctx.submitNodeCollector().order(9).submitCustomGeometry(ps, mainType, (pose, buf0) -> {
                single = true;
                VertexConsumer buf = dense ? new PremulConsumer(buf0, true, 2.2f) : buf0;
                try {
                    // Each charging cast draws its dark layers before its light ones.
                    for (Cast c1 : snapshot) {
                        if (c1.fireAge() < 0) {
                            renderCast(pose, buf, c1, partial, true);
                            renderCast(pose, buf, c1, partial, false);
                        }
                    }
                } finally {
                    single = false;
                }
            });
            if (dense) {
                RenderType addType = FxTypes.glowIris(ATLAS);
                boolean addOne = FxTypes.noCull(addType);
                ctx.submitNodeCollector().order(9).submitCustomGeometry(ps, addType, (pose, buf) -> {
                    single = addOne;
                    try {
                        for (Cast c1 : snapshot) {
                            if (c1.fireAge() < 0) {
                                renderCast(pose, new PremulConsumer(buf, false, 0.55f), c1, partial, false);
                            }
                        }
                    } finally {
                        single = false;
                    }
                });
            }
        }
    }

    /** passes: bit 1 = dark layers, bit 2 = light layers. Charging casts are skipped. */
    private static void drawAll(PoseStack.Pose pose, VertexConsumer buf, List<Cast> snapshot, List<FlyOrb> orbSnap,
                                List<AshBody> ashSnap, float partial, int passes) {
        // Bit 1 selects dark layers and bit 2 light ones. Orbs follow the same bits, but ash is
        // drawn only when the dark bit is set, and then both of its halves are drawn together.
        boolean dark = (passes & 1) != 0;
        boolean light = (passes & 2) != 0;
        for (Cast c : snapshot) {
            if (c.fireAge() < 0) continue;
            if (dark) renderCast(pose, buf, c, partial, true);
            if (light) renderCast(pose, buf, c, partial, false);
        }
        for (FlyOrb o : orbSnap) {
            if (dark) renderOrb(pose, buf, o, true);
            if (light) renderOrb(pose, buf, o, false);
        }
        if (dark) {
            for (AshBody b : ashSnap) {
                renderAsh(pose, buf, b, partial, true);
                renderAsh(pose, buf, b, partial, false);
            }
        }
    }

    private static void renderCast(PoseStack.Pose pose, VertexConsumer buf, Cast c, float partial, boolean dark) {
        double fa = c.fireAge();
        // The cast's phase is decided by fireAge at draw time: below 0 it draws the charge,
        // otherwise the beam and blast.
        if (fa < 0) renderCharge(pose, buf, c, partial, dark);
        else renderFire(pose, buf, c, fa, dark);
    }

    private static void renderCharge(PoseStack.Pose pose, VertexConsumer buf, Cast c, float partial, boolean dark) {
        // In the light pass the hand is pushed 0.04 toward the camera, so light layers sit in
        // front of the dark ones.
        double a = c.age();
        Vec3 hand0 = hand(c, partial);
        Vec3 toCam = cam.subtract(hand0).normalize();
        chargeLayer = 0;
        Vec3 hand = hand0.add(toCam.scale(dark ? 0.0 : 0.04));
        double k = Math.min(1.0, a / CHARGE_S);
        double pulse = 1 + 0.07 * Math.sin(a * 32);
        // The orb grows with k^1.4 and pulses ±7%. At k = 0.5: 0.5^1.4 = 0.379, giving a size of
        // 0.18 + 0.19 = 0.37.
        float orbSize = (float) ((0.18 + 0.5 * Math.pow(k, 1.4)) * pulse);
        if (dark) {
            // Each layer() call nudges the next billboard 0.003 further toward the camera, so
            // stacked layers at the same spot don't z-fight.
            billboard(pose, buf, ORB, layer(hand, toCam), orbSize, (float) (a * 0.8), 1, 1, 1, 1);
            billboard(pose, buf, ORB, layer(hand, toCam), orbSize * 0.7f, (float) (-a * 1.3), 1, 1, 1, 0.8f);
            float haloD = (float) ((0.6 + 1.0 * k) * (1 + 0.12 * Math.sin(a * 9)));
            billboard(pose, buf, FLASH, layer(hand, toCam), haloD, 0, 0.58f, 0.03f, 0.15f, 0.5f + 0.3f * (float) k);
            renderStreaks(pose, buf, c, partial, true);
            return;
        }
        // contracting rings
        for (int i = 0; i < 3; i++) {
            // Each ring's t runs from 1 down to 0 every 0.625 s, shrinking its radius from 2.7 to
            // 0.5 while its alpha rises. The rings are offset by a third of a cycle; at a = 0,
            // ring 1 has t = 0.67 and radius 1.97.
            double t = 1 - (a * 1.6 + i * 0.33) % 1.0;
            float rad = (float) (0.5 + 2.2 * t);
            float al = (float) ((1 - t) * 0.3 * (0.4 + 0.6 * k));
            billboard(pose, buf, RING, layer(hand, toCam), rad * 2f, (float) (i * 1.1 + a), 1, 0.2f, 0.2f, al);
        }
        float halo = (float) ((0.4 + 0.5 * k) * (1 + 0.12 * Math.sin(a * 9)));
        billboard(pose, buf, FLASH, layer(hand, toCam), halo, 0, 1, 0.06f, 0.04f, 0.08f + 0.08f * (float) k);
        billboard(pose, buf, FLASH, layer(hand, toCam), orbSize * 1.1f, 0, 1, 0.15f, 0.12f, 0.6f);
        renderStreaks(pose, buf, c, partial, false);
        // f is 0 at 1.1 s and 1 at 1.5 s; an unfired cast keeps growing f until done() drops it.
        // Example f = 0.5: white = 0.83, and starSize = 3.5 * (1 + 0.45 * |sin(1.5π)|) = 5.08.
        if (a >= CHARGE_S) { // flare once fully charged
            double f = (a - CHARGE_S) / FLARE_S;
            float white = (float) Math.min(1, f / 0.6);
            float starSize = (float) (1.8 + 3.4 * f) * (float) (1 + 0.45 * Math.abs(Math.sin(f * Math.PI * 3)));
            float alpha = (float) Math.min(1, f * 4);
            Vec3 toC = cam.subtract(hand).normalize();
            Vec3 handF = hand.add(toC.scale(0.25));
            // The flare ring expands from 0.4 to 3.4 and fades out within the first 35% of the
            // flare.
            if (f < 0.35) {
                float rr = (float) (0.4 + f / 0.35 * 3.0);
                billboard(pose, buf, RING, layer(hand, toCam), rr * 2f, 0, 1, 0.4f, 0.4f, (float) (0.6 * (1 - f / 0.35)));
            }
            billboard(pose, buf, STAR, handF, starSize * 0.6f, (float) (0.785 - f * 0.3), 1, 0.55f, 0.55f, alpha * 0.85f);
            billboard(pose, buf, STAR, handF, starSize, (float) (f * 0.35), 1, 1, 1, alpha);
            billboard(pose, buf, FLASH, handF, 0.6f + 1.4f * white, 0, 1, 1, 1, white);
        }
    }

    /** Nudges each successive charge layer slightly toward the camera. */
    private static Vec3 layer(Vec3 p, Vec3 toCam) {
        // Raises chargeLayer after use, so the nth layer sits n * 0.003 blocks closer to the
        // camera.
        return p.add(toCam.scale(0.003 * chargeLayer++));
    }

    private record Streak0() {}

    /** A single spark/flame streak with its own integrator state. */
    private static final class Streak {
        /**
         * Position and velocity are in blocks and blocks per second; velocity also sets the drawn
         * direction.
         */
        double x, y, z;
        double vx, vy, vz;
        /**
         * A len of 0 or less makes the streak a point billboard of edge 2 * width.
         */
        float len, width;
        float r, g, b;
        float alpha = 1f;
        /**
         * Both in seconds; every tick adds 0.05 to age, and the streak is removed once age reaches
         * life.
         */
        double age, life;
        Region tex = STREAK;
        /**
         * toHand streaks are steered each tick and use a fade-in alpha; headBase flips the texture
         * toward the head; dark picks the pass.
         */
        boolean toHand, headBase, dark;
        /**
         * A per-tick multiplier on velocity; 1 skips it. grav is subtracted from vy times 0.05
         * each tick.
         */
        float drag = 1f;
        float grav;
        /**
         * wobAmp above 0 draws the streak as a bent ribbon. The bend swings by wobAmp * sin(age *
         * wobFreq + wobPhase), on a side fixed by wobPhase.
         */
        float wobAmp, wobPhase, wobFreq;
    }

    /** One beam cast: charge, fire and blast timing plus its streaks. */
    private static final class Cast {
        /**
         * Every cast-timed value is derived from t0 and tFire through nanoTime, so a cast needs no
         * per-tick timer.
         */
        final int casterId;
        final long t0 = System.nanoTime();
        /**
         * -1 until fired; fireAge() reports -1 while unfired, which is how every caller tells
         * charge from fire.
         */
        long tFire = -1;
        Vec3 start, end, dir;
        Vec3 chargeAt;
        double length;
        /** 0.5 quick fire / 1.0 full beam: scales the visual width. */
        double w = 1.0;
        boolean full = true;
        /**
         * Set by blastParticles when it spawns the one-shot burst, so the burst and its sound
         * happen once per cast.
         */
        boolean burst;
        Vec3 normal = new Vec3(0,1,0); // blast orientation (struck surface normal)
        boolean air; // beam ended in mid-air: the tip is the detonation point
        SoundInstance chargeSound;
        /**
         * Kept orthonormal with normal by setNormal; frame() maps surface-local x and z onto these
         * axes.
         */
        Vec3 t1 = new Vec3(1,0,0), t2 = new Vec3(0,0,1); // blast-plane axes (set with normal)
        final long seed = RND.nextLong(); // stable per-blast randomness
        final List<Streak> streaks = new ArrayList<>();
        Cast(int casterId) { this.casterId = casterId; }

        double age() { return (System.nanoTime() - t0) / 1e9; }
        double fireAge() { return tFire < 0 ? -1 : (System.nanoTime() - tFire) / 1e9; }
        double flight() { return length / BEAM_SPEED; }
        /**
         * Negative before the beam arrives: with a 0.2 s flight, fa = 0.1 gives -0.1.
         */
        double blastAge() { return fireAge() - flight(); }

        boolean done() {
            // An unfired charge is dropped after 3 s.
            if (tFire < 0) return age() > 3.0; // charge never fired
            // A full cast lives until flight + 2.6 s, a quick one until flight + 1.8 s. The
            // 44-block full beam ends at 2.8 s.
            double tail = full ? Math.max(1.8, 2.6) : 1.8;
            return fireAge() > flight() + tail;
        }

        /** A surface-local point -> world offset (x/z in the blast plane, y along the normal). */
        Vec3 frame(double x, double y, double z) {
            // y runs along the normal, so frame(r, 0, 0) lies on the struck surface and frame(0,
            // h, 0) stands h above it.
            return t1.scale(x).add(normal.scale(y)).add(t2.scale(z));
        }

        /** Orient the blast to a struck surface (builds the tangent plane). */
        void setNormal(Vec3 n) {
            // Example: normal (0,1,0) uses the helper axis (1,0,0), giving t1 = (0,0,-1) and t2 =
            // (-1,0,0).
            normal = n.normalize();
            Vec3 any = Math.abs(normal.y) < 0.9 ? new Vec3(0,1,0) : new Vec3(1,0,0);
            t1 = normal.cross(any).normalize();
            t2 = normal.cross(t1).normalize();
        }

        /** Stable per-index pseudo-random in [0,1). */
        double rnd(int i) {
            // Mixes the cast seed with the index through multiply and shift-xor steps, then scales
            // the top 53 bits by 2^-53 into [0,1). The same cast and index always give the same
            // value, so blast layouts don't jump between frames. Callers keep separate index
            // ranges (100+, 200+, 800+ and so on) per feature.
            long h = seed + i * -7046029254386353131L;
            h = (h ^ (h >>> 30)) * -4658895280553007687L;
            h = (h ^ (h >>> 27)) * -7723592293110705685L;
            h ^= h >>> 31;
            return (h >>> 11) * 0x1.0p-53;
        }

        Vec3 rndDir(int i) {
            // Two independent values, at i and i + 7919, pick height and angle. The same
            // even-sphere spread is used as randomDir, but repeatable per cast.
            double z = rnd(i) * 2 - 1;
            double a = rnd(i + 7919) * Math.PI * 2;
            double r = Math.sqrt(1 - z * z);
            return new Vec3(r * Math.cos(a), z, r * Math.sin(a));
        }
    }

    // ---------- registration ----------

    public static void register() {
        // Without these three hooks nothing here runs: no geometry, no screen flash, no tick.
        LevelRenderHooks.onCollectSubmits(BeamFx::render);
        Services.Client.HOOKS.addHudLayer(Ronova.id("beam_flash"), BeamFx::hudFlash);
        Services.Client.HOOKS.onClientTick(BeamFx::tick);
    }

    /**
     * Drops every cast, orb, throw time and ash body at once, for example when the level changes.
     */
    public static void clear() { CASTS.clear(); ORBS.clear(); ORB_ARM.clear(); ASH.clear(); }

    // ---------- flying orb ----------

    private static final class FlyOrb {
        /**
         * One thrown orb. Its position is computed from start, dir and age, so it needs no
         * per-tick motion.
         */
        final int casterId;
        final Vec3 start;
        final Vec3 dir;
        final long t0 = System.nanoTime();
        boolean done;
        long tDone;
        /** Trail streaks; the orb is only removed once these have died out. */
        final List<Streak> streaks = new ArrayList<>();
        FlyOrb(int casterId, Vec3 start, Vec3 dir) { this.casterId = casterId; this.start = start; this.dir = dir; }
        double age() { return (System.nanoTime() - t0) / 1e9; }
        /**
         * The time is capped at range / speed, so the orb stops at maximum range. With a range of
         * 48 the cap is 0.8 s, and at t = 1 it sits 48 blocks out.
         */
        Vec3 pos(double t) { return start.add(dir.scale(Math.min(t, RonovaConfig.ORB_RANGE.get()/ORB_SPEED) * ORB_SPEED)); }
    }

    private static void tickOrbs() {
        Iterator<FlyOrb> it = ORBS.iterator();
        while (it.hasNext()) {
            FlyOrb o = it.next();
            double t = o.age();
            updateStreaks(o.streaks);
            // An orb is kept while its trail still has streaks, or for up to 0.5 s past its flight
            // time if it never hit anything.
            if ((o.done || t > RonovaConfig.ORB_RANGE.get()/ORB_SPEED + 0.5) && o.streaks.isEmpty()) it.remove();
        }
    }

    /** Drag, gravity and lifetime for streaks that don't home to the hand. */
    private static void updateStreaks(List<Streak> list) {
        // The same fixed 0.05 s step, drag, gravity and expiry as the cast and ash loops, without
        // homing.
        Iterator<Streak> si = list.iterator();
        while (si.hasNext()) {
            Streak s = si.next();
            s.age += 0.05;
            if (s.drag != 1f) { s.vx *= s.drag; s.vy *= s.drag; s.vz *= s.drag; }
            s.vy -= s.grav * 0.05;
            s.x += s.vx * 0.05; s.y += s.vy * 0.05; s.z += s.vz * 0.05;
            if (s.age >= s.life) si.remove();
        }
    }

    private static void renderOrb(PoseStack.Pose pose, VertexConsumer buf, FlyOrb o, boolean dark) {
        // The trail is drawn even after the orb is done, so it fades out where it ended.
        renderStreakList(pose, buf, o.streaks, 0f, dark);
        // Done orbs and orbs beyond their flight time draw only their trail.
        if (o.done) return;
        double t = o.age();
        if (t > RonovaConfig.ORB_RANGE.get().doubleValue()/ORB_SPEED) return;
        Vec3 p = o.pos(t);
        Vec3 tc = cam.subtract(p).normalize();
        float in = (float) clamp01(t / 0.06);
        float pulse = (float) (1 + 0.12 * Math.sin(t * 40) + 0.06 * Math.sin(t * 17));
        if (dark) return;
    }

    private static void renderFire(PoseStack.Pose pose, VertexConsumer buf, Cast c, double fa, boolean dark) {
        // Example with a 0.2 s flight: at fa = 0.1 the drawn beam reaches 22 blocks.
        double reach = Math.min(c.length, fa * BEAM_SPEED);
        // hold after arrival, then fade out
        double hold = c.flight() + FIRE_HOLD;
        float gone = fa < hold ? 0 : (float) Math.min(1, (fa - hold) / FIRE_FADE);
        // gone runs from 0 to 1 over FIRE_FADE after the hold. At gone = 0.5, fade = sqrt(1 -
        // 0.5^2.2) = 0.88, while the width factor thinK = 0.5^1.4 = 0.38 shrinks faster.
        float fade = (float) Math.sqrt(Math.max(0, 1 - Math.pow(gone, 2.2)));
        // the beam thins while it fades
        thinK = (float) Math.pow(1 - gone, 1.4);
        double br = BEAM_R * c.w * thinK;
        // The core keeps at least 12% of its width while the outer body thins to nothing.
        double cr = CORE_R * c.w * Math.max(0.12, thinK);
        // 1.0 for a full beam and 0.725 for a quick one; it scales the muzzle, head and swept
        // flames.
        float mz = (float) (0.45 + 0.55 * c.w); // muzzle scale
        if (dark) {
            if (fade > 0) {
                // The dark layers are offset away from the camera (subtract tc) and the light core
                // toward it (add tc), so the bright spine shows in front of the dark body.
                Vec3 start = c.start, end = start.add(c.dir.scale(reach));
                double pulse = 1 + 0.10 * Math.sin(fa * 52) + 0.05 * Math.sin(fa * 23);
                double scroll = fa * 9.0;
                Vec3 tc = cam.subtract(start.add(c.dir.scale(reach * 0.5))).normalize();
                // dark body: haze layers, core, then the flame shells
                PremulConsumer.body = true;
                ribbonTiled(pose, buf, HAZE, start.subtract(tc.scale(0.45)),
                        end.subtract(tc.scale(0.45)), br * 1.4, 8.0, scroll * 0.5 + 0.61, 0.42f, 0.02f, 0.10f, 0.75f * fade);
                ribbonTiled(pose, buf, HAZE, start.subtract(tc.scale(0.30)),
                        end.subtract(tc.scale(0.30)), br * 1.1 * pulse, 6.0, scroll, 0.50f, 0.03f, 0.13f, 0.8f * fade);
                ribbonTiled(pose, buf, CORE, start.subtract(tc.scale(0.15)), end.subtract(tc.scale(0.15)),
                        br * 0.85 * pulse, 8.0, 0.0, 0.6f, 0.04f, 0.16f, 0.9f * fade);
                // Two camera-facing shells (seeds 0 and 5) and one ring of six rotating sheets
                // (seed 2). The different seeds start them on different frames and scroll offsets.
                renderFireShell(pose, buf, c, reach, fa, fade, 0.7, 1.0, 1.0, 0.20f, 0, true);
                renderFireShell(pose, buf, c, reach, fa, fade, 0.55, 0.65, 1.7, 0.34f, 5, true);
                renderFireShell(pose, buf, c, reach, fa, fade, 0.7, 0.9, 1.0, 0.20f, 2, false);
                PremulConsumer.body = false;
            }
            // The dark blast starts at arrival and is drawn even after the beam has faded.
            if (c.full && fa >= c.flight()) renderBlast(pose, buf, c, c.blastAge(), true);
            renderStreaks(pose, buf, c, 0f, true);
            return;
        }
        // Once the beam is gone, only the blast and the streaks are left in the light pass.
        if (fade <= 0) {
            if (c.full) renderBlast(pose, buf, c, c.blastAge(), false);
            renderStreaks(pose, buf, c, 0f, false);
            return;
        }

        Vec3 start = c.start, end = start.add(c.dir.scale(reach));
        // two beating sine phases make the beam flicker
        double pulse = 1 + 0.10 * Math.sin(fa * 52) + 0.05 * Math.sin(fa * 23);

        double scroll = fa * 9.0;
        Vec3 tc = cam.subtract(start.add(c.dir.scale(reach * 0.5))).normalize();
        PremulConsumer.body = true;
        // glowing core
        ribbonTiled(pose, buf, CORE, start.add(tc.scale( 0.15)), end.add(tc.scale( 0.15)),
                cr * 0.8 * pulse, 8.0, 0, 1f, 0.20f, 0.25f, 0.65f * fade);
        // hot near-white spine
        ribbonTiled(pose, buf, CORE, start.add(tc.scale( 0.30)), end.add(tc.scale( 0.30)),
                cr * 0.5 * pulse, 8.0, 0, 1f, 0.95f, 0.95f, 1.0f * fade);
        PremulConsumer.body = false;
        renderStreaks(pose, buf, c, 0f, false);


        // muzzle flash at discharge
        if (fa < 0.15) {
            float kk = (float) (1 - fa / 0.15);
            billboard(pose, buf, FLASH, start.add(tc.scale(0.4)), mz * (2.2f + 3.0f * kk), 0, 1, 1, 1, 1f);
            billboard(pose, buf, STAR, start.add(tc.scale(0.45)), mz * (4.0f + 3.0f * kk), (float) (fa * 3), 1, 1, 1, 1f);
            float rr = (float) (0.5 + fa / 0.15 * 2.5);
            ringQuad(pose, buf, start, c.dir, rr, 1, 0.5f, 0.5f, kk * 0.5f);
        }
        // The steady muzzle glow fades out over 0.45 s.
        float muzzle = (float) Math.max(0, 1 - fa / 0.45);
        billboard(pose, buf, FLASH, start.add(tc.scale(0.4)), mz * 1.6f * (float) pulse, (float) fa, 1, 0.6f, 0.55f, 0.7f * muzzle * fade);
        billboard(pose, buf, STAR, start.add(tc.scale(0.45)), mz * 3.2f * (float) pulse, (float) (fa * 2), 1, 0.85f, 0.85f, 0.9f * muzzle * fade);
        // effects that only exist on the full beam
        if (c.full && fa < FULL_FLASH_S) renderFullFlash(pose, buf, c, fa);
        // Until arrival the head is drawn at the moving end; afterwards the landing branch takes
        // over.
        boolean flying = fa < c.flight();

        Vec3 headTc = cam.subtract(end).normalize();
        if (flying) {
            // beam head
            Vec3 tip = end.add(c.dir.scale(1.6*mz));
            Vec3 baseP = end.subtract(c.dir.scale(1.2*mz));
            taperRibbon(pose, buf, CORE, baseP.add(headTc.scale(0.2)), tip.add(headTc.scale(0.2)), br*0.9, 0.02, 1, 0.25f, 0.30f, 0.85f*fade);
            taperRibbon(pose, buf, CORE, baseP.add(headTc.scale(0.35)), tip.add(headTc.scale(0.35)), cr*0.9, 0.01, 1, 1f, 1f, 1f*fade);
            billboard(pose, buf, FLASH, tip.add(headTc.scale(0.5)), 1.4f*mz * (float) pulse, 0, 1, 1, 1, 1f*fade);
            billboard(pose, buf, STAR, tip.add(headTc.scale(0.55)), 2.8f*mz, (float) (fa * 6), 1, 0.9f, 0.9f, 0.9f*fade);
            // flames swept back from the head
            Vec3 any = Math.abs(c.dir.y) < 0.9 ? new Vec3(0,1,0) : new Vec3(1,0,0);
            Vec3 n1 = c.dir.cross(any).normalize(), n2 = c.dir.cross(n1).normalize();
            // Nine flames spaced around the beam axis, the whole set turning at 2.5 rad/s. Each is
            // a three-point ribbon from the head back to a tail 4.5..7 blocks behind (times mz),
            // spreading outward.
            for (int i = 0; i < 9; i++) {
                double ang = i * Math.PI * 2 / 9 + fa * 2.5, wob = Math.sin(fa * 14 + i * 1.9);
                Vec3 out = n1.scale(Math.cos(ang)).add(n2.scale(Math.sin(ang)));
                double len = 4.5+2.5*(0.5+0.5*Math.sin(fa*9+i*2.3)), spread = 1.4+0.5*wob;
                len *= mz; spread *= mz; // quick fire: shorter flames
                Vec3 root = end.subtract(c.dir.scale(0.3)).add(out.scale(0.25));
                Vec3 mid = end.subtract(c.dir.scale(len*0.45)).add(out.scale(spread*0.7));
                Vec3 tail = end.subtract(c.dir.scale(len)).add(out.scale(spread*1.1+0.3*wob));
                Vec3[] pts = {tail.add(headTc.scale(0.1)), mid.add(headTc.scale(0.1)), root.add(headTc.scale(0.1))};
                float w = mz*(0.12f+0.1f*(i%3));
                float[] ws = {w*0.3f, w, w*0.8f};
                float[] us = {1f, 0.5f, 0f};
                float bright = 0.75f+0.25f*(i%2);
                polyRibbon(pose, buf, FLAME, pts, ws, us, bright, 0.04f*bright, 0.12f*bright, 0.8f*fade);
            }
        } else {
            // landed
            if (c.full) renderBlast(pose, buf, c, c.blastAge(), false);
            else {
                // quick fire: small flash and rings at the end point
                billboard(pose, buf, FLASH, end.add(headTc.scale(0.3)), 2.4f*(float) pulse, (float) -fa, 1, 0.6f, 0.55f, 0.5f*fade);
                billboard(pose, buf, STAR, end.add(headTc.scale(0.35)), 2.6f, (float) (-fa * 3), 1, 0.7f, 0.7f, 0.5f*fade);
                // Two rings, half a cycle apart, each cycling every 1/2.2 = 0.45 s: they slide up
                // to 3 blocks back from the end, grow from 0.7 to 3.7 and fade.
                for (int i = 0; i < 2; i++) {
                    double t = (fa * 2.2 + i * 0.5) % 1.0;
                    Vec3 center = end.subtract(c.dir.scale(t * 3.0));
                    float rad = (float) (0.7 + t * 3.0);
                    float al = (float) ((1 - t) * 0.45) * fade;
                    ringQuad(pose, buf, center, c.dir, rad, 1, 0.3f, 0.35f, al * 0.5f);
                }
            }
        }
    }

    /**
     * The muzzle star lasts 0.75 s after firing.
     */
    private static final double ANIME_S = 0.75;
    /** Beam thinning factor while fading, shared with the flame shell. */
    private static float thinK = 1f;
    private static final float ANIME_FULL = 8.5f, ANIME_QUICK_K = 0.5f; // star size; quick fire is half-size
    /**
     * Beyond this distance the muzzle star is enlarged instead of pose-scaled, so it stays visible
     * from far away.
     */
    private static final double SNIPER_D = 30.0;
    /**
     * Cosines of 6 and 12 degrees; cone() compares the eye's angle off the beam axis against them.
     */
    private static final double CONE_IN  = Math.cos(Math.toRadians(6));   // full star inside this
    private static final double CONE_OUT = Math.cos(Math.toRadians(12));  // fades out by this
    private static final double FULL_FLASH_S = 0.6;

    /** Whole-texture region used when the star is drawn additively. */
    private static final Region STAR_ADD_FULL = new Region(0, 0, 1024, 1536);
    /**
     * True only inside the muzzle-star pass, and only when it uses the additive type.
     */
    private static boolean animeAdd; // additive star pass

    private static void animeBillboard(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, float size, float angle,
                                       float r, float g, float b, float a) {
        // Additive blending ignores alpha, so the colour is premultiplied and alpha set to 1; the
        // whole-texture region is used in that case.
        if (animeAdd) billboard(pose, buf, STAR_ADD_FULL, c, size, angle, r * a, g * a, b * a, 1f);
        else billboard(pose, buf, ANIME_STAR, c, size, angle, r, g, b, a);
    }

    /** Muzzle star seen when looking down the beam: opens with an overshoot, spins
     *  and shrinks away. */
    private static void renderAnimeStar(PoseStack.Pose pose0, VertexConsumer buf, Cast c, double fa) {
        // Only drawn for a viewer inside the cone in front of the muzzle. Example at 9 degrees off
        // axis: k = (0.98769 - 0.97815)/(0.99452 - 0.97815) = 0.58, and smoothstep gives a cone
        // value of 0.62.
        Vec3 p = flashPoint(c);
        Vec3 tc = cam.subtract(p).normalize();
        double d = cam.distanceTo(p);
        float cone = cone(c, cam);
        if (cone <= 0.01f) return;
        // far goes from 0 at 30 blocks to 1 at 150 blocks and shifts the back star's tint toward
        // white.
        float far = (float) Math.max(0, Math.min(1, (d - SNIPER_D) / 120.0));
        boolean farSz = d > SNIPER_D;
        // At 60 blocks szK = 2^1.1 = 2.14. Closer than 30 blocks the size stays 1, and the pose is
        // scaled by nearK instead.
        float szK = farSz ? (float) Math.pow(d / SNIPER_D, 1.1) : 1f;
        PoseStack.Pose pose = farSz ? pose0 : scaledAt(pose0, p, nearK(d));
        float t = (float) (fa / ANIME_S);
        float open = fa < 0.07 ? (float) (fa / 0.07) : 1f;
        // For the first 0.07 s the star opens quadratically. After that it rings around 1 with a
        // damped cosine: 0.1 s after opening, 1 + 0.25 * e^-1.4 * cos(3) = 0.94.
        float overshoot = fa < 0.07 ? open * open
                : 1f + 0.25f * (float) Math.exp(-(fa - 0.07) * 14.0) * (float) Math.cos((fa - 0.07) * 30.0);
        float shrink = (float) Math.pow(Math.max(0f, 1f - t), 0.85);
        float base = c.full ? ANIME_FULL : ANIME_FULL * ANIME_QUICK_K;
        base *= szK;
        float size = base * overshoot * shrink * (0.5f + 0.5f * cone);
        shrink *= cone;
        // The spin eases out to 2.4 rad over the star's life; the back star turns the other way at
        // 0.6 of that rate.
        float spin = 2.4f * (1f - (float) Math.pow(1f - t, 3.0));
        animeBillboard(pose, buf, p.add(tc.scale(0.9)), size * 1.35f, 0.39f - spin * 0.6f, 1, 0.3f + 0.7f * far,
                0.4f + 0.6f * far, Math.min(1f, 1.4f * shrink));
        animeBillboard(pose, buf, p.add(tc.scale(1.0)), size, spin, 1, 1, 1, Math.min(1f, 1.6f * shrink));
        // late glint
        float w = (float) ((fa - 0.45) / 0.25);
        if (w > 0 && w < 1) {
            float ws = base * 0.4f * (float) Math.sin(w * Math.PI);
            animeBillboard(pose, buf, p.add(tc.scale(1.05)), ws, 0.785f + w * 1.5f, 1, 0.95f, 0.97f,
                    cone * (float) Math.sin(w * Math.PI));
        }
    }

    /**
     * A sound position and pitch waiting to be played once nanoTime reaches atNs.
     */
    private record Flyby(long atNs, Vec3 pos, float pitch) {}

    private static final List<Flyby> FLYBYS = new ArrayList<>();
    private static final double FLYBY_R = 40.0;
    /**
     * The flyby sound is timed to start this many seconds before the beam head passes the closest
     * point.
     */
    private static final double FLYBY_PEAK = 0.5;

    /** Schedules a fly-by sound for other players' beams passing near the listener. */
    private static void scheduleFlyby(Cast c) {
        Minecraft mc = Minecraft.getInstance();
        // Only other players' beams; the local caster never hears a flyby of their own shot.
        if (mc.player == null || mc.player.getId() == c.casterId) return;
        Vec3 ear = mc.gameRenderer.mainCamera().position();
        // The listener is projected onto the beam, and the distance is clamped to the segment.
        double along = Math.max(0, Math.min(c.length, ear.subtract(c.start).dot(c.dir)));
        Vec3 p = c.start.add(c.dir.scale(along));
        // Skipped when the closest point is under 4 blocks from the muzzle, or more than 40 blocks
        // from the listener.
        if (along < 4 || p.distanceTo(ear) > FLYBY_R) return;
        // Example: along = 66 gives 0.3 - 0.5 = -0.2 s. Any closest point nearer than 110 blocks
        // is already due, so it plays on the next tick.
        long at = System.nanoTime() + (long) ((along / BEAM_SPEED - FLYBY_PEAK) * 1e9);
        FLYBYS.add(new Flyby(at, p, c.full ? 1f : 1.25f));
    }

    private static void tickFlybys(Minecraft mc) {
        // Due entries are played and removed; later ones stay for a later tick.
        long now = System.nanoTime();
        Iterator<Flyby> it = FLYBYS.iterator();
        while (it.hasNext()) {
            Flyby f = it.next();
            if (now < f.atNs()) continue;
            it.remove();
            mc.getSoundManager().play(new SimpleSoundInstance(RonovaSounds.BEAM_FLYBY, SoundSource.PLAYERS, 1f,
                    f.pitch() * (0.95f + 0.1f * RND.nextFloat()), RND, f.pos().x, f.pos().y, f.pos().z));
        }
    }

    /**
     * All muzzle effects are centred one block in front of the beam start.
     */
    private static Vec3 flashPoint(Cast c) { return c.start.add(c.dir.scale(1.0)); }

    /** Scale for effects close to the camera: 0.12 at the eye up to 1 at 6 blocks. */
    private static float nearK(double d) {
        // Example: at 3 blocks the scale is 2.5/5.5 = 0.45; it never drops below 0.12.
        return (float) Math.max(0.12, Math.min(1.0, (d - 0.5) / 5.5));
    }

    /** Pose copy scaled about a world point. */
    private static PoseStack.Pose scaledAt(PoseStack.Pose base, Vec3 p, float s) {
        // Vertices are emitted relative to the camera, so scaling about p means translating by p -
        // cam, scaling, then translating back.
        if (Math.abs(s - 1) < 0.001) return base;
        PoseStack ps = new PoseStack();
        ps.last().pose().set(base.pose());
        ps.last().normal().set(base.normal());
        Vec3 cr = p.subtract(cam);
        ps.translate((float) cr.x, (float) cr.y, (float) cr.z);
        ps.scale(s, s, s);
        ps.translate(-(float) cr.x, -(float) cr.y, (float) -cr.z);
        return ps.last();
    }

    /** 0..1: how far the eye is inside the cone in front of the beam's muzzle. */
    private static float cone(Cast c, Vec3 eye) {
        // Returns 0 when the eye sits exactly on the flash point, where there is no direction. On
        // the axis k is clamped to 1, and beyond 12 degrees it is 0.
        Vec3 to = eye.subtract(flashPoint(c));
        if (to.lengthSqr() < 1e-6) return 0;
        double k = (to.normalize().dot(c.dir) - CONE_OUT) / (CONE_IN - CONE_OUT);
        k = Math.max(0, Math.min(1, k));
        return (float) (k * k * (3 - 2 * k));
    }

    /** Full-beam muzzle flash: bloom, shock rings, stars and cross streaks. */
    private static void renderFullFlash(PoseStack.Pose basePose, VertexConsumer buf, Cast c, double fa) {
        // Every layer shares one envelope, k = rise * fall: full rise by 0.05 s, then a fall by (1
        // - t)^1.6 to zero at 0.6 s.
        Vec3 p = flashPoint(c);
        Vec3 tc = cam.subtract(p).normalize();
        PoseStack.Pose pose = scaledAt(basePose, p, nearK(cam.distanceTo(p)));
        float t = (float) (fa / FULL_FLASH_S);
        float rise = (float) Math.min(1, fa / 0.05);
        float fall = (float) Math.pow(1 - t, 1.6);
        float k = rise * fall;
        // bloom
        billboard(pose, buf, FLASH, p.add(tc.scale(0.5)), 6f + 12f * rise + 4f * t, 0, 1, 0.12f, 0.18f, 0.75f * k);
        // shockwave rings
        float ring = (float) (0.6 + 11.0 * Math.pow(t, 0.55));
        ringQuad(pose, buf, p.add(c.dir.scale(0.5)), c.dir, ring, 1, 0.55f, 0.6f, 0.85f * fall);
        ringQuad(pose, buf, p.add(c.dir.scale(1.6)), c.dir, ring * 0.7f, 1, 0.35f, 0.4f, 0.6f * fall);
        billboard(pose, buf, RING, p.add(tc.scale(0.55)), ring * 2.6f, 0, 1, 0.8f, 0.8f, 0.55f * fall);
        // stars
        float star = (5f + 11f * rise) * (1 + 0.15f * (float) Math.sin(fa * 40));
        billboard(pose, buf, STAR, p.add(tc.scale(0.6)), star * 1.15f, 0.785f + (float) fa * 0.6f, 1, 0.45f, 0.55f, 0.9f * k);
        billboard(pose, buf, STAR, p.add(tc.scale(0.65)), star, (float) fa * 0.4f, 1, 1, 1, k);
        // screen-aligned horizontal and vertical streaks
        Vec3 right = new Vec3(camRight.x, camRight.y, camRight.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        double streak = (10f + 22f * rise) * (1 - 0.3 * t);
        Vec3 q = p.add(tc.scale(0.7));
        ribbonUV(pose, buf, STREAK, q.subtract(right.scale(streak)), q.add(right.scale(streak)),
                0.28 + 0.25 * rise, 0, 1, 1, 0.75f, 0.8f, k);
        ribbonUV(pose, buf, STREAK, q.subtract(up.scale(streak * 0.45)), q.add(up.scale(streak * 0.45)),
                0.20 + 0.15 * rise, 0, 1, 1, 0.6f, 0.7f, 0.8f * k);
        // white hot spot
        billboard(pose, buf, FLASH, p.add(tc.scale(0.8)), 2.5f + 7.5f * rise * (1 - 0.6f * t),
                0, 1, 1, 1, Math.min(1f, 1.3f * k));
    }

    /** Full-screen white flash during the first half second of a full beam, depending on
     *  distance (up to 64 blocks), view direction and the muzzle cone. The caster's own
     *  flash is capped low. */
    public static void hudFlash(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Only full beams in their first 0.5 s, within 64 blocks, count toward the flash; the
        // strongest one sets the tint.
        if (mc.player == null || CASTS.isEmpty()) return;
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        Vec3 look = mc.player.getViewVector(1f);
        float best = 0;
        for (Cast c : CASTS) {
            double fa = c.fireAge();
            if (!c.full || fa < 0 || fa > 0.5 || c.start == null) continue;
            Vec3 fp = flashPoint(c);
            double d = eye.distanceTo(fp);
            if (d > 64) continue;
            // quick rise, then quadratic fall
            float env = (float) (fa < 0.03 ? fa / 0.03 : Math.pow(1 - (fa - 0.03) / 0.47, 2));
            Vec3 to = fp.subtract(eye);
            // Within 2 blocks the view direction doesn't matter; otherwise looking away still
            // leaves 30%.
            float facing = d < 2 ? 1f : (float) (0.3 + 0.7 * Math.max(0, to.normalize().dot(look)));
            // Example at 16 blocks: (1 - 0.25)^1.5 = 0.65.
            float near = (float) Math.pow(1 - d / 64.0, 1.5);
            float a = 0.75f * env * facing * near * cone(c, eye);
            if (mc.player.getId() == c.casterId) a = Math.min(a, 0.12f);
            best = Math.max(best, a);
        }
        if (best > 0.01f) {
            // The strongest value sets the fill alpha; best = 0.3 gives 76 of 255.
            int av = (int) (255 * best);
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), ARGB.color(av, 0xFF, 0xEC, 0xEE));
        }
    }

    private static void renderBlast(PoseStack.Pose pose, VertexConsumer buf, Cast c, double ba, boolean dark) {
        // Drawn only from arrival until BLAST_S.
        if (ba < 0 || ba > BLAST_S) return;
        Vec3 origin = blastCenter(c);
        Vec3 tc = cam.subtract(origin).normalize();
        Vec3 up = c.normal;
        if (dark) {
            // dark bubble + expanding dark puffs, then the blast fire
            float in = (float) clamp01(ba / 0.08);
            float bubbleA = in * (float) clamp01(1 - ba / 1.3) * 0.9f;
            float bubble = (float) (3.0 + 9.0 * easeOut(ba / 0.5));
            billboard(pose, buf, ORB, origin.subtract(tc.scale(0.6)), bubble, (float) (ba * 0.9), 1, 1, 1, bubbleA);
            for (int i = 0; i < 10; i++) {
                Vec3 d = c.rndDir(100 + i);
                double e = easeOut((ba - 0.04 * i) / 0.8);
                Vec3 p = origin.add(d.scale(1.5 + 4.5 * e)).add(up.scale(ba * 1.2)).subtract(tc.scale(0.4));
                float a = (float) (clamp01((ba - 0.04 * i) / 0.1) * clamp01(1 - ba / 1.8)) * 0.65f;
                billboard(pose, buf, ORB, p, (float) (2.5 + 3.0 * e), (float) (i + ba * (i % 2 == 0 ? 0.7 : -0.7)), 1, 1, 1, a);
            }
            renderBlastFire(pose, buf, c, origin, ba);
            return;
        }


        // wide glow over the whole blast
        billboard(pose, buf, FLASH, origin.add(tc.scale(0.2)), 10f,
                0, 1, 0.1f, 0.25f, (float) (0.3 * clamp01(1 - ba / BLAST_S)));

        // radial glow puffs
        for (int i = 0; i < 12; i++) {
            // Index range 200+ keeps these puffs independent of the dark puffs at 100+.
            Vec3 d = c.rndDir(200 + i);
            double e = easeOut(ba / 0.6);
            float[] col = blastColor(1 + i % 5);
            Vec3 p = origin.add(d.scale(1.0 + 5.0 * e)).add(up.scale(ba * 0.8)).add(tc.scale(0.3));
            float a = (float) clamp01(1 - (ba - 0.2) / 1.0) * 0.7f;
            billboard(pose, buf, FLASH, p, (float) (2.0 + 3.5 * e), 0, col[0], col[1], col[2], a);
        }

        // central fireball: three nested layers

        double ball = 6.0 + 8.0 * easeOut(ba / 0.4);

        float ballA = (float) clamp01(1 - (ba - 0.3) / 1.0);

        billboard(pose, buf, FLASH, origin.add(tc.scale(0.6)), (float) ball, 0, 1, 0.06f, 0.18f, 0.85f * ballA);

        billboard(pose, buf, FLASH, origin.add(tc.scale(0.8)), (float) (ball * 0.72), 0, 1, 0.15f, 0.7f, 0.75f * ballA);

        billboard(pose, buf, FLASH, origin.add(tc.scale(1.0)), (float) (ball * 0.42), 0, 1, 0.85f, 0.9f, (float) clamp01(1 - ba / 0.8));

        // tpil runs from 0 at 0.03 s to 1 at 0.93 s; rays and pillar are drawn only inside that
        // window and thin as it ends.
        double tpil = (ba - 0.03) / 0.9;

        if (c.air) { // radial rays from the center
            if (tpil > 0 && tpil < 1) {

                float k = (float) (1 - tpil);

                for (int i = 0; i < 10; i++) {

                    Vec3 d = c.rndDir(1300 + i);

                    // Each ray's length is fixed per cast (5..17) and extends to full over 0.25 s.
                    double len = (5.0 + 12.0 * c.rnd(1320 + i)) * easeOut(ba / 0.25);

                    taperRibbon(pose, buf, CORE, origin.add(tc.scale(0.9)), origin.add(d.scale(len)).add(tc.scale(0.9)),

                            1.1 * k, 0.03, 1, 0.12f, 0.35f, 0.75f * k);

                    taperRibbon(pose, buf, CORE, origin.add(tc.scale(1.0)), origin.add(d.scale(len * 0.8)).add(tc.scale(1.0)),

                            0.35 * k, 0.01, 1, 0.95f, 0.95f, k);

                }

            }

        } else { // a pillar along the surface normal
            if (tpil > 0 && tpil < 1) {
                // The ground pillar shoots from 6 to 28 blocks along the normal in 0.25 s.
                double h = 6.0 + 22.0 * easeOut(ba / 0.25);
                float k = (float) (1 - tpil);
                taperRibbon(pose, buf, CORE, origin.add(tc.scale(0.9)), origin.add(up.scale(h)).add(tc.scale(0.9)),
                        1.8 * k, 0.05, 1, 0.12f, 0.30f, 0.80f * k);
                taperRibbon(pose, buf, CORE, origin.add(tc.scale(1.0)), origin.add(up.scale(h * 0.85)).add(tc.scale(1.0)),
                        0.6 * k, 0.02, 1, 0.95f, 0.95f, k);
            }
        }
        // big star with a tinted one behind it
        if (ba < 0.7) {
            float k = (float) (1 - ba / 0.7);
            float size = (float) (8.0 + 16.0 * easeOut(ba / 0.15)) * (float) Math.sqrt(k);
            billboard(pose, buf, STAR, origin.add(tc.scale(1.25)), size * 0.7f, (float) (0.785 - ba * 1.2), 1, 0.2f, 0.4f, k);
            billboard(pose, buf, STAR, origin.add(tc.scale(1.3)), size, (float) (ba * 1.5), 1, 1, 1, k);
        }
        // white flash
        if (ba < 0.35) {
            float size = (float) (4.0 + 18.0 * easeOut(ba / 0.12));
            billboard(pose, buf, FLASH, origin.add(tc.scale(1.2)), size, 0, 1, 1, 1, (float) (1.0 - ba / 0.35));
        }
        // small stars popping up over the area at staggered times
        for (int i = 0; i < 60; i++) {
            double t0 = 0.2 + c.rnd(300 + i) * 1.5;         // staggered start
            double k = (ba - t0) / 0.6;                     // 0..1 over its life
            if (k <= 0 || k >= 1) continue;
            float[] col = blastColor(i);
            double r = 14.0 * Math.sqrt(c.rnd(500 + i));
            double a = c.rnd(510 + i) * Math.PI * 2;
            Vec3 p = origin.add(c.frame(Math.cos(a) * r, 0.5 + 4.0 * c.rnd(520 + i) + k * (2.0 + 3.0 * c.rnd(530 + i)), Math.sin(a) * r)).add(tc.scale(0.5));
            float size = (float) ((0.6 + 1.2 * c.rnd(600 + i)) * Math.sin(Math.PI * k));
            billboard(pose, buf, STAR, p, size, (float) (ba * 3 + i), col[0], col[1], col[2], 0.95f);
        }
    }

    /** Blast fire: crown, pillars, rising licks and a ring of flames around the core. */
    private static void renderBlastFire(PoseStack.Pose pose, VertexConsumer buf, Cast c, Vec3 origin, double ba) {
        // life stays 1 until 0.9 s and reaches 0 at 1.8 s; in ramps every sprite in over 0.1 s.
        float life = (float) clamp01(1 - (ba - 0.9) / 0.9);
        float in = (float) clamp01(ba / 0.10);
        if (life <= 0) return;
        Vec3 n = c.normal;
        // crown expands fast, its height grows then decays
        double ring = crownRadius(c, ba);
        // Height rises over 0.22 s, then decays exponentially after 0.25 s. At ba = 0.75: 3.8 *
        // e^-0.75 = 1.79.
        double crownH = 3.8 * easeOut(ba / 0.22) * Math.exp(-Math.max(0, ba - 0.25) * 1.5);
        float crownA = in * (float) clamp01(1 - (ba - 0.7) / 1.0);
        if (c.air) { // in the air the crown is a sphere of flames pointing outward
            // 34 flame sprites on a sphere, each standing along its own radial direction.
            for (int i = 0; i < 34; i++) {
                Vec3 d = c.rndDir(1400 + i);
                double h = crownH * (0.7 + 0.6 * c.rnd(1440 + i));
                fireSprite(pose, buf, origin.add(d.scale(ring * (0.75 + 0.15 * c.rnd(1480 + i)))),
                        d, h * 0.7, h, ba * 12 + c.rnd(1460 + i) * 8, crownA);
            }
        } else {
            renderCrownRing(pose, buf, c, origin, ring, crownH, ba, crownA);
        }

        // central pillars
        for (int i = 0; i < 7; i++) {
            double a = c.rnd(900 + i) * Math.PI * 2, r = 0.3 + 1.3 * c.rnd(910 + i);
            Vec3 ax = c.air ? c.rndDir(940 + i) : n; // air: radial
            Vec3 base = c.air ? origin.add(ax.scale(r * 0.5))
                    : origin.add(c.frame(Math.cos(a) * r, -0.6, Math.sin(a) * r));
            double h = (4.0 + 4.5 * c.rnd(920 + i)) * (0.35 + 0.65 * easeOut(ba / 0.35)) * (1 - 0.4 * easeOut((ba - 0.6) / 1.0));
            fireSprite(pose, buf, base, ax, h * 0.6, h, ba * 10 + c.rnd(930 + i) * 8, in * life);
        }

        // rising licks at staggered times
        for (int i = 0; i < 14; i++) {
            double t0 = c.rnd(1000 + i) * 0.9, k = (ba - t0) / 0.8;
            if (k <= 0 || k >= 1) continue;
            double a = c.rnd(1010 + i) * Math.PI * 2, r = 0.5 + 3.5 * c.rnd(1020 + i);
            Vec3 ax = c.air ? c.rndDir(1050 + i) : n;
            Vec3 base = c.air ? origin.add(ax.scale(2.0 + r + k * (5 + 4 * c.rnd(1030 + i))))
                    : origin.add(c.frame(Math.cos(a) * r + Math.sin(k * 6 + i) * 0.3, 1.5 + k * (5 + 4 * c.rnd(1030 + i)), Math.sin(a) * r));
            double h = (1.2 + 1.2 * c.rnd(1040 + i)) * (1 - k * 0.6);
            fireSprite(pose, buf, base, ax, h * 0.55, h, ba * 14 + i * 1.3, (float) Math.sin(Math.PI * k) * 0.9f);
        }

        // flames around the expanding core
        double ball = 2.0 + 4.0 * easeOut(ba / 0.5);
        for (int i = 0; i < 12; i++) {
            Vec3 d = c.rndDir(800 + i);
            Vec3 base = origin.add(d.scale(ball * 0.8)).add(n.scale(ba * 0.8));
            double h = 2.0 + 1.6 * c.rnd(840 + i);
            fireSprite(pose, buf, base, c.air ? d : n, h * 0.65, h, ba * 12 + i * 1.9, in * life * 0.9f);
        }
    }

    /** Ground crown: a 64-segment ring wall of the animated crown texture, its height
     *  varied around the ring, cross-faded between frames. */
    private static void renderCrownRing(PoseStack.Pose pose, VertexConsumer buf, Cast c, Vec3 origin,
                                        double radius, double height, double ba, float alpha) {
        // Nothing is drawn once the alpha or the height is negligible.
        if (alpha <= 0.01f || height <= 0.05) return;
        int segs = 64, reps = 2;
        double frameT = ba * 9.0;                                    // 9 frames per second
        // 9 frames per second. Example ba = 0.5: frameT = 4.5, f0 = floorMod(4, 4) = 0, f1 = 1 and
        // mix = 0.5, so both frames are drawn at half alpha.
        int f0 = Math.floorMod((int) Math.floor(frameT), CROWN_FRAMES);
        int f1 = (f0 + 1) % CROWN_FRAMES;
        float mix = (float) (frameT - Math.floor(frameT));
        double spin = ba * 0.25;
        Vec3 prevB = null, prevT = null;
        for (int i = 0; i <= segs; i++) {
            double a = spin + Math.PI * 2 * i / segs;
            // Two sine terms with per-cast phases vary the wall height from 0.48 to 1.12 of the
            // base, fixed for the cast.
            double hk = 0.8 + 0.2 * Math.sin(a * 3 + c.rnd(1100) * 6) + 0.12 * Math.sin(a * 7 + c.rnd(1101) * 6);
            // Bases sit 0.7 below the blast centre along the normal, close to the struck surface
            // since the centre is lifted 0.6.
            Vec3 b = origin.add(c.frame(Math.cos(a) * radius, -0.7, Math.sin(a) * radius));
            Vec3 t = b.add(c.normal.scale(height * hk));
            if (prevB != null) {
                // 65 points make 64 segments. u restarts every 32 segments, so the crown texture
                // wraps twice around the ring.
                int k = (i - 1) % 32; float u0 = k / 32f, u1 = (k + 1) / 32f;
                quad(pose, buf, CROWN[f0], prevB, b, t, prevT, u0, 0, u1, 1, 1, 1, 1, alpha * (1 - mix));
                quad(pose, buf, CROWN[f1], prevB, b, t, prevT, u0, 0, u1, 1, 1, 1, 1, alpha * mix);
            }
            prevB = b; prevT = t;
        }
    }

    /** One flame tongue standing on `base` along `axis`, turned toward the camera,
     *  cross-fading between animation frames. */
    private static void fireSprite(PoseStack.Pose pose, VertexConsumer buf, Vec3 base, Vec3 axis,
                                   double width, double height, double frameT, float alpha) {
        // The sprite keeps its long axis on axis and only turns around it to face the camera.
        if (alpha <= 0.01f || height <= 0.05) return;
        Vec3 toCam = cam.subtract(base);
        Vec3 side = axis.cross(toCam);
        // When the camera looks straight along the axis there is no side direction, so the sprite
        // is skipped.
        if (side.lengthSqr() < 1e-6) return;
        side = side.normalize().scale(width * 0.5);
        Vec3 top = axis.scale(height);
        Vec3 q0 = base.subtract(side), q1 = base.add(side), q2 = base.add(side).add(top), q3 = base.subtract(side).add(top);
        // floorMod keeps the frame valid even for negative frame times.
        int f0 = Math.floorMod((int) Math.floor(frameT), FIRE_FRAMES);
        int f1 = (f0 + 1) % FIRE_FRAMES;
        float mix = (float) (frameT - Math.floor(frameT));
        quad(pose, buf, TONGUE[f0], q0, q1, q2, q3, 0, 0, 1, 1, 1, 1, 1, alpha * (1 - mix));
        quad(pose, buf, TONGUE[f1], q0, q1, q2, q3, 0, 0, 1, 1, 1, 1, 1, alpha * mix);
    }

    /** One layer of flame sheets along the beam: `facing` draws two sheets on the camera-facing
     *  sides, otherwise six sheets rotate around the beam axis. The fire texture is tiled and
     *  scrolled along the beam. */
    private static void renderFireShell(PoseStack.Pose pose, VertexConsumer buf, Cast c,
                                        double reach, double fa, float fade,
                                        double baseK, double heightK, double speedK,
                                        float darkBase, int seed, boolean facing) {
        // n1 and n2 span the plane around the beam; the rotating sheets are placed at angles in
        // it.
        Vec3 any = Math.abs(c.dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 n1 = c.dir.cross(any).normalize(), n2 = c.dir.cross(n1).normalize();
        int sheets = facing ? 2 : 6;
        Vec3 vs = facing ? viewSide(c) : null;
        // rotating sheets fade when looking along the beam
        float viewK = 1f;
        if (!facing) {
            // viewK is 1 when the beam is seen side-on and 0.15 when seen end-on, where the
            // rotating sheets would overlap into a bright blot.
            Vec3 toCam = cam.subtract(c.start.add(c.dir.scale(Math.min(reach, 6.0)))).normalize();
            viewK = (float) (1 - Math.abs(c.dir.dot(toCam)));
            viewK = 0.15f + 0.85f * viewK;
        }
        double frameT = fa * 11.0 * speedK + seed;   // all sheets share the frame
        // All sheets of one shell share the frame pair, so the flames animate in step.
        int f0 = (int) Math.floor(frameT) % FIRE_FRAMES;
        int f1 = (f0 + 1) % FIRE_FRAMES;
        float mix = (float) (frameT - Math.floor(frameT));
        for (int k = 0; k < sheets; k++) {
            // Tile length is 5.0, 6.3 or 7.6 by sheet, so the tiling seams don't line up across
            // sheets.
            double tile = 5.0 + 1.3 * ((k + seed) % 3);
            // Example: reach 20 and tile 5 give 5 segments; the fifth starts at 20 and is skipped
            // by the break.
            int segs = Math.max(4, (int) Math.ceil(reach / tile) + 1);
            double ang = (k + 0.5 * (seed % 2)) * Math.PI * 2 / sheets + fa * 1.3 * speedK * ((k & 1) == 0 ? 1 : -1);
            double breathe = 1.0 + 0.12 * Math.sin(fa * 7 + k * 1.7);
            Vec3 out = facing ? vs.scale(k == 0 ? 1 : -1)
                    : n1.scale(Math.cos(ang)).add(n2.scale(Math.sin(ang)));
            // base is the sheet's inner edge, set out from the axis; top adds the flame height,
            // scaled by w and thinK, so the sheets thin and shrink together with the beam.
            Vec3 base = out.scale(0.7 * c.w * thinK * baseK * breathe);
            Vec3 top  = out.scale(0.7 * c.w * thinK * baseK * breathe
                    + 1.15 * c.w * thinK * heightK * (0.85 + 0.3 * Math.sin(fa * 5 + k + seed)));
            double scroll = fa * (1.4 + 0.3 * (k % 3)) * speedK + k * 0.37 + seed * 0.11;
            float dark = darkBase + 0.08f * (k % 3);
            for (int i = 0; i < segs; i++) {
                double s0 = i * tile, s1 = Math.min(reach, s0 + tile);
                if (s1 <= s0) break;
                // The texture scrolls along the beam. u0 is kept in [0,1) and u1 can exceed 1 by
                // the segment's share of a tile.
                float u0 = (float) frac(s0 / tile - scroll);
                float u1 = u0 + (float) ((s1 - s0) / tile);
                Vec3 a0 = c.start.add(c.dir.scale(s0)), a1 = c.start.add(c.dir.scale(s1));
                Vec3 p0 = a0.add(base), p1 = a1.add(base), p2 = a1.add(top), p3 = a0.add(top);
                float alpha = 0.97f * fade * viewK;
                // Example: u0 = 0.7 over a full tile gives u1 = 1.7. The split at 0.3 of the quad
                // draws u 0.7..1 and then 0..0.7, so the texture wraps instead of stretching.
                if (u1 > 1) { // tile wrapped: split at the seam
                    double split = (1 - u0) / (u1 - u0);
                    Vec3 m0 = p0.add(p1.subtract(p0).scale(split)), m3 = p3.add(p2.subtract(p3).scale(split));
                    fireQuad(pose, buf, f0, f1, mix, p0, m0, m3, p3, u0, 1, dark, alpha);
                    fireQuad(pose, buf, f0, f1, mix, m0, p1, p2, m3, 0, u1 - 1, dark, alpha);
                } else {
                    fireQuad(pose, buf, f0, f1, mix, p0, p1, p2, p3, u0, u1, dark, alpha);
                }
            }
        }
    }

    /** Two frame-blended copies of one tile segment. */
    private static void fireQuad(PoseStack.Pose pose, VertexConsumer buf, int f0, int f1, float mix,
                                 Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u0, float u1, float dark, float alpha) {
        // The tint is (dark, 0.05·dark, 0.22·dark). The two frames share the alpha by (1 - mix)
        // and mix, so their sum is constant.
        quad(pose, buf, FIRE[f0], p0, p1, p2, p3, u0, 0, u1, 1, dark, dark * 0.05f, dark * 0.22f, alpha * (1 - mix));
        quad(pose, buf, FIRE[f1], p0, p1, p2, p3, u0, 0, u1, 1, dark, dark * 0.05f, dark * 0.22f, alpha * mix);
    }

    /**
     * The fractional part, always in [0,1): frac(-0.25) = 0.75.
     */
    private static double frac(double x) { x %= 1.0; return x < 0 ? x + 1.0 : x; }

    private static void renderStreaks(PoseStack.Pose pose, VertexConsumer buf, Cast c, float partial, boolean dark) {
        renderStreakList(pose, buf, c.streaks, partial, dark);
    }

    /** Draws the streaks of the given pass: zero-length ones as billboards, wobbling ones
     *  as bent ribbons, the rest as straight ribbons. */
    private static void renderStreakList(PoseStack.Pose pose, VertexConsumer buf, List<Streak> list,
                                         float partial, boolean dark) {
        // Only streaks of the requested pass are drawn. Positions are moved forward by partial
        // ticks for smooth motion between 20 Hz steps.
        for (Streak s : list) {
            if (s.dark != dark) continue;
            double dt = partial * 0.05; // one tick is 0.05 s
            Vec3 p = new Vec3(s.x + s.vx * dt, s.y + s.vy * dt, s.z + s.vz * dt);
            Vec3 v = new Vec3(s.vx, s.vy, s.vz);
            double sp = v.length();
            // A streak with no velocity has no direction to draw along, so it is skipped.
            if (sp < 1e-6) continue;
            Vec3 d = v.scale(1.0 / sp);
            float lifeK = (float) Math.min(1, s.age / s.life);
            // Homing streaks fade in from 0.45 to full over 0.5 s. Others fade by 1 - lifeK²: at
            // half life, alpha is 0.75 of the base.
            float alpha = s.alpha * (s.toHand ? 0.45f + 0.55f * Math.min(1, (float) s.age * 2) : 1 - lifeK * lifeK);
            if (s.len <= 0) { // point streak: billboard
                billboard(pose, buf, s.tex, p, s.width * 2f, 0, s.r, s.g, s.b, alpha);
                continue;
            }
            Vec3 tail = p.subtract(d.scale(s.len));
            // The tail swings sideways and the midpoint is pushed the other way, bending the
            // streak into an arc.
            if (s.wobAmp > 0) { // bent into an arc through a midpoint
                Vec3 side = randomPerpFixed(d, s.wobPhase);
                double w = s.wobAmp * Math.sin(s.age * s.wobFreq + s.wobPhase);
                tail = tail.add(side.scale(w));
                Vec3 mid = p.add(tail).scale(0.5).add(side.scale(-w * 0.6));
                Vec3[] pts = {tail, mid, p};
                // headBase tapers toward the tail
                float[] ws = s.headBase ? new float[]{s.width * 0.55f, s.width * 0.85f, s.width} : new float[]{s.width, s.width, s.width};
                float[] us = s.headBase ? new float[]{1f, 0.5f, 0f} : new float[]{0f, 0.5f, 1f};
                polyRibbon(pose, buf, s.tex, pts, ws, us, s.r, s.g, s.b, alpha);
                continue;
            }
            // headBase: texture base at the head; otherwise at the tail
            if (s.headBase) ribbonUV(pose, buf, s.tex, tail, p, s.width, 1, 0, s.r, s.g, s.b, alpha);
            else ribbonUV(pose, buf, s.tex, tail, p, s.width, 0, 1, s.r, s.g, s.b, alpha);
        }
    }

    /**
     * Same basis as randomPerp, but the fixed phase keeps a streak's bend on the same side every
     * frame.
     */
    private static Vec3 randomPerpFixed(Vec3 d, float phase) {
        Vec3 any = Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 n1 = d.cross(any).normalize();
        Vec3 n2 = d.cross(n1).normalize();
        return n1.scale(Math.cos(phase)).add(n2.scale(Math.sin(phase)));
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, double x, double y, double z,
                               Region reg, float u, float v, float r, float g, float b, float a) {
        // Geometry is sent relative to the camera. FarClamp.k scales all three offsets by one
        // factor, so the direction from the camera is kept.
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        float fk = FarClamp.k(dx, dy, dz);
        buf.addVertex(pose, (float) dx * fk, (float) dy * fk, (float) dz * fk)
           .setColor(r, g, b, a)
           .setUv(reg.u(u), reg.v(v))
           .setOverlay(OverlayTexture.NO_OVERLAY)
           .setLight(FULL)
           .setNormal(pose, 0, 1, 0);
    }

    /** Quad p0->p1->p2->p3; unless `single` is set, the reversed back face is added too. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Region reg,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float u0, float v0, float u1, float v1,
                             float r, float g, float b, float a) {
        // p0 and p1 take v1 and p2 and p3 take v0, so the texture's v runs from the base edge (p0
        // to p1) to the top edge (p2 to p3).
        vertex(pose, buf, p0.x, p0.y, p0.z, reg, u0, v1, r, g, b, a);
        vertex(pose, buf, p1.x, p1.y, p1.z, reg, u1, v1, r, g, b, a);
        vertex(pose, buf, p2.x, p2.y, p2.z, reg, u1, v0, r, g, b, a);
        vertex(pose, buf, p3.x, p3.y, p3.z, reg, u0, v0, r, g, b, a);
        // Without single, the same four vertices are sent again in reverse order, which gives the
        // back face.
        if (single) return;
        vertex(pose, buf, p3.x, p3.y, p3.z, reg, u0, v0, r, g, b, a);
        vertex(pose, buf, p2.x, p2.y, p2.z, reg, u1, v0, r, g, b, a);
        vertex(pose, buf, p1.x, p1.y, p1.z, reg, u1, v1, r, g, b, a);
        vertex(pose, buf, p0.x, p0.y, p0.z, reg, u0, v1, r, g, b, a);
    }

    private static void billboard(PoseStack.Pose pose, VertexConsumer buf, Region reg, Vec3 center, float size, float angle, float r, float g, float b, float a) {
        // size is the full edge length, so the corners sit h = size/2 along the rotated axes;
        // angle 0 gives the plain camera right and up.
        float cs = (float) Math.cos(angle), sn = (float) Math.sin(angle);
        float h = size * 0.5f;
        // camera-facing axes rotated by angle
        Vector3f rx = new Vector3f(camRight).mul(cs).add(new Vector3f(camUp).mul(sn)).mul(h);
        Vector3f ry = new Vector3f(camUp).mul(cs).sub(new Vector3f(camRight).mul(sn)).mul(h);
        Vec3 ex = new Vec3(rx.x, rx.y, rx.z), ey = new Vec3(ry.x, ry.y, ry.z);
        quad(pose, buf, reg, center.subtract(ex).subtract(ey), center.add(ex).subtract(ey),
                center.add(ex).add(ey), center.subtract(ex).add(ey),
                0, 0, 1, 1, r, g, b, a);
    }

    /** Camera-facing ribbon from a to b with a custom u-range. Long ribbons are split where
     *  they cross between water and air. */
    private static void ribbonUV(PoseStack.Pose pose, VertexConsumer buf, Region reg, Vec3 a, Vec3 b,
                                 double halfW, float ua, float ub, float r, float g, float bl, float al) {
        Vec3 d = b.subtract(a);
        Vec3 toCam = cam.subtract(a);
        // The side direction is perpendicular to both the ribbon and the view, so the ribbon faces
        // the camera. A zero cross product means it is seen end-on, and nothing is drawn.
        Vec3 side = d.cross(toCam);
        if (side.lengthSqr() < 1e-9) return;
        side = side.normalize().scale(halfW);
        double len = d.length();
        // One midpoint sample per block, at most 400. Ribbons shorter than two blocks skip the
        // water check and are drawn whole.
        int n = Math.min(400, (int) Math.ceil(len)); // one sample per block, capped
        if (n >= 2) {
            double runStart = 0; boolean prev = isWater(a.x + d.x * 0.5 / n, a.y + d.y * 0.5 / n, a.z + d.z * 0.5 / n);
            for (int i = 1; i <= n; i++) {
                boolean cur = i < n && isWater(a.x + d.x * (i + 0.5) / n, a.y + d.y * (i + 0.5) / n, a.z + d.z * (i + 0.5) / n);
                // A piece is drawn whenever the water state changes, and at the end. Example: 10
                // blocks long with water from 6 gives pieces 0..0.6 and 0.6..1, with u split in
                // the same ratio.
                if (i == n || cur != prev) {
                    double t0 = runStart, t1 = (double) i / n;
                    // If the first run reaches the end, nothing changed along the ribbon, so the
                    // single quad below is drawn.
                    if (t0 == 0 && t1 == 1) break; // no boundary: draw it in one piece
                    Vec3 pa = a.add(d.scale(t0)), pb = a.add(d.scale(t1));
                    quad(pose, buf, reg, pa.subtract(side), pb.subtract(side), pb.add(side), pa.add(side),
                            (float) (ua + (ub - ua) * t0), 0, (float) (ua + (ub - ua) * t1), 1, r, g, bl, al);
                    runStart = t1; prev = cur;
                }
            }
            if (runStart > 0) return; // drawn in pieces
        }
        quad(pose, buf, reg, a.subtract(side), b.subtract(side), b.add(side), a.add(side), ua, 0, ub, 1, r, g, bl, al);
    }

    /** Camera-facing ribbon through several points with per-point widths and u values. */
    private static void polyRibbon(PoseStack.Pose pose, VertexConsumer buf, Region reg, Vec3[] pts, float[] ws,
                                   float[] us, float r, float g, float b, float a) {
        // Each point's side comes from the central difference of its neighbours, so adjacent quads
        // share edges and the ribbon bends without gaps.
        int n = pts.length;
        Vec3[] sides = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 tan = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            Vec3 sd = tan.cross(cam.subtract(pts[i]));
            // Seen end-on, a point's side collapses to zero and the neighbouring quad narrows to a
            // line there.
            sides[i] = sd.lengthSqr() < 1e-9 ? Vec3.ZERO : sd.normalize().scale(ws[i]);
        }
        for (int i = 0; i + 1 < n; i++) {
            quad(pose, buf, reg, pts[i].subtract(sides[i]), pts[i + 1].subtract(sides[i + 1]),
                    pts[i + 1].add(sides[i + 1]), pts[i].add(sides[i]), us[i], 0, us[i + 1], 1, r, g, b, a);
        }
    }

    /** Ribbon whose u-window scrolls across the region. */
    private static void ribbonTiled(PoseStack.Pose pose, VertexConsumer buf, Region reg, Vec3 a, Vec3 b, double halfW,
                                    double tileLen, double scroll, float r, float g, float bl, float al) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 1e-6) return;
        // Shows a 0.8-wide u window that slides back and forth within 0..1. scroll 1 gives
        // frac(-0.25) = 0.75, so u runs 0.15..0.95.
        float u0 = (float) (frac(-scroll * 0.25) * 0.2);
        float u1 = u0 + 0.8f;
        ribbonUV(pose, buf, reg, a, b, halfW, u0, u1, r, g, bl, al);
    }

    /** Camera-facing ribbon with half-width w0 at a and w1 at b. */
    private static void taperRibbon(PoseStack.Pose pose, VertexConsumer buf, Region reg, Vec3 a, Vec3 b, double w0,
                                    double w1, float r, float g, float bl, float al) {
        Vec3 d = b.subtract(a);
        Vec3 side = d.cross(cam.subtract(a));
        if (side.lengthSqr() < 1e-9) return;
        side = side.normalize();
        // u is limited to 0.1..0.9, trimming the region's ends so the taper starts and ends inside
        // the texture.
        quad(pose, buf, reg, a.subtract(side.scale(w0)), b.subtract(side.scale(w1)), b.add(side.scale(w1)),
                a.add(side.scale(w0)), 0.1f, 0, 0.9f, 1, r, g, bl, al);
    }

    /** Ring sprite lying in the plane perpendicular to dir. */
    private static void ringQuad(PoseStack.Pose pose, VertexConsumer buf, Vec3 center, Vec3 dir, float rad, float r,
                                 float g, float b, float a) {
        // n1 and n2 are set to length rad, so the ring sprite is 2·rad across, in the plane
        // perpendicular to dir.
        Vec3 any = Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 n1 = dir.cross(any).normalize().scale(rad);
        Vec3 n2 = dir.cross(n1).normalize().scale(rad);
        quad(pose, buf, RING, center.subtract(n1).subtract(n2), center.add(n1).subtract(n2), center.add(n1).add(n2),
                center.subtract(n1).add(n2), 0, 0, 1, 1, r, g, b, a);
    }

}
