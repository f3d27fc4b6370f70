// Stand-in for Minecraft's ShortTag: a short NBT value.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    @Override public Tag copy() { return this; }
    @Override public String toString() { return value + "s"; }
}
