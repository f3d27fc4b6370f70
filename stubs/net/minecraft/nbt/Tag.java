// Stand-in for Minecraft's Tag: a node of NBT data (compound or string here).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
