// Stand-in for Forge's ConfigScreenHandler: the config screen extension point a mod registers on its loading context.
package net.minecraftforge.client;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() { }

    /** Builds the mod's config screen over the screen it was opened from. */
    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) { }
}
