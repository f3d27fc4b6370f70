// Stand-in for Fabric API's KeyMappingHelper: collects the mod's key mappings for the host's options and key presses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() { }

    /** Adds the mapping once; a second mapping with the same name is an error. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping m : MAPPINGS)
            if (m.getName().equals(mapping.getName()))
                throw new IllegalArgumentException("Attempted to register two key mappings with equal ID: " + mapping.getName() + "!");
        MAPPINGS.add(mapping);
        return mapping;
    }
}
