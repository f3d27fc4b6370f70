// Stand-in for Minecraft's Component: chat text (literal or translatable) with style and siblings, rendered as plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message {
    Style getStyle();
    List<Component> getSiblings();
    /** This component's own text, without siblings. */
    String contentText();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(contentText());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { String t = getString(); return () -> t; }
    default MutableComponent copy() { return MutableComponent.copyOf(this); }
    /**
     * Keeps the siblings; the game's plainCopy copies only this component's own content, with no
     * siblings or style.
     */
    default MutableComponent plainCopy() { return MutableComponent.copyOf(this).setStyle(Style.EMPTY); }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
    static Component nullToEmpty(String s) { return s == null ? empty() : literal(s); }
}
