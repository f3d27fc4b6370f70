package dev.mian.ronova;

import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.platform.Services;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;

/**
 * While a survival-mode player is Ronova and flight is enabled in the config,
 * they get the vanilla mayfly permission. The tag marks a permission this
 * class granted, so only that one is taken back when the conditions fail; a
 * player who already had mayfly is left alone.
 */
public final class RonovaFlight {
    private static final String TAG = "ronova_flight";

    private RonovaFlight() {
    }

    public static void register() {
        Services.SERVER.onServerTick(RonovaFlight::tick);
    }

    /** Nothing to clear; the tick reconciles all state. */
    public static void clear() {
    }

    private static void tick(MinecraftServer server) {
        // Reconciles every ten ticks.
        if (server.getTickCount() % 10 != 0) {
            return;
        }
        // Changes take effect up to 9 ticks late, about half a second at 20 ticks per second.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Creative and spectator players are never granted flight here, and their tag is never
            // removed here.
            boolean survivalish = !p.isCreative() && !p.isSpectator();
            boolean ronova = RonovaStatus.is(p) && survivalish && RonovaConfig.flight();
            Abilities ab = p.getAbilities();
            // A player who already has mayfly gets no tag, so this class never takes it away
            // later.
            if (ronova && !ab.mayfly) {
                ab.mayfly = true;
                p.addTag(TAG);
                // Sends the changed abilities to the client. Without it the client keeps the old
                // flight state.
                p.onUpdateAbilities();
            } else if (!ronova && survivalish && p.entityTags().contains(TAG)) {
                // The tag shows this class granted the permission, so it takes it back.
                p.removeTag(TAG);
                if (ab.mayfly) {
                    ab.mayfly = false;
                    // Flying is cleared too, so a player in mid-air starts to fall instead of
                    // staying aloft.
                    ab.flying = false;
                    p.onUpdateAbilities();
                }
            }
        }
    }
}
