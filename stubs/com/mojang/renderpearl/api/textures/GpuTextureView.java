// Stand-in for the game's GPU texture view.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {}
