package dev.mian.ronova.client.fx;

import dev.mian.ronova.Ronova;
import dev.mian.ronova.ability.RonovaAfterlife;
import dev.mian.ronova.config.RonovaConfig;
import dev.mian.ronova.fx.RonovaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side sound helpers, plus the realm ambience and the theme music.
 */
public final class Sfx {
    private Sfx() {}

    private static final RandomSource RND = RandomSource.create();

    /** A sound at a point in the world, with the given pitch. */
    public static void at(SoundEvent e, Vec3 p, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(e, SoundSource.PLAYERS, volume, pitch, RND, p.x, p.y, p.z));
    }

    /** {@link #at} with a small pitch scatter, so repeats don't sound like one sample. */
    public static void at(SoundEvent e, Vec3 p, float volume) {
        // Pitch falls in [0.97, 1.03).
        at(e, p, volume, 0.97f + RND.nextFloat() * 0.06f);
    }

    /**
     * A sound that follows the entity. Returned so a caller can stop it early.
     */
    public static EntityBoundSoundInstance on(SoundEvent e, Entity ent, float volume, float pitch) {
        EntityBoundSoundInstance s = new EntityBoundSoundInstance(e, SoundSource.PLAYERS, volume, pitch, ent, RND.nextLong());
        Minecraft.getInstance().getSoundManager().play(s);
        return s;
    }

    /**
     * A sound with no place in the world, for UI and menu cues.
     */
    public static void local(SoundEvent e, float volume, float pitch) {
        // forUI takes pitch before volume.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(e, pitch, volume));
    }

    /**
     * Looping, non-positional ambience for the realm. Started from {@link #ensure} and stops itself
     * once the player is no longer in the realm.
     */
    public static final class RealmAmbience extends AbstractTickableSoundInstance {
        private RealmAmbience() {
            super(RonovaSounds.REALM_AMBIENCE, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            volume = 0.8f;
            // Relative with no attenuation, so it plays at the listener at full level wherever the
            // player is.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        /** The instance currently playing; null when none is. */
        private static RealmAmbience current;

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || !RealmFx.inRealm(mc)) {
                stop();
                // Clearing current lets ensure start a fresh instance when the player comes back.
                current = null;
            }
        }

        /**
         * Starts the ambience if the player is in the realm and it isn't already playing.
         */
        public static void ensure(Minecraft mc) {
            if (RealmFx.inRealm(mc) && mc.player != null
                    && (current == null || current.isStopped()
                        || !mc.getSoundManager().isActive(current))) {
                current = new RealmAmbience();
                mc.getSoundManager().play(current);
            }
        }
    }

    /**
     * The theme, played in the music category. It fades out once the music option is off or
     * neither the authority is open nor the player is in the realm or the afterlife.
     */
    public static final class Theme extends AbstractTickableSoundInstance {
        private static final Identifier ID = Ronova.id("theme");
        /** Fraction of normal volume. */
        private static final float VOLUME = 0.8f;
        /** Fade-out length in ticks. */
        private static final int FADE = 60;

        private static Theme current;
        /** Ticks left in the fade-out; negative while not fading. */
        private int fadeLeft = -1;

        private Theme(boolean realm) {
            super(SoundEvent.createVariableRangeEvent(ID), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            // Only the realm start loops; started from eyeOpened, the theme plays once.
            looping = realm;
            delay = 0;
            volume = VOLUME;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Leaving the world stops the theme at once, with no fade.
            if (mc.level == null) {
                stop();
                return;
            }
            boolean keep = RonovaConfig.MUSIC.get()
                    && (DeathAuthorityFx.authorityOpen() || background(mc));
            // Once the fade starts it runs to the end even if keep turns true again; only start
            // cancels it.
            if (fadeLeft < 0 && !keep) fadeLeft = FADE;
            if (fadeLeft >= 0) {
                // Volume falls linearly: with 30 ticks left it is 0.8 * 30 / 60 = 0.4. The sound
                // stops on the tick fadeLeft reaches 0, which is 61 ticks after the fade begins.
                volume = VOLUME * fadeLeft / FADE;
                if (fadeLeft-- == 0) stop();
            }
        }

        /** Is the theme up and not fading out? */
        public static boolean playing() {
            // A fading theme counts as not playing, so eyeOpened and ensureRealm call start, which
            // cancels the fade.
            return current != null && !current.isStopped() && current.fadeLeft < 0
                    && Minecraft.getInstance().getSoundManager().isActive(current);
        }

        /**
         * Plays the theme if the sound exists and music is enabled. An instance that is still
         * active has its fade cancelled instead of being replaced.
         */
        private static void start(Minecraft mc, boolean realm) {
            // Nothing plays when the theme's sound event can't be resolved.
            if (mc.getSoundManager().getSoundEvent(ID) == null || !RonovaConfig.MUSIC.get()) return;
            // A still-active instance is revived as it is, so its looping flag stays whatever it
            // was started with, whichever caller revives it.
            if (current != null && !current.isStopped() && mc.getSoundManager().isActive(current)) {
                current.fadeLeft = -1;
                current.volume = VOLUME;
                return;
            }
            // Vanilla music is stopped only when a new instance starts, so the two don't overlap.
            mc.getMusicManager().stopPlaying();
            current = new Theme(realm);
            mc.getSoundManager().play(current);
        }

        /**
         * Brings the theme up, without looping, unless it is already playing.
         */
        public static void eyeOpened() {
            Minecraft mc = Minecraft.getInstance();
            if (!playing()) start(mc, false);
        }

        private static boolean background(Minecraft mc) {
            return RealmFx.inRealm(mc)
                    || (mc.level != null && mc.level.dimension().equals(RonovaAfterlife.KEY));
        }

        /**
         * Starts the looping theme while the player is in the realm or the afterlife and it isn't
         * already playing.
         */
        public static void ensureRealm(Minecraft mc) {
            if (background(mc) && mc.player != null && !playing()) start(mc, true);
        }
    }
}
