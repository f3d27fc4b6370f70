// Stand-in for Minecraft's KeyEvent: key (an SDL scancode, as the mod's key codes are), scancode, modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 44 || key == 88; }
    public int input() { return key; }
}
