// Stand-in for the game's client in the single-player run: the in-process client whose player Dev plays through it.
// It runs only when the mod's jar holds its client.
package host;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

final class Client {
    private static Minecraft mc;
    private static Map<String, Long> lastDrawn = Map.of();
    private static String lastScreen;
    /** The ids of the server's entities that the client level holds a copy of. */
    private static final Set<Integer> tracked = new HashSet<>();
    /** The turn that the client and the server last agreed on for Dev. */
    private static float agreedYRot, agreedXRot;

    /** Starts the client and loads the mod's client side, when the jar holds it. */
    static void start(Loader loader) {
        if (!present()) return;
        mc = new Minecraft(Game.dir.toFile());
        mc.setResourceManager(ResourceManager.assets(Game.class.getClassLoader()));
        OptionalMods.hook();
        loader.loadClient();
    }

    /** Whether the mod's jar holds its client (a build without it runs no client). */
    static boolean present() {
        return Game.class.getClassLoader().getResource("dev/mian/ronova/client/RonovaClient.class") != null;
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
        for (ServerLevel l : Game.server.getAllLevels()) c.levels().add(l.dimension());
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
            level.minY = dev.level().minY;
            level.height = dev.level().height;
            mc.setLevel(level);
            mc.player = new LocalPlayer(level, dev.getGameProfile(), mc.getConnection());
            mc.player.setId(dev.getId());
            mc.player.setYRot(dev.getYRot());
            mc.player.setXRot(dev.getXRot());
            level.addFreshEntity(mc.player);
            tracked.clear();
        }
        LocalPlayer p = mc.player;
        p.setPos(dev.getX(), dev.getY(), dev.getZ());
        // The client owns its player's turn and sends it to the server, unless the server turned him (a teleport).
        if (dev.getYRot() != agreedYRot || dev.getXRot() != agreedXRot) {
            p.setYRot(dev.getYRot());
            p.setXRot(dev.getXRot());
        } else {
            dev.setYRot(p.getYRot());
            dev.setXRot(p.getXRot());
            dev.setYHeadRot(p.getYRot());
        }
        agreedYRot = dev.getYRot();
        agreedXRot = dev.getXRot();
        p.setPermissions(dev.permissions());
        // The server's inventory reaches the client's copy, as the game's container sync sends it.
        List<ItemStack> from = dev.getInventory().getNonEquipmentItems(), to = p.getInventory().getNonEquipmentItems();
        for (int i = 0; i < from.size(); i++) to.set(i, from.get(i).copy());
        mc.getConnection().updatePlayers(Game.server.getPlayerList().getPlayers().stream().map(Player::getGameProfile).toList());
        track(dev);
    }

    /**
     * As the server's entity tracker tells the client: the entities within their tracking range of Dev (players within
     * the render distance) get a copy in the client level, with the server's id, UUID, position, rotation, motion,
     * synced data and health; the copies of those gone or out of range leave it.
     */
    private static void track(ServerPlayer dev) {
        ClientLevel level = mc.level;
        Set<Integer> near = new HashSet<>();
        for (Entity e : dev.level().getAllEntities()) {
            int chunks = e instanceof Player ? mc.options.getEffectiveRenderDistance()
                    : Math.min(e.getType().clientTrackingRange(), mc.options.getEffectiveRenderDistance());
            if (e == dev || e.isRemoved() || Math.abs(e.getX() - dev.getX()) > chunks * 16 || Math.abs(e.getZ() - dev.getZ()) > chunks * 16) continue;
            Entity copy = level.getEntity(e.getId());
            if (copy == null || !tracked.contains(e.getId())) {
                copy = e instanceof ServerPlayer sp ? new RemotePlayer(level, sp.getGameProfile()) : e.getType().create(level, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                level.addFreshEntity(copy);
            }
            near.add(e.getId());
            copy.setPos(e.position());
            copy.setYRot(e.getYRot());
            copy.setXRot(e.getXRot());
            copy.setYHeadRot(e.getYHeadRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            copy.getEntityData().assignValues(e.getEntityData());
            if (copy instanceof LivingEntity c && e instanceof LivingEntity l) {
                c.setHealth(l.getHealth());
                c.hurtTime = l.hurtTime;
                c.deathTime = l.deathTime;
            }
        }
        for (int id : tracked) if (!near.contains(id) && level.getEntity(id) != null) level.removeEntity(level.getEntity(id));
        tracked.clear();
        tracked.addAll(near);
    }

    /** As the game's client takes the server's open-book packet: the written book in that hand opens in the book view. */
    static void openBook(InteractionHand hand) {
        WrittenBookContent book = mc.player.getItemInHand(hand).get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) mc.gui.setScreen(new BookViewScreen(book));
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

    /**
     * A console line for the client ({@code key NAME [TICKS]}, {@code hold NAME} keeps a key mapping down until
     * {@code release NAME}, {@code wait TICKS} at the game's pace (50 ms a tick,
     * for effects timed by the clock), {@code click X Y [right]} on the open screen,
     * {@code modconfig}: the mod's config screen, opened from the loader's mod list,
     * {@code screen}: the open screen's text, or the HUD's text when none is open);
     * false when it isn't one. A key name that is no mapping goes to the open screen as a key press.
     */
    static boolean line(String[] w) {
        if (mc == null) return false;
        if (w[0].equals("key") && w.length > 1) {
            Screen s = mc.gui.screen();
            if (!KeyMapping.ALL.containsKey(w[1]) && s != null && KEYS.containsKey(w[1])) {
                KeyEvent e = new KeyEvent(KEYS.get(w[1]), 0, 0);
                s.keyPressed(e);
                s.keyReleased(e);
                Game.tick();
                return true;
            }
            if (!KeyMapping.press(w[1], true)) System.out.println("[host] no key mapping " + w[1]);
            // Held in real time (50 ms a tick), as the mod times holds by the clock.
            paced(w.length > 2 ? Integer.parseInt(w[2]) : 1);
            KeyMapping.press(w[1], false);
            Game.tick();
            return true;
        }
        if ((w[0].equals("hold") || w[0].equals("release")) && w.length > 1) {
            if (!KeyMapping.press(w[1], w[0].equals("hold"))) System.out.println("[host] no key mapping " + w[1]);
            Game.tick();
            return true;
        }
        if (w[0].equals("wait") && w.length > 1) {
            paced(Integer.parseInt(w[1]));
            return true;
        }
        if (w[0].equals("click") && w.length > 2) {
            if (mc.gui.screen() == null) { System.out.println("[host] no screen to click"); return true; }
            MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    new MouseButtonInfo(w.length > 3 && w[3].equals("right") ? 3 : 1, 0));
            mc.gui.screen().mouseClicked(e, false);
            if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(e);
            Game.tick();
            return true;
        }
        if (w[0].equals("modconfig")) {
            // As the loader's mod list does: the mod's config screen over the open screen.
            Screen s = Game.loader.configScreen(mc.gui.screen());
            if (s == null) System.out.println("[host] the mod offers no config screen");
            else mc.gui.setScreen(s);
            Game.tick();
            return true;
        }
        if (w[0].equals("screen")) {
            if (mc.gui.screen() == null) {
                System.out.println("[screen] none");
                if (mc.gameRenderer.lastGui != null) mc.gameRenderer.lastGui.texts.forEach(t -> System.out.println("[hud] " + t));
            } else mc.gui.screen().extractText().forEach(t -> System.out.println("[screen] " + t));
            return true;
        }
        return false;
    }

    /** {@code n} ticks at the game's pace, 50 ms each. */
    private static void paced(int n) {
        for (; n > 0; n--) {
            Game.tick();
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Keyboard keys by name (the mod's key codes: SDL scancodes), sent to an open screen. */
    private static final Map<String, Integer> KEYS = new TreeMap<>();
    static {
        for (char c = 'a'; c <= 'z'; c++) KEYS.put("key.keyboard." + c, 4 + c - 'a');
        for (int i = 1; i <= 9; i++) KEYS.put("key.keyboard." + i, 29 + i);
        String[] named = {"0", "enter", "escape", "backspace", "tab", "space"};
        for (int i = 0; i < named.length; i++) KEYS.put("key.keyboard." + named[i], 39 + i);
        String[] more = {"page.up:75", "page.down:78", "right:79", "left:80", "down:81", "up:82"};
        for (String m : more) KEYS.put("key.keyboard." + m.split(":")[0], Integer.parseInt(m.split(":")[1]));
    }
}
