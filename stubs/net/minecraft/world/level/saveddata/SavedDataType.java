// Stand-in for Minecraft's SavedDataType: a named kind of saved data and how to make one.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

public record SavedDataType<T extends SavedData>(String id, Supplier<T> constructor) { }
