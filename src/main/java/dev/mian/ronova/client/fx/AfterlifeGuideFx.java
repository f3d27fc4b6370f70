/*
 * Runs a client-side guide effect for the locally viewed player. Server payloads start, return,
 * shatter or clear it; a per-tick update moves a glowing orb along a route from
 * RonovaAfterlife.guidePath; a world render hook and a HUD layer draw it. All state is in static
 * fields that onGuide, onActivate, tick, render and hud share. Every phase test reads sec(), the
 * seconds since t0. Route progress is a stationing s along a polyline whose cumulative lengths are
 * in cum, and at() and project() convert between stationings and world points. Sparks, trail
 * points and bursts are double arrays that tick ages out and render draws as additive
 * camera-facing quads.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.AfterlifeSeen;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.client.DevHooks;
import dev.mian.ronova.client.ReplayCompat;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.AbilityRequestPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client effects of the afterlife guide: the totem pop HUD, the guide orb that flies along the planned
 * path ahead of the player with its trail and sparks, and the shatter when the artifact activates.
 */
public final class AfterlifeGuideFx {
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/flame_soft.png");
    private static final Identifier STAR = Ronova.id("textures/entity/fx/star_add.png");
    private static final Identifier TRAIL = Ronova.id("textures/entity/fx/trail_soft.png");
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier GLINT = Ronova.id("textures/entity/fx/guide_glint.png");
    private static final Identifier STREAK = Ronova.id("textures/entity/fx/guide_streak.png");
    private static final Identifier TOTEM = Identifier.withDefaultNamespace("textures/item/totem_of_undying.png");
    private static final Identifier H_GLOW = Ronova.id("textures/gui/death/glow.png");
    private static final Identifier H_RAY = Ronova.id("textures/gui/death/ray.png");
    private static final Identifier H_RING = Ronova.id("textures/gui/totem/ring.png");
    private static final Identifier H_VIG = Ronova.id("textures/gui/totem/vignette.png");
    private static final Identifier H_SPARK = Ronova.id("textures/gui/title/title_sparkle.png");
    /**
     * Packed light passed to every vertex in vertex(): full block and sky light, so the effects
     * ignore world lighting.
     */
    private static final int FULL = 0xF000F0;

    // Seconds after start: the guide spawns, starts flying, and the HUD pop ends.
    private static final float T_SPAWN = 1.35F, T_GUIDE = 2.1F, T_HUD = 2.4F;
    /**
     * FLY_H is the flight height above route points. WAIT is the eye distance used for the minimum
     * push speed. LEAD is the wanted lead along the route, in blocks. VMAX caps the stationing
     * advance per tick.
     */
    private static final double FLY_H = 1.75, WAIT = 10, LEAD = 7.0, VMAX = 1.6;
    /**
     * Seconds a trail point lives; trail() also divides by it to get each point's age from 0 to 1.
     */
    private static final float TRAIL_LIFE = 2.6F;
    /**
     * Camera distance past which the glint and streak are drawn and the far glow starts to ramp
     * in.
     */
    private static final double FAR0 = 10.0;

    private static final Random RND = new Random();
    private static final ItemStackRenderState ITEM = new ItemStackRenderState();
    private static ItemStack totemStack;

    /**
     * active gates every update, render and HUD pass; onGuide sets it and clear() drops it. anim
     * marks a start with the totem pop, which enables the HUD layer and the paint fade of the seal
     * model.
     */
    private static boolean active, anim;
    /**
     * Origin of sec() in System.nanoTime units; starts shift it to skip or delay phases.
     */
    private static long t0;
    /**
     * path holds the route points. cum[k] is the route length from point 0 to point k, so cum[0]
     * is 0 and the last entry is the full length.
     */
    private static List<Vec3> path;
    private static double[] cum;
    /**
     * s is the guide's stationing. lift is the smoothed extra height over obstacles. lastPs is the
     * player's previous stationing, where -1 means none yet. speed is the last stationing advance
     * per tick.
     */
    private static double s, lift, lastPs = -1, speed;
    /**
     * Positions after the last and the current tick, which render interpolates between; both are
     * null while no orb is in the world.
     */
    private static Vec3 pos, prev;
    /**
     * spawned records that the orb was placed. debugPath and hold mirror dev flags. sphere selects
     * the sphere look instead of the totem seal.
     */
    private static boolean spawned, debugPath, hold, sphere;
    /**
     * sec() times at which a return or a delayed clear began, or -1 when none is pending.
     */
    private static float returning = -1, clearLater = -1;
    /**
     * reportTick is counted so reports go out on even counts. holdCheck and replanIn are tick
     * countdowns for the dev flag read and the re-plan.
     */
    private static int reportTick, holdCheck, replanIn;

    /**
     * Trail points as {x,y,z,born}, appended in tick each time the guide moves more than 0.06
     * blocks.
     */
    private static final List<double[]> TRAIL_PTS = new ArrayList<>();
    private static final List<double[]> SPARKS = new ArrayList<>();
    // {x,y,z,born,mode} — mode 0 flash, 1 awakening pillar, 2 activation flash.
    private static final List<double[]> BURSTS = new ArrayList<>();

    /**
     * Screen placement of the held totem as screen fractions: the origin is (tox,toy), and the
     * per-unit axes are (tux,tuy) and (tvx,tvy). These are the values until totemOnScreen is
     * called.
     */
    private static float tox = 0.5F, toy = 0.44F;
    private static float tux = 0.0161F, tuy = 0.0F, tvx = 0.0F, tvy = 0.0287F;

    /**
     * Each entry is {angle, outward reach as a fraction of screen height, start delay in seconds,
     * size scale, twinkle phase}. Entries stay null until the first totem pop fills them, and hud
     * skips null entries.
     */
    private static final float[][] HUD_SPARKS = new float[34][];
    // Flight time to the activation target before the guide shatters.
    private static final float SHATTER = 1.5F;
    /**
     * actTarget is where the orb flies on activation. actT0 is the sec() time of activation, or
     * -1. shattered marks that the burst has already fired.
     */
    private static Vec3 actTarget;
    private static float actT0 = -1;
    private static boolean shattered;

    private AfterlifeGuideFx() {}

    /**
     * Wires the level render, client tick and HUD callbacks; the effects do nothing until these
     * hooks fire.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeGuideFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeGuideFx::tick);
        Services.Client.HOOKS.addHudLayer(Ronova.id("afterlife_guide"), AfterlifeGuideFx::hud);
    }

    /**
     * Guide state from the server. The X of the payload position selects the action: below -2.5 shatter
     * in place, below -1.5 clear, below -0.5 return to the player; above 1.5 start in sync with the altar
     * sphere, above 0.5 start with the totem animation, otherwise start already spawned.
     */
    public static void onGuide(ClientLevel level, AbilityFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Payloads for any entity other than the player that ReplayCompat reports as self are
        // ignored.
        boolean self = ReplayCompat.self(mc) != null && ReplayCompat.self(mc).getId() == p.entityId();
        if (!self) return;
        if (p.pos().x < -2.5) {
            // Shatter the guide where it is, then let the trail fade before clearing.
            if (pos != null && active) {
                float t = sec();
                LifeShatterFx.shatter(pos, 0.6, true);
                // Nulling pos hides the orb at once, while clearLater = t makes tick wait 1.2 s so
                // the trail and sparks can finish before clear().
                prev = pos = null; path = null; clearLater = t;
            } else clear();
            return;
        }
        if (p.pos().x < -1.5) { clear(); return; }
        // Dropping the path and stamping returning sends tick into its return branch on the next
        // tick.
        if (p.pos().x < -0.5) { path = null; returning = sec(); return; }
        boolean merge = p.pos().x > 1.5;
        boolean withAnim = p.pos().x > 0.5 && !merge;
        // A plain start while already active is ignored, so a repeated sync does not restart the
        // effect; animated and merged starts always restart it.
        if (active && !withAnim && !merge) return;
        active = true; returning = -1; clearLater = -1; shattered = false; actT0 = -1; anim = withAnim; sphere = p.aux().x > 0.5;
        // Resetting t0 also resets the phase clock, so sec() starts at 0 for an animated start
        // before the shifts below.
        t0 = System.nanoTime();
        path = null; spawned = false; prev = pos = null; lift = 0;
        TRAIL_PTS.clear(); SPARKS.clear(); BURSTS.clear();
        if (merge) {
            // Spawn together with the altar sphere.
            t0 += (long)((AfterlifeAltarFx.sphereDelay() - T_SPAWN) * 1e9);
            return;
        }
        // A plain start moves t0 back by T_SPAWN, so sec() begins at 1.35 and the orb spawns on
        // the next tick. It then hovers for 0.75 s until T_GUIDE before it flies.
        if (!withAnim) { t0 -= (long)(T_SPAWN * 1e9); return; }
        // Totem pop: the vanilla item activation animation, sounds and a burst of light.
        mc.player.displayItemActivation(new ItemStack(Items.TOTEM_OF_UNDYING));
        double ox = ReplayCompat.self(mc).getX(), oy = ReplayCompat.self(mc).getY(), oz = ReplayCompat.self(mc).getZ();
        level.playLocalSound(ox, oy, oz, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.75F, 1.3F, false);
        level.playLocalSound(ox, oy, oz, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9F, 1.6F, false);
        level.playLocalSound(ox, oy, oz, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.7F, false);
        // Pillar of light at the player plus swirling sparks around them.
        BURSTS.add(new double[]{ox, oy, oz, 0, 1});
        // 90 sparks start on a ring 0.5 to 1.1 blocks around the player, at heights up to 1.8.
        // Each velocity is radial outward plus a 0.06 tangential part, so the cloud swirls as it
        // rises.
        for (int k = 0; k < 90; k++) {
            double a = RND.nextDouble() * Math.PI * 2, r = 0.5 + RND.nextDouble() * 0.6;
            double px = ox + Math.cos(a) * r, pz = oz + Math.sin(a) * r, py = oy + RND.nextDouble() * 1.8;
            double sp = 0.05 + RND.nextDouble() * 0.12;
            spark(px, py, pz, Math.cos(a) * sp - Math.sin(a) * 0.06, 0.04 + RND.nextDouble() * 0.14,
                    Math.sin(a) * sp + Math.cos(a) * 0.06, 0, 1.2f + RND.nextFloat() * 1.4f, 0.06 + RND.nextDouble() * 0.09);
        }
        // The angles span a full turn, reach is 0.25 to 0.85 of the screen height, delays are up
        // to 0.5 s, size scale is 0.5 to 1.5, and the twinkle phase is up to 10.
        for (int k = 0; k < HUD_SPARKS.length; k++) HUD_SPARKS[k] = new float[]{
                RND.nextFloat() * 6.2831855f, 0.25f + RND.nextFloat() * 0.6f, RND.nextFloat() * 0.5f,
                0.5f + RND.nextFloat(), RND.nextFloat() * 10};
    }

    /** The artifact activated: the guide flies to the payload position and shatters there. */
    public static void onActivate(ClientLevel level, AbilityFxPayload p) {
        // Activation only has an effect while a guide is active.
        if (!active) return;
        if (pos == null) {
            // The guide has not spawned yet: place it in front of the player.
            LocalPlayer pl = Minecraft.getInstance().player;
            if (pl == null) return;
            // Places the orb 1.5 blocks along the look vector. Setting spawned and pulling t0 back
            // to at least T_SPAWN keeps tick from running its spawn branch and moving the orb
            // again. Math.min keeps an earlier t0, so a clock that is already further along is not
            // reset.
            prev = pos = pl.getEyePosition().add(pl.getLookAngle().scale(1.5));
            spawned = true; t0 = Math.min(t0, System.nanoTime() - (long)(T_SPAWN * 1e9));
        }
        // The target is offset 1.6 blocks along +Z from the payload position. A non-negative actT0
        // routes every later tick into activateTick.
        actTarget = p.pos().add(0, 0, 1.6); actT0 = sec(); shattered = false;
    }

    /** The guide's position while it is flying ahead; {@code null} otherwise. */
    public static Vec3 leading() {
        // Non-null only during free flight: after T_GUIDE, not returning, not shattered and with
        // an orb present.
        return active && spawned && pos != null && returning < 0 && !shattered && sec() > T_GUIDE ? pos : null;
    }

    /**
     * A point {@code blocks} ahead along the path and the horizontal direction there; without a usable path,
     * a point past the guide in the direction from {@code eye}.
     */
    public static Vec3[] ahead(double blocks, Vec3 eye) {
        // Returns null when no orb is in the world.
        if (pos == null) return null;
        if (path != null && cum != null && cum.length > 1) {
            // The point is clamped to the route end, and the tangent spans 2 blocks either side.
            // For example, with s = 10 and blocks = 5, the point is at(15) and the tangent is
            // at(17) - at(13), flattened to the horizontal.
            double ps = Math.min(cum[cum.length - 1], s + blocks);
            Vec3 p = at(ps), q = at(Math.min(cum[cum.length - 1], ps + 2)), o = at(Math.max(0, ps - 2));
            Vec3 tangent = q.subtract(o);
            if (tangent.horizontalDistanceSqr() > 1.0e-4)
                return new Vec3[]{p, new Vec3(tangent.x, 0, tangent.z).normalize()};
        }
        // Fallback when there is no path or the tangent is nearly vertical: the horizontal
        // direction from the eye to the guide, with +Z if they are stacked. The point is placed
        // 0.6 × blocks beyond the guide.
        Vec3 dir = pos.subtract(eye);
        dir = new Vec3(dir.x, 0, dir.z);
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        return new Vec3[]{pos.add(dir.scale(blocks * 0.6)), dir};
    }

    /** True while the totem pop HUD plays. */
    public static boolean popping() { return active && anim && sec() < T_HUD; }

    /** Screen-space placement of the held totem (origin and axes as fractions of the screen). */
    public static void totemOnScreen(float cx, float cy, float ux, float uy, float vx, float vy) {
        // The values are used as an affine matrix in totemOverlay, where the totem texture spans
        // units -8 to 8. The default tux of 0.0161 makes the 16 units cover about 26% of the
        // screen width.
        tox = cx; toy = cy; tux = ux; tuy = uy; tvx = vx; tvy = vy;
    }

    /**
     * Seconds on the phase clock; this can be negative after a merged start shifts t0 forward.
     */
    private static float sec() { return (System.nanoTime() - t0) / 1e9F; }

    /** Debug line for the active guide; "guide: -" when there is none. */
    public static String debug() {
        if (!active || pos == null) return "guide: -";
        // The lead shown is s - lastPs, the guide's stationing minus the player's last projected
        // stationing.
        return String.format(Locale.ROOT, "guide: %.2f %.2f %.2f  s %.1f / %.1f  lead %.1f  v %.2f",
                pos.x, pos.y, pos.z, s, cum == null ? 0 : cum[cum.length - 1], s - lastPs, speed);
    }

    public static void clear() {
        // pos, spawned, returning and clearLater are left as they are; each start in onGuide
        // resets them before they are used again.
        active = false; actT0 = -1; shattered = false; path = null;
        TRAIL_PTS.clear(); SPARKS.clear(); BURSTS.clear();
    }

    // {x,y,z, vx,vy,vz, born, life, size, prevX,prevY,prevZ}
    private static void spark(double x, double y, double z, double vx, double vy, double vz, float born, float life, double size) {
        // The previous position starts equal to the spawn point, so the first interpolated frame
        // draws no streak. A negative born is stored as 0.
        SPARKS.add(new double[]{x, y, z, vx, vy, vz, born < 0 ? 0 : born, life, size, x, y, z});
    }

    private static void tick(Minecraft mc) {
        if (!active) return;
        // Losing the player or the level, or leaving AfterlifeSkyFx.in, ends the whole effect.
        if (ReplayCompat.self(mc) == null || mc.level == null || !AfterlifeSkyFx.in(mc)) { clear(); return; }
        float t = sec();
        // Report the guide's position to the server every other tick.
        if (pos != null && ++reportTick % 2 == 0
                && Services.NETWORK.canSendToServer(AbilityRequestPayload.TYPE)) {
            Services.NETWORK.sendToServer(new AbilityRequestPayload(
                    Ronova.id(AfterlifeSeen.reportPath(pos)), false));
        }
        // Iterating backwards lets removal by index skip nothing. Each live spark stores its old
        // position for interpolation, then moves by its velocity, keeps 93% of it, and loses
        // 0.0012 from its vertical velocity.
        for (int i = SPARKS.size() - 1; i >= 0; i--) {
            double[] p = SPARKS.get(i);
            if (t - p[6] > p[7]) { SPARKS.remove(i); continue; }
            p[9] = p[0]; p[10] = p[1]; p[11] = p[2];
            p[0] += p[3]; p[1] += p[4]; p[2] += p[5];
            p[3] *= 0.93; p[4] = p[4] * 0.93 - 0.0012; p[5] *= 0.93;
        }
        // Bursts are kept 2.5 s, which is longer than every draw window they have (0.7, 0.9, 1.6
        // and 2.2 s).
        BURSTS.removeIf(b -> t - b[3] > 2.5);
        TRAIL_PTS.removeIf(q -> t - q[3] > TRAIL_LIFE);
        // Before the spawn time only the aging above runs; after a merged start this covers the
        // negative clock too.
        if (t < T_SPAWN) return; // not spawned yet
        // The dev flag is polled every 20 ticks rather than every tick.
        if (--holdCheck <= 0) { holdCheck = 20; hold = DevHooks.get().flag("guide_hold"); }
        Vec3 eye = ReplayCompat.self(mc).getEyePosition();
        if (!spawned) {
            spawned = true;
            Vec3 look = ReplayCompat.self(mc).getLookAngle();
            Vec3 f = new Vec3(look.x, 0, look.z);
            f = f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
            // Spawns 2.6 blocks ahead of the eye horizontally and 0.25 above it. Looking straight
            // up or down falls back to +Z.
            pos = prev = eye.add(f.scale(2.6)).add(0, 0.25, 0);
            BURSTS.add(new double[]{pos.x, pos.y, pos.z, t, 0});
            mc.level.playLocalSound(pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.5F, false);
            mc.level.playLocalSound(pos.x, pos.y, pos.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.9F, false);
            for (int i = 0; i < 40; i++) {
                Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize().scale(0.08 + RND.nextDouble() * 0.12);
                spark(pos.x, pos.y, pos.z, d.x, d.y, d.z, t, 0.8f + RND.nextFloat() * 0.9f, 0.05 + RND.nextDouble() * 0.07);
            }
        }
        // prev is taken before any movement so render can interpolate from it; under hold and
        // clearLater both stay equal, so the orb is drawn still.
        prev = pos;
        if (returning >= 0) { // the guide flies back to the player's hand and vanishes
            if (pos == null) { returning = -1; clear(); return; }
            Vec3 hand = ReplayCompat.self(mc).getEyePosition().add(ReplayCompat.self(mc).getLookAngle().scale(0.6)).add(0, -0.45, 0);
            // u ramps from 0 to 1 over 0.9 s, and the pull fraction per tick grows from 0.12 to
            // 0.62. At u = 0.5 the orb closes 24.5% of the gap each tick.
            float u = Mth.clamp((t - returning) / 0.9F, 0, 1);
            pos = pos.add(hand.subtract(pos).scale(0.12 + 0.5 * u * u));
            if (TRAIL_PTS.isEmpty() || dist(TRAIL_PTS.get(TRAIL_PTS.size() - 1), prev) > 0.06)
                TRAIL_PTS.add(new double[]{prev.x, prev.y, prev.z, t});
            // Ends when the orb comes within 0.35 blocks of the hand point, or once the full 0.9 s
            // has passed.
            if (pos.distanceTo(hand) < 0.35 || u >= 1) {
                BURSTS.add(new double[]{pos.x, pos.y, pos.z, t, 0});
                for (int i = 0; i < 24; i++) {
                    Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian(), RND.nextGaussian()).normalize().scale(0.05 + RND.nextDouble() * 0.06);
                    spark(pos.x, pos.y, pos.z, d.x, d.y, d.z, t, 0.5f + RND.nextFloat() * 0.5f, 0.03 + RND.nextDouble() * 0.04);
                }
                prev = pos = null; returning = -1; clearLater = t; // trail and sparks fade before clear()
            }
            return;
        }
        // While a delayed clear is pending the orb stays put; the clear runs 1.2 s after it was
        // scheduled.
        if (clearLater >= 0) { if (t - clearLater > 1.2F) { clearLater = -1; clear(); } return; }
        if (actT0 >= 0) { activateTick(mc, t); return; }
        // The guide_hold dev flag freezes the orb in place.
        if (hold) return;
        // Re-plan every 20 ticks, only without a path or when the player has strayed far from it.
        if (--replanIn <= 0) {
            replanIn = 20;
            debugPath = DevHooks.get().flag("guide_path");
            double off = path == null ? Double.MAX_VALUE : offPath(ReplayCompat.self(mc).position());
            if (path == null || (off > 18 && (ReplayCompat.self(mc).onGround() || off > 80))) {
                List<Vec3> np = RonovaAfterlife.guidePath(ReplayCompat.self(mc).getX(), ReplayCompat.self(mc).getY(), ReplayCompat.self(mc).getZ());
                if (np != null && np.size() > 1) {
                    boolean had = path != null && pos != null;
                    setPath(np);
                    if (had) {
                        // Keep the guide's progress if it lies within 5 blocks of the new path.
                        double[] r = project(pos.subtract(0, FLY_H + lift, 0), 0, 40, 0);
                        if (r[1] < 25) s = r[0];
                    }
                }
            }
        }
        Vec3 target;
        if (path == null || t < T_GUIDE) {
            // Before T_GUIDE, or without a route, the orb only drifts up 0.012 blocks per tick.
            target = pos.add(0, 0.012, 0);
        } else {
            // The player's stationing is tracked forward from the last one. pv is this tick's
            // advance, clamped to 0 to 0.6, and 0 on the first tick of a route.
            double ps = projectS(ReplayCompat.self(mc).position(), lastPs < 0 ? 0 : lastPs);
            double pv = lastPs < 0 ? 0 : Mth.clamp(ps - lastPs, 0, 0.6);
            lastPs = ps;
            // lead is how far along the route the guide is ahead of the player; d is the
            // straight-line distance from the guide to the eye.
            double lead = s - ps, d = pos.distanceTo(eye);
            // Wait when far ahead of the player; otherwise keep about LEAD blocks in front.
            double v;
            // When the guide is well ahead both along the route and in space, it waits.
            if (lead > 9.5 && d > 8.5) {
                v = 0;
            } else {
                // Matches the player's pace and adds 0.12 per block of lead below LEAD. For
                // example, with pv = 0.2 and lead = 4, v = 0.56; with lead = 9, v = -0.04, which
                // clamps to 0. The floor is 0.12 only while lead is under 7.
                v = Mth.clamp(pv + (LEAD - lead) * 0.12, lead < LEAD ? 0.12 : 0, VMAX);
                // When the player closes in, this pushes the guide on: with lead under 8, d = 6
                // gives 0.32 and d = 8 gives 0.16. This minimum still yields to the ramp cap
                // below.
                if (lead < LEAD + 1) v = Math.max(v, Math.min(0.32, (WAIT - d) * 0.08));
            }
            // Speed limit ramps up over the first seconds of flight.
            float flight = Mth.clamp((t - T_GUIDE) / 2.5F, 0, 1);
            // The cap is 0.18 at T_GUIDE and reaches VMAX 2.5 s later.
            v = Math.min(v, Mth.lerp(flight, 0.18, VMAX));
            speed = v;
            // Clamped at the route length, so the guide stops at the last point.
            s = Math.min(cum[cum.length - 1], s + v);
            Vec3 base = at(s).add(0, FLY_H, 0);
            // lift moves 25% of the way toward the needed clearance each tick, so the orb rises
            // and sinks smoothly.
            lift += (clearance(mc, base) - lift) * 0.25;
            // Float over obstacles and bob gently.
            target = base.add(0, lift + 0.16 * Math.sin(t * 2.3), 0);
        }
        // The orb eases 30% of the way toward its target each tick, or 55% when the speed is above
        // 0.6, so fast flight does not trail far behind the stationing.
        pos = pos.add(target.subtract(pos).scale(speed > 0.6 ? 0.55 : 0.3));
        if (TRAIL_PTS.isEmpty() || dist(TRAIL_PTS.get(TRAIL_PTS.size() - 1), prev) > 0.06)
            TRAIL_PTS.add(new double[]{prev.x, prev.y, prev.z, t});
        double moved = pos.distanceTo(prev);
        // One spark plus six per block moved; for example, moving 0.5 blocks gives 4 sparks spread
        // along the step.
        int n = 1 + (int)(moved * 6);
        for (int i = 0; i < n; i++) {
            double f = RND.nextDouble();
            spark(Mth.lerp(f, prev.x, pos.x) + RND.nextGaussian() * 0.12,
                    Mth.lerp(f, prev.y, pos.y) + RND.nextGaussian() * 0.12,
                    Mth.lerp(f, prev.z, pos.z) + RND.nextGaussian() * 0.12,
                    RND.nextGaussian() * 0.01, -0.005 - RND.nextDouble() * 0.015, RND.nextGaussian() * 0.01,
                    t, 1.0f + RND.nextFloat() * 1.3f, 0.035 + RND.nextDouble() * 0.06);
        }
        // A vanilla END_ROD particle appears on about one tick in 12, and only when the orb is
        // more than 4 blocks from the eye.
        if (RND.nextInt(12) == 0 && pos.distanceTo(eye) > 4)
            mc.level.addParticle(ParticleTypes.END_ROD, pos.x + RND.nextGaussian() * 0.25, pos.y + RND.nextGaussian() * 0.25,
                    pos.z + RND.nextGaussian() * 0.25, 0, 0.01, 0);
    }

    /** Activation: the guide arcs to the target, then shatters into a flash and shards. */
    private static void activateTick(Minecraft mc, float t) {
        // Seconds since activation.
        float k = t - actT0;
        if (!shattered) {
            if (k < SHATTER) {
                // e is a smoothstep of u, so the pull fraction per tick rises from 0.08 to 0.48.
                // The target is lifted by an arc that peaks at 2.5 blocks when u = 0.5.
                float u = k / SHATTER, e = u * u * (3 - 2 * u);
                Vec3 to = actTarget.add(0, Math.sin(u * Math.PI) * 2.5, 0);
                pos = pos.add(to.subtract(pos).scale(0.08 + 0.4 * e));
                if (TRAIL_PTS.isEmpty() || dist(TRAIL_PTS.get(TRAIL_PTS.size() - 1), prev) > 0.06)
                    TRAIL_PTS.add(new double[]{prev.x, prev.y, prev.z, t});
                for (int i = 0; i < 3; i++)
                    spark(pos.x + RND.nextGaussian() * 0.15, pos.y + RND.nextGaussian() * 0.15, pos.z + RND.nextGaussian() * 0.15,
                            RND.nextGaussian() * 0.02, -0.01, RND.nextGaussian() * 0.02, t, 0.8f + RND.nextFloat(), 0.04 + RND.nextDouble() * 0.05);
                return;
            }
            // Reached once, SHATTER seconds after activation.
            shattered = true;
            Vec3 c = pos;
            BURSTS.add(new double[]{c.x, c.y, c.z, t, 0});
            // Born 0.12 s in the future; render skips bursts with a negative age, so this flash
            // starts late.
            BURSTS.add(new double[]{c.x, c.y, c.z, t + 0.12, 0});       // a second, delayed flash
            BURSTS.add(new double[]{c.x, c.y, c.z, t, 2});              // the large activation flash
            // Unit vector from the shatter point toward the eye, or +Z without a player.
            Vec3 back = ReplayCompat.self(mc) == null ? new Vec3(0, 0, 1) : ReplayCompat.self(mc).getEyePosition().subtract(c).normalize();
            for (int i = 0; i < 180; i++) { // shards; every third one flies toward the player
                // Gaussian directions are squashed along z and stretched in y; for each third
                // shard, half the direction is bent toward the viewer.
                Vec3 d = new Vec3(RND.nextGaussian(), RND.nextGaussian() * 1.2, RND.nextGaussian() * 0.25).normalize();
                if (i % 3 == 0) d = d.add(back.scale(0.8)).normalize();
                double sp = 0.15 + RND.nextDouble() * 0.45;
                spark(c.x, c.y, c.z, d.x * sp, d.y * sp + 0.05, d.z * sp, t, 1.0f + RND.nextFloat() * 1.6f, 0.05 + RND.nextDouble() * 0.11);
            }
            mc.level.playLocalSound(c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2F, 1.3F, false);
            mc.level.playLocalSound(c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.5F, 0.9F, false);
            // Nulling pos ends orb drawing while the shards and flashes keep playing.
            prev = pos = null;
            return;
        }
        // The effect is cleared at k > 4.5 s, 3 s after the shatter.
        if (k > SHATTER + 3) { actT0 = -1; clear(); } // let the shards and flashes finish
    }

    private static double dist(double[] a, Vec3 b) {
        double dx = a[0] - b.x, dy = a[1] - b.y, dz = a[2] - b.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // --- projection onto the path ---

    /** Path coordinate of {@code p}, tracking forward from {@code from} like a vehicle on rails. */
    private static double projectS(Vec3 p, double from) {
        // Searches stationings from 6 blocks back to 8 ahead of the last value. 36 is 6 blocks
        // squared; a worse match searches from 80 behind to 30 ahead of the guide's stationing s.
        double[] r = project(p, from - 6, from + 8, from);
        return r[1] < 36 ? r[0] : project(p, s - 80, s + 30, from)[0]; // derailed: search broadly
    }

    /** {stationing at best point, squared distance} for {@code p} limited to stationings [lo, hi]. */
    private static double[] project(Vec3 p, double lo, double hi, double dflt) {
        // If no segment overlaps [lo, hi], the result is {dflt, Double.MAX_VALUE}.
        double best = Double.MAX_VALUE, at = dflt;
        for (int k = 1; k < path.size(); k++) {
            if (cum[k] < lo || cum[k - 1] > hi) continue;
            Vec3 a = path.get(k - 1), b = path.get(k), ab = b.subtract(a);
            double len2 = ab.lengthSqr();
            // Fraction along the segment of the closest point, clamped to its ends. For example,
            // with a = (0,0,0), b = (10,0,0), cum[k-1] = 20 and p = (4,3,0): f = 0.4, dd = 9 and
            // the stationing is 24. Zero-length segments use f = 0.
            double f = len2 < 1.0e-9 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
            Vec3 q = a.add(ab.scale(f));
            double dd = q.distanceToSqr(p);
            if (dd < best) { best = dd; at = cum[k - 1] + f * Math.sqrt(len2); }
        }
        return new double[]{at, best};
    }

    private static void setPath(List<Vec3> np) {
        path = np; cum = new double[np.size()];
        // cum[0] keeps its default of 0, and each later entry adds one segment length.
        for (int k = 1; k < np.size(); k++) cum[k] = cum[k - 1] + np.get(k).distanceTo(np.get(k - 1));
        // A new route restarts both the guide's and the player's stationing.
        s = 0; lastPs = -1;
    }

    private static Vec3 at(double l) {
        int lo = 0, hi = cum.length - 1;
        // Binary search for the segment whose start is the last point with cum <= l. For example,
        // with cum = {0,4,10} and l = 7, lo = 1 and hi = 2, f = 0.5, giving the midpoint of points
        // 1 and 2.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (cum[mid] <= l) lo = mid; else hi = mid; }
        double seg = cum[hi] - cum[lo];
        double f = seg < 1.0e-6 ? 0 : (l - cum[lo]) / seg;
        // Stationings outside the route clamp to its first or last point.
        return path.get(lo).lerp(path.get(hi), Mth.clamp(f, 0, 1));
    }

    /**
     * Distance to the nearest route point, which can overstate the distance to the route along
     * long segments.
     */
    private static double offPath(Vec3 p) {
        double best = Double.MAX_VALUE;
        for (Vec3 q : path) best = Math.min(best, q.distanceToSqr(p));
        return Math.sqrt(best);
    }

    /** Lowest lift above the route, in half-block steps, at which three sample points have no collision. */
    private static double clearance(Minecraft mc, Vec3 p) {
        // Tests up to 25 heights from 0 to 12 blocks. Each height checks three points at 0.4
        // below, 0.5 above and 1.0 above the lifted base.
        for (double up = 0; up <= 12; up += 0.5)
            if (free(mc, p.x, p.y + up - 0.4, p.z) && free(mc, p.x, p.y + up + 0.5, p.z) && free(mc, p.x, p.y + up + 1.0, p.z)) return up;
        return 0; // nothing free — hug the route rather than rising forever
    }

    private static boolean free(Minecraft mc, double x, double y, double z) {
        BlockPos bp = BlockPos.containing(x, y, z);
        // A block position counts as free when its collision shape is empty.
        return mc.level.getBlockState(bp).getCollisionShape(mc.level, bp).isEmpty();
    }

    // --- render ---

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!active || mc.level == null) return;
        float t = sec();
        // The partial tick is used to interpolate the orb and the sparks between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        // The camera's right and up axes in world space, which every billboard here is built from.
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        Vec3 right = new Vec3(r3.x(), r3.y(), r3.z()), up = new Vec3(u3.x(), u3.y(), u3.z());
        // The drawn orb position, or null when no orb exists; only prev and pos interpolated by
        // the partial tick.
        Vec3 g = pos == null ? null : prev.lerp(pos, pt);
        final float tf = t;
        // Refreshed each frame before any geometry is queued, because vertex() reads it.
        boost = FxTypes.glowBoost();
        RenderType addSoft = FxTypes.glow(SOFT);
        // When the glow type culls back faces, quads are emitted in both windings.
        boolean both = !FxTypes.noCull(addSoft);

        if (!TRAIL_PTS.isEmpty()) {
            double[] last = TRAIL_PTS.get(TRAIL_PTS.size() - 1);
            // Without an orb the ribbon ends at its newest point, so a trail left by a shatter or
            // return can still fade out.
            Vec3 head = g != null ? g : new Vec3(last[0], last[1], last[2]);
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), FxTypes.glow(TRAIL),
                    (pose, buf) -> trail(pose, buf, cam, head, tf, both));
        }

        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), FxTypes.glow(STAR), (pose, buf) -> {
            for (double[] p : SPARKS) {
                // Age runs from 0 to 1 over each spark's life. Alpha fades in over the first 10%
                // and then falls linearly, and the size shrinks from 1.4× to 0.8× the stored size.
                float age = (tf - (float) p[6]) / (float) p[7];
                if (age < 0 || age > 1) continue;
                Vec3 c = new Vec3(Mth.lerp(pt, p[9], p[0]), Mth.lerp(pt, p[10], p[1]), Mth.lerp(pt, p[11], p[2]));
                float tw = 0.55F + 0.45F * Mth.sin(tf * 14 + (float) p[8] * 300); // per-particle twinkle
                float a = (1 - age) * (age < 0.1F ? age / 0.1F : 1) * tw;
                double s0 = p[8] * (1.4 - age * 0.6);
                // Uses the size as a pseudo-random tint; for example, size 0.07 gives 6.79 % 1 =
                // 0.79, a paler spark.
                float warm = (float)((p[8] * 97) % 1.0);
                board(pose, buf, cam, c, right.scale(s0), up.scale(s0), 1, 0.82F + 0.15F * warm, 0.45F + 0.4F * warm, a, both);
            }
            for (double[] b : BURSTS) { // star flash of the mode 0 bursts
                float k = (tf - (float) b[3]) / (b[4] == 0 ? 0.7F : 1.4F);
                // Only mode 0 bursts draw here, growing from 0.4 to 3.6 over 0.7 s.
                if (k < 0 || k > 1 || b[4] != 0) continue;
                Vec3 c = new Vec3(b[0], b[1], b[2]);
                double s0 = 0.4 + 3.2 * Math.sqrt(k);
                board(pose, buf, cam, c, right.scale(s0), up.scale(s0), 1, 0.9F, 0.6F, (1 - k) * (1 - k), both);
            }
        });

        ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), addSoft, (pose, buf) -> {
            for (double[] b : BURSTS) { // pillar, activation bloom and soft flashes share the soft layer
                Vec3 c = new Vec3(b[0], b[1], b[2]);
                if (b[4] == 1) {
                    pillar(pose, buf, cam, c, tf - (float) b[3], both);
                } else if (b[4] == 2) {
                    // The mode 2 bloom lasts 1.6 s as two layers: an outer one growing to 17 and
                    // an inner one growing to 7.5, both fading quadratically.
                    float k = (tf - (float) b[3]) / 1.6F;
                    if (k >= 0 && k <= 1) {
                        float f = (1 - k) * (1 - k);
                        double s0 = 3 + 14 * Math.sqrt(k);
                        board(pose, buf, cam, c, right.scale(s0), up.scale(s0), 1, 0.82F, 0.55F, f, both);
                        double s2 = 1.5 + 6 * Math.sqrt(k);
                        board(pose, buf, cam, c, right.scale(s2), up.scale(s2), 1, 0.95F, 0.85F, f, both);
                    }
                } else {
                    // Mode 0 soft flash: it grows from 1 to 5 over 0.7 s while its alpha falls
                    // from 0.8 to 0.
                    float k = (tf - (float) b[3]) / 0.7F;
                    if (k >= 0 && k <= 1) { double s0 = 1 + 4 * k;
                        board(pose, buf, cam, c, right.scale(s0), up.scale(s0), 1, 0.85F, 0.5F, (1 - k) * 0.8F, both); }
                }
            }
            if (g != null) {
                // The halo is only for the totem look; the far glow is drawn for both looks.
                if (!sphere) halo(pose, buf, cam, g, right, up, tf, both);
                farGlow(pose, buf, cam, g, right, up, tf, both);
            }
        });
        // bright core of the activation flash, drawn in the lit pass
        boolean flash = false;
        // The lit core pass is queued only within 0.9 s of a mode 2 burst's start.
        for (double[] b : BURSTS) flash |= b[4] == 2 && tf - b[3] >= 0 && tf - b[3] < 0.9;
        if (flash) {
            RenderType core = FxTypes.lit(SOFT);
            ctx.submitNodeCollector().order(6).submitCustomGeometry(new PoseStack(), core, (pose, buf) -> {
                for (double[] b : BURSTS) {
                    float k = (tf - (float) b[3]) / 0.9F;
                    if (b[4] != 2 || k < 0 || k > 1) continue;
                    Vec3 c = new Vec3(b[0], b[1], b[2]);
                    double s0 = 1.2 + 4.5 * Math.sqrt(k);
                    // The alpha ramps in over the first 8% and then falls quadratically.
                    float a = (1 - k) * (1 - k) * (k < 0.08F ? k / 0.08F : 1);
                    board(pose, buf, cam, c, right.scale(s0), up.scale(s0), 1, 0.97F, 0.9F, a, true);
                }
            });
        }
        // Past FAR0 from the camera, the glint and the streak are added on top of the near
        // effects.
        if (g != null && g.distanceTo(cam) > FAR0) {
            // Far away the guide is marked by a glint and a horizontal streak.
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.glow(GLINT),
                    (pose, buf) -> glint(pose, buf, cam, g, right, up, tf, both));
            ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), FxTypes.glow(STREAK),
                    (pose, buf) -> streak(pose, buf, cam, g, right, up, tf, both));
        }

        if (debugPath && path != null) {
            List<Vec3> pp = path;
            // Debug ribbon 0.5 blocks wide, 0.3 above the route points, always drawn in both
            // windings.
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), FxTypes.glow(WHITE), (pose, buf) -> {
                float[] c = {0.3F, 1.0F, 0.5F};
                for (int k = 1; k < pp.size(); k++) {
                    Vec3 a = pp.get(k - 1).add(0, 0.3, 0), b = pp.get(k).add(0, 0.3, 0);
                    // The side vector is the cross of the segment and the vector to the camera, so
                    // the ribbon faces the viewer; segments seen end-on are skipped.
                    Vec3 s0 = b.subtract(a).cross(cam.subtract(a));
                    if (s0.lengthSqr() < 1.0e-9) continue;
                    s0 = s0.normalize().scale(0.25);
                    vertex(pose, buf, cam, a.add(s0), 0, 0, c, 1);
                    vertex(pose, buf, cam, a.subtract(s0), 1, 0, c, 1);
                    vertex(pose, buf, cam, b.subtract(s0), 1, 1, c, 1);
                    vertex(pose, buf, cam, b.add(s0), 0, 1, c, 1);
                    vertex(pose, buf, cam, b.add(s0), 0, 1, c, 1);
                    vertex(pose, buf, cam, b.subtract(s0), 1, 1, c, 1);
                    vertex(pose, buf, cam, a.subtract(s0), 1, 0, c, 1);
                    vertex(pose, buf, cam, a.add(s0), 0, 0, c, 1);
                }
            });
        }

        if (g == null) return;

        if (!sphere) // ray fan behind the totem
            ctx.submitNodeCollector().order(0).submitCustomGeometry(new PoseStack(), FxTypes.glow(WHITE),
                    (pose, buf) -> rays(pose, buf, cam, g, right, up, tf, both));

        // Fade in after spawning.
        float appear = Mth.clamp((tf - T_SPAWN) / 0.35F, 0, 1);
        if (sphere) {
            if (appear > 0.01F) {
                LifeOrb.submit(ctx, cam, right, up, tf, List.of(
                        new LifeOrb.Orb(g, 0.6 * appear, 0, 1)));
                ctx.submitNodeCollector().order(5).submitCustomGeometry(new PoseStack(), FxTypes.glow(SOFT),
                        (pose, buf) -> sphereModel(pose, buf, cam, g, right, up, tf, appear, both));
            }
        } else if (appear > 0.01F) {
            // The totem seal model; with the pop animation its paint fades in.
            float paint = anim ? Mth.clamp((tf - 1.55F) / 0.5F, 0, 1) : 1;
            // The seal spins with time and rocks by up to 0.122 rad. The arguments are passed as
            // they stand to TotemSealModel.
            TotemSealModel.submit(ctx, cam, g, tf * 1.7F, 0.12217305F * Mth.sin(tf * 1.3F), 0.95F * appear,
                    paint, tf, 4);
        }
    }

    /** Two tilted rings of coloured motes orbiting the sphere. */
    private static void sphereModel(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g,
                                    Vec3 right, Vec3 up, float t, float a, boolean both) {
        // Two rings of 10 motes each, with radius 0.87 × a, tilted differently and spinning in
        // opposite directions. Colours step through the four-entry palette, shifted by one on the
        // second ring.
        double R = 0.6 * a;
        float[][] pal = {{1, 0.5F, 0.85F}, {1, 0.88F, 0.4F}, {0.5F, 0.88F, 1}, {0.78F, 0.55F, 1}};
        for (int o = 0; o < 2; o++) {
            double tilt = o == 0 ? 0.5 : -0.9, spin = t * (o == 0 ? 2.1 : -1.6);
            for (int k = 0; k < 10; k++) {
                double ang = spin + k * Math.PI * 2 / 10;
                double x = Math.cos(ang) * R * 1.45, y = Math.sin(ang) * R * 1.45;
                Vec3 p = g.add(x, y * Math.cos(tilt), y * Math.sin(tilt) + (o == 0 ? 0 : x * 0.3));
                double s = 0.08 * a * (0.7 + 0.3 * Math.sin(t * 6 + k));
                float[] c = pal[(k + o) % pal.length];
                board(pose, buf, cam, p, right.scale(s), up.scale(s), c[0], c[1], c[2], 0.95F, both);
            }
        }
    }

    /** World-space trail ribbon behind the guide: tapered and fading, view-facing. */
    private static void trail(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 head, float t, boolean both) {
        // Works on a copy with the live head appended, so the ribbon always reaches the orb even
        // between trail samples.
        List<double[]> pts = new ArrayList<>(TRAIL_PTS);
        pts.add(new double[]{head.x, head.y, head.z, t});
        // Two passes: a wide warm band and a narrow white core.
        for (int pass = 0; pass < 2; pass++) {
        float wMul = pass == 0 ? 0.62F : 0.2F; // warm band / white core
        Vec3 pl = null, pr = null; float pa = 0, pu = 0, pk = 0; // previous left/right/alpha/u/age
        // Walks from the newest point to the oldest. Each point yields a left and a right edge,
        // and a quad joins them to the previous point's edges.
        for (int k = pts.size() - 1; k >= 0; k--) {
            double[] q = pts.get(k);
            Vec3 p = new Vec3(q[0], q[1], q[2]);
            // The direction uses the older neighbour; the oldest point, at k == 0, uses point 1
            // instead.
            double[] nb = pts.get(k > 0 ? k - 1 : Math.min(pts.size() - 1, 1));
            Vec3 dir = k > 0 ? p.subtract(nb[0], nb[1], nb[2]) : new Vec3(nb[0], nb[1], nb[2]).subtract(p);
            Vec3 side = dir.cross(cam.subtract(p));
            // Points where the ribbon runs straight toward the camera give no side vector and are
            // skipped.
            if (side.lengthSqr() < 1.0e-10) continue;
            float age = Mth.clamp((t - (float) q[3]) / TRAIL_LIFE, 0, 1);
            // Width tapers as (1 - age)^0.75 and ripples by ±15% along the ribbon.
            float w = wMul * (float)Math.pow(1 - age, 0.75) * (0.85F + 0.15F * Mth.sin(t * 9 - age * 30));
            Vec3 hs = side.normalize().scale(w / 2);
            Vec3 l = p.add(hs), r = p.subtract(hs);
            // Alpha falls as (1 - age)^1.4 and is also scaled up from 0 over the first 1.4 blocks
            // behind the head, so the ribbon does not cover the orb.
            float a = (float)Math.pow(1 - age, 1.4) * (pass == 0 ? 0.75F : 1.0F)
                    * (float) Mth.clamp(p.distanceTo(head) / 1.4, 0, 1); // fades in behind the head
            float u = age * 3 - t * 0.8F; // texture scrolls along the ribbon
            if (pl != null) {
                float[] c0 = col(pk, pass), c1 = col(age, pass);
                vertex(pose, buf, cam, pl, pu, 0, c0, pa); vertex(pose, buf, cam, pr, pu, 1, c0, pa);
                vertex(pose, buf, cam, r, u, 1, c1, a); vertex(pose, buf, cam, l, u, 0, c1, a);
                if (both) {
                    vertex(pose, buf, cam, l, u, 0, c1, a); vertex(pose, buf, cam, r, u, 1, c1, a);
                    vertex(pose, buf, cam, pr, pu, 1, c0, pa); vertex(pose, buf, cam, pl, pu, 0, c0, pa);
                }
            }
            pl = l; pr = r; pa = a; pu = u; pk = age;
        }
        }
    }

    /** Trail colour: the band goes from warm gold to a deeper orange with age; the core is near white. */
    private static float[] col(float age, int pass) {
        // Pass 1 is the narrow near-white core.
        if (pass == 1) return new float[]{1, 0.97F, 0.88F};
        return new float[]{1, Mth.lerp(age, 0.9F, 0.62F), Mth.lerp(age, 0.62F, 0.18F)};
    }

    /** Push the point slightly away from the camera so the glow sits behind the orb. */
    private static Vec3 behind(Vec3 g, Vec3 cam) {
        Vec3 v = g.subtract(cam);
        // Moves the point 0.7 blocks farther from the camera, unless the camera sits on it.
        return v.lengthSqr() < 1.0e-6 ? g : g.add(v.normalize().scale(0.7));
    }

    private static void halo(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g, Vec3 right, Vec3 up, float t, boolean both) {
        g = behind(g, cam);
        // Three stacked glows: an outer one pulsing in size and alpha with br, then a middle and a
        // core. All scale in with the same 0.35 s appear ramp.
        float appear = Mth.clamp((t - T_SPAWN) / 0.35F, 0, 1);
        float br = 0.85F + 0.15F * Mth.sin(t * 2.6F);
        double big = 3.4 * br * appear, mid = 1.7 * appear, core = 0.75 * appear;
        board(pose, buf, cam, g, right.scale(big), up.scale(big), 1, 0.7F, 0.25F, 0.32F * br, both);
        board(pose, buf, cam, g, right.scale(mid), up.scale(mid), 1, 0.85F, 0.5F, 0.30F, both);
        board(pose, buf, cam, g, right.scale(core), up.scale(core), 1, 0.97F, 0.9F, 0.25F, both);
    }

    /** Rotating world-space ray fan behind the totem, view-facing. */
    private static void rays(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g, Vec3 right, Vec3 up, float t, boolean both) {
        g = behind(g, cam);
        float appear = Mth.clamp((t - T_SPAWN) / 0.5F, 0, 1);
        // Twelve rays alternate their spin direction; each third ray is 1.5 times longer. Each ray
        // is a quad that starts 0.18 out, with 0.05 half-width at its base, and narrows to a
        // transparent tip.
        for (int k = 0; k < 12; k++) {
            float ang = k * 6.2831855F / 12 + t * (k % 2 == 0 ? 0.35F : -0.22F);
            float len = (1.1F + 0.9F * (0.5F + 0.5F * Mth.sin(t * 1.7F + k * 2.1F))) * (k % 3 == 0 ? 1.5F : 1.0F) * appear;
            Vec3 d = right.scale(Mth.cos(ang)).add(up.scale(Mth.sin(ang)));
            Vec3 n = right.scale(-Mth.sin(ang)).add(up.scale(Mth.cos(ang)));
            Vec3 b0 = g.add(d.scale(0.18)), tip = g.add(d.scale(0.18 + len));
            Vec3 w = n.scale(0.05);
            float[] cb = {1, 0.88F, 0.55F}, ct = {1, 0.75F, 0.3F};
            float a = 0.14F * (0.7F + 0.3F * Mth.sin(t * 5 + k));
            vertex(pose, buf, cam, b0.subtract(w), 0, 0, cb, a);
            vertex(pose, buf, cam, b0.add(w), 1, 0, cb, a);
            vertex(pose, buf, cam, tip, 1, 1, ct, 0);
            vertex(pose, buf, cam, tip, 0, 1, ct, 0);
            if (both) {
                vertex(pose, buf, cam, tip, 0, 1, ct, 0);
                vertex(pose, buf, cam, tip, 1, 1, ct, 0);
                vertex(pose, buf, cam, b0.add(w), 1, 0, cb, a);
                vertex(pose, buf, cam, b0.subtract(w), 0, 0, cb, a);
            }
        }
    }

    private static void glint(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g, Vec3 right, Vec3 up, float t, boolean both) {
        double d = g.distanceTo(cam);
        // Fades in from FAR0 to FAR0 + 22; for example, at d = 21 k = 0.5, and at 32 it is full.
        float k = Mth.clamp((float)(d - FAR0) / 22F, 0, 1);
        float tw = 0.8F + 0.2F * Mth.sin(t * 6.3F) * Mth.sin(t * 2.9F + 1);
        // Pulled 0.6 blocks toward the camera so the glint sits in front of the orb.
        Vec3 c = g.add(cam.subtract(g).normalize().scale(0.6));
        double st = d * 0.075 * tw; // sized by distance: keeps a steady screen size
        float a = 0.12F * Mth.sin(t * 0.7F); // slow in-plane wobble
        Vec3 r1 = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
        Vec3 u1 = right.scale(-Math.sin(a)).add(up.scale(Math.cos(a)));
        boardFade(pose, buf, cam, c, r1.scale(st), u1.scale(st), 1, 0.9F, 0.62F, k, both);
        boardFade(pose, buf, cam, c, r1.scale(st * 0.6), u1.scale(st * 0.6), 1, 0.97F, 0.85F, k, both);
    }

    private static void streak(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g, Vec3 right, Vec3 up, float t, boolean both) {
        // A wide, thin quad with half-width 0.3·d and half-height 0.022·d, plus a narrower core.
        // Both scale with distance like the glint.
        double d = g.distanceTo(cam);
        float k = Mth.clamp((float)(d - FAR0) / 22F, 0, 1);
        float tw = 0.85F + 0.15F * Mth.sin(t * 5.1F);
        Vec3 c = g.add(cam.subtract(g).normalize().scale(0.6));
        boardFade(pose, buf, cam, c, right.scale(d * 0.3 * tw), up.scale(d * 0.022), 1, 0.85F, 0.5F, k, both);
        boardFade(pose, buf, cam, c, right.scale(d * 0.16 * tw), up.scale(d * 0.012), 1, 0.97F, 0.85F, k, both);
    }

    /** Distance-scaled glow that keeps the guide visible far away. */
    private static void farGlow(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 g, Vec3 right, Vec3 up, float t, boolean both) {
        double d = g.distanceTo(cam);
        // Ramps in over 24 blocks past FAR0, and is skipped entirely when nearly zero.
        float k = Mth.clamp((float)(d - FAR0) / 24F, 0, 1);
        if (k <= 0.01F) return;
        Vec3 c = g.add(cam.subtract(g).normalize().scale(0.8));
        float tw = 0.85F + 0.15F * Mth.sin(t * 6.3F) * Mth.sin(t * 2.9F + 1);
        // The radius grows with distance so the glow keeps a steady screen size, breathing by
        // ±10%.
        double r = d * 0.13 * (0.9 + 0.1 * Mth.sin(t * 2.2F));
        boardFade(pose, buf, cam, c, right.scale(r), up.scale(r), 1, 0.72F, 0.28F, 0.75F * k, both);
        for (int n = 0; n < 2; n++)
            boardFade(pose, buf, cam, c, right.scale(r * 0.45), up.scale(r * 0.45), 1, 0.93F, 0.72F, k, both);
    }

    /** The awakening pillar: a beam that drops from above onto the player, then fades, with a flare at its base. */
    private static void pillar(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 base, float age, boolean both) {
        if (age < 0 || age > 2.2F) return;
        // The beam's bottom drops from 60 blocks up to the base in 0.25 s. Its alpha then falls
        // linearly and reaches 0 at 2.2 s.
        float drop = Mth.clamp(age / 0.25F, 0, 1);
        float a = age < 0.25F ? 1 : 1 - (age - 0.25F) / 1.95F;
        double h = 60.0;
        double top = base.y + h;
        double bottom = top - h * drop;
        Vec3 view = new Vec3(base.x - cam.x, 0, base.z - cam.z);
        // Horizontal vector perpendicular to the view, so the flat beam faces the camera; this
        // falls back to +X when the camera is directly above.
        Vec3 side = view.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(-view.z, 0, view.x).normalize();
        for (int k = 0; k < 2; k++) {
            double w = k == 0 ? 1.9 : 0.6;
            float[] c = k == 0 ? new float[]{1, 0.8F, 0.4F} : new float[]{1, 0.97F, 0.88F};
            float al = a * (k == 0 ? 0.55F : 0.9F);
            Vec3 l0 = new Vec3(base.x, bottom, base.z).add(side.scale(-w));
            Vec3 r0 = new Vec3(base.x, bottom, base.z).add(side.scale(w));
            Vec3 l1 = new Vec3(base.x, top, base.z).add(side.scale(-w));
            Vec3 r1 = new Vec3(base.x, top, base.z).add(side.scale(w));
            // The bottom uses v = 0.5 and the top v = 0; the top is drawn at 30% alpha so the beam
            // fades upward.
            vertex(pose, buf, cam, l0, 0, 0.5F, c, al);
            vertex(pose, buf, cam, r0, 1, 0.5F, c, al);
            vertex(pose, buf, cam, r1, 1, 0, c, al * 0.3F);
            vertex(pose, buf, cam, l1, 0, 0, c, al * 0.3F);
            if (both) {
                vertex(pose, buf, cam, l1, 0, 0, c, al * 0.3F);
                vertex(pose, buf, cam, r1, 1, 0, c, al * 0.3F);
                vertex(pose, buf, cam, r0, 1, 0.5F, c, al);
                vertex(pose, buf, cam, l0, 0, 0.5F, c, al);
            }
        }
        // Flare at the base that shrinks away
        double fs = 2.5 * (1 - Math.min(1, age / 0.8));
        if (fs > 0.05) {
            Vec3 at = base.add(0, 1.0, 0);
            Vec3 r = side.scale(fs * 1.4), u = new Vec3(0, fs, 0);
            board(pose, buf, cam, at, r, u, 1, 0.92F, 0.7F, a, both);
        }
    }

    private static void boardFade(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay,
            float r, float g, float b, float a, boolean both) {
        // The smoothstep is applied to colour as well as alpha, so under additive blending the
        // quad fades to black rather than only to transparent.
        float k = a * a * (3 - 2 * a); // smoothstep
        board(pose, buf, cam, c, ax, ay, r * k, g * k, b * k, k, both);
    }

    /** A billboarded quad centred on {@code c} with corner offsets {@code ax}+{@code ay}, additive-ready. */
    private static void board(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float r, float g, float b, float a, boolean both) {
        float[] col = {r, g, b};
        // ax and ay are half-extents, so the quad spans twice each vector.
        Vec3 p0 = c.subtract(ax).subtract(ay), p1 = c.add(ax).subtract(ay);
        Vec3 p2 = c.add(ax).add(ay), p3 = c.subtract(ax).add(ay);
        vertex(pose, buf, cam, p0, 0, 1, col, a);
        vertex(pose, buf, cam, p1, 1, 1, col, a);
        vertex(pose, buf, cam, p2, 1, 0, col, a);
        vertex(pose, buf, cam, p3, 0, 0, col, a);
        if (both) { // reverse winding so backface culling cannot hide the quad
            vertex(pose, buf, cam, p3, 0, 0, col, a);
            vertex(pose, buf, cam, p2, 1, 0, col, a);
            vertex(pose, buf, cam, p1, 1, 1, col, a);
            vertex(pose, buf, cam, p0, 0, 1, col, a);
        }
    }

    /** Like {@link #board} but with the texture optionally mirrored horizontally. */
    private static void boardUv(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 ax, Vec3 ay, float r, float g, float b, float a, boolean flip, boolean both) {
        float[] col = {r, g, b};
        float u0 = flip ? 1 : 0, u1 = flip ? 0 : 1;
        Vec3 p0 = c.subtract(ax).subtract(ay), p1 = c.add(ax).subtract(ay);
        Vec3 p2 = c.add(ax).add(ay), p3 = c.subtract(ax).add(ay);
        vertex(pose, buf, cam, p0, u0, 1, col, a);
        vertex(pose, buf, cam, p1, u1, 1, col, a);
        vertex(pose, buf, cam, p2, u1, 0, col, a);
        vertex(pose, buf, cam, p3, u0, 0, col, a);
        if (both) {
            vertex(pose, buf, cam, p3, u0, 0, col, a);
            vertex(pose, buf, cam, p2, u1, 0, col, a);
            vertex(pose, buf, cam, p1, u1, 1, col, a);
            vertex(pose, buf, cam, p0, u0, 1, col, a);
        }
    }

    // colour multiplier from FxTypes.glowBoost(), refreshed every frame
    private static float boost = 1F;
    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float vCoord, float[] c, float a) {
        // Positions are sent relative to the camera. Colours are scaled by boost and capped at 1,
        // and alpha is clamped to 0 to 1.
        buf.addVertex(pose, (float)(p.x - cam.x), (float)(p.y - cam.y), (float)(p.z - cam.z))
                .setColor(Math.min(1, c[0] * boost), Math.min(1, c[1] * boost), Math.min(1, c[2] * boost), Mth.clamp(a, 0, 1))
                .setUv(u, vCoord).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(pose, 0, 1, 0);
    }

    // --- HUD ---

    private static void totemOverlay(GuiGraphicsExtractor g, int w, int h, int argb) {
        // Nearly transparent colours (alpha below 2) are skipped.
        if (argb >>> 24 < 0x02) return;
        g.pose().pushMatrix();
        // Maps texture units to the held totem's screen placement, so the 16×16 totem drawn at -8
        // to 8 lines up with it.
        g.pose().mul(new Matrix3x2f(tux * w, tuy * h, tvx * w, tvy * h, tox * w, toy * h));
        g.blit(RenderPipelines.GUI_TEXTURED, TOTEM, -8, -8, 0, 0, 16, 16, 16, 16, argb);
        g.pose().popMatrix();
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!popping()) return;
        float t = sec();
        int w = g.guiWidth(), h = g.guiHeight();
        // tone rises over 0.18 s and falls from 1.6 s to T_HUD; it scales most of the pop's
        // alphas.
        float tone = smooth(t / 0.18F) * (1 - smooth((t - 1.6F) / (T_HUD - 1.6F)));
        if (t < 0.4F) {
            // A warm full-screen flash that fades from 0.6 alpha to 0 over 0.4 s.
            float a = 0.6F * (1 - t / 0.4F);
            g.fill(0, 0, w, h, ARGB.color((int)(255 * a), 255, 244, 214));
        }
        vignette(g, w, h, ARGB.color((int)(95 * tone), 255, 200, 90));
        float cx = tox * w, cy = toy * h;
        // Totem size in GUI pixels, clamped to 5% to 90% of the height. For example, the default
        // tux = 0.0161 on a 480-wide screen gives about 124.
        float size = Mth.clamp((float) Math.hypot(tux * w, tuy * h) * 16, h * 0.05F, h * 0.9F);
        ShieldCrackHud.sprite(g, H_GLOW, cx, cy, size * 4.2F, size * 4.2F, 0, ARGB.color((int)(150 * tone), 255, 205, 110));
        // Rotating rays around the held totem.
        for (int k = 0; k < 16; k++) {
            float ang = k * 6.2831855F / 16 + t * (k % 2 == 0 ? 0.45F : -0.3F);
            // Ray length is 0.32 to 0.5 of the screen height; every fourth ray is 1.4 times longer
            // and wider.
            float len = h * (0.32F + 0.18F * (0.5F + 0.5F * Mth.sin(t * 2.2F + k * 1.7F))) * (k % 4 == 0 ? 1.4F : 1);
            float r0 = size * 0.55F;
            ray(g, cx + Mth.cos(ang) * r0, cy + Mth.sin(ang) * r0, ang, len,
                    h * (k % 4 == 0 ? 0.03F : 0.018F), ARGB.color((int)(120 * tone), 255, 222, 150));
        }
        for (int k = 0; k < 2; k++) { // two staggered shockwave rings
            // Two rings start 0.05 s and 0.27 s in; each grows over 0.9 s and fades quadratically.
            float q = (t - 0.05F - k * 0.22F) / 0.9F;
            if (q > 0 && q < 1) {
                float rs = h * (0.15F + 1.3F * smooth(q));
                ShieldCrackHud.sprite(g, H_RING, cx, cy, rs, rs, 0, ARGB.color((int)(200 * (1 - q) * (1 - q)), 255, 226, 150));
            }
        }
        // The gold seal tint rises from 0.4 s to 0.7 s.
        float seal = smooth((t - 0.4F) / 0.3F) * tone;
        // Gold tint over the held totem, then a pulsing sheen.
        totemOverlay(g, w, h, ARGB.color((int)(150 * seal), 255, 214, 110));
        float shimmer = Math.max(0, Mth.sin(t * 4.2F));
        totemOverlay(g, w, h, ARGB.color((int)(70 * seal * shimmer), 255, 255, 240));
        float paint = smooth((t - 0.5F) / 0.8F);
        // The painted overlay fades in from 0.5 s to 1.3 s and is cut away between 1.4 s and 1.55
        // s.
        float keep = 1 - smooth((t - 1.4F) / 0.15F);
        if (paint > 0 && keep > 0) {
            g.pose().pushMatrix();
            g.pose().mul(new Matrix3x2f(tux * w, tuy * h, tvx * w, tvy * h, tox * w, toy * h));
            TotemSealModel.guiPaint(g, t, paint, seal * keep);
            g.pose().popMatrix();
        }
        // Gold sparkles drifting outward from the totem, twinkling as they fade.
        for (float[] sp : HUD_SPARKS) {
            if (sp == null) continue;
            // Each sparkle starts after its delay and lives 1.5 s, easing outward from 0.4 times
            // the totem size.
            float q = (t - sp[2]) / 1.5F;
            if (q <= 0 || q >= 1) continue;
            float dist = h * sp[1] * smooth(q) + size * 0.4F;
            float x = cx + Mth.cos(sp[0]) * dist, y = cy + Mth.sin(sp[0]) * dist;
            float tw = 0.5F + 0.5F * Mth.sin(t * 12 + sp[4]);
            float ss = h * 0.035F * sp[3] * (1 - q * 0.5F);
            ShieldCrackHud.sprite(g, H_SPARK, x, y, ss, ss, t * 2 + sp[4],
                    ARGB.color((int)(230 * (1 - q) * tw * tone), 255, 228, 150));
        }
    }

    private static void ray(GuiGraphicsExtractor g, float x, float y, float a, float len, float wid, int argb) {
        if (argb >>> 24 < 0x02) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(a);
        g.pose().scale(len / 512F, wid / 64F);
        // The 512×64 ray texture is scaled to len by wid and anchored at the middle of its left
        // edge, so it grows outward from (x, y).
        g.blit(RenderPipelines.GUI_TEXTURED, H_RAY, 0, -32, 0, 0, 512, 64, 512, 64, argb);
        g.pose().popMatrix();
    }

    private static void vignette(GuiGraphicsExtractor g, int w, int h, int argb) {
        if (argb >>> 24 < 0x02) return;
        g.pose().pushMatrix();
        g.pose().scale(w / 512F, h / 512F);
        // The 512×512 vignette texture is stretched over the whole GUI.
        g.blit(RenderPipelines.GUI_TEXTURED, H_VIG, 0, 0, 0, 0, 512, 512, 512, 512, argb);
        g.pose().popMatrix();
    }

    /**
     * Clamped smoothstep: inputs at or below 0 give 0, at or above 1 give 1, and 0.5 gives 0.5.
     */
    private static float smooth(float x) { x = Mth.clamp(x, 0, 1); return x * x * (3 - 2 * x); }
}
