package dev.mian.ronova.client.look;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.client.config.ClientChoice;
import dev.mian.ronova.config.PlayerLooks;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.ConfigEditPayload;
import dev.mian.ronova.platform.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * How much of the look this client draws on ronova players, in increasing
 * concealment: {@code full}, {@code wings}, {@code none}.
 *
 * <p>The level in force is the strongest of the config ceiling, this
 * client's own choice, and the player's own published choice.
 */
public final class LookMode {

    /**
     * List order is the concealment level: the index 0, 1 or 2 is what level() returns.
     */
    public static final List<String> VALUES = List.of("full", "wings", "none");

    private LookMode() {}

    // -- mine: this client's choice, stored in look.txt ---------------

    private static @Nullable String mine;

    private static Path file() {
        return Services.PLATFORM.configDir().resolve("ronova").resolve("look.txt");
    }

    public static String mine() {
        if (mine == null) {
            // Falls back to full when the file is absent, unreadable or unknown; it is read once
            // and then cached.
            mine = "full";
            try {
                Path f = file();
                if (Files.exists(f)) {
                    String v = Files.readString(f, StandardCharsets.UTF_8)
                            .trim().toLowerCase(Locale.ROOT);
                    if (VALUES.contains(v)) mine = v;
                }
            } catch (Exception e) { Ronova.LOGGER.warn("look.txt: {}", e.toString()); }
        }
        return mine;
    }

    public static void setMine(String v) {
        // Unknown values are ignored: neither cached nor written.
        if (!VALUES.contains(v)) return;
        mine = v;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), v + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { Ronova.LOGGER.warn("look.txt: {}", e.toString()); }
    }

    // -- self, the player's own word about themselves ----------------

    /** The local player's choice for their own look, published to the server. */
    public static final ClientChoice SELF =
            new ClientChoice("self_look.txt", VALUES, "full");

    /** Save, and publish to the server when it can take it. */
    public static void setSelf(String v) { SELF.set(v); sendSelf(); }

    /** Send the self choice to the server, if it accepts config edits. */
    public static void sendSelf() {
        if (Services.NETWORK.canSendToServer(ConfigEditPayload.TYPE))
            Services.NETWORK.sendToServer(new ConfigEditPayload("_look", SELF.get()));
    }

    // -- resolution --------------------------------------------------

    private static int idx(String v) { return Math.max(0, VALUES.indexOf(v)); }

    public static int ceiling() { return idx(RonovaConfig.LOOK.get()); }

    /** The degree of concealment in force for that ronova, after everything. */
    public static int level(@Nullable Entity ronova) {
        // The strongest wins, e.g. ceiling wings (1), mine full (0) and player none (2) give 2.
        int l = Math.max(ceiling(), idx(mine()));
        if (ronova != null) {
            // The local player is judged by its own SELF choice rather than the published map.
            boolean me = ronova == Minecraft.getInstance().player;
            l = Math.max(l, idx(me ? SELF.get() : PlayerLooks.of(ronova.getUUID())));
        }
        return l;
    }

    public static boolean full(UUID ronova) {
        var mc = Minecraft.getInstance();
        boolean me = mc.player != null && mc.player.getUUID().equals(ronova);
        // Same resolution as level(), keyed by UUID for when no entity is at hand.
        return Math.max(Math.max(ceiling(), idx(mine())),
                idx(me ? SELF.get() : PlayerLooks.of(ronova))) == 0;
    }

    private static @Nullable Entity byId(int id) {
        var mc = Minecraft.getInstance();
        // Null without a level or for an unknown id; level(null) then skips the player's own
        // choice.
        return mc.level == null ? null : mc.level.getEntity(id);
    }

    public static boolean full(@Nullable Entity ronova) { return level(ronova) == 0; }
    /** At "wings" or less. */
    public static boolean wings(@Nullable Entity ronova) { return level(ronova) <= 1; }

    public static boolean full(int entityId) { return full(byId(entityId)); }
    public static boolean wings(int entityId) { return wings(byId(entityId)); }

}
