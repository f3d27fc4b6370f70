package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Falls to the bottom of the afterlife.<p>
 *
 * Each fall is counted; the ones before the last are warned about, and on the
 * last the void hand catches the player, holds them and charges the fall debt.
 */
public final class AfterlifeVoidHand {
    private AfterlifeVoidHand() {}

    /** Effect for the omen, the catch and the warnings; the payload's z picks
     *  which (0 omen, 1 catch, 2 warning). */
    public static final Identifier FX = Ronova.id("afterlife_void_hand");

    /** Below this height the omen of the final fall is shown. */
    private static final double OMEN_Y = 160;

    /** Ticks after the catch at which the fall debt is charged. */
    static final int T_DEBT = 40;
    /** Ticks the catch lasts. */
    static final int T_END = 80;

    // Falls counted so far, cleared on landing.
    private static final Map<UUID, Integer> FALLS = new HashMap<>();

    /** Game time of the catch. While held, fall distance is reset each tick. */
    private static final Map<UUID, Long> CAUGHT = new HashMap<>();

    /** The omen for the current fall has been sent. Cleared on the catch and
     *  on landing. */
    private static final Set<UUID> OMEN = new HashSet<>();
    /** The next reach of the bottom after a catch does not count. */
    private static final Set<UUID> AFTER = new HashSet<>();

    /** Game time at which {@link #armForTest(ServerPlayer, ServerLevel)} ran. */
    private static final Map<UUID, Long> ARMED = new HashMap<>();

    /** Sets the count one short of a catch and teleports the player to
     *  y -30; landing resets are skipped for the next 10 ticks. */
    static void armForTest(ServerPlayer p, ServerLevel al) {
        // With FALL_CATCH 3 the count becomes 2, so the next reach of the bottom is caught.
        // Math.max keeps the count at 0 when catching is disabled.
        FALLS.put(p.getUUID(), Math.max(0, RonovaConfig.FALL_CATCH.get() - 1));
        OMEN.remove(p.getUUID());
        AFTER.remove(p.getUUID());
        ARMED.put(p.getUUID(), al.getGameTime());
        // Teleporting from here makes the player land, so without ARMED the onGround branch in
        // tick would clear the count at once.
        p.teleportTo(al, p.getX(), -30.0, p.getZ(), Set.of(), p.getYRot(), 20, false);
    }

    /** No counting, warning or catch when catching is disabled, for keepers,
     *  and while flying or gliding. */
    private static boolean exempt(ServerPlayer p) {
        return RonovaConfig.FALL_CATCH.get() <= 0 || RonovaStatus.is(p)
                || p.getAbilities().flying || p.isFallFlying();
    }

    /** Every tick. Sends the omen, runs the catch, and clears the count on
     *  landing; true while the hand is holding the player. */
    static boolean tick(ServerPlayer p, ServerLevel al, long now) {
        UUID id = p.getUUID();
        Long at = CAUGHT.get(id);
        if (at != null) {
            // t is the number of ticks since the catch. The hold returns true for t from 0 to 79
            // and ends at t = 80.
            long t = now - at;
            // The debt is charged once, on tick 40 of the hold.
            if (t == T_DEBT) AfterlifeDebt.fallDebt(p);
            // Resetting each tick keeps the hold from building up fall distance.
            p.resetFallDistance();
            if (t < T_END) return true;
            CAUGHT.remove(id);
            // The next reach of the bottom belongs to the catch, not a new fall.
            AFTER.add(id);
            return false;
        }
        if (p.onGround() || p.isSpectator()) {
            Long armed = ARMED.get(id);
            // For 10 ticks after arming, landing does not clear the count set by armForTest.
            if (armed != null && now - armed < 10) return false; // just armed: do not reset yet
            // Landing or spectating ends the fall. The count, the omen and the post-catch skip all
            // start over.
            FALLS.remove(id); OMEN.remove(id); AFTER.remove(id); return false;
        }
        int n = RonovaConfig.FALL_CATCH.get();
        if (exempt(p)) return false;
        // On the fall that will be caught, show the omen once between
        // OMEN_Y and 200 blocks below it.
        if (FALLS.getOrDefault(id, 0) >= n - 1 && p.getY() < OMEN_Y && p.getY() > OMEN_Y - 200
                && OMEN.add(id)) {
            Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                    FX, p.getId(), p.position(), new Vec3(p.getYRot(), 0, 0)));
        }
        return false;
    }

    /** Reaching the bottom. True when the hand catches the player. */
    static boolean bottom(ServerPlayer p, ServerLevel al, long now) {
        UUID id = p.getUUID();
        // The flag is used up here, so only one reach of the bottom is skipped.
        if (AFTER.remove(id)) return false; // the drop after a catch does not count
        if (exempt(p)) return false;
        int f = FALLS.getOrDefault(id, 0) + 1;
        int n = RonovaConfig.FALL_CATCH.get();
        // With n = 3, falls 1 and 2 are warned about and fall 3 is caught.
        if (f < n) {
            FALLS.put(id, f);
            warn(p, f, n);
            return false;
        }
        // Clearing ARMED lets landing resets work again after a test catch.
        FALLS.remove(id); OMEN.remove(id); ARMED.remove(id);
        CAUGHT.put(id, now);
        AbilityFxPayload fx = new AbilityFxPayload(
                FX, p.getId(), p.position(), new Vec3(p.getYRot(), 0, 1));
        // The catch effect goes to every player within 192 blocks of the caught player.
        for (ServerPlayer r : al.players()) if (r.distanceToSqr(p) < 192 * 192)
            Services.NETWORK.sendToPlayer(r, fx);
        Ronova.LOGGER.info("afterlife: the void hand caught {}", p.getScoreboardName());
        return true;
    }

    /** Warns of a counted fall before the last. */
    private static void warn(ServerPlayer p, int f, int n) {
        // k: how far along the count is, 1.0 on the fall before the catch
        double k = n <= 1 ? 1.0 : (double) f / (n - 1);
        Services.NETWORK.sendToPlayer(p, new AbilityFxPayload(
                FX, p.getId(), p.position(), new Vec3(k, 0, 2)));
        // The second key is used on the fall before the catch, the first on earlier ones. The true
        // shows the message above the hotbar rather than in chat.
        p.sendSystemMessage(Component.translatable(f >= n - 1
                ? "ronova.afterlife.fall_warn_2" : "ronova.afterlife.fall_warn_1")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    static void forget(UUID id) {
        ARMED.remove(id);
        FALLS.remove(id); CAUGHT.remove(id); OMEN.remove(id); AFTER.remove(id);
    }
    static void clear() {
        ARMED.clear();
        FALLS.clear(); CAUGHT.clear(); OMEN.clear(); AFTER.clear();
    }
}
