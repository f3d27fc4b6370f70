// Stand-in for Minecraft's Biome: only a water colour here.
package net.minecraft.world.level.biome;

public class Biome {
    private final int waterColor;

    public Biome(int waterColor) { this.waterColor = waterColor; }
    public int getWaterColor() { return waterColor; }
}
