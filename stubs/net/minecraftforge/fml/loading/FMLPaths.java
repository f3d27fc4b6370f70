// Stand-in for Forge's FMLPaths: the game folder and the config folder under it (created when first asked for).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /** Host side: the game folder, set by the start before the mod is constructed. */
    public static volatile Path gameDir = Path.of("").toAbsolutePath();
    private final String sub;

    FMLPaths(String sub) { this.sub = sub; }

    public Path get() {
        Path p = gameDir.resolve(sub).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
