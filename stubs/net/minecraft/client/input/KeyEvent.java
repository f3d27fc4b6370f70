// Stand-in for Minecraft's KeyEvent: key, scancode, modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 32 || key == 335; }
    public int input() { return key; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
}
