// Stand-in for Minecraft's LightCoordsUtil: packing block and sky light into one int; levels here are fully lit.
package net.minecraft.util;

public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);
    private LightCoordsUtil() {}
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return (packed >> 4) & 0xF; }
    public static int sky(int packed) { return (packed >> 20) & 0xF; }
    public static int getLightCoords(Object level, Object pos) { return FULL_BRIGHT; }
}
