// Stand-in for Minecraft's MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), COLOR_BLACK = new MapColor(29, 0x191919), COLOR_BROWN = new MapColor(26, 0x664C33),
            COLOR_LIGHT_GRAY = new MapColor(22, 0x999999), COLOR_PURPLE = new MapColor(24, 0x7F3FB2), COLOR_RED = new MapColor(28, 0x993333),
            GOLD = new MapColor(30, 0xFAEE4D), STONE = new MapColor(11, 0x707070), PLANT = new MapColor(7, 0x007C00), WATER = new MapColor(12, 0x4040FF);
    public final int id, col;

    /**
     * Public here and records nothing, unlike the game's private constructor, which fills an id
     * table.
     */
    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
