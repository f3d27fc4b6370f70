// Stand-in for Minecraft's RenderTarget: colour and depth texture views.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public final int width, height;
    private final GpuTextureView color, depth;
    public RenderTarget(int width, int height) {
        this.width = width; this.height = height;
        color = new GpuTextureView(new GpuTexture(width, height));
        // Depth always exists here; Minecraft makes it only when asked.
        depth = new GpuTextureView(new GpuTexture(width, height));
    }
    public GpuTextureView getColorTextureView() { return color; }
    public GpuTextureView getDepthTextureView() { return depth; }
}
