package dev.mian.ronova.fabric;

import dev.mian.ronova.platform.Platform;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** Fabric bindings for {@link dev.mian.ronova.platform.Platform}. */
public final class FabricPlatform implements Platform {

    @Override public String name() { return "fabric"; }
    @Override public Path gameDir() { return FabricLoader.getInstance().getGameDir(); }
    @Override public Path configDir() { return FabricLoader.getInstance().getConfigDir(); }
    @Override public boolean isModLoaded(String modId) { return FabricLoader.getInstance().isModLoaded(modId); }
    @Override public boolean isClient() { return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT; }

    @Override
    public <T> T register(Registry<? super T> registry, Identifier id, T value) {
        // Fabric registries stay open during mod initialisation, so the entry goes in at once.
        return Registry.register(registry, id, value);
    }

    @Override
    public <T> Supplier<T> registerLazy(Registry<? super T> registry, Identifier id, Supplier<T> factory) {
        // No register event on Fabric: the factory runs now and the handle returns that value.
        T value = register(registry, id, factory.get());
        return () -> value;
    }

    @Override
    public CreativeModeTab.DisplayItemsGenerator tabItems(Supplier<List<ItemStack>> items) {
        // The list is read each time the tab's contents are built, so later items are included.
        return (parameters, output) -> items.get().forEach(output::accept);
    }
}
