// Stand-in for Minecraft's RenderSystem: the single GPU device and default uniform binding (counted).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private RenderSystem() {}
    public static GpuDevice getDevice() { return DEVICE; }
    public static void bindDefaultUniforms(RenderPass pass) { pass.uniformBinds++; }
}
