/*
 * Registers each built-in ability once, while this class is statically initialized, into an
 * insertion-ordered map keyed by id, and serves lookups from that map. Calling init is enough to
 * load the class, so all the constant fields' register calls have run before it logs the ids.
 */
package dev.mian.ronova.ability;

import dev.mian.ronova.Ronova;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

// Central registry of all abilities, keyed by id in registration order.
public final class Abilities {
    private static final Map<Identifier, Ability> BY_ID = new LinkedHashMap<>();

    /**
     * Field order sets registration order, and with it the order ids() returns and init logs.
     */
    public static final Ability BEAM = register(new CrimsonBeamAbility());
    public static final Ability ORB = register(new CrimsonOrbAbility());
    public static final Ability SHIELD = register(new CrimsonShieldAbility());
    public static final Ability DEATH_AUTHORITY = register(new DeathAuthorityAbility());
    public static final Ability DEATH_WAVE = register(new DeathWaveAbility());
    public static final Ability DEATH_RELEASE = register(new DeathWaveAbility.Release());
    public static final Ability DEATH_CONFIRM = register(new DeathWaveAbility.Confirm());
    public static final Ability RIFT_JUMP = register(new RiftJumpAbility());
    public static final Ability REALM = register(new RonovaRealmAbility());
    public static final Ability REALM_PEEK = register(new RealmPeekAbility());
    public static final Ability AIM = register(new AimAssistAbility());
    public static final Ability EYE_FEATHERS = register(new EyeFeathersAbility());
    public static final Ability EYE_SPEAR = register(new EyeSpearAbility());
    public static final Ability FEATHER_RAIN = register(new FeatherRainAbility());
    public static final Ability SEALING = register(new SealingAbility());
    public static final Ability EYE_GAZE = register(new EyeGazeAbility());
    public static final Ability DOPPELGANGER = register(new DoppelgangerAbility());

    private Abilities() {
    }

    public static Ability register(Ability ability) {
        // putIfAbsent returns the earlier entry for a repeated id, so a duplicate throws instead
        // of replacing it; thrown during static initialization, this fails the class load.
        if (BY_ID.putIfAbsent(ability.id(), ability) != null) {
            throw new IllegalStateException("Duplicate ability " + ability.id());
        }
        return ability;
    }

    public static @Nullable Ability get(Identifier id) {
        // Null for any id that was never registered.
        return BY_ID.get(id);
    }

    public static Set<Identifier> ids() {
        // A read-only view of the live key set, so registrations made later still appear in it.
        return Collections.unmodifiableSet(BY_ID.keySet());
    }

    public static void init() {
        Ronova.LOGGER.info("Abilities registered: {}", BY_ID.keySet());
    }
}
