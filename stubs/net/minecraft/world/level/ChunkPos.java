// Stand-in for Minecraft's ChunkPos: chunk coordinates and their long packing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos p) { this(p.getX() >> 4, p.getZ() >> 4); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static int getX(long p) { return (int) (p & 0xFFFFFFFFL); }
    public static int getZ(long p) { return (int) (p >>> 32 & 0xFFFFFFFFL); }
    public static ChunkPos unpack(long p) { return new ChunkPos(getX(p), getZ(p)); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
}
