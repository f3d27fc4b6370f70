// Stand-in for Minecraft's SoundSource: the volume categories of sounds.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
