// Stand-in for Fabric API's HudElementRegistry: the mod's HUD layers, drawn in order by the host each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() { }

    /** Adds a layer on top of all others; an id already present is an error. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already exists");
    }

    /** Host side: draws every layer, first added first. */
    public static synchronized void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        for (HudElement e : ELEMENTS.values()) e.render(graphics, tickCounter);
    }

    public static synchronized int size() { return ELEMENTS.size(); }
}
