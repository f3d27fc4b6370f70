// Stand-in for Minecraft's Screenshot: nothing is drawn, so it writes no image and reports that.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}
    public static void grab(File dir, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        callback.accept(Component.literal("no screenshot (nothing is rendered): " + new File(new File(dir, "screenshots"), name)));
    }
}
