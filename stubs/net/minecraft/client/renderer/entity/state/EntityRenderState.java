// Stand-in for Minecraft's EntityRenderState: per-frame snapshot of an entity for rendering.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks, boundingBoxWidth, boundingBoxHeight, eyeHeight;
    public int lightCoords = 0xF000F0, outlineColor;
    public boolean isInvisible, isDiscrete, displayFireAnimation;
    public final List<Object> shadowPieces = new ArrayList<>();
}
