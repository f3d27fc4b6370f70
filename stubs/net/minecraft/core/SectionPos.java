// Stand-in for Minecraft's SectionPos: 16^3 section coordinates packed into a long.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}
    // x: 22 bits, z: 22 bits, y: 20 bits
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20; }
    public static int x(long p) { return (int) (p >> 42); }
    public static int y(long p) { return (int) (p << 44 >> 44); }
    public static int z(long p) { return (int) (p << 22 >> 42); }
}
