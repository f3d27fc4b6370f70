// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);
    public static int pack(int u, int v) { return u | v << 16; }
    public static int u(float f) { return (int) (f * 15f); }
    public static int v(boolean hurt) { return hurt ? 3 : 10; }
}
