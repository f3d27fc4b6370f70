// Stand-in for the game's GPU texture: a size and an upload count.
package com.mojang.renderpearl.api.textures;

public class GpuTexture {
    public final int width, height;
    public int writes;
    public GpuTexture(int width, int height) { this.width = width; this.height = height; }
}
