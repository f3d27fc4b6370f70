// Stand-in for Minecraft's NativeImage: an ARGB pixel array, read from PNG through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] argb;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width; this.height = height; this.argb = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("not an image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.argb, 0, img.width);
        return img;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Unlike Minecraft, no bounds check: x past the width reads the next row.
     */
    public int getPixel(int x, int y) { return argb[x + y * width]; }
    public void setPixel(int x, int y, int c) { argb[x + y * width] = c; }
    private static int swap(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | (c >> 16) & 0xFF; }
    public void setPixelABGR(int x, int y, int c) { setPixel(x, y, swap(c)); }
    public int[] getPixelsABGR() {
        int[] out = new int[argb.length];
        for (int i = 0; i < out.length; i++) out[i] = swap(argb[i]);
        return out;
    }
    /**
     * Here close zeroes pixels; Minecraft frees them and later use throws.
     */
    @Override public void close() { argb = new int[width * height]; }
}
