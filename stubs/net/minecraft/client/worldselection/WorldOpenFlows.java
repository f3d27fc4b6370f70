// Stand-in for Minecraft's WorldOpenFlows: opening a saved world (none can be opened here).
package net.minecraft.client.worldselection;

public class WorldOpenFlows {
    public void openWorld(String name, Runnable onFail) { onFail.run(); }
}
