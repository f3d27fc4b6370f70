/*
 * Creates each sound event in a static field initializer that also registers it, so every sound is
 * built and registered in declaration order the first time this class is touched. Each event's id
 * is the mod namespace plus the given name. Its fixed range is the second argument, in blocks.
 * init has an empty body and is only there to force that class load from setup code.
 */
package dev.mian.ronova.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.platform.Services;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

/**
 * Custom fixed-range sound events, registered through
 * {@link dev.mian.ronova.platform.Services#PLATFORM}.
 */
public final class RonovaSounds {

    /**
     * Ranges grow with how far a sound should be heard: charge 32, quick 48, fire 64.
     */
    public static final SoundEvent BEAM_CHARGE = register("beam_charge", 32);
    public static final SoundEvent BEAM_QUICK = register("beam_quick", 48);
    public static final SoundEvent BEAM_FIRE = register("beam_fire", 64);
    public static final SoundEvent BEAM_FLYBY = register("beam_flyby", 48);

    public static final SoundEvent BEAM_BLAST = register("beam_blast", 128);

    public static final SoundEvent BEAM_BLAST_AIR = register("beam_blast_air", 128);

    public static final SoundEvent AUTHORITY_OPEN = register("authority_open", 96);
    public static final SoundEvent AUTHORITY_CLOSE = register("authority_close", 48);

    public static final SoundEvent DEATH_CHARGE = register("death_charge", 32);

    /**
     * DEATH_WAVE has the widest range here, 256, twice the 128 of the blast and doom sounds.
     */
    public static final SoundEvent DEATH_WAVE = register("death_wave", 256);

    public static final SoundEvent DEATH_DOOM = register("death_doom", 128);

    public static final SoundEvent REALM_DIVE = register("realm_dive", 48);
    public static final SoundEvent REALM_ARRIVE = register("realm_arrive", 48);

    /**
     * The smallest range, 16, goes to four sounds: REALM_AMBIENCE, SHIELD_TICK, TITLE and
     * PROCESSION_WHISPER.
     */
    public static final SoundEvent REALM_AMBIENCE = register("realm_ambience", 16);

    public static final SoundEvent PEEK_OPEN = register("peek_open", 32);
    public static final SoundEvent PEEK_CLOSE = register("peek_close", 32);

    public static final SoundEvent RIFT_JUMP = register("rift_jump", 32);

    public static final SoundEvent SHIELD_ON = register("shield_on", 32);
    public static final SoundEvent SHIELD_HIT = register("shield_hit", 32);

    public static final SoundEvent SHIELD_OFF = register("shield_off", 32);

    public static final SoundEvent SHIELD_TICK = register("shield_tick", 16);
    public static final SoundEvent SHIELD_CRACK = register("shield_crack", 24);

    public static final SoundEvent SHIELD_SHATTER = register("shield_shatter", 32);

    public static final SoundEvent TITLE = register("title", 16);

    public static final SoundEvent ASH = register("ash", 24);

    public static final SoundEvent CROW_TAKEOFF = register("crow_takeoff", 24);
    public static final SoundEvent CROW_CAW = register("crow_caw", 32);
    public static final SoundEvent CROW_VANISH = register("crow_vanish", 24);

    public static final SoundEvent PROCESSION_WHISPER = register("procession_whisper", 16);

    public static final SoundEvent WATERFALL = register("waterfall", 32);

    private RonovaSounds() {}

    /**
     * Builds the id twice from the same name, once as the registry key and once inside the event,
     * so the two always match. The int ranges above widen to this float. The value returned by
     * register is what each field holds.
     */
    private static SoundEvent register(String name, float range) {
        return Services.PLATFORM.register(BuiltInRegistries.SOUND_EVENT,
                Ronova.id(name),
                SoundEvent.createFixedRangeEvent(Ronova.id(name), range));
    }

    public static void init() {
        // Class loading alone registers every sound above.
    }
}
