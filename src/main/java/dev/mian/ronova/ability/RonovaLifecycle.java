package dev.mian.ronova.ability;

import dev.mian.ronova.RonovaFlight;
import dev.mian.ronova.platform.Services;

import net.minecraft.server.level.ServerPlayer;

/**
 * The one place that learns a player left the server and the one place that
 * learns the server is shutting down; it passes both on to the state holders
 * through the {@code forget} / {@code clear} convention.
 */
public final class RonovaLifecycle {
    private RonovaLifecycle() {}

    public static void register() {
        // Each event fans out to every state holder below. A new holder needs adding to forget,
        // clear or both.
        Services.SERVER.onPlayerDisconnect(player -> forget(player));
        Services.SERVER.onServerStopping(server -> clear());
    }

    /** Drop a leaving player's state from every ability. */
    private static void forget(ServerPlayer player) {
        // Some holders take the player and some take only the UUID.
        java.util.UUID id = player.getUUID();
        DeathWaveAbility.forget(player);
        DeathAuthorityAbility.forget(player);
        CrimsonShieldAbility.forget(player);
        CrimsonBeamAbility.forget(id);
        CrimsonOrbAbility.forget(id);
        RiftJumpAbility.forget(id);
        RonovaRealmAbility.forget(id);
        RonovaEscape.forget(id); // a mid-windup escape must not outlive the player
        AutoShield.forget(id);
        RealmPeekAbility.forget(player);
        AimAssistAbility.forget(id);
        EyeFeathersAbility.forget(id);
        EyeSpearAbility.forget(id);
        RonovaAfterlife.forget(id);
    }

    /** Wipe all ability state when the server stops. */
    private static void clear() {
        // Some holders appear only here, such as TotemDoom, ProjectileAsh, RonovaFlight,
        // EyeGazeAbility, FeatherRainAbility and SealingAbility. They are wiped on stop but not
        // when a single player leaves.
        DeathWaveAbility.clear(); AimAssistAbility.clear(); DeathAuthorityAbility.clear();
        CrimsonShieldAbility.clear(); CrimsonBeamAbility.clear(); CrimsonOrbAbility.clear();
        RiftJumpAbility.clear(); RonovaRealmAbility.clear(); RonovaEscape.clear();
        TotemDoom.clear(); AutoShield.clear(); RealmPeekAbility.clear();
        ProjectileAsh.clear(); RonovaFlight.clear(); EyeFeathersAbility.clear();
        EyeSpearAbility.clear(); EyeGazeAbility.clear(); FeatherRainAbility.clear(); SealingAbility.clear();
        RonovaAfterlife.clear();
    }
}
