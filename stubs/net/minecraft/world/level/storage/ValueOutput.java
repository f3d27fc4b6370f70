// Stand-in for Minecraft's ValueOutput: named values written to saved data.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putFloat(String key, float v);
    void putInt(String key, int v);
    void putString(String key, String v);
}
