// Stand-in for Forge's RegisterKeyMappingsEvent: the key mappings are being collected.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        for (KeyMapping m : mappings)
            if (m.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping " + m.getName() + " is already registered");
        mappings.add(mapping);
    }

    /** Host side: the mappings registered, in order. */
    public List<KeyMapping> mappings() { return List.copyOf(mappings); }
}
