// Stand-in for Minecraft's CloudRenderer: counts cloud draws (mixin target render).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class CloudRenderer {
    public int draws;
    public void render(RenderPass pass, RenderPipeline pipeline) { draws++; }
}
