// Stand-in for DataFixerUpper's MapCodec (not served): the type a block's codec() returns; it carries the type alone, as nothing here encodes or decodes a block type.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public class MapCodec<A> {
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(); }
}
