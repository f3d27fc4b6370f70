// Stand-in for Minecraft's SharedConstants: game-wide constants.
package net.minecraft;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static boolean IS_RUNNING_IN_IDE = false;
    private SharedConstants() {}

    public record WorldVersion(String name) {}

    /** The stand-in game names no real release. */
    public static WorldVersion getCurrentVersion() { return new WorldVersion("stand-in"); }
}
