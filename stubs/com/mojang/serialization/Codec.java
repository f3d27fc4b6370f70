// Stand-in for DataFixerUpper's Codec (not served): the int codec a block's record codec names a field with.
package com.mojang.serialization;

public class Codec<A> {
    public static final Codec<Integer> INT = new Codec<>();

    public MapCodec<A> fieldOf(String name) { return new MapCodec<>(); }
}
