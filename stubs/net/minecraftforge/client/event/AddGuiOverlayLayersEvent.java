// Stand-in for Forge's AddGuiOverlayLayersEvent: the HUD layers are being collected.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddGuiOverlayLayersEvent {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = EventBus.create(AddGuiOverlayLayersEvent.class);
    private final ForgeLayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) { this.layeredDraw = layeredDraw; }

    public ForgeLayeredDraw getLayeredDraw() { return layeredDraw; }
}
