// Stand-in for Minecraft's PlayerModel: the humanoid player parts and their mesh; setupAnim poses head and limbs.
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class PlayerModel extends EntityModel<AvatarRenderState> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
        head = root.getChild("head"); hat = head.getChild("hat"); body = root.getChild("body");
        rightArm = root.getChild("right_arm"); leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg"); leftLeg = root.getChild("left_leg");
        leftSleeve = leftArm.getChild("left_sleeve"); rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants"); rightPants = rightLeg.getChild("right_pants");
        jacket = body.getChild("jacket");
    }

    public boolean slim() { return slim; }

    public static MeshDefinition createMesh(CubeDeformation g, boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = g.extend(0.25f);
        float arm = slim ? 3f : 4f;
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, g), PartPose.ZERO)
                .addOrReplaceChild("hat", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, g.extend(0.5f)), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, g), PartPose.ZERO)
                .addOrReplaceChild("jacket", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().addBox(-arm + 1, -2, -2, arm, 12, 4, g), PartPose.offset(-5, 2, 0))
                .addOrReplaceChild("right_sleeve", CubeListBuilder.create().addBox(-arm + 1, -2, -2, arm, 12, 4, outer), PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4, g), PartPose.offset(5, 2, 0))
                .addOrReplaceChild("left_sleeve", CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4, outer), PartPose.ZERO);
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(-1.9f, 12, 0))
                .addOrReplaceChild("right_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(1.9f, 12, 0))
                .addOrReplaceChild("left_pants", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        return mesh;
    }

    /**
     * Poses only the head and a walk swing, e.g. walkAnimationPos 0 and speed 1 give legs ±1.4 rad
     * and arms ∓0.7 rad; unlike Minecraft's humanoid model, crouching, riding, held-item arm poses
     * and attack swings are never applied.
     */
    @Override
    public void setupAnim(AvatarRenderState s) {
        super.setupAnim(s);
        head.yRot = s.yRot * ((float) Math.PI / 180f);
        head.xRot = s.xRot * ((float) Math.PI / 180f);
        float swing = (float) Math.cos(s.walkAnimationPos * 0.6662f) * 1.4f * s.walkAnimationSpeed;
        rightLeg.xRot = swing; leftLeg.xRot = -swing;
        rightArm.xRot = -swing * 0.5f; leftArm.xRot = swing * 0.5f;
    }
}
