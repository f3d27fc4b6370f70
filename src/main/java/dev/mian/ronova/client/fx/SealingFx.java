/*
 * Plays the client-side timeline of each sealing cast, measured in seconds from the nanoTime at
 * which onCast ran. onCast builds a Cast with random rocks and a scan of the arena ground and
 * appends it to CASTS. tick drops casts after END, hides Distant Horizons LODs while the camera is
 * inside a veil, rescans the ground when heights change, plays the timed sounds, creates the eye
 * and levitates the local caster. render copies CASTS and submits deferred geometry passes, whose
 * order values control layering. Helpers such as sphere, groundFace and warpU read static scratch
 * fields, so callers set those fields before a call and reset them after.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client effect of the sealing cast: a nebula/star dome around the caster,
 * a void pit in the floor, light curtains, floating rocks, the sealing eye
 * and the shatter at the end.
 */
public final class SealingFx {
    /**
     * Texture set for the veil, stars, ground, rocks and glow passes; render chooses between the
     * shader and non-shader variants of several of them every frame.
     */
    private static final Identifier STARS = Ronova.id("textures/entity/fx/seal_stars.png");
    private static final Identifier NEBULA = Ronova.id("textures/entity/fx/seal_nebula.png");
    private static final Identifier STARS_ADD = Ronova.id("textures/entity/fx/seal_stars_add.png");
    private static final Identifier NEBULA_SOFT = Ronova.id("textures/entity/fx/seal_nebula_soft.png");
    private static final Identifier GROUND = Ronova.id("textures/entity/fx/seal_ground.png");
    private static final Identifier STARS_A = Ronova.id("textures/entity/fx/seal_stars_a.png");
    private static final Identifier ROCK = Ronova.id("textures/entity/fx/seal_rock.png");
    private static final Identifier WHITE = Ronova.id("textures/entity/fx/white.png");
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/trail_soft.png");
    private static final Identifier BLOOM = Ronova.id("textures/entity/fx/soul_wisp.png");
    private static final float R = 24f;
    /**
     * center() lifts the dome centre to 0.6 of this height, 4.8 blocks above the cast position.
     */
    private static final float HEIGHT = 8f;
    private static final float RISE = 0.8f;     // caster lift duration
    /**
     * Seconds after the cast when the shatter happens: the veil collapses, rocks are flung
     * outward, the HUD flash and hard shake start, and the eye fades out.
     */
    private static final float SHATTER = 7.75f;
    /**
     * tick removes a cast once more than this many seconds have passed, so nothing timed later
     * than 9.5s is ever drawn or heard.
     */
    private static final float END = 9.5f;
    private static final float SPHERE = 100f;

    /** Dome radius around the caster, limited by the camera's horizontal distance. */
    private static float dome(Minecraft mc, Cast c, Vec3 cam) {
        // Falls back to the cast position when there is no level or the caster entity is not
        // loaded on this client.
        Entity e = mc.level == null ? null : mc.level.getEntity(c.caster);
        double dHer = e == null ? cam.distanceTo(c.pos) : cam.distanceTo(e.position().add(0, 1, 0));
        double camH = Math.hypot(cam.x - c.pos.x, cam.z - c.pos.z);
        // Bounded below by 18 and above by 90, by the sphere radius minus the camera's horizontal
        // offset minus 2, and by the caster distance plus 8. Example: camera 30 blocks out
        // horizontally and 20 from the caster gives min(90, 68, 28) = 28, and max(18, 28) keeps
        // 28.
        return (float) Math.max(18, Math.min(Math.min(90, SPHERE - camH - 2), dHer + 8));
    }

    /** Camera strictly inside the dome. */
    private static boolean inside(Cast c, Vec3 cam) {
        // 80 equals WORLD_R, so "inside" means strictly within the veil sphere radius of the dome
        // centre, not of the cast position.
        return cam.distanceTo(center(c)) < 80d;
    }

    /**
     * Distance from the camera to a point one block above the caster's feet, or to the cast
     * position when the caster entity cannot be found.
     */
    private static double dHer(Minecraft mc, Cast c, Vec3 cam) {
        Entity e = mc.level == null ? null : mc.level.getEntity(c.caster);
        return e == null ? cam.distanceTo(c.pos) : cam.distanceTo(e.position().add(0, 1, 0));
    }
    // star layers: radius offset, rotation speed (rad/s), tile scale — counter-rotating
    private static final float[][] LAYERS = {{1.0f, 0.006f, 16f}, {5.0f, -0.012f, 20f}};
    private static final int GROUND_R = 100;
    /**
     * Radius of the veil sphere, and the radius handed to the pit, curtain and burst/inhale
     * geometry.
     */
    private static final float WORLD_R = 80f;
    /**
     * Counts of large rocks and pebbles created per cast; both go into the same Cast.rocks list,
     * 400 entries in all.
     */
    private static final int ROCKS = 80, PEBBLES = 320;
    private static final double RISE_BACK = 9.0;
    /**
     * With NEAR_BLOCKS at 0, only the cell where x*x + z*z <= 0, the centre column, gets an
     * unmerged single-cell top face in collectGround.
     */
    private static final int NEAR = 80, CELL = 4, NEAR_BLOCKS = 0;
    /**
     * EYE_AT is measured from the cast start; EYE_WIDE and EYE_FLASH are eye-relative times (te =
     * t - EYE_AT). With FLASH_AT = 2.3, the flash lands at 3.3s of cast time.
     */
    private static final float EYE_AT = 1.0f, EYE_WIDE = 1.8f, EYE_FLASH = 2.0f;
    private static final float FLASH_AT = EYE_FLASH + 0.3f;
    /**
     * Eye layers fade in over REVEAL_AT seconds of te; revealP climbs from 0 to 1 over REVEAL_S
     * seconds starting at te = FLASH_AT + REVEAL_AT = 2.7.
     */
    private static final float REVEAL_S = 1.8f, REVEAL_AT = 0.4f;
    private static final float EYE_BPP = 0.03583062f;     // world units per plane pixel
    /**
     * Packed light value written by every vertex in this class, so none of the effect picks up
     * world lighting.
     */
    private static final int FULL = 15728880;

    private static float eyeHw() {
        // Half-width in world units of the eye plane: SealEye.cw plane pixels times EYE_BPP,
        // halved.
        return SealEye.cw * EYE_BPP / 2f;
    }

    /**
     * Unseeded, so each cast's rock layout differs; the burst and inhale streaks use their own
     * per-index seeded Random instead, so they stay stable from frame to frame.
     */
    private static final Random RND = new Random();
    /**
     * Appended by onCast, pruned in tick and emptied by clear; render copies it into snap because
     * the submitted lambdas run after render returns.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Set before DhLodHide.install runs, so an install that throws is not attempted again; later
     * calls only write the hide flag.
     */
    private static boolean dhInstalled;
    /**
     * True while the camera is inside an active veil with shaders on; set each tick and cleared by
     * clear.
     */
    public static volatile boolean night;
    /**
     * End of the build-up ramp (5s plus 2.15s): heartbeats stop here and the light curtains fade
     * to zero over the next 0.15s.
     */
    private static final float BUILD_END = 7.15f;
    /**
     * How many blocks below each column's top collectGround probes for buried floors and their
     * sides.
     */
    private static final int UNDER_SCAN = 20;

    /**
     * base sits at the cast's height; lift is the hover height in blocks, appear the start time in
     * seconds, phase both the bob offset and a UV offset, spin the rotation speed, verts the 12
     * jittered icosahedron points, blast the velocity in blocks per second after the shatter.
     */
    private static final class Rock {
        Vec3 base; float size, lift, appear, phase, spin; Vector3f axis; float[][] verts; Vec3 blast;
    }

    /**
     * Per-cast state. tops keeps the padded height grid the ground faces were built from;
     * groundCheck counts ticks for rescans; floorOrigin and curtains are filled once in render
     * after the eye exists; shards is cached by blast(); wasInside latches the camera being inside
     * before the shatter; sounds is a bitmask of played cues.
     */
    private static final class Cast {
        int caster; Vec3 pos, look; long startNanos; double lift;   // body height to levitate to
        final List<double[]> trail = new ArrayList<>();   // self: {x,y,z,tSeconds}
        SealEye.Plane eye; int sounds;   // eye is null until it is created at EYE_AT
        final List<Rock> rocks = new ArrayList<>();
        final List<float[]> ground = new ArrayList<>();
        int[][] tops; ClientLevel level; int groundCheck;
        Vec3 floorOrigin; List<float[]> curtains;   // world-anchored curtains (built once)
        boolean wasInside; float[][] shards;
    }

    private SealingFx() {}

    /**
     * Wires rendering into the level submit hook and per-frame logic into the client tick, and
     * registers the HUD overlay that shows the shatter.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(SealingFx::render);
        Services.Client.HOOKS.onClientTick(SealingFx::tick);
        SealBlastHud.register();
    }

    /** Hands the shards of every cast seen from inside to SealBlastHud. */
    public static void carryBlast() {
        // Passes shards only for casts seen from inside and still between 7.3s and 37.75s; when
        // blast() has not yet cached shards, they are requested from SealFloor with the cast's
        // start time.
        long now = System.nanoTime();
        for (Cast c : CASTS) {
            float t = (now - c.startNanos) / 1e9f;
            if (c.wasInside && t > 7.3f && t < 37.75f)
                SealBlastHud.carry(c.startNanos, c.shards != null ? c.shards : SealFloor.shards(c.startNanos));
        }
    }

    /**
     * t is seconds since the cast started; shards is the array handed to the HUD.
     */
    public record Blast(float t, float[][] shards) {}

    /**
     * Returns null with no level or no casts. Only casts between 7.25s and 9.45s that blastFor
     * accepts count; shards are cached on first use. When several qualify, the one with the
     * largest t (the oldest cast) wins.
     */
    public static Blast blast() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CASTS.isEmpty()) return null;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        long now = System.nanoTime();
        Blast best = null;
        for (Cast c : CASTS) {
            float t = (now - c.startNanos) / 1e9f;
            if (t < 7.25f || t > 9.45f) continue;
            if (!blastFor(c, cam, t)) continue;
            if (c.shards == null) c.shards = SealFloor.shards(c.startNanos);
            if (best == null || t > best.t) best = new Blast(t, c.shards);
        }
        return best;
    }

    /** Inside the dome now, or past the shatter after having been inside before it. */
    private static boolean blastFor(Cast c, Vec3 cam, float t) {
        // Being inside at or before the shatter sets the latch; being inside after it still
        // returns true without setting it. Example: a camera that first enters at t = 8 gets true
        // only while it stays inside, because wasInside stays false.
        if (inside(c, cam)) { if (t <= SHATTER) c.wasInside = true; return true; }
        return t > SHATTER && c.wasInside;
    }

    /**
     * carryBlast runs before the list is emptied so the HUD keeps the shards of an ongoing
     * shatter; LOD hiding and the night flag are then reset.
     */
    public static void clear() { carryBlast(); CASTS.clear(); dh(false); night = false; }

    public static void onCast(ClientLevel level, AbilityFxPayload p) {
        Cast c = new Cast();
        // The payload's aux vector is used as the caster's look direction throughout, for the rise
        // path, the eye plane and the pit frame.
        c.caster = p.entityId(); c.pos = p.pos(); c.look = p.aux();
        c.startNanos = System.nanoTime();
        // Height the local caster is lifted to, computed from the level, position and look by
        // SealingAbility.
        c.lift = SealingAbility.lift(level, c.pos, c.look);
        // large levitating rocks
        for (int i = 0; i < ROCKS; i++) {
            Rock k = new Rock();
            double a = RND.nextDouble() * Math.PI * 2, d = 3 + 74 * Math.sqrt(RND.nextDouble());
            k.base = new Vec3(c.pos.x + Math.cos(a) * d, c.pos.y, c.pos.z + Math.sin(a) * d);
            // The product of two uniform values leans toward 0, so most rocks are near the 0.6
            // minimum and few approach 3.2.
            k.size = 0.6f + RND.nextFloat() * RND.nextFloat() * 2.6f;   // skew small
            k.lift = 2 + RND.nextFloat() * 24;
            k.appear = 0.9f + RND.nextFloat() * 1.6f;
            k.phase = RND.nextFloat() * 6.283f; k.spin = (RND.nextFloat() - 0.5f) * 0.8f;
            k.axis = new Vector3f(RND.nextFloat() - 0.5f, RND.nextFloat() - 0.5f, RND.nextFloat() - 0.5f).normalize();
            k.verts = icosa(RND);
            // Horizontal direction from the cast centre to the rock; a rock almost exactly at the
            // centre uses +x so normalize never divides by zero.
            Vec3 out = new Vec3(k.base.x - c.pos.x, 0, k.base.z - c.pos.z);
            if (out.lengthSqr() < 1e-4) out = new Vec3(1, 0, 0); else out = out.normalize();
            // Outward speed of 10 to 24 blocks per second plus 4 to 12 upward; rockState applies
            // this after the shatter.
            k.blast = out.scale(10 + RND.nextFloat() * 14).add(0, 4 + RND.nextFloat() * 8, 0);
            c.rocks.add(k);
        }
        // small pebbles, flung harder on the shatter
        for (int i = 0; i < PEBBLES; i++) {
            Rock k = new Rock();
            double a = RND.nextDouble() * Math.PI * 2, d = 2 + 74 * Math.sqrt(RND.nextDouble());
            k.base = new Vec3(c.pos.x + Math.cos(a) * d, c.pos.y, c.pos.z + Math.sin(a) * d);
            k.size = 0.08f + RND.nextFloat() * 0.3f;
            k.lift = 1 + RND.nextFloat() * 22;
            k.appear = 0.8f + RND.nextFloat() * 1.8f;
            k.phase = RND.nextFloat() * 6.283f; k.spin = (RND.nextFloat() - 0.5f) * 2.0f;
            k.axis = new Vector3f(RND.nextFloat() - 0.5f, RND.nextFloat() - 0.5f, RND.nextFloat() - 0.5f).normalize();
            k.verts = icosa(RND);
            Vec3 out = new Vec3(k.base.x - c.pos.x, 0, k.base.z - c.pos.z);
            if (out.lengthSqr() < 1e-4) out = new Vec3(1, 0, 0); else out = out.normalize();
            k.blast = out.scale(12 + RND.nextFloat() * 18).add(0, 4 + RND.nextFloat() * 10, 0);
            c.rocks.add(k);
        }
        // Stored so tick rescans only while the client is still in the level the cast was built
        // in.
        c.level = level;
        // Ground faces are built before the cast is published to CASTS, so render never sees a
        // half-filled list.
        collectGround(level, c);
        Ronova.LOGGER.info("sealing ground faces: {}", c.ground.size());
        CASTS.add(c);
        Sfx.at(RonovaSounds.AUTHORITY_OPEN, c.pos, 2f, 0.8f);
    }

    /** Intensity ramp over 5-7.15s, with a flick on every beat. */
    private static float buildUp(float t) {
        // u ramps from 0 at 5s to 1 at 7.15s. Example: t = 6 gives u = 0.465, so 1 + 0.119 + 0.209
        // * pulse(t); from 7.15s on it is 1.55 plus up to 0.45 on each beat, peaking at 2.0.
        float u = Math.max(0, Math.min(1, (t - 5f) / 2.15f));
        return 1f + 0.55f * u * u + 0.45f * u * pulse(t);
    }

    /** Accelerating beat from 5s on: a sharp impulse at the start of each period. */
    private static float pulse(float t) {
        // Beats fall where the phase crosses an integer; its derivative 1.1 + 1.8s is the beat
        // rate, so beats speed up. Example: s = 1 gives phase 2.0, fraction 0, impulse 1; s = 0.5
        // gives phase 0.775 and exp(-6.975), about 0.001.
        float s = Math.max(0, t - 5f);
        float ph = s * (1.1f + 0.9f * s);   // phase integrates a rising frequency
        float f = ph - (float) Math.floor(ph);
        return (float) Math.exp(-f * 9f);   // sharp attack each beat, quick decay
    }

    /** HUD white flash after the shatter: rises over 0.05s, gone by 1s. */
    public static float flash() {
        // Counts only casts within 108 blocks of the player and takes the strongest. Example: 0.6s
        // after the shatter, smooth((0.6 - 0.2) / 0.8) = 0.5, so the flash is 0.5; between 0.05s
        // and 0.2s it holds at 1.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0f;
        float best = 0f;
        long now = System.nanoTime();
        for (Cast c : CASTS) {
            if (mc.player.position().distanceTo(c.pos) > 108) continue;
            float x = (now - c.startNanos) / 1e9f - SHATTER;
            if (x >= 0 && x < 1f)
                best = Math.max(best, x < 0.05f ? x / 0.05f : 1f - smooth((x - 0.2f) / 0.8f));
        }
        return best;
    }

    /** Seconds since a nearby shatter, or -1 if none within 1.2s. */
    public static float shatterAge() {
        // Returns the age of the first matching cast in list order, not necessarily the most
        // recent shatter.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return -1f;
        long now = System.nanoTime();
        for (Cast c : CASTS) {
            float x = (now - c.startNanos) / 1e9f - SHATTER;
            if (x >= 0 && x < 1.2f && mc.player.position().distanceTo(c.pos) <= 108) return x;
        }
        return -1f;
    }

    /**
     * Does nothing unless the Distant Horizons mod is loaded. Any Throwable from the install or
     * the flag write is caught and logged as a warning, so a mismatch there never stops the tick.
     */
    private static void dh(boolean hide) {
        if (!RealmFx.DH_LOADED) return;      // no Distant Horizons access without the mod
        try { if (!dhInstalled) { dhInstalled = true; DhLodHide.install(); } DhLodHide.hide = hide; }
        catch (Throwable t) { Ronova.LOGGER.warn("sealing: DH hook failed: {}", t.toString()); }
    }

    private static void tick(Minecraft mc) {
        long now = System.nanoTime();
        // Casts older than END are dropped first, so every later step in this tick only sees live
        // casts.
        CASTS.removeIf(x -> (now - x.startNanos) / 1e9f > END);
        boolean inside = false;
        if (mc.player != null) {
            for (Cast c : CASTS) {
                float t = (now - c.startNanos) / 1e9f;
                // The veil has to be above 0.02 as well as the camera inside, so LOD hiding ends
                // once the veil has faded after the shatter.
                inside |= (veil(t) > 0.02f) && inside(c, mc.gameRenderer.mainCamera().position());
                // Same latch as blastFor, kept up every tick so it is set even on frames where
                // blast() is not queried.
                if (t <= SHATTER && inside(c, mc.gameRenderer.mainCamera().position())) c.wasInside = true;
            }
        }
        boolean nd = mc.level != null && mc.level.dimension().equals(RonovaAfterlife.KEY);
        // Called every tick with the current state, so hiding follows the camera in and out of the
        // dome.
        dh(inside);
        night = inside && FxTypes.shadersOn();
        // rescan the ground when the terrain heights under a cast change
        for (Cast c : CASTS) {
            // Every tenth tick per cast, and skipped when the client has switched levels since the
            // cast was built.
            if (++c.groundCheck % 10 != 0 || c.level != mc.level) continue;
            // Any changed column height rebuilds the whole face list from scratch.
            if (topsChanged(c)) { c.ground.clear(); collectGround(c.level, c); }
        }
        // one-shot sounds, paused with the game, heard at the player when near
        if (mc.player != null && !mc.isPaused()) for (Cast c : CASTS) {
            // Within 108 blocks the cues play at the player's eyes so they sound close; farther
            // away they play at the cast position.
            Vec3 at = mc.player.position().distanceTo(c.pos) < 108
                ? mc.player.getEyePosition() : c.pos;
            // Time keeps running while paused, so a cue whose threshold passed during a pause
            // fires on the first unpaused tick.
            sounds(c, (now - c.startNanos) / 1e9f, at);
        }
        for (Cast c : CASTS) {
            float t = (now - c.startNanos) / 1e9f;
            // The eye is created once SealEye reports ready, which can be later than EYE_AT; its
            // te is still measured from EYE_AT.
            if (c.eye == null && t >= EYE_AT && SealEye.ready()) {
                // Plane placed 24 blocks above and 12 blocks behind the cast along the look,
                // facing along the look tilted down by 0.75 in y.
                Vec3 face = c.pos.add(0, 24, 0).subtract(c.look.scale(12));
                c.eye = new SealEye.Plane(face, c.look.add(0, -0.75, 0), eyeHw());
            }
        }
        // Everything below moves the player, so it stops when there is no player or the game is
        // paused.
        if (mc.player == null || mc.isPaused()) return;
        // levitate the local caster up and back until shortly after the shatter
        for (Cast c : CASTS) {
            // Only the local player's own casts move the player.
            if (c.caster != mc.player.getId()) continue;
            float t = (now - c.startNanos) / 1e9f;
            // After 7.95s, 0.2s past the shatter, the player falls normally again.
            if (t > 7.95f) continue;
            // k eases from 0 to 1 over RISE, moving the target from the cast position to lift
            // blocks up and 9 blocks back against the look.
            float k = smooth(t / RISE);
            Vec3 target = c.pos.add(0, c.lift * k, 0).subtract(c.look.scale(9.0 * k));
            Vec3 d = target.subtract(mc.player.position());
            // Velocity is 0.45 of the remaining offset per tick, so the player eases toward the
            // target; example: 2 blocks short gives 0.9 per tick. fallDistance is reset so the
            // levitation never builds fall damage.
            mc.player.setDeltaMovement(d.x * 0.45, d.y * 0.45, d.z * 0.45);
            mc.player.fallDistance = 0;
        }
    }

    /**
     * Clamped smoothstep; example: 0.5 gives 0.5, 0.25 gives 0.15625, and anything at or below 0
     * gives 0.
     */
    private static float smooth(float x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    /** Camera shake: beat-driven build-up before the shatter, a hard kick decaying after it. */
    public static float shake() {
        // Before the shatter it is at most 0.35, pulsing with the beat; at SHATTER it jumps to 1.6
        // and eases to 0 over 0.8s. Example: t = 7.95 gives smooth(0.25) = 0.156, so 1.6 * 0.844 =
        // 1.35.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || CASTS.isEmpty()) return 0f;
        long now = System.nanoTime();
        float best = 0f;
        for (Cast c : CASTS) {
            if (mc.player.position().distanceTo(c.pos) > 108) continue;
            float t = (now - c.startNanos) / 1e9f;
            float u = Math.max(0, Math.min(1, (t - 5f) / 2.15f));
            float k = t < SHATTER ? 0.35f * u * u * (0.6f + 0.4f * pulse(t))
                : 1.6f * (1f - smooth((t - SHATTER) / 0.8f));
            best = Math.max(best, k);
        }
        return best;
    }

    /**
     * Bit 0 marks the 5s cue, bit 1 the 6s charge, bit 2 the 7.3s blast, bit 0x10 the 8.1s
     * shatter; each cue plays once per cast.
     */
    private static void sounds(Cast c, float t, Vec3 at) {
        if (t >= 5f && (c.sounds & 1) == 0) {
            c.sounds |= 1;
            Sfx.at(SoundEvents.BEACON_POWER_SELECT, at, 2.5f, 0.5f);
            Sfx.at(SoundEvents.WARDEN_HEARTBEAT, at, 3f, 0.55f);
        }
        // one heartbeat per pulse() period; bits 8..11 hold the next beat to play
        if (t >= 5f && t < BUILD_END) {
            float s = t - 5f;
            // Same phase as pulse(), so beat n starts where that phase reaches n. At BUILD_END the
            // phase is 2.15 * 3.035 = 6.53, so beats 0 to 6 can play; the cap of 12 keeps beat + 1
            // inside the 4-bit field.
            int beat = (int) Math.floor(s * (1.1f + 0.9f * s));
            if (beat < 12 && (c.sounds >>> 8 & 0xf) <= beat) {
                // Reads as (sounds & ~0xf00) | ((beat + 1) << 8): the next expected beat is stored
                // in bits 8 to 11. If two beats pass within one tick, only the later one plays,
                // because the stored value jumps past both.
                c.sounds = c.sounds & ~0xf00 | beat + 1 << 8;
                // Volume and pitch rise with the build-up. Example: s = 1.075 gives u = 0.5, so
                // the heartbeat plays at volume 3 and pitch 0.95.
                float u = Math.min(1f, s / 2.15f);
                Sfx.at(SoundEvents.WARDEN_HEARTBEAT, at, 2f + 2f * u, 0.7f + 0.5f * u);
                Sfx.at(SoundEvents.AMETHYST_BLOCK_RESONATE, at, 1.2f + 1.3f * u, 0.6f + 1f * u);
            }
        }
        if (t >= 6f && (c.sounds & 2) == 0) {
            c.sounds |= 2;
            Sfx.at(RonovaSounds.BEAM_CHARGE, at, 3f, 1.2f);
        }
        if (t >= 7.3f && (c.sounds & 4) == 0) {
            c.sounds |= 4;
            Sfx.at(SoundEvents.GENERIC_EXPLODE.value(), at, 4f, 0.55f);
            Sfx.at(SoundEvents.WARDEN_SONIC_BOOM, at, 4f, 0.6f);
            Sfx.at(RonovaSounds.BEAM_BLAST, at, 4f, 0.7f);
            Sfx.at(SoundEvents.GLASS_BREAK, at, 3f, 0.5f);
        }
        if (t >= 8.1f && (c.sounds & 0x10) == 0) {
            c.sounds |= 0x10;
            Sfx.at(RonovaSounds.SHIELD_SHATTER, at, 3f, 0.6f);
            Sfx.at(SoundEvents.AMETHYST_CLUSTER_BREAK, at, 2.5f, 0.5f);
        }
    }

    /**
     * Snapshots the camera, clock and cast list, then submits one deferred geometry lambda per
     * layer. The order values (-3 veil up to 35 curtains) control layering, and lambdas that share
     * an order are submitted in the sequence written here.
     */
    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CASTS.isEmpty()) return;
        long now = System.nanoTime();
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f cr = rot.transform(new Vector3f(1, 0, 0));
        // wrapped clock keeps the warp phase in float precision
        float tw = (now % 1_000_000_000_000L) / 1e9f;
        warpT = tw;
        // Shared with groundFace, pitLayer, the rock pass and SealFloor.viewFwd for culling
        // against the view direction.
        camFwd = rot.transform(new Vector3f(0, 0, -1));
        // Combined projection and view-rotation matrix for this frame, passed to SealFloor for its
        // view tests.
        SealFloor.beginFrame(new Matrix4f(ctx.levelState().cameraRenderState.projectionMatrix)
            .mul(ctx.levelState().cameraRenderState.viewRotationMatrix));
        List<Cast> snap = new ArrayList<>(CASTS);
        boolean add = FxTypes.additiveIris();
        // With shaders on, the full nebula texture is used; otherwise the soft variant.
        RenderType dark = FxTypes.softNoSort(FxTypes.shadersOn() ? NEBULA : NEBULA_SOFT);
        FxTypes.softNoSort(WHITE);
        RenderType starN = FxTypes.shadersOn() ? FxTypes.softNoSort(STARS_A) : FxTypes.glowAdd(STARS_ADD);
        RenderType rock = FxTypes.shadersOn() ? FxTypes.transIris(ROCK) : FxTypes.softNoSort(ROCK);
        RenderType addT = add ? FxTypes.glowIris(SOFT) : FxTypes.glowAdd(SOFT);
        RenderType bloom = add ? FxTypes.glowIris(BLOOM) : FxTypes.glowAdd(BLOOM);
        // nebula veil sphere
        ctx.submitNodeCollector().order(-3).submitCustomGeometry(new PoseStack(), dark, GeometryTiming.named("sealVeil", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                float a = veil(t);
                if (a <= 0.01f) continue;
                float v = 1f;
                // The UV drift is a static read inside sphere(), so it is set for this cast and
                // cleared right after so other sphere calls do not pick it up.
                uvDu = t * 0.012f; uvDv = t * 0.02f;   // drift the slow-scrolling noise
                sphere(pose, buf, cam, center(c), WORLD_R, t * 0.015f, 2f, 2f, v, v, v, a);
                uvDu = 0; uvDv = 0;
            }
        }));
        // nebula painted onto the arena ground until 5.65s
        RenderType gType = (FxTypes.shadersOn() && FxTypes.transIris(NEBULA) != null)
            ? FxTypes.transIris(NEBULA) : FxTypes.softNoSort(NEBULA);
        ctx.submitNodeCollector().order(-3).submitCustomGeometry(new PoseStack(), gType, GeometryTiming.named("sealGround", (pose, buf) -> {
            // When the type does not cull, groundFace keeps its vertex order as built.
            groundSingle = FxTypes.noCull(gType);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                float a = veil(t);
                if (a <= 0.01f) continue;
                // After 5.65s the faces are no longer emitted, though the loop still runs while
                // the veil is visible.
                boolean fin = t > 5.65f;
                for (float[] f : c.ground) {
                    if (!fin) groundFace(pose, buf, cam, f, t * 0.015f, 1f, 1f, 1f, 0.62f * a);
                }
            }
        }));
        // additive nebula wash on the ground near the camera
        RenderType gOil = FxTypes.additiveIris() ? FxTypes.glowIris(NEBULA_SOFT) : FxTypes.glowAdd(NEBULA_SOFT);
        ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(), gOil, GeometryTiming.named("sealGroundOil", (pose, buf) -> {
            groundSingle = FxTypes.noCull(gOil);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                float a = veil(t) * 0.5f;
                if (a <= 0.01f) continue;
                // Raises this pass 0.03 above the base nebula layer; reset after each cast because
                // groundFace reads it.
                groundLift = 0.03;
                for (float[] f : c.ground) {
                    // Horizontal distance from the camera to the face centre, using the face's x
                    // size (index 5) and z size (index 6).
                    double fcx = f[0] + f[5] / 2 - cam.x, fcz = f[2] + f[6] / 2 - cam.z;
                    float d = (float) Math.sqrt(fcx * fcx + fcz * fcz);
                    // full inside ~28 blocks of the camera, fading out by ~42
                    float g = 1f - smooth((d - 28f) / 14f);
                    if (g <= 0.01f || t >= 5.65f) continue;
                    // The seed decreases over time, so this wash scrolls against the base ground
                    // layer; strength goes into the colour because the pass is additive.
                    groundFace(pose, buf, cam, f, 0.37f - t * 0.022f, a * g, a * g, a * g, 1f);
                }
                groundLift = 0;
            }
            groundSingle = false;
        }));
        // anchor the pit floor under the eye's iris once the eye exists
        for (Cast c : snap) {
            // Runs once per cast, on the first frame after the eye exists; the pit and curtains
            // wait until then.
            if (c.eye == null || c.floorOrigin != null) continue;
            float[] ir = c.eye.iris();
            Vec3 e = c.eye.at(ir[0], ir[1], 0f);
            // The floor is set at the heightmap height of the column under the iris point, so the
            // pit sits on the ground below the eye.
            int gy = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(e.x), (int) Math.floor(e.z));
            c.floorOrigin = new Vec3(e.x, gy, e.z);
            SealFloor.setFrame(c.floorOrigin, c.look);
            // Curtains are built once here from the level, the cast position and the anchored
            // floor.
            c.curtains = SealFloor.curtains(mc.level, c.pos, c.floorOrigin, WORLD_R);
        }
        RenderType pitDarkT = (FxTypes.shadersOn() && FxTypes.transIris(WHITE) != null)
            ? FxTypes.transIris(WHITE) : FxTypes.softNoSort(WHITE);
        RenderType deepT = add ? FxTypes.glowIris(SealFloor.STARS) : FxTypes.glowAdd(SealFloor.STARS);
        RenderType wallT = (FxTypes.shadersOn() && FxTypes.transIris(SealFloor.WALL) != null)
            ? FxTypes.transIris(SealFloor.WALL) : FxTypes.softNoSort(SealFloor.WALL);
        RenderType coverT = (FxTypes.shadersOn() && FxTypes.transIris(SealFloor.COVER) != null)
            ? FxTypes.transIris(SealFloor.COVER) : FxTypes.softNoSort(SealFloor.COVER);
        RenderType sheenT = (FxTypes.shadersOn() && FxTypes.transIris(SealFloor.SHEEN) != null)
            ? FxTypes.transIris(SealFloor.SHEEN) : FxTypes.softNoSort(SealFloor.SHEEN);
        RenderType rimT = add ? FxTypes.glowIris(SealFloor.RIM) : FxTypes.glowAdd(SealFloor.RIM);
        // UV scale shared by the wall rings, cover, sheen and rim: one texture repeat per 48 world
        // units.
        float inv = 1f / 48f;
        // dark pit base, two star depths, nine wall rings darkening with depth, then cover and sheen
        pitLayer(ctx, snap, now, cam, -1, pitDarkT, 0f, 1f, 0.025f, 0f, 0.02f, 1f, 0, 1e9f, true, false, 1f);
        // Two star layers at depths 60 and 26 with different tiling; their alpha above 1 boosts
        // the star brightness.
        pitLayer(ctx, snap, now, cam, 0, deepT, 60f, 1f/9f, 1.00f, 0.65f, 0.70f, 1.40f, 1, 50f);
        pitLayer(ctx, snap, now, cam, 0, deepT, 26f, 1f/5f, 1.00f, 0.80f, 0.85f, 1.60f, 1, 50f);
        // Deepest ring first. Example: k = 9 gives depth 5, lit 0 and almost black; k = 1 gives
        // depth 0.56, lit = 0.889^2.4 = 0.754, red 0.74 and glow tint 0.81.
        for (int k = 9; k >= 1; k--) {
            float f = k / 9f, lit = (float) Math.pow(1f - f, 2.4);
            float d = 5f * f;
            pitLayer(ctx, snap, now, cam, 1, wallT, d, inv,
                0.02f + 0.95f * lit, 0.005f + 0.32f * lit * lit,
                0.01f + 0.35f * lit * lit, 1f, 0, 32f, true, true, 0.85f - 0.35f * f);
        }
        // Cover and sheen at order 2 sit above the walls; the sheen restricts itself to holes and
        // tops like the walls do.
        pitLayer(ctx, snap, now, cam, 2, coverT, 0f, inv, 1, 1, 1, 1f, 0);
        pitLayer(ctx, snap, now, cam, 2, sheenT, 0f, inv, 1, 1, 1, 1f, 0, 1e9f, true, true);
        // rim glow, brightening into the shatter
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), rimT, GeometryTiming.named("sealRim", (pose, buf) -> {
            boolean one = FxTypes.noCull(rimT);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                if (c.floorOrigin == null || t <= 3.45f) continue;
                float intensity = (1.3f + 1.2f * smooth((t - 5f) / 2.1f)
                    + SealFloor.explosion(t, SHATTER)) * veil(t);
                // The frame is set again per cast because it is shared across every pit draw.
                SealFloor.setFrame(c.floorOrigin, c.look);
                SealFloor.pit(pose, buf, cam, c.ground, c.floorOrigin, t,
                    WORLD_R, 0f, inv, intensity, intensity, intensity,
                    1f, 1, camFwd, one, 1e9f, true, false);
            }
        }));
        // light curtains over 5-8.05s: a translucent base pass and an additive pass
        SealFloor.viewFwd = new Vec3(camFwd.x, camFwd.y, camFwd.z);
        RenderType curBase = (FxTypes.shadersOn() && FxTypes.transIris(WHITE) != null)
            ? FxTypes.transIris(WHITE) : FxTypes.softNoDepthNoCull(WHITE);
        // Translucent base at order 34; both curtain passes draw only from 5s to 8.05s.
        ctx.submitNodeCollector().order(34).submitCustomGeometry(new PoseStack(), curBase, GeometryTiming.named("sealBeamsBase", (pose, buf) -> {
            boolean one = FxTypes.noCull(curBase);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                if (c.curtains == null || t <= 5f || t >= 8.05f) continue;
                // The fade factor reaches 0 at 7.3s, 0.15s after BUILD_END. Example: t = 7.2 gives
                // smooth(0.333) = 0.259, so 74% remains.
                float b = buildUp(t) * (1f - smooth((t - BUILD_END) / 0.15f));
                for (float[] cu : c.curtains) SealFloor.curtainBase(pose, buf, cam, cu, t, b, one);
            }
        }));
        RenderType curT = add ? FxTypes.glowIris(WHITE) : FxTypes.glowAdd(WHITE);
        ctx.submitNodeCollector().order(35).submitCustomGeometry(new PoseStack(), curT, GeometryTiming.named("sealBeams", (pose, buf) -> {
            boolean one = FxTypes.noCull(curT);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                if (c.curtains == null || t <= 5f || t >= 8.05f) continue;
                // The additive pass adds the explosion term but shares the same fade, so it is
                // also dark from 7.3s on.
                float b = 0.45f * (buildUp(t) + SealFloor.explosion(t, SHATTER))
                    * (1f - smooth((t - BUILD_END) / 0.15f));
                for (float[] cu : c.curtains) SealFloor.curtain(pose, buf, cam, cu, t, b, one);
            }
        }));
        // oily additive drift just inside the veil
        RenderType oilType = FxTypes.additiveIris() ? FxTypes.glowIris(NEBULA_SOFT) : FxTypes.glowAdd(NEBULA_SOFT);
        // Half a block inside the veil, spinning the other way. With triAdd, the strength goes
        // into the colour and the alpha stays 1, as an additive pass needs.
        ctx.submitNodeCollector().order(-3).submitCustomGeometry(new PoseStack(), oilType, GeometryTiming.named("sealOil", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                float a = veil(t) * 0.55f;
                if (a <= 0.01f) continue;
                uvDu = -t * 0.018f + 0.31f; uvDv = t * 0.011f + 0.17f;
                triAdd = true;
                sphere(pose, buf, cam, center(c), WORLD_R - 0.5f, -t * 0.02f, 3f, 3f, a, a, a, 1f);
                triAdd = false;
                uvDu = 0; uvDv = 0;
            }
        }));
        // star shells: just inside the dome when the camera is inside, just outside otherwise
        ctx.submitNodeCollector().order(-2).submitCustomGeometry(new PoseStack(), starN, GeometryTiming.named("sealStars", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                float a = veil(t);
                if (a < 0.01f) continue;
                boolean in = inside(c, cam);
                Vec3 o = center(c);
                for (float[] L : LAYERS) {
                    // Inside: layers at radius 79 and 75, just inside the veil; outside: 80.7 and
                    // 81.5, just beyond it, so the stars stay in front of the veil surface as seen
                    // from the camera.
                    float rr = in ? WORLD_R - L[0] : WORLD_R + 0.5f + 0.2f * L[0];
                    if (FxTypes.shadersOn()) {
                        sphere(pose, buf, cam, o, rr, L[1] * t,
                            L[2], L[2] / 2f, 1f, 1f, 1f, a);
                    } else {
                        // Without shaders the additive star texture is used, so the strength
                        // scales the colour instead of the alpha.
                        float sa = 0.55f * a;
                        triAdd = true;
                        sphere(pose, buf, cam, o, rr, L[1] * t, L[2], L[2] / 2f, sa, sa, sa, 1f);
                        triAdd = false;
                    }
                }
            }
        }));
        // record the caster's rise path during the first ~1s
        float ptk = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        for (Cast c : snap) {
            float t = (now - c.startNanos) / 1e9f;
            Entity e = mc.level.getEntity(c.caster);
            if (e == null || t >= EYE_AT + 0.05f) continue;
            Vec3 p = e.getPosition(ptk).add(0, 0.9, 0);
            if (c.trail.isEmpty() || p.distanceTo(new Vec3(c.trail.get(c.trail.size() - 1)[0],
                    c.trail.get(c.trail.size() - 1)[1], c.trail.get(c.trail.size() - 1)[2])) > 0.15)
                c.trail.add(new double[]{p.x, p.y, p.z, t});
        }
        // Ribbon along the recorded path, drawn until 1.4s after EYE_AT.
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), bloom, GeometryTiming.named("sealRise", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                if (c.trail.size() < 2 || t > EYE_AT + 1.4f) continue;
                // {width, alpha scale, r, g, b, optional extra sway sign}
                float[][] passes = {
                    {3.2f, 0.8f, 0.05f, 0.07f, 0.35f},
                    {1.5f, 1.0f, 0.14f, 0.16f, 0.55f},
                    {0.45f, 1.0f, 0.60f, 0.60f, 0.60f},
                    {0.30f, 1.0f, 0.25f, 0.27f, 0.90f, 1.0f},
                    {0.30f, 1.0f, 0.25f, 0.27f, 0.90f, -1.0f}};
                // Each pass uses ps[0] as width, ps[1] to ps[3] as colour multipliers and ps[4] as
                // strength; a sixth entry adds a second, signed sway so the two thin passes braid.
                for (float[] ps : passes) {
                    Vec3 prevL = null, prevR = null; float prevA = 0;
                    for (int j = 0; j < c.trail.size(); j++) {
                        double[] q = c.trail.get(j);
                        // Each point fades over 1.1s from when it was recorded; s runs from 0 at
                        // the oldest point to 1 at the newest.
                        float age = t - (float) q[3];
                        float life = 1f - smooth(age / 1.1f);
                        float s = j / (float) (c.trail.size() - 1);
                        Vec3 p = new Vec3(q[0], q[1], q[2]);
                        // The sway is horizontal along the camera's right vector, strongest at the
                        // old end and animated over time.
                        double sway = 0.35 * (1f - s) * Math.sin(q[3] * 9.0 + t * 3f);
                        if (ps.length > 5) sway += ps[5] * (0.9 + 0.8 * (1f - s)) * Math.sin(q[3] * 14.0 + t * 2f);
                        Vec3 side = new Vec3(cr.x, 0, cr.z);
                        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0); else side = side.normalize();
                        p = p.add(side.scale(sway));
                        // Widens toward the newer end and with age. Example: the 1.5-wide pass at
                        // s = 1 and age 0.5 gives 1.5 * 1 * 1.7 = 2.55.
                        float w = ps[0] * (0.35f + 0.65f * s) * (1f + 1.4f * age);
                        // Fades in over the first quarter of the path and drops to 15% at the
                        // newest end.
                        float a = ps[4] * life * smooth(s / 0.25f)
                            * (1f - smooth((s - 0.75f) / 0.25f) * 0.85f);
                        Vec3 l = p.subtract(side.scale(w / 2f)), rEdge = p.add(side.scale(w / 2f));
                        // A quad joins each pair of consecutive points when either end is visible;
                        // the strength is in the colour and the alpha stays 1 for the additive
                        // type.
                        if (prevL != null && (a > 0.01f || prevA > 0.01f)) {
                            vtx(pose, buf, cam, prevL, 0.5f, 0.0f, ps[1] * prevA, ps[2] * prevA, ps[3] * prevA, 1f);
                            vtx(pose, buf, cam, l, 0.5f, 0.0f, ps[1] * a, ps[2] * a, ps[3] * a, 1f);
                            vtx(pose, buf, cam, rEdge, 0.5f, 1.0f, ps[1] * a, ps[2] * a, ps[3] * a, 1f);
                            vtx(pose, buf, cam, prevR, 0.5f, 1.0f, ps[1] * prevA, ps[2] * prevA, ps[3] * prevA, 1f);
                        }
                        prevL = l; prevR = rEdge; prevA = a;
                    }
                }
            }
        }));
        // red glow behind the larger rocks
        ctx.submitNodeCollector().order(2).submitCustomGeometry(new PoseStack(), bloom, GeometryTiming.named("sealGlow", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                for (Rock p : c.rocks) {
                    float[] s = rockState(c, p, t);
                    if (s == null) continue;
                    // Only entries of size 0.5 or more get the glow; pebbles are at most 0.38 and
                    // rocks at least 0.6, so only rocks glow.
                    float g = 0.55f * s[4];
                    Vec3 at = new Vec3(s[0], s[1], s[2]);
                    if (p.size >= 0.5f) billboard(pose, buf, cam, rot, at, p.size * 3.2f, g, 0.06f * g, 0.08f * g);
                }
            }
        }));
        // inhale streaks into the eye and the burst out of it: dark pass (mode 0) and glow pass (mode 1)
        RenderType darkT = (FxTypes.shadersOn() && FxTypes.transIris(BLOOM) != null)
            ? FxTypes.transIris(BLOOM) : FxTypes.softNoSort(BLOOM);
        // Mode 0 draws the dark translucent streaks at order 4, mode 1 the additive glow at order
        // 3; md gives the lambda a stable copy of the loop variable.
        for (int mode = 0; mode < 2; mode++) {
            int md = mode;
            ctx.submitNodeCollector().order(md == 0 ? 4 : 3).submitCustomGeometry(new PoseStack(), md == 0 ? darkT : bloom, GeometryTiming.named("sealInhale", (pose, buf) -> {
            for (Cast c : snap) {
                if (c.eye == null) continue;
                float te = (now - c.startNanos) / 1e9f - EYE_AT;
                // Inhale strength fades in over te 1.1 to 1.22 and out from EYE_FLASH + 0.05 over
                // 0.1s; the same window drives the iglow and idark eye layers.
                float s = smooth((te - 1.1f) / 0.12f)
                    * (1f - smooth((te - EYE_FLASH - 0.05f) / 0.1f));
                if (s > 0.01f) inhaleWorld(pose, buf, cam, c, te, s, md);
                // The burst starts 0.02s before FLASH_AT with its time held at 0, and runs 1.6s.
                float bt = te - FLASH_AT;
                if (bt > -0.02f && bt < 1.6f) burstWorld(pose, buf, cam, c, Math.max(0, bt), md);
            }
            }));
        }
        submitEye(ctx, snap, now, cam);
        ctx.submitNodeCollector().order(3).submitCustomGeometry(new PoseStack(), rock, GeometryTiming.named("sealRocks", (pose, buf) -> {
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                for (Rock p : c.rocks) {
                    float[] s = rockState(c, p, t);
                    if (s == null) continue;
                    // skip rocks behind the camera, and small ones beyond 45 blocks
                    double mxx = s[0] - cam.x, mxy = s[1] - cam.y, mxz = s[2] - cam.z;
                    // Skips rocks more than twice their size behind the camera plane.
                    if (mxx * camFwd.x + mxy * camFwd.y + mxz * camFwd.z < -p.size * 2) continue;
                    // The 0.5 threshold separates pebbles from rocks; pebbles farther than 45
                    // blocks are skipped.
                    if (p.size < 0.5f && mxx * mxx + mxy * mxy + mxz * mxz > 45f * 45f) continue;
                    rock(pose, buf, cam, p, new Vec3(s[0], s[1], s[2]), s[3], s[4]);
                }
            }
        }));
    }

    // ---------------- ground faces of the arena ----------------

    /** Collects block-top faces (merged into rectangles), faces of solid blocks
     *  under open gaps, and side skirts along height drops.
     *  Face = {x, y, z, dir, depth, sizeX, sizeZ, distance} — dir 0 top, 1..4 sides toward
     *  -z,+z,-x,+x (dir order matches neighbour offsets). */
    private static void collectGround(ClientLevel level, Cast c) {
        int r = 80, cx = (int) Math.floor(c.pos.x), cz = (int) Math.floor(c.pos.z);
        int n = 2 * r + 1;
        int[][] top = new int[n + 2][n + 2];
        c.tops = top;
        for (int i = 0; i < n + 2; i++) for (int k = 0; k < n + 2; k++)
            top[i][k] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                cx + i - r - 1, cz + k - r - 1) - 1;
        // Only columns within the 80-block disc produce faces.
        boolean[][] in = new boolean[n][n];
        for (int i = 0; i < n; i++) for (int k = 0; k < n; k++) {
            int x = i - r, z = k - r;
            in[i][k] = x * x + z * z <= r * r;
        }
        boolean[][] used = new boolean[n][n];
        // single-cell top faces near the centre
        for (int k = 0; k < n; k++) for (int i = 0; i < n; i++) {
            int x = i - r, z = k - r;
            if (!in[i][k] || x * x + z * z > NEAR_BLOCKS) continue;
            used[i][k] = true;
            c.ground.add(face(cx, cz, cx + x, top[i + 1][k + 1], cz + z, 0, 0, 1, 1));
        }
        // remaining top faces: greedy rectangle merge of equal heights
        for (int k = 0; k < n; k++) for (int i = 0; i < n; i++) {
            if (!in[i][k] || used[i][k]) continue;
            int y = top[i + 1][k + 1], w = 1, h = 1;
            while (i + w < n && in[i + w][k] && !used[i + w][k]
                && top[i + w + 1][k + 1] == y) w++;
            // The labelled break ends the row search as soon as any cell in the next row fails.
            scan: for (h = 1; k + h < n; h++) {
                for (int q = 0; q < w; q++) if (!in[i + q][k + h] || used[i + q][k + h]
                    || top[i + q + 1][k + h + 1] != y) break scan;
            }
            for (int du = 0; du < w; du++) for (int dv = 0; dv < h; dv++) used[i + du][k + dv] = true;
            c.ground.add(face(cx, cz, cx + i - r, y, cz + k - r, 0, 0, w, h));
        }
        // below each top: a face for every solid block with air above it, plus
        // side faces where a neighbour at that level is open
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int[][] nb4 = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < n; i++) for (int k = 0; k < n; k++) {
            if (!in[i][k]) continue;
            int x = cx + i - r, z = cz + k - r, y0 = top[i + 1][k + 1];
            // Starting from the column's top state means a solid block that directly continues
            // downward from a solid top is never counted as a floor.
            boolean above = solid(level, p, x, y0, z);
            // A solid block under an open one within UNDER_SCAN blocks gets its own top face, for
            // example the floor under an overhang.
            for (int y = y0 - 1; y >= y0 - UNDER_SCAN; y--) {
                boolean s = solid(level, p, x, y, z);
                if (s && !above) {
                    c.ground.add(face(cx, cz, x, y, z, 0, 0, 1, 1));
                    for (int d = 0; d < 4; d++) {
                        if (!solid(level, p, x + nb4[d][0], y, z + nb4[d][1])) {
                            // Side depth is the count of solid blocks downward from this floor,
                            // capped at 64.
                            int backing = solidDepth(level, x, y, z, 64);
                            if (backing > 0) c.ground.add(face(cx, cz, x, y, z, d + 1, backing, 1, 1));
                        }
                    }
                }
                above = s;
            }
        }
        // side skirts where a neighbour column is lower, merged along runs of equal height and depth
        int[][] nb = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        // d indexes the neighbour offset; for d below 2 the neighbour lies in z, so runs follow x;
        // otherwise runs follow z.
        for (int d = 0; d < 4; d++) {
            boolean alongX = d < 2;
            for (int line = 0; line < n; line++) {
                int run = -1, ry = 0, rh = 0;
                // s goes one past the grid so the last open run is flushed at s == n.
                for (int s = 0; s <= n; s++) {
                    int i = alongX ? s : line, k = alongX ? line : s;
                    boolean ok = false; int y = 0, h = 0;
                    if (s < n && in[i][k]) {
                        y = top[i + 1][k + 1];
                        int yn = top[i + 1 + nb[d][0]][k + 1 + nb[d][1]];
                        // Skirt height is the solid depth below the top, capped by the drop to the
                        // neighbour and by 64. Example: top 70 beside 66 gives at most 4.
                        h = solidDepth(level, cx + i - r, y, cz + k - r, Math.min(y - yn, 64));
                        ok = yn < y;
                    }
                    // A run ends when the drop stops or the height or depth changes; it is emitted
                    // as one face stretched along the run.
                    if (run >= 0 && (!ok || y != ry || h != rh)) {
                        int len = s - run, bi = alongX ? run : line, bk = alongX ? line : run;
                        c.ground.add(face(cx, cz, cx + bi - r, ry, cz + bk - r, d + 1,
                            rh, alongX ? len : 1, alongX ? 1 : len));
                        run = -1;
                    }
                    if (ok && run < 0) { run = s; ry = y; rh = h; }
                }
            }
        }
    }

    /** Did any block-top height change under the arena? */
    private static boolean topsChanged(Cast c) {
        if (c.tops == null) return false;
        // Size and radius come from the stored grid, so the check reads exactly the columns
        // collectGround read.
        int n = c.tops.length - 2, r = (n - 1) / 2;
        int cx = (int) Math.floor(c.pos.x), cz = (int) Math.floor(c.pos.z);
        for (int i = 0; i < n + 2; i++) for (int k = 0; k < n + 2; k++) {
            int h = c.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                cx + i - r - 1, cz + k - r - 1) - 1;
            // Returns on the first differing column.
            if (h != c.tops[i][k]) return true;
        }
        return false;
    }

    /** Did a block under a top face clear, or the block above it fill? */
    private static boolean groundChanged(Cast c) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (float[] f : c.ground) {
            // Only top faces (dir 0) are checked; every cell they cover must still be solid with a
            // non-solid block above.
            if ((int) f[3] != 0) continue;
            int x0 = (int) f[0], y = (int) f[1], z0 = (int) f[2];
            for (int x = x0; x < x0 + (int) f[5]; x++) for (int z = z0; z < z0 + (int) f[6]; z++) {
                if (!solid(c.level, p, x, y, z) || solid(c.level, p, x, y + 1, z)) return true;
            }
        }
        return false;
    }

    private static boolean solid(ClientLevel level, BlockPos.MutableBlockPos p, int x, int y, int z) {
        // Blocks with an empty collision shape count as open.
        return !level.getBlockState(p.set(x, y, z)).getCollisionShape(level, p).isEmpty();
    }

    private static int solidDepth(ClientLevel level, int x, int y, int z, int max) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int k = 0;
        // Counts consecutive solid blocks from y downward; returns 0 when y itself is open and
        // never exceeds max.
        while (k < max && !level.getBlockState(p.set(x, y - k, z))
            .getCollisionShape(level, p).isEmpty()) k++;
        return k;
    }

    private static float[] face(int cx, int cz, int x, int y, int z, int dir, int h, int sx, int sz) {
        // The last entry is the horizontal distance from the cast's centre column to the face
        // centre. Example: a 1 by 1 face three blocks east of it gives 3.5.
        double mx = x + sx / 2.0 - cx, mz = z + sz / 2.0 - cz;
        return new float[]{x, y, z, dir, h, sx, sz, (float) Math.sqrt(mx * mx + mz * mz)};
    }

    private static Vector3f camFwd = new Vector3f(0, 0, -1);
    /** Extra vertical offset applied to ground faces by the current pass. */
    private static double groundLift;

    private static boolean groundSingle;   // pass without back-face culling: no winding flip needed

    /** Corners of the current ground quad, filled by {@link #set4}. */
    private static final double[] GX = new double[4], GY = new double[4], GZ = new double[4];
    /**
     * Scales how much the random values spread each streak's start and arrival times in pull().
     */
    static final float PULL_S = 0.9f;

    private static void groundFace(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, float[] f, float seed,
                                   float r, float g, float b, float a) {
        // Face centre relative to the camera at the top surface (y + 1), using sizes at indexes 5
        // and 6.
        double fcx = f[0] + f[5] / 2.0 - cam.x, fcy = f[1] + 1 - cam.y, fcz = f[2] + f[6] / 2.0 - cam.z;
        // Covers the larger face size plus the side depth, so tall skirts are not culled early.
        double reach = Math.max(f[5], f[6]) + f[4] + 2;   // sides span down into the block column
        if (fcx * camFwd.x + fcy * camFwd.y + fcz * camFwd.z < -reach) return;
        // view-cone cull at the face centre (mid-depth)
        if (!SealFloor.inView(fcx, fcy - f[4] / 2.0, fcz, 0.5 * Math.sqrt(f[5] * f[5] + f[6] * f[6] + f[4] * f[4]) + 1)) return;
        if (f[3] != 0 && f[4] <= 1 && fcx * fcx + fcz * fcz > 1e9) return;
        double x = f[0], y = f[1] + 1 + groundLift, z = f[2];
        double sx = f[5], sz = f[6], h = f[4];
        int d = (int) f[3];
        // Every face is pushed 0.03 outward from the block, plus the pass lift, so it does not
        // z-fight with the block surface.
        double o = 0.03 + groundLift;
        // dir 0 is a quad on top; dirs 1 to 4 hang from the top edge down to y - h on the -z, +z,
        // -x and +x sides, pushed out by o.
        switch (d) {
            case 0 -> set4(x, y + o, z, x + sx, y + o, z, x + sx, y + o, z + sz, x, y + o, z + sz);
            case 1 -> set4(x - o, y + o, z, x + sx + o, y + o, z, x + sx + o, y - h, z - o, x - o, y - h, z - o);
            case 2 -> set4(x + sx + o, y + o, z + sz, x - o, y + o, z + sz, x - o, y - h, z + sz + o, x + sx + o, y - h, z + sz + o);
            case 3 -> set4(x, y + o, z + sz + o, x, y + o, z - o, x - o, y - h, z - o, x - o, y - h, z + sz + o);
            default -> set4(x + sx, y + o, z - o, x + sx, y + o, z + sz + o, x + sx + o, y - h, z + sz + o, x + sx + o, y - h, z - o);
        }
        // winding toward the camera
        double ax = GX[1] - GX[0], ay = GY[1] - GY[0], az = GZ[1] - GZ[0];
        double bx = GX[3] - GX[0], by = GY[3] - GY[0], bz = GZ[3] - GZ[0];
        double cnx = ay * bz - az * by, cny = az * bx - ax * bz, cnz = ax * by - ay * bx;
        boolean front = cnx * (cam.x - GX[0]) + cny * (cam.y - GY[0]) + cnz * (cam.z - GZ[0]) > 0;
        // The camera must be on the outer side of the face, with 0.2 slack.
        boolean out = switch (d) {
            case 0 -> cam.y > y - 0.2;
            case 1 -> cam.z < z + 0.2;
            case 2 -> cam.z > z + sz - 0.2;
            case 3 -> cam.x < x + 0.2;
            default -> cam.x > x + sx - 0.2;
        };
        if (!out) return;   // camera on the inner side of the face
        // With a culling type, a face seen from behind has its vertex order reversed so it is not
        // culled.
        boolean caster = !groundSingle && !front;
        float cr = Math.min(1f, r), cg = Math.min(1f, g), cb = Math.min(1f, b), ca = Math.max(0f, Math.min(1f, a));
        for (int k = 0; k < 4; k++) {
            int i = caster ? 3 - k : k;
            // world-planar UVs so merged faces tile continuously
            float u = (float) (d == 0 ? GX[i] : d > 2 ? GZ[i] : GX[i]);
            float v = (float) (d == 0 ? GZ[i] : -GY[i]);
            float wu = u / 9f + seed, wv = v / 9f + seed * 0.6f;
            buf.addVertex(pose, (float) (GX[i] - cam.x), (float) (GY[i] - cam.y), (float) (GZ[i] - cam.z))
                .setColor(cr, cg, cb, ca).setUv(warpU(wu, wv), warpV(wu, wv)).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL).setNormal(pose, 0, 1, 0);
        }
    }

    private static void set4(double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3) {
        GX[0] = x0; GY[0] = y0; GZ[0] = z0; GX[1] = x1; GY[1] = y1; GZ[1] = z1;
        GX[2] = x2; GY[2] = y2; GZ[2] = z2; GX[3] = x3; GY[3] = y3; GZ[3] = z3;
    }

    private static void submitEye(LevelRenderHooks.Context ctx, List<Cast> snap, long now, Vec3 cam) {
        List<Cast> eyes = new ArrayList<>();
        for (Cast c : snap) if (c.eye != null) eyes.add(c);
        if (eyes.isEmpty()) return;
        // gaze: each eye looks at its caster's crosshair target (hit block or a far point)
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Each eye looks at the block the caster's crosshair hits within 64 blocks, or 64 blocks
        // along the view; the target is null when the caster is not loaded.
        for (Cast c : eyes) {
            Entity e = mc.level == null ? null
                : mc.level.getEntity(c.caster);
            Vec3 target = null;
            if (e != null) {
                Vec3 eye = e.getEyePosition(pt);
                HitResult hit = e.pick(64, pt, false);
                target = hit.getType() == HitResult.Type.BLOCK
                    ? hit.getLocation() : eye.add(e.getViewVector(pt).scale(64));   // far point along the look
            }
            c.eye.look(target);
        }
        RenderType glowT = FxTypes.additiveIris() ? FxTypes.glowIris(SealEye.tex("glow"))
            : FxTypes.glowAdd(SealEye.tex("glow"));
        // Upper and lower lid glows, each in a pass behind the plane (order 3, strength 0.55) and
        // one in front of it (order 29, strength 0.12); only the upper lid follows the openness.
        for (String gp : new String[]{"lidglow_up", "lidglow_low"}) {
        RenderType lidT = FxTypes.additiveIris() ? FxTypes.glowIris(SealEye.tex(gp))
            : FxTypes.glowAdd(SealEye.tex(gp));
        boolean up = gp.endsWith("up");
        for (int pass = 0; pass < 2; pass++) {
            float zz = pass == 0 ? -0.15f : 2.2f;
            float k = pass == 0 ? 0.55f : 0.12f;
            ctx.submitNodeCollector().order(pass == 0 ? 3 : 29).submitCustomGeometry(new PoseStack(), lidT, GeometryTiming.named("sealLidGlow", (pose, buf) -> {
            for (Cast c : eyes) {
                if (!SealEye.BOX.containsKey(gp)) continue;
                float te = (now - c.startNanos) / 1e9f - EYE_AT;
                // Fades in over REVEAL_AT seconds of te and out over 0.2s after SHATTER, 6.75s of
                // te.
                float fade = smooth(te / REVEAL_AT) * (1f - smooth(((now - c.startNanos) / 1e9f - SHATTER) / 0.2f));
                float g = k * fade * (FxTypes.shadersOn() ? 2.4f : 1f);   // stronger under shaders
                if (g > 0.01f) SealEye.lidGlow(pose, buf, cam, c.eye, gp, zz, up ? eyeOpen(te) : 1f, g);
            }
            }));
        }
        }
        // Iris glow at orders 3 and 13; it rises from 30% to full over 0.4s after FLASH_AT.
        for (int pass = 0; pass < 2; pass++) {
            float zz = pass == 0 ? -0.2f : 1.1f;
            float k = pass == 0 ? 0.30f : 0.07f;
            ctx.submitNodeCollector().order(pass == 0 ? 3 : 13).submitCustomGeometry(new PoseStack(), glowT, GeometryTiming.named("sealEyeGlow", (pose, buf) -> {
            for (Cast c : eyes) {
                float te = (now - c.startNanos) / 1e9f - EYE_AT;
                float fade = smooth(te / REVEAL_AT) * (1f - smooth(((now - c.startNanos) / 1e9f - SHATTER) / 0.2f));
                float g = k * fade * (0.3f + 0.7f * smooth((te - FLASH_AT) / 0.4f))
                    * (FxTypes.shadersOn() ? 3f : 1f);
                if (g > 0.01f) SealEye.flat(pose, buf, cam, c.eye, "glow", zz, 0.85f * g, 0.6f * g, 0.6f * g, 1f);
            }
            }));
        }
        // eye layers back to front
        String[] order = {"rift", "rflowcore", "rflow", "tglow", "tbody", "small", "sstars",
            "slids", "flow", "flowcore", "inner", "orn", "irisglow", "waves", "iris", "liquid", "swirl", "pupil", "sparks", "lidlow", "lidup", "iglow", "idark"};
        for (int k = 0; k < order.length; k++) {
            String part = order[k];
            // tentacles sit behind the plane
            boolean tent = part.equals("tglow") || part.equals("tbody");
            float z = tent ? -1.5f : 0.12f * k;
            // small eyes and their stars: one submit per small eye
            if (part.equals("small") || part.equals("sstars")) {
                boolean starsPass = part.equals("sstars");
                for (int si = 0; si < SealEye.SMALL.size(); si++) {
                final int idx = si; final boolean isStar = starsPass;
                    if (isStar && SealEye.SMALL_STAR.get(idx) == null) continue;
                Identifier stx = SealEye.tex((isStar ? "sstar" : "sapple") + idx);
                RenderType st = (FxTypes.shadersOn() && FxTypes.transIris(stx) != null)
                    ? FxTypes.transIris(stx) : FxTypes.softNoSort(stx);
                boolean sOne = FxTypes.noCull(st);
                ctx.submitNodeCollector().order(4 + k).submitCustomGeometry(new PoseStack(), st, GeometryTiming.named("sealEye", (pose, buf) -> {
                // SealEye.single, revealP and revealT are static; they are set before each draw
                // and single is cleared after the loop.
                SealEye.single = sOne;
                for (Cast c : eyes) {
                    float te = (now - c.startNanos) / 1e9f - EYE_AT;
                    float fade = smooth(te / REVEAL_AT) * (1f - smooth(((now - c.startNanos) / 1e9f - SHATTER) / 0.2f));
                    SealEye.revealP = Math.max(0, Math.min(1, (te - FLASH_AT - REVEAL_AT) / REVEAL_S));
                    SealEye.revealT = te;
                    if (te > FLASH_AT && fade > 0.01f)
                        SealEye.smallEye(pose, buf, cam, c.eye, idx, z + (isStar ? 0.05f : 0f), fade, isStar);
                }
                SealEye.single = false;
                }));
                }
                continue;
            }
            // glim parts use additive types; soft parts skip depth when shaders are off.
            boolean soft = part.equals("inner") || part.equals("orn") || part.equals("waves") || part.equals("pupil") || part.equals("irisglow");
            boolean glim = part.equals("sparks") || part.equals("waves") || part.equals("tglow") || part.equals("iglow") || part.equals("flow") || part.equals("rflow");
            Identifier tx = part.equals("tbody") || part.equals("flowcore") ? WHITE
                : part.equals("waves") || part.equals("tglow") ? SOFT
                : part.equals("sparks") || part.equals("pglow") || part.equals("iglow") || part.equals("idark") || part.equals("flow") || part.equals("rflow") || part.equals("rflowcore") ? BLOOM
                : part.equals("iris") ? SealEye.tex("iris_base")
                : part.equals("liquid") ? SealEye.tex("iris_liquid")
                : part.equals("swirl") ? SealEye.tex("iris_swirl")
                : SealEye.tex(part);
            soft |= part.equals("iris") || part.equals("liquid") || part.equals("swirl");
            // glowing parts additive; others translucent under shaders, soft alpha otherwise
            RenderType type = glim ? (FxTypes.additiveIris() ? FxTypes.glowIris(tx) : FxTypes.glowAdd(tx))
                : (FxTypes.shadersOn() && FxTypes.transIris(tx) != null) ? FxTypes.transIris(tx)
                : soft && !FxTypes.shadersOn() ? FxTypes.softNoDepth(tx)
                : FxTypes.softNoSort(tx);
            boolean one = FxTypes.noCull(type);
            ctx.submitNodeCollector().order(tent ? (part.equals("tglow") ? 1 : 2) : 4 + k).submitCustomGeometry(new PoseStack(), type, GeometryTiming.named("sealEye_" + part, (pose, buf) -> {
            SealEye.single = one;
            for (Cast c : eyes) {
                float te = (now - c.startNanos) / 1e9f - EYE_AT;
                float fade = smooth(te / REVEAL_AT) * (1f - smooth(((now - c.startNanos) / 1e9f - SHATTER) / 0.2f));
                if (fade < 0.01f) continue;
                // Openness follows eyeOpen; after eases in over 0.15s after FLASH_AT; the rift
                // layers switch on instantly once FLASH_AT passes.
                float open = eyeOpen(te);
                float after = smooth((te - FLASH_AT) / 0.15f);
                float riftA = te > FLASH_AT ? 1f : 0f;
                SealEye.revealP = Math.max(0, Math.min(1, (te - FLASH_AT - REVEAL_AT) / REVEAL_S));
                SealEye.revealT = te;
                SealEye.Plane p = c.eye;
                switch (part) {
                    case "tglow", "tbody" -> {
                        // Tentacles grow over 1.4s from te = 0.2 and fade in over 0.6s; the last
                        // argument is 0 for the glow layer and 3 for the body.
                        float tg = smooth((te - 0.2f) / 1.4f);
                        SealEye.tentacles(pose, buf, cam, p, z, te, smooth((te - 0.2f) / 0.6f) * fade,
                            tg, part.equals("tglow") ? 0 : 3);
                    }
                    case "slids", "rift" -> {
                        if (riftA * fade > 0.01f)
                            SealEye.revealLayer(pose, buf, cam, p, part, z, riftA * fade);
                    }
                    case "inner", "orn" -> {
                        if (after * fade > 0.01f)
                            SealEye.flat(pose, buf, cam, p, part, z, 1f, 1f, 1f, after * fade);
                    }
                    case "idark", "iglow" -> {
                        float inh = smooth((te - 1.1f) / 0.12f)
                            * (1f - smooth((te - EYE_FLASH - 0.05f) / 0.1f));
                        SealEye.inhale(pose, buf, cam, p, z, te, inh * fade, part.equals("iglow") ? 1 : 0);
                    }
                    // Flow rises over 1.2s from te = 0.2 and is gone by FLASH_AT + 0.04; rift flow
                    // takes over after the flash.
                    case "flow", "flowcore" -> SealEye.flow(pose, buf, cam, p, z, te,
                        smooth((te - 0.2f) / 1.2f)
                            * (1f - smooth((te - FLASH_AT + 0.08f) / 0.12f)) * fade, part.equals("flow") ? 0 : 1);
                    case "rflow", "rflowcore" -> {
                        if (te > FLASH_AT) SealEye.riftFlow(pose, buf, cam, p, z, te, fade,
                            part.equals("rflow") ? 0 : 1);
                    }
                    case "waves" -> SealEye.waves(pose, buf, cam, p, z, open, te,
                        0.90f * fade, 1.00f, 0.72f, 0.74f);
                    case "pglow" -> SealEye.pupilGlow(pose, buf, cam, p, z, open, after * fade, te);
                    case "irisglow" -> SealEye.masked(pose, buf, cam, p, part, z, open, fade, 48, 32);
                    case "iris" -> SealEye.irisLayer(pose, buf, cam, p, z, open, fade, 0f);
                    case "liquid" -> SealEye.irisLayer(pose, buf, cam, p, z, open, fade, te * 0.12f);   // slow drift
                    case "swirl" -> SealEye.irisVortex(pose, buf, cam, p, z, open, fade, te);
                    case "pupil" -> SealEye.masked(pose, buf, cam, p, part, z, open, 0.75f * fade, 40, 40);
                    case "sparks" -> SealEye.glimmerSparks(pose, buf, cam, p, z, open, te,
                        0.35f * fade);
                    case "lidlow" -> SealEye.flat(pose, buf, cam, p, part, z, 1f, 1f, 1f, fade);
                    // Covers lidup and any other part without its own case.
                    default -> SealEye.lid(pose, buf, cam, p, z, open, fade);
                }
            }
            SealEye.single = false;
            }));
        }
        RenderType bloom = FxTypes.additiveIris() ? FxTypes.glowIris(BLOOM) : FxTypes.glowAdd(BLOOM);
        // flash at the iris, nudged toward the camera
        Quaternionf fq = Minecraft.getInstance().gameRenderer.mainCamera().rotation();
        ctx.submitNodeCollector().order(30).submitCustomGeometry(new PoseStack(), bloom, GeometryTiming.named("sealEyeFlash", (pose, buf) -> {
            for (Cast c : eyes) {
                float ft = (now - c.startNanos) / 1e9f - EYE_AT - FLASH_AT;
                if (ft < -0.05f || ft > 1.0f) continue;
                // Example: at ft = 0, smooth(0.625) = 0.68, and the fade-out factor is still 1, so
                // the flash is at 0.68.
                float fl = smooth((ft + 0.05f) / 0.08f) * (1f - smooth((ft - 0.18f) / 0.7f));
                float[] ir = c.eye.iris();
                Vec3 ip = c.eye.at(ir[0], ir[1], 1.2f);
                // Iris radius converted from plane pixels to world units.
                float rad = ir[2] * EYE_BPP;
                // pull toward the camera by 2.5 radii, at most a third of the distance
                double toCam = cam.distanceTo(ip);
                // Moving the flash toward the camera keeps it in front of the eye layers while
                // never covering more than a third of the gap.
                ip = ip.add(cam.subtract(ip).normalize().scale(Math.min(rad * 2.5, toCam / 3.0)));
                // Wide reddish halos first, then smaller white cores; repeated sizes stack to
                // double their additive brightness.
                billboard(pose, buf, cam, fq, ip, rad * 60f, fl, 0.45f * fl, 0.45f * fl);
                billboard(pose, buf, cam, fq, ip, rad * 44f, fl, 0.7f * fl, 0.7f * fl);
                billboard(pose, buf, cam, fq, ip, rad * 30f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 30f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 34f, fl, 0.55f * fl, 0.55f * fl);
                billboard(pose, buf, cam, fq, ip, rad * 22f, fl, 0.8f * fl, 0.8f * fl);
                billboard(pose, buf, cam, fq, ip, rad * 14f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 14f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 8f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 8f, fl, fl, fl);
                billboard(pose, buf, cam, fq, ip, rad * 4f, fl, fl, fl);
            }
        }));
    }

    /** Eye openness: 0.5 narrowing to 0.26 until EYE_FLASH, then opening to 1 over 0.1s. */
    private static float eyeOpen(float te) {
        // Example: te = 1 gives smooth(0.5) = 0.5, so 0.5 - 0.12 = 0.38 open; at EYE_FLASH it
        // snaps from 0.26 to fully open in 0.1s.
        return te < EYE_FLASH ? 0.5f - 0.24f * smooth(te / EYE_FLASH)
            : 0.26f + 0.74f * smooth((te - EYE_FLASH) / 0.1f);
    }

    /** Progress 0..1 of one inhaled streak with randomised start and arrival, or -1 outside its window. */
    static float pull(float h, float h2, float te) {
        // Example: h = h2 = 0 gives start 1.1 and arrival 2.0; h = h2 = 1 gives 1.685 and 1.775,
        // whose 0.09 span is widened to the 0.18 minimum.
        float start = 1.1f + h * h * 0.65f * PULL_S;
        float arrive = 2.0f - h2 * 0.25f * PULL_S;
        float x = (te - start) / Math.max(0.18f, arrive - start);
        return x < 0 || x > 1 ? -1 : x;
    }

    /** Streaks bursting from the iris out toward the dome after the flash. */
    private static void burstWorld(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Cast c, float bt, int mode) {
        // 140 streaks, each seeded by its index so it keeps its path across frames, ending on an
        // ellipsoid 0.9R wide and 0.7R tall around the dome centre.
        float[] ir = c.eye.iris();
        Vec3 eye = c.eye.at(ir[0], ir[1], 0f), o = center(c);
        int n = 140, seg = 16;
        float life = 1f - smooth((bt - 0.5f) / 1.1f);
        for (int k = 0; k < n; k++) {
            Random rng = new Random(k * 7349L + 11);
            // acos of a uniform value in -1..1 spreads the end directions evenly over the sphere.
            double th = rng.nextDouble() * Math.PI * 2, ph0 = Math.acos(2 * rng.nextDouble() - 1);
            Vec3 end = o.add(Math.sin(ph0) * Math.cos(th) * WORLD_R * 0.9, Math.cos(ph0) * WORLD_R * 0.7,
                Math.sin(ph0) * Math.sin(th) * WORLD_R * 0.9);
            Vec3 axis = end.subtract(eye), side = axis.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0); else side = side.normalize();
            Vec3 up = side.cross(axis).normalize();
            double swirl = (rng.nextBoolean() ? 1 : -1) * (0.5 + 0.8 * rng.nextFloat());
            float speed = 0.8f + 0.6f * rng.nextFloat();
            // The head approaches the end exponentially, faster for higher speed; example: bt =
            // 0.5 at speed 1 gives 1 - e^-1.6 = 0.80.
            float head = 1f - (float) Math.exp(-bt * 3.2 * speed);
            float big = rng.nextFloat() < 0.2f ? 2.6f : 1f;   // a few wide streaks
            float w0 = (mode == 1 ? 1.6f : 0.75f) * (0.6f + 0.6f * rng.nextFloat()) * big;
            Vec3 prevL = null, prevR = null; float pa = 0;
            for (int i = 0; i <= seg; i++) {
                float q = (float) i / seg;
                // Points behind the head trail it by up to 0.5 of the path, clamped at the eye.
                float f = Math.max(0, head - q * (0.25f + 0.25f * head));   // tail trails behind the head
                // The bulge is zero at both ends and largest halfway; swirl turns it around the
                // axis as the streak advances.
                double bulge = Math.sin(Math.PI * f) * axis.length() * 0.14;
                double ang = swirl * f * 2.5;
                Vec3 p = eye.add(axis.scale(f))
                    .add(side.scale(Math.cos(ang) * bulge)).add(up.scale(Math.sin(ang) * bulge));
                // Perpendicular to both the streak axis and the view ray, so the ribbon faces the
                // camera.
                Vec3 sd = axis.cross(p.subtract(cam));
                sd = sd.lengthSqr() < 1e-8 ? side : sd.normalize();
                // Tapers to nothing at the tail; alpha starts at 0.2 and reaches full strength
                // after about 0.07s.
                float w = w0 * (1f - q) * (0.5f + 0.5f * f), al = life * (1f - q) * (mode == 1 ? 0.85f : 0.9f)
                    * Math.min(1f, bt * 12f + 0.2f);
                Vec3 l = p.add(sd.scale(w / 2)), rE = p.subtract(sd.scale(w / 2));
                if (prevL != null && (al > 0.01f || pa > 0.01f)) {
                    // Mode 1 puts the strength into a red colour for the additive glow; mode 0
                    // uses a near-black colour with the strength in alpha for the dark pass.
                    if (mode == 1) {
                        vtx(pose, buf, cam, prevL, 0.5f, 0.0f, pa, 0.07f * pa, 0.09f * pa, 1f);
                        vtx(pose, buf, cam, l, 0.5f, 0.0f, al, 0.07f * al, 0.09f * al, 1f);
                        vtx(pose, buf, cam, rE, 0.5f, 1f, al, 0.07f * al, 0.09f * al, 1f);
                        vtx(pose, buf, cam, prevR, 0.5f, 1f, pa, 0.07f * pa, 0.09f * pa, 1f);
                    } else {
                        vtx(pose, buf, cam, prevL, 0.5f, 0.0f, 0.02f, 0.0f, 0.005f, Math.min(1f, pa * 1.3f));
                        vtx(pose, buf, cam, l, 0.5f, 0.0f, 0.02f, 0.0f, 0.005f, Math.min(1f, al * 1.3f));
                        vtx(pose, buf, cam, rE, 0.5f, 1f, 0.02f, 0.0f, 0.005f, Math.min(1f, al * 1.3f));
                        vtx(pose, buf, cam, prevR, 0.5f, 1f, 0.02f, 0.0f, 0.005f, Math.min(1f, pa * 1.3f));
                    }
                }
                prevL = l; prevR = rE; pa = al;
            }
        }
    }

    /** Streaks drawn from the dome volume into the iris before the flash. */
    private static void inhaleWorld(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Cast c, float te, float s,
                                    int mode) {
        // 170 streaks starting 0.4 to 0.95 of the way out on the ellipsoid; pull() gives each
        // one's progress, and those outside their window are skipped.
        float[] ir = c.eye.iris();
        Vec3 eye = c.eye.at(ir[0], ir[1], 0f), o = center(c);
        int n = 170, seg = 20;
        for (int k = 0; k < n; k++) {
            Random rng = new Random(k * 104729L + 7);
            double th = rng.nextDouble() * Math.PI * 2, ph0 = Math.acos(2 * rng.nextDouble() - 1);
            double far = 0.4 + 0.55 * rng.nextFloat();
            Vec3 start = o.add(Math.sin(ph0) * Math.cos(th) * WORLD_R * far, Math.cos(ph0) * WORLD_R * 0.7 * far,
                Math.sin(ph0) * Math.sin(th) * WORLD_R * far);
            float ph = pull(rng.nextFloat(), rng.nextFloat(), te);
            if (ph < 0) continue;
            // A random power of 2 to 4 makes the head start slowly and rush in near the end.
            float head = (float) Math.pow(ph, 2f + 2f * rng.nextFloat());
            // Fades in over the first 12% of progress and out over the last 10%, scaled by the
            // caller's strength.
            float life = smooth(ph / 0.12f) * (1f - smooth((ph - 0.9f) / 0.1f)) * s;
            Vec3 axis = eye.subtract(start), side = axis.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0); else side = side.normalize();
            Vec3 up = side.cross(axis).normalize();
            double swirl = (rng.nextBoolean() ? 1 : -1) * (0.8 + 0.8 * rng.nextFloat());
            float big = rng.nextFloat() < 0.2f ? 3f : 1f;
            float w0 = (mode == 1 ? 1.6f : 0.75f) * (0.6f + 0.6f * rng.nextFloat()) * big;
            Vec3 prevL = null, prevR = null; float pa = 0;
            for (int i = 0; i <= seg; i++) {
                float q = (float) i / seg;
                float f = Math.max(0, head - q * 0.35f);
                double bulge = Math.sin(Math.PI * f) * axis.length() * 0.18 * (big > 1f ? 1.5 : 1.0);
                double ang = swirl * f * 3.0;
                Vec3 p = start.add(axis.scale(f))
                    .add(side.scale(Math.cos(ang) * bulge)).add(up.scale(Math.sin(ang) * bulge));
                // Direction along the straight path; at f = 1 it becomes zero, and the ribbon then
                // falls back to the side vector.
                Vec3 nx = start.add(axis.scale(Math.min(1.0, f + 0.01)));
                Vec3 dir = nx.subtract(start.add(axis.scale(f)));
                Vec3 sd = dir.cross(p.subtract(cam));
                sd = sd.lengthSqr() < 1e-8 ? side : sd.normalize();
                // Narrows as the streak nears the eye and toward the tail.
                float w = w0 * (1f - q) * (0.4f + 0.6f * (1f - f)), al = life * (1f - q) * (mode == 1 ? 0.8f : 0.9f);
                Vec3 l = p.add(sd.scale(w / 2)), rE = p.subtract(sd.scale(w / 2));
                if (prevL != null && (al > 0.01f || pa > 0.01f)) {
                    if (mode == 1) {
                        vtx(pose, buf, cam, prevL, 0.5f, 0.0f, pa, 0.07f * pa, 0.09f * pa, 1f);
                        vtx(pose, buf, cam, l, 0.5f, 0.0f, al, 0.07f * al, 0.09f * al, 1f);
                        vtx(pose, buf, cam, rE, 0.5f, 1f, al, 0.07f * al, 0.09f * al, 1f);
                        vtx(pose, buf, cam, prevR, 0.5f, 1f, pa, 0.07f * pa, 0.09f * pa, 1f);
                    } else {
                        vtx(pose, buf, cam, prevL, 0.5f, 0.0f, 0.02f, 0.0f, 0.005f, Math.min(1f, pa * 1.3f));
                        vtx(pose, buf, cam, l, 0.5f, 0.0f, 0.02f, 0.0f, 0.005f, Math.min(1f, al * 1.3f));
                        vtx(pose, buf, cam, rE, 0.5f, 1f, 0.02f, 0.0f, 0.005f, Math.min(1f, al * 1.3f));
                        vtx(pose, buf, cam, prevR, 0.5f, 1f, 0.02f, 0.0f, 0.005f, Math.min(1f, pa * 1.3f));
                    }
                }
                prevL = l; prevR = rE; pa = al;
            }
        }
    }

    /** One layer of the floor pit, submitted at the given order. */
    private static void pitLayer(LevelRenderHooks.Context ctx, List<Cast> snap, long now, Vec3 cam,
                          int order, RenderType type, float depth, float scale,
                          float r, float g, float b, float a, int mode) {
        // Defaults: no near limit, no holes-only or tops-only restriction.
        pitLayer(ctx, snap, now, cam, order, type, depth, scale, r, g, b, a, mode, 1e9f, false, false);
    }

    /** Variant with a near distance handed to SealFloor.pit. */
    private static void pitLayer(LevelRenderHooks.Context ctx, List<Cast> snap, long now, Vec3 cam,
                          int order, RenderType type, float depth, float scale,
                          float r, float g, float b, float a, int mode, float near) {
        // Setting a near distance also restricts the layer to holes and tops.
        pitLayer(ctx, snap, now, cam, order, type, depth, scale, r, g, b, a, mode, near, true, true);
    }

    private static void pitLayer(LevelRenderHooks.Context ctx, List<Cast> snap, long now, Vec3 cam,
                          int order, RenderType type, float depth, float scale,
                          float r, float g, float b, float a, int mode, float near,
                          boolean holesOnly, boolean topsOnly) {
        // The glow tint defaults to 0, keeping the given colour.
        pitLayer(ctx, snap, now, cam, order, type, depth, scale, r, g, b, a, mode, near, holesOnly, topsOnly, 0f);
    }

    private static void pitLayer(LevelRenderHooks.Context ctx, List<Cast> snap, long now, Vec3 cam,
                          int order, RenderType type, float depth, float scale,
                          float r, float g, float b, float a, int mode, float near,
                          boolean holesOnly, boolean topsOnly, float glowK) {
        ctx.submitNodeCollector().order(order).submitCustomGeometry(new PoseStack(), type, GeometryTiming.named("sealPit", (pose, buf) -> {
            boolean one = FxTypes.noCull(type);
            for (Cast c : snap) {
                float t = (now - c.startNanos) / 1e9f;
                // Nothing draws until the floor is anchored and 3.45s have passed.
                if (c.floorOrigin == null || t <= 3.45f) continue;
                SealFloor.setFrame(c.floorOrigin, c.look);
                float gr = r, gg = g, gb = b;
                if (glowK > 0) {
                    // tint toward the inner glow colour as it builds
                    float k = Math.min(1f, glowK * SealFloor.innerGlow(t, SHATTER));
                    gr += (1f - gr) * k;
                    gg += (0.55f - gg) * k;
                    gb += (0.6f - gb) * k;
                }
                // Alpha is scaled by the veil, so the pit fades with the dome.
                SealFloor.pit(pose, buf, cam, c.ground, c.floorOrigin, t, WORLD_R,
                    depth, scale, gr, gg, gb, a * veil(t), mode, camFwd, one, near, holesOnly, topsOnly);
            }
        }));
    }

    private static Vec3 center(Cast c) {
        return c.pos.add(0, HEIGHT * 0.6, 0);
    }

    /** Veil strength: fades in over 0.6-1.3s, gone shortly after the shatter. */
    private static float veil(float t) {
        // Example: t = 0.95 gives smooth(0.5) = 0.5, half strength; it is full from 1.3s and zero
        // by 7.87s.
        return smooth((t - 0.6f) / 0.7f)
            * (1f - smooth((t - SHATTER) / 0.12f));
    }

    /** rock state {x,y,z,angle,alpha}; null = not visible. Rises and hovers,
     *  then flies outward on a parabola after the shatter and fades. */
    private static float[] rockState(Cast c, Rock k, float t) {
        // Example: appear 1.0 at t = 2.1 gives age 1.1 and rise 0.5, so half the lift plus a 0.25
        // bob. After the shatter the rock moves at its blast velocity with a downward acceleration
        // of 12.
        float age = t - k.appear;
        if (age < 0) return null;
        float rise = smooth(age / 2.2f);
        double y = k.base.y + k.size * 0.3 + k.lift * rise + 0.25 * Math.sin(t * 1.3 + k.phase);
        double x = k.base.x, z = k.base.z;
        float vis = smooth(age / 0.4f), ang = k.phase + t * k.spin;
        if (t > SHATTER) {
            float s = t - SHATTER;
            x += k.blast.x * s; y += k.blast.y * s - 6.0f * s * s; z += k.blast.z * s;
            ang += s * 6.0f;
            // Fully visible for 0.3s after the shatter, then gone by 1.3s; example: s = 1 leaves 1
            // - 0.784 = 0.216.
            vis *= 1f - smooth((s - 0.3f) / 1.0f);
        }
        // null once visibility drops below 0.01, so callers skip the rock.
        return vis < 0.01f ? null : new float[]{(float) x, (float) y, (float) z, ang, vis};
    }

    /** Cube-mapped sphere with triplanar texture blending over three passes.
     *  <spin> rotates the sample field around Y. With triAdd the weights
     *  scale the colour, otherwise the alpha. */
    private static boolean triAdd;
    private static void sphere(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 o, float rad,
                               float spin, float tiles, float tilesV, float r, float g, float b, float a) {
        // 8 by 8 quads on each of 6 cube faces, 384 per pass; quads whose four corners all weigh
        // under 0.004 in a pass are skipped.
        int n = 8;
        double cs = Math.cos(spin), sn = Math.sin(spin);
        float sc = tiles / (2f * rad);
        for (int pass = 0; pass < 3; pass++)
        for (int face = 0; face < 6; face++)
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
            Vec3[] q = new Vec3[4];
            q[0] = cube(o, rad, face, i, j, n, cs, sn);
            q[1] = cube(o, rad, face, i + 1, j, n, cs, sn);
            q[2] = cube(o, rad, face, i + 1, j + 1, n, cs, sn);
            q[3] = cube(o, rad, face, i, j + 1, n, cs, sn);
            float[] us = new float[4], vs = new float[4], ws = new float[4];
            float wmax = 0;
            for (int k = 0; k < 4; k++) {
                double dx = (q[k].x - o.x) / rad, dy = (q[k].y - o.y) / rad, dz = (q[k].z - o.z) / rad;
                double rx = dx * cs + dz * sn, rz = -dx * sn + dz * cs;
                // Fourth powers sharpen the blend so each pass dominates where its projection axis
                // faces. Example: a direction along x gives wx = 1 and zero for the others.
                double wx = Math.pow(Math.abs(rx), 4), wy = Math.pow(Math.abs(dy), 4), wz = Math.pow(Math.abs(rz), 4);
                double sum = wx + wy + wz; wx /= sum; wy /= sum; wz /= sum;   // partition of unity
                double pu, pv; float w;
                if (pass == 0) { pu = rz; pv = dy; w = (float) wx; }
                else if (pass == 1) {
                    pu = rx; pv = rz;
                    w = (float) (triAdd ? wy : wy / Math.max(1e-4, wx + wy));
                } else { pu = rx; pv = dy; w = (float) (triAdd ? wz : wz); }
                // Without triAdd, pass 0 covers the whole sphere and the later passes blend over
                // it.
                if (pass == 0 && !triAdd) w = 1f;
                // pu runs from -1 to 1 across the diameter, so the texture repeats tiles times;
                // per-pass offsets keep the three projections from lining up.
                float u0 = (float) (pu * rad * sc) + pass * 0.37f + uvDu, v0 = (float) (pv * rad * sc) + pass * 0.61f + uvDv;
                us[k] = warpU(u0, v0);
                vs[k] = warpV(u0, v0);
                ws[k] = w; wmax = Math.max(wmax, w);
            }
            if (wmax < 0.004f) continue;   // no weight in this pass
            // wind each quad toward the camera
            Vec3 qn = q[1].subtract(q[0]).cross(q[3].subtract(q[0]));
            // Reverses the vertex order when the camera sees the quad from its back.
            int side = qn.dot(cam.subtract(q[0])) > 0 ? 0 : 1;
            for (int k0 = 0; k0 < 4; k0++) {
                int k = side == 0 ? k0 : 3 - k0;
                float w = ws[k];
                if (triAdd) vtx(pose, buf, cam, q[k], us[k], vs[k], r * w, g * w, b * w, a);
                else vtx(pose, buf, cam, q[k], us[k], vs[k], r, g, b, a * w);
            }
        }
    }

    /**
     * 4096 entries; the mask wraps any index, including negative ones, because the length is a
     * power of two.
     */
    private static final float[] SIN = new float[4096];   // sine lookup table for the UV warp
    private static float uvDu, uvDv;                      // per-layer UV drift set by the caller
    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2 / SIN.length);
    }
    private static float fsin(double x) {
        return SIN[(int) (x * (SIN.length / (Math.PI * 2))) & (SIN.length - 1)];
    }
    /**
     * Set each frame from the wrapped clock before any warped UVs are produced.
     */
    private static float warpT;
    /** Animated UV warp: two sine terms per axis driven by warpT. */
    private static float warpU(float u, float v) {
        // Shifts each coordinate by at most 0.045 with two animated sine terms.
        return u + 0.03f * fsin(v * 5.1 + warpT * 0.55) + 0.015f * fsin((u + v) * 8.3 - warpT * 0.85);
    }
    private static float warpV(float u, float v) {
        return v + 0.03f * fsin(u * 4.7 - warpT * 0.50) + 0.015f * fsin((u - v) * 7.9 + warpT * 0.75);
    }

    /** cube-face sample → spherical direction → radius → Y spin → world point. */
    private static Vec3 cube(Vec3 o, float r, int face, int i, int j, int n, double cs, double sn) {
        // Grid indices 0..n become cube-face coordinates from -1 to 1; the mapping below moves
        // cube points onto the unit sphere with more even spacing than normalizing, then rotates
        // them by the spin about Y.
        double au = 2.0 * i / n - 1.0, bv = 2.0 * j / n - 1.0;
        double x, y, z;
        switch (face) {
            case 0 -> { x = 1;   y = bv; z = -au; }
            case 1 -> { x = -1;  y = bv; z = au; }
            case 2 -> { x = au;  y = 1;  z = bv; }
            case 3 -> { x = au;  y = -1; z = -bv; }
            case 4 -> { x = au;  y = bv; z = 1; }
            default -> { x = -au; y = bv; z = -1; }
        }
        // cube → unit sphere mapping
        double x2 = x * x, y2 = y * y, z2 = z * z;
        double sx = x * Math.sqrt(1 - y2 / 2 - z2 / 2 + y2 * z2 / 3);
        double sy = y * Math.sqrt(1 - z2 / 2 - x2 / 2 + z2 * x2 / 3);
        double sz = z * Math.sqrt(1 - x2 / 2 - y2 / 2 + x2 * y2 / 3);
        double rx = sx * cs - sz * sn, rz = sx * sn + sz * cs;
        return new Vec3(o.x + rx * r, o.y + sy * r, o.z + rz * r);
    }

    /** quad from a to b, widened along the horizontal camera right. */
    private static void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vector3f cr,
                             Vec3 a, Vec3 b, float w, float r, float g, float bl) {
        // Quad from a to b widened along the camera's horizontal right; u stays 0.5 and v spans
        // the width.
        Vec3 side = new Vec3(cr.x, 0, cr.z);
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        else side = side.normalize().scale(w / 2);
        vtx(pose, buf, cam, a.subtract(side), 0.5f, 0.0f, r, g, bl, 1f);
        vtx(pose, buf, cam, a.add(side), 0.5f, 1.0f, r, g, bl, 1f);
        vtx(pose, buf, cam, b.add(side), 0.5f, 1.0f, r, g, bl, 1f);
        vtx(pose, buf, cam, b.subtract(side), 0.5f, 0.0f, r, g, bl, 1f);
    }

    /** camera-facing square quad of the given size. */
    private static void billboard(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Quaternionf rot,
                                  Vec3 p, float size, float r, float g, float b) {
        // Corners come from the rotation's x and y axes; UVs cover 0..1 and alpha is 1, so the
        // colour carries the strength.
        Vector3f x = rot.transform(new Vector3f(size / 2, 0, 0));
        Vector3f y = rot.transform(new Vector3f(0, size / 2, 0));
        float[][] k = {{-1, -1, 0, 0}, {1, -1, 1, 0}, {1, 1, 1, 1}, {-1, 1, 0, 1}};
        for (float[] q : k)
            vtx(pose, buf, cam, p.add(x.x * q[0] + y.x * q[1], x.y * q[0] + y.y * q[1], x.z * q[0] + y.z * q[1]), q[2], q[3], r, g, b, 1f);
    }

    /** quad centred on m spanning the given axes. */
    private static void camQuad(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam,
                                Vec3 m, Vec3 ax, Vec3 ay, float w, float h, float r, float g, float b, float a) {
        // UVs run 0..1 over the quad, corners counter-clockwise from m - x - y.
        Vec3 x = ax.scale(w / 2), y = ay.scale(h / 2);
        vtx(pose, buf, cam, m.subtract(x).subtract(y), 0, 0, r, g, b, a);
        vtx(pose, buf, cam, m.add(x).subtract(y), 1, 0, r, g, b, a);
        vtx(pose, buf, cam, m.add(x).add(y), 1, 1, r, g, b, a);
        vtx(pose, buf, cam, m.subtract(x).add(y), 0, 1, r, g, b, a);
    }

    /** strip from m along dir by len, w wide along nrm, full alpha. */
    private static void crack(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 m,
                              Vec3 dir, Vec3 nrm, float len, float w, float r, float g, float b) {
        // Strip from m to m + dir * len; v spans the width along nrm.
        Vec3 e = m.add(dir.scale(len)), n = nrm.scale(w / 2);
        vtx(pose, buf, cam, m.subtract(n), 0.5f, 0, r, g, b, 1f);
        vtx(pose, buf, cam, m.add(n), 0.5f, 1, r, g, b, 1f);
        vtx(pose, buf, cam, e.add(n), 0.5f, 1, r, g, b, 1f);
        vtx(pose, buf, cam, e.subtract(n), 0.5f, 0, r, g, b, 1f);
    }

    /** jittered icosahedron vertices (12), with random per-axis scale */
    private static float[][] icosa(Random r) {
        // The twelve golden-ratio icosahedron corners; each is normalized, given a random radius
        // of 0.75 to 1.2 and scaled per axis, drawing 15 values from r.
        float t = (1 + (float) Math.sqrt(5)) / 2;
        float[][] v = {{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0},
            {0, -1, t}, {0, 1, t}, {0, -1, -t}, {0, 1, -t},
            {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}};
        float sx = 0.8f + r.nextFloat() * 0.5f, sy = 0.6f + r.nextFloat() * 0.5f, sz = 0.8f + r.nextFloat() * 0.5f;
        for (float[] p : v) {
            float l = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            float k = (0.75f + r.nextFloat() * 0.45f) / l;   // normalise with a random radius
            p[0] *= k * sx; p[1] *= k * sy; p[2] *= k * sz;
        }
        return v;
    }

    // icosahedron faces
    private static final int[][] ICO_F = {
        {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
        {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
        {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
        {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};

    private static void rock(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Rock k,
                             Vec3 p, float ang, float vis) {
        // Vertices are rotated by the current angle about the rock's axis and scaled to half its
        // size.
        Quaternionf q = new Quaternionf().rotateAxis(ang, k.axis);
        Vector3f[] w = new Vector3f[12];
        for (int i = 0; i < 12; i++)
            w[i] = q.transform(new Vector3f(k.verts[i][0], k.verts[i][1], k.verts[i][2])).mul(k.size * 0.5f);
        Vector3f light = new Vector3f(0.3f, 0.9f, 0.3f).normalize();   // fixed world light so shading survives rotation
        for (int[] f : ICO_F) {
            Vector3f a = w[f[0]], b = w[f[1]], c = w[f[2]];
            Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
            // Backface cull: skips faces whose normal points away from the camera.
            if (n.x * (cam.x - p.x - a.x) + n.y * (cam.y - p.y - a.y) + n.z * (cam.z - p.z - a.z) < 0) continue;   // backface cull
            // Shading from a fixed light ranges 0.85 to 1.25; vtx clamps it to 1.
            float sh = 0.85f + 0.4f * Math.max(0, n.dot(light));
            // Each face gets a planar UV frame from its normal, using y as the reference unless
            // the normal is nearly vertical.
            Vector3f ux = Math.abs(n.y) < 0.9f ? new Vector3f(0, 1, 0).cross(n).normalize()
                : new Vector3f(1, 0, 0).cross(n).normalize();
            Vector3f uy = new Vector3f(n).cross(ux);
            // The third vertex is repeated so each triangle is emitted as a four-vertex quad.
            Vector3f[] tri = {a, b, c, c};
            for (Vector3f v : tri) {
                float u = v.dot(ux) * 0.45f + k.phase, vv = v.dot(uy) * 0.45f + k.spin;
                vtx(pose, buf, cam, p.add(v.x, v.y, v.z), u, vv, sh, sh, sh, vis);
            }
        }
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, Vec3 p, float u, float v,
                            float r, float g, float b, float a) {
        // Positions are camera-relative; colour is clamped at 1 and alpha to 0..1, and every
        // vertex gets full light, no overlay and an upward normal.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
            .setColor(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), Math.max(0f, Math.min(1f, a))).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL).setNormal(pose, 0, 1, 0);
    }
}
