// Stand-in for Minecraft's RenderLayerParent: what a render layer reads its model from.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<S, M> {
    M getModel();
}
