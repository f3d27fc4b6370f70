// Stand-in for the game's CommandEncoder: opens render passes and takes texture uploads (counted, not drawn).
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class CommandEncoder {
    public int passes, uploads;

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<?> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        passes++;
        return new RenderPass(label.get());
    }

    public void writeToTexture(GpuTexture tex, NativeImage img, int mip, int depthOrLayer, int x, int y) {
        if (tex != null) tex.writes++;
        uploads++;
    }
}
