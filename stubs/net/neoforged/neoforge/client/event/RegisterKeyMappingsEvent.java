// Stand-in for NeoForge's RegisterKeyMappingsEvent: posted on the mod bus; checks each key's category (keys are known by name).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Key category " + category + " is already registered");
        categories.add(category);
    }

    /** The mapping's category must be a vanilla one or registered first. */
    public void register(KeyMapping mapping) {
        KeyMapping.Category c = mapping.getCategory();
        if (c != null && !categories.contains(c) && !c.id().getNamespace().equals("minecraft"))
            throw new IllegalStateException("Key " + mapping.getName() + " uses unregistered category " + c.id());
    }
}
