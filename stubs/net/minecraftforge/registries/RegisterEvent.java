// Stand-in for Forge's RegisterEvent: posted on the mod bus once per registry; entries for that registry go into it.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public static EventBus<RegisterEvent> getBus(BusGroup modBus) { return EventBus.create(modBus, RegisterEvent.class); }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    /** Registers the supplied value when the key names this event's registry; other keys are ignored. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> value) {
        if (key.equals(registry.key())) ((Registry<T>) registry).register(name, value.get());
    }
}
