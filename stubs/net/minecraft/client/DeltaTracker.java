// Stand-in for Minecraft's DeltaTracker: partial-tick source; the start runs whole ticks, so ONE answers 1.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return 1f; }
        public float getRealtimeDeltaTicks() { return 1f; }
        public float getGameTimeDeltaTicks() { return 1f; }
    };
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);
    float getRealtimeDeltaTicks();
    float getGameTimeDeltaTicks();
}
