// Stand-in for Minecraft's Window: a size only (no real window).
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 1280, height = 720;
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return width / 2; }
    public int getGuiScaledHeight() { return height / 2; }
    public void setWindowed(int w, int h) { width = w; height = h; }
}
