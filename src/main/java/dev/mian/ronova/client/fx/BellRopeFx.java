/*
 * Draws bell ropes near the player on the client, with a slight idle sway and a damped
 * stretch-and-swing after a pull, and spawns chime particles when a pull arrives. The tick hook
 * scans nearby chunks into ROPES, a map shared by all three entry points. onPull stamps a pull
 * time on a rope, creating its entry if missing. Render turns the time elapsed since that stamp
 * into a length and swing for each entry. register must run first so that tick and render are
 * hooked.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.block.BellRopeBlock;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Corda della campana — rendering lato client delle corde vicine: leggera
 * oscillazione a riposo, al tiro si distende ed oscilla con smorzamento.
 * Particelle di rintocco. Lato client, nessun block-entity.
 */
public final class BellRopeFx {
    private static final Identifier TEX = Ronova.id("textures/entity/fx/bell_rope.png");
    /**
     * Keys are BlockPos.asLong of a rope's end block. Value [0] is the Y of the highest rope block
     * above it, and [1] is the FxClock second of the last pull. The value -99 makes the elapsed
     * time about t+99, so pull and swing have decayed to almost nothing.
     */
    private static final Map<Long, float[]> ROPES = new HashMap<>(); // estremo corda→[y cima, sec pull]
    /**
     * Baked lazily on the first render that has ropes, then reused for every later frame.
     */
    private static RopeModel model;

    private BellRopeFx() {}

    public static void register() {
        LevelRenderHooks.onCollectSubmits(BellRopeFx::render);
        Services.Client.HOOKS.onClientTick(BellRopeFx::tick);
    }

    /** Pull relay: particelle di rintocco + impulso di distensione (lato client). */
    public static void onPull(ClientLevel level, AbilityFxPayload p) {
        BlockPos at = BlockPos.containing(p.pos());
        // Walks down to the lowest rope block in the column. If the pulled position holds no rope,
        // this returns null and nothing happens.
        BlockPos bottom = column(level, at);
        if (bottom == null) return;
        // The pull can arrive before the 20-tick scan has found this rope, so the entry is created
        // here with its top already computed.
        float[] r = ROPES.computeIfAbsent(bottom.asLong(),
                k -> new float[]{top(level, bottom), -99f});
        // Restamping the pull time restarts the pull and swing curves in render.
        r[1] = FxClock.sec();
        Vec3 b = new Vec3(bottom.getX() + 0.5, r[0] + 1.2, bottom.getZ() + 0.5);
        var rnd = Minecraft.getInstance().player.getRandom();
        for (int i = 0; i < 24; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Ash falls in a ring 1.2 to 2.6 blocks out, centred 1.2 above the top block.
            double rr = 1.2 + rnd.nextDouble() * 1.4;
            level.addParticle(ParticleTypes.WHITE_ASH,
                    b.x + Math.cos(a) * rr, b.y + rnd.nextDouble() * 0.6, b.z + Math.sin(a) * rr,
                    0, -0.02, 0);
        }
        for (int i = 0; i < 6; i++)
            level.addParticle(ParticleTypes.CRIMSON_SPORE,
                    b.x + rnd.nextGaussian(), b.y + rnd.nextDouble(), b.z + rnd.nextGaussian(), 0, 0, 0);
    }

    private static boolean rope(ClientLevel level, BlockPos p) {
        return level.getBlockState(p).getBlock() instanceof BellRopeBlock;
    }

    private static BlockPos column(ClientLevel level, BlockPos p) {
        if (!rope(level, p)) return null;
        BlockPos q = p;
        while (rope(level, q.below())) q = q.below();
        return q;
    }

    private static int top(ClientLevel level, BlockPos bottom) {
        BlockPos q = bottom;
        while (rope(level, q.above())) q = q.above();
        return q.getY();
    }

    /** Raccoglie gli estremi delle corde vicine (chunk-scan ogni 20 tick). */
    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) { ROPES.clear(); return; }
        // The full scan runs only on game times divisible by 20.
        if (mc.level.getGameTime() % 20L != 0) return;
        BlockPos pp = mc.player.blockPosition();
        // Converts block to chunk coordinates, then visits the 5x5 chunks around the player.
        int pcx = pp.getX() >> 4, pcz = pp.getZ() >> 4;
        for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
            if (!mc.level.hasChunk(pcx + a, pcz + b)) continue;
            LevelChunk ch = mc.level.getChunk(pcx + a, pcz + b);
            LevelChunkSection[] secs = ch.getSections();
            for (int si = 0; si < secs.length; si++) {
                LevelChunkSection sec = secs[si];
                if (sec == null || sec.hasOnlyAir()) continue;
                // The palette check skips sections that cannot contain a rope, which avoids 4096
                // reads each.
                if (!sec.getStates().maybeHas(s -> s.getBlock() instanceof BellRopeBlock)) continue;
                int by = ch.getSectionYFromSectionIndex(si) << 4;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    BlockState st = sec.getBlockState(x, y, z);
                    // Only rope blocks with END set become keys.
                    if (!(st.getBlock() instanceof BellRopeBlock) || !st.getValue(BellRopeBlock.END)) continue;
                    // x, y and z are 0..15 and the shifted parts have their low 4 bits clear, so |
                    // acts as +.
                    BlockPos q = new BlockPos((pcx + a) << 4 | x, by | y, (pcz + b) << 4 | z);
                    // Re-reads the top on every scan so a column that grows or shrinks is updated,
                    // while an existing pull time is kept.
                    ROPES.computeIfAbsent(q.asLong(), k -> new float[]{top(mc.level, q), -99f})[0] = top(mc.level, q);
                }
            }
        }
        // Drops entries whose block is no longer a rope or that lie more than 40 blocks (1600 =
        // 40²) from the player.
        ROPES.keySet().removeIf(k -> { BlockPos q = BlockPos.of(k);
            return !rope(mc.level, q) || q.distSqr(pp) > 1600; });
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (ROPES.isEmpty() || mc.level == null) return;
        if (model == null) model = new RopeModel(RopeModel.create().bakeRoot());
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        float t = FxClock.sec();
        for (var en : ROPES.entrySet()) {
            BlockPos bottom = BlockPos.of(en.getKey());
            float[] r = en.getValue();
            // Seconds since the last pull. For example, at e = 0.06 the pull is 0.06 / 0.12 = 0.5,
            // at 0.12 it peaks at 1, and after that it oscillates as exp(-3.5·d)·cos(11·d).
            float e = t - r[1];
            // pull: strappo (0..0.12s) poi oscillazione smorzata
            float pull = e < 0 ? 0 : e < 0.12f ? e / 0.12f
                    : (float) (Math.exp(-(e - 0.12f) * 3.5f) * Math.cos((e - 0.12f) * 11.0f));
            float swing = e < 0 ? 0 : (float) (0.16 * Math.sin(e * 4.2) * Math.exp(-e * 1.1));
            State s = new State();
            // lunghezza corda (cima → estremo), variata dal pull
            float topY = r[0] + 1.0f;                 // sommità del blocco di corda più alto
            // Rope length in model pixels from the top edge down to the end block, less 6. For
            // example, a top block 2 above the end gives (3·16) − 6 = 42.
            float baseLen = (topY - bottom.getY()) * 16f - 6f;
            // The pull is floored at -0.4, so the length stays between baseLen − 2.4 and baseLen +
            // 6.
            s.lengthPx = baseLen + 6f * Math.max(-0.4f, pull);
            // The idle sway is phased by block X (and by Z on the next line), so neighbouring
            // ropes do not move in step.
            s.swingX = swing + 0.02f * Mth.sin(t * 1.3f + bottom.getX());
            s.swingZ = 0.6f * swing + 0.02f * Mth.sin(t * 1.1f + bottom.getZ());
            Vec3 p = new Vec3(bottom.getX() + 0.5, topY, bottom.getZ() + 0.5);
            // Ropes whose top is more than 48 blocks from the camera are skipped.
            if (p.distanceToSqr(cam) > 48 * 48) continue;
            PoseStack ps = new PoseStack();
            ps.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
            // Flips Y so the model's +Y rope hangs downward from the pivot at the top.
            ps.scale(1f, -1f, 1f);
            int light = LightCoordsUtil.getLightCoords(mc.level, bottom);
            ctx.submitNodeCollector().order(5).submitModel(model, s, ps,
                    RenderTypes.entityCutout(TEX), light, OverlayTexture.NO_OVERLAY, 0);
        }
    }

    /**
     * Per-frame values handed to setupAnim: the length in pixels and the root rotations in
     * radians.
     */
    static final class State { float lengthPx; float swingX; float swingZ; }

    /** pivot in cima, corda lungo +Y del modello (capovolto in render) + manico; rope.yScale = lunghezza/16. */
    static final class RopeModel extends Model<State> {
        private final ModelPart rope, handle;
        RopeModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
            this.rope = root.getChild("rope");
            this.handle = root.getChild("handle");
        }
        static LayerDefinition create() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition r = mesh.getRoot();
            r.addOrReplaceChild("rope", CubeListBuilder.create().texOffs(0, 0)
                    .addBox(-0.75f, 0, -0.75f, 1.5f, 16, 1.5f), PartPose.ZERO);
            r.addOrReplaceChild("handle", CubeListBuilder.create()
                    .texOffs(16, 0).addBox(-1.25f, 0, -1.25f, 2.5f, 1.0f, 2.5f)
                    .texOffs(16, 4).addBox(-3.5f, 1.0f, -0.75f, 7f, 1.5f, 1.5f)
                    .texOffs(0, 18).addBox(-0.5f, 2.5f, -0.5f, 1f, 2.5f, 1f)
                    .texOffs(16, 8).addBox(-1.0f, 5.0f, -1.0f, 2f, 1.0f, 2f),
                    PartPose.ZERO);
            // The UV offsets above lie within a 32x32 texture.
            return LayerDefinition.create(mesh, 32, 32);
        }
        @Override
        public void setupAnim(State s) {
            // Restores the baked pose before the new values are applied, so this frame's settings
            // replace the last frame's.
            resetPose();
            root().xRot = s.swingX;
            root().zRot = s.swingZ;
            // Stretches the 16-unit box to lengthPx, and the handle is moved to the same distance
            // so it sits at the rope's end.
            rope.yScale = s.lengthPx / 16f;
            handle.y = s.lengthPx;
        }
    }
}
