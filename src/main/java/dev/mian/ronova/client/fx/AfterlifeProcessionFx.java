/*
 * Runs an ambient procession of ghostly pilgrims in the afterlife. On each client tick, tick
 * decides when a procession should exist: a first attempt 60 to 150 seconds after arrival, then a
 * pause of 4 to 8 minutes after each finished run. start picks a qualifying flat run near the
 * player, may reverse it, and calls formation to fill the shared run, SLOTS, coffinBack and depth
 * state before stamping t0. Every frame, render turns the elapsed time into each slot's distance
 * along the run, then draws faded models plus camera-facing glow quads. figure lets other effects
 * reuse the pilgrim model.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.fx.RonovaSounds;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The procession: a file of ghostly pilgrims, optionally with a coffin carried
 *  between two bearer ranks, walking along a flat run of the afterlife. Non-bearer
 *  pilgrims carry lanterns; whispers play from the positions of visible pilgrims.
 *  {@link #force} walks one immediately; {@link #info} describes the active run. */
public final class AfterlifeProcessionFx {
    private static final Identifier TEX = Ronova.id("textures/entity/fx/afterlife_pilgrim.png");
    private static final Identifier COFFIN_TEX = Ronova.id("textures/entity/fx/afterlife_coffin.png");
    /**
     * Additive glow texture shared by the body halos and the two lantern quads.
     */
    private static final Identifier SOFT = Ronova.id("textures/entity/fx/soft_glow_add.png");
    // one file position flows 0..len: the lane advances SPEED per second
    private static final float SPEED = 1.0f;
    private static final float GAP = 2.0f; // file along-path spacing, blocks
    /**
     * Distance in blocks over which a pilgrim fades in at the start of the run and out at its end;
     * whispers also only come from slots at least this far from either end.
     */
    private static final float FADE = 2.5f;
    /**
     * Model scale for procession pilgrims and the coffin; figure uses its own slightly larger
     * scale.
     */
    private static final float SCALE = 0.9f;
    private static final float LANE = 0.9f;      // file lane offset per side, blocks
    private static final float BEARER_LANE = 0.75f; // coffin-bearer lane offset per side
    private static final float BEARER_GAP = 1.9f; // spacing between the two bearer ranks
    private static final float SHOULDER = 1.3499999f; // coffin height over the file path

    /**
     * Built lazily by render or figure, whichever runs first; both models are always created
     * together.
     */
    private static PilgrimModel model;
    private static CoffinModel coffinModel;

    /**
     * Animation inputs for one draw; render and figure make a fresh instance for each figure.
     */
    static final class State {
        /** walk-swing and lantern sway */
        float swing, sway;
        /** 0 none; ±1 walks beside the coffin with one arm raised to it, the
         *  other hanging; the sign is the side of the lane */
        int bearer;
        /**
         * Set only by figure: hides the lantern and hangs both arms still.
         */
        boolean empty;
    }

    static final class PilgrimModel extends Model<State> {
        private final ModelPart armR, armL, lantern;

        PilgrimModel(ModelPart root) {
            super(root, RenderTypes::entityTranslucentEmissive);
            armR = root.getChild("arm_r");
            armL = root.getChild("arm_l");
            // The lantern is a child of the right arm, so it follows that arm's rotation.
            lantern = armR.getChild("lantern");
        }

        /**
         * Model units are pixels and Y grows downward, so the hem's bottom at 24 pixels (1.5
         * blocks) is the feet; this is why the renderers shift by -1.501 after flipping Y.
         */
        static LayerDefinition create() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition r = mesh.getRoot();
            r.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5f, 0.0f, -2.5f, 7.0f, 9.0f, 5.0f),
                PartPose.ZERO);
            r.addOrReplaceChild("robe", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-4.5f, 8.0f, -3.5f, 9.0f, 13.0f, 7.0f)
                // flared hem
                .texOffs(0, 38).addBox(-5.5f, 19.0f, -4.5f, 11.0f, 5.0f, 9.0f),
                PartPose.ZERO);
            // bowed hood with a small peak
            PartDefinition hood = r.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-3.5f, -7.5f, -3.5f, 7.0f, 8.0f, 7.0f),
                PartPose.offsetAndRotation(0.0f, 0.5f, 0.0f, 0.3f, 0.0f, 0.0f));
            hood.addOrReplaceChild("peak", CubeListBuilder.create()
                .texOffs(44, 16).addBox(-1.5f, -9.0f, 0.0f, 3.0f, 2.0f, 3.0f),
                PartPose.ZERO);
            // right arm holds the lantern forward
            PartDefinition ar = r.addOrReplaceChild("arm_r", CubeListBuilder.create()
                .texOffs(40, 24).addBox(-2.0f, -1.0f, -2.0f, 4.0f, 8.0f, 4.0f),
                PartPose.offsetAndRotation(-4.5f, 1.0f, 0.0f, -0.55f, 0.0f, 0.0f));
            ar.addOrReplaceChild("lantern", CubeListBuilder.create()
                .texOffs(0, 54).addBox(-1.2f, 0.5f, -1.2f, 2.4f, 3.0f, 2.4f),
                PartPose.offsetAndRotation(0.0f, 8.0f, 0.0f, 0.55f, 0.0f, 0.0f));
            r.addOrReplaceChild("arm_l", CubeListBuilder.create()
                .texOffs(40, 40).addBox(-2.0f, -1.0f, -2.0f, 4.0f, 8.0f, 4.0f),
                PartPose.offsetAndRotation(4.5f, 1.0f, 0.0f, -0.2f, 0.0f, 0.0f));
            // Texture size must match the 64x64 pilgrim texture layout used by texOffs.
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(State s) {
            // The model instance is shared by every pilgrim, so resetting to the baked pose here
            // keeps the += swing increments below from piling up across draws.
            resetPose();
            lantern.visible = s.bearer == 0 && !s.empty;
            // Lowered, slightly splayed arms with no walk motion, for figure.
            if (s.empty) {
                armR.xRot = -0.08f;
                armL.xRot = -0.08f;
                armR.zRot = 0.06f;
                armL.zRot = -0.06f;
                return;
            }
            if (s.bearer == 0) {
                armL.xRot += 0.12f * s.swing;
                armR.xRot += 0.05f * s.swing;
                lantern.zRot = 0.12f * s.sway;
                return;
            }
            // A bearer on the positive lane side raises its left arm and one on the negative side
            // raises its right, so both ranks reach toward the coffin in the middle; for example,
            // bearer +1 lifts armL with zRot -0.22.
            ModelPart up = s.bearer > 0 ? armL : armR;
            ModelPart down = s.bearer > 0 ? armR : armL;
            // the carrying arm is raised overhead, angled in toward the coffin
            up.xRot = -2.95f;
            up.zRot = s.bearer > 0 ? -0.22f : 0.22f;
            // The hanging arm still swings a little with the step.
            down.xRot = -0.10f + 0.10f * s.swing;
            down.zRot = 0.0f;
        }
    }

    /** The coffin: a low plain box, one per pass, carried between the two
     *  bearer ranks. */
    static final class CoffinModel extends Model<State> {
        CoffinModel(ModelPart root) {
            super(root, RenderTypes::entityTranslucentEmissive);
        }

        /**
         * The box spans y -8 to 0, so after render's Y flip it sits entirely above its origin,
         * which render places at SHOULDER over the path.
         */
        static LayerDefinition create() {
            MeshDefinition mesh = new MeshDefinition();
            // 14 wide, 8 high, 30 long
            mesh.getRoot().addOrReplaceChild("box", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-7.0f, -8.0f, -15.0f, 14.0f, 8.0f, 30.0f),
                PartPose.ZERO);
            return LayerDefinition.create(mesh, 128, 64);
        }

        @Override
        public void setupAnim(State s) {
            // No animation; the coffin's bob and roll come from render's pose stack.
            resetPose();
        }
    }

    // The lane vector (-dz, dx) is unit-length, so slot side offsets are in blocks.
    private static double[] run; // {startX, y, startZ, dirX, dirZ, length}
    /** file slots {alongStart, side, bearer}. */
    private static final List<float[]> SLOTS = new ArrayList<>();
    /**
     * Along-path offset of the coffin's midpoint between the bearer ranks; -1 means no coffin, and
     * render checks for >= 0.
     */
    private static float coffinBack = -1; // along-path offset of the coffin centre
    /**
     * Along-path length of the whole formation, so that duration lasts until the last slot leaves
     * the run.
     */
    private static float depth;
    /**
     * t0 is the start time of the current run; nextTry and nextWhisper are the clock times of the
     * next start attempt and the next whisper.
     */
    private static float t0 = -1, nextTry = -1, nextWhisper = -1;
    /**
     * Whether the previous tick was in the afterlife, so that only a fresh entry schedules the
     * first delayed attempt.
     */
    private static boolean wasIn;

    private AfterlifeProcessionFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeProcessionFx::render);
        Services.Client.HOOKS.onClientTick(AfterlifeProcessionFx::tick);
    }

    /** Walks one immediately, optionally with a coffin. */
    public static boolean force(boolean coffin) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the relaxed checks; returns false if there is no player or no run qualifies.
        return mc.player != null && start(mc, true, coffin);
    }

    public static String info() {
        return run == null ? "none" : String.format(Locale.ROOT,
            "%.1f %.1f %.1f %.0f %.0f %.0f coffin %.1f",
            run[0], run[1], run[2], run[3], run[4], run[5], coffinBack);
    }

    /** Seconds until the last slot has walked off the end of the run. */
    private static float duration() {
        // Example: six rows with no coffin give a depth of 12, so a 40-block run lasts (40 + 12) /
        // 1 = 52 seconds.
        return run == null ? 0 : (float) ((run[5] + depth) / SPEED);
    }

    private static void tick(Minecraft mc) {
        // Leaving the afterlife drops the run and clears wasIn, so the next entry starts the
        // initial delay again.
        if (mc.player == null || !AfterlifeSkyFx.in(mc)) {
            run = null;
            wasIn = false;
            return;
        }
        float t = FxClock.sec();
        RandomSource rnd = mc.player.getRandom();

        // first attempt a while after entering
        if (!wasIn) {
            wasIn = true;
            nextTry = t + 60 + rnd.nextFloat() * 90;
        }
        // A finished run waits 4 to 8 minutes before the next attempt.
        if (run != null && t - t0 > duration()) {
            run = null;
            nextTry = t + 240 + rnd.nextFloat() * 240;
        }
        // The coffin is chosen with a 45% chance; when no run qualifies, the attempt retries 20
        // seconds later.
        if (run == null && t >= nextTry && !start(mc, false, rnd.nextFloat() < 0.45f)) {
            nextTry = t + 20;
        }

        // whisper from a visible pilgrim's position
        if (run != null && t >= nextWhisper && !mc.isPaused()) {
            // The next whisper comes 2.5 to 5 seconds later.
            nextWhisper = t + 2.5f + rnd.nextFloat() * 2.5f;
            float e = t - t0;
            List<float[]> seen = new ArrayList<>();
            for (float[] sl : SLOTS) {
                // s is the slot's distance along the run, computed as in render; only fully
                // faded-in slots are candidates.
                float s = e * SPEED - sl[0];
                if (s > FADE && s < run[5] - FADE) seen.add(new float[]{s, sl[1]});
            }
            if (!seen.isEmpty()) {
                float[] pick = seen.get(rnd.nextInt(seen.size()));
                // Start plus direction times s, plus the lane vector (-dz, dx) times the side
                // offset; this matches render without the per-slot wobble.
                double x = run[0] + run[3] * pick[0] - run[4] * pick[1];
                double z = run[2] + run[4] * pick[0] + run[3] * pick[1];
                // The sound plays 1.4 blocks above the path with a pitch of 0.9 to 1.1.
                mc.level.playLocalSound(x, run[1] + 1.4, z, RonovaSounds.PROCESSION_WHISPER,
                    SoundSource.AMBIENT, 1.0f, 0.9f + rnd.nextFloat() * 0.2f, false);
            }
        }
    }

    /** Lays the file out along the path, front to back. */
    private static void formation(boolean coffin) {
        // Larger along offsets enter the run later. With a coffin: rows 0 and 1 sit at 0 and 2;
        // row 2 first adds bearer ranks at 4 and 5.9, coffinBack becomes 5.9 - 0.95 = 4.95, and
        // its own pair lands at 7.9; rows 3 and 4 follow at 9.9 and 11.9, giving depth 13.9 and 14
        // slots. Without a coffin there are 12 slots and depth is 12.
        SLOTS.clear();
        coffinBack = -1;
        float back = 0;
        int rows = coffin ? 5 : 6;
        for (int r = 0; r < rows; r++) {
            if (coffin && r == 2) { // two bearer ranks with the coffin between them
                for (int k = 0; k < 2; k++) {
                    SLOTS.add(new float[]{back, -BEARER_LANE, 1});
                    SLOTS.add(new float[]{back, BEARER_LANE, 1});
                    // Only the first bearer rank advances by BEARER_GAP, so the file gap after the
                    // second rank is added once below.
                    back += k == 0 ? BEARER_GAP : 0;
                }
                coffinBack = back - BEARER_GAP / 2;
                back += GAP;
            }
            SLOTS.add(new float[]{back, -LANE, 0});
            SLOTS.add(new float[]{back, LANE, 0});
            back += GAP;
        }
        depth = back;
    }

    private static boolean start(Minecraft mc, boolean relaxed, boolean coffin) {
        // Candidates come from RonovaAfterlife.flatRunsNear, called with 18 as its last argument,
        // in the same {x, y, z, dirX, dirZ, length} layout as run.
        Vec3 me = mc.player.position();
        Vec3 look = mc.player.getLookAngle();
        double lx = look.x;
        double lz = look.z;
        double ll = Math.sqrt(lx * lx + lz * lz); // horizontal look length
        List<double[]> ok = new ArrayList<>();
        for (double[] r : RonovaAfterlife.flatRunsNear(me.x, me.z, 18)) {
            // Midpoint of the candidate run, used for the distance and view tests.
            double mx = r[0] + r[3] * r[5] / 2, mz = r[2] + r[4] * r[5] / 2;
            double d = Math.sqrt((mx - me.x) * (mx - me.x) + (mz - me.z) * (mz - me.z));
            // The normal horizontal distance window is 30 to 90 blocks; the relaxed window is 12
            // to 120.
            if (d < (relaxed ? 12 : 30) || d > (relaxed ? 120 : 90)) continue;
            if (Math.abs(r[1] - me.y) > 60) continue;
            // unless relaxed, the run's midpoint must be within 55 degrees of the look direction
            if (!relaxed && ll > 1e-3
                && ((mx - me.x) * lx + (mz - me.z) * lz) / (d * ll) < Math.cos(Math.toRadians(55))) continue;
            // both ends must be loaded and stand on solid ground
            BlockPos a = BlockPos.containing(r[0], r[1] - 1, r[2]);
            BlockPos b = BlockPos.containing(r[0] + r[3] * r[5], r[1] - 1, r[2] + r[4] * r[5]);
            if (!mc.level.hasChunkAt(a) || !mc.level.hasChunkAt(b)) continue;
            if (mc.level.getBlockState(a).isAir() || mc.level.getBlockState(b).isAir()) continue;
            ok.add(r);
        }
        if (ok.isEmpty()) return false;
        // The candidate is cloned so that the reversal below does not change the array returned by
        // flatRunsNear.
        double[] r = ok.get(mc.player.getRandom().nextInt(ok.size())).clone();
        if (mc.player.getRandom().nextBoolean()) { // walk it both ways
            // Moves the start to the far end and negates the direction, so the same stretch is
            // walked the other way.
            r[0] += r[3] * r[5];
            r[2] += r[4] * r[5];
            r[3] = -r[3];
            r[4] = -r[4];
        }
        run = r;
        formation(coffin);
        // t0 is set after formation, so elapsed time and slot offsets are measured from the same
        // start.
        t0 = FxClock.sec();
        return true;
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * Camera position and axes are cached by render for glow and vtx, which build quads in world
     * space and subtract cam.
     */
    private static Vec3 cam = Vec3.ZERO, camRight = new Vec3(1, 0, 0), camUp = new Vec3(0, 1, 0);

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (run == null || mc.level == null) return;
        if (model == null) {
            model = new PilgrimModel(PilgrimModel.create().bakeRoot());
            coffinModel = new CoffinModel(CoffinModel.create().bakeRoot());
        }
        cam = ctx.levelState().cameraRenderState.pos;
        // camera basis for the camera-facing glow quads
        Quaternionf rot = ctx.levelState().cameraRenderState.orientation;
        Vector3f r3 = rot.transform(new Vector3f(1, 0, 0));
        Vector3f u3 = rot.transform(new Vector3f(0, 1, 0));
        camRight = new Vec3(r3.x(), r3.y(), r3.z());
        camUp = new Vec3(u3.x(), u3.y(), u3.z());
        float t = FxClock.sec();
        float e = t - t0;
        float dx = (float) run[3], dz = (float) run[4], len = (float) run[5];
        // The lane vector is the direction rotated 90 degrees in the horizontal plane; it is unit
        // length because the direction is.
        float qx = -dz, qz = dx; // lane unit vector
        // Yaw in the game's convention: direction (0, 1) gives 0 and (1, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        List<float[]> lanterns = new ArrayList<>(); // world {x,y,z,alpha,slot} for glow
        List<float[]> halos = new ArrayList<>();

        for (int k = 0; k < SLOTS.size(); k++) {
            float[] sl = SLOTS.get(k);
            float s = e * SPEED - sl[0];
            // s < 0 means the slot has not entered yet; s > len means it has walked off the run.
            if (s < 0 || s > len) continue;
            // Example: with len 40 and s = 1.25, the fade is smooth(0.5) * smooth(15.5) = 0.5. It
            // is then scaled by AshStormFx.visibility at the pilgrim's chest.
            float a = smooth(s / FADE) * smooth((len - s) / FADE);
            a *= AshStormFx.visibility(run[0] + dx * s, run[1] + 1.0, run[2] + dz * s);
            if (a < 0.02f) continue;
            boolean bearer = sl[2] > 0;
            // sin(ph) repeats every 2 / 1.2 ≈ 1.67 blocks walked; the k * 0.37 term keeps
            // neighbouring pilgrims out of step.
            float ph = (s + k * 0.37f) * (float) Math.PI * 1.2f; // per-pilgrim step phase
            // slight sideways drift for non-bearers, offset per slot index
            float wob = bearer ? 0 : 0.10f * Mth.sin(k * 2.1f + s * 0.30f);
            double px = run[0] + dx * s + qx * (sl[1] + wob);
            double pz = run[2] + dz * s + qz * (sl[1] + wob);
            // The bob of up to 0.03 blocks peaks twice per swing cycle because of the abs.
            double py = run[1] + 0.03 * Math.abs(Math.sin(ph));
            State st = new State();
            st.swing = Mth.sin(ph);
            st.sway = Mth.sin(ph * 0.5f + k);
            st.bearer = bearer ? (sl[1] > 0 ? 1 : -1) : 0;
            PoseStack ps = new PoseStack();
            ps.translate(px - cam.x, py - cam.y, pz - cam.z);
            // Faces the walking direction, applies the entity-style X and Y flip, and drops the
            // model so its feet rest on the path.
            ps.rotateDegrees(Axis.YP, 180f - yaw);
            ps.scale(-SCALE, -SCALE, SCALE);
            ps.translate(0, -1.501f, 0);
            ghost(ctx, model, st, ps, TEX, ARGB.color((int) (150 * a), 190, 205, 235));
            // Each drawn pilgrim gets a soft body halo one block above the path.
            halos.add(new float[]{(float) px, (float) (py + 1.0), (float) pz, a});
            if (!bearer) { // lantern position in world, rotated by the pilgrim's yaw
                // A fixed offset from the feet is rotated about Y by the same 180 - yaw angle the
                // pose stack uses, so the glow follows the drawn lantern.
                double c = Math.cos(Math.toRadians(180f - yaw)), sn = Math.sin(Math.toRadians(180f - yaw));
                double lx = 0.25312499329447746, ly = 0.7973999788761138, lz = -0.2351249937713146;
                double wx = lx * c + lz * sn, wz = -lx * sn + lz * c;
                // The slot index is stored so that each lantern flickers with its own phase.
                lanterns.add(new float[]{(float) (px + wx), (float) (py + ly), (float) (pz + wz), a, k});
            }
        }

        if (coffinBack >= 0) {
            float s = e * SPEED - coffinBack;
            // drawn only while both ends (centre ±0.95) are on the run; faded by the weaker end
            float sf = s + 0.95f, sb = s - 0.95f;
            // Example: at s = 0.5, sb = -0.45, so the coffin stays hidden until its back end is on
            // the run.
            if (sb >= 0 && sf <= len) {
                float a = Math.min(smooth(sf / FADE) * smooth((len - sf) / FADE),
                    smooth(sb / FADE) * smooth((len - sb) / FADE));
                a *= AshStormFx.visibility(run[0] + dx * s, run[1] + 1.0, run[2] + dz * s);
                if (a > 0.02f) {
                    float ph = s * (float) Math.PI * 1.2f;
                    PoseStack ps = new PoseStack();
                    ps.translate(run[0] + dx * s - cam.x,
                        run[1] + SHOULDER + 0.03 * Math.abs(Math.sin(ph)) - cam.y,
                        run[2] + dz * s - cam.z);
                    ps.rotateDegrees(Axis.YP, 180f - yaw);
                    // The coffin rolls by up to 2.5 degrees at half the step rate.
                    ps.rotateDegrees(Axis.ZP, 2.5f * Mth.sin(ph * 0.5f));
                    ps.scale(-SCALE, -SCALE, SCALE);
                    ghost(ctx, coffinModel, new State(), ps, COFFIN_TEX,
                        ARGB.color((int) (170 * a), 215, 215, 235));
                }
            }
        }

        // Glow quads go in one custom-geometry batch with an identity pose, because vtx already
        // makes each point camera-relative.
        if (lanterns.isEmpty() && halos.isEmpty()) return;
        ctx.submitNodeCollector().order(7).submitCustomGeometry(new PoseStack(),
            FxTypes.glow(SOFT), (pose, buf) -> {
                for (float[] h : halos) glow(pose, buf, new Vec3(h[0], h[1], h[2]), 2.4f, 0.55f, 0.65f, 0.85f, 0.22f * h[3]);
                for (float[] l : lanterns) {
                    // The flicker factor ranges from 0.7 to 1.0 and scales only the outer lantern
                    // quad; the 0.22-block core stays fixed.
                    float fl = 0.85f + 0.15f * Mth.sin(t * 9.0f + l[4] * 1.7f);
                    glow(pose, buf, new Vec3(l[0], l[1], l[2]), 0.75f * fl, 1.0f, 0.72f, 0.55f, 0.55f * l[3]);
                    glow(pose, buf, new Vec3(l[0], l[1], l[2]), 0.22f, 1.0f, 0.95f, 0.9f, 0.9f * l[3]);
                }
            });
    }

    /** Draws one lantern-less pilgrim with lowered arms at {@code yaw}, alpha
     *  {@code a}, sway {@code sway}. */
    static void figure(LevelRenderHooks.Context ctx, double x, double y, double z,
            float yaw, float a, float sway) {
        // Builds the models here too, because figure can be called when render has never drawn a
        // procession.
        if (model == null) {
            model = new PilgrimModel(PilgrimModel.create().bakeRoot());
            coffinModel = new CoffinModel(CoffinModel.create().bakeRoot());
        }
        Vec3 c = ctx.levelState().cameraRenderState.pos;
        State st = new State();
        st.empty = true;
        st.sway = sway;
        PoseStack ps = new PoseStack();
        ps.translate(x - c.x, y - c.y, z - c.z);
        ps.rotateDegrees(Axis.YP, 180f - yaw);
        // A slightly larger scale than SCALE, with a paler colour and higher alpha below.
        ps.scale(-0.94499993f, -0.94499993f, 0.94499993f);
        ps.translate(0, -1.501f, 0);
        ghost(ctx, model, st, ps, TEX, ARGB.color((int) (175 * a), 150, 160, 190));
    }

    private static void ghost(LevelRenderHooks.Context ctx, Model<State> m,
            State st, PoseStack ps, Identifier tex, int color) {
        // Every model draw is full-bright, with no overlay, through FxTypes.haze for the given
        // texture, and is submitted with order 6 (the glow batch uses 7).
        ctx.submitNodeCollector().order(6).submitModel(m, st, ps,
            FxTypes.haze(tex), 0xF000F0, OverlayTexture.NO_OVERLAY,
            color, null, 0);
    }

    /** Camera-facing double-sided quad centred at {@code c}, colour premultiplied by alpha. */
    private static void glow(PoseStack.Pose pose, VertexConsumer buf, Vec3 c, float size,
            float r, float g, float b, float a) {
        // The four corners lie in the camera's plane around c; they are emitted once in each
        // winding, so the quad shows from both sides. Vertex alpha stays 1 because the colour
        // already carries it.
        Vec3 R = camRight.scale(size / 2), U = camUp.scale(size / 2);
        float cr = r * a, cg = g * a, cb = b * a;
        Vec3 p0 = c.subtract(R).add(U), p1 = c.add(R).add(U);
        Vec3 p2 = c.add(R).subtract(U), p3 = c.subtract(R).subtract(U);
        vtx(pose, buf, p0, 0, 0, cr, cg, cb);
        vtx(pose, buf, p1, 1, 0, cr, cg, cb);
        vtx(pose, buf, p2, 1, 1, cr, cg, cb);
        vtx(pose, buf, p3, 0, 1, cr, cg, cb);
        vtx(pose, buf, p3, 0, 1, cr, cg, cb);
        vtx(pose, buf, p2, 1, 1, cr, cg, cb);
        vtx(pose, buf, p1, 1, 0, cr, cg, cb);
        vtx(pose, buf, p0, 0, 0, cr, cg, cb);
    }

    private static void vtx(PoseStack.Pose pose, VertexConsumer buf, Vec3 p, float u, float v,
            float r, float g, float b) {
        // Points arrive in world space and become camera-relative here, so callers pass the
        // identity pose.
        buf.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
            .setColor(r, g, b, 1.0f).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }
}
