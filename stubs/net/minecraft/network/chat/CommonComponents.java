// Stand-in for Minecraft's CommonComponents: shared UI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * The game's versions are plain translatable, without these fallbacks.
     */
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component OPTION_ON = Component.translatableWithFallback("options.on", "ON");
    public static final Component OPTION_OFF = Component.translatableWithFallback("options.off", "OFF");
    public static final Component EMPTY = Component.empty();
    private CommonComponents() {}
}
