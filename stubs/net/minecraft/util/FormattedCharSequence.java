// Stand-in for Minecraft's FormattedCharSequence: one line of (styled) text as split for drawing.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
    static FormattedCharSequence forward(String s) { return () -> s; }
}
