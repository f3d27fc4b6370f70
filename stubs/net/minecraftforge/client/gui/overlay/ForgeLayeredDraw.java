// Stand-in for Forge's ForgeLayeredDraw: the HUD's named layers, drawn in the order they were added.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

    /** Adds a layer on top; an id already present is an error. */
    public ForgeLayeredDraw add(Identifier id, Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Layer " + id + " is already added");
        return this;
    }

    public int size() { return layers.size(); }

    /** Host side: draws every layer, first added first. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (Layer l : layers.values()) l.render(graphics, delta);
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }
}
