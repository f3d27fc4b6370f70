// Stand-in for Minecraft's ValueInput: named values read from saved data.
package net.minecraft.world.level.storage;

public interface ValueInput {
    float getFloatOr(String key, float fallback);
    int getIntOr(String key, int fallback);
    String getStringOr(String key, String fallback);
}
