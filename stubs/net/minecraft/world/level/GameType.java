// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

public enum GameType implements net.minecraft.util.StringRepresentable {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public boolean isCreative() { return this == CREATIVE; }
    public static GameType byName(String name, GameType fallback) {
        for (GameType g : values()) if (g.getName().equals(name)) return g;
        return fallback;
    }
    public static GameType byName(String name) { return byName(name, SURVIVAL); }
}
