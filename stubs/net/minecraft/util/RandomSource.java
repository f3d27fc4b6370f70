// Stand-in for Minecraft's RandomSource: a seedable random number source over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    Random random();
    default void setSeed(long seed) { random().setSeed(seed); }
    default int nextInt() { return random().nextInt(); }
    default int nextInt(int bound) { return random().nextInt(bound); }
    /**
     * When min is not below max this stub returns min, unlike Minecraft, which throws
     * IllegalArgumentException.
     */
    default int nextInt(int min, int max) { return min >= max ? min : min + random().nextInt(max - min); }
    default int nextIntBetweenInclusive(int min, int max) { return min + random().nextInt(max - min + 1); }
    default long nextLong() { return random().nextLong(); }
    default float nextFloat() { return random().nextFloat(); }
    default double nextDouble() { return random().nextDouble(); }
    default boolean nextBoolean() { return random().nextBoolean(); }
    default double nextGaussian() { return random().nextGaussian(); }
    default double triangle(double mid, double dev) { return mid + dev * (nextDouble() - nextDouble()); }
    default float triangle(float mid, float dev) { return mid + dev * (nextFloat() - nextFloat()); }
    default RandomSource fork() { return create(nextLong()); }

    record Simple(Random random) implements RandomSource {}
}
