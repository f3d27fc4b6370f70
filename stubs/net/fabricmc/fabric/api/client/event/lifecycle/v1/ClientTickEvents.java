// Stand-in for Fabric API's ClientTickEvents: fired by the host around each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(ls -> c -> ls.forEach(l -> l.onStartTick(c)));
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> c -> ls.forEach(l -> l.onEndTick(c)));

    private ClientTickEvents() { }

    @FunctionalInterface public interface StartTick { void onStartTick(Minecraft client); }
    @FunctionalInterface public interface EndTick { void onEndTick(Minecraft client); }
}
