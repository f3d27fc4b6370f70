// Stand-in for Minecraft's SharedConstants: game-wide constants.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}

    public record WorldVersion(String name) {}

    /** The stand-in game names no real release. */
    public static WorldVersion getCurrentVersion() { return new WorldVersion("stand-in"); }
}
