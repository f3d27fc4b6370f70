// Stand-in for Minecraft's DynamicTexture: a texture made from a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        // Only sizes the texture; Minecraft also uploads the image.
        texture = new GpuTexture(pixels.getWidth(), pixels.getHeight());
        textureView = new GpuTextureView(texture);
    }
    public NativeImage getPixels() { return pixels; }
    @Override public void close() { pixels.close(); }
}
