// Stand-in for Minecraft's IntegerProperty: an int range min..max.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public final class IntegerProperty extends Property<Integer> {
    public final int min, max;
    private final List<Integer> values;

    /**
     * Unchecked here; Minecraft rejects min below 0 or max not above min.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class); this.min = min; this.max = max;
        values = IntStream.rangeClosed(min, max).boxed().toList();
    }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    @Override public List<Integer> getPossibleValues() { return values; }
    @Override public String getName(Integer v) { return v.toString(); }
}
