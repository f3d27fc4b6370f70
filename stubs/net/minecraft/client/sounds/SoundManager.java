// Stand-in for Minecraft's SoundManager: keeps the playing instances (ticking the tickable ones), logs plays, tells listeners.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();
    private final Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
    /** Every sound id played, in order. */
    public final List<Identifier> played = new ArrayList<>();

    public WeighedSoundEvents getSoundEvent(Identifier id) { return events.get(id); }
    public void addListener(SoundEventListener l) { listeners.add(l); }

    public void play(SoundInstance s) {
        played.add(s.getIdentifier());
        WeighedSoundEvents ev = events.getOrDefault(s.getIdentifier(), new WeighedSoundEvents(s.getIdentifier(), null));
        for (SoundEventListener l : listeners) l.onPlaySound(s, ev, 16f * Math.max(1f, s.getVolume()));
        // Only tickable or looping sounds stay active, so isActive is false for a one-shot;
        // Minecraft counts any sound still playing.
        if (s instanceof TickableSoundInstance || s.isLooping()) playing.add(s);
    }

    public void stop(SoundInstance s) { playing.remove(s); }
    public void stop() { playing.clear(); }
    public boolean isActive(SoundInstance s) { return playing.contains(s); }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : List.copyOf(playing))
            if (s instanceof TickableSoundInstance t) { t.tick(); if (t.isStopped()) playing.remove(s); }
    }
}
