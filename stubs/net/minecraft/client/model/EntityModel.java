// Stand-in for Minecraft's EntityModel: a Model for an entity render state (cutout by default).
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public abstract class EntityModel<S> extends Model<S> {
    protected EntityModel(ModelPart root) { this(root, RenderTypes::entityCutout); }
    protected EntityModel(ModelPart root, Function<Identifier, RenderType> renderType) { super(root, renderType); }
}
