// Stand-in for Minecraft's Fluid: a kind of fluid (only water here).
package net.minecraft.world.level.material;

public class Fluid {
    public static final Fluid EMPTY = new Fluid("empty"), WATER = new Fluid("water");
    private final String name;

    private Fluid(String name) { this.name = name; }
    public String name() { return name; }
}
