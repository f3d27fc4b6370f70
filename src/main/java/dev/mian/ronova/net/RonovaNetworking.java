package dev.mian.ronova.net;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.RonovaRealm;
import dev.mian.ronova.RonovaStatus;
import dev.mian.ronova.ability.Abilities;
import dev.mian.ronova.ability.Ability;
import dev.mian.ronova.ability.AfterlifeSeen;
import dev.mian.ronova.ability.DeathAuthorityAbility;
import dev.mian.ronova.ability.DeathWaveAbility;
import dev.mian.ronova.ability.DoppelgangerAbility;
import dev.mian.ronova.ability.RealmPeekAbility;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.ability.RonovaRealmAbility;
import dev.mian.ronova.ability.SealingAbility;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.platform.Services;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side handlers for the mod's packets, and helpers for sending FX
 * to the players who should see it.
 */
public final class RonovaNetworking {

    private RonovaNetworking() {}

    /** Sets the Ronova Realm ability's target dimension. */
    public static void handleRealmTarget(ServerPlayer player, RealmTargetPayload payload) {
        RonovaRealmAbility.setTarget(player, payload.dimension());
    }

    /**
     * Handles a client's ability request; the server checks the player's
     * status, the config and the ability locks before casting or releasing.
     */
    public static void handleAbilityRequest(ServerPlayer player, AbilityRequestPayload payload) {
        String path = payload.abilityId().getPath();
        // The prefixed sub-commands return before the ability lookup. So "guidepos/" and
        // "afterlife_scare_tp" never reach the status, config or lock checks below. Only the path
        // is compared, not the namespace.
        if (path.startsWith("guidepos/")) {
            // Reports a guide the player has seen.
            AfterlifeSeen.report(player, path.substring("guidepos/".length()));
            return;
        }
        if (path.equals("afterlife_scare_tp")) {
            // Scare teleport, only when scares are enabled.
            if (!RonovaConfig.SCARES.get()) return;
            RonovaAfterlife.scareTeleport(player);
            return;
        }
        if (path.startsWith("doppel/")) {
            // Unlike the other sub-commands, the doppel choice requires Ronova status and an
            // allowed Doppelganger ability. Otherwise it is dropped silently.
            if (RonovaStatus.is(player) && RonovaConfig.allows(DoppelgangerAbility.ID)) {
                DoppelgangerAbility.choose(player, path.substring("doppel/".length()));
            }
            return;
        }
        Ability ability = Abilities.get(payload.abilityId());
        if (ability == null) {
            Ronova.LOGGER.warn("{} requested unknown ability {}",
                    player.getScoreboardName(), payload.abilityId());
            return;
        }
        // This check comes after the lookup, so unknown ids are logged even for players without
        // Ronova status.
        if (!RonovaStatus.is(player)) return;

        // This repeats the first check in blocked() so that the player gets a message. blocked()
        // would refuse the same request without one.
        if (!RonovaConfig.allows(ability.id())) {
            // Tell the player why nothing happened (not on key release).
            if (!payload.release()) {
                player.sendSystemMessage(Component.translatableWithFallback(
                        "ronova.config.ability_off", "This ability is turned off on this server")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
            return;
        }

        // The remaining locks refuse silently, and they refuse release requests too.
        if (blocked(player, ability)) return;

        // Doppel disguise: Death Authority and Sealing are locked. Release
        // requests are exempt.
        if (DoppelgangerAbility.disguised(player) && !payload.release()
                && (ability.id().equals(DeathAuthorityAbility.ID)
                        || ability.id().equals(SealingAbility.ID))) {
            player.sendSystemMessage(Component.translatable("ronova.doppel.locked")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            return;
        }

        // The request is acted on only when the player's level is a ServerLevel. Otherwise nothing
        // happens.
        if (player.level() instanceof ServerLevel level) {
            if (payload.release()) {
                ability.release(player, level);
            } else {
                ability.cast(player, level);
            }
        }
    }

    /**
     * Whether the ability is blocked for the player: turned off in the
     * config, locked out while peeking, or locked out inside the Ronova
     * Realm while Death Authority is active.
     */
    public static boolean blocked(ServerPlayer player, Ability ability) {
        if (!RonovaConfig.allows(ability.id())) {
            return true;
        }
        // Realm Peek: only Realm Peek, Death Authority and the Ronova Realm
        // ability stay available.
        if (RealmPeekAbility.isPeeking(player)
                && !ability.id().equals(RealmPeekAbility.ID)
                && !ability.id().equals(DeathAuthorityAbility.ID)
                && !ability.id().equals(RonovaRealmAbility.ID)) {
            return true;
        }
        // Inside the Ronova Realm with Death Authority active: only the realm,
        // Death Authority and Death Wave (with its confirm) stay available.
        if (RonovaRealm.isIn(player)
                && !ability.id().equals(RonovaRealmAbility.ID)
                && !ability.id().equals(DeathAuthorityAbility.ID)
                && !ability.id().equals(DeathWaveAbility.ID)
                && !ability.id().equals(DeathWaveAbility.Confirm.ID)
                && DeathAuthorityAbility.isActive(player, player.level().getGameTime())) {
            return true;
        }
        return false;
    }

    /** FX to the players tracking {@code anchor}, and the caster. */
    public static void sendFxAround(Entity anchor, ServerPlayer caster, AbilityFxPayload payload) {
        // The set drops duplicates, so a caster who already tracks the anchor gets the payload
        // once. Insertion order means tracking players are sent to before the caster.
        Set<ServerPlayer> viewers = new LinkedHashSet<>(Viewers.tracking(anchor));
        viewers.add(caster);
        for (ServerPlayer viewer : viewers) {
            Services.NETWORK.sendToPlayer(viewer, payload);
        }
    }

    /** FX to the players within {@code r} of a point, and the caster. */
    public static void sendFxNear(ServerLevel level, Vec3 pos, double r, ServerPlayer caster,
            AbilityFxPayload payload) {
        // Same duplicate rule as sendFxAround: the caster is sent to once, whether or not they are
        // inside r.
        Set<ServerPlayer> viewers = new LinkedHashSet<>(Viewers.around(level, pos, r));
        viewers.add(caster);
        for (ServerPlayer viewer : viewers) {
            Services.NETWORK.sendToPlayer(viewer, payload);
        }
    }

    /** FX for an effect along a line: everyone within {@code r} of the segment from
     *  {@code a} to {@code b}, plus the caster and the players tracking it. */
    public static void sendFxAlong(ServerLevel level, Vec3 a, Vec3 b, double r,
            ServerPlayer caster, AbilityFxPayload payload) {
        // Tracking is taken around the caster, not around a or b.
        Set<ServerPlayer> viewers = new LinkedHashSet<>(Viewers.tracking(caster));
        viewers.add(caster);
        Vec3 ab = b.subtract(a);
        // The 1e-6 floor avoids dividing by zero when a equals b. Then t becomes 0 and the test
        // reduces to a radius check around a.
        double len2 = Math.max(1e-6, ab.lengthSqr());
        for (ServerPlayer p : level.players()) {
            // Distance from the player to the nearest point on the segment.
            double t = Math.max(0, Math.min(1, p.position().subtract(a).dot(ab) / len2));
            if (p.position().distanceToSqr(a.add(ab.scale(t))) <= r * r) viewers.add(p);
        }
        for (ServerPlayer viewer : viewers) {
            Services.NETWORK.sendToPlayer(viewer, payload);
        }
    }

    /** FX to the players tracking {@code anchor}. */
    public static void sendFxTracking(Entity anchor, AbilityFxPayload payload) {
        // Unlike the other senders, this one does not add the caster. If no players track the
        // anchor, nothing is sent.
        for (ServerPlayer viewer : Viewers.tracking(anchor)) {
            Services.NETWORK.sendToPlayer(viewer, payload);
        }
    }
}
