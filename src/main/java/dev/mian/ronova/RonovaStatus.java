package dev.mian.ronova;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mian.ronova.ability.DeathAuthorityAbility;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.ability.DoppelgangerAbility;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.net.RonovaNetworking;
import dev.mian.ronova.net.RonovaStatusPayload;
import dev.mian.ronova.platform.Services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

// Tracks which players hold Ronova status, runs the timed grant/revoke
// sequences and persists the holders to ronova.json in the world folder.
// Unless the "multiple" config option is on, only one player holds it.
public final class RonovaStatus {
    /**
     * Insertion order matters: get() returns the first holder, and both grant() in single mode and
     * enforceSingle() keep that one.
     */
    private static final LinkedHashSet<UUID> RONOVAS = new LinkedHashSet<>();
    /**
     * Set by load() and cleared when the server stops. While it is null, lost() and save() do
     * nothing and changed() only tries to save.
     */
    private static @Nullable MinecraftServer server;

    // GRANT: the status switches at GRANT_SWITCH_TICKS (after the optional
    // delay); the sequence ends at GRANT_TOTAL_TICKS.
    public static final int GRANT_SWITCH_TICKS = 70;   // 3.5s
    public static final int GRANT_TOTAL_TICKS = 100;   // 5s
    // REVOKE: the status is removed at REVOKE_SWITCH_TICKS.
    public static final int REVOKE_SWITCH_TICKS = 80;  // 4s
    public static final int REVOKE_TOTAL_TICKS = 100;  // 5s

    // The sequence currently running, if any.
    public enum Phase { NONE, GRANTING, REVOKING }

    /**
     * Only one sequence runs at a time. beginGrant and beginRevoke overwrite whatever is running,
     * including its target and tick count.
     */
    private static Phase phase = Phase.NONE;
    private static @Nullable UUID phaseTarget;
    private static int phaseTicks;
    // Ticks before the grant effect is sent; 0 when the grant was not
    // triggered by another player, in which case no effect is sent here.
    private static int grantDelay;
    public static final int GRANT_DELAY = 10; // 0.5s

    public static Phase phase() { return phase; }

    /**
     * With fromOther the effect goes out at tick 10 and the switch comes at tick 80 (70 + 10).
     * Without it the switch comes at tick 70.
     */
    public static void beginGrant(ServerPlayer target,
                                  boolean fromOther) {
        phase = Phase.GRANTING;
        phaseTarget = target.getUUID();
        phaseTicks = 0;
        grantDelay = fromOther ? GRANT_DELAY : 0;
    }

    // Sends the grant effect to players near the target.
    static void sendGrantFx(ServerPlayer player) {
        RonovaNetworking.sendFxNear(player.level(),
                player.position(), 256, player, new AbilityFxPayload(
                        RonovaCommand.FX_GRANT, player.getId(), player.position()));
    }

    public static void beginRevoke(UUID target) {
        phase = Phase.REVOKING;
        phaseTarget = target;
        phaseTicks = 0;
    }

    // Advances the running grant/revoke sequence on the server clock.
    private static void tick(MinecraftServer srv) {
        if (phase == Phase.NONE) return;
        phaseTicks++;
        // The target may be offline. The switch is then skipped, but the sequence still runs to
        // its end.
        ServerPlayer player = phaseTarget == null ? null
                : srv.getPlayerList().getPlayer(phaseTarget);
        if (phase == Phase.GRANTING && grantDelay > 0
                && phaseTicks == grantDelay && player != null) {
            sendGrantFx(player);
        }
        if (phase == Phase.GRANTING && phaseTicks == GRANT_SWITCH_TICKS + grantDelay && player != null) {
            UUID prev = grant(player);
            // The previous holder is only told if it is someone else and no longer holds the
            // status. In multiple mode they keep it, so no message is sent.
            if (prev != null && !prev.equals(player.getUUID()) && !RONOVAS.contains(prev)) {
                ServerPlayer old = srv.getPlayerList().getPlayer(prev);
                if (old != null) old.sendSystemMessage(Component.translatable("ronova.status.lost")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
            // The title effect goes to the new holder only.
            Services.NETWORK.sendToPlayer(player,
                    new AbilityFxPayload(
                            RonovaCommand.FX_TITLE, player.getId(), player.position()));
        }
        // Checking membership at the switch tick means the loss message only goes out if this
        // revoke actually removed the status.
        if (phase == Phase.REVOKING && phaseTicks == REVOKE_SWITCH_TICKS
                && phaseTarget != null && RONOVAS.contains(phaseTarget)) {
            revoke(phaseTarget);
            if (player != null) player.sendSystemMessage(Component.translatable("ronova.status.lost")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
        // Worked numbers: a grant with delay ends at tick 110 (max(100 + 10, 100)), a grant
        // without delay at 100, a revoke at 100.
        int total = phase == Phase.GRANTING ? Math.max(GRANT_TOTAL_TICKS + grantDelay,
                grantDelay > 0 ? GRANT_TOTAL_TICKS : 0) : REVOKE_TOTAL_TICKS;
        if (phaseTicks >= total) {
            phase = Phase.NONE;
            phaseTarget = null;
        }
    }

    private RonovaStatus() {}

    public static void register() {
        Services.SERVER.onServerStarted(RonovaStatus::load);
        // Resets the holders and the sequence so the next server start begins empty. phaseTicks
        // and grantDelay are reset by the next begin call.
        Services.SERVER.onServerStopped(srv -> { RONOVAS.clear(); server = null; phase = Phase.NONE; phaseTarget = null; });
        Services.SERVER.onServerTick(RonovaStatus::tick);
        Services.SERVER.onServerTick(RonovaStatus::enforceSingle);
        // A joining player gets the full current holder list.
        Services.SERVER.onPlayerJoin(handler -> Services.NETWORK.sendToPlayer(handler,
                new RonovaStatusPayload(List.copyOf(RONOVAS))));
    }

    public static boolean is(ServerPlayer player) { return RONOVAS.contains(player.getUUID()); }
    public static boolean is(UUID id) { return RONOVAS.contains(id); }

    // The first Ronova in insertion order — null when nobody holds the status.
    public static @Nullable UUID get() { return RONOVAS.isEmpty() ? null : RONOVAS.iterator().next(); }

    public static List<UUID> all() { return List.copyOf(RONOVAS); }
    public static boolean multiple() { return RonovaConfig.MULTIPLE.get(); }

    // Grants the status. Returns the first holder before the grant (null if
    // nobody held it). Single mode replaces; multiple mode accumulates.
    public static @Nullable UUID grant(ServerPlayer player) {
        // Captured before any removal, so it reports who held the status before this grant.
        UUID prev = get();
        if (!multiple()) {
            // Iterates over a copy because removing from the set while iterating it would throw.
            for (UUID id : List.copyOf(RONOVAS)) {
                if (!id.equals(player.getUUID())) {
                    lost(id);
                    RONOVAS.remove(id);
                }
            }
        }
        // If the player is already a holder, the set and its order stay as they are. The change is
        // still saved and broadcast.
        RONOVAS.add(player.getUUID());
        changed();
        return prev;
    }

    public static void revoke(UUID id) {
        // Unknown ids are ignored, and then nothing is saved or sent.
        if (RONOVAS.remove(id)) {
            lost(id);
            changed();
        }
    }

    // With multiple mode off and several holders, once per second while no
    // sequence runs: the first holder keeps the status, everyone else loses it.
    private static void enforceSingle(MinecraftServer srv) {
        // Skipped while a sequence runs, so a grant or revoke in progress is not undone midway.
        // The check runs on every 20th server tick.
        if (RONOVAS.size() <= 1 || multiple() || phase != Phase.NONE || srv.getTickCount() % 20 != 0) return;
        UUID keep = get();
        for (UUID id : List.copyOf(RONOVAS)) {
            if (!id.equals(keep)) {
                RONOVAS.remove(id);
                lost(id);
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                if (p != null) p.sendSystemMessage(Component.translatable("ronova.status.lost")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        }
        // Saved and broadcast once, after all removals.
        changed();
    }

    // Shuts down the abilities still running for a player who lost the status.
    private static void lost(UUID prev) {
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(prev);
        if (p != null) {
            DeathAuthorityAbility.closeFor(p);
            DeathWaveAbility.forget(p);
        }
        // These take the UUID, so they run even when the player is offline.
        DeathWaveAbility.releaseFor(prev, server);
        DoppelgangerAbility.clear(server, prev);
    }

    /**
     * Always saves first, then sends the whole holder list to every online player and refreshes
     * tab names.
     */
    private static void changed() {
        save();
        if (server != null) {
            RonovaStatusPayload payload = new RonovaStatusPayload(List.copyOf(RONOVAS));
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                Services.NETWORK.sendToPlayer(p, payload);
            RonovaNames.refreshTab(server);
        }
    }

    private static Path file(MinecraftServer srv) {
        return srv.getWorldPath(LevelResource.ROOT).resolve("ronova.json");
    }

    private static void load(MinecraftServer srv) {
        server = srv;
        // Cleared before reading, so a missing file leaves no holders. A failed read keeps only
        // the ids added before the error.
        RONOVAS.clear();
        Path path = file(srv);
        try {
            if (Files.exists(path)) {
                JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                // The "ronovas" list wins over the single "ronova" id when both are present.
                if (json.has("ronovas")) {
                    for (JsonElement element : json.getAsJsonArray("ronovas"))
                        RONOVAS.add(UUID.fromString(element.getAsString()));
                } else if (json.has("ronova")) { // single-id format
                    RONOVAS.add(UUID.fromString(json.get("ronova").getAsString()));
                }
            }
            Ronova.LOGGER.info("Ronova status loaded: {}", RONOVAS);
        } catch (Exception ex) {
            Ronova.LOGGER.warn("Cannot read {}: {}", path, ex.toString());
        }
    }

    private static void save() {
        if (server == null) return;
        Path path = file(server);
        try {
            JsonObject json = new JsonObject();
            // With no holders this writes "{}", which load() reads back as no holders.
            if (!RONOVAS.isEmpty()) {
                json.addProperty("ronova", get().toString()); // single-id format
                JsonArray array = new JsonArray();
                RONOVAS.forEach(id -> array.add(id.toString()));
                json.add("ronovas", array);
            }
            // Replaces the whole file on every change.
            Files.writeString(path, json.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Ronova.LOGGER.warn("Cannot write {}: {}", path, ex.toString());
        }
    }
}
