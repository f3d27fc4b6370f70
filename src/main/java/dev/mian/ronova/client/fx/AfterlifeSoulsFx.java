/*
 * Draws translucent kneeling soul figures beside statue blocks on the client, but only while
 * AfterlifeSkyFx.in reports true. Each client tick rescans up to two nearby chunks for anchor
 * statues and stores soul records per chunk in FOUND. The same tick moves each soul's fade value
 * in STATE toward its target. The render hook reads both maps to submit one shared SoulModel, with
 * a pulsing alpha and occasional END_ROD sparks. register must run for either hook to fire, and
 * leaving the afterlife or losing the player clears all three maps.
 */
package dev.mian.ronova.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mian.ronova.block.KhaenriahBlocks;
import dev.mian.ronova.block.StatueBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public final class AfterlifeSoulsFx {
    private static final net.minecraft.resources.Identifier TEX = dev.mian.ronova.Ronova.id("textures/entity/fx/afterlife_soul.png");
    /**
     * Scan radius in chunks around the player's chunk, so the scanned square is 7 by 7 chunks.
     */
    private static final int RADIUS_CH = 3;
    /**
     * NEAR is the block distance that starts a soul bowing; VIEW is the render cull distance from
     * the camera.
     */
    private static final double NEAR = 13.0, VIEW = 56.0;
    /**
     * Keyed by key(cx, cz); each array holds five ints per soul, and a chunk with no souls has no
     * entry.
     */
    private static final Map<Long, int[]> FOUND = new HashMap<>();       // soul list: x,y,z,facing2d,off10
    /**
     * Chunk key to the game time of its last scan; a chunk is rescanned once more than 40 ticks
     * have passed.
     */
    private static final Map<Long, Long> SCANNED = new HashMap<>();
    /**
     * Entries are cleared only when leaving the afterlife, not trimmed with the radius, so a
     * soul's fade state survives walking away and back.
     */
    private static final Map<Long, float[]> STATE = new HashMap<>();     // posKey: alpha, bowing, bowStart
    /**
     * Baked lazily on the first render call and then reused for every soul.
     */
    private static SoulModel model;

    private AfterlifeSoulsFx() {} // static-only; never constructed

    /**
     * Attaches render to model submission and tick to the client tick; nothing in this class runs
     * until this is called.
     */
    public static void register() {
        LevelRenderHooks.onCollectSubmits(AfterlifeSoulsFx::render);
        dev.mian.ronova.platform.Services.Client.HOOKS.onClientTick(AfterlifeSoulsFx::tick);
    }

    /**
     * Only statue blocks whose PART value is 0 count as anchors, and scan uses this both as a
     * palette filter and as a per-block test.
     */
    private static boolean anchor(BlockState state) {
        return (state.getBlock() == KhaenriahBlocks.STATUE_LANTERN.get()
                || state.getBlock() == KhaenriahBlocks.STATUE_CHALICE.get())
                && state.getValue(StatueBlock.PART) == 0;
    }

    /**
     * Packs chunk x into the high 32 bits and z into the low 32; masking cz stops a negative z
     * from sign-extending over the x half. Example: cx=1, cz=-1 gives 0x00000001FFFFFFFF, which
     * tick decodes with (int)(k >> 32) and (int)(long)k.
     */
    private static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Mixes a block position into a float in [0,1) by taking the low 24 bits of the mixed int over
     * 2^24. The same position always gives the same value, so soul choice, bow length and pulse
     * phase stay stable across rescans.
     */
    private static float hash(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xffffff) / 16777216f;
    }

    private static void tick(Minecraft mc) {
        if (!AfterlifeSkyFx.in(mc) || mc.player == null) {
            if (!FOUND.isEmpty() || !SCANNED.isEmpty() || !STATE.isEmpty()) {
                FOUND.clear();
                SCANNED.clear();
                STATE.clear();
            }
            return;
        }
        long now = mc.level.getGameTime();
        int pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        int done = 0;
        // Scans in dx-then-dz order and stops after two chunks per tick. Filling all 49 chunks at
        // first therefore takes about 25 ticks.
        for (int dx = -RADIUS_CH; dx <= RADIUS_CH && done < 2; dx++)
            for (int dz = -RADIUS_CH; dz <= RADIUS_CH && done < 2; dz++) {
                long k = key(pcx + dx, pcz + dz);
                Long last = SCANNED.get(k);
                if (last == null || now - last > 40) {
                    scan(mc.level, pcx + dx, pcz + dz, k);
                    SCANNED.put(k, now);
                    done++;
                }
            }
        // Drop data outside radius.
        FOUND.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);
        // The margin of RADIUS_CH + 1 keeps the ring just outside the scan square, so those souls
        // still render until the player moves further off.
        SCANNED.keySet().removeIf(k -> Math.abs((int) (k >> 32) - pcx) > RADIUS_CH + 1
                || Math.abs((int) (long) k - pcz) > RADIUS_CH + 1);

        // Distance is measured from the player's feet position, not the eye.
        Vec3 eye = mc.player.position();
        for (int[] list : FOUND.values())
            for (int i = 0; i + 4 < list.length; i += 5) {
                Vec3 pos = soulPos(list, i);
                long pk = BlockPos.asLong(list[i], list[i + 1], list[i + 2]);
                // A newly seen soul starts at alpha 0, so it fades in rather than popping.
                float[] st = STATE.computeIfAbsent(pk, k -> new float[] {0f, 0f, 0f});
                double dist = pos.distanceTo(eye);
                float sec = FxClock.sec();
                // Bowing starts within 13 blocks. It ends only after 120 to 160 seconds, set per
                // soul by hash, and only once the player is more than 15 blocks away.
                if (dist < NEAR && st[1] == 0f) {
                    st[1] = 1f;
                    st[2] = sec;
                } else if (st[1] > 0f && sec - st[2] > 120f + 40f * hash(list[i], list[i + 1], list[i + 2]) && dist > NEAR + 2) {
                    st[1] = 0f;
                }
                float target = st[1] > 0f ? 0f : 1f;                 // bowing -> fade out
                // Alpha rises by at most 0.03 per tick and falls by at most 0.08. A full fade-in
                // takes about 34 ticks and a fade-out about 13.
                st[0] += Mth.clamp(target - st[0], -0.08f, 0.03f);   // rise slow, hide snap
            }
    }

    /**
     * Rebuilds one chunk's soul list from scratch, so souls whose anchors were removed disappear
     * on the next rescan.
     */
    private static void scan(ClientLevel level, int cx, int cz, long key) {
        // An unloaded chunk drops its entry, and it is retried when its 40-tick interval next
        // expires.
        if (!level.hasChunk(cx, cz)) {
            FOUND.remove(key);
            return;
        }
        LevelChunk chunk = level.getChunk(cx, cz);
        LevelChunkSection[] sections = chunk.getSections();
        List<Integer> out = new ArrayList<>();
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection cs = sections[s];
            // maybeHas checks the section palette and may report a match that isn't placed, so the
            // per-block anchor test below is still needed.
            if (cs == null || cs.hasOnlyAir() || !cs.getStates().maybeHas(AfterlifeSoulsFx::anchor)) continue;
            // Converts the section index to the world Y of that section's lowest block.
            int base = chunk.getSectionYFromSectionIndex(s) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState st = cs.getBlockState(x, y, z);
                        if (!anchor(st)) continue;
                        int bx = (cx << 4) + x, by = base + y, bz = (cz << 4) + z;
                        if (hash(bx, by, bz) > 0.30f) continue; // ~30% of anchors carry a soul
                        Direction facing = st.getValue(StatueBlock.FACING);
                        // A negative result means no standing room in front of the statue, so that
                        // anchor gets no soul.
                        int off = freeSpot(level, bx, by, bz, facing);
                        if (off < 0) continue;
                        // Order must match soulPos and the stride of 5 used by tick and render.
                        out.add(bx); out.add(by); out.add(bz); out.add(facing.get2DDataValue()); out.add(off);
                    }
        }
        // An empty result removes the key so tick and render skip the chunk entirely.
        if (out.isEmpty()) FOUND.remove(key);
        else FOUND.put(key, out.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Starts at the anchor block's centre and steps along the facing by offset/10 blocks, keeping
     * the anchor's Y. Example: anchor (10,64,20) facing south (stepZ +1) with off 30 gives (10.5,
     * 64, 23.5).
     */
    private static Vec3 soulPos(int[] l, int i) {
        Direction facing = Direction.from2DDataValue(l[i + 3]);
        double off = l[i + 4] / 10.0;
        return new Vec3(l[i] + 0.5 + facing.getStepX() * off, l[i + 1],
                l[i + 2] + 0.5 + facing.getStepZ() * off);
    }

    /**
     * Tries offsets in tenths of a block in preference order: 3.0, 3.5, 2.5, 4.0, 2.0, 1.6, 1.2.
     * It accepts the first spot with a sturdy top face below and empty collision in both that
     * block and the one above. It returns -1 if none fits.
     */
    private static int freeSpot(ClientLevel level, int x, int y, int z, Direction facing) {
        for (int off : new int[] {30, 35, 25, 40, 20, 16, 12}) {
            double px = x + 0.5 + facing.getStepX() * off / 10.0;
            double pz = z + 0.5 + facing.getStepZ() * off / 10.0;
            BlockPos at = BlockPos.containing(px, y, pz);
            if (level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)
                    && level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty())
                return off;
        }
        return -1;
    }

    private static void render(LevelRenderHooks.Context ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (!AfterlifeSkyFx.in(mc) || FOUND.isEmpty()) return;
        // Model parts are baked once from create, and the constructor applies the kneeling pose.
        if (model == null) model = new SoulModel(SoulModel.create().bakeRoot());
        // All translations are camera-relative, as the submission pipeline expects.
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        float sec = FxClock.sec();
        for (int[] l : FOUND.values())
            for (int i = 0; i + 4 < l.length; i += 5) {
                Vec3 pos = soulPos(l, i);
                if (pos.distanceTo(cam) > VIEW) continue;
                float[] st = STATE.get(BlockPos.asLong(l[i], l[i + 1], l[i + 2]));
                // A soul with no STATE entry yet gets alpha 0 and is skipped. Ash-storm visibility
                // is sampled 0.6 blocks above the soul's base.
                float alpha = (st == null ? 0f : st[0]) * AshStormFx.visibility(pos.x, pos.y + 0.6, pos.z);
                if (alpha < 0.02f) continue;
                // A per-soul phase of up to 10 radians keeps pulses and bobbing out of step
                // between souls.
                float ph = hash(l[i], l[i + 1], l[i + 2]) * 10f;
                alpha *= 0.75f + 0.25f * Mth.sin(sec * 1.3f + ph); // flame pulse
                // Bob ranges from 0 to 0.03 blocks and never dips below the resting height.
                float bob = 0.015f * (1f + Mth.sin(sec * 0.9f + ph));
                // face head-on: pose toward the anchor's facing.getOpposite()
                float yaw = Direction.from2DDataValue(l[i + 3]).getOpposite().toYRot();
                PoseStack poses = new PoseStack();
                // KNEEL_DROP lowers the model by the height lost to the folded shins, so the knees
                // rest on the ground.
                poses.translate(pos.x - cam.x, pos.y - cam.y - KNEEL_DROP + bob, pos.z - cam.z);
                poses.rotateDegrees(Axis.YP, 180f - yaw); // vanilla mob model space: +Z forward
                // Negative X and Y flip into the vanilla mob model frame where Y points down;
                // 0.9375 is 15/16 scale.
                poses.scale(-0.9375f, -0.9375f, 0.9375f);
                // The 1.501 shift matches the usual entity-model offset from the feet to the model
                // origin.
                poses.translate(0f, -1.501f, 0f);
                // The render is full-bright (0xF000F0), and the vertex alpha peaks at 100 of 255.
                // Example: alpha 0.6 gives a colour alpha of 60.
                ctx.submitNodeCollector().order(6).submitModel(model, new State(), poses,
                        FxTypes.haze(TEX), 0xF000F0, OverlayTexture.NO_OVERLAY,
                        ARGB.color((int) (100.0f * alpha), 255, 255, 255), null, 0);

                // Occasional end-rod sparks.
                if (alpha > 0.5f && mc.player.getRandom().nextInt(30) == 0 && !mc.isPaused())
                    mc.level.addParticle(ParticleTypes.END_ROD,
                            pos.x + (mc.player.getRandom().nextDouble() - 0.5) * 0.6,
                            pos.y + 0.4 + mc.player.getRandom().nextDouble() * 0.6,
                            pos.z + (mc.player.getRandom().nextDouble() - 0.5) * 0.6,
                            0.0, 0.02, 0.0);
            }
    }

    // Vanilla HumanoidModel pieces (1 unit = 1/16 block, 64x64 uv) in a kneeling pose.
    private static final double KNEEL_DROP = 0.234375; // 3.75 model units

    /**
     * Empty render state, because the pose is fixed and depends on no per-frame input.
     */
    static final class State {}

    static final class SoulModel extends net.minecraft.client.model.Model<State> {
        SoulModel(net.minecraft.client.model.geom.ModelPart root) {
            // Every part is drawn with the entityTranslucent type built from the texture the
            // submit call passes.
            super(root, net.minecraft.client.renderer.rendertype.RenderTypes::entityTranslucent);
            // Seated knee-on-shin pose.
            root.getChild("body").xRot = 0.2f;
            // The head tilts forward and moves slightly ahead of the body, giving a bowed look.
            root.getChild("head").xRot = 0.65f;
            root.getChild("head").z = -0.8f;
            net.minecraft.client.model.geom.ModelPart rarm = root.getChild("right_arm");
            net.minecraft.client.model.geom.ModelPart larm = root.getChild("left_arm");
            // Arms swing forward and angle inward toward each other.
            larm.xRot = -0.5f; rarm.xRot = -0.5f; rarm.yRot = -0.35f; larm.yRot = 0.35f;
            for (String leg : new String[] {"right_leg", "left_leg"}) {
                net.minecraft.client.model.geom.ModelPart thigh = root.getChild(leg);
                // Each shin folds 90 degrees at the knee so it lies flat behind the thigh.
                thigh.xRot = -0.05f; thigh.getChild("shin").xRot = (float) (Math.PI / 2);
            }
            // Stores the kneeling rotations as each part's initial pose, so resetPose in setupAnim
            // restores them every frame.
            for (net.minecraft.client.model.geom.ModelPart p : new net.minecraft.client.model.geom.ModelPart[] {
                    root.getChild("body"), root.getChild("head"), rarm, larm,
                    root.getChild("right_leg"), root.getChild("left_leg"),
                    root.getChild("right_leg").getChild("shin"),
                    root.getChild("left_leg").getChild("shin")}) p.setInitialPose(p.storePose());
        }

        /**
         * Builds a humanoid mesh in which each part has a base box plus an inflated overlay box
         * (0.5 on the head, 0.25 elsewhere). Each leg is split into a 6-unit thigh and a 6-unit
         * shin so it can bend.
         */
        static net.minecraft.client.model.geom.builders.LayerDefinition create() {
            var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
            var root = mesh.getRoot();
            var hat = new net.minecraft.client.model.geom.builders.CubeDeformation(0.5f);
            var cloth = new net.minecraft.client.model.geom.builders.CubeDeformation(0.25f);
            root.addOrReplaceChild("head", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8)
                    .texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, hat),
                    net.minecraft.client.model.geom.PartPose.ZERO);
            root.addOrReplaceChild("body", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                    .texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4)
                    .texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, cloth),
                    net.minecraft.client.model.geom.PartPose.ZERO);
            root.addOrReplaceChild("right_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                    .texOffs(40, 16).addBox(-2, -2, -2, 3, 12, 4)
                    .texOffs(40, 32).addBox(-2, -2, -2, 3, 12, 4, cloth),
                    net.minecraft.client.model.geom.PartPose.offset(-5, 2.5f, 0));
            root.addOrReplaceChild("left_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                    .texOffs(32, 48).addBox(-1, -2, -2, 3, 12, 4)
                    .texOffs(48, 48).addBox(-1, -2, -2, 3, 12, 4, cloth),
                    net.minecraft.client.model.geom.PartPose.offset(5, 2.5f, 0));
            // Per leg: base u,v then overlay u,v. The shin uses the same columns shifted 6 rows
            // down, so each half samples its part of the leg texture.
            int[][] legUv = {{0, 16, 0, 32}, {16, 48, 0, 48}};
            for (int leg = 0; leg < 2; leg++) {
                var thigh = root.addOrReplaceChild(leg == 0 ? "right_leg" : "left_leg",
                        net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                                .texOffs(legUv[leg][0], legUv[leg][1]).addBox(-2, 0, -2, 4, 6, 4)
                                .texOffs(legUv[leg][2], legUv[leg][3]).addBox(-2, 0, -2, 4, 6, 4, cloth),
                        net.minecraft.client.model.geom.PartPose.offset(leg == 0 ? -1.9f : 1.9f, 12, 0));
                thigh.addOrReplaceChild("shin", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                        .texOffs(legUv[leg][0], legUv[leg][1] + 6).addBox(-2, 0, -2, 4, 6, 4)
                        .texOffs(legUv[leg][2], legUv[leg][3] + 6).addBox(-2, 0, -2, 4, 6, 4, cloth),
                        net.minecraft.client.model.geom.PartPose.offset(0, 6, 0));
            }
            // Texture coordinates assume a 64x64 skin layout.
            return net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(State s) {
            // Restores the stored kneeling pose rather than animating.
            resetPose();
        }
    }
}
