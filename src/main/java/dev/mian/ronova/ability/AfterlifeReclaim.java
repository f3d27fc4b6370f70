package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Pulls back taken players who left the afterlife without using the gates. Once such an
 * escape is noticed a countdown starts; after DELAY ticks the void hand FX and a warning are
 * shown, and after DELAY + T_PULL ticks the player is reclaimed and charged the escape debt.
 * Returning to the afterlife, or becoming exempt, resets the countdown.
 */
public final class AfterlifeReclaim {

    private AfterlifeReclaim() {}

    /** Creative, spectator, Ronova and dead players are never reclaimed. */
    private static boolean exempt(ServerPlayer p) {
        return p.isCreative() || p.isSpectator() || RonovaStatus.is(p) || !p.isAlive();
    }

    static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            if (RonovaStatus.is(p) && !RonovaAfterlife.isIn(p) && RonovaAfterlife.isTaken(p))
                RonovaAfterlife.untake(p); // Ronova outside the afterlife is never held as taken
            Long t0 = STARTED.get(id);
            // No countdown runs while the player is in the afterlife, exempt, or not taken.
            boolean inFence = RonovaAfterlife.isIn(p) || exempt(p) || !RonovaAfterlife.isTaken(p);
            if (inFence) {
                if (t0 != null) STARTED.remove(id);
                continue; // coming back resets the countdown
            }
            // First tick outside: record the start tick and log the delay (60 / 20 = 3 s).
            if (t0 == null) {
                STARTED.put(id, now);
                Ronova.LOGGER.info("afterlife: {} escaped to {} without the gates, reclaiming in {} s",
                        p.getScoreboardName(), p.level().dimension().identifier(), DELAY / 20);
                continue;
            }
            long elapsed = now - t0;
            // Equality fires the hand and warning on exactly one tick of the countdown.
            if (elapsed == DELAY) {
                AbilityFxPayload hand = new AbilityFxPayload(AfterlifeVoidHand.FX, p.getId(), p.position(),
                        new Vec3(p.getYRot(), 0, 3));
                // Everyone in the player's level within 160 blocks sees the hand.
                for (ServerPlayer pp : p.level().players())
                    if (pp.distanceToSqr(p) < 160 * 160) Services.NETWORK.sendToPlayer(pp, hand);
                p.sendSystemMessage(Component.translatable("ronova.afterlife.escape_warn")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                continue;
            }
            // Reclaimed at 60 + 76 = 136 ticks after the escape was noticed.
            if (elapsed >= DELAY + T_PULL) {
                STARTED.remove(id);
                // The start is already removed, so if the player is still taken and outside, the
                // next tick starts a new countdown.
                if (server.getLevel(RonovaAfterlife.KEY) == null) continue; // no afterlife level loaded
                RonovaAfterlife.reclaim(p);
                AfterlifeDebt.escapeDebt(p);
                Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(AfterlifeVoidHand.FX, p.getId(), p.position(),
                        new Vec3(0, 0, 4)));
            }
        }
    }

    static void forget(UUID id) {
        STARTED.remove(id);
    }

    /**
     * Player UUID to the game tick the escape was noticed.
     */
    private static final Map<UUID, Long> STARTED = new HashMap<>(); // uuid -> game tick the escape was noticed


    /** Ticks after an escape is noticed before the warning. */
    static final int DELAY = 60;

    static final int T_HAND = 44;

    /** Ticks after the warning before the player is reclaimed. */
    static final int T_PULL = 76;

    static void clear() {
        STARTED.clear();
    }
}
