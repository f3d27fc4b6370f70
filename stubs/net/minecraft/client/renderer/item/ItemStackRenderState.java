// Stand-in for Minecraft's ItemStackRenderState: an item prepared for drawing; submit counts.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;

public class ItemStackRenderState {
    public int submits;
    public boolean isEmpty = true;
    public void clear() { isEmpty = true; }
    public boolean isEmpty() { return isEmpty; }
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) { submits++; }
}
