package dev.mian.ronova.client.fx;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Procedural crow: a body carrying head and beak, two-segment wings (blade + tip) on an
 * empty shoulder joint per side, a tail, and two legs hanging from the root.
 *
 * <p>All rig transforms are driven by {@link State}.
 */
public final class CrowModel extends EntityModel<CrowModel.State> {
    /** Resting body pitch baked into the layer definition. */
    private static final float BODY_PITCH = -0.55F;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart beak;
    private final ModelPart wingL;
    private final ModelPart wingR;
    private final ModelPart bladeL;
    private final ModelPart bladeR;
    private final ModelPart tipL;
    private final ModelPart tipR;
    private final ModelPart tail;
    private final ModelPart legL;
    private final ModelPart legR;

    /** Per-frame pose inputs. */
    public static final class State extends EntityRenderState {
        public float headYaw;
        public float headPitch;
        public float headRoll;
        /** Extra body pitch added on top of the resting pitch. */
        public float bodyPitch;
        /** 0 = standing, 1 = full crouch. */
        public float crouch;
        /** 0 = wings folded, 1 = wings fully out. */
        public float wingOpen;
        /** Flap angle, scaled by {@link #wingOpen}. */
        public float flap;
        /** Tail pitch offset. */
        public float tail;
        /** 0 = legs down, 1 = legs tucked. */
        public float legsUp;
        /** Beak pitch. */
        public float beak;
    }

    /**
     * Child names must match the ones added in create(). The legs hang from the root rather than
     * the body, so body offsets and pitch never carry them along.
     */
    public CrowModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        head = body.getChild("head");
        beak = head.getChild("beak");
        wingL = body.getChild("wing_l");
        wingR = body.getChild("wing_r");
        bladeL = wingL.getChild("blade");
        bladeR = wingR.getChild("blade");
        tipL = bladeL.getChild("tip");
        tipR = bladeR.getChild("tip");
        tail = body.getChild("tail");
        legL = root.getChild("leg_l");
        legR = root.getChild("leg_r");
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition create() {
        net.minecraft.client.model.geom.builders.MeshDefinition mesh =
                new net.minecraft.client.model.geom.builders.MeshDefinition();
        net.minecraft.client.model.geom.builders.PartDefinition root = mesh.getRoot();

        // Body: 6 x 6 x 11 box centred on its pivot, pitched by BODY_PITCH.
        net.minecraft.client.model.geom.builders.PartDefinition body = root.addOrReplaceChild(
                "body",
                net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-3.0F, -3.0F, -5.5F, 6.0F, 6.0F, 11.0F),
                net.minecraft.client.model.geom.PartPose.offsetAndRotation(
                        0F, 16F, 0F, BODY_PITCH, 0F, 0F));

        // Head at the front of the body; the beak is a child of the head and follows its pitch.
        net.minecraft.client.model.geom.builders.PartDefinition head = body.addOrReplaceChild(
                "head",
                net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                        .texOffs(0, 20)
                        .addBox(-2.5F, -5.0F, -4.0F, 5.0F, 5.0F, 5.0F),
                net.minecraft.client.model.geom.PartPose.offset(0F, -1.5F, -5.0F));
        head.addOrReplaceChild("beak",
                net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                        .texOffs(24, 20)
                        .addBox(-1.0F, -1.0F, -4.0F, 2.0F, 2.0F, 4.0F),
                net.minecraft.client.model.geom.PartPose.offset(0F, -2.2F, -4.0F));

        // Wings: an empty shoulder joint per side carrying a blade, with a tip at the
        // blade's end. The right side is mirrored.
        for (int side = -1; side <= 1; side += 2) {
            // side -1 builds the right wing at x = -3 and +1 builds the left at x = +3. The blade
            // box starts at x = -1 on the right and 0 on the left, so each blade sits on the outer
            // face of its shoulder.
            String name = side < 0 ? "wing_r" : "wing_l";
            net.minecraft.client.model.geom.builders.PartDefinition wing = body.addOrReplaceChild(
                    name,
                    net.minecraft.client.model.geom.builders.CubeListBuilder.create(),
                    net.minecraft.client.model.geom.PartPose.offset(side * 3, -2.5F, -4.5F));

            net.minecraft.client.model.geom.builders.PartDefinition blade = wing.addOrReplaceChild(
                    "blade",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                            .texOffs(0, 32)
                            .mirror(side < 0)
                            .addBox(side < 0 ? -1F : 0F, 0F, 0F, 1F, 6F, 11F),
                    net.minecraft.client.model.geom.PartPose.ZERO);
            // Tip is a child so it inherits the blade's spread and adds its own flap twist.
            blade.addOrReplaceChild("tip",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                            .texOffs(26, 32)
                            .mirror(side < 0)
                            .addBox(side < 0 ? -1F : 0F, 0F, 0F, 1F, 5F, 8F),
                    net.minecraft.client.model.geom.PartPose.offset(0F, 0.5F, 10F));
        }

        // Tail: a flat plate trailing the body, tilted slightly.
        body.addOrReplaceChild("tail",
                net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                        .texOffs(34, 0)
                        .addBox(-2.5F, 0F, 0F, 5F, 1F, 8F),
                net.minecraft.client.model.geom.PartPose.offsetAndRotation(
                        0F, -1.5F, 5.0F, 0.1F, 0F, 0F));

        // Legs: a 1x5 shank with a 2 x 0.4 x 3 foot at its bottom, hanging from the root.
        for (int side = -1; side <= 1; side += 2) {
            // The legs sit at x = ±1.4 under the root at y = 19, independent of the body's pivot
            // at y = 16.
            root.addOrReplaceChild(side < 0 ? "leg_r" : "leg_l",
                    net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                            .texOffs(40, 20).addBox(-0.5F, 0F, -0.5F, 1F, 5F, 1F)
                            .texOffs(46, 20).addBox(-1F, 4.6F, -2.5F, 2F, 0.4F, 3F,
                                    new net.minecraft.client.model.geom.builders
                                            .CubeDeformation(0F)),
                    net.minecraft.client.model.geom.PartPose.offset(side * 1.4F, 19F, 0F));
        }

        // Every texOffs plus box size above has to fit inside this 64 x 64 texture.
        return net.minecraft.client.model.geom.builders.LayerDefinition.create(
                mesh, 64, 64);
    }

    @Override
    public void setupAnim(State s) {
        // Resetting first makes the += steps below build on the baked layer pose each frame
        // instead of piling up across frames.
        resetPose();

        // Crouch lowers and tips the body forward; tucked legs lift it.
        float crouch = s.crouch;
        // At crouch 1 and legsUp 0 the body drops 2.2 px; at legsUp 1 it also rises 1.2 px.
        body.y += 2.2F * crouch - 1.2F * s.legsUp;
        // Adding to xRot keeps BODY_PITCH. Crouch 1 with bodyPitch 0 gives -0.55 + 0.15 = -0.40.
        body.xRot += s.bodyPitch + 0.15F * crouch;

        // Head: counter-pitch against the body, plus the look angles.
        head.xRot = -0.8F * body.xRot + s.headPitch;
        head.yRot = s.headYaw;
        head.zRot = s.headRoll;
        beak.xRot = s.beak;

        // Adding keeps the baked 0.1 tail tilt.
        tail.xRot += s.tail;

        // Wings: sweep out with wingOpen and flap around the shoulder.
        float open = s.wingOpen;
        // At wingOpen 1 each wing swings a full π/2 outward. At 0 both the sweep and the flap are
        // zero.
        float wy = (float) (Math.PI / 2F) * open;
        float wz = s.flap * open;
        // The left and right sides take opposite signs so the pose stays mirrored.
        wingL.yRot = wy;
        wingR.yRot = -wy;
        wingL.zRot = -wz;
        wingR.zRot = wz;

        // Blades roll flat as the wings open; tips twist with the flap and droop.
        bladeL.zRot = (float) (Math.PI / 2F) * open;
        bladeR.zRot = (float) -(Math.PI / 2F) * open;
        tipL.yRot = -0.45F * wz;
        tipR.yRot = 0.45F * wz;
        tipL.xRot = tipR.xRot = -0.3F * open;

        // Legs: move down with the crouch and shorten by the same amount.
        float legsDown = 2.2F * crouch;
        // The legs must move by the same 2.2·crouch as the body because they are not its children.
        legL.y += legsDown;
        legR.y += legsDown;
        // Shank length is 5 px; never scale below 20%.
        legL.yScale = legR.yScale = java.lang.Math.max(0.2F, (5.0F - legsDown) / 5.0F);
        float tuck = 1.2F * s.legsUp;
        // At legsUp 1 both legs rotate 1.2 rad forward about x.
        legL.xRot = tuck;
        legR.xRot = tuck;
    }
}
