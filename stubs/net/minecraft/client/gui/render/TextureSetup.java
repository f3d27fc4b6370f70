// Stand-in for Minecraft's TextureSetup: texture views and samplers for a GUI draw.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView t0, GpuSampler s0, GpuTextureView t1, GpuSampler s1) {
    public static TextureSetup doubleTexture(GpuTextureView t0, GpuSampler s0, GpuTextureView t1, GpuSampler s1) {
        return new TextureSetup(t0, s0, t1, s1);
    }
}
