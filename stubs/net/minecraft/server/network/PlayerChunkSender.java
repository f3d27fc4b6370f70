// Stand-in for Minecraft's PlayerChunkSender: chunks waiting to be (re)sent to one player; sent on the listener's tick.
package net.minecraft.server.network;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final Set<LevelChunk> pending = new LinkedHashSet<>();

    public void markChunkPendingToSend(LevelChunk chunk) { pending.add(chunk); }

    public void sendNextChunks(ServerGamePacketListenerImpl listener) {
        for (LevelChunk c : pending) listener.send(new ClientboundLevelChunkWithLightPacket(c.getPos().x(), c.getPos().z()));
        pending.clear();
    }
}
