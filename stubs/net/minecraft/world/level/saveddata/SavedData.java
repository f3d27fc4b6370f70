// Stand-in for Minecraft's SavedData: level data that remembers it must be saved.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;
    public void setDirty() { dirty = true; }
}
