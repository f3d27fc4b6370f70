// Stand-in for the game's client in the single-player run: the in-process client whose player Dev plays through it.
// It runs only when the mod's jar holds its client.
package host;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

final class Client {
    private static Minecraft mc;
    private static Map<String, Long> lastDrawn = Map.of();
    private static String lastScreen;

    /** Starts the client and loads the mod's client side, when the jar holds it. */
    static void start(Loader loader) {
        if (Game.class.getClassLoader().getResource("dev/mian/ronova/client/RonovaClient.class") == null) return;
        mc = new Minecraft();
        mc.setResourceManager(ResourceManager.assets(Game.class.getClassLoader()));
        loader.loadClient();
    }

    static boolean running() { return mc != null; }

    @SuppressWarnings("unchecked")
    static <M> M minecraft() { return (M) mc; }

    /** Dev's client connects: its level and its player, a copy of the server's. */
    static void joined(ServerPlayer dev) {
        if (mc == null) return;
        ClientPacketListener c = new ClientPacketListener(new Connection(PacketFlow.SERVERBOUND));
        c.commandSink = cmd -> Game.toServer(() -> dev.connection.handleChatCommand(cmd));
        c.display = s -> System.out.println("[" + s.replaceFirst(": ", "] "));
        mc.setConnection(c);
        follow();
    }

    /** Keeps the client's level and player where the server has Dev. */
    private static void follow() {
        ServerPlayer dev = Game.dev;
        if (dev == null || mc.getConnection() == null) return;
        if (mc.level == null || mc.level.dimension() != dev.level().dimension()) {
            ClientLevel level = new ClientLevel(mc.getConnection(), dev.level().dimension());
            level.chunkGenerator = dev.level().chunkGenerator;
            mc.setLevel(level);
            mc.player = new LocalPlayer(level, dev.getGameProfile(), mc.getConnection());
            mc.player.setId(dev.getId());
            level.addFreshEntity(mc.player);
        }
        LocalPlayer p = mc.player;
        p.setPos(dev.getX(), dev.getY(), dev.getZ());
        p.setYRot(dev.getYRot());
        p.setXRot(dev.getXRot());
        p.setPermissions(dev.permissions());
    }

    static void tick() {
        if (mc == null) return;
        follow();
        mc.tick();
    }

    /** One frame: the level with its render hooks, the HUD and the open screen; prints what each effect drew when it changes. */
    static void frame() {
        if (mc == null) return;
        CustomFeatureRenderer.DRAWN.clear();
        mc.renderFrame();
        Map<String, Long> drawn = new TreeMap<>(CustomFeatureRenderer.DRAWN);
        drawn.values().removeIf(v -> v == 0);
        if (!drawn.equals(lastDrawn)) System.out.println("[frame] vertices " + drawn);
        lastDrawn = drawn;
        String screen = mc.gui.screen() == null ? null : mc.gui.screen().getTitle().getString();
        if (screen != null && !screen.equals(lastScreen)) System.out.println("[screen] " + screen);
        lastScreen = screen;
    }

    /** A console line for the client ({@code key NAME [TICKS]}, {@code screen}); false when it isn't one. */
    static boolean line(String[] w) {
        if (mc == null) return false;
        if (w[0].equals("key") && w.length > 1) {
            if (!KeyMapping.press(w[1], true)) System.out.println("[host] no key mapping " + w[1]);
            for (int i = w.length > 2 ? Integer.parseInt(w[2]) : 1; i > 0; i--) Game.tick();
            KeyMapping.press(w[1], false);
            Game.tick();
            return true;
        }
        if (w[0].equals("screen")) {
            if (mc.gui.screen() == null) System.out.println("[screen] none");
            else mc.gui.screen().extractText().forEach(t -> System.out.println("[screen] " + t));
            return true;
        }
        return false;
    }
}
