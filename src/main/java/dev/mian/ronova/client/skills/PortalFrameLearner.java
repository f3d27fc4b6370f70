/*
 * Learns, from what surrounds the player, which block frames the portal of each modded dimension,
 * and saves the result to a config file. Every 40 client ticks it maps the portal blocks of the
 * connected non-vanilla dimensions, other than the realm, to their namespaces. It then counts the
 * solid, non-portal neighbours of those portal blocks within a cube around the player. For each
 * namespace, the most frequent neighbour with at least 4 hits is stored, written to disk, and the
 * WorldPortalIcon cache is cleared so that icons are rebuilt.
 */
package dev.mian.ronova.client.skills;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.platform.Services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PortalFrameLearner {
    /**
     * R = 6 gives a 13x13x13 cube, 2197 positions per scan.
     */
    private static final int R = 6, EVERY = 40, MIN_HITS = 4;
    private static final Path FILE = Services.PLATFORM.configDir().resolve("ronova/portal_frames.txt");
    /**
     * Namespace to learned frame block id; it outlives worlds and is filled from the file on first
     * use.
     */
    private static final Map<String, Identifier> LEARNED = new HashMap<>();
    private static boolean loaded;
    private static int ticks;

    private PortalFrameLearner() {
    }

    /**
     * Returns null when nothing was learned for ns or when the stored id names no registered
     * block.
     */
    static Block learned(String ns) {
        load();
        Identifier id = LEARNED.get(ns);
        return id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
    }

    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null || mc.getConnection() == null) return;
        // The counter runs only while in a world, so scans are 40 ticks of play apart.
        if (++ticks % EVERY != 0) return;
        load();
        Map<Block, String> portals = new HashMap<>();
        for (ResourceKey<Level> k : mc.getConnection().levels()) {
            String ns = k.identifier().getNamespace();
            if (ns.equals("minecraft") || k.equals(RonovaRealm.KEY)) continue;
            Block p = WorldPortalIcon.portalBlock(ns);
            if (p != null) portals.put(p, ns);
        }
        if (portals.isEmpty()) return;
        Map<String, Map<Block, Integer>> counts = new HashMap<>();
        BlockPos c = mc.player.blockPosition();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-R, -R, -R), c.offset(R, R, R))) {
            String ns = portals.get(mc.level.getBlockState(pos).getBlock());
            if (ns == null) continue;
            for (Direction d : Direction.values()) {
                BlockState n = mc.level.getBlockState(q.setWithOffset(pos, d));
                // Air, replaceable blocks and other portal blocks are skipped, so only solid
                // candidates for the frame are counted; each portal block can add up to six hits.
                if (!n.isAir() && !n.canBeReplaced() && !portals.containsKey(n.getBlock()))
                    counts.computeIfAbsent(ns, x -> new HashMap<>()).merge(n.getBlock(), 1, Integer::sum);
            }
        }
        // Namespaces whose best block has fewer than 4 hits keep their old entry; disk and cache
        // work happen only when the learned id changes.
        counts.forEach((ns, m) -> m.entrySet().stream().filter(e -> e.getValue() >= MIN_HITS)
                .max(Map.Entry.comparingByValue()).ifPresent(e -> {
                    Identifier id = BuiltInRegistries.BLOCK.getKey(e.getKey());
                    if (!id.equals(LEARNED.get(ns))) {
                        LEARNED.put(ns, id);
                        save();
                        WorldPortalIcon.clear();
                        Ronova.LOGGER.info("[ronova] portal frame of {} learned: {}", ns, id);
                    }
                }));
    }

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so a failed read is not retried and the map stays as far
        // as it got.
        loaded = true;
        try {
            if (Files.exists(FILE)) for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                int i = line.indexOf('=');
                // Lines look like namespace=block id; lines without '=' or with it first, and ids
                // that fail to parse, are skipped.
                Identifier id = i > 0 ? Identifier.tryParse(line.substring(i + 1).trim()) : null;
                if (id != null) LEARNED.put(line.substring(0, i).trim(), id);
            }
        } catch (IOException e) {
            Ronova.LOGGER.warn("[ronova] portal frames not read", e);
        }
    }

    private static void save() {
        List<String> lines = new ArrayList<>();
        // The whole map is rewritten on each change, one namespace=id per line, replacing the
        // file.
        LEARNED.forEach((ns, id) -> lines.add(ns + "=" + id));
        try {
            Files.createDirectories(FILE.getParent());
            Files.write(FILE, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Ronova.LOGGER.warn("[ronova] portal frames not saved", e);
        }
    }
}
