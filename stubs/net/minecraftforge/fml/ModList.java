// Stand-in for Forge's ModList: which mods the loader has loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final Set<String> MODS = ConcurrentHashMap.newKeySet();
    static { MODS.add("minecraft"); MODS.add("forge"); }

    private ModList() { }

    public static boolean isLoaded(String modId) { return MODS.contains(modId); }

    /** Host side: a mod the start has loaded (read from its mods.toml). */
    public static void add(String modId) { MODS.add(modId); }
}
