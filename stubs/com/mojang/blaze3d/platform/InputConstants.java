// Stand-in for Minecraft's InputConstants: key types and keys; a held-key set the start can press.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    private InputConstants() {}
    /** Key codes currently held (the start presses keys through this set). */
    public static final Set<Integer> HELD = new HashSet<>();
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE, KEYBOARD;
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return type.name().toLowerCase() + "." + value; }
    }

    public static boolean isKeyDown(int key) { return HELD.contains(key); }
}
