// Stand-in for Minecraft's MusicManager: whether background music plays.
package net.minecraft.client.sounds;

public class MusicManager {
    public int stops;
    public void stopPlaying() { stops++; }
}
