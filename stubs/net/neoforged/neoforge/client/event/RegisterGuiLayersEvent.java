// Stand-in for NeoForge's RegisterGuiLayersEvent: posted on the mod bus; each layer is added on top of the HUD.
package net.neoforged.neoforge.client.event;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final Set<Identifier> ids = new HashSet<>();

    public void registerAboveAll(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        if (!ids.add(id)) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        Hud.LAYERS.add(layer);
    }
}
