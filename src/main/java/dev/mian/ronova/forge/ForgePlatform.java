/*
 * Implements Forge registration by recording each register/registerLazy call as a Pending entry.
 * Once attach() has subscribed to RegisterEvent, every entry whose registry key matches the firing
 * event is handed to Forge. register stores the finished value, so its return is usable at once.
 * registerLazy returns the Pending itself, whose get() throws until the supplier given to Forge
 * has produced a value. The other methods answer environment questions from FML: game and config
 * paths, loaded mods, and the physical side.
 */
package dev.mian.ronova.forge;

import dev.mian.ronova.platform.Platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/// Forge registration. register* calls are buffered and replayed
/// when the owning registry's RegisterEvent fires; the returned
/// {@link Pending} suppliers are only meaningful after that.
public final class ForgePlatform implements Platform {

    /**
     * Serves as both the buffered registration and the Supplier handed back to callers, so get()
     * returns the same instance that Forge registered.
     */
    private static final class Pending<T> implements Supplier<T> {
        final Registry<? super T> registry;
        final Identifier id;
        final Supplier<T> factory;
        T value;

        Pending(Registry<? super T> registry, Identifier id,
                Supplier<T> factory) {
            this.registry = registry;
            this.id = id;
            this.factory = factory;
        }

        void apply(RegisterEvent event) {
            event.register(registry.key(), id, () -> {
                // Caching means the factory runs at most once even if the supplier is called
                // again; if the factory returns null, it is called again on the next request.
                if (value == null) value = factory.get();
                return value;
            });
        }

        @Override
        public T get() {
            // For example, a registerLazy item read at class init, before its registry's
            // RegisterEvent, ends up here and throws.
            if (value == null) {
                throw new IllegalStateException(
                        "ronova: " + id + " requested before its RegisterEvent");
            }
            return value;
        }
    }

    /**
     * Plain list in call order; for each registry, entries are registered in that order.
     */
    private static final List<Pending<?>> PENDING = new ArrayList<>();

    /// Hook the buffered registrations onto the mod bus. Runs once
    /// from the entrypoint.
    static void attach(BusGroup modBus) {
        RegisterEvent.getBus(modBus).addListener(event -> {
            for (Pending<?> p : PENDING) {
                // Each RegisterEvent covers one registry, so every entry is checked and only those
                // whose registry key matches are applied; the others wait for their own registry's
                // event.
                if (event.getRegistryKey().equals(p.registry.key())) {
                    p.apply(event);
                }
            }
        });
    }

    @Override
    public String name() {
        return "forge";
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.isLoaded(modId);
    }

    @Override
    public boolean isClient() {
        // Checks the physical side, so an integrated server inside the client also reports true.
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override
    public <T> T register(Registry<? super T> registry, Identifier id, T value) {
        Pending<T> p = new Pending<>(registry, id, () -> value);
        // Setting value up front lets get() work before the event and makes Forge's supplier
        // return this same object.
        p.value = value; // no factory work to defer
        PENDING.add(p);
        return value;
    }

    @Override
    public <T> Supplier<T> registerLazy(Registry<? super T> registry, Identifier id,
                                        Supplier<T> factory) {
        Pending<T> p = new Pending<>(registry, id, factory);
        PENDING.add(p);
        return p;
    }

    @Override
    public CreativeModeTab.DisplayItemsGenerator tabItems(Supplier<List<ItemStack>> items) {
        // The list is read when the tab is filled, after every item has been registered.
        return (params, output) -> items.get().forEach(output::accept);
    }
}
