// Stand-in for Minecraft's PalettedContainer: 16x16x16 values, plus the set of distinct values (palette).
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Object[] data = new Object[4096];
    private final Set<T> palette = new HashSet<>();

    public PalettedContainer(T fill) { java.util.Arrays.fill(data, fill); palette.add(fill); }
    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }
    @SuppressWarnings("unchecked") public T get(int x, int y, int z) { return (T) data[index(x, y, z)]; }
    @SuppressWarnings("unchecked") public T getAndSet(int x, int y, int z, T v) { int i = index(x, y, z); T old = (T) data[i]; data[i] = v; palette.add(v); return old; }
    /** True if some value ever stored here matches (may be true for values since overwritten). */
    public boolean maybeHas(Predicate<T> p) { return palette.stream().anyMatch(p); }
}
