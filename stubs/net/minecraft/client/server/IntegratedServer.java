// Stand-in for Minecraft's IntegratedServer: the single-player server inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path dir) { super(dir); }
    /** Average milliseconds a tick took (the stand-in server keeps no timing: 0). */
    public float getCurrentSmoothedTickTime() { return 0f; }
}
