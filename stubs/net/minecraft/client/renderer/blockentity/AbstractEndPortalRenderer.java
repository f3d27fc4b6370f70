// Stand-in for Minecraft's AbstractEndPortalRenderer: the end-portal texture names.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.Identifier;

public abstract class AbstractEndPortalRenderer {
    public static final Identifier END_SKY_LOCATION = Identifier.withDefaultNamespace("textures/environment/end_sky.png");
    public static final Identifier END_PORTAL_LOCATION = Identifier.withDefaultNamespace("textures/entity/end_portal.png");
}
