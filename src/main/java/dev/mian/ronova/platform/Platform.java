package dev.mian.ronova.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * Loader-provided facts and registration.
 */
public interface Platform {

    String name();

    Path gameDir();

    Path configDir();

    boolean isModLoaded(String modId);

    /**
     * Check this before touching Services.Client so that client-only hooks never load on a server.
     */
    boolean isClient();

    /** Registers a value into the given registry and returns it. */
    <T> T register(Registry<? super T> registry, Identifier id, T value);

    <T> Supplier<T> registerLazy(Registry<? super T> registry, Identifier id, Supplier<T> factory);

    /** A creative tab's display-items generator listing {@code items}, read each time the tab is built. */
    CreativeModeTab.DisplayItemsGenerator tabItems(Supplier<List<ItemStack>> items);
}
