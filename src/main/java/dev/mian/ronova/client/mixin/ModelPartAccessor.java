package dev.mian.ronova.client.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a {@link ModelPart}'s children and its cube list.
 */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    /**
     * The strings must match ModelPart's field names exactly, or the accessor fails when applied.
     */
    @Accessor("children")
    Map<String, ModelPart> ronova$children();

    @Accessor("cubes")
    List<ModelPart.Cube> ronova$cubes();
}
