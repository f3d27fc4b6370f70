/*
 * Keeps the list of dimensions the player can pick as a target from inside the realm, and sends
 * the chosen one to the server. The list holds every level the client connection reports except
 * the realm itself, sorted overworld, nether, end, afterlife, then any others by id. tick records
 * the last dimension seen outside the realm and empties the list there; on entering the realm, it
 * rebuilds the list and preselects that dimension. Readers such as all() rebuild lazily whenever
 * the list is empty.
 */
package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.client.fx.RealmFx;
import dev.mian.ronova.net.RealmTargetPayload;
import dev.mian.ronova.platform.Services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;

public final class RealmWorlds {
    public record World(ResourceKey<Level> key, int tint, Component name) {
    }

    public static final Identifier ICON =
            Ronova.id("textures/gui/skills/world.png");

    private static List<World> list = List.of();
    private static int selected;
    /**
     * The dimension the player was last in outside the realm, used to preselect a target on entry.
     */
    private static ResourceKey<Level> outside;
    private static boolean wasIn;

    private RealmWorlds() {
    }

    private static int order(ResourceKey<Level> k) {
        return k.equals(Level.OVERWORLD) ? 0 :
                k.equals(Level.NETHER) ? 1 :
                        k.equals(Level.END) ? 2 :
                                k.equals(RonovaAfterlife.KEY) ? 3 : 4;
    }

    private static int tint(ResourceKey<Level> k) {
        return k.equals(Level.OVERWORLD) ? ARGB.color(255, 95, 200, 150) :
                k.equals(Level.NETHER) ? ARGB.color(255, 235, 75, 45) :
                        k.equals(Level.END) ? ARGB.color(255, 175, 115, 235) :
                                k.equals(RonovaAfterlife.KEY) ? ARGB.color(255, 240, 200, 120) :
                                        ARGB.color(255, 180, 180, 180);
    }

    private static Component name(ResourceKey<Level> k) {
        Identifier id = k.identifier();
        // The mod's own key wins when present; a dimension.* key is used only when the own key is
        // missing.
        String ours = "ronova.world." + id.getNamespace() + "." + id.getPath();
        String mod = "dimension." + id.getNamespace() + "." + id.getPath();
        if (!Language.getInstance().has(ours)
                && Language.getInstance().has(mod)) {
            return Component.translatable(mod);
        }
        StringBuilder pretty = new StringBuilder();
        // Fallback name from the path, split on '_' and '/'; e.g. deep_dark/caves gives "Deep Dark
        // Caves".
        for (String part : id.getPath().split("[_/]")) {
            if (!part.isEmpty()) pretty.append(pretty.isEmpty() ? "" : " ")
                    .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return Component.translatableWithFallback(ours, pretty.toString());
    }

    private static void rebuild(Minecraft mc) {
        // Also clears the portal icon cache, so icons match the rebuilt list.
        WorldPortalIcon.clear();
        List<World> w = new ArrayList<>();
        if (mc.getConnection() != null) for (ResourceKey<Level> k : mc.getConnection().levels()) {
            if (!k.equals(RonovaRealm.KEY)) w.add(new World(k, tint(k), name(k)));
        }
        w.sort(Comparator.comparingInt((World x) -> order(x.key()))
                .thenComparing(x -> x.key().identifier().toString()));
        list = w;
        // Resets a selection that no longer fits; selectedIndex clamps as well.
        if (selected >= list.size()) selected = 0;
    }

    public static List<World> all() {
        if (list.isEmpty()) rebuild(Minecraft.getInstance());
        return list;
    }

    public static int selectedIndex() {
        // Clamps a stale index to the last entry, or to 0 for an empty list.
        return Math.min(selected, Math.max(0, all().size() - 1));
    }

    public static World selected() {
        List<World> w = all();
        return w.isEmpty() ? null : w.get(selectedIndex());
    }

    public static Component selectedName() {
        World w = selected();
        return w == null ? Component.literal("?") : w.name();
    }

    public static void select(int i) {
        List<World> w = all();
        if (w.isEmpty()) return;
        // floorMod wraps in both directions; e.g. -1 with 5 worlds gives 4.
        selected = Math.floorMod(i, w.size());
        // The target is sent only when the server accepts this payload type; the local selection
        // changes either way.
        if (Services.NETWORK.canSendToServer(RealmTargetPayload.TYPE))
            Services.NETWORK.sendToServer(new RealmTargetPayload(w.get(selected).key().identifier()));
    }

    public static void next() {
        select(selectedIndex() + 1);
    }

    public static void tick(Minecraft mc) {
        // Portal frame learning runs every tick, whatever the level or realm state.
        PortalFrameLearner.tick(mc);
        if (mc.level == null) {
            wasIn = false;
            return;
        }
        boolean in = RealmFx.inRealm(mc);
        if (!in) {
            outside = mc.level.dimension();
            // Clearing the list outside the realm makes the next entry or read rebuild it from the
            // current connection.
            list = List.of();
        } else if (!wasIn) {
            rebuild(mc);
            int i = 0;
            // Preselects the world the player came from, or index 0 when it is not in the list;
            // select also sends it to the server.
            for (int k = 0; k < list.size(); k++) if (list.get(k).key().equals(outside)) i = k;
            select(i);
        }
        wasIn = in;
    }
}
