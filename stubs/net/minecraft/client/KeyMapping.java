// Stand-in for Minecraft's KeyMapping: a named key binding with down state and a click count; all kept by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.sdl.SDLMouse;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping by its name, so the start can press one. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = this.defaultKey = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public record Category(Identifier id) {
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static Category register(Identifier id) { return new Category(id); }
        public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public void click() { clickCount++; }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean matches(KeyEvent e) { return key.getType() != InputConstants.Type.MOUSE && e.key() == key.getValue(); }
    /**
     * Gives the key's raw name as literal text, whereas Minecraft's returns the key's translated
     * display name.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
    /**
     * Orders by name alone; Minecraft's compares the category first and only then the translated
     * name.
     */
    @Override public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

    /** Presses (click + down) or releases a mapping by name, its key or mouse button held meanwhile; false if unknown. */
    public static boolean press(String name, boolean down) {
        KeyMapping k = ALL.get(name);
        if (k == null) return false;
        // A click is counted only on the change from up to down, so pressing a key that is already
        // held adds no click.
        if (down && !k.isDown) k.clickCount++;
        k.isDown = down;
        if (k.key.getType() != InputConstants.Type.MOUSE) {
            if (down) InputConstants.HELD.add(k.key.getValue()); else InputConstants.HELD.remove(k.key.getValue());
        } else if (down) SDLMouse.buttons |= 1 << (k.key.getValue() - 1);
        else SDLMouse.buttons &= ~(1 << (k.key.getValue() - 1));
        return true;
    }
}
