// Stand-in for Fabric Loader's FabricLoader: game and config folders, side, and which mods are loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = ConcurrentHashMap.newKeySet();
    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private volatile EnvType env = EnvType.CLIENT;

    private FabricLoader() {
        mods.add("minecraft");
        mods.add("fabricloader");
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Host side: the game folder and the side, set by the start before any entrypoint runs. */
    public void setup(Path gameDir, EnvType env) {
        this.gameDir = gameDir.toAbsolutePath();
        this.env = env;
    }

    /** Host side: a mod the start has loaded (read from its fabric.mod.json). */
    public void addMod(String id) { mods.add(id); }

    public boolean isModLoaded(String id) { return mods.contains(id); }

    public Path getGameDir() { return gameDir; }

    /** The config folder under the game folder, created when first asked for. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            java.nio.file.Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return dir;
    }

    public EnvType getEnvironmentType() { return env; }
}
