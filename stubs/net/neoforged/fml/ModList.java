// Stand-in for NeoForge's ModList: the ids of the mods the loader loaded.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new CopyOnWriteArraySet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }

    /** Loader side: a mod was loaded. */
    public void add(String modId) { ids.add(modId); }
}
