// Stand-in for Minecraft's ARGB: packing and unpacking of 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return (c >> 16) & 0xFF; }
    public static int green(int c) { return (c >> 8) & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }
    public static int color(int r, int g, int b) { return color(255, r, g, b); }
    public static int color(float a, int rgb) { return color(Math.round(a * 255f), red(rgb), green(rgb), blue(rgb)); }
    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(Math.round(a * 255f), Math.round(r * 255f), Math.round(g * 255f), Math.round(b * 255f));
    }
    public static int multiply(int x, int y) {
        return color(alpha(x) * alpha(y) / 255, red(x) * red(y) / 255, green(x) * green(y) / 255, blue(x) * blue(y) / 255);
    }
}
