// Stand-in for Minecraft's Font: fixed-width text measure (6 px a character, 9 px a line) and word wrap.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_W = 6;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_W; }
    public int width(Component c) { return width(c.getString()); }
    public int width(FormattedCharSequence s) { return width(s.text()); }

    public String plainSubstrByWidth(String s, int w) {
        int n = Math.max(0, Math.min(s.length(), w / CHAR_W));
        return s.substring(0, n);
    }

    /** Splits into lines no wider than maxWidth, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component c, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int per = Math.max(1, maxWidth / CHAR_W);
        for (String para : c.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > per) {
                int cut = rest.lastIndexOf(' ', per);
                if (cut <= 0) cut = per;
                String line = rest.substring(0, cut);
                out.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            out.add(() -> last);
        }
        return out;
    }
}
