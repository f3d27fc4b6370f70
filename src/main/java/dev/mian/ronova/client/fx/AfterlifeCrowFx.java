/*
 * Keeps client-side animated crows on crow blocks found in loaded chunks near the player, and
 * draws them along with feather puffs. The client tick rescans a few chunks at a time and adds a
 * Crow for each crow block. Each crow's mode follows its block's GONE property: IDLE or LAND goes
 * to FLY, then POOF, then GONE, and back through LAND to IDLE. The idle logic sets head and tail
 * targets at tick rate, and render chases them every frame. Render also places crows on their
 * flight arcs and submits feather bursts. The static maps, the burst list and the camera basis are
 * shared by both callbacks.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.CrowBlock;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side crows perched on crow blocks. Each crow picks idle actions driven by the player's
 * distance (head turns, preening, tail flicks, hops, caws, and a crouched, wing-spread prep when
 * you close in), flies off and vanishes in a feather puff when its block turns gone, and glides
 * back in when it returns.
 */
public final class AfterlifeCrowFx {
    private AfterlifeCrowFx() {}

    private static final Identifier TEX =
            Ronova.id("textures/entity/fx/afterlife_crow.png");
    /**
     * Chunk radius scanned around the player's chunk, so a 7 by 7 grid of chunks.
     */
    private static final int RADIUS_CH = 3;
    private static final float SCALE = 0.6F;
    /**
     * Durations in seconds of FxClock: the launch arc, the glide back to the perch, and the
     * shrink-away after the puff.
     */
    private static final float FLY_S = 1.4F;
    private static final float LAND_S = 1.8F;
    private static final float POOF_S = 0.35F;

    // autonomy distances (blocks)
    private static final double WATCH = 48.0; // they watch you walk by
    /**
     * Both ranges are Euclidean distances in blocks from the player's feet to the bottom centre of
     * the crow block; idle turns them into 0..1 targets.
     */
    private static final double ALERT = 30.0; // crouch, wings start to spread, tail lowers
    private static final double PREP = 22.0; // melee prep: braced, wings spread, bobbing

    /**
     * Mode cycle is IDLE or LAND, then FLY, POOF and GONE, then LAND once the block is no longer
     * gone, then IDLE.
     */
    private enum Mode {
        IDLE,
        FLY,
        POOF,
        GONE,
        LAND
    }

    private static final class Crow {
        final BlockPos pos;
        Mode mode = Mode.IDLE;
        float bodyYaw;
        /**
         * Fields ending in T are targets written by idle at tick rate; the matching fields without
         * T are eased toward them per frame in render, in degrees, except the tail.
         */
        float headYaw, headYawT, headPitch, headPitchT, headRoll, headRollT, tail, tailT;
        /**
         * Clock time before which idle makes no new head or body decision.
         */
        float nextAct, actEnd;
        /**
         * Start time of a short hop; the initial -9 puts the first frame far past the 0.25 s hop
         * window, so nothing jumps on spawn.
         */
        float hop, hopT0 = -9f;
        float alert, prep; // 0..1, smoothly chased to the distance-derived target
        /**
         * A negative nextCaw means no caw is scheduled yet; idle replaces it with a time 2 to 14
         * seconds ahead.
         */
        float modeT0, nextCaw = -1f;
        /**
         * Horizontal unit vector. FLY moves along it away from the perch, and LAND arrives along
         * it, starting nine blocks behind the perch.
         */
        Vec3 flyDir = new Vec3(0, 0, -1);

        Crow(BlockPos pos, float yaw) {
            this.pos = pos;
            this.bodyYaw = yaw;
        }
    }

    // ---- puff of corvid feathers ----
    private static final Identifier FEATHER = Ronova.id("textures/entity/fx/feather.png");
    /**
     * Texture bounds of the feather region; quad receives FV1 as v0 and FV0 as v1, so V runs
     * flipped along the feather.
     */
    private static final float FU0 = 17F / 64F, FU1 = 47F / 64F, FV0 = 0.75F / 128F, FV1 = 31.25F / 128F;
    private static final int FEATHERS = 22;
    private static final float BURST_S = 3.0F;

    /**
     * c is the puff centre, dir the drift direction copied from the crow's flyDir, t0 the spawn
     * time, and seed feeds hash so every feather's path can be recomputed each frame without
     * stored state.
     */
    private record Burst(Vec3 c, Vec3 dir, float t0, int seed) {}

    /**
     * Filled by poof during ticks and pruned in render once a burst is older than BURST_S.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    private static final Identifier SOFT =
            Ronova.id("textures/entity/fx/soft_glow_add.png");

    /**
     * Camera position and its right and up vectors, updated each render; vtx subtracts ccam and
     * feathers builds billboards from cR and cU.
     */
    private static Vec3 ccam = Vec3.ZERO, cR = new Vec3(1, 0, 0), cU = new Vec3(0, 1, 0);

    /**
     * CROWS is keyed by BlockPos.asLong of the perch; SCANNED maps a chunk key from ckey to the
     * game time of its last scan.
     */
    private static final Map<Long, Crow> CROWS = new HashMap<>();
    private static final Map<Long, Long> SCANNED = new HashMap<>();
    private static CrowModel model;

    /**
     * Hooks render into level submission and tick into the client tick; without this call no crow
     * ever appears.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeCrowFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeCrowFx::tick);
    }

    private static boolean isCrow(BlockState s) {
        return s.getBlock() instanceof CrowBlock;
    }

    /**
     * Chunk X goes in the high 32 bits and Z in the low 32, masked so a negative Z does not fill
     * the high half; e.g. cx=-1, cz=2 gives 0xFFFFFFFF00000002, and tick recovers both halves by
     * shift and int cast.
     */
    private static long ckey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static float now() {
        return FxClock.sec();
    }

    /**
     * With no level or player all state is cleared, so a new world starts with fresh scans.
     */
    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            CROWS.clear();
            SCANNED.clear();
            return;
        }
        long gt = mc.level.getGameTime();
        int pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        int done = 0;
        // Scans at most two chunks per tick, and only chunks unscanned for over 40 game ticks; the
        // 49 chunks in range take about 25 ticks to cover from scratch.
        for (int a = -RADIUS_CH; a <= RADIUS_CH && done < 2; a++)
            for (int b = -RADIUS_CH; b <= RADIUS_CH && done < 2; b++) {
                long k = ckey(pcx + a, pcz + b);
                Long last = SCANNED.get(k);
                if (last == null || gt - last > 40) {
                    scan(mc.level, pcx + a, pcz + b);
                    SCANNED.put(k, gt);
                    done++;
                }
            }
        // Drops scan times for chunks more than one chunk outside the radius, so coming back to
        // them rescans at once.
        SCANNED.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);

        float t = now();
        RandomSource rnd = mc.player.getRandom();
        // Crows over 64 blocks from the player are dropped. When the block is no longer a crow
        // block, a crow in FLY or POOF is kept to finish its animation and is dropped once it
        // reaches GONE.
        CROWS.values().removeIf(c -> {
            if (c.pos.distSqr(mc.player.blockPosition()) > 64 * 64) return true;
            BlockState s = mc.level.getBlockState(c.pos);
            // A GONE block only triggers flight from IDLE or LAND, so a crow already flying,
            // puffing or gone is not relaunched.
            if (!isCrow(s)) return c.mode != Mode.FLY && c.mode != Mode.POOF;
            boolean gone = s.getValue(CrowBlock.GONE);
            if (gone && (c.mode == Mode.IDLE || c.mode == Mode.LAND)) startFly(mc, c, t, rnd);
            else if (!gone && c.mode == Mode.GONE) {
                c.mode = Mode.LAND;
                c.modeT0 = t;
                // glides in from ~9 blocks away, from a random direction
                c.flyDir = Vec3.directionFromRotation(0, rnd.nextFloat() * 360F).scale(-1);
            }
            return false;
        });

        // Timed steps: FLY ends in a puff at the arc's end point, POOF becomes GONE, and LAND
        // becomes IDLE with a short pause before the first action.
        for (Crow c : CROWS.values()) {
            if (c.mode == Mode.IDLE) {
                idle(mc, c, t, rnd);
            } else if (c.mode == Mode.FLY && t - c.modeT0 > FLY_S) {
                // Passing FLY_S rather than the elapsed time puts the puff exactly where render
                // froze the crow.
                poof(mc, c, flyPos(c, FLY_S));
                c.mode = Mode.POOF;
                c.modeT0 = t;
            } else if (c.mode == Mode.POOF && t - c.modeT0 > POOF_S) {
                c.mode = Mode.GONE;
            } else if (c.mode == Mode.LAND && t - c.modeT0 > LAND_S) {
                c.mode = Mode.IDLE;
                c.nextAct = t + 0.4F; // settling onto the perch
            }
        }
    }

    /**
     * Skips unloaded chunks and any section the palette shows cannot hold a crow block, then
     * checks every block of the remaining sections.
     */
    private static void scan(ClientLevel level, int cx, int cz) {
        if (!level.hasChunk(cx, cz)) return;
        LevelChunk ch = level.getChunk(cx, cz);
        LevelChunkSection[] secs = ch.getSections();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection sec = secs[si];
            if (sec == null || sec.hasOnlyAir() || !sec.getStates().maybeHas(AfterlifeCrowFx::isCrow)) continue;
            // Section index to world Y: the section's Y coordinate times 16 is its lowest block
            // row.
            int by = ch.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState s = sec.getBlockState(x, y, z);
                        if (isCrow(s)) {
                            BlockPos p = new BlockPos((cx << 4) + x, by + y, (cz << 4) + z);
                            // computeIfAbsent keeps the existing Crow on rescans, so mode and pose
                            // survive the 40-tick refresh; only new blocks get a crow with the
                            // block's facing as body yaw.
                            CROWS.computeIfAbsent(p.asLong(), k -> {
                                Crow c =
                                        new Crow(p, s.getValue(CrowBlock.FACING).toYRot());
                                // A block already GONE when first found starts hidden, instead of
                                // flying off as though it had just vanished.
                                if (s.getValue(CrowBlock.GONE)) c.mode = Mode.GONE;
                                return c;
                            });
                        }
                    }
        }
    }

    /**
     * The autonomy brain. Distance sets target alert/prep levels (smoothly chased so nothing
     * pops); within watch range the crow mostly follows you with its head and turns to face you,
     * otherwise it picks a leisure action: scanning around, preening, beak stretch, tail flick or
     * turning on the branch.
     */
    private static void idle(Minecraft mc, Crow c, float t, RandomSource rnd) {
        Player p = mc.player;
        Vec3 at = Vec3.atBottomCenterOf(c.pos);
        double d = p.position().distanceTo(at);
        // Exponential chase toward 1 inside range and 0 outside; from 0 inside ALERT, alert reads
        // 0.15 after one tick and 0.2775 after two.
        c.alert += ((d < ALERT ? 1F : 0F) - c.alert) * 0.15F;
        c.prep += ((d < PREP ? 1F : 0F) - c.prep) * 0.2F;
        c.alert = Mth.clamp(c.alert, 0F, 1F);
        c.prep = Mth.clamp(c.prep, 0F, 1F);

        // Yaw toward the player, where 0 faces +Z and 90 faces -X; rel is how far the player sits
        // from the body's facing, wrapped to -180..180.
        float toP = (float) Math.toDegrees(Math.atan2(-(p.getX() - at.x), p.getZ() - at.z));
        float rel = Mth.wrapDegrees(toP - c.bodyYaw);

        // ambient caw - comes faster while alert; only heard within 40 blocks
        if (c.nextCaw < 0F) c.nextCaw = t + 2F + rnd.nextFloat() * 12F;
        else if (t >= c.nextCaw) {
            // When the player is beyond 40 blocks the caw is skipped but rescheduled below, so the
            // crow stays silent without a backlog.
            if (d < 40) {
                mc.level.playLocalSound(at.x, at.y + 0.5, at.z, RonovaSounds.CROW_CAW,
                        SoundSource.AMBIENT, 0.85F, 0.92F + rnd.nextFloat() * 0.16F, false);
                c.headPitchT = -28F; // beak up at the sky, calling
                c.headRollT = 0F;
                c.nextAct = Math.max(c.nextAct, t + 0.55F);
            }
            // Next caw comes 3.5 to 7.5 s later when alert is above 0.5, otherwise 9 to 25 s
            // later.
            c.nextCaw = t + (c.alert > 0.5F ? 3.5F + rnd.nextFloat() * 4F : 9F + rnd.nextFloat() * 16F);
        }

        if (t < c.nextAct) return; // committed to the current action

        // Inside WATCH a crow above 0.3 alert always watches; a calmer one watches 60% of the time
        // and otherwise takes a leisure action.
        if (d < WATCH && (c.alert > 0.3F || rnd.nextFloat() < 0.6F)) {
            // the eyes follow you; spin to face if you're behind him
            if (Math.abs(rel) > 95F) {
                // A player over 95 degrees behind makes the body step 45 degrees toward them with
                // a hop; rel is then recomputed, so the head may still sit at its clamp.
                c.bodyYaw += Math.signum(rel) * 45F; // turns around on the branch
                c.hopT0 = t;
                rel = Mth.wrapDegrees(toP - c.bodyYaw);
            }
            // Head yaw follows the player up to 95 degrees either way, with up to 5 degrees of
            // jitter.
            c.headYawT = Mth.clamp(rel, -95F, 95F) + (rnd.nextFloat() - 0.5F) * 10F;
            double dy = p.getEyeY() - (at.y + 0.45);
            // Negative pitch looks up. Distance is floored at 0.5 so a player on top of the crow
            // does not give a near-vertical angle. With the eye 2 blocks above at 10 blocks, atan2
            // gives about 11.3 degrees and the target is about -9.
            c.headPitchT = (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.5, d))) * 0.8F;
            c.headRollT = rnd.nextFloat() < 0.35F ? (rnd.nextFloat() - 0.5F) * 50F : 0F; // side-eye
            c.nextAct = t + (c.alert > 0.5F ? 0.25F + rnd.nextFloat() * 0.35F : 0.45F + rnd.nextFloat() * 0.9F);
        } else {
            // nonchalant: pick a leisure action
            float r = rnd.nextFloat();
            // Leisure odds from r: 45% scanning, 17% preen, 13% beak stretch, 12% tail flick, 13%
            // turn on the branch.
            if (r < 0.45F) {
                c.headYawT = (rnd.nextFloat() - 0.5F) * 150F; // scanning around
                c.headPitchT = (rnd.nextFloat() - 0.6F) * 30F;
                c.headRollT = rnd.nextFloat() < 0.3F ? (rnd.nextFloat() - 0.5F) * 45F : 0F;
            } else if (r < 0.62F) {
                c.headYawT = rnd.nextBoolean() ? 115F : -115F; // preen-ish reach back
                c.headPitchT = 50F;
                c.headRollT = 0F;
            } else if (r < 0.75F) {
                c.headPitchT = 55F; // beak stretch
                c.headYawT = 0F;
            } else if (r < 0.87F) {
                c.tailT = -0.5F; // tail flick
            } else {
                c.bodyYaw += rnd.nextBoolean() ? 45F : -45F; // turn on the branch
                c.hopT0 = t;
                c.headYawT = 0F;
            }
            // Leisure actions hold 0.5 to 1.9 s, longer than the alert watch holds of 0.25 to 0.6
            // s.
            c.nextAct = t + 0.5F + rnd.nextFloat() * 1.4F;
        }
    }

    /** Away from the player, jittered ±30°. */
    private static void startFly(Minecraft mc, Crow c, float t, RandomSource rnd) {
        Vec3 at = Vec3.atBottomCenterOf(c.pos);
        Vec3 away = at.subtract(mc.player.position());
        away = new Vec3(away.x, 0, away.z);
        // When the player stands on the crow the away vector is near zero, so it flies along its
        // body yaw instead.
        if (away.lengthSqr() < 1.0e-4) away = Vec3.directionFromRotation(0, c.bodyYaw);
        float jitter = (rnd.nextFloat() - 0.5F) * 60F;
        // yRot takes radians, so the ±30 degree jitter is converted first.
        c.flyDir = away.normalize().yRot(jitter * Mth.DEG_TO_RAD);
        c.mode = Mode.FLY;
        c.modeT0 = t;
    }

    // ===================== trajectories, light, particles =====================

    /** The nearest flying crow, else the newest live feather puff, else the nearest idle crow
     * within 48 blocks. */
    public static Vec3 stageTarget(Vec3 from) {
        float t = now();
        Vec3 fly = null, idle = null;
        // Idle crows only count when within 48 blocks (distance compared squared); flying crows
        // count at any distance.
        double fd = Double.MAX_VALUE, id = 48 * 48;
        for (Crow c : CROWS.values()) {
            if (c.mode == Mode.FLY) {
                // Elapsed time is capped at FLY_S so a crow past its arc still reports the arc's
                // end, lifted 0.3 above it.
                Vec3 p = flyPos(c, Math.min(t - c.modeT0, FLY_S)).add(0, 0.3, 0);
                if (p.distanceToSqr(from) < fd) {
                    fd = p.distanceToSqr(from);
                    fly = p;
                }
            } else if (c.mode == Mode.IDLE && Vec3.atBottomCenterOf(c.pos).distanceToSqr(from) < id) {
                id = Vec3.atBottomCenterOf(c.pos).distanceToSqr(from);
                idle = Vec3.atBottomCenterOf(c.pos).add(0, 0.3, 0);
            }
        }
        if (fly != null) return fly;
        Burst last = null;
        for (Burst b : BURSTS)
            if (t - b.t0() < BURST_S && (last == null || b.t0() > last.t0())) last = b;
        if (last != null) {
            float age = t - last.t0();
            // Follows the mean feather path from piece, with 0.9 as the middle of its 0.5 to 1.3
            // rise. At age 1 it drifts 1.1·(1−e^-2) ≈ 0.95 along dir and rises 0.855 − 0.16 ≈
            // 0.70.
            double drift = 1.1 * (1 - Math.exp(-age * 2f));
            return last.c()
                    .add(last.dir().x * drift, 0.9 * (1 - Math.exp(-age * 3f)) - 0.16 * age * age,
                            last.dir().z * drift);
        }
        return idle;
    }

    /** Launch arc: accelerates outward along the flight direction while climbing. */
    private static Vec3 flyPos(Crow c, float u) {
        Vec3 at = Vec3.atBottomCenterOf(c.pos);
        // u is seconds since launch; at u = FLY_S = 1.4 the crow is about 6.38 blocks out and 4.28
        // up.
        double fwd = 1.2 * u + 2.4 * u * u;
        double up = 1.8 * u + 0.9 * u * u;
        return at.add(c.flyDir.scale(fwd)).add(0, up, 0);
    }

    /** Glide arc: eases in and down, ending on the perch. */
    private static Vec3 landPos(Crow c, float u) {
        // k falls from 1 to 0 as a square, so the glide slows near the perch; at u=0.9 it is 2.25
        // blocks out and 1.25 up, and at LAND_S it sits on the perch.
        float k = 1F - u / LAND_S;
        k *= k;
        Vec3 at = Vec3.atBottomCenterOf(c.pos);
        return at.add(c.flyDir.scale(-9F * k)).add(0, 5F * k, 0);
    }

    private static void poof(Minecraft mc, Crow c, Vec3 p) {
        RandomSource r = mc.player.getRandom();
        // feathers burst where the crow vanishes, drifting along its flight direction
        BURSTS.add(new Burst(p.add(0, 0.25, 0), c.flyDir, now(), r.nextInt()));
        // The spore particles add a burst of colour around the point; the feathers themselves are
        // drawn from the Burst record in render.
        for (int i = 0; i < 14; i++) {
            mc.level.addParticle(ParticleTypes.CRIMSON_SPORE, p.x + r.nextGaussian() * 0.5,
                    p.y + 0.2 + r.nextGaussian() * 0.4, p.z + r.nextGaussian() * 0.5, 0, 0, 0);
        }
        mc.level.playLocalSound(
                p.x,
                p.y,
                p.z,
                RonovaSounds.CROW_VANISH,
                SoundSource.AMBIENT,
                1.0F,
                1.0F,
                false);
        mc.level.playLocalSound(
                p.x,
                p.y,
                p.z,
                SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.AMBIENT,
                0.9F,
                0.75F,
                false);
        mc.level.playLocalSound(
                p.x,
                p.y,
                p.z,
                SoundEvents.PHANTOM_FLAP,
                SoundSource.AMBIENT,
                0.35F,
                1.45F,
                false);
    }

    /**
     * Smoothstep on x clamped to 0..1, used for fades that start and end with zero slope.
     */
    private static float smooth(float x) {
        x = Math.max(0F, Math.min(1F, x));
        return x * x * (3F - 2F * x);
    }

    /**
     * Stateless mix of seed, feather index and salt, so each frame yields the same values for the
     * same feather.
     */
    private static float hash(int seed, int i, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L ^ (i * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1).
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Per-feather position, fade and horizontal tangent of a burst at the given age. */
    static float[] piece(Burst b, int i, int salt, float age) {
        // Salts salt to salt+4 give five independent values per feather for angle, swirl, radius,
        // rise and fade time.
        float h0 = hash(b.seed(), i, salt), h1 = hash(b.seed(), i, salt + 1);
        float h2 = hash(b.seed(), i, salt + 2), h3 = hash(b.seed(), i, salt + 3);
        float h4 = hash(b.seed(), i, salt + 4);
        // The starting angle is spread over a full turn; the swirl adds 3.5 to 5.5 radians,
        // approached as the exponential settles.
        float th = h0 * 6.283f + (3.5f + 2f * h1) * (1 - (float) Math.exp(-age * 1.6f));
        // The ring radius grows from 0.3 toward 1.9, scaled by 0.55 to 1 per feather.
        float rr = (0.3f + 1.6f * (1 - (float) Math.exp(-age * 2.4f))) * (0.55f + 0.45f * h2);
        // Each feather rises quickly to 0.5 to 1.3 blocks, then the 0.16·age² term pulls it back
        // down.
        float y = (0.5f + 0.8f * h3) * (1 - (float) Math.exp(-age * 3.0f)) - 0.16f * age * age;
        float drift = 1.1f * (1 - (float) Math.exp(-age * 2f));
        // Fade: in over the first 0.12 s, then out over 0.7 s from a time between 1.5 and 2.2 s,
        // so each feather is gone by 2.9 s, within BURST_S.
        float k = smooth(age / 0.12f) * (1 - smooth((age - (1.5f + 0.7f * h4)) / 0.7f));
        // Order is x, y, z, fade, then the ring tangent's x and z, which feathers uses to orient
        // the quad.
        return new float[] {
            (float) (b.c().x + b.dir().x * drift) + Mth.cos(th) * rr,
            (float) b.c().y + y,
            (float) (b.c().z + b.dir().z * drift) + Mth.sin(th) * rr,
            k,
            -Mth.sin(th),
            Mth.cos(th)
        };
    }

    private static void feathers(PoseStack.Pose pose, VertexConsumer buf, Burst b, float t) {
        float age = t - b.t0();
        for (int i = 0; i < FEATHERS; i++) {
            float[] o = piece(b, i, 200, age);
            // Fully faded feathers emit no geometry.
            if (o[3] <= 0.01f) continue;
            Vec3 p = new Vec3(o[0], o[1], o[2]);
            // The ring tangent gets a vertical part swinging from -0.2 to 0.8, so feathers bob
            // while they circle.
            Vec3 tan = new Vec3(o[4], 0.3 + 0.5 * Mth.sin(age * 3f + i), o[5]).normalize();
            double ex = tan.dot(cR), ey = tan.dot(cU);
            // The tangent projected on the camera's right and up axes gives its screen angle; 90
            // degrees more lays the quad's long side across the on-screen motion.
            float ang = (float) Math.atan2(ey, ex) + 1.5708f;
            // Length is 0.42 to 0.54 blocks times the fade, so feathers shrink as they vanish;
            // width keeps a 30 to 61 ratio to length.
            float len = (0.42f + 0.12f * hash(b.seed(), i, 210)) * o[3];
            float wid = len * (30f / 64f) / (61f / 64f);
            // tumble: thin-quad foreshortening so edges flutter on screen
            float tumble = 0.3f + 0.7f * Math.abs(Mth.cos(
                    age * (3f + 2f * hash(b.seed(), i, 211)) + i * 2));
            // along and across are built only from cR and cU, so every feather is a billboard
            // facing the camera, with its width squeezed by tumble.
            float cs = Mth.cos(ang), sn = Mth.sin(ang);
            Vec3 along = cR.scale(cs).add(cU.scale(sn)).scale(len / 2);
            Vec3 across = cU.scale(cs).subtract(cR.scale(sn)).scale(wid / 2 * tumble);
            // The fixed dark colour is multiplied with the texture; the same geometry feeds both
            // the depth pass and the soft pass.
            quad(pose, buf, p.subtract(along).subtract(across), p.subtract(along).add(across),
                    p.add(along).add(across), p.add(along).subtract(across), FU0, FU1, FV1, FV0,
                    0.200F, 0.160F, 0.240F);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, Vec3 p0, Vec3 p1, Vec3 p2,
            Vec3 p3, float u0, float u1, float v0, float v1, float r, float g, float b) {
        // The four corners are sent once and then in reverse order, giving both windings so the
        // quad shows from either side whatever the culling.
        vtx(pose, buf, p0, u0, v0, r, g, b);
        vtx(pose, buf, p1, u1, v0, r, g, b);
        vtx(pose, buf, p2, u1, v1, r, g, b);
        vtx(pose, buf, p3, u0, v1, r, g, b);
        vtx(pose, buf, p3, u0, v1, r, g, b);
        vtx(pose, buf, p2, u1, v1, r, g, b);
        vtx(pose, buf, p1, u1, v0, r, g, b);
        vtx(pose, buf, p0, u0, v0, r, g, b);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v, float r, float g, float b) {
        // The PoseStack passed in is new, so positions become camera-relative here by subtracting
        // ccam; light is fixed, alpha is 1 and the normal points up.
        buf.addVertex(pose, (float) (p.x - ccam.x), (float) (p.y - ccam.y), (float) (p.z - ccam.z))
                .setColor(r, g, b, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
    /** Moves {@code v} toward {@code target} by the fraction {@code k}. */
    private static float approach(float v, float target, float k) {
        // Eases v toward target by fraction k; k = 1 lands exactly on target, and render caps its
        // rates at 1 so the value never overshoots.
        return v + (target - v) * k;
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is submitted when there are no crows or bursts, or when no level is loaded.
        if (CROWS.isEmpty() && BURSTS.isEmpty() || mc.level == null) return;
        // The model is baked on the first frame that needs it and reused afterwards.
        if (model == null)
            model = new CrowModel(CrowModel.create().bakeRoot());
        // The camera state is stored in statics that vtx and feathers read while building the
        // submitted geometry.
        ccam = ctx.levelState().cameraRenderState.pos;
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0)), u3 = rot.transform(new Vector3f(0, 1, 0));
        cR = new Vec3(r3.x(), r3.y(), r3.z());
        cU = new Vec3(u3.x(), u3.y(), u3.z());

        float t = now();
        // puff feathers: depth pass + soft pass + additive glow pop
        BURSTS.removeIf(b -> t - b.t0() > BURST_S || t < b.t0());
        if (!BURSTS.isEmpty()) {
            // Order 1 writes depth only, order 2 draws the soft feathers without depth test or
            // culling, and order 4 adds the glow, each walking the same burst list.
            ctx.submitNodeCollector()
                    .order(1)
                    .submitCustomGeometry(
                            new PoseStack(), FxTypes.depthOnlyAny(FEATHER), (pose, buf) -> {
                                for (Burst b : BURSTS) feathers(pose, buf, b, t);
                            });
            ctx.submitNodeCollector()
                    .order(2)
                    .submitCustomGeometry(
                            new PoseStack(), FxTypes.softNoDepthNoCull(FEATHER), (pose, buf) -> {
                                for (Burst b : BURSTS) feathers(pose, buf, b, t);
                            });
            ctx.submitNodeCollector()
                    .order(4)
                    .submitCustomGeometry(
                            new PoseStack(),
                            FxTypes.glow(SOFT),
                            (pose, buf) -> {
                                for (Burst b : BURSTS) {
                                    float age = t - b.t0();
                                    // The glow flashes in over 0.08 s and fades out by 0.6 s,
                                    // while the quad grows from 1.2 to 3.4 blocks across.
                                    float a = smooth(age / 0.08f) * (1 - smooth(age / 0.6f));
                                    if (a <= 0.01f) continue;
                                    float size = 1.2f + 2.2f * smooth(age / 0.35f);
                                    Vec3 R = cR.scale(size / 2), U = cU.scale(size / 2);
                                    // The colour is scaled by a, so in the additive glow pass
                                    // brightness alone fades it out.
                                    float cr = 0.95f * a, cg = 0.2f * a, cb = 0.28f * a;
                                    // UVs are inset by 0.002 from the texture's edges.
                                    quad(pose, buf, b.c().subtract(R).add(U), b.c().add(R).add(U),
                                            b.c().add(R).subtract(U), b.c().subtract(R).subtract(U),
                                            0.002f, 0.998f, 0.002f, 0.998f, cr, cg, cb);
                                }
                            });
        }
        // Frame time in seconds from realtime ticks, capped at 0.1 so a stalled frame does not
        // snap the poses; at 0.016 s the head yaw covers about 35% of its gap.
        float dt = Math.min(0.1f, mc.getDeltaTracker().getRealtimeDeltaTicks() / 20f);
        for (Crow c : CROWS.values()) {
            // GONE crows are kept for the return trip but not drawn.
            if (c.mode == Mode.GONE) continue;
            float yaw = c.bodyYaw, scale = SCALE;
            CrowModel.State s = new CrowModel.State();
            Vec3 p;
            if (c.mode == Mode.IDLE) {
                // per-frame chase of the autonomy poses (set at 20 TPS)
                c.headYaw = approach(c.headYaw, c.headYawT, Math.min(1f, dt * 22f));
                c.headPitch = approach(c.headPitch, c.headPitchT, Math.min(1f, dt * 18f));
                c.headRoll = approach(c.headRoll, c.headRollT, Math.min(1f, dt * 14f));
                c.tail = approach(c.tail, c.tailT, Math.min(1f, dt * 25f));
                c.tailT = approach(c.tailT, 0, Math.min(1f, dt * 6f)); // tail flick decays
                // Hop height is a half sine over 0.25 s peaking at 0.12 blocks; outside that
                // window hop is 0.
                float hopU = (t - c.hopT0) / 0.25f;
                float hop = (hopU >= 0 && hopU < 1) ? net.minecraft.util.Mth.sin(hopU * 3.1415927f) * 0.12f : 0f;
                // while prepping, bob nervously on the branch
                float prepHop = c.prep > 0.5f ? Math.max(0f, net.minecraft.util.Mth.sin(t * 9f + c.pos.getX())) * 0.06f * c.prep : 0f;
                // prepHop, while prep is above 0.5, uses only the positive half of a sine whose
                // phase is offset by block X, so neighbouring crows do not bob in step.
                p = Vec3.atBottomCenterOf(c.pos).add(0, hop + prepHop, 0);
                s.headYaw = c.headYaw * Mth.DEG_TO_RAD;
                s.headPitch = c.headPitch * Mth.DEG_TO_RAD;
                s.headRoll = c.headRoll * Mth.DEG_TO_RAD;
                // Prep weighs more than alert, so a fully prepped crow crouches 0.85 against 0.35
                // when only alert.
                s.crouch = 0.35f * c.alert + 0.5f * c.prep; // tense < braced
                s.tail = c.tail - 0.35f * c.alert;
                // melee prep: wings spread in threat; close in = hard flap on the branch
                s.wingOpen = 0.12f * c.alert + 0.3f * c.prep + (c.prep > 0.5f ? 0.08f * net.minecraft.util.Mth.sin(t * 30f) : 0f);
                s.flap = c.prep > 0.5f ? 0.25f * net.minecraft.util.Mth.sin(t * 26f) : 0f;
            } else if (c.mode == Mode.FLY || c.mode == Mode.POOF) {
                // POOF continues the clock past FLY_S so the flap keeps moving, while u stops at
                // FLY_S and pins the position at the arc's end.
                float ft = c.mode == Mode.POOF ? FLY_S + (t - c.modeT0) : t - c.modeT0;
                float u = Math.min(ft, FLY_S);
                p = flyPos(c, u);
                // Body yaw comes from flyDir in the same convention as toP in idle, so the crow
                // faces where it flies.
                yaw = (float) Math.toDegrees(Math.atan2(-c.flyDir.x, c.flyDir.z));
                float spring = Mth.clamp(u / 0.15F, 0F, 1F); // wings snap open at launch
                s.crouch = u < 0.08F ? 0.8F : 0F;
                s.wingOpen = spring;
                s.flap = 0.2F + 0.8F * Mth.sin(ft * 28F);
                s.bodyPitch = 0.4F * spring;
                s.headPitch = 0.1F;
                s.legsUp = spring;
                s.tail = 0.15F;
                // The model shrinks linearly to nothing over POOF_S.
                if (c.mode == Mode.POOF) scale *= Math.max(0F, 1F - (t - c.modeT0) / POOF_S);
            } else {
                float u = Math.min(t - c.modeT0, LAND_S);
                p = landPos(c, u);
                yaw = (float) Math.toDegrees(Math.atan2(-c.flyDir.x, c.flyDir.z));
                // near ramps 0 to 1 over the last 0.35 s of the glide, folding the wings, dropping
                // the legs and pitching the body back as it lands.
                float near = Mth.clamp((u - (LAND_S - 0.35F)) / 0.35F, 0F, 1F); // fold at the end
                s.wingOpen = 1F - near * 0.9F;
                s.flap = (0.2F + 0.8F * Mth.sin(u * 24F)) * (1F - near * 0.7F);
                s.bodyPitch = 0.4F * (1F - near) - 0.6F * Mth.sin(near * 3.1415927F);
                s.legsUp = 1F - near;
            }
            // Crows shrunk to nothing or more than 56 blocks from the camera are skipped.
            if (scale < 0.01f || p.distanceToSqr(ccam) > 56 * 56) continue;
            PoseStack ps = new PoseStack();
            ps.translate(p.x - ccam.x, p.y - ccam.y, p.z - ccam.z);
            ps.rotateDegrees(Axis.YP, 180F - yaw);
            // Negative X and Y scale flips into the upside-down space that Minecraft entity models
            // are built in, together with the 180 minus yaw turn.
            ps.scale(-scale, -scale, scale);
            ps.translate(0, -1.501F, 0); // feet flush with the block's bottom
            // Light is sampled 0.3 blocks above the feet so a crow on the bottom of its block does
            // not sample the block below.
            int light = LightCoordsUtil.getLightCoords(
                    mc.level, BlockPos.containing(p.x, p.y + 0.3, p.z));
            ctx.submitNodeCollector()
                    .order(5)
                    .submitModel(
                            model,
                            s,
                            ps,
                            RenderTypes.entityCutout(TEX),
                            light,
                            OverlayTexture.NO_OVERLAY,
                            0);
        }
    }
}
