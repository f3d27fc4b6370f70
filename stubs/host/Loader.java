// Stand-in glue: what each loader stand-in does for the start (host.Game) — load the mod the way that loader does,
// and fire that loader's events when the game reaches each step. One implementation per loader: host.FabricHost,
// host.ForgeHost, host.NeoForgeHost.
package host;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface Loader {
    /** Loads the common side of the mod: entrypoint or @Mod construction, then the registration events. */
    void load();
    /** Loads the client side (client entrypoint / client setup events: key mappings, HUD layers, renderers...). */
    void loadClient();
    /** The server's command tree is being built. */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);
    void serverStarting(MinecraftServer server);
    void serverStarted(MinecraftServer server);
    /** Runs one server tick ({@code tick}), firing the loader's tick events around it. */
    void serverTick(MinecraftServer server, Runnable tick);
    void serverStopping(MinecraftServer server);
    void serverStopped(MinecraftServer server);
    void join(ServerPlayer player);
    void leave(ServerPlayer player);
    /** Runs one client tick ({@code tick}), firing the loader's client tick events around it. */
    void clientTick(Runnable tick);
    /** The mod's config screen over {@code parent}, as the loader's mod list opens it; null when it offers none. */
    Screen configScreen(Screen parent);
    /** Runs a command typed on the client when the client's own command tree knows it; false when it goes to the server. */
    default boolean clientCommand(String command) { return false; }

    /** The first modId under [[mods]] in the mod's TOML metadata ({@code META-INF/mods.toml} or {@code neoforge.mods.toml}). */
    static String tomlModId(String resource) {
        try (java.io.InputStream in = Game.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("No " + resource + " in the mod");
            String toml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            int mods = toml.indexOf("[[mods]]");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (mods < 0 || !m.find(mods)) throw new IllegalStateException("No modId under [[mods]] in " + resource);
            return m.group(1);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
