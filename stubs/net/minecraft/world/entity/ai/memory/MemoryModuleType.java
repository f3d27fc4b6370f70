// Stand-in for Minecraft's MemoryModuleType: a key for one kind of mob memory.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Long> HEARD_BELL_TIME = new MemoryModuleType<>("heard_bell_time");
    private final String name;

    public MemoryModuleType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
