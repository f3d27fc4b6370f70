/*
 * Provides paths, loader queries and registry registration for NeoForge. Registration is deferred:
 * register and registerLazy only queue a Pending entry, and the RegisterEvent listener added by
 * attach forwards each entry to the event whose registry key matches. register keeps its eager
 * value so callers can use it at once, while registerLazy hands back the Pending itself, readable
 * only after its registry's event has run. Entries queued after their registry's event has fired
 * are never registered.
 */
package dev.mian.ronova.neoforge;

import dev.mian.ronova.platform.Platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.RegisterEvent;

/** NeoForge bindings for {@link dev.mian.ronova.platform.Platform}. */
public final class NeoForgePlatform implements Platform {

    /**
     * Deferred registration on NeoForge. The entry is registered during its registry's
     * {@link RegisterEvent}, where a lazy value is created. Every {@link #register} call must happen
     * before that event fires; reading a lazy handle before it throws.
     */
    private static final class Pending<T> implements Supplier<T> {
        final Registry<? super T> registry;
        final Identifier id;
        final Supplier<T> factory;
        T value;

        Pending(Registry<? super T> registry, Identifier id, Supplier<T> factory) {
            this.registry = registry;
            this.id = id;
            this.factory = factory;
        }

        /**
         * The value is made at most once, so a repeated event reuses the cached instance instead
         * of building a second one.
         */
        void apply(RegisterEvent event) {
            event.register(registry.key(), helper -> {
                if (value == null) value = factory.get();
                helper.register(id, value);
            });
        }

        @Override public T get() {
            if (value == null) {
                throw new IllegalStateException("ronova: " + id + " requested before its RegisterEvent");
            }
            return value;
        }
    }

    /**
     * Queued entries in call order; the listener walks them all for every RegisterEvent and keeps
     * registry order within each registry.
     */
    private static final List<Pending<?>> PENDING = new ArrayList<>();

    static void attach(IEventBus modBus) {
        modBus.addListener((RegisterEvent event) -> {
            for (Pending<?> p : PENDING) {
                if (event.getRegistryKey().equals(p.registry.key())) p.apply(event);
            }
        });
    }

    @Override public String name() { return "neoforge"; }
    @Override public Path gameDir() { return FMLPaths.GAMEDIR.get(); }
    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }
    @Override public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }
    @Override public boolean isClient() { return FMLEnvironment.getDist() == Dist.CLIENT; }

    @Override
    public <T> T register(Registry<? super T> registry, Identifier id, T value) {
        // The value is set at once so get works before the event and the factory is never called
        // for eager entries.
        Pending<T> p = new Pending<>(registry, id, () -> value);
        p.value = value;
        PENDING.add(p);
        return value;
    }

    @Override
    public <T> Supplier<T> registerLazy(Registry<? super T> registry, Identifier id, Supplier<T> factory) {
        Pending<T> p = new Pending<>(registry, id, factory);
        PENDING.add(p);
        // Returned as the Supplier handle, so callers reading it before the registry's event fires
        // get the IllegalStateException from get.
        return p;
    }

    @Override
    public CreativeModeTab.DisplayItemsGenerator tabItems(Supplier<List<ItemStack>> items) {
        // The list is read when the tab is filled, after every item has been registered.
        return (params, output) -> items.get().forEach(output::accept);
    }
}
