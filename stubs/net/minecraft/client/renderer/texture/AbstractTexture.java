// Stand-in for Minecraft's AbstractTexture: a GPU texture, its view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture = new GpuTexture(16, 16);
    protected GpuTextureView textureView = new GpuTextureView(texture);
    protected GpuSampler sampler = new GpuSampler("default");
    public GpuTexture getTexture() { return texture; }
    public GpuTextureView getTextureView() { return textureView; }
    public GpuSampler getSampler() { return sampler; }
    /**
     * Does nothing here; Minecraft's version closes the GPU texture and view.
     */
    @Override public void close() {}
}
