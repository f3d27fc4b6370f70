// Stand-in for Minecraft's LevelTicks: scheduled ticks by position, due at a game time.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    public record Scheduled<T>(BlockPos pos, T type, long due) {}
    private final List<Scheduled<T>> pending = new ArrayList<>();

    public void schedule(BlockPos pos, T type, long due) { if (!hasScheduledTick(pos, type)) pending.add(new Scheduled<>(pos, type, due)); }
    public boolean hasScheduledTick(BlockPos pos, T type) { for (var s : pending) if (s.pos().equals(pos) && s.type() == type) return true; return false; }
    public int count() { return pending.size(); }
    /** Removes and returns the ticks due by the given time, in order. */
    public List<Scheduled<T>> due(long now) {
        List<Scheduled<T>> out = new ArrayList<>();
        for (Iterator<Scheduled<T>> it = pending.iterator(); it.hasNext(); ) { var s = it.next(); if (s.due() <= now) { out.add(s); it.remove(); } }
        out.sort(Comparator.comparingLong(Scheduled::due));
        return out;
    }
}
