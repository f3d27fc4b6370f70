package dev.mian.ronova.client.look;

import dev.mian.ronova.Ronova;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;

/**
 * A {@link PlayerModel} whose head and body carry the Ronova parts. A {@link Part#SOLID} instance
 * shows every head and body part except the veil; a {@link Part#VEIL} instance shows only the veil.
 */
public final class RonovaModel extends PlayerModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Ronova.id("look"), "main");

    public enum Part { SOLID, VEIL }

    public RonovaModel(ModelPart root, Part part) {
        super(root, false); // not slim
        boolean solid = part == Part.SOLID;
        // Everything is hidden first and the veil parts are set after, so those lines must stay
        // below these loops.
        for (ModelPart p : this.body.getAllParts()) p.visible = solid;
        for (ModelPart p : this.head.getAllParts()) p.visible = solid;
        // Keep the roots visible so their visible children still draw.
        this.head.visible = true;
        this.body.visible = true;
        setVisible(this.head, "veil_c", !solid);
        setVisible(this.head, "veil_left", !solid);
        setVisible(this.head, "veil_right", !solid);
    }

    private static void setVisible(ModelPart parent, String name, boolean visible) {
        // A missing child is ignored, so parts without a veil still build.
        if (parent.hasChild(name)) parent.getChild(name).visible = visible;
    }

    /**
     * Starts from the vanilla player mesh with its parts cleared, then adds the Ronova parts to the
     * head and body.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, false);
        // The vanilla cubes are removed, but the head and body children stay for RonovaParts.
        PartDefinition root = mesh.getRoot().clearRecursively();
        RonovaParts.build(root.getChild("head"), root.getChild("body"));
        // UVs in the Ronova parts must fit this 1024 by 1024 texture.
        return LayerDefinition.create(mesh, 1024, 1024);
    }

}
