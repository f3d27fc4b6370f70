package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.net.AbilityFxPayload;
import dev.mian.ronova.platform.Services;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The bells. Every ring sends a pull effect to nearby players; three rings in the afterlife by one
 * player at one bell summon the eye.
 */
public final class AfterlifeBells {
    private AfterlifeBells() {}

    public static final Identifier FX_EYE = Ronova.id("afterlife_bell_eye");
    public static final Identifier FX_PULL = Ronova.id("afterlife_bell_pull");

    /** In-game ticks inside which three rings by one player summon the eye. */
    private static final int WINDOW = 120;
    /** Minimum spacing between rings: without it a single yank of a bell is three rings. */
    private static final int MIN_GAP = 6;
    /** In-game ticks between two eyes of the same player. */
    private static final int COOLDOWN = 600;

    /** Rings of a player: {count, windowStart, lastRing, x, y, z}. */
    private static final Map<UUID, long[]> RINGS = new HashMap<>();
    /** Game time of a player's last eye. */
    private static final Map<UUID, Long> LAST_EYE = new HashMap<>();

    static void forget(UUID id) {
        RINGS.remove(id);
        LAST_EYE.remove(id);
    }

    static void clear() {
        RINGS.clear();
        LAST_EYE.clear();
    }

    /** Handles a player ringing the bell at {@code pos}; {@code bell} is false for a pull only. */
    public static void ring(ServerLevel level, BlockPos pos, ServerPlayer p, boolean bell) {
        // A pull only sends the effect. It skips the gap, the sound and the ring count.
        if (!bell) {
            var pull = new AbilityFxPayload(FX_PULL, p.getId(), Vec3.atCenterOf(pos), Vec3.ZERO);
            for (var o : level.players()) {
                // Squared distances are compared, so this is a 64-block radius.
                if (o.distanceToSqr(Vec3.atCenterOf(pos)) < 64.0 * 64.0) {
                    Services.NETWORK.sendToPlayer(o, pull);
                }
            }
            return;
        }
        long now = level.getGameTime();
        long[] r = RINGS.get(p.getUUID());
        // A record from the future (game time went back) is stale.
        if (r != null && now < r[2]) {
            r = null;
            RINGS.remove(p.getUUID());
        }
        // Too close to the last ring.
        if (r != null && now - r[2] < MIN_GAP) {
            // A rejected ring plays nothing and leaves lastRing unchanged, so the gap is counted
            // from the last accepted ring.
            return;
        }
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 5.0f, 0.5f);
        var pull = new AbilityFxPayload(FX_PULL, p.getId(), Vec3.atCenterOf(pos), Vec3.ZERO);
        for (var o : level.players()) {
            if (o.distanceToSqr(Vec3.atCenterOf(pos)) < 64.0 * 64.0) {
                Services.NETWORK.sendToPlayer(o, pull);
            }
        }
        level.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 3.0f, 0.6f);

        // A new window starts when the old one expired or the bell is a different one.
        if (r == null || now - r[1] > WINDOW || Math.abs(r[3] - pos.getX()) > 3 || Math.abs(r[5] - pos.getZ()) > 3) {
            r = new long[] {0, now, now, pos.getX(), pos.getY(), pos.getZ()};
        }
        // A fresh record starts at 0, so its first ring counts as 1.
        r[0]++;
        r[2] = now;
        RINGS.put(p.getUUID(), r);
        // Rings outside the afterlife still count, but they never summon the eye.
        if (r[0] < 3 || !level.dimension().equals(RonovaAfterlife.KEY)) {
            return;
        }
        // Cleared even when the cooldown then blocks the eye, so each eye needs three fresh rings.
        RINGS.remove(p.getUUID());
        Long last = LAST_EYE.get(p.getUUID());
        // A last eye later than now (game time went back) does not block. 600 ticks is 30 seconds
        // at 20 ticks per second.
        if (last != null && now >= last && now - last < COOLDOWN) {
            return;
        }
        LAST_EYE.put(p.getUUID(), now);
        var fx = new AbilityFxPayload(FX_EYE, p.getId(), Vec3.atCenterOf(pos), Vec3.ZERO);
        for (var o : level.players()) {
            // The eye reaches 96 blocks, wider than the 64 of a pull.
            if (o.distanceToSqr(Vec3.atCenterOf(pos)) < 96.0 * 96.0) {
                Services.NETWORK.sendToPlayer(o, fx);
            }
        }
    }
}
