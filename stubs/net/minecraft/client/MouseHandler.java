// Stand-in for Minecraft's MouseHandler: scroll input (mixin target onScroll).
package net.minecraft.client;

public class MouseHandler {
    public double accumulatedScroll;
    public void onScroll(long window, double xOffset, double yOffset) { accumulatedScroll += yOffset; }
}
