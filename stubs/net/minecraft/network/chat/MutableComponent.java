// Stand-in for Minecraft's MutableComponent: a Component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text, key, fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text; this.key = key; this.fallback = fallback; this.args = args;
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = c instanceof MutableComponent mc
                ? new MutableComponent(mc.text, mc.key, mc.fallback, mc.args) : Component.literal(c.contentText());
        m.style = c.getStyle();
        m.siblings.addAll(c.getSiblings());
        return m;
    }

    public String getKey() { return key; }

    @Override public String contentText() {
        if (key == null) return text;
        Language l = Language.getInstance();
        String fmt = l.has(key) ? l.getOrDefault(key) : fallback != null ? fallback : key;
        Object[] a = Arrays.stream(args).map(o -> o instanceof Component c ? c.getString() : o).toArray();
        // Runs String.format over args flattened to text and returns the raw pattern on error; the
        // game parses only %s, %n$s and %% and keeps component args styled.
        try { return String.format(fmt, a); } catch (RuntimeException e) { return fmt; }
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { style = f.apply(style); return this; }
    public MutableComponent withStyle(Style s) { style = s.applyTo(style); return this; }
    public MutableComponent withStyle(ChatFormatting... fs) { style = style.applyFormats(fs); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public String toString() { return getString(); }
    /**
     * Compares rendered text and own style only; the game compares contents, siblings and style.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && getString().equals(m.getString()) && style.equals(m.style);
    }
    @Override public int hashCode() { return getString().hashCode(); }
}
